/*
 * Collects a mobile number, checks it against the server and sends the user on to the next screen.
 * A click on the loading button checks connectivity and the field's validation, then starts
 * CheckMobileTask. That task's background step only enqueues a Retrofit isMobileExists call, so
 * the task ends at once and the real work happens in the callback. A known number opens
 * SelectSignInMethodActivity; an unknown one chains into SendVerifyCodeTask, which requests a code
 * and opens VerifyCodeActivity. Both screens receive the number under the EXTRAS_MOBILE extra, and
 * each error path puts the button into its failed state so the user can retry.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.G;

import controllers.CustomLoadingButton;
import controllers.CustomTextInputLayout;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;
import models.IsMobileExistsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends EnhancedActivity {

    /**
     * Mobile-number field; its text is read again inside the request callbacks for the
     * EXTRAS_MOBILE extra, so it must still hold the number when a response arrives.
     */
    private CustomTextInputLayout mobileLayout;
    /**
     * Shared by both tasks: startLoading on click, then isDone or isFailed from whichever callback
     * ends the flow.
     */
    private CustomLoadingButton sendMobileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // init views
        mobileLayout = (CustomTextInputLayout) findViewById(R.id.ctilMobile);
        sendMobileButton = (CustomLoadingButton) findViewById(R.id.btnSendMobile);

        // set ui events
        mobileLayout.requestFocus();
        // Two text listeners are attached: this one reports the empty error, the next reports the
        // length error with 11 as the length passed in.
        mobileLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_mobile_emptyError));
        mobileLayout.addTextChangedListener().checkLength(11, getString(R.string.ctil_mobile_lengthError));
        sendMobileButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {
                // The offline check comes first, so without a connection only a toast appears and
                // the button never enters its loading state.
                if (!ConnectionDetector.isConnectingToInternet(SignInActivity.this)) {
                    Toast.makeText(SignInActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    if (validateInputs()) {
                        // Runs only after validation has passed, before the task reads the field's
                        // text for the request.
                        clearInputs();
                        sendMobileButton.startLoading();
                        CheckMobileTask task = new CheckMobileTask();
                        // Above HONEYCOMB_MR2, plain execute() runs tasks one at a time on a
                        // shared serial executor; the thread pool keeps this task from waiting
                        // behind other AsyncTasks.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                }
            }
        });
    }

    private void clearInputs() {
        mobileLayout.clearInjection();
    }

    /**
     * The result depends only on the mobile layout's own checkValidate; nothing else is checked.
     */
    private boolean validateInputs() {
        if (!mobileLayout.checkValidate()) {
            return false;
        }
        return true;
    }

    /**
     * Hosts the request only: doInBackground enqueues the call and returns null immediately, so
     * onPostExecute runs before any response arrives.
     */
    private class CheckMobileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return checkMobileExists(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPostResult(aVoid);
        }

        protected Void checkMobileExists(Void... params) {
            Map<String, String> fields = new HashMap<>();
            // Sent as a one-entry field map, for example {mobile=<field text>}.
            fields.put("mobile", mobileLayout.getText());

            NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
            newWebServiceApi.isMobileExists(fields).enqueue(new Callback<IsMobileExistsResponse>() {
                @Override
                public void onResponse(Call<IsMobileExistsResponse> call, Response<IsMobileExistsResponse> response) {
                    // There are three outcomes: HTTP success with status 1, HTTP success with
                    // another status (the server message is shown and the button reset), and an
                    // HTTP error (401 restarts sign-in, any other resets the button).
                    if (response.isSuccessful()) {
                        IsMobileExistsResponse newResponse = response.body();
                        // Status 1 is the server's success flag; only then is getValue consulted
                        // to tell a registered number from a new one.
                        if (newResponse.getStatus() == 1) {
                            if (newResponse.getValue()) { // this mobile is exists
                                // The button is marked done before leaving, and finish() removes
                                // this screen so Back does not return to number entry.
                                sendMobileButton.isDone();
                                Intent intent = new Intent(SignInActivity.this, SelectSignInMethodActivity.class);
                                intent.putExtra("EXTRAS_MOBILE", mobileLayout.getText());
                                startActivity(intent);
                                finish();
                            } else { // this mobile is not exists
                                // A second request is chained from this callback; the button keeps
                                // loading until SendVerifyCodeTask's callback ends it.
                                SendVerifyCodeTask sendVerifyCodeTask = new SendVerifyCodeTask();
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                    sendVerifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    sendVerifyCodeTask.execute();
                                }

                            }
                        } else {
                            Toast.makeText(SignInActivity.this, newResponse.getMessage(), Toast.LENGTH_SHORT).show();
                            sendMobileButton.isFailed();
                        }
                    } else {
                        if (response.code() == 401) {
                            Toast.makeText(SignInActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            // Starts a fresh SignInActivity from G.currentActivity with CLEAR_TOP,
                            // then closes this instance.
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(SignInActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                            sendMobileButton.isFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Call<IsMobileExistsResponse> call, Throwable t) {
                    // Log error here since request failed
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    // Reached when no HTTP response arrives at all; the throwable's message is
                    // shown as is and the button is reset.
                    Toast.makeText(SignInActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    sendMobileButton.isFailed();
                }
            });

            return null;
        }

        /**
         * Empty hook; the outcome is handled entirely in the Retrofit callback.
         */
        protected void onPostResult(Void aVoid) {
        }
    }

    /**
     * Same shape as CheckMobileTask: the background step just enqueues requestVerifyCode and
     * returns null.
     */
    private class SendVerifyCodeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return requestVerifyCode(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPostResult(aVoid);
        }

        protected Void requestVerifyCode(Void... params) {
            Map<String, String> fields = new HashMap<>();
            fields.put("mobile", mobileLayout.getText());
            // Besides the number, two fixed flags go with every request: isFromAxbox=true and
            // platform=android.
            fields.put("isFromAxbox", "true");
            fields.put("platform", "android");

            NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
            newWebServiceApi.requestVerifyCode(fields).enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    if (response.isSuccessful()) {
                        BasicResponse newResponse = response.body();
                        // Only status 1 counts as sent; the user then moves to VerifyCodeActivity
                        // carrying the same number.
                        if (newResponse.getStatus() == 1) { // success to send verify code to mobile
                            Toast.makeText(SignInActivity.this, getString(R.string.msg_success_send_verify_code), Toast.LENGTH_SHORT).show();
                            sendMobileButton.isDone();
                            Intent intent = new Intent(SignInActivity.this, VerifyCodeActivity.class);
                            intent.putExtra("EXTRAS_MOBILE", mobileLayout.getText());
                            startActivity(intent);
                            finish();
                        } else {
                            // Any other status shows the server's message and resets the button so
                            // the user can retry.
                            Toast.makeText(SignInActivity.this, newResponse.getMessage(), Toast.LENGTH_SHORT).show();
                            sendMobileButton.isFailed();
                        }
                    } else {
                        // Same 401 handling as the mobile check: restart sign-in with CLEAR_TOP
                        // and finish this screen.
                        if (response.code() == 401) {
                            Toast.makeText(SignInActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(SignInActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                            sendMobileButton.isFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    // Log error here since request failed
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(SignInActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    sendMobileButton.isFailed();
                }
            });

            return null;
        }

        protected void onPostResult(Void aVoid) {
        }
    }
}
