/*
 * Lets the user set a new password, and asks for the old one only when G.user reports that a
 * password already exists. Tapping accept first checks connectivity and then the field checks. It
 * then shows the progress bar, disables the button and sets action before starting
 * PasswordChangeTask, which hops back to the UI thread to call submitPassword. submitPassword
 * sends the passwords with the AUTHID through Retrofit. Its callbacks restore the button and
 * progress bar, close the screen on status 1, show the server message on any other status, and
 * send the user to SignInActivity on HTTP 401.
 */
package activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import controllers.CustomTextInputLayout;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private CustomTextInputLayout oldPasswordLayout, newPasswordLayout, retryPasswordLayout;
    private Button cancelButton, acceptButton;
    private ProgressBar progressBar;

    /**
     * Selects which request PasswordChangeTask performs; it is set just before each execute, and
     * only "changePassword" is handled.
     */
    public String action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        holderLayout = findViewById(R.id.layHolder);
        oldPasswordLayout = findViewById(R.id.ctilOldPassword);
        newPasswordLayout = findViewById(R.id.ctilNewPassword);
        retryPasswordLayout = findViewById(R.id.ctilRetryNewPassword);
        cancelButton = findViewById(R.id.btnCancel);
        acceptButton = findViewById(R.id.btnAccept);
        progressBar = findViewById(R.id.progressBar);

        // The old-password field is made visible only for accounts that already have a password;
        // validateInputs and submitPassword repeat the same check, so that field is neither
        // validated nor sent otherwise.
        if (G.user.userHasPassword()) {
            oldPasswordLayout.setVisibility(View.VISIBLE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard on either button, so it does not stay up over a toast or
                // while the screen closes.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                switch (v.getId()) {
                    case R.id.btnCancel:
                        finish();
                        break;

                    case R.id.btnAccept:
                        // While offline nothing is validated or sent; the user only gets a toast,
                        // and the button stays enabled.
                        if (!ConnectionDetector.isConnectingToInternet(ChangePasswordActivity.this)) {
                            Toast.makeText(ChangePasswordActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (validateInputs()) {
                            // The button stays disabled until a Retrofit callback re-enables it,
                            // so repeated taps do not start a second request while one is pending.
                            progressBar.setVisibility(View.VISIBLE);
                            acceptButton.setEnabled(false);
                            action = "changePassword";
                            new PasswordChangeTask().execute();
                        }
                        break;
                }
            }
        };
        cancelButton.setOnClickListener(listener);
        acceptButton.setOnClickListener(listener);

        // Registers live checks on each field. The new-password field gets two, an emptiness check
        // and a length check against 6. The retry field gets only emptiness, because its match
        // with the new password is tested in validateInputs.
        oldPasswordLayout.addTextChangedListener()
                .checkEmpty(false, getString(R.string.ctil_old_pass_emptyError));

        newPasswordLayout.addTextChangedListener()
                .checkEmpty(false, getString(R.string.ctil_new_pass_emptyError));
        newPasswordLayout.addTextChangedListener()
                .checkLength(6, getString(R.string.msg_error_pass_length));

        retryPasswordLayout.addTextChangedListener()
                .checkEmpty(false, getString(R.string.ctil_retry_pass_emptyError));
    }

    /**
     * Stops at the first failing check, in this order: old password (only when one exists), new
     * password, retry, then whether retry equals new. For example, "secret1" and "secret2" pass
     * each field but fail the last step with a toast.
     */
    private boolean validateInputs() {
        if (G.user.userHasPassword())
            if (!oldPasswordLayout.checkValidate()) return false;
        if (!newPasswordLayout.checkValidate()) return false;
        if (!retryPasswordLayout.checkValidate()) return false;
        if (!retryPasswordLayout.getText().equals(newPasswordLayout.getText())) {
            Toast.makeText(ChangePasswordActivity.this,
                    R.string.msg_error_not_match_passwords,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the form map; oldPassword is added only for accounts that already have one, so
     * setting a first password sends just AUTHID and newPassword.
     */
    private void submitPassword() {
        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        if (G.user.userHasPassword())
            params.put("oldPassword", oldPasswordLayout.getText());
        params.put("newPassword", newPasswordLayout.getText());
        Call<BasicResponse> call = newWebServiceApi.changePassword(params);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(@NonNull Call<BasicResponse> call, @NonNull Response<BasicResponse> response) {
                // Progress and the button are restored before any branching, so every HTTP outcome
                // leaves the form usable again.
                progressBar.setVisibility(View.GONE);
                acceptButton.setEnabled(true);
                if (response.isSuccessful()) {
                    BasicResponse basicResponse = response.body();
                    // Status 1 in the body means the change was accepted; any other status shows
                    // the server's message and keeps the screen open.
                    if (basicResponse.getStatus() == 1) {
                        Toast.makeText(ChangePasswordActivity.this,
                                R.string.msg_change_password_success,
                                Toast.LENGTH_SHORT).show();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        finish();
                    } else
                        Toast.makeText(ChangePasswordActivity.this,
                                basicResponse.getMessage(),
                                Toast.LENGTH_SHORT).show();
                } else {
                    // A 401 shows the token error, opens SignInActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP and finishes whatever activity G.currentActivity
                    // holds; other error codes end without a message.
                    if (response.code() == 401) {
                        Toast.makeText(ChangePasswordActivity.this,
                                R.string.upload_with_error_token,
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BasicResponse> call, @NonNull Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(ChangePasswordActivity.this,
                        t.getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                acceptButton.setEnabled(true);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        closeKeyboard(retryPasswordLayout);
    }

    @SuppressLint("StaticFieldLeak")
    private class PasswordChangeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runOnUiThread(voids);
        }

        // Runs the requested action on the UI thread
        private Void runOnUiThread(Void... voids) {
            ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads action when the runnable executes; any value other than
                    // "changePassword" does nothing.
                    switch (action) {
                        case "changePassword":
                            submitPassword();
                            break;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            // Passes the null result to consumeResult, an empty hook.
            consumeResult(Void);
        }

        protected void consumeResult(Void Void) {
        }
    }
}
