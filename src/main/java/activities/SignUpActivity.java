/*
 * Registers a new account from name, family, email and password and stores the resulting session.
 * Three plain buttons open alternative screens: AxPrint sign-in (which receives mobileGuid),
 * mobile sign-in and terms of use; two of their labels get a blue highlight on a substring. The
 * loading button validates the four fields, sets pendingAction to signUp and starts SignUpTask,
 * whose background step posts signUp back to the UI thread to enqueue the Retrofit call. On status
 * 1 the session is stored, a sign_up event is logged, and the user goes to HandleLinksActivity or
 * HomeActivity depending on G.guid.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;

import controllers.CustomLoadingButton;
import controllers.CustomTextInputLayout;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.SignupResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private CustomTextInputLayout nameLayout;
    private CustomTextInputLayout familyLayout;
    private CustomTextInputLayout emailLayout;
    private CustomTextInputLayout passLayout;
    private CustomLoadingButton signUpButton;
    private Button axPrintButton;
    private Button signInButton;
    private Button termOfUseButton;

    private String pendingAction;
    private FirebaseAnalytics analytics;
    /**
     * Empty unless EXTRAS_MOBILE_GUID arrives in the intent; it is sent with sign-up and forwarded
     * to SignInAxPrintActivity.
     */
    private String mobileGuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        analytics = FirebaseAnalytics.getInstance(this);

        holderLayout = (LinearLayout) findViewById(R.id.layHolder);
        nameLayout = (CustomTextInputLayout) findViewById(R.id.ctilName);
        familyLayout = (CustomTextInputLayout) findViewById(R.id.ctilFamily);
        emailLayout = (CustomTextInputLayout) findViewById(R.id.ctilEmail);
        passLayout = (CustomTextInputLayout) findViewById(R.id.ctilPass);
        signUpButton = (CustomLoadingButton) findViewById(R.id.btnSignUp);
        axPrintButton = (Button) findViewById(R.id.btnAxPrint);
        signInButton = (Button) findViewById(R.id.btnSignIn);
        termOfUseButton = (Button) findViewById(R.id.btnTermOfUse);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("EXTRAS_MOBILE_GUID")) {
            mobileGuid = bundle.getString("EXTRAS_MOBILE_GUID");
            Log.i("Log Tag", "================================== mobileGuid : " + mobileGuid);
        }

        // The span covers the first occurrence of the highlight string inside the full label:
        // start is its indexOf and end is start plus its length. For example, a label "Already
        // have an account? Sign in" with highlight "Sign in" gives start 25 and end 32. The
        // highlight must occur in the label, since setSpan throws on the -1 start that indexOf
        // returns otherwise.
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.activity_signup_btn_signIn));
        final ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue));
        final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        // INCLUSIVE_INCLUSIVE also colours text that is later inserted at either edge of the
        // range.
        sb.setSpan(fcs, getString(R.string.activity_signup_btn_signIn).indexOf(getString(R.string.activity_signup_btn_signIn_highlight)), getString(R.string.activity_signup_btn_signIn).indexOf(getString(R.string.activity_signup_btn_signIn_highlight)) + getString(R.string.activity_signup_btn_signIn_highlight).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        signInButton.setText(sb);

        // Same highlight rule for the terms-of-use label, reusing the builder variable for a new
        // string.
        sb = new SpannableStringBuilder(getString(R.string.activity_signup_btn_termOfUse));
        final ForegroundColorSpan termOfUse = new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue));
        final StyleSpan termOfUseSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        sb.setSpan(termOfUse, getString(R.string.activity_signup_btn_termOfUse).indexOf(getString(R.string.activity_signup_btn_termOfUse_highlight)), getString(R.string.activity_signup_btn_termOfUse).indexOf(getString(R.string.activity_signup_btn_termOfUse_highlight)) + getString(R.string.activity_signup_btn_termOfUse_highlight).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        termOfUseButton.setText(sb);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three buttons by switching on the view id; each target
                // is started from G.currentActivity, and this screen stays open underneath.
                switch (((Button) v).getId()) {
                    case R.id.btnAxPrint:
                        Intent axPrintIntent = new Intent(G.currentActivity, SignInAxPrintActivity.class);
                        // Passes the guid on so a sign-in from the AxPrint screen sends the same
                        // mobileGuid.
                        axPrintIntent.putExtra("EXTRAS_MOBILE_GUID", mobileGuid);
                        G.currentActivity.startActivity(axPrintIntent);
                        break;
                    case R.id.btnSignIn:
                        Intent signInIntent = new Intent(G.currentActivity, SignInActivity.class);
                        G.currentActivity.startActivity(signInIntent);
                        break;
                    case R.id.btnTermOfUse:
                        Intent termOfUseIntent = new Intent(G.currentActivity, TermOfUseActivity.class);
                        G.currentActivity.startActivity(termOfUseIntent);
                }
            }
        };
        axPrintButton.setOnClickListener(onClickListener);
        signInButton.setOnClickListener(onClickListener);
        termOfUseButton.setOnClickListener(onClickListener);

        signUpButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {
                // Without a connection only a toast is shown; the button never enters its loading
                // state.
                if (!ConnectionDetector.isConnectingToInternet(SignUpActivity.this)) {
                    Toast.makeText(SignUpActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    if (validateInputs()) {
                        clearInputs();
                        signUpButton.startLoading();
                        pendingAction = "signUp";
                        // pendingAction is set before execute() because onPreExecute and
                        // dispatchSignUp both read it.
                        new SignUpTask().execute();
                    }
                }
            }
        });

        // set input validation
        nameLayout.requestFocus();
        // Empty-field listeners are attached to name, family, email and password.
        nameLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_name_emptyError));
        familyLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_family_emptyError));
        emailLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_email_emptyError));
        passLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_pass_emptyError));
    }

    /**
     * Runs clearInjection on name, family and email only; the password field is not passed through
     * it.
     */
    private void clearInputs() {
        nameLayout.clearInjection();
        familyLayout.clearInjection();
        emailLayout.clearInjection();
    }

    /**
     * Stops at the first failing field, in form order: name, family, email format, then password.
     */
    private boolean validateInputs() {
        if (!nameLayout.checkValidate()) {
            return false;
        } else if (!familyLayout.checkValidate()) {
            return false;
        } else if (!emailLayout.checkEmailValidate()) {
            return false;
        } else if (!passLayout.checkValidate()) {
            return false;
        }
        return true;
    }

    private class SignUpTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            if (pendingAction.equals("signUp")) {

            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return dispatchSignUp(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPostResult(aVoid);
        }

        /**
         * Only hops to the UI thread; signUp itself enqueues the request, so the task finishes
         * before any response arrives.
         */
        protected Void dispatchSignUp(Void... params) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (pendingAction) {

                        case "signUp":
                            signUp();
                            break;
                    }
                }
            });

            return null;
        }

        protected void onPostResult(Void aVoid) {

        }
    }

    public void signUp() {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", nameLayout.getText());
        fields.put("family", familyLayout.getText());
        // Gender, birth date, SGRF, IMEI and AxboxUser are fixed values; only the typed fields,
        // the device name and mobileGuid vary between calls.
        fields.put("gender", "1");
        fields.put("email", emailLayout.getText());
        fields.put("password", passLayout.getText());
        fields.put("bdate_year", "9370");
        fields.put("bdate_month", "1");
        fields.put("bdate_day", "1");
        fields.put("SGRF", "0");
        fields.put("IMEI", "ANDROID");
        fields.put("Device", AppConfig.getDeviceName());
        fields.put("AxboxUser", "true");
        fields.put("mobileGuid", mobileGuid);

        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        newWebServiceApi.signUp("user/signUp", fields).enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                if (response.isSuccessful()) {
                    SignupResponse newResponse = response.body();
                    // Status 1 triggers the same storage steps and keys as AxPrint sign-in: auth
                    // id, session id, email, register_level 1 and user_id.
                    if (newResponse.getStatus() == 1) {
                        signUpButton.isDone();

                        // get all sign up information
                        SignupResponse.SignupDetails signupDetails = newResponse.getValue();

                        // 1. save global auth id
                        AppConfig.setAuthId(signupDetails.getAuthId());

                        // 2. save global session id
                        AppConfig.setSessionId(signupDetails.getSessionId());

                        // 4. save user email
                        AppConfig.setEmail(emailLayout.getText());

                        // 5. write user status to preference storage
                        // 1 -> mean that user did sign in to axbox successfully
                        G.preferences.edit().putInt("register_level", 1).apply();

                        // 6. write user userId in Preference
                        G.preferences.edit().putInt("user_id", signupDetails.getUser().getUserId()).apply();

                        // 7. set FirebaseAnalytics
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", String.valueOf(signupDetails.getUser().getUserId()));
                        // Unlike the sign_in event, this one carries only user_id.
                        analytics.logEvent("sign_up", bundle);

                        // show message
                        Toast.makeText(SignUpActivity.this, getText(R.string.activity_signup_msg_success_signUp), Toast.LENGTH_SHORT).show();

                        // go to due activity
                        if (!G.guid.equals("")) {
                            // A non-empty G.guid routes to HandleLinksActivity and an empty one to
                            // HomeActivity, both with CLEAR_TOP and finish().
                            Intent intent = new Intent(SignUpActivity.this, HandleLinksActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SignUpActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        signUpButton.isFailed();
                        Toast.makeText(SignUpActivity.this, newResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // HTTP errors reset the button first. A 401 only shows the token message here
                    // and does not restart sign-in; any other code shows the generic sign-up
                    // error.
                    signUpButton.isFailed();
                    if (response.code() == 401) {
                        Toast.makeText(SignUpActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignUpActivity.this, getString(R.string.activity_signup_msg_error_signUp), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignupResponse> call, Throwable t) {
                // Log error here since request failed
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                // Transport failures show the generic sign-up error, not the throwable's message,
                // which goes only to the log.
                Toast.makeText(SignUpActivity.this, getString(R.string.activity_signup_msg_error_signUp), Toast.LENGTH_LONG).show();
                signUpButton.isFailed();
            }
        });
    }

    /**
     * Each exit, including after a successful sign-up, calls super.finish() and then closeKeyboard
     * with the email field.
     */
    @Override
    public void finish() {
        super.finish();
        closeKeyboard(emailLayout);
    }
}
