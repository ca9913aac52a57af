/*
 * Shows one folder's photos as a scrolling feed under a collapsing cover header, and runs the
 * photo and folder actions offered from it. Folder and photo state lives in the shared G fields:
 * G.currentFolder is the folder shown, G.photos the loaded photos, and G.currentPhotoPosition the
 * photo that the next action works on. Each server call is started by setting action and creating
 * a LoadTask, which enqueues the matching Retrofit call on the UI thread. The first visit chains
 * getAlbumDetails into getPhotos, and later pages are requested when scrolling reaches the bottom.
 * A like chains getLike into photoEntity, and a successful cover change, delete or photo refresh
 * raises G.isFolderChanged, which onResume answers by rebinding the header.
 */
package activities;

import adapters.FeedPhotoAdapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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

import controllers.CustomActionBar;
import controllers.CustomNavigationBar;

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;
import models.Folder;
import models.FolderResponse;
import models.LikeResponse;
import models.Photo;
import models.PhotoResponse;
import models.PhotosResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedActivity extends EnhancedActivity {

    /**
     * Read when a LoadTask is constructed, so it must be set right before each new
     * LoadTask().execute().
     */
    public String                       action = "";
    private WarningDialog               warningDialog;
    private FirebaseAnalytics           analytics;
    private LinearLayout                holderLayout;
    private LinearLayout                emptyListLayout;
    private FrameLayout                 folderCoverLayout;
    private CoordinatorLayout           contentLayout;
    private NestedScrollView            scrollView;
    private AppBarLayout                appBar;
    private ImageView                   coverImage;
    private TextView                    nameText;
    private TextView                    detailsText;
    private RecyclerView                recyclerView;
    private ProgressBar                 progressBar;
    private CustomNavigationBar         navigationBar;
    private LinearLayoutManager         layoutManager;
    private Parcelable                  savedLayoutState;
    private FeedPhotoAdapter            photoAdapter;
    /**
     * Photo ids sent by deleteSelectedPhotos; each delete path clears it and adds exactly one id.
     */
    private ArrayList<Integer>          pendingDeleteIds = new ArrayList<>();
    private String                      folderName = "";
    private int                         selectedPosition = -1;
    private int                         firstVisiblePosition;
    private int                         visibleChildCount;
    private int                         totalItemCount;
    /**
     * End position of the last page request, compared with firstVisiblePosition +
     * visibleChildCount so the same end is not requested twice; pageFailed resets it to 0.
     */
    private int                         lastRequestedCount;
    /**
     * Only the first getPhotos task shows the progress bar; later pages load without it.
     */
    private boolean                     firstLoad     = true;
    /**
     * Set when returning from the comments screen so that the next onResume skips refreshPhotos
     * once and clears the flag.
     */
    private boolean                     refreshOnResume = false;
    private boolean                     loadingMore = false;

    @Override
    protected void onResume() {
        super.onResume();
        navigationBar.notifyNavigationBar(this);
        // G.isFolderChanged is raised by setCover, deleteSelectedPhotos and photoEntity; here it
        // triggers a header rebind that also reloads the cover.
        if (G.isFolderChanged) {
            bindFolder(G.currentFolder, true);
        }
        // onActivityResult runs before onResume, so a return from comments has already updated its
        // row with notifyItemChanged and the full refresh is skipped.
        if (!refreshOnResume) {
            if (!G.photos.isEmpty()) {
                refreshPhotos();
            }
        } else {
            refreshOnResume = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        analytics         = FirebaseAnalytics.getInstance(this);
        holderLayout      = (LinearLayout) findViewById(R.id.layHolder);;
        folderCoverLayout = (FrameLayout) findViewById(R.id.layFolderCover);
        contentLayout     = (CoordinatorLayout) findViewById(R.id.layContent);
        scrollView        = (NestedScrollView) findViewById(R.id.scrollView);
        appBar            = (AppBarLayout) findViewById(R.id.appBar);
        coverImage        = (ImageView) findViewById(R.id.imgCover);
        nameText          = (TextView) findViewById(R.id.txtName);
        detailsText       = (TextView) findViewById(R.id.txtDetails);
        recyclerView      = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar       = (ProgressBar) findViewById(R.id.progressBar);
        emptyListLayout   = (LinearLayout) findViewById(R.id.layEmptyList);
        navigationBar     = (CustomNavigationBar) findViewById(R.id.navigationBar);
        // An EXTRAS_FOLDER extra replaces the global folder; without one, G.currentFolder must
        // already be set, because bindFolder and the analytics call both dereference it.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_FOLDER")) {
            G.currentFolder    = (Folder) getIntent().getExtras().getSerializable("EXTRAS_FOLDER");
        }
        bindFolder(G.currentFolder, true);

        // Configuring RecyclerView...
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Detect scroll view reaching bottom to load more...
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    // Lead distance in pixels: the next page is requested a little before the real
                    // bottom is reached.
                    int offset = 100;
                    // Example: content height 3000, view height 1000 and scrollY 1950 give 1950 +
                    // 100 >= 2000, so this is near the bottom; the scrollY > oldScrollY check
                    // ignores upward scrolls.
                    if ((scrollY + offset >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) &&
                            (scrollY > oldScrollY)) {
                        visibleChildCount     = layoutManager.getChildCount();
                        totalItemCount        = layoutManager.getItemCount();
                        firstVisiblePosition  = layoutManager.findFirstVisibleItemPosition();
                        int lastRequestedId   = (firstVisiblePosition + visibleChildCount);
                        // Example: first visible 7 and 3 rows attached gives 10; with 10 items the
                        // last row is reached, and if 10 was not already the recorded end a page
                        // is requested.
                        if (lastRequestedId == totalItemCount && lastRequestedCount != lastRequestedId) {
                            // loadingMore is cleared when getPhotos gets its reply, so no second
                            // page request starts while one is in flight.
                            if (!loadingMore) {
                                boolean isConnected = ConnectionDetector.isConnectingToInternet(FeedActivity.this);
                                // No page request is made while G.photos is empty; the first page
                                // comes from the getAlbumDetails chain instead.
                                if (isConnected && G.photos.size() != 0) {
                                    loadingMore = true;
                                    action = "getPhotos";
                                    new LoadTask().execute();
                                }
                            }
                            // Recorded even when a load is already running, so the same end
                            // position is not retried by later scroll events. Offline, nothing
                            // was asked, so it may be asked again.
                            if (loadingMore)
                                lastRequestedCount = lastRequestedId;
                        }
                    }
                }
            }
        });
        // The adapter is built over the global G.photos list, which all the actions below read and
        // change by G.currentPhotoPosition.
        photoAdapter = new FeedPhotoAdapter(FeedActivity.this,G.photos);
        photoAdapter.setOnItemClickListener(new FeedPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Photo data, int position) {
                // The slider opens on the photo chosen by this position.
                selectPhoto(position);
                // Opening photo in slider...
                Intent intent = new Intent(G.currentActivity, SliderActivity.class);
                // Request code 341 is handled in onActivityResult, where RESULT_OK deletes the
                // current photo.
                startActivityForResult(intent,341);
            }
        });
        photoAdapter.setOnCommentClickListener(new FeedPhotoAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClick(Photo data, int position, ActivityOptionsCompat options) {
                selectPhoto(position);
                // Opening comments activity...
                Intent intent = new Intent(G.currentActivity, CommentsActivity.class);
                // Request code 342 marks the activity to skip its next onResume refresh and
                // rebinds only this row.
                startActivityForResult(intent, 342, options.toBundle());
            }
        });
        photoAdapter.setOnLikeClickListener(new FeedPhotoAdapter.OnLikeClickListener() {
            @Override
            public void onLikeClick(Photo data, int position) {
                selectPhoto(position);
                try {
                    // The clicked photo object is stored at the selected index, so getLike sends
                    // its id and like status; an index that is out of range is logged, and the
                    // task still starts.
                    G.photos.set(G.currentPhotoPosition, data);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("Log Tag", e.getMessage());
                }
                // A like that the server accepts is followed by a photoEntity call that reloads
                // this photo.
                action = "getLike";
                new LoadTask().execute();
            }
        });
        photoAdapter.setOnMenuClickListener(new FeedPhotoAdapter.OnItemMenuClickListener() {
            @Override
            public void onItemMenuClick(View view, final Photo data, final int position) {
                PopupMenu menu  = new PopupMenu(FeedActivity.this, view);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.menu_item_feed_photo,menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectPhoto(position);
                        switch (item.getItemId()) {
                            case R.id.menu_edit_cover: {
                                // Allow to edit cover of current folder...
                                if (G.currentFolder.isAllowEditAlbum() || G.currentFolder.isAdmin()) {
                                    action = "editCover";
                                    new LoadTask().execute();
                                } else {
                                    Toast.makeText(FeedActivity.this, R.string.msg_is_not_allow_edit_cover,Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                            case R.id.menu_delete: {
                                // Only the folder admin or the photo owner may delete the photo...
                                if (G.currentFolder.isAdmin() || data.getOwner().getId() == G.user.getId()) {
                                    // The first listener carries out the delete; the second only
                                    // closes the dialog.
                                    warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            warningDialog.cancelDialog();
                                            // The photo id is parsed as an int for the delete
                                            // request, which carries this photo alone: a photo
                                            // whose delete failed stays listed.
                                            pendingDeleteIds.clear();
                                            // The string id must parse as an int; a non-numeric id
                                            // throws NumberFormatException here.
                                            pendingDeleteIds.add(Integer.parseInt(G.photos.get(G.currentPhotoPosition).getId()));
                                            action = "deletePhotos";
                                            new LoadTask().execute();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            warningDialog.cancelDialog();
                                        }
                                    });
                                    // Touching outside the dialog does not dismiss it.
                                    warningDialog.setCanceledOnTouchOutside(false);
                                    warningDialog.setWarningText(getString(R.string.msg_warning_delete_photo))
                                            .setImageUrl(G.photos.get(G.currentPhotoPosition).getThumbUrl())
                                            .setBtnAcceptText(getString(R.string.btn_accept))
                                            .setBtnCancelText(getString(R.string.btn_cancel))
                                            .show();
                                } else {
                                    Toast.makeText(FeedActivity.this, R.string.msg_warning_access_delete_photo,Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                        // Items not handled above are left unconsumed.
                        return false;
                    }
                });
                menu.show();
            }
        });
        recyclerView.setAdapter(photoAdapter);

        // Offline, nothing is loaded and the views keep their layout state; when G.photos already
        // holds photos, they are shown again without a request.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            if (G.photos.isEmpty()) {
                action = "getAlbumDetails";
                new LoadTask().execute();
            } else {
                emptyListLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                photoAdapter.notifyDataSetChanged();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("user_id",String.valueOf(G.user.getId()));
        bundle.putString("folder_id",G.currentFolder.getId());
        // Logs the feed opening with the user and folder ids.
        analytics.logEvent("open_feed",bundle);

        // Handling shared element transition...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // After 500 ms the shared-element return and reenter transitions and the cover's
                // transition name are cleared, so leaving this screen plays no shared-element
                // return animation for the cover.
                G.HANDLER.postDelayed(new Runnable() {
                    public void run() {
                        getWindow().setSharedElementReturnTransition(null);
                        getWindow().setSharedElementReenterTransition(null);
                        folderCoverLayout.setTransitionName(null);
                    }
                }, 500L);
            } catch (NullPointerException e) {
                Log.e("Log Tag",e.getMessage());
            }
        }

    }

    /**
     * Fills the header from a folder and wires the app bar and share button; pass withCoverPhoto
     * false when the cover image is already loaded and only text needs updating.
     */
    private void bindFolder(Folder folder, boolean withCoverPhoto) {
        // Load cover...
        if (withCoverPhoto) {
            Glide.with(this)
                    .load(folder.getCoverUrl())
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);
        }
        // Set information to views...
        folderName = folder.getName();
        nameText.setText(folderName);
        // Example: 12 members and 40 images give "12 <member> - 40 <photo>" with the two localized
        // words.
        detailsText.setText(String.format("%s %s - %s %s",folder.getMembersCount(),getString(R.string.member),folder.getImagesCount(),getString(R.string.photo)));
        // Init appbar collapsing events...
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.onNestedFling(contentLayout, appBar, null, 0, 0, true);
        }
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Starts as true so the first offset event that is not fully collapsed clears the
            // title and adds the round button backgrounds.
            boolean wasCollapsed = true;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset is 0 when expanded and minus the scroll range when fully collapsed;
                // with a range of 400 and i = -400 the sum is 0, so the title shows and the
                // backgrounds are removed.
                if (appBarLayout.getTotalScrollRange() + i == 0) {
                    CustomActionBar.notifyTitle(G.currentFolder.getName());
                    wasCollapsed = true;
                    CustomActionBar.btnBack.setBackground(null);
                    CustomActionBar.btnShare.setBackground(null);
                } else if (wasCollapsed) {
                    CustomActionBar.notifyTitle("");
                    wasCollapsed = false;
                    Drawable circle = getResources().getDrawable(R.drawable.circle_black_transparent);
                    CustomActionBar.btnBack.setBackground(circle);
                    Drawable circle2 = getResources().getDrawable(R.drawable.circle_black_transparent);
                    CustomActionBar.btnShare.setBackground(circle2);
                }
            }
        });
        CustomActionBar.setShareButtonClickListener(new CustomActionBar.ShareButtonClickListener() {
            @Override
            public void onShareButtonClickListener() {
                // Share folder
                if (G.currentFolder.isAllowAddMember() || G.currentFolder.isAdmin()) {
                    PopupMenu menu = new PopupMenu(FeedActivity.this, CustomActionBar.btnShare);
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.menu_share_folder, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_add_member: {
                                    Intent i = new Intent(G.currentActivity, AddMembersActivity.class);
                                    i.putExtra("EXTRAS_NEXT_ACTION", "finish");
                                    startActivity(i);
                                    return true;
                                }
                                case R.id.menu_share_link: {
                                    // The share text is the user's full name, two localized
                                    // fragments around the folder name, and the invite URL on its
                                    // own line.
                                    G.intentMessage(FeedActivity.this,"",
                                            getString(R.string.title_share_link),
                                            G.user.getName() + " " + G.user.getFamily() + " " + getString(R.string.share_link_body_1) + " " + G.currentFolder.getName() + " " + getString(R.string.share_link_body_2) + "\n" + G.currentFolder.getInviteUrl(),
                                            getString(R.string.share_error_package));
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    menu.show();
                } else {
                    Toast.makeText(FeedActivity.this, R.string.msg_is_not_allow_share, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Records which photo the next action, dialog or opened screen uses; G.currentPhotoPosition is
     * the index that getLike, setCover, photoEntity and the delete paths read from G.photos.
     */
    private void selectPhoto(int position) {
        // The list's scroll state is saved together with the selection.
        savedLayoutState  = recyclerView.getLayoutManager().onSaveInstanceState();
        G.currentPhotoPosition = position;
        selectedPosition  = position;
    }

    private void refreshPhotos() {
        // Refresh list... (the list may still be hidden behind the empty state of the first page)
        emptyListLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // When the adapter count differs from G.photos, an insertion starting at the adapter count
        // is reported; otherwise every row is rebound.
        if (photoAdapter.getItemCount() != G.photos.size()) {
            photoAdapter.notifyItemRangeInserted(photoAdapter.getItemCount(),G.photos.size());
        } else {
            photoAdapter.notifyDataSetChanged();
        }
        // Collapses the header so the list is in view after the refresh.
        appBar.setExpanded(false);
    }

    /**
     * Loads the current folder's details; on status 1 it replaces G.currentFolder, rebinds the
     * header text and starts the first page load, while a 401 sends the user to sign in and other
     * replies change nothing.
     */
    public void getAlbumDetails() {
        Map<String,String> params = new HashMap<>();
        params.put("AUTHID",AppConfig.getAuthId());
        params.put("guid",G.currentFolder.getId());
        Call<FolderResponse> call = ClientApi.createService(NewWebServiceApi.class).getAlbumDetails(params);
        call.enqueue(new Callback<FolderResponse>() {
            @Override
            public void onResponse(Call<FolderResponse> call, Response<FolderResponse> response) {
                if (response.isSuccessful()) {
                    FolderResponse albumResponse = response.body();
                    if (albumResponse.getStatus() == 1) {
                        FolderResponse resp = albumResponse;
                        G.currentFolder = resp.getValue();
                        // The cover was already loaded in onCreate, so only the text is refreshed.
                        bindFolder(G.currentFolder, false);
                        action = "getPhotos";
                        new LoadTask().execute();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
            @Override
            public void onFailure(Call<FolderResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getPhotos() {
        Map<String,String> params = new HashMap<>();
        params.put("AUTHID",AppConfig.getAuthId());
        params.put("guid",G.currentFolder.getId());
        // The id of the last held photo is the paging cursor, and "0" is sent when no photo is
        // held yet.
        params.put("lastPhotoId",(G.photos.size() == 0) ? "0" : G.photos.get(G.photos.size() - 1).getId());
        Call<PhotosResponse> call = ClientApi.createService(NewWebServiceApi.class).getPhotos(params);
        call.enqueue(new Callback<PhotosResponse>() {
            @Override
            public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
                if (response.isSuccessful()) {
                    PhotosResponse photosResponse = response.body();
                    if (photosResponse.getStatus() == 1) {
                        ArrayList<Photo> photos = photosResponse.getValue();
                        if (photos.size() > 0){
                            // Add photos to arraylist...
                            emptyListLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                            // The old count is taken before addAll so the reported range starts at
                            // the old end: 20 held plus 10 new reports positions 20 to 29.
                            int pos = photoAdapter.getItemCount();
                            G.photos.addAll(photos);
                            photoAdapter.notifyItemRangeInserted(pos,photos.size());
                        } else {
                            // An empty page shows the empty state only when nothing is held;
                            // otherwise it marks the end of the list, and because
                            // lastRequestedCount keeps that end, the same bottom is not requested
                            // again.
                            if (photoAdapter.getItemCount() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.GONE);
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        loadingMore = false;
                    } else {
                        Toast.makeText(FeedActivity.this, photosResponse.getMessage(),Toast.LENGTH_SHORT).show();
                        // A reply with a status other than 1 counts as a failed page, so the same
                        // end can be requested again.
                        pageFailed();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                } else {
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                    pageFailed();
                }
            }
            @Override
            public void onFailure(Call<PhotosResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                pageFailed();
            }
        });
    }

    /**
     * A page request that got no page ends its loading, so the same end may be asked again.
     */
    private void pageFailed() {
        loadingMore = false;
        // Resetting to 0 lets the next scroll to the same end pass the lastRequestedCount check.
        lastRequestedCount = 0;
        // Hides the first-load spinner if the failed request was the first page.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sends the current photo's id and like status; on status 1 it logs a like event and chains
     * photoEntity to reload the photo.
     */
    public void getLike() {
        Map<String,String> params = new HashMap<>();
        params.put("AUTHID",AppConfig.getAuthId());
        params.put("photoId", String.valueOf(G.photos.get(G.currentPhotoPosition).getId()));
        params.put("status", String.valueOf(G.photos.get(G.currentPhotoPosition).getLikeStatus()));
        Call<LikeResponse> call = ClientApi.createService(NewWebServiceApi.class).getLike(params);
        call.enqueue(new Callback<LikeResponse>() {
            @Override
            public void onResponse(Call<LikeResponse> call, Response<LikeResponse> response) {
                if (response.isSuccessful()) {
                    LikeResponse likeResponse = response.body();
                    if (likeResponse.getStatus() == 1) {
                        // Log the like event and refresh the photo info...
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", String.valueOf(G.user.getId()));
                        bundle.putString("photo_id", G.photos.get(G.currentPhotoPosition).getId());
                        bundle.putString("status",String.valueOf(G.photos.get(G.currentPhotoPosition).getLikeStatus()));
                        analytics.logEvent("like",bundle);
                        action = "photoEntity";
                        new LoadTask().execute();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
            @Override
            public void onFailure(Call<LikeResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Makes the current photo the folder's cover; on status 1 the local folder takes the photo's
     * preview URL, the header image is reloaded, and the view expands and scrolls to the top so
     * the new cover is visible.
     */
    private void setCover() {
        Call<BasicResponse> call = ClientApi.createService(NewWebServiceApi.class).editCover(
                AppConfig.getAuthId(),
                G.currentFolder.getId(),
                G.photos.get(G.currentPhotoPosition).getId()
        );
        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if (response.isSuccessful()) {
                    BasicResponse coverResponse = response.body();
                    if (coverResponse.getStatus() == 1) {

                        G.currentFolder.setCoverUrl(G.photos.get(G.currentPhotoPosition).getPrevUrl());
                        // Raising the flag makes onResume rebind the header from G.currentFolder.
                        G.isFolderChanged = true;
                        Glide.with(FeedActivity.this)
                                .load(G.currentFolder.getCoverUrl())
                                .centerCrop()
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.ic_placeholder_empty_image)
                                .into(coverImage);
                        Toast.makeText(FeedActivity.this, R.string.msg_change_album_cover_success, Toast.LENGTH_SHORT).show();
                        appBar.setExpanded(true);
                        scrollView.smoothScrollTo(0, 0);
                    } else {
                        Toast.makeText(FeedActivity.this, coverResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends pendingDeleteIds with the auth id in the query; on status 1 it removes the photo at
     * G.currentPhotoPosition locally and lowers the folder's image count by one.
     */
    private void deleteSelectedPhotos() {
        Call<BasicResponse> call = ClientApi.createService(NewWebServiceApi.class).deletePhotos("albums/deletePhotos?AUTHID=" + AppConfig.getAuthId(),pendingDeleteIds);
        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if (response.isSuccessful()) {
                    BasicResponse deleteResponse = response.body();
                    if (deleteResponse.getStatus() == 1) {
                        Toast.makeText(FeedActivity.this, R.string.msg_success_delete_photo, Toast.LENGTH_SHORT).show();
                        // The id list is cleared only after a successful delete; each delete path
                        // clears it again before adding its id.
                        pendingDeleteIds.clear();

                        // Reset photo list...
                        G.photos.remove(G.currentPhotoPosition);
                        photoAdapter.notifyItemRemoved(G.currentPhotoPosition);
                        // Example: deleting position 2 of 5 removes row 2 and rebinds the rows
                        // from 2 onward, so the later rows get their new positions.
                        photoAdapter.notifyItemRangeChanged(G.currentPhotoPosition,photoAdapter.getItemCount());
                        // Set the refresh indicators...
                        G.isFolderChanged = true;
                        // Refresh photos count...
                        G.currentFolder.setImagesCount(G.currentFolder.getImagesCount() - 1);
                        // Rebinds only the header text so the lowered photo count shows.
                        bindFolder(G.currentFolder,false);

                        // Deleting the last photo switches to the empty state.
                        if (photoAdapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyListLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(FeedActivity.this, deleteResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reloads the current photo from the server and replaces it in G.photos at the same index on
     * status 1, raising G.isFolderChanged.
     */
    public void photoEntity() {
        Call<PhotoResponse> call = ClientApi.createService(NewWebServiceApi.class).photoEntity(
                "PhotoEntity?id=" + G.photos.get(G.currentPhotoPosition).getId() + "&AUTHID=" + AppConfig.getAuthId()
        );
        call.enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    PhotoResponse photoResponse = response.body();
                    if (photoResponse.getStatus() == 1) {
                        G.isFolderChanged = true;
                        G.photos.set(G.currentPhotoPosition,photoResponse.getValue());
                    } else {
                        Toast.makeText(FeedActivity.this, photoResponse.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    // Access token was revoke or is not valid anymore. Must sign in again...
                    Toast.makeText(FeedActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity,SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
            @Override
            public void onFailure(Call<PhotoResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FeedActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Dispatches one server action by name; it does no background work of its own.
     */
    private class LoadTask extends AsyncTask<Void,Void,Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute() runs onPreExecute on the calling UI thread right after construction, so
            // action still equals taskAction at this point.
            if (action.equals("getPhotos")) {
                if (firstLoad) {
                    firstLoad = false;
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The task never does background work: it only hops back to the UI thread, where the
            // Retrofit call is enqueued. The switch reads the action this task was made with.
            runOnUiThread(new Runnable() {
                public void run() {
                    switch (taskAction) {
                        case "getAlbumDetails": {
                            getAlbumDetails();
                            break;
                        }
                        case "getLike": {
                            getLike();
                            break;
                        }
                        case "getPhotos": {
                            getPhotos();
                            break;
                        }
                        case "editCover": {
                            setCover();
                            break;
                        }
                        case "deletePhotos": {
                            deleteSelectedPhotos();
                            break;
                        }
                        case "photoEntity": {
                            // The photo reload is skipped when no photo index has been selected.
                            if (G.currentPhotoPosition >= 0) {
                                photoEntity();
                            }
                            break;
                        }
                    }
                }
            });
            // Returns at once, so onPostExecute does not wait for the network reply.
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            onTaskFinished(param);
        }

        /**
         * Empty hook called from onPostExecute, before the enqueued call has replied.
         */
        protected void onTaskFinished(Void params) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from view photo in SliderActivity...
        if (requestCode == 341 && resultCode == RESULT_OK) {
            refreshPhotos();
            pendingDeleteIds.clear();
            // The same int parsing as the menu delete applies, so the id must be numeric.
            pendingDeleteIds.add(Integer.parseInt(G.photos.get(G.currentPhotoPosition).getId()));
            action = "deletePhotos";
            new LoadTask().execute();
        } else if (requestCode == 342) {
            refreshOnResume = true;
            photoAdapter.notifyItemChanged(G.currentPhotoPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // Only defers to the default back handling.
        super.onBackPressed();
    }

}
