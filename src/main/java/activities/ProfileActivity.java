/*
 * Shows another user's profile, selected by the EXTRAS_USER_ID extra, within the context of the
 * current album. When online, onCreate starts UserStatusTask, which calls userStatusForAlbum on
 * the UI thread. That method posts the auth id, the folder id from G.currentFolder and the user
 * id. A successful response stores the Profile and calls bindProfile. bindProfile loads the avatar
 * and a blurred backdrop with Glide and Blurry, fills in the name and counts, and swaps the
 * progress bar for the content. A 401 response sends the user to SignInActivity.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Profile;
import models.ProfileResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends EnhancedActivity {
	private FirebaseAnalytics analytics;

	private CoordinatorLayout contentLayout;
	private ProgressBar progressBar;
	private ViewGroup blurLayout;
	private TextView nameText;
	private TextView lastVisitText;
	private TextView photosCountText;
	private TextView likesCountText;
	private TextView commentsCountText;
	private ImageView userBackImage;
	private CircleImageView userImage;

	/**
	 * Stays 0 when the intent has no EXTRAS_USER_ID extra, and 0 is then sent as the userId field.
	 */
	private int userId;
	/**
	 * Null until a request returns status 1. The avatar click handler reads it, so it depends on
	 * the profile having been loaded first.
	 */
	private Profile profile;

	/**
	 * Read by UserStatusTask's switch; only "UserStatusForAlbum" triggers a request.
	 */
	public String action = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		contentLayout = (CoordinatorLayout) findViewById(R.id.layContent);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		blurLayout = (ViewGroup) findViewById(R.id.layBlur);
		nameText = (TextView) findViewById(R.id.txtName);
		lastVisitText = (TextView) findViewById(R.id.txtLastVisit);
		photosCountText = (TextView) findViewById(R.id.txtPhotosCount);
		likesCountText = (TextView) findViewById(R.id.txtLikesCount);
		commentsCountText = (TextView) findViewById(R.id.txtCommentsCount);
		userBackImage = (ImageView) findViewById(R.id.imgUserBack);
		userImage = (CircleImageView) findViewById(R.id.imgUser);

		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey("EXTRAS_USER_ID")) {
			userId = b.getInt("EXTRAS_USER_ID");
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.imgUser: {
						Intent intent = new Intent(G.currentActivity, ZoomActivity.class);
						intent.putExtra("EXTRAS_PHOTO_ID", profile.getUser().getPictureId());
						startActivity(intent);
					}
					break;
				}
			}
		};

		userImage.setOnClickListener(onClickListener);

		// When offline, no request is made and bindProfile is never reached from here.
		if(ConnectionDetector.isConnectingToInternet(ProfileActivity.this)) {
			action = "UserStatusForAlbum";
			new UserStatusTask().execute();
		}

		Bundle visitProfileLogs = new Bundle();
		// Logs the id of the signed-in G.user, not the profile owner's userId.
		visitProfileLogs.putString("user_id", String.valueOf(G.user.getId()));
		analytics.logEvent("open_profile", visitProfileLogs);
	}

	private void bindProfile() {
		// An empty picture shows a placeholder chosen by gender, where "1" selects the woman icon;
		// in that case userBackImage is not given an image by Glide.
		if(profile.getUser().getPicture().equals("")) {
			Glide.with(this)
					.load(profile.getUser().getGender().equals("1") ? R.drawable.ic_user_woman : R.drawable.ic_user_man)
					.crossFade()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(userImage);
		} else {
			Glide.with(this)
			.load(profile.getUser().getPicture())
			.centerCrop()
			.crossFade()
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(userImage);

			Glide.with(this)
			.load(profile.getUser().getPicture())
			.crossFade()
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(userBackImage);
		}

		// After 500 ms, Blurry captures whatever userBackImage shows at that moment and writes the
		// blurred copy back into it, with radius 30 and sampling 2, asynchronously. Only then is
		// the backdrop made visible.
		G.HANDLER.postDelayed(new Runnable() {
			@Override
			public void run() {
				Blurry.with(ProfileActivity.this)
				.radius(30)
				.sampling(2)
				.async()
				.capture(userBackImage).into(userBackImage);
				userBackImage.setVisibility(View.VISIBLE);
			}
		}, 500);

		nameText.setText(profile.getUser().getName() + " " + profile.getUser().getFamily());
		lastVisitText.setText(profile.getLastVisit());
		// Each count is followed by a space and the R.string.adad text; the likes and comments
		// lines use the same format.
		photosCountText.setText(profile.getPhotosCount() + " " + getString(R.string.adad));
		likesCountText.setText(profile.getLikesCount() + " " + getString(R.string.adad));
		commentsCountText.setText(profile.getCommentsCount() + " " + getString(R.string.adad));

		// The content becomes visible and the progress bar is hidden only after binding; a failed
		// or non-1 response leaves the progress bar showing.
		contentLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Requires G.currentFolder to be set, because its id is sent as guid. The call is queued with
	 * enqueue, so the result is handled in the callback.
	 */
	public void userStatusForAlbum() {
		Map<String, String> fields = new HashMap<>();
		fields.put("AUTHID", AppConfig.getAuthId());
		fields.put("guid", G.currentFolder.getId());
		fields.put("userId", String.valueOf(userId));

		Call<ProfileResponse> call = ClientApi.createService(NewWebServiceApi.class)
		.userStatusForAlbum(fields);

		call.enqueue(new Callback<ProfileResponse>() {
			@Override
			public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
				if(response.isSuccessful()) {
					ProfileResponse profileResponse = response.body();

					if(profileResponse.getStatus() == 1) {
						profile = profileResponse.getValue();
						bindProfile();
					} else {
						Toast.makeText(ProfileActivity.this, profileResponse.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Only 401 is handled among HTTP errors. It sends the user to SignInActivity,
					// clears the stack above it and finishes G.currentActivity. Other error codes
					// give no feedback.
					if(response.code() == 401) {
						Toast.makeText(ProfileActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(G.currentActivity, SignInActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						G.currentActivity.startActivity(intent);
						G.currentActivity.finish();
					}
				}
			}

			@Override
			public void onFailure(Call<ProfileResponse> call, Throwable t) {
				Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

				// Shows the raw localized message from the failure.
				Toast.makeText(ProfileActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the default back handling so that any shared-element exit transition can
		// finish the activity.
		supportFinishAfterTransition();
	}

	/**
	 * Follows the same pattern as the sign-in task. doInBackground only posts userStatusForAlbum
	 * to the UI thread and returns null, and handleResult is empty.
	 */
	private class UserStatusTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			return runUserStatusOnUi(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		protected Void runUserStatusOnUi(final Void... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (action) {
						case "UserStatusForAlbum": {
							userStatusForAlbum();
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
