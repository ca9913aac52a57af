/*
 * Verifies a phone number by code. The mobile number comes from the launching intent, the SMS
 * Retriever is started so a broadcast can fill the pin field, and a two-minute countdown controls
 * when the resend button turns back on. Tapping verify checks the code length and then posts the
 * mobile number and code. A success status either chains into a sign-in request with the returned
 * mobile GUID or passes that GUID to the sign-up screen. Each AsyncTask subclass only enqueues a
 * Retrofit call, so results are handled in the Retrofit callbacks, which share mobileNumber,
 * mobileGuid and the button views with the activity.
 */
package activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import controllers.CustomLoadingButton;
import controllers.PinEntryEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;
import models.SigninResponse;
import models.VerifyMobileNumberResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.MySMSBroadcastReceiver;

public class VerifyCodeActivity extends EnhancedActivity {
    private FrameLayout layout;
    private TextView errorText;
    private PinEntryEditText codeInput;
    private TextView timerText;
    private CustomLoadingButton verifyButton;
    private Button resendButton;
    /**
     * These are pixel values computed from dp in onCreate and applied by updateInputState.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int extraSpacing;
    private FirebaseAnalytics analytics;
    /**
     * Registered in onCreate and unregistered in onDestroy. The same instance must be kept in this
     * field so the unregister call matches the registration.
     */
    private MySMSBroadcastReceiver codeReceiver;

    /**
     * Stays the empty string when the launching intent has no EXTRAS_MOBILE extra, and is sent
     * as-is by both the verify and the resend requests.
     */
    private String mobileNumber = "";
    /**
     * Filled from the verify response before either branch runs, then read by SignInTask or put
     * into the sign-up intent.
     */
    private String mobileGuid = "";
    /**
     * Written only by checkCodeLength, which also returns it.
     */
    private boolean isCodeValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        analytics = FirebaseAnalytics.getInstance(this);

        layout = (FrameLayout) findViewById(R.id.layActivateCode);
        codeInput = (PinEntryEditText) findViewById(R.id.edtVerifyCode);
        errorText = (TextView) findViewById(R.id.txtErrorActivateCode);
        timerText = (TextView) findViewById(R.id.txtTimer);
        verifyButton = (CustomLoadingButton) findViewById(R.id.btnVerifyCode);
        resendButton = (Button) findViewById(R.id.btnReSend);

        Bundle bundle = getIntent().getExtras();
        // The extra is read only when present, so the empty default survives a missing bundle or
        // key.
        if (bundle != null && bundle.containsKey("EXTRAS_MOBILE")) {
            mobileNumber = bundle.getString("EXTRAS_MOBILE");
        }

        //start listening to incoming sms
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Both listeners attached to this task have empty bodies, so if the retriever fails to
        // start the user simply types the code by hand.
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });

        //fill confirmation code in codeInput field.
        codeReceiver = new MySMSBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                String message = intent.getExtras().getString("EXTRAS_VERIFY_CODE");

                // Setting the text fires VerifyCodeWatcher, so an auto-filled code also clears any
                // shown error state.
                codeInput.setText(message);
            }
        };
        IntentFilter codeFilter = new IntentFilter("SMSBroadcastReceiver");
        // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The
        // action string must match the one the sending side broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(codeReceiver, codeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(codeReceiver, codeFilter);
        }

        //focus the code input and clear its error state while typing.
        codeInput.requestFocus();
        // Set before the watcher can apply them. Convert the dps to pixels, based on density scale
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 12 dp gives
        // 18.5 and then 18 px, and 5 dp gives 8.0 and then 8 px. At density 2.0, 12 dp gives 24
        // px.
        paddingLeft = (int) (12 * scale + 0.5f);
        paddingTop = (int) (5 * scale + 0.5f);
        paddingRight = paddingLeft;
        extraSpacing = (int) (10 * scale + 0.5f);

        // Every edit, typed or filled from SMS, resets the field to its normal look.
        codeInput.addTextChangedListener(new VerifyCodeWatcher(codeInput));

        //verify confirmation code
        verifyButton.setListener(new CustomLoadingButton.ButtonClickListener() {
            @Override
            public void onButtonClickListener() {
                // The connectivity check runs first, so offline taps only show a toast and never
                // start the loading animation.
                if (!ConnectionDetector.isConnectingToInternet(VerifyCodeActivity.this)) {
                    Toast.makeText(VerifyCodeActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    // When the code is too short, validateInput has already drawn the error state,
                    // so nothing more is done here.
                    if (validateInput()) {
                        // The button enters its loading state here, and the verify or sign-in
                        // callbacks later end it with isDone or isFailed.
                        verifyButton.startLoading();

                        VerifyCodeTask verifyCodeTask = new VerifyCodeTask();
                        // Above API 13 the task goes to the thread pool executor so it does not
                        // queue behind other AsyncTasks on the serial default executor.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            verifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            verifyCodeTask.execute();
                        }
                    }
                }
            }
        });

        //resend confirmation code
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only btnReSend is handled; clicks from any other view fall through without
                // effect.
                switch (view.getId()) {
                    case R.id.btnReSend:
                        if (!ConnectionDetector.isConnectingToInternet(VerifyCodeActivity.this)) {
                            Toast.makeText(VerifyCodeActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            // The button is disabled and grayed before the countdown restarts. The
                            // countdown's onFinish re-enables it, and so do the resend callbacks
                            // on success or network failure.
                            resendButton.setEnabled(false);
                            resendButton.setTextColor(ContextCompat.getColor(VerifyCodeActivity.this, R.color.colorTextGray));

                            startCountdown();

                            SendCodeTask sendCodeTask = new SendCodeTask();
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                sendCodeTask.execute();
                            }
                        }
                        break;
                }
            }
        };

        resendButton.setOnClickListener(listener);

        // A countdown starts as soon as the screen opens, so resend becomes enabled and blue after
        // 120 seconds at the latest.
        startCountdown();
    }

    private void startCountdown() {
        timerText.setVisibility(View.VISIBLE);

        // Runs 120 000 ms in total with a tick every 1000 ms.
        new CountDownTimer(1000 * 120, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes are whole minutes and seconds are the remainder. For 95 000 ms left,
                // that gives 1 minute and 95 − 60 = 35 seconds, shown as "1 : 35". Seconds are not
                // zero-padded, so 65 000 ms shows "1 : 5".
                timerText.setText("" + String.format("%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

            }

            @Override
            public void onFinish() {
                // When time runs out, the timer is hidden and resend is enabled again in blue.
                timerText.setVisibility(View.GONE);
                resendButton.setEnabled(true);
                resendButton.setTextColor(ContextCompat.getColor(VerifyCodeActivity.this, R.color.colorTextBlue));
            }
        }.start();
    }

    //region Validation
    private boolean validateInput() {
        if (!checkCodeLength())
            return false;
        else
            return true;
    }

    private boolean checkCodeLength() {
        // Leading and trailing spaces are trimmed before counting, so they do not help reach
        // CODE_LENGTH.
        int length = codeInput.getEditableText().toString().trim().length();
        if (length < PinEntryEditText.CODE_LENGTH) {
            isCodeValid = false;
            // A too-short code shows the length error, focuses the field and raises the keyboard.
            updateInputState(layout, codeInput, errorText, true, getString(R.string.activity_activate_code_edt_error));
        } else {
            isCodeValid = true;
            updateInputState(layout, codeInput, errorText, false, "");
        }

        return isCodeValid;
    }

    /**
     * Returns the opposite of hasError. Padding is set on every call from the pixel values
     * computed in onCreate, with the bottom fixed at 0.
     */
    private boolean updateInputState(FrameLayout layout, PinEntryEditText input, TextView error, boolean hasError, String errorString) {
        layout.setPadding(paddingLeft, paddingTop, paddingRight, 0 /*bottom*/);
        if (hasError) {
            layout.setBackgroundResource(R.drawable.back_rounded_edt_error);
            error.setVisibility(View.VISIBLE);
            error.setText(errorString);
            G.overrideFonts(this, layout, "iran_sans");

            // Focus returns to the field only in the error path, so the user can correct the code
            // right away.
            focusAndShowKeyboard(input);

            return false;
        } else {
            error.setVisibility(View.INVISIBLE);
            layout.setBackgroundResource(R.drawable.back_rounded_edt_white);
            // The valid path hides the error with INVISIBLE rather than GONE, so the layout keeps
            // its space and does not jump.
            input.setTextColor(getResources().getColor(R.color.colorTextBlue));

            return true;
        }
    }

    private void focusAndShowKeyboard(View view) {
        // The keyboard mode is changed only when the view actually takes focus. ALWAYS_VISIBLE
        // asks the window to show the soft keyboard.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        closeKeyboard(codeInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(codeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears any loading, done or failed look when the screen is hidden, so the button is
        // usable on return.
        verifyButton.reset();
    }
    //endregion

    //region Watchers
    private class VerifyCodeWatcher implements TextWatcher {
        private View view;

        private VerifyCodeWatcher(View view) {
            this.view = view;
        }

        /**
         * Clears the error on every change without checking the length again; the length is
         * checked only when verify is tapped.
         */
        public void afterTextChanged(Editable s) {
            updateInputState(layout, codeInput, errorText, false, "");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    //endregion

    //region Tasks
    private class VerifyCodeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returns as soon as the call is enqueued, so onPostExecute runs before any server
            // response arrives.
            return verifyCode(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected Void verifyCode(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("mobile", mobileNumber);
            // The untrimmed field text is sent, unlike the trimmed value that checkCodeLength
            // measured.
            map.put("verifyCode", codeInput.getEditableText().toString());

            NewWebServiceApi newWebService = ClientApi.createService(NewWebServiceApi.class);
            Call<VerifyMobileNumberResponse> call = newWebService.verifyMobileNumber(map);
            call.enqueue(new Callback<VerifyMobileNumberResponse>() {
                @Override
                public void onResponse(Call<VerifyMobileNumberResponse> call, Response<VerifyMobileNumberResponse> response) {
                    if (response.isSuccessful()) {
                        VerifyMobileNumberResponse responseBody = response.body();

                        // A status of 1 means the code matched. Any other status is treated as a
                        // mismatch and the server's message is shown.
                        if (responseBody.getStatus() == 1) {
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.msg_success_send_verify_code), Toast.LENGTH_SHORT).show();

                            verifyButton.isDone();

                            // Stored before branching because the sign-in request and the sign-up
                            // screen both need it.
                            mobileGuid = responseBody.getValue().getMobileGuid();

                            // A number already verified leads straight to sign-in. Otherwise the
                            // GUID goes to SignUpActivity and this screen closes.
                            if (responseBody.getValue().isMobileVerified()) {
                                SignInTask signInTask = new SignInTask();
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                    signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    signInTask.execute();
                                }
                            } else {
                                Intent intent = new Intent(VerifyCodeActivity.this, SignUpActivity.class);
                                intent.putExtra("EXTRAS_MOBILE_GUID", mobileGuid);
                                startActivity(intent);

                                finish();
                            }
                        } else {
                            Toast.makeText(VerifyCodeActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();

                            // On a mismatch the field shows the error state, the button shows
                            // failure, and the final call leaves the length error text on screen.
                            updateInputState(layout, codeInput, errorText, true, getString(R.string.msg_error_match_verify_code));

                            verifyButton.isFailed();

                            updateInputState(layout, codeInput, errorText, true, getString(R.string.activity_activate_code_edt_error));
                        }
                    } else {

                        // A 401 opens SignInActivity with FLAG_ACTIVITY_CLEAR_TOP. Other error
                        // codes show an error and reset the button.
                        if (response.code() == 401) {
                            Toast.makeText(VerifyCodeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        } else {
                            Toast.makeText(VerifyCodeActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                            verifyButton.isFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Call<VerifyMobileNumberResponse> call, Throwable t) {
                    // Network-level failures log the reason and show it in a long toast before
                    // marking the button failed.
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                    Toast.makeText(VerifyCodeActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    verifyButton.isFailed();
                }
            });

            // Nothing is returned because the result is handled inside the enqueued callback.
            return null;
        }

        protected void onResult(Void result) {
        }
    }

    private class SendCodeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendCode(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected Void sendCode(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("mobile", mobileNumber);
            // The request body carries the mobile number, a fixed "true" flag and the platform
            // name.
            map.put("isFromAxbox", "true");
            map.put("platform", "android");

            NewWebServiceApi newWebService = ClientApi.createService(NewWebServiceApi.class);
            Call<BasicResponse> call = newWebService.requestVerifyCode(map);
            call.enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    if (response.isSuccessful()) {
                        BasicResponse responseBody = response.body();

                        // On success the resend button is re-enabled at once, so another request
                        // can be sent before the countdown ends.
                        if (responseBody.getStatus() == 1){
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.msg_success_send_verify_code), Toast.LENGTH_SHORT).show();

                            resendButton.setEnabled(true);
                        } else {
                            Toast.makeText(VerifyCodeActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Only 401 is handled. For other HTTP errors no message is shown and
                        // resend stays disabled until the countdown finishes.
                        if (response.code() == 401) {
                            Toast.makeText(VerifyCodeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                    Toast.makeText(VerifyCodeActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    // A network failure re-enables resend so the user can retry without waiting
                    // for the timer.
                    resendButton.setEnabled(true);
                }
            });

            return null;
        }

        protected void onResult(Void result) {
        }
    }
    //endregion

    //region Web Services
    private class SignInTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return signIn(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected Void signIn(Void... params) {
            Map<String, String> map = new HashMap<>();
            // Signs in with the GUID from the verify response, a fixed "ANDROID" imei value and
            // the device name from AppConfig.
            map.put("mobileGuid", mobileGuid);
            map.put("imei", "ANDROID");
            map.put("device", AppConfig.getDeviceName());

            NewWebServiceApi newWebService = ClientApi.createService(NewWebServiceApi.class);
            // The endpoint path is passed as an argument rather than fixed in the API interface.
            Call<SigninResponse> call = newWebService.signIn("user/signIn", map);
            call.enqueue(new Callback<SigninResponse>() {
                @Override
                public void onResponse(Call<SigninResponse> call, Response<SigninResponse> response) {
                    if (response.isSuccessful()) {
                        SigninResponse responseBody = response.body();

                        if (responseBody.getStatus() == 1) {

                            verifyButton.isDone();

                            SigninResponse.SigninDetails value = responseBody.getValue();

                            // The stored auth and session ids are what later requests read, such
                            // as the AUTHID query parameter in ZoomActivity.
                            AppConfig.setAuthId(value.getAuthId());
                            AppConfig.setSessionId(value.getSessionId());

                            // register_level 1 and the numeric user id are written as ints, each
                            // through its own editor and apply call.
                            G.preferences.edit().putInt("register_level", 1).apply();
                            G.preferences.edit().putInt("user_id", value.getUser().getUserId()).apply();

                            Bundle bundle = new Bundle();
                            bundle.putString("user_id", String.valueOf(value.getUser().getUserId()));
                            bundle.putString("type", "with Snapbin");
                            // Logs a sign_in analytics event with the user id as a string and a
                            // fixed type label.
                            analytics.logEvent("sign_in", bundle);

                            // A non-empty guid value routes to HandleLinksActivity, and an empty
                            // one routes to HomeActivity. Both use CLEAR_TOP and close this
                            // screen.
                            if (!G.guid.equals("")) {
                                Intent intent = new Intent(VerifyCodeActivity.this, HandleLinksActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            } else {
                                Intent intent = new Intent(VerifyCodeActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            }
                        } else {
                            verifyButton.isFailed();

                            Toast.makeText(VerifyCodeActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (response.code() == 401) {
                            Toast.makeText(VerifyCodeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            // A 401 here opens OldSignInActivity from this activity and finishes
                            // this screen.
                            Intent intent = new Intent(G.currentActivity, OldSignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<SigninResponse> call, Throwable t) {
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                    // Failures show a fixed sign-in error string rather than the exception
                    // message.
                    Toast.makeText(VerifyCodeActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();

                    verifyButton.isFailed();
                }
            });

            return null;
        }

        protected void onResult(Void result) {
        }
    }
    //endregion
}
