/*
 * Second sign-in step for a mobile number passed in the EXTRAS_MOBILE extra: the user types a
 * password or asks for a verification code, and can open ForgetPassActivity with the same number.
 * Password sign-in validates and cleans the field, puts the loading button into its loading state
 * and runs SignInTask. A code request shows the spinner and runs RequestVerifyCodeTask. Each task
 * only builds a form map and enqueues a Retrofit call, so the callbacks do all view updates and
 * navigation. A successful sign-in stores the auth and session ids, register level and user id,
 * logs an analytics event, then opens HandleLinksActivity when G.guid is not empty and
 * HomeActivity otherwise.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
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

import models.BasicResponse;
import models.SigninResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectSignInMethodActivity extends EnhancedActivity {

    private FirebaseAnalytics analytics;

    private Button getCodeButton, forgetPassButton;
    private CustomLoadingButton signInButton;
    private CustomTextInputLayout passwordInput;
    private ProgressBar progressBar;

    /**
     * Stays empty when the EXTRAS_MOBILE extra is missing, and in that case every request and
     * forwarded intent carries the empty string.
     */
    private String mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_signin_method);

        analytics = FirebaseAnalytics.getInstance(this);

        getCodeButton = (Button) findViewById(R.id.btnGetVerifyCode);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        passwordInput = (CustomTextInputLayout) findViewById(R.id.ctilPass);
        forgetPassButton = (Button) findViewById(R.id.btnForgetPass);
        signInButton = (CustomLoadingButton) findViewById(R.id.btnSignIn);

        // get extra mobile number
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so the key is looked up only after
        // that check.
        if (bundle != null && bundle.containsKey("EXTRAS_MOBILE")) {
            mobile = bundle.getString("EXTRAS_MOBILE");
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast holds because this listener is attached only to getCodeButton and
                // forgetPassButton; signInButton has its own listener below.
                Button btn = (Button) v;

                switch (btn.getId()) {

                    case R.id.btnGetVerifyCode:

                        // Offline taps show a toast and return before the spinner becomes visible.
                        if (!ConnectionDetector.isConnectingToInternet(SelectSignInMethodActivity.this)) {
                            Toast.makeText(SelectSignInMethodActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        progressBar.setVisibility(View.VISIBLE);

                        RequestVerifyCodeTask task = new RequestVerifyCodeTask();
                        // On versions above HONEYCOMB_MR2, plain execute runs tasks one at a time
                        // on a shared serial executor. executeOnExecutor with the thread pool lets
                        // this task run without waiting behind others. Older versions use plain
                        // execute.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            task.execute();
                        break;

                    case R.id.btnForgetPass:

                        // The screen is started from G.currentActivity with the same mobile
                        // number, and this activity is not finished, so it stays behind the new
                        // one.
                        Intent forgetIntent = new Intent(G.currentActivity, ForgetPassActivity.class);
                        forgetIntent.putExtra("EXTRAS_MOBILE", mobile);
                        G.currentActivity.startActivity(forgetIntent);
                        break;
                }
            }
        };

        getCodeButton.setOnClickListener(listener);
        forgetPassButton.setOnClickListener(listener);

        signInButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {

                if (!ConnectionDetector.isConnectingToInternet(SelectSignInMethodActivity.this)) {
                    Toast.makeText(SelectSignInMethodActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!isPasswordValid()) {
                    return;
                }

                // The input is cleaned of injection characters before the loading state starts.
                // The password is read later, when the request map is built.
                clearPassword();
                // The loading state lasts until SignInTask's callback calls isDone or isFailed on
                // the button.
                signInButton.startLoading();

                SignInTask task = new SignInTask();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            }
        });

        passwordInput.requestFocus();
        passwordInput.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_pass_emptyError));
    }

    /**
     * Delegates to the field's clearInjection, which works on the text that is read later as the
     * password.
     */
    private void clearPassword() {

        passwordInput.clearInjection();
    }

    private boolean isPasswordValid() {

        if (!passwordInput.checkValidate())
            return false;

        return true;
    }

    private class RequestVerifyCodeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Form fields for the code request. Every value is a String, including the "true"
            // flag.
            Map<String, String> map = new HashMap<>();
            map.put("mobile", mobile);
            map.put("isFromAxbox", "true");
            map.put("platform", "android");

            NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
            // enqueue returns at once, so doInBackground ends before any response arrives, and
            // onPostExecute runs without any result.
            api.requestVerifyCode(map).enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {

                    if (response.isSuccessful()) {

                        BasicResponse result = response.body();

                        progressBar.setVisibility(View.GONE);

                        // On status 1 the number is passed on to VerifyCodeActivity and this
                        // screen finishes. Any other status shows the server's message and leaves
                        // the user here to retry.
                        if (result.getStatus() == 1) {
                            Toast.makeText(SelectSignInMethodActivity.this, getString(R.string.msg_success_send_verify_code), Toast.LENGTH_SHORT).show();

                            Intent verifyIntent = new Intent(SelectSignInMethodActivity.this, VerifyCodeActivity.class);
                            verifyIntent.putExtra("EXTRAS_MOBILE", mobile);
                            startActivity(verifyIntent);
                            finish();
                        } else {
                            Toast.makeText(SelectSignInMethodActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (response.code() == 401) {
                        Toast.makeText(SelectSignInMethodActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                        // On a 401 the app goes to SignInActivity with CLEAR_TOP and this screen
                        // finishes.
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other HTTP errors show a generic server-connection message and hide the
                        // spinner.
                        Toast.makeText(SelectSignInMethodActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(SelectSignInMethodActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            });

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    private class SignInTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The password is read from the field here, after clearPassword has run on the UI
            // thread. "imei" always carries the fixed value ANDROID, and device comes from
            // AppConfig.
            Map<String, String> map = new HashMap<String, String>();
            map.put("mobile", mobile);
            map.put("password", passwordInput.getText());
            map.put("imei", "ANDROID");
            map.put("device", AppConfig.getDeviceName());

            NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
            api.signIn("user/signIn", map).enqueue(new Callback<SigninResponse>() {
                @Override
                public void onResponse(Call<SigninResponse> call, Response<SigninResponse> response) {

                    if (response.isSuccessful()) {
                        SigninResponse result = response.body();

                        if (result.getStatus() == 1) {
                            // Moves the button out of its loading state before the ids are stored
                            // and the app navigates away.
                            signInButton.isDone();

                            SigninResponse.SigninDetails value = result.getValue();

                            // The ids are saved before navigation, so later requests such as the
                            // rename and reset calls can read the auth id through AppConfig.
                            AppConfig.setAuthId(value.getAuthId());
                            AppConfig.setSessionId(value.getSessionId());

                            // register_level is set to 1 and user_id is stored, each with its own
                            // edit and asynchronous apply.
                            G.preferences.edit().putInt("register_level", 1).apply();
                            G.preferences.edit().putInt("user_id", value.getUser().getUserId()).apply();

                            // log event
                            Bundle params = new Bundle();
                            params.putString("user_id", String.valueOf(value.getUser().getUserId()));
                            params.putString("type", "with AxBox");
                            analytics.logEvent("sign_in", params);

                            // A non-empty G.guid routes to HandleLinksActivity and an empty one
                            // routes to HomeActivity. Both use CLEAR_TOP and finish this screen.
                            if (!G.guid.equals("")) {
                                Intent homeIntent = new Intent(G.currentActivity, HandleLinksActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(homeIntent);
                                finish();
                            } else {
                                Intent homeIntent = new Intent(G.currentActivity, HomeActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(homeIntent);
                                finish();
                            }
                        } else {
                            // A non-1 status resets the button and shows the server's message, and
                            // the password stays in the field.
                            signInButton.isFailed();
                            Toast.makeText(SelectSignInMethodActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (response.code() == 401) {
                        Toast.makeText(SelectSignInMethodActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                        // On a 401 during sign-in, this same activity is started again with
                        // CLEAR_TOP, not SignInActivity, and the current instance finishes.
                        Intent intent = new Intent(G.currentActivity, SelectSignInMethodActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other HTTP errors show the generic sign-in failure message and reset the
                        // button so the user can try again.
                        Toast.makeText(SelectSignInMethodActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
                        signInButton.isFailed();
                    }
                }

                @Override
                public void onFailure(Call<SigninResponse> call, Throwable t) {
                    // Network failures show the same generic sign-in message as HTTP errors, not
                    // the exception text.
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(SelectSignInMethodActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
                    signInButton.isFailed();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Closes the keyboard for the password field whenever the screen ends, including after
     * successful navigation.
     */
    @Override
    public void finish() {

        super.finish();
        closeKeyboard(passwordInput);
    }
}
