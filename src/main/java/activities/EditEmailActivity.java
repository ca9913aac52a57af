/*
 * Lets the signed-in user change their account email, starting from the value held in G.user.
 * Accept checks connectivity and input, shows the progress bar, disables Accept, sets action and
 * starts EmailUpdateTask, which only posts submitEmail back to the UI thread. submitEmail enqueues
 * the Retrofit call. Its callbacks reset the form. Then, on status 1, they copy the email into
 * G.user and finish; on another status they show the server message; on HTTP 401 they route to
 * sign-in.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditEmailActivity extends EnhancedActivity {

	private LinearLayout holderLayout;
	private CustomTextInputLayout emailInput;
	private Button cancelButton, acceptButton;
	private ProgressBar progressBar;
	/**
	 * Names the request EmailUpdateTask runs; it must be set before execute, because the task's
	 * switch does nothing for any other value.
	 */
	public String action = "";
	private boolean busy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_email);

		holderLayout = (LinearLayout) findViewById(R.id.layHolder);
		emailInput = (CustomTextInputLayout) findViewById(R.id.ctilEmail);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		acceptButton = (Button) findViewById(R.id.btnAccept);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		View.OnClickListener clicks = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hide keyboard
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// Handle clicks
				switch (v.getId()) {

				case R.id.btnCancel:
					// G.currentActivity is set in EnhancedActivity.onResume, so while this screen
					// is in front it is this activity.
					G.currentActivity.finish();
					break;

				case R.id.btnAccept:

					// Check connection
					if (!ConnectionDetector
							.isConnectingToInternet(EditEmailActivity.this)) {
						Toast.makeText(EditEmailActivity.this,
								R.string.no_internet_connection,
								Toast.LENGTH_SHORT).show();
					} else {

						// When validation fails no request starts and Accept stays enabled.
						if (isInputValid()) {

							// Show progress bar
							progressBar.setVisibility(View.VISIBLE);
							// Stays disabled until a callback re-enables it, so repeated taps
							// cannot enqueue a second request meanwhile.
							acceptButton.setEnabled(false);

							action = "editEmail";
							new EmailUpdateTask().execute();
						}
					}
					break;
				}
			}
		};

		cancelButton.setOnClickListener(clicks);
		acceptButton.setOnClickListener(clicks);

		emailInput.addTextChangedListener().checkEmpty(
				false,
				getString(R.string.ctil_email_emptyError));

		// Prefilled with the stored email, so accepting without edits resends the current value.
		emailInput.setText(G.user.getEmail());
	}

	// ====== Check inputs
	private boolean isInputValid() {

		// Check validation
		if (emailInput.checkValidate() == false) {
			return false;
		}

		return true;
	}
	// ====== /Check inputs

	// ====== Submit email
	private void submitEmail() {

		NewWebServiceApi service = ClientApi
				.createService(NewWebServiceApi.class);

		Call<BasicResponse> call = service.editEmail(AppConfig.getAuthId(),
				emailInput.getText());

		call.enqueue(new Callback<BasicResponse>() {

			@Override
			public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
				// Reset before any branch, so every HTTP response leaves the form usable again.
				progressBar.setVisibility(View.GONE);
				acceptButton.setEnabled(true);

				if (response.isSuccessful()) {
					BasicResponse result = response.body();

					// Status 1 is the success signal; G.user changes only after it, so the local
					// copy matches what the server accepted.
					if (result.getStatus() == 1) {

						Toast.makeText(EditEmailActivity.this, R.string.msg_edit_email_success, Toast.LENGTH_SHORT).show();;

						// Hide keyboard
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

						// Set new email to user
						G.user.setEmail(emailInput.getText());

						// Finish this activity
						finish();

					} else { // if result.getStatus() == 1
						// A non-1 status still arrives as HTTP success, so the server's message
						// explains the rejection.
						Toast.makeText(EditEmailActivity.this,
								result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				} else if (response.code() == 401) {
					// HTTP 401 means the auth id was refused: SignInActivity opens with CLEAR_TOP
					// and this screen closes. Other non-success codes only reset the form.
					Toast.makeText(EditEmailActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(G.currentActivity, SignInActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					G.currentActivity.startActivity(intent);
					G.currentActivity.finish();
				}
			}

			@Override
			public void onFailure(Call<BasicResponse> call, Throwable t) {
				Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

				Toast.makeText(EditEmailActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

				progressBar.setVisibility(View.GONE);
				acceptButton.setEnabled(true);
			}
		});
	}
	// ====== /Submit email

	// ====== Update task
	private class EmailUpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {

			// submitEmail reads and changes views, so it is posted back to the main thread;
			// enqueue then does the network work asynchronously.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					switch (action) {

					case "editEmail":

						submitEmail();

						break;
					}
				}
			});

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		protected void onPostExecute(Void unused) {

		}
	}
	// ====== /Update task

	@Override
	public void finish() {

		// Hides the keyboard through the input's window token; the base finish also applies the
		// fade transition.
		super.finish();

		// Hide keyboard
		closeKeyboard(emailInput);
	}
}
