/*
 * Checks the sign-in and sign-up screens that SignInTest leaves out: sign-up by mobile with its
 * SMS code, email and AxPrint sign-in, password reset, server failures on every form, and an
 * expired session. Screens are built one at a time with Robolectric and filled through the type
 * and press helpers. Codes sent to a number are read from backend.codes as if the SMS had arrived.
 * Some tests pass data on by hand, such as the mobile guid from a started intent, instead of
 * following every screen. ShadowLooper moves the main clock forward to run countdowns and delayed
 * resets.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import activities.ForgetPassActivity;
import activities.HomeActivity;
import activities.OldSignInActivity;
import activities.SignInActivity;
import activities.SelectSignInMethodActivity;
import activities.SignInAxPrintActivity;
import activities.SignUpActivity;
import activities.SignUpWithMobileActivity;
import activities.SplashScreenActivity;
import activities.VerifyCodeActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import application.AppConfig;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;


import me.axbox.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class SignInScreensTest extends TestBase {

    /**
     * Fills the mobile sign-up form, sends it and returns the code screen it opens; the sign-up
     * screen stays behind and is checked once more afterwards.
     */
    private VerifyCodeActivity openVerify(String mobile) throws Exception {
        SignUpWithMobileActivity signUp = Robolectric.buildActivity(SignUpWithMobileActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.edtName)).setText("Reza");
        // A field checked as it is typed keeps its padding.
        assertTrue(signUp.findViewById(R.id.inLayName).getPaddingBottom() > 0);
        ((EditText) signUp.findViewById(R.id.edtFamily)).setText("Karimi");
        ((EditText) signUp.findViewById(R.id.edtMobile)).setText(mobile);
        signUp.findViewById(R.id.btnGetCode).performClick();
        VerifyCodeActivity verify = next(VerifyCodeActivity.class);
        // Back on this screen, the number may be sent again.
        assertTrue(signUp.findViewById(R.id.btnGetCode).isEnabled());
        return verify;
    }

    @Test
    public void smsCodeFillsTheFieldAndResendWaitsForTheCountdown() throws Exception {
        VerifyCodeActivity verify = openVerify("09121111111");
        // Resend starts disabled while the countdown runs.
        assertFalse(verify.findViewById(R.id.btnReSend).isEnabled());
        // The main clock jumps 121 seconds, past the end of the countdown.
        ShadowLooper.idleMainLooper(121, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(verify.findViewById(R.id.btnReSend).isEnabled());
        verify.findViewById(R.id.btnReSend).performClick();
        // The resend produces a code, which the backend keeps under the number.
        waitFor(() -> backend.codes.containsKey("09121111111"));

        String code = backend.codes.get("09121111111");
        // A broadcast shaped like the SMS Retriever's: a SUCCESS status and a message holding the
        // code after the marker, so the screen must pull the digits out of the text.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + code + "\nxyz");
        // Sent to the whole application, so it reaches any receiver the screen registered for
        // SMS_RETRIEVED_ACTION.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitFor(() -> ((TextView) verify.findViewById(R.id.edtVerifyCode)).getText().toString().equals(code));
        // The code box keeps its left padding once it is filled.
        assertTrue(verify.findViewById(R.id.layActivateCode).getPaddingLeft() > 0);
    }

    @Test
    public void emailSignInAndAxPrintSignInJoinTheVerifiedNumber() throws Exception {
        // The account has an email address but no mobile number.
        backend.addAccount("Mina", "Saberi", "mina@example.com", "", "secret1");
        OldSignInActivity old = Robolectric.buildActivity(OldSignInActivity.class).setup().get();
        type(old, R.id.ctilEmail, "mina@example.com");
        type(old, R.id.ctilPass, "secret1");
        press(old, R.id.btnSignIn);
        next(HomeActivity.class);

        // A verified number with an email account: AxPrint sign-in joins them, so the number
        // is then known to the mobile sign-in.
        AppConfig.setShowIntro(false);
        SignInActivity unknown = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(unknown, R.id.ctilMobile, "09122222222");
        press(unknown, R.id.btnSendMobile);
        // An unknown number is sent a code instead of being asked for a password.
        VerifyCodeActivity verify = next(VerifyCodeActivity.class);
        ((EditText) verify.findViewById(R.id.edtVerifyCode)).setText(backend.codes.get("09122222222"));
        press(verify, R.id.btnVerifyCode);
        // Verifying starts SignUpActivity with a mobile guid; the test hands that guid to the
        // AxPrint screen instead of signing up.
        Intent signUp = waitForStarted();
        SignInAxPrintActivity axPrint = Robolectric.buildActivity(SignInAxPrintActivity.class,
                new Intent().putExtra("EXTRAS_MOBILE_GUID", signUp.getStringExtra("EXTRAS_MOBILE_GUID"))).setup().get();
        type(axPrint, R.id.ctilEmail, "mina@example.com");
        type(axPrint, R.id.ctilPass, "secret1");
        // Signing in with the email and password while holding the guid ties the verified number
        // to that account.
        press(axPrint, R.id.btnSignIn);
        next(HomeActivity.class);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.ctilMobile, "09122222222");
        press(signIn, R.id.btnSendMobile);
        // The number is now known, so the password screen opens instead of the code screen.
        next(activities.SelectSignInMethodActivity.class);
    }

    @Test
    public void forgotPasswordSendsOnlyForAKnownEmail() throws Exception {
        backend.addAccount("Nima", "Jafari", "nima@example.com", "", "secret1");
        ForgetPassActivity forget = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        TextView message = forget.findViewById(R.id.txtMessage);
        // An address with no account gets the error message, and the registered address below gets
        // the success message on the same screen.
        type(forget, R.id.ctilEmail, "nobody@example.com");
        press(forget, R.id.btnSend);
        waitFor(() -> message.getText().toString().equals(forget.getString(R.string.activity_forgetPass_msg_error_send)));
        type(forget, R.id.ctilEmail, "nima@example.com");
        press(forget, R.id.btnSend);
        waitFor(() -> message.getText().toString().equals(forget.getString(R.string.activity_forgetPass_msg_success_send)));
    }

    @Test
    public void serverErrorsLetEachFormBeSentAgain() throws Exception {
        // From here on, every call to the test server fails.
        serverError();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.ctilMobile, "09123000000");
        // Each form below is sent once and must come back enabled with its original word.
        failsAndResets(signIn, R.id.btnSendMobile);
        // A press soon after a failure keeps its own loading state.
        View sendMobile = signIn.findViewById(R.id.btnSendMobile).findViewById(R.id.btn);
        press(signIn, R.id.btnSendMobile);
        // Waits until the first failure has given the button back.
        waitFor(sendMobile::isEnabled);
        press(signIn, R.id.btnSendMobile);
        // After 1.1 seconds on the main clock, any timer left from the earlier failure would have
        // fired; the button still belongs to the second press and must stay disabled.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(sendMobile.isEnabled());

        // SelectSignInMethodActivity and VerifyCodeActivity both take the number through
        // EXTRAS_MOBILE.
        Intent mobile = new Intent().putExtra("EXTRAS_MOBILE", "09123000000");
        SelectSignInMethodActivity method = Robolectric.buildActivity(SelectSignInMethodActivity.class, mobile).setup().get();
        type(method, R.id.ctilPass, "secret1");
        failsAndResets(method, R.id.btnSignIn);
        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, mobile).setup().get();
        ((EditText) verify.findViewById(R.id.edtVerifyCode)).setText("1234");
        failsAndResets(verify, R.id.btnVerifyCode);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.ctilName, "Sara");
        type(signUp, R.id.ctilFamily, "Ahmadi");
        type(signUp, R.id.ctilEmail, "sara@example.com");
        type(signUp, R.id.ctilPass, "secret1");
        failsAndResets(signUp, R.id.btnSignUp);
        ForgetPassActivity forget = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        type(forget, R.id.ctilEmail, "sara@example.com");
        failsAndResets(forget, R.id.btnSend);
        // OldSignInActivity and SignInAxPrintActivity use the same field and button ids, so one
        // loop drives both.
        for (Class<? extends Activity> type : Arrays.asList(OldSignInActivity.class, SignInAxPrintActivity.class)) {
            Activity email = Robolectric.buildActivity(type).setup().get();
            type(email, R.id.ctilEmail, "sara@example.com");
            type(email, R.id.ctilPass, "secret1");
            failsAndResets(email, R.id.btnSignIn);
        }
    }

    /** Sends the form and waits until its button shows its own word and takes a press again. */
    private void failsAndResets(Activity screen, int buttonId) throws Exception {
        // Each form button holds a TextView with id btn, whose text and enabled state are what get
        // checked.
        TextView button = screen.findViewById(buttonId).findViewById(R.id.btn);
        // Read before the press, since the button can show other text while it is loading.
        String word = button.getText().toString();
        press(screen, buttonId);
        // The button is disabled at once on press, before the failure comes back.
        assertFalse(button.isEnabled());
        waitFor(() -> button.isEnabled() && button.getText().toString().equals(word));
    }

    @Test
    public void expiredAuthIdGoesBackToSignIn() throws Exception {
        AppConfig.setShowIntro(false);
        AppConfig.setAuthId("expired");
        // The splash screen, given a stored auth id the server does not accept, must lead to
        // sign-in and not to Home.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(SignInActivity.class);
    }

    private Intent waitForStarted() throws Exception {
        // A one-slot array lets the lambda keep the intent it found; getNextStartedActivity
        // removes each intent it returns, so that intent cannot be read a second time.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotEquals(null, started[0].getStringExtra("EXTRAS_MOBILE_GUID"));
        // The verified unknown number leads to SignUpActivity, carrying the guid that AxPrint
        // sign-in needs.
        assertEquals("activities.SignUpActivity", started[0].getComponent().getClassName());
        return started[0];
    }
}
