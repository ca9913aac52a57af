/*
 * Walks the mobile sign-in flow end to end. A number is sent from SignInActivity, and the server's
 * answer decides the next screen: the code check for a new number, or the password screen for a
 * known one. openSignIn does the shared first step, and the code the server made is read from
 * backend.codes in place of an SMS. The tests check which screen comes next, what the fields
 * accept, and that AppConfig holds an auth id only after a successful sign-in or sign-up.
 */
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

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import application.AppConfig;

import controllers.CustomTextInputLayout;

import me.axbox.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends TestBase {

    /**
     * Turns the intro flag off, builds the sign-in screen and sends the given number; the caller
     * picks up whichever screen opens next.
     */
    private SignInActivity openSignIn(String mobile) {
        AppConfig.setShowIntro(false);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.ctilMobile, mobile);
        press(signIn, R.id.btnSendMobile);
        return signIn;
    }

    @Test
    public void unknownNumberVerifiesItsCodeAndSignsUp() throws Exception {
        SignInActivity signIn = openSignIn("09120000001");
        // The mobile field is a phone field of 11 digits.
        EditText mobile = ((CustomTextInputLayout) signIn.findViewById(R.id.ctilMobile)).getEditText();
        assertEquals(InputType.TYPE_CLASS_PHONE, mobile.getInputType());
        // Thirteen digits are typed and only eleven are kept, because the field cuts input at 11
        // characters.
        mobile.setText("0912000000123");
        assertEquals(11, mobile.length());
        // An unknown number goes to the code screen.
        VerifyCodeActivity verify = next(VerifyCodeActivity.class);
        ((EditText) verify.findViewById(R.id.edtVerifyCode)).setText(backend.codes.get("09120000001"));
        press(verify, R.id.btnVerifyCode);

        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.ctilName, "Sara");
        type(signUp, R.id.ctilFamily, "Ahmadi");
        type(signUp, R.id.ctilEmail, "sara@example.com");
        // Without a password nothing is sent.
        press(signUp, R.id.btnSignUp);
        // The button is still enabled, so no request was started.
        assertTrue(signUp.findViewById(R.id.btnSignUp).findViewById(R.id.btn).isEnabled());
        type(signUp, R.id.ctilPass, "secret1");
        press(signUp, R.id.btnSignUp);
        next(HomeActivity.class);
        // An auth id is stored only once the sign-up succeeds.
        assertFalse(AppConfig.getAuthId().isEmpty());
    }

    @Test
    public void knownNumberSignsInWithPassword() throws Exception {
        // The account already has this number, so the number is known.
        backend.addAccount("Ali", "Rezaei", "ali@example.com", "09120000002", "secret1");
        openSignIn("09120000002");
        SelectSignInMethodActivity method = next(SelectSignInMethodActivity.class);
        // The button shows its word, the password is hidden as typed, and the signed-out action
        // bar shows no account, skip or second back button.
        assertEquals(method.getString(R.string.btn_sign_in),
                ((TextView) method.findViewById(R.id.btnSignIn).findViewById(R.id.btn)).getText().toString());
        assertTrue(((CustomTextInputLayout) method.findViewById(R.id.ctilPass)).getEditText()
                .getTransformationMethod() instanceof PasswordTransformationMethod);
        for (int hidden : new int[]{R.id.imgUserAccount, R.id.btnUserAccount, R.id.btnSkip, R.id.btnBackListener})
            assertEquals(View.GONE, method.findViewById(hidden).getVisibility());
        // Forgot-password opens its own screen; the password screen stays open and is used again
        // below.
        method.findViewById(R.id.btnForgetPass).performClick();
        next(ForgetPassActivity.class);
        // Asking for a code instead sends one to the number, which the backend then holds.
        method.findViewById(R.id.btnGetVerifyCode).performClick();
        next(VerifyCodeActivity.class);
        assertTrue(backend.codes.containsKey("09120000002"));

        type(method, R.id.ctilPass, "wrong-pass");
        press(method, R.id.btnSignIn);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The wrong password leaves no auth id stored.
        assertTrue(AppConfig.getAuthId().isEmpty());

        type(method, R.id.ctilPass, "secret1");
        press(method, R.id.btnSignIn);
        HomeActivity home = next(HomeActivity.class);
        // Once signed in, Home shows the account icon that the signed-out screens hide.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgUserAccount).getVisibility());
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
        // Six digits are typed and four are kept.
        assertEquals("1234", codeInput.getText().toString());
        codeInput.setText("123");
        press(verify, R.id.btnVerifyCode);
        // Three digits show the inline error without sending a request.
        assertEquals(View.VISIBLE, verify.findViewById(R.id.txtErrorActivateCode).getVisibility());
        // Picks a code sure to differ from the real one: 1111 if the real code is 0000, otherwise
        // 0000.
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        press(verify, R.id.btnVerifyCode);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Nothing is started, so the user stays on the code screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The stored code is unchanged, so a refused attempt does not make a new one.
        assertEquals(code, backend.codes.get("09120000003"));
    }

    @Test
    public void emptyOrShortNumberSendsNothing() throws Exception {
        openSignIn("0912");
        // Runs all pending main-thread tasks, so any request the press queued has had its chance
        // to run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No code was made for any number.
        assertTrue(backend.codes.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
