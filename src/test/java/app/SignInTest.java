package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.ForgetPassActivity;
import activities.HomeActivity;
import activities.SelectSignInMethodActivity;
import activities.SignInActivity;
import activities.SignUpActivity;
import activities.VerifyCodeActivity;

import android.view.View;
import android.widget.EditText;

import application.AppConfig;

import me.axbox.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends TestBase {

    private SignInActivity openSignIn(String mobile) {
        AppConfig.setShowIntro(false);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.ctilMobile, mobile);
        press(signIn, R.id.btnSendMobile);
        return signIn;
    }

    @Test
    public void unknownNumberVerifiesItsCodeAndSignsUp() throws Exception {
        openSignIn("09120000001");
        VerifyCodeActivity verify = next(VerifyCodeActivity.class);
        ((EditText) verify.findViewById(R.id.edtVerifyCode)).setText(backend.codes.get("09120000001"));
        press(verify, R.id.btnVerifyCode);

        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.ctilName, "Sara");
        type(signUp, R.id.ctilFamily, "Ahmadi");
        type(signUp, R.id.ctilEmail, "sara@example.com");
        type(signUp, R.id.ctilPass, "secret1");
        press(signUp, R.id.btnSignUp);
        next(HomeActivity.class);
        assertFalse(AppConfig.getAuthId().isEmpty());
    }

    @Test
    public void knownNumberSignsInWithPassword() throws Exception {
        backend.addAccount("Ali", "Rezaei", "ali@example.com", "09120000002", "secret1");
        openSignIn("09120000002");
        SelectSignInMethodActivity method = next(SelectSignInMethodActivity.class);
        method.findViewById(R.id.btnForgetPass).performClick();
        next(ForgetPassActivity.class);
        method.findViewById(R.id.btnGetVerifyCode).performClick();
        next(VerifyCodeActivity.class);
        assertTrue(backend.codes.containsKey("09120000002"));

        type(method, R.id.ctilPass, "wrong-pass");
        press(method, R.id.btnSignIn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(AppConfig.getAuthId().isEmpty());

        type(method, R.id.ctilPass, "secret1");
        press(method, R.id.btnSignIn);
        next(HomeActivity.class);
        assertFalse(AppConfig.getAuthId().isEmpty());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        openSignIn("09120000003");
        VerifyCodeActivity verify = next(VerifyCodeActivity.class);
        String code = backend.codes.get("09120000003");
        EditText codeInput = verify.findViewById(R.id.edtVerifyCode);
        // The code field takes four digits; a shorter code is not sent.
        codeInput.setText("123456");
        assertEquals("1234", codeInput.getText().toString());
        codeInput.setText("123");
        press(verify, R.id.btnVerifyCode);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.txtErrorActivateCode).getVisibility());
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        press(verify, R.id.btnVerifyCode);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(code, backend.codes.get("09120000003"));
    }

    @Test
    public void emptyOrShortNumberSendsNothing() throws Exception {
        openSignIn("0912");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(backend.codes.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
