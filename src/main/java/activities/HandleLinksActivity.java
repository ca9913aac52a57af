/*
 * Handles an incoming link by starting a user fetch and a token upload as background tasks, then
 * reading the intent's data string. A link containing "grouplink" stores its last path segment in
 * G.guid and sends an add-member request. Any other link opens HomeActivity, and with no link a
 * guid still held in G.guid is retried. Each task only enqueues a Retrofit call, so results arrive
 * later in callbacks that update G fields or this activity's views. A successful add opens the
 * joined folder after 500 ms, and failures show a message, a toast or the sign-in screen.
 */
package activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import java.util.HashMap;
import java.util.Map;

import me.axbox.app.R;

import models.AddMemberByGuidResponse;
import models.BasicResponse;
import models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandleLinksActivity extends EnhancedActivity {

	private Button closeButton;

	/**
	 * Views switched by AddMemberTask's callback: on failure the progress bar is hidden and the
	 * not-found layout is shown with a message.
	 */
	private LinearLayout notFoundLayout;
	private TextView messageText;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_handle_links);

		notFoundLayout = (LinearLayout) findViewById(R.id.layNotFound);
		closeButton = (Button) findViewById(R.id.btnClose);

		messageText = (TextView) findViewById(R.id.txtMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		FetchUserTask fetchUserTask = new FetchUserTask();
		FirebaseTokenTask firebaseTokenTask = new FirebaseTokenTask();

		// Above HONEYCOMB_MR2, plain execute() runs tasks one after another on a single thread, so
		// the thread pool is requested explicitly to let both tasks run side by side.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			fetchUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			firebaseTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			fetchUserTask.execute();
			firebaseTokenTask.execute();
		}


		String dataString = getIntent().getDataString();

		if (dataString != null) {
			// The check ignores case, and the guid is everything after the last slash:
			// ".../GroupLink/abc123" gives "abc123". A link ending in "/" gives an empty guid.
			if (dataString.toLowerCase().contains("grouplink")) {
				int i = dataString.lastIndexOf("/");
				// Kept in G so it outlives this activity; it is cleared only when an add-member
				// request gets a successful HTTP response.
				G.guid = dataString.substring(i + 1, dataString.length());

				AddMemberTask addMemberTask = new AddMemberTask();

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					addMemberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					addMemberTask.execute();
				}
			} else {
				// A link without a group token goes to the home screen, and finish() keeps this
				// screen out of the back stack.
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		} else if (!G.guid.equals("")) {
			// With no link data, a guid left over from an earlier link that never got a successful
			// response is sent again.
			AddMemberTask addMemberTask = new AddMemberTask();

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				addMemberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				addMemberTask.execute();
			}
		}

		View.OnClickListener btnsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast assumes the clicked view is a Button; only btnClose is handled.
				int id = ((Button) v).getId();
				if (id == R.id.btnClose) {
					finish();
				}
			}
		};

		closeButton.setOnClickListener(btnsClickListener);

	}

	/**
	 * doInBackground only enqueues the request and returns null, so onPostExecute runs before the
	 * response arrives, and the fetched user reaches G.user through the callback.
	 */
	private class FetchUserTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... nothing) {

			return fetchUser(nothing);
		}

		@Override
		protected void onPostExecute(Void result) {

			handleResult(result);
		}

		protected Void fetchUser(Void... nothing) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHID", AppConfig.getAuthId());

			NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
			Call<UserResponse> response = api.getUser(params);

			response.enqueue(new Callback<UserResponse>() {
				@Override
				public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
					if (response.isSuccessful()) {
						UserResponse results = response.body();

						// Only status 1 replaces G.user; any other status or HTTP error keeps the
						// previous value.
						if (results.getStatus() == 1)
							G.user = results.getValue();
					}
					else
						response.code();
				}
				@Override
				public void onFailure(Call<UserResponse> call, Throwable t) {
					// Network or parse failures are only logged and toasted.
					Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
					Toast.makeText(HandleLinksActivity.this, t
							.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}

		protected void handleResult(Void result) {

		}
	}

	private class FirebaseTokenTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... nothing) {

			return uploadFirebaseToken(nothing);
		}

		@Override
		protected void onPostExecute(Void result) {

			handleResult(result);
		}

		protected Void uploadFirebaseToken(Void... nothing) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHID", AppConfig.getAuthId());
			params.put("isAxprint", "false");
			params.put("token", getApplicationContext()
					.getSharedPreferences(G.SHARED_PREF,
							Context.MODE_PRIVATE).getString("regId", ""));

			NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
			// The token, AUTHID and isAxprint travel in the query string of this path. The token
			// is the "regId" entry in G.SHARED_PREF, or empty if none is stored.
			Call<BasicResponse> response = api.firebaseToken(
					"user/FirebaseToken" + "?isAxprint=false"+"&token="+ getApplicationContext()
							.getSharedPreferences(G.SHARED_PREF,
									Context.MODE_PRIVATE).getString("regId", "")
							+"&AUTHID="+AppConfig.getAuthId());

			response.enqueue(new Callback<BasicResponse>() {
				@Override
				public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
					if (response.isSuccessful()) {
						BasicResponse results = response.body();

						results.getStatus();
					}
					else
						response.code();
				}

				@Override
				public void onFailure(Call<BasicResponse> call, Throwable t) {
					Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
					Toast.makeText(HandleLinksActivity.this, t
							.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}

		protected void handleResult(Void result) {

		}
	}

	private class AddMemberTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... nothing) {

			return addMember(nothing);
		}

		@Override
		protected void onPostExecute(Void result) {

			handleResult(result);
		}

		protected Void addMember(Void... nothing) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHID", AppConfig.getAuthId());
			// Sends the guid currently in G.guid, set either from this link or left over from an
			// earlier one.
			params.put("guid", G.guid);

			NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
			Call<AddMemberByGuidResponse> response = api.addMemberByGuid(params);

			response.enqueue(new Callback<AddMemberByGuidResponse>() {
				@Override
				public void onResponse(Call<AddMemberByGuidResponse> call, Response<AddMemberByGuidResponse> response) {
					if (response.isSuccessful()) {
						// Cleared on any successful HTTP response, even one whose status is not 1,
						// so onCreate will not retry it.
						G.guid = "";

						final AddMemberByGuidResponse results = response.body();

						if (results.getStatus() == 1) {
							// After a 500 ms delay on G.HANDLER, the returned value becomes
							// G.currentFolder, and HomeActivity opens with EXTRAS_GO_TO set to
							// "folder".
							G.HANDLER.postDelayed(new Runnable() {
								@Override
								public void run() {

									G.currentFolder = results.getValue();
									// open the joined folder directly in HomeActivity
									Intent intent = new Intent(
											HandleLinksActivity.this,
											HomeActivity.class);
									intent.putExtra("EXTRAS_GO_TO",
											"folder");
									// If HomeActivity is already in the task, the activities above
									// it are cleared instead of stacking a new copy.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);

									finish();
								}
							}, 500);
						}
						else {
							// A non-1 status shows the server's own message in place of the
							// progress bar.
							progressBar.setVisibility(View.GONE);
							notFoundLayout.setVisibility(View.VISIBLE);
							messageText.setText(results.getMessage());
						}
					}
					else if (response.code() == 401) {
						// A 401 response sends whichever activity G.currentActivity holds to
						// SignInActivity and finishes it.
						Toast.makeText(HandleLinksActivity.this, R.string.upload_with_error_token,
								Toast.LENGTH_SHORT).show();

						Intent intent = new Intent(G.currentActivity,
								SignInActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						G.currentActivity.startActivity(intent);
						G.currentActivity.finish();
					}
					else {
						// Any other HTTP error shows a generic connection-error message.
						progressBar.setVisibility(View.GONE);
						notFoundLayout.setVisibility(View.VISIBLE);
						messageText.setText(R.string.upload_with_error_connect_to_server);
					}
				}
				@Override
				public void onFailure(Call<AddMemberByGuidResponse> call, Throwable t) {
					// On a network failure only a toast appears, and the progress bar stays
					// visible.
					Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
					Toast.makeText(HandleLinksActivity.this, t
							.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}

		protected void handleResult(Void result) {

		}
	}

}
