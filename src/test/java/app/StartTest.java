/*
 * Drives the app from its splash screen under Robolectric, against the Backend that TestBase
 * starts. The first test follows a first run from splash to intro to sign-in and checks that the
 * intro flag was cleared. It then runs the splash again and expects it to skip the intro. The
 * second test has the version check report a forced newer version and expects a dialog instead of
 * any next screen.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.IntroActivity;
import activities.SignInActivity;
import activities.SplashScreenActivity;

import android.app.Dialog;

import application.AppConfig;

import me.axbox.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends TestBase {

    @Test
    public void firstRunShowsIntroThenSignIn() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        IntroActivity intro = next(IntroActivity.class);
        intro.findViewById(R.id.btnSignIn).performClick();
        next(SignInActivity.class);
        // The second splash run below depends on this flag staying false, since nothing between
        // the two runs resets it.
        assertFalse(AppConfig.isShowIntro());

        // Once the intro has been seen, the splash goes straight to sign-in.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(SignInActivity.class);
    }

    @Test
    public void newerForcedVersionShowsUpdateDialog() throws Exception {
        // Backend answers app/version with these fields, and its default is 1.0.7, so 1.1 is above
        // the app's version.
        backend.androidVersion = "1.1";
        backend.forceUpdate = true;
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnAccept));
        // The dialog is shown, and no activity was started, so the splash went no further while
        // the update was forced.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
