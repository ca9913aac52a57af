/*
 * Shows a zoomable photo for the photo id passed in the intent. When online it first loads a
 * preview URL into the PhotoView, then asks the server for the user's status for the current
 * folder and this photo. On a success status it loads the full-size URL into the same view. Both
 * loads add the stored auth id as a query parameter and use Glide's full disk caching. Offline,
 * nothing is loaded and no request is made.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.HashMap;
import java.util.Map;

import handlers.UrlsHandler;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Profile;
import models.ProfileResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZoomActivity extends EnhancedActivity {
    private ProgressBar progressBar;
    private PhotoView photoView;
    public String action = "";

    /**
     * Stays 0 when the intent lacks EXTRAS_PHOTO_ID, and that 0 is then used in both URLs and the
     * request.
     */
    private int photoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        photoView = (PhotoView) findViewById(R.id.imgPhoto);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("EXTRAS_PHOTO_ID"))
            photoId = bundle.getInt("EXTRAS_PHOTO_ID");

        if (ConnectionDetector.isConnectingToInternet(ZoomActivity.this)) {
            // The preview is shown first so something appears while the status request is pending.
            Glide.with(this)
                    .load(UrlsHandler.getPhotoUrl() + "/preview?id=" + photoId + "&AUTHID=" + AppConfig.getAuthId())
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(photoView);
            userStatusForAlbum();
        }
    }

    private void showPhoto(Profile profile) {
        // The URL differs from the preview only by the missing "/preview" segment. For id 42 that
        // is base + "?id=42&AUTHID=…" instead of base + "/preview?id=42&AUTHID=…".
        Glide.with(this)
                .load(UrlsHandler.getPhotoUrl() + "?id=" + photoId + "&AUTHID=" + AppConfig.getAuthId())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(photoView);
    }

    //region Web Services
    public void userStatusForAlbum() {
        Map<String, String> map = new HashMap<>();
        map.put("AUTHID", AppConfig.getAuthId());
        // The request carries the auth id, the current folder's id and the photo id as string
        // values.
        map.put("guid", G.currentFolder.getId());
        map.put("photoId", String.valueOf(photoId));

        NewWebServiceApi newWebService = ClientApi.createService(NewWebServiceApi.class);
        Call<ProfileResponse> call = newWebService.userStatusForAlbum(map);
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful()) {
                    ProfileResponse responseBody = response.body();

                    // Only status 1 swaps in the full image. Any other status shows the server
                    // message and keeps the preview.
                    if (responseBody.getStatus() == 1) {
                        showPhoto(responseBody.getValue());
                    } else {
                        Toast.makeText(ZoomActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.code() == 401) {
                        Toast.makeText(ZoomActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                // On a network failure the message is shown and the preview stays on screen.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(ZoomActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse shared-element transition when one was used; with no transition it
        // simply finishes.
        supportFinishAfterTransition();
    }
}
