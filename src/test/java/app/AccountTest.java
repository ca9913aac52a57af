/*
 * Robolectric tests of the account area. They drive real screens against the API through TestBase
 * helpers, then check both the views and what the API reports. Each test signs a user in first and
 * builds screens with Robolectric.buildActivity. Pending work is let finish with settle or polled
 * with waitFor, dialogs are answered with clickInDialog, and the expected next screen is checked
 * with next. The tests cover the account screen's invite, switches and links; sign-out with a live
 * and with an expired session; editing the name, mobile number, email and password; and the
 * notification settings and subscription page.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.AboutUsActivity;
import activities.ChangePasswordActivity;
import activities.ContactUsActivity;
import activities.EditEmailActivity;
import activities.EditMobileActivity;
import activities.EditNameActivity;
import activities.HelpActivity;
import activities.SignInActivity;
import activities.SubscriptionActivity;
import activities.TermOfUseActivity;
import activities.UserAccountActivity;
import activities.UserAccountDetailsActivity;
import activities.UserNotificationsConfigActivity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import application.AppConfig;
import application.G;

import me.axbox.app.R;

import models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends TestBase {

    /**
     * Fetches the current user fresh from the API, so the checks see the server's state after each
     * edit.
     */
    private User user() throws Exception {
        return api().getUser(fields()).execute().body().getValue();
    }

    @Test
    public void accountScreenInvitesSwitchesAndLinks() throws Exception {
        // signedIn returns the auth id, which this test does not need.
        signedIn("Sara", "09121400000");
        // Opened before the user is loaded, it fetches both the user and the invite.
        G.user = null;
        // setup() takes the activity through create, start and resume, so its loads begin here.
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        // Both loads must finish before the invite button is pressed.
        settle();
        account.findViewById(R.id.btnInviteFriends).performClick();
        // The invite is shared through a chooser, so the shared text sits in the wrapped
        // EXTRA_INTENT, not in the chooser itself.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/invite/"));

        ((Switch) account.findViewById(R.id.switchUploadQuality)).setChecked(true);
        // Turning on the upload-quality switch asks for confirmation. Only after accepting does
        // the change reach the server, which waitFor polls for.
        clickInDialog(R.id.btnAccept);
        waitFor(() -> user().isOriginalUploadQuality());

        // With no screen lock on the device, the warning's cancel leaves the lock off.
        Switch keyguard = account.findViewById(R.id.switchKeyguard);
        keyguard.setChecked(true);
        clickInDialog(R.id.btnCancel);
        // Both the switch and the stored AppConfig flag must be off.
        assertFalse(keyguard.isChecked() || AppConfig.getKeyguardStatus());
        // Coming back from the security settings without setting a lock leaves it off too.
        keyguard.setChecked(true);
        clickInDialog(R.id.btnAccept);
        // The screen started by accepting gets RESULT_CANCELED back through the shadow, as if the
        // user returned from it unchanged.
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(keyguard.isChecked() || AppConfig.getKeyguardStatus());
        KeyguardManager keyguardManager = (KeyguardManager) account.getSystemService(Context.KEYGUARD_SERVICE);
        // Once the device reports a secure lock, turning the switch on stores the flag at once,
        // with no dialog to answer.
        shadowOf(keyguardManager).setIsDeviceSecure(true);
        keyguard.setChecked(true);
        assertTrue(AppConfig.getKeyguardStatus());
        // With the device's lock since removed, turning it off asks for no credential.
        shadowOf(keyguardManager).setIsDeviceSecure(false);
        keyguard.setChecked(false);
        assertFalse(AppConfig.getKeyguardStatus());

        // The two arrays pair up by index: the button at position i must open the screen at
        // position i, so both orders have to match.
        int[] buttons = {R.id.btnDetails, R.id.btnSubscribe, R.id.btnNotifications, R.id.btnContactUs, R.id.btnHelp, R.id.btnAboutUs, R.id.btnTermOfUse};
        Class<?>[] screens = {UserAccountDetailsActivity.class, SubscriptionActivity.class, UserNotificationsConfigActivity.class,
                ContactUsActivity.class, HelpActivity.class, AboutUsActivity.class, TermOfUseActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            account.findViewById(buttons[i]).performClick();
            // asSubclass fails at runtime if an entry in screens is not an Activity.
            next(screens[i].asSubclass(android.app.Activity.class));
        }
    }

    @Test
    public void signOutClearsTheSessionAndAnExpiredOneGoesToSignIn() throws Exception {
        // Keeps the auth id so that it can be tried against the API after sign-out.
        String authId = signedIn("Ali", "09121500000");
        // The same user signed in on a second device keeps that session.
        String other = api().signIn("user/signIn", fields("userName", "ali@example.com", "password", "secret1",
                "imei", "ANDROID", "device", "other")).execute().body().getValue().getAuthId();
        // Built after the second session exists, so signing out here must not end that one.
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        settle();
        account.findViewById(R.id.btnSignout).performClick();
        clickInDialog(R.id.btnAccept);
        next(SignInActivity.class);
        // Sign-out stores an empty auth id and leaves the intro flag off.
        assertEquals("", AppConfig.getAuthId());
        assertFalse(AppConfig.isShowIntro());
        // The server now refuses the old auth id with 401, while the other device's session still
        // answers 200, so sign-out ends only this session.
        assertEquals(401, api().getUser(fields("AUTHID", authId)).execute().code());
        assertEquals(200, api().getUser(fields("AUTHID", other)).execute().code());

        // Signing out again with the expired auth id.
        AppConfig.setAuthId(authId);
        // With the dead auth id put back, sign-out must still reach SignInActivity even though the
        // server refuses the session.
        UserAccountActivity stale = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        settle();
        stale.findViewById(R.id.btnSignout).performClick();
        clickInDialog(R.id.btnAccept);
        next(SignInActivity.class);
    }

    @Test
    public void detailsAreEditedWithTheirChecks() throws Exception {
        signedIn("Mina", "09121600000");
        EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class).setup().get();
        // An empty first name is refused, so after settling the server still has Mina.
        type(name, R.id.ctilFirstName, "");
        name.findViewById(R.id.btnAccept).performClick();
        settle();
        assertEquals("Mina", user().getName());
        type(name, R.id.ctilFirstName, "Minoo");
        type(name, R.id.ctilLastName, "Karimi");
        name.findViewById(R.id.btnAccept).performClick();
        // The first name is checked through the API and the family name through G.user.
        waitFor(() -> user().getName().equals("Minoo") && G.user.getFamily().equals("Karimi"));

        EditMobileActivity mobile = Robolectric.buildActivity(EditMobileActivity.class).setup().get();
        // The new mobile number must be saved with no further step.
        type(mobile, R.id.ctilMobile, "09121600001");
        mobile.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> user().getMobileNumber().equals("09121600001"));

        EditEmailActivity email = Robolectric.buildActivity(EditEmailActivity.class).setup().get();
        // A malformed address is not saved, and the stored email stays as it was.
        type(email, R.id.ctilEmail, "not-an-email");
        email.findViewById(R.id.btnAccept).performClick();
        settle();
        assertEquals("mina@example.com", user().getEmail());
        type(email, R.id.ctilEmail, "minoo@example.com");
        email.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> user().getEmail().equals("minoo@example.com"));

        ChangePasswordActivity password = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(password, R.id.ctilOldPassword, "wrong-old");
        type(password, R.id.ctilNewPassword, "better1");
        type(password, R.id.ctilRetryNewPassword, "better1");
        password.findViewById(R.id.btnAccept).performClick();
        // A wrong old password shows this exact text as a toast, not a string resource.
        waitFor(() -> "The old password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the old password is typed again, and the new ones stay in their fields from the
        // first try.
        type(password, R.id.ctilOldPassword, "secret1");
        password.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> password.getString(R.string.msg_change_password_success).equals(ShadowToast.getTextOfLatestToast()));
        // Signing in with the new email and the new password gives status 1, which shows both
        // changes reached the server.
        assertEquals(1, api().signIn("user/signIn", fields("userName", "minoo@example.com", "password", "better1")).execute().body().getStatus());
    }

    @Test
    public void notificationSettingsAndSubscription() throws Exception {
        signedIn("Nima", "09121700000");
        // A folder with three uploads gives the account some used space for the subscription page.
        String folder = createFolder("Space").getId();
        upload(folder, 3);
        // Turned, as a rotation does: the switches come back as shown.
        UserNotificationsConfigActivity config = Robolectric.buildActivity(UserNotificationsConfigActivity.class).setup().recreate().get();
        settle();
        Switch like = config.findViewById(R.id.switchNotifMobileLike);
        // The mobile like notification starts on.
        assertTrue(like.isChecked());
        like.setChecked(false);
        // Polls the server until the flag reads off.
        waitFor(() -> !api().getNotificationStatus(fields()).execute().body().getValue().isNotifMobileLike());
        // The other settings stay as they are shown.
        assertTrue(api().getNotificationStatus(fields()).execute().body().getValue().isNotifMobileComment());

        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The plan name loads asynchronously, so it is polled. The used-space text is then checked
        // at once, so it must be set by the same load.
        waitFor(() -> ((TextView) subscription.findViewById(R.id.txtSubscriptionType)).getText().toString().equals("Free"));
        // Three uploads show as "1 MB used".
        assertEquals("1 MB used", ((TextView) subscription.findViewById(R.id.txtUsedSpace)).getText().toString());
    }
}
