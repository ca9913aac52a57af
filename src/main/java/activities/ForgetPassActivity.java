/*
 * Collects an email address, validates it and asks the server to send a password-reset message,
 * then shows the outcome in a text view and on the loading button. A tap on the send button checks
 * connectivity and the email, sets pendingAction and starts ForgotPasswordTask. That task's
 * background step only posts a Runnable back to the UI thread, which dispatches on pendingAction
 * to forgotPassword(). forgotPassword() enqueues an asynchronous Retrofit call, and its callback
 * picks success text, error text, a sign-in redirect on HTTP 401, or a generic failure toast.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import controllers.CustomLoadingButton;
import controllers.CustomTextInputLayout;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.ForgotPasswordResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPassActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private CustomTextInputLayout emailInput;
    private TextView messageView;
    private CustomLoadingButton sendButton;

    /**
     * Names the action that the next ForgotPasswordTask runs; it must be set before execute(),
     * because the task's Runnable reads it later on the UI thread.
     */
    private String pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);

        holderLayout    = (LinearLayout) findViewById(R.id.layHolder);
        emailInput      = (CustomTextInputLayout) findViewById(R.id.ctilEmail);
        messageView     = (TextView) findViewById(R.id.txtMessage);
        sendButton      = (CustomLoadingButton) findViewById(R.id.btnSend);

        sendButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {
                // When offline, only a toast is shown and the button never enters its loading
                // state.
                if (!ConnectionDetector.isConnectingToInternet(ForgetPassActivity.this)) {
                    Toast.makeText(ForgetPassActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    // An invalid email starts no request and leaves the button idle.
                    if (isEmailValid()) {
                        clearEmailError();
                        sendButton.startLoading();
                        pendingAction = "forgotPassword";
                        new ForgotPasswordTask().execute();
                    }
                }
            }
        });

        emailInput.requestFocus();
        // Attaches a text watcher that checks for an empty field, using the email-empty error
        // string.
        emailInput.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_email_emptyError));
    }

    private void clearEmailError() {
        emailInput.clearInjection();
    }

    /**
     * The result is just checkEmailValidate() on the input.
     */
    private boolean isEmailValid() {
        if (!emailInput.checkEmailValidate()) {
            return false;
        }

        return true;
    }

    public void forgotPassword() {
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("ASPSESSID", AppConfig.getSessionId());
        // The email is read from the field when the request is built, not when the button was
        // tapped.
        params.put("email", emailInput.getText());
        params.put("fromAxbox", "true");

        ClientApi.createService(NewWebServiceApi.class).forgotPassword(params).enqueue(new Callback<ForgotPasswordResponse>() {
            @Override
            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                if (response.isSuccessful()) {
                    // Only status 1 counts as sent; any other status shows the red error text and
                    // puts the button into its failed state.
                    if (response.body().getStatus() == 1) {
                        messageView.setText(R.string.activity_forgetPass_msg_success_send);
                        messageView.setTextColor(getResources().getColor(R.color.colorText));
                        sendButton.isDone();
                    } else {
                        messageView.setText(R.string.activity_forgetPass_msg_error_send);
                        messageView.setTextColor(getResources().getColor(R.color.colorTextRed));
                        sendButton.isFailed();
                    }
                } else if (response.code() == 401) {
                    /*
                        Error 401. Token not found or invalid.
                        Redirect to SignIn Activity
                     */
                    Toast.makeText(ForgetPassActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    // The redirect is built from and started by G.currentActivity, which is then
                    // finished; the send button is not reset on this path.
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                } else {
                    // Any other HTTP error gets a generic server-connection toast.
                    Toast.makeText(ForgetPassActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                    sendButton.isFailed();
                }
            }

            @Override
            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                // On a network failure the user sees no message, only the failed button state.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                sendButton.isFailed();
            }
        });
    }

    /**
     * Runs the pending action on the UI thread
     */
    private class ForgotPasswordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, but it only posts work to the UI thread, so
            // forgotPassword() touches views from the main thread.
            return runAction(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskDone(result);
        }

        protected Void runAction(Void... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only "forgotPassword" is handled; any other value makes the Runnable do
                    // nothing.
                    switch (pendingAction) {
                        case "forgotPassword":
                            forgotPassword();
                            break;
                    }
                }
            });

            return null;
        }

        /**
         * Empty hook called from onPostExecute after the Runnable has been posted, not after the
         * request finishes.
         */
        protected void onTaskDone(Void result) {
        }
    }
}
