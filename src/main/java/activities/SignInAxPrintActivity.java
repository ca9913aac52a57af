/*
 * Signs a user in with email and password and stores the resulting session. The loading button
 * validates both fields, sets pendingAction to signIn and starts SignInTask, whose background step
 * posts signIn back to the UI thread, where a Retrofit call is enqueued. On status 1 it saves the
 * auth id, session id, email, register level and user id and logs a sign_in analytics event. The
 * user then goes to HandleLinksActivity when G.guid is non-empty, or to HomeActivity otherwise. A
 * mobileGuid passed in by the caller is sent with the request.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import models.SigninResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInAxPrintActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private CustomTextInputLayout emailLayout;
    private CustomTextInputLayout passLayout;
    private Button forgetPassButton;
    private CustomLoadingButton signInButton;

    /**
     * Set to signIn just before SignInTask starts; onPreExecute calls equals on it and
     * dispatchSignIn switches on it, so it must be non-null when the task runs.
     */
    private String pendingAction;
    private FirebaseAnalytics analytics;
    /**
     * Stays empty unless EXTRAS_MOBILE_GUID is in the starting intent; either way it is sent as
     * the mobileGuid field.
     */
    private String mobileGuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_axprint);

        analytics = FirebaseAnalytics.getInstance(this);

        // init views
        holderLayout = (LinearLayout) findViewById(R.id.layHolder);
        emailLayout = (CustomTextInputLayout) findViewById(R.id.ctilEmail);
        passLayout = (CustomTextInputLayout) findViewById(R.id.ctilPass);
        forgetPassButton = (Button) findViewById(R.id.btnForgetPass);
        signInButton = (CustomLoadingButton) findViewById(R.id.btnSignIn);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("EXTRAS_MOBILE_GUID")) {
            mobileGuid = bundle.getString("EXTRAS_MOBILE_GUID");
            Log.i("Log Tag", "================================== mobileGuid : " + mobileGuid);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the forget-password button uses this listener; it opens ForgetPassActivity
                // from G.currentActivity, prefilled with whatever email is typed so far.
                switch (((Button) v).getId()) {
                    case R.id.btnForgetPass:
                        Intent intent = new Intent(G.currentActivity, ForgetPassActivity.class);
                        intent.putExtra("EXTRAS_EMAIL", emailLayout.getText());
                        G.currentActivity.startActivity(intent);
                        break;
                }
            }
        };
        forgetPassButton.setOnClickListener(onClickListener);

        signInButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {
                // Without a connection only a toast is shown; validation, clearing and the loading
                // state are skipped.
                if (!ConnectionDetector.isConnectingToInternet(SignInAxPrintActivity.this)) {
                    Toast.makeText(SignInAxPrintActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    if (validateInputs()) {
                        clearInputs();
                        signInButton.startLoading();
                        pendingAction = "signIn";
                        // Uses plain execute(), so on newer platforms this task shares the serial
                        // default executor with other AsyncTasks.
                        new SignInTask().execute();
                    }
                }
            }
        });

        // set input validation
        emailLayout.requestFocus();
        emailLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_email_emptyError));
        passLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_pass_emptyError));
    }

    private void clearInputs() {
        emailLayout.clearInjection();
        passLayout.clearInjection();
    }

    /**
     * Checks run in order and stop at the first failure: email format first, then the password
     * field's own validation.
     */
    private boolean validateInputs() {
        if (!emailLayout.checkEmailValidate()) {
            return false;
        } else if (!passLayout.checkValidate()) {
            return false;
        }
        return true;
    }

    private class SignInTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            if (pendingAction.equals("signIn")) {

            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return dispatchSignIn(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPostResult(aVoid);
        }

        /**
         * Nothing network-related runs on the background thread: the switch is posted to the UI
         * thread, and a pendingAction other than signIn does nothing.
         */
        protected Void dispatchSignIn(Void... params) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (pendingAction) {

                        case "signIn":
                            signIn();
                            break;
                    }
                }
            });

            return null;
        }

        protected void onPostResult(Void aVoid) {

        }
    }

    /**
     * Runs on the UI thread via dispatchSignIn; enqueue returns at once and the callback handles
     * the outcome.
     */
    public void signIn() {
        Map<String, String> fields = new HashMap<>();
        fields.put("userName", emailLayout.getText());
        fields.put("password", passLayout.getText());
        fields.put("mobileGuid", mobileGuid);
        // imei is the fixed text ANDROID; device comes from AppConfig.getDeviceName().
        fields.put("imei", "ANDROID");
        fields.put("device", AppConfig.getDeviceName());

        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        newWebServiceApi.signIn("user/signIn", fields).enqueue(new Callback<SigninResponse>() {
            @Override
            public void onResponse(Call<SigninResponse> call, Response<SigninResponse> response) {
                if (response.isSuccessful()) {
                    SigninResponse newResponse = response.body();
                    if (newResponse.getStatus() == 1) {
                        // The button is marked done before the session data is stored and before
                        // navigation.
                        signInButton.isDone();

                        // get all sign in information
                        SigninResponse.SigninDetails signinDetails = newResponse.getValue();

                        // 1. save global auth id
                        AppConfig.setAuthId(signinDetails.getAuthId());

                        // 2. save global session id
                        AppConfig.setSessionId(signinDetails.getSessionId());

                        // 4. save user email
                        AppConfig.setEmail(emailLayout.getText());

                        // 5. write user status to preference storage
                        // 1 -> mean that user did sign in to axbox successfully
                        G.preferences.edit().putInt("register_level", 1).apply();

                        // 6. write user userId in Preference
                        G.preferences.edit().putInt("user_id", signinDetails.getUser().getUserId()).apply();

                        // 7. set FirebaseAnalytics
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", String.valueOf(signinDetails.getUser().getUserId()));
                        bundle.putString("type", "with AxPrint");
                        // The event carries the user id as a string plus the type "with AxPrint";
                        // for example, user id 42 is sent as "42".
                        analytics.logEvent("sign_in", bundle);

                        // go to due activity
                        if (!G.guid.equals("")) {
                            // Reached when G.guid is non-empty; otherwise HomeActivity opens. Both
                            // targets use CLEAR_TOP, and this screen is finished.
                            Intent intent = new Intent(SignInAxPrintActivity.this, HandleLinksActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SignInAxPrintActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        signInButton.isFailed();
                        Toast.makeText(SignInAxPrintActivity.this, newResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On 401, the activity held in G.currentActivity starts SignInActivity with
                    // CLEAR_TOP and is then finished itself.
                    if (response.code() == 401) {
                        Toast.makeText(SignInAxPrintActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    } else {
                        // Other HTTP errors and transport failures both show the generic sign-in
                        // failure text rather than a server message.
                        Toast.makeText(SignInAxPrintActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
                        signInButton.isFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<SigninResponse> call, Throwable t) {
                // Log error here since request failed
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SignInAxPrintActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
                signInButton.isFailed();
            }
        });
    }

    /**
     * Each exit, including after a successful sign-in, calls super.finish() and then closeKeyboard
     * with the email field.
     */
    @Override
    public void finish() {
        super.finish();
        closeKeyboard(emailLayout);
    }
}
