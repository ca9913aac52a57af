/*
 * Shows the photos of G.currentFolder in a three-column grid backed by the shared list G.photos,
 * and loads further pages from the server as the user scrolls. Server work is dispatched by
 * setting `action` and starting GalleryActionTask, which posts the matching method to the UI
 * thread. Each of those methods enqueues a Retrofit call whose callback updates G.photos and
 * notifies the adapter. Tapping a photo stores its position in G.currentPhotoPosition and opens
 * SliderActivity with request code 341; a RESULT_OK reply deletes the photo at that position. The
 * share button offers adding members or sharing the invite link when the folder permits, and
 * opening the screen logs an analytics event.
 */
package activities;

import adapters.GalleryPhotoAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;

import controllers.CustomActionBar;
import controllers.CustomNavigationBar;
import controllers.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.BasicResponse;
import models.Photo;
import models.PhotoResponse;
import models.PhotosResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalleryActivity extends EnhancedActivity {

    private FirebaseAnalytics analytics;

    private LinearLayout holderLayout;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CustomNavigationBar navigationBar;

    /**
     * Calls onLoadMore when the grid nears its end; which photos come next is decided by the
     * lastPhotoId that getPhotos sends, not by the page number.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    private GridLayoutManager layoutManager;
    /**
     * Scroll state saved just before SliderActivity opens, restored after the list is refreshed or
     * a photo is replaced.
     */
    private Parcelable layoutState;

    private GalleryPhotoAdapter photoAdapter;

    /**
     * Read by each GalleryActionTask when it is constructed, so it must be assigned before the
     * task is created.
     */
    public String action = "";
    /**
     * Ids sent with deletePhotos; onActivityResult clears it and fills it with exactly one id.
     */
    private ArrayList<Integer> selectedPhotoIds = new ArrayList<>();
    /**
     * Makes the progress bar appear only for the first getPhotos run; later pages load without it.
     */
    private boolean firstLoad = true;

    @Override
    protected void onResume() {
        super.onResume();

        navigationBar.notifyNavigationBar(GalleryActivity.this);

        // Re-syncs the adapter with G.photos on each resume when photos exist, for example after
        // returning from another screen.
        if (G.photos.isEmpty() == false) {
            refreshPhotos();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        analytics       = FirebaseAnalytics.getInstance(GalleryActivity.this);

        holderLayout    = (LinearLayout) findViewById(R.id.layHolder);
        emptyLayout     = (LinearLayout) findViewById(R.id.layEmptyList);
        recyclerView    = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar);
        navigationBar   = (CustomNavigationBar) findViewById(R.id.navigationBar);

        // Three columns; spacing of 5 is added between items just below.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacesItemDecoration(5));
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so inserts, removals and changes show without animation.
        recyclerView.setItemAnimator(null);

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page and count arguments are ignored; each load-more only starts another
                // getPhotos task.
                action = "getPhotos";
                new GalleryActionTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Every later change to G.photos in this class is followed by a matching adapter notify
        // call so the grid stays in step with the list.
        photoAdapter = new GalleryPhotoAdapter(GalleryActivity.this, G.photos);
        photoAdapter.setOnItemClickListener(new GalleryPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Photo item, int position) {
                // The position and scroll state must be saved before leaving, since
                // onActivityResult and photoEntity act on G.currentPhotoPosition.
                rememberPhotoPosition(position);
                Intent intent = new Intent(G.currentActivity, SliderActivity.class);
                // Request code 341 is the one onActivityResult checks for.
                startActivityForResult(intent, 341);
            }
        });
        recyclerView.setAdapter(photoAdapter);

        // When offline nothing is fetched or shown here; the views keep their layout defaults.
        if (ConnectionDetector.isConnectingToInternet(GalleryActivity.this)) {
            // An empty shared list triggers the first page; otherwise photos already held in
            // G.photos are shown without a request.
            if (G.photos.isEmpty()) {
                action = "getPhotos";
                new GalleryActionTask().execute();
            } else {
                emptyLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                photoAdapter.notifyDataSetChanged();
            }
        }

        CustomActionBar.setShareButtonClickListener(new CustomActionBar.ShareButtonClickListener() {
            @Override
            public void onShareButtonClickListener() {
                // Sharing is offered when the folder allows adding members or the user is an
                // admin; anyone else gets only a toast.
                if (G.currentFolder.isAllowAddMember() || G.currentFolder.isAdmin()) {
                    PopupMenu menu = new PopupMenu(GalleryActivity.this, CustomActionBar.btnShare);
                    MenuInflater menuInflater = menu.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_share_folder, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_add_member:
                                    Intent intent = new Intent(G.currentActivity, AddMembersActivity.class);
                                    // Passes "finish" as the next action for AddMembersActivity.
                                    intent.putExtra("EXTRAS_NEXT_ACTION", "finish");
                                    startActivity(intent);
                                    break;
                                case R.id.menu_share_link:
                                    // The message is the user's full name, the first body string,
                                    // the folder name, the second body string, and the invite URL
                                    // on its own line.
                                    G.intentMessage(GalleryActivity.this, "",
                                            getString(R.string.title_share_link),
                                            G.user.getName() + " " + G.user.getFamily() + " " +
                                                    getString(R.string.share_link_body_1) + " " +
                                                    G.currentFolder.getName() + " " +
                                                    getString(R.string.share_link_body_2) + "\n" +
                                                    G.currentFolder.getInviteUrl(),
                                            getString(R.string.share_error_package));
                                    break;
                                default:
                                    // Unknown menu items return false so the event is not treated
                                    // as handled.
                                    return false;
                            }
                            return true;
                        }
                    });

                    menu.show();
                } else {
                    Toast.makeText(GalleryActivity.this, R.string.msg_is_not_allow_share, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Analytics event carries the user id as a string and the folder id.
        Bundle params = new Bundle();
        params.putString("user_id", String.valueOf(G.user.getId()));
        params.putString("folder_id", G.currentFolder.getId());

        analytics.logEvent("open_gallery", params);
    }

    private void rememberPhotoPosition(int position) {
        // Saves the grid's current scroll state so refreshPhotos or photoEntity can restore it
        // after returning.
        layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        G.currentPhotoPosition = position;
    }

    private void refreshPhotos() {
        // If the adapter count differs from G.photos, an insertion is reported starting at the
        // adapter's count; otherwise the whole set is rebound.
        if (photoAdapter.getItemCount() != G.photos.size()) {
            photoAdapter.notifyItemRangeInserted(photoAdapter.getItemCount(), G.photos.size());
        } else {
            photoAdapter.notifyDataSetChanged();
        }

        // A NullPointerException while restoring scroll state is only logged, and the list keeps
        // its current position.
        try {
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        } catch (NullPointerException ex) {
            Log.i("Log Tag", ex.getMessage());
        }
    }

    /**
     * Fetches photos from server
     */
    public void getPhotos() {
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        // Paging cursor: "0" when nothing is loaded, else the id of the last photo held; with 30
        // photos loaded, the id of G.photos.get(29) is sent.
        params.put("lastPhotoId", G.photos.size() == 0 ? "0" : G.photos.get(G.photos.size() - 1).getId());

        ClientApi.createService(NewWebServiceApi.class).getPhotos(params).enqueue(new Callback<PhotosResponse>() {
            @Override
            public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
                if (response.isSuccessful()) {
                    PhotosResponse photosResponse = response.body();
                    if (photosResponse.getStatus() == 1) {
                        ArrayList<Photo> photos = photosResponse.getValue();
                        // A non-empty page shows the grid and appends; with 30 items held and 20
                        // received, insertion is reported at 30 for 20 items.
                        if (photos.size() > 0) {

                            emptyLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                            int count = photoAdapter.getItemCount();
                            G.photos.addAll(photos);
                            photoAdapter.notifyItemRangeInserted(count, photos.size());
                        } else {
                            progressBar.setVisibility(View.GONE);
                            if (photoAdapter.getItemCount() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A status other than 1 shows the server's own message and changes no
                        // views.
                        Toast.makeText(GalleryActivity.this, photosResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    /*
                        Error 401. Token not found or invalid.
                        Redirect to SignIn Activity
                     */
                    Toast.makeText(GalleryActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<PhotosResponse> call, Throwable t) {
                // A network failure shows the exception message in a long toast.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(GalleryActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void deletePhotos() {
        // The auth id travels in the relative URL string while the selected ids go as the request
        // argument.
        ClientApi.createService(NewWebServiceApi.class).deletePhotos("albums/deletePhotos?AUTHID=" + AppConfig.getAuthId(), selectedPhotoIds).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if (response.isSuccessful()) {
                    BasicResponse basicResponse = response.body();
                    if (basicResponse.getStatus() == 1) {
                        Toast.makeText(GalleryActivity.this, R.string.msg_success_delete_photo, Toast.LENGTH_SHORT).show();

                        // Removes the entry at G.currentPhotoPosition, relying on onActivityResult
                        // having taken the deleted id from that same position.
                        selectedPhotoIds.clear();
                        G.photos.remove(G.currentPhotoPosition);
                        photoAdapter.notifyItemRemoved(G.currentPhotoPosition);
                        // Rebinds the items after the removed one so their positions are updated.
                        photoAdapter.notifyItemRangeChanged(G.currentPhotoPosition, photoAdapter.getItemCount());
                        // Marks the folder as changed and decrements its image count by one, e.g.
                        // 12 becomes 11.
                        G.isFolderChanged = true;
                        G.currentFolder.setImagesCount(G.currentFolder.getImagesCount() - 1);

                        // Deleting the last photo switches to the empty view.
                        if (photoAdapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(GalleryActivity.this, basicResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    /*
                        Error 401. Token not found or invalid.
                        Redirect to SignIn Activity
                     */
                    Toast.makeText(GalleryActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(GalleryActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void photoEntity() {
        // The request URL holds the id of the photo at G.currentPhotoPosition and the auth id as
        // query parameters.
        ClientApi.createService(NewWebServiceApi.class).photoEntity("PhotoEntity?id=" + G.photos.get(G.currentPhotoPosition).getId() + "&AUTHID=" + AppConfig.getAuthId()).enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    PhotoResponse photoResponse = response.body();
                    if (photoResponse.getStatus() == 1) {
                        G.isFolderChanged = true;

                        // Replaces the photo in place at the same position, rebinds only that
                        // item, then restores the saved scroll state.
                        G.photos.set(G.currentPhotoPosition, photoResponse.getValue());
                        photoAdapter.notifyItemChanged(G.currentPhotoPosition);

                        try {
                            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
                        } catch (NullPointerException ex) {
                            Log.i("Log Tag", ex.getMessage());
                        }
                    } else {
                        Toast.makeText(GalleryActivity.this, photoResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    /*
                        Error 401. Token not found or invalid.
                        Redirect to SignIn Activity
                     */
                    Toast.makeText(GalleryActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<PhotoResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(GalleryActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the slider's result for request 341 with RESULT_OK triggers a delete.
        if (requestCode == 341 && resultCode == Activity.RESULT_OK) {
            // The refresh runs first so the adapter matches G.photos before the id is read.
            refreshPhotos();
            selectedPhotoIds.clear();
            // The photo id string is parsed as an int; a non-numeric id throws
            // NumberFormatException.
            selectedPhotoIds.add(Integer.parseInt(G.photos.get(G.currentPhotoPosition).getId()));
            action = "deletePhotos";
            new GalleryActionTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the current action on the UI thread
     */
    private class GalleryActionTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        @Override
        protected void onPreExecute() {
            // Reads the current `action` field; firstLoad is cleared on the first getPhotos run,
            // so only that run shows the progress bar.
            if (action.equals("getPhotos") && firstLoad) {
                firstLoad = false;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The Retrofit calls are asynchronous, so this worker step only hands the dispatch to
            // the UI thread.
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
                    // taskAction is the action when this task was made, whatever is assigned later.
                    switch (taskAction) {
                        // Each case only enqueues a request; any value that matches no case, such
                        // as the initial empty string, does nothing.
                        case "getPhotos":
                            getPhotos();
                            break;
                        case "photoEntity":
                            photoEntity();
                            break;
                        case "deletePhotos":
                            deletePhotos();
                            break;
                    }
                }
            });

            return null;
        }

        /**
         * Empty hook called from onPostExecute once the Runnable is posted, before any server
         * response arrives.
         */
        protected void onTaskDone(Void result) {
        }
    }
}
