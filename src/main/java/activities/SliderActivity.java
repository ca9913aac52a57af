/*
 * Shows the photos in G.photos as swipeable pages and keeps G.currentPhotoPosition and a counter
 * in step with the selected page. When the user nears the end of the loaded list, it fetches the
 * next page of photos. The adapter's callbacks open comments, send a like, or ask to confirm a
 * delete; a confirmed delete returns RESULT_OK to the caller and closes this screen. Every request
 * method here is started by setting action and running an ActionTask, which posts the matching
 * method to the UI thread, where it enqueues a Retrofit request. Any reply with HTTP 401 shows a
 * toast, opens SignInActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes G.currentActivity.
 */
package activities;

import adapters.SliderPhotoAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.axbox.app.R;

import models.BasicResponse;
import models.LikeResponse;
import models.PhotoResponse;
import models.PhotosResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SliderActivity extends EnhancedActivity {
    /**
     * Used only in getLike, to log a "like" event after the server accepts the like.
     */
    private FirebaseAnalytics analytics;
    /**
     * Names the request the next ActionTask runs. It is assigned just before each task is made.
     */
    public String action="";

    private ViewPager photoPager;
    private TextView numberText;
    private ImageButton buttonBack;
    private ProgressBar progressBar;
    private SliderPhotoAdapter photoAdapter;

    /**
     * Sent as the body of deletePhotos and emptied after a successful delete.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Kept in a field so the dialog's own button listeners can cancel it.
     */
    private WarningDialog warningDialog;
    /**
     * On return, redraws the pages from G.photos. If skipResume is set, this one resume is skipped
     * and the flag is reset instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!skipResume) {
            if (!G.photos.isEmpty()) {
                photoAdapter.notifyDataSetChanged();
            }
        }else skipResume = false;
    }

    /**
     * firstLoad limits the progress bar to the first photo fetch. loadingPhotos blocks a second
     * fetch until a callback of the first one clears it.
     */
    private boolean firstLoad = true,skipResume = false,loadingPhotos = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        analytics = FirebaseAnalytics.getInstance(this);
        photoPager = findViewById(R.id.viewPager);
        numberText = findViewById(R.id.txtNumber);
        buttonBack = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);

        // The adapter is given G.photos. Each change made to G.photos below is followed by
        // notifyDataSetChanged.
        photoAdapter = new SliderPhotoAdapter(this, G.photos);
        photoAdapter.setOnCommentClickListener(new SliderPhotoAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClick(int position) {
                //to comment screen
                Intent intent = new Intent(G.currentActivity, CommentsActivity.class);
                startActivityForResult(intent, 342);
            }
        });
        photoAdapter.setOnLikeClickListener(new SliderPhotoAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(int position) {
                // ActionTask keeps the action it is made with, whatever is assigned later.
                action = "getLike";
                new ActionTask().execute();
            }
        });
        photoAdapter.setOnDeleteClickListener(new SliderPhotoAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                //if you're not admin , and not this photo owner , you may not delete this photo
                if (G.currentFolder.isAdmin() || G.photos.get(G.currentPhotoPosition).getOwner().getId() == G.user.getId()) {
                    warningDialog = new WarningDialog(G.currentActivity,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warningDialog.cancelDialog();

                            Intent intent = new Intent();
                            // Accepting only closes this screen with RESULT_OK and an empty
                            // intent; no delete request is sent from here.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    },new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warningDialog.cancelDialog();

                        }
                    });
                    // Only the two buttons can close the dialog.
                    warningDialog.setCanceledOnTouchOutside(false);
                    warningDialog.setWarningText(getString(R.string.msg_warning_delete_photo))
                            .setImageUrl(G.photos.get(G.currentPhotoPosition).getThumbUrl())
                            .setBtnAcceptText(getString(R.string.btn_accept))
                            .setBtnCancelText(getString(R.string.btn_cancel))
                            .show();

                }else Toast.makeText(SliderActivity.this, R.string.msg_warning_access_delete_photo, Toast.LENGTH_LONG).show();
            }
        });

        photoPager.setAdapter(photoAdapter);
        photoPager.addOnPageChangeListener(pageChangeListener);
        // Jumps to the starting photo without animation. updateCounter is called directly so the
        // counter is right even when the start is position 0 and no page change occurs.
        photoPager.setCurrentItem(G.currentPhotoPosition, false);
        updateCounter(G.currentPhotoPosition);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnBack:
                        // Finishes after any shared-element return transition.
                        supportFinishAfterTransition();
                        break;
                }
            }
        };

        buttonBack.setOnClickListener(onClickListener);
    }


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The like, delete, cover and refresh code all read G.currentPhotoPosition as the
            // shown photo, so it is updated on every page change.
            G.currentPhotoPosition = position;
            updateCounter(position);
            // Loads the next page when the selected page is within one of the end of the loaded
            // list. Example: with 20 photos, position 19 gives |20 - 19| = 1 and triggers a fetch.
            // Position 18 gives 2, which does not. No second request starts while one is pending.
            if (Math.abs(G.photos.size() - position) < 2 && !loadingPhotos) {
                loadingPhotos = true;
                action = "getPhotos";
                new ActionTask().execute();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void updateCounter(int position) {
        // Shows a 1-based position against the folder's total from getImagesCount, not the loaded
        // count. Position 0 in a folder of 50 shows 1, the as string, then 50.
        numberText.setText((position + 1) + " " + getString(R.string.as) + " " + G.currentFolder.getImagesCount());
    }

    public void getPhotos() {
        Map<String, String> map = new HashMap<>();
        map.put("AUTHID", AppConfig.getAuthId());
        map.put("guid",G.currentFolder.getId());
        // lastPhotoId is the id of the last loaded photo, or "0" when none is loaded, so each
        // request carries the point reached so far.
        map.put("lastPhotoId", (G.photos.size() == 0 ? "0" : G.photos.get(G.photos.size() - 1).getId()));

        Call<PhotosResponse> postRq = ClientApi.createService(NewWebServiceApi.class).getPhotos(map);
        postRq.enqueue(new Callback<PhotosResponse>() {
            @Override
            public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
                // Cleared first in both callbacks, whatever the outcome, so a later page change
                // near the end can fetch again.
                loadingPhotos = false;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()){
                    PhotosResponse res = response.body();
                    if (res.getStatus() == 1) {
                        if (!res.getValue().isEmpty()) {
                            // New photos are appended after those already held. The notify below
                            // runs even when the page came back empty.
                            G.photos.addAll(res.getValue());
                        }
                        photoAdapter.notifyDataSetChanged();
                    }
                }else if (response.code() == 401) {
                    // On 401, this screen gives way to sign-in.
                    Toast.makeText(SliderActivity.this,R.string.upload_with_error_token,Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<PhotosResponse> call, Throwable t) {
                loadingPhotos = false;
                progressBar.setVisibility(View.GONE);
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                // A failure logs and toasts the exception's message and leaves the shown photos as
                // they were.
                Toast.makeText(SliderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getLike() {
        Map<String, String> map = new HashMap<>();
        map.put("AUTHID", AppConfig.getAuthId());
        map.put("photoId",String.valueOf(G.photos.get(G.currentPhotoPosition).getId()) );
        // The photo's current like status is sent with its id. The reply does not flip it locally;
        // the photo is reloaded instead.
        map.put("status", String.valueOf(G.photos.get(G.currentPhotoPosition).getLikeStatus()));

        Call<LikeResponse> postRq = ClientApi.createService(NewWebServiceApi.class).getLike(map);
        postRq.enqueue(new Callback<LikeResponse>() {
            @Override
            public void onResponse(Call<LikeResponse> call, Response<LikeResponse> response) {
                if (response.isSuccessful()){
                    LikeResponse res = response.body();
                    if (res.getStatus() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", String.valueOf(G.user.getId()));
                        bundle.putString("photo_id", G.photos.get(G.currentPhotoPosition).getId());
                        // The status logged here is the one read before the reload, because
                        // G.photos has not been updated yet.
                        bundle.putString("status", String.valueOf(G.photos.get(G.currentPhotoPosition).getLikeStatus()));
                        analytics.logEvent("like", bundle);

                        // Chains a photoEntity task to fetch the photo's new state from the
                        // server.
                        action = "photoEntity";
                        new ActionTask().execute();
                    }
                }else if (response.code() == 401) {
                    Toast.makeText(SliderActivity.this,R.string.upload_with_error_token,Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<LikeResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SliderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    //set current photo as folder cover
    private void editCover() {
        Call<BasicResponse> postRq = ClientApi.createService(NewWebServiceApi.class)
                .editCover(AppConfig.getAuthId(),G.currentFolder.getId(),G.photos.get(G.currentPhotoPosition).getId());
        postRq.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if (response.isSuccessful()) {
                    BasicResponse res = response.body();
                    if (res.getStatus() == 1) {
                        // Only the local folder's cover is updated, to the photo's prev URL. A
                        // status other than 1 shows the server's message.
                        G.currentFolder.setCoverUrl(G.photos.get(G.currentPhotoPosition).getPrevUrl());
                    }else Toast.makeText(SliderActivity.this,res.getMessage(),Toast.LENGTH_SHORT).show();
                }else if (response.code() == 401) {
                    Toast.makeText(SliderActivity.this,R.string.upload_with_error_token,Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SliderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    //delete photos
    private void deletePhotos() {
        // The AUTHID goes into the relative path string, and selectedItems is sent as the body.
        Call<BasicResponse> postRq = ClientApi.createService(NewWebServiceApi.class).deletePhotos("albums/" + "deletePhotos?AUTHID=" + AppConfig.getAuthId(),selectedItems);
        postRq.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if (response.isSuccessful()) {
                    BasicResponse res = response.body();
                    if (res.getStatus() == 1) {
                        Toast.makeText(SliderActivity.this, R.string.msg_success_delete_photo, Toast.LENGTH_SHORT).show();
                        selectedItems.clear();
                        // Removes by object, so the first element equal to the current photo is
                        // taken out. G.currentPhotoPosition is not changed here.
                        G.photos.remove(G.photos.get(G.currentPhotoPosition));
                        photoAdapter.notifyDataSetChanged();
                    }else Toast.makeText(SliderActivity.this,res.getMessage(),Toast.LENGTH_SHORT).show();
                }else if (response.code() == 401) {
                    Toast.makeText(SliderActivity.this,R.string.upload_with_error_token,Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SliderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void photoEntity() {
        // The photo asked for keeps its place even if the user swipes on before the reply.
        final int position = G.currentPhotoPosition;
        // The photo id and AUTHID are built into the relative path.
        Call<PhotoResponse> postRq = ClientApi.createService(NewWebServiceApi.class).photoEntity("PhotoEntity?id=" + (G.photos.get(position).getId()) + "&AUTHID=" + AppConfig.getAuthId());
        postRq.enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    PhotoResponse res = response.body();
                    if (res.getStatus() == 1) {
                        // Marks the folder as changed and puts the refreshed photo in at the
                        // captured index.
                        G.isFolderChanged = true;
                        G.photos.set(position, res.getValue());
                        photoAdapter.notifyDataSetChanged();
                    } else Toast.makeText(SliderActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                }else if (response.code() == 401) {
                    Toast.makeText(SliderActivity.this,R.string.upload_with_error_token,Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<PhotoResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SliderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps an action name to one of the five request methods. doInBackground does no work itself:
     * it posts the call to the UI thread, where the method reads views and globals and enqueues
     * its Retrofit request.
     */
    private class ActionTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        @Override
        protected void onPreExecute() {
            // Reads action, which still holds the value its caller just assigned, because
            // onPreExecute runs inside execute() on the calling thread.
            if (action.equals("getPhotos"))
                if(firstLoad) {
                    firstLoad = false;
                    progressBar.setVisibility(View.VISIBLE);
                }
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A name that matches no case sends nothing.
                    switch (taskAction) {
                        case "getLike":
                            getLike();
                            break;

                        case "getPhotos":
                            getPhotos();
                            break;
                        case "editCover":
                            editCover();
                            break;
                        case "deletePhotos":
                            deletePhotos();
                            break;
                        case "photoEntity":
                            photoEntity();
                            break;
                    }

                }
            });

            return null;
        }
    }
}
