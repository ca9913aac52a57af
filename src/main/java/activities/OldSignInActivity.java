/*
 * Shows a sign-in form and posts the entered email and password to the "user/signIn" endpoint,
 * with links to password reset, an alternative sign-in screen and sign-up. The sign-in button
 * first checks connectivity and field validity, then sets the action field and starts SignInTask,
 * which passes control back to the UI thread to call signIn. signIn sends the request
 * asynchronously through Retrofit. On success it stores the auth and session ids, the email and
 * the user id, logs an analytics event and replaces this screen with either the link-handling
 * screen or the home screen; failures reset the button and show a toast.
 */
package activities;

import android.content.Intent;
import android.graphics.Typeface;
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

import models.SigninResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OldSignInActivity extends EnhancedActivity {
	private FirebaseAnalytics analytics;

	private LinearLayout layHolder;
	private CustomTextInputLayout emailLayout;
	private CustomTextInputLayout passwordLayout;
	private Button forgetPassButton;
	private CustomLoadingButton signInButton;
	private Button axPrintButton;
	private Button signUpButton;

	/**
	 * Selects the operation SignInTask runs; it must be set before the task executes, because a
	 * null value would make the task's string switch throw.
	 */
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_old_signin);

		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		layHolder = (LinearLayout) findViewById(R.id.layHolder);
		emailLayout = (CustomTextInputLayout) findViewById(R.id.ctilEmail);
		passwordLayout = (CustomTextInputLayout) findViewById(R.id.ctilPass);
		forgetPassButton = (Button) findViewById(R.id.btnForgetPass);
		signInButton = (CustomLoadingButton) findViewById(R.id.btnSignIn);
		axPrintButton = (Button) findViewById(R.id.btnAxPrint);
		signUpButton = (Button) findViewById(R.id.btnSignUp);

		SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.activity_signin_btn_signUp));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Colours only the highlight substring inside the sign-up label. For example, with the
        // label "No account? Sign up" and the highlight "Sign up", the span covers indexes 12 to
        // 19. The highlight string must occur in the label, because indexOf returns -1 otherwise.
        spannable.setSpan(colorSpan, getString(R.string.activity_signin_btn_signUp).indexOf(getString(R.string.activity_signin_btn_signUp_highlight)), getString(R.string.activity_signin_btn_signUp).indexOf(getString(R.string.activity_signin_btn_signUp_highlight)) + getString(R.string.activity_signin_btn_signUp_highlight).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		signUpButton.setText(spannable);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;

				// One listener serves all three plain buttons and branches on the view id; ids not
				// listed here do nothing.
				switch(button.getId()) {
					case R.id.btnForgetPass: {
						Intent intent = new Intent(G.currentActivity, ForgetPassActivity.class);
						// Passes the email typed so far to the reset screen under EXTRAS_EMAIL.
						intent.putExtra("EXTRAS_EMAIL", emailLayout.getText());
						G.currentActivity.startActivity(intent);
					}
					break;

					case R.id.btnAxPrint: {
						Intent intent = new Intent(G.currentActivity, SignInAxPrintActivity.class);
						G.currentActivity.startActivity(intent);
					}
					break;

					case R.id.btnSignUp: {
						Intent intent = new Intent(G.currentActivity, SignUpActivity.class);
						G.currentActivity.startActivity(intent);
					}
					break;
				}
			}
		};
		forgetPassButton.setOnClickListener(onClickListener);
		axPrintButton.setOnClickListener(onClickListener);
		signUpButton.setOnClickListener(onClickListener);

		signInButton.setListener(new CustomLoadingButton.ButtonClickListener() {
			@Override
			public void onButtonClickListener() {
				// The connectivity check runs before validation, so while offline the fields are
				// not validated and only the toast appears.
				if(ConnectionDetector.isConnectingToInternet(OldSignInActivity.this) == false) {
					Toast.makeText(OldSignInActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
				} else if(validateInputs() == true) {
					clearInputs();
					signInButton.startLoading();
					// Set before execute so the task's switch finds "signIn" when it runs.
					action = "signIn";
					new SignInTask().execute();
				}
			}
		});

		emailLayout.requestFocus();
		emailLayout.addTextChangedListener()
		.checkEmpty(false, getString(R.string.ctil_email_emptyError));
		passwordLayout.addTextChangedListener()
		.checkEmpty(false, getString(R.string.ctil_pass_emptyError));
	}

	private void clearInputs() {
		emailLayout.clearInjection();
		passwordLayout.clearInjection();
	}

	private boolean validateInputs() {
		// The email check runs first; if it fails, the password is not checked in the same call.
		if(emailLayout.checkEmailValidate() == false) {
			return false;
		}

		if(passwordLayout.checkValidate() == false) {
			return false;
		}

		return true;
	}

	/**
	 * Reads both fields when called, so the form values must still be present at this point. The
	 * device field comes from AppConfig and imei is the fixed text "ANDROID". The call is queued
	 * with enqueue, so this method returns at once and the outcome arrives in the callback below.
	 */
	public void signIn() {
		Map<String, String> fields = new HashMap<>();
		fields.put("userName", emailLayout.getText());
		fields.put("password", passwordLayout.getText());
		fields.put("imei", "ANDROID");
		fields.put("device", AppConfig.getDeviceName());

		Call<SigninResponse> call = ClientApi.createService(NewWebServiceApi.class)
		.signIn("user/signIn", fields);

		call.enqueue(new Callback<SigninResponse>() {
			@Override
			public void onResponse(Call<SigninResponse> call, Response<SigninResponse> response) {
				if(response.isSuccessful()) {
					SigninResponse signinResponse = response.body();

					// A status of 1 in the body marks a successful sign-in; any other status shows
					// the server's message.
					if(signinResponse.getStatus() == 1) {
						signInButton.isDone();

						SigninResponse.SigninDetails signinDetails = signinResponse.getValue();
						AppConfig.setAuthId(signinDetails.getAuthId());
						AppConfig.setSessionId(signinDetails.getSessionId());
						AppConfig.setEmail(emailLayout.getText());
						// Each value is written in its own apply call; both go to the shared
						// G.preferences.
						G.preferences.edit().putInt("register_level", 1).apply();
						G.preferences.edit().putInt("user_id", signinDetails.getUser().getUserId()).apply();

						Bundle signInLogs = new Bundle();
						signInLogs.putString("user_id", String.valueOf(signinDetails.getUser().getUserId()));
						signInLogs.putString("type", "with AxBox");
						analytics.logEvent("sign_in", signInLogs);

						// When G.guid holds text, a pending link is handled before home. Both
						// branches clear the stack above the target and finish this screen.
						if(G.guid.equals("") == false) {
							Intent intent = new Intent(G.currentActivity, HandleLinksActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							Intent intent = new Intent(G.currentActivity, HomeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					} else {
						signInButton.isFailed();

						Toast.makeText(OldSignInActivity.this, signinResponse.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					// A 401 restarts this screen on top of a cleared stack; other error codes
					// show the sign-in error and reset the button.
					if(response.code() == 401) {
						Toast.makeText(OldSignInActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(G.currentActivity, OldSignInActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(OldSignInActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
						signInButton.isFailed();
					}
				}
			}

			@Override
			public void onFailure(Call<SigninResponse> call, Throwable t) {
				// Reached when no HTTP response was produced, such as a network error.
				Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

				Toast.makeText(OldSignInActivity.this, getString(R.string.activity_signin_error_signin_failed), Toast.LENGTH_LONG).show();
				signInButton.isFailed();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Hides the keyboard that emailLayout opened, after the normal finish.
		closeKeyboard(emailLayout);
	}

	/**
	 * doInBackground runs on a worker thread but only posts a Runnable to the UI thread and
	 * returns null at once. As a result, signIn and its enqueue always run on the UI thread, and
	 * onPostExecute may fire before that Runnable has run. handleResult does nothing.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			return runSignInOnUi(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		protected Void runSignInOnUi(final Void... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only "signIn" is handled; any other non-null action leaves the task with no
					// effect.
					switch (action) {
						case "signIn": {
							signIn();
						}
						break;
					}
				}
			});

			return null;
		}

		protected void handleResult(final Void result) {

		}
	}
}
