/*
 * Shows one photo passed in as an intent extra, with its owner, like state, a paged comment list,
 * download, album-cover change and a zoom view. User actions write a request name into the shared
 * action field and start an ActionTask, which switches to the UI thread and calls the matching
 * Retrofit method. Those callbacks update the comment list and the global G.photos entry at
 * G.currentPhotoPosition, and they often chain a follow-up request, such as a photo refresh after
 * a like, a delete or a posted comment. Flags shared between the scroll listener and the callbacks
 * stop overlapping page loads. Each request method sends the user to SignInActivity when the
 * server answers 401.
 */
package activities;

import adapters.CommentAdapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.WarningDialog;

import handlers.UrlsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;
import models.Comment;
import models.CommentDeleteResponse;
import models.CommentResponse;
import models.CommentsResponse;
import models.LikeResponse;
import models.Photo;
import models.PhotoResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SinglePhotoActivity extends EnhancedActivity {

    /**
     * Name of the request the next ActionTask will run. Each task copies it when it is
     * constructed, so it has to be assigned just before new ActionTask(). The values handled are
     * "getComments", "postComment", "deleteComment", "getLike", "editCover" and "photoEntity".
     */
    public String action = "";

    // Views
    private FrameLayout holderLayout;
    private LinearLayout contentLayout, sendCommentLayout;
    private NestedScrollView scrollView;
    private RecyclerView recyclerView;
    /**
     * percentText shows the download percentage while a download runs and is hidden again if the
     * download fails.
     */
    private TextView emptyListText, ownerNameText, creationDateText, percentText;
    private CircleImageView userImage;
    private ImageView photoImage, likeImage, arrowImage;
    private ImageButton commentButton, sendCommentButton, menuButton, downloadButton;
    private Button showLikesButton;
    private CheckBox likeCheckBox;
    private EditText commentEditText;
    /**
     * progressBar covers the first comment load, buttonProgressBar replaces the send arrow while a
     * comment posts, and loadingProgressBar tracks download progress from 0 to 100.
     */
    private ProgressBar progressBar, buttonProgressBar, loadingProgressBar;

    // Varaibles
    private Photo photo;
    /**
     * Used to log "download", "comment" and "like" events, each tagged with the user id and photo
     * id.
     */
    private FirebaseAnalytics analytics;
    private LinearLayoutManager layoutManager;
    private CommentAdapter adapter;
    /**
     * Backing list shared with CommentAdapter. getComments appends each page to it, deleteComment
     * removes from it, and postComment clears it before reloading.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    /**
     * Set by the delete click and read later by deleteComment, because the dialog's confirm
     * handler receives neither the comment nor its position.
     */
    private Comment selectedComment;
    private WarningDialog warningDialog;
    /**
     * Scroll-paging state. lastTriggerPosition stores the end position that last started a page
     * request, and commentsPageFailed resets it to 0 so the same end can be requested again.
     */
    private int deletePosition, totalItemCount, visibleItemCount, firstVisiblePosition, lastTriggerPosition;
    /**
     * firstLoad lets only the first getComments task show the spinner. refreshPhotoAfterComment
     * makes the next comments reply request photoEntity and is cleared when that refresh succeeds.
     * scrollToNewComment scrolls to the reloaded list once. doubleTapPending cancels the zoom
     * queued by a first tap.
     */
    private boolean firstLoad = true, refreshPhotoAfterComment = false,
            scrollToNewComment = false, doubleTapPending = false, loadingComments = false, permissionsGranted = false;
    /**
     * Time in milliseconds of the previous tap on the photo. It is compared with the next tap to
     * tell a double tap from a single tap.
     */
    private long lastTapTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_single_photo);
        // The Firebase instance is created once here and reused by every callback that logs an
        // event.
        analytics = FirebaseAnalytics.getInstance(this);

        // Views
        holderLayout = (FrameLayout) findViewById(R.id.layHolder);
        contentLayout = (LinearLayout) findViewById(R.id.layContent);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyListText = (TextView) findViewById(R.id.txtEmptyList);
        commentButton = (ImageButton) findViewById(R.id.btnComment);
        sendCommentButton = (ImageButton) findViewById(R.id.btnSendComment);
        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        commentEditText = (EditText) findViewById(R.id.edtComment);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        buttonProgressBar = (ProgressBar) findViewById(R.id.pbLoadingButton);
        sendCommentLayout = (LinearLayout) findViewById(R.id.laySendComment);
        ownerNameText = (TextView) findViewById(R.id.txtOwnerName);
        creationDateText = (TextView) findViewById(R.id.txtCreationDate);
        percentText = (TextView) findViewById(R.id.txtPercent);
        userImage = (CircleImageView) findViewById(R.id.imgUser);
        photoImage = (ImageView) findViewById(R.id.imgPhoto);
        likeImage = (ImageView) findViewById(R.id.imgLike);
        menuButton = (ImageButton) findViewById(R.id.btnMenu);
        likeCheckBox = (CheckBox) findViewById(R.id.chkLike);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        sendCommentButton = (ImageButton) findViewById(R.id.btnSendComment);
        showLikesButton = (Button) findViewById(R.id.btnShowLikes);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressLoading);

        // The watcher enables the send button only while the field holds text. The button starts
        // disabled because the field starts empty.
        commentEditText.addTextChangedListener(new CommentTextWatcher(commentEditText));
        sendCommentButton.setEnabled(false);

        // Focus is requested 500 ms later through the shared G.HANDLER. The catch covers only the
        // scheduling call, not the Runnable, which runs later.
        try {
            G.HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commentEditText.requestFocus();
                }
            }, 500);
        } catch (NullPointerException e) {
            Log.e("Log Tag", e.getMessage());
        }

        // Receieve extras
        Bundle extras = getIntent().getExtras();
        // Finds where the passed photo sits in G.photos by comparing ids. The loop does not break,
        // so the last match wins: with ids ["5","9","5"] and photo id "5", the position becomes 2.
        // With no match, G.currentPhotoPosition keeps its earlier value.
        if (extras != null)
            if (extras.containsKey("EXTRAS_PHOTO")) {
                photo = (Photo) extras.getSerializable("EXTRAS_PHOTO");

                for (int i = 0; i < G.photos.size(); i++)
                    if (TextUtils.equals(G.photos.get(i).getId(), photo.getId()))
                        G.currentPhotoPosition = i;
            }

        // Fills the header views and installs the like checkbox listener. It needs photo from the
        // extras.
        bindPhoto(photo);

        // The scroll listener below reads item counts from this layout manager to decide when the
        // list has reached its last item.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Load the next page of comments when scrolling down to the end of the list
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The last child is the scrolled content. The test passes within 100 px of the
                // bottom and only while scrolling down. With content 3000 px and viewport 1800 px,
                // the maximum scroll is 1200, so it fires once scrollY reaches 1100.
                View view = v.getChildAt(v.getChildCount() - 1);

                if (view != null && (scrollY + 100) >= (view.getMeasuredHeight() - v.getMeasuredHeight()) && scrollY > oldScrollY) {
                    // pos equals the item count when the last row is laid out. For example, first
                    // visible 0 plus 10 visible gives 10, matching a total of 10, which means the
                    // end of the loaded page.
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    int pos = firstVisiblePosition + visibleItemCount;

                    if (pos == totalItemCount) {
                        if (lastTriggerPosition != pos) {
                            if (!loadingComments) {
                                // Blocks overlapping page loads. getComments clears it once its
                                // reply arrives.
                                if (ConnectionDetector.isConnectingToInternet(SinglePhotoActivity.this)) {
                                    // A page is requested only while G.photos holds entries.
                                    // Setting loadingComments before the task starts blocks a
                                    // second request from the next scroll event.
                                    if (G.photos.size() != 0) {
                                        loadingComments = true;
                                        action = "getComments";
                                        new ActionTask().execute();
                                    }
                                }
                            }

                            // Recorded while a request runs. The same end position will not
                            // trigger again until the item count changes or a request fails.
                            if (loadingComments)
                                lastTriggerPosition = pos;
                        }
                    }
                }
            }
        });

        // The adapter reads the same comments list, so each change to the list must be followed by
        // the matching notify call. Item clicks do nothing here.
        adapter = new CommentAdapter(this, comments);
        adapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Comment comment, int position) {
            }
        });
        adapter.setOnDeleteClickListener(new CommentAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(Comment comment, int position) {
                // The position and comment are stored in fields before the dialog opens, because
                // deleteComment reads them only after the user confirms.
                deletePosition = position;
                selectedComment = comment;
                // The first listener confirms and starts the delete request; the second only
                // closes the dialog.
                warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningDialog.cancelDialog();

                        action = "deleteComment";
                        new ActionTask().execute();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningDialog.cancelDialog();
                    }
                });
                // Touching outside does not close the dialog, so only the two buttons can dismiss
                // it.
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog.setWarningText(getString(R.string.msg_warning_delete_comment))
                        .setImageResource(R.drawable.ic_delete_comment)
                        .setBtnAcceptText(getString(R.string.btn_accept))
                        .setBtnCancelText(getString(R.string.btn_cancel))
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);

        // One shared listener serves every clickable view in the screen and branches on the view
        // id.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.imgUser:
                        // Opens the owner's profile, passing the owner id as an extra. The avatar
                        // is animated as a shared element under the transition name "imgUser".
                        Intent intent = new Intent(G.currentActivity, ProfileActivity.class);
                        intent.putExtra("EXTRAS_USER_ID", photo.getOwner().getId());

                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");

                        G.currentActivity.startActivity(intent, options.toBundle());
                        break;

                    case R.id.btnMenu:
                        PopupMenu popupMenu = new PopupMenu(SinglePhotoActivity.this, view);

                        MenuInflater menuInflater = popupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.menu_item_single_photo, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_edit_cover:
                                        // The cover can be changed only when the current folder
                                        // allows album edits or the user is its admin; otherwise a
                                        // toast explains why.
                                        if (G.currentFolder.isAllowEditAlbum() || G.currentFolder.isAdmin()) {
                                            action = "editCover";
                                            new ActionTask().execute();
                                        } else
                                            Toast.makeText(SinglePhotoActivity.this, R.string.msg_is_not_allow_edit_cover, Toast.LENGTH_LONG).show();
                                        // Returning true consumes the cover item; any other menu
                                        // item falls through to false.
                                        return true;
                                }
                                return false;
                            }
                        });

                        popupMenu.show();
                        break;

                    case R.id.btnDownload:
                        // The download starts only if checkStoragePermissions reports that
                        // permissionsGranted is already true when it returns.
                        if (checkStoragePermissions()) {
                            // Swaps the download button for the progress bar and percent label
                            // until the download finishes or fails.
                            downloadButton.setVisibility(View.GONE);
                            loadingProgressBar.setVisibility(View.VISIBLE);
                            percentText.setVisibility(View.VISIBLE);

                            // The file URL carries the photo id and the auth id as query
                            // parameters. The file is saved in G.DIR_IMAGES under the photo's
                            // name, and the request is tagged with the photo id.
                            AndroidNetworking.download(UrlsHandler.getPhotoUrl() + "?id=" + photo.getId() +
                                            "&AUTHID=" + AppConfig.getAuthId(),
                                    G.DIR_IMAGES,
                                    photo.getName())
                                    .setTag(photo.getId())
                                    .setPriority(Priority.MEDIUM)
                                    .build()
                                    .setDownloadProgressListener(new DownloadProgressListener() {
                                        @Override
                                        public void onProgress(long bytesDownloaded, long totalBytes) {
                                            // The multiplication comes before the division so
                                            // integer math keeps the percentage. For example,
                                            // 512000 of 2048000 bytes gives 51200000 / 2048000 =
                                            // 25, shown as "25%".
                                            int progress = (int) ((bytesDownloaded * 100) / totalBytes);

                                            percentText.setText(progress + "%");
                                            loadingProgressBar.setProgress(progress);
                                        }
                                    }).startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // Asks the media scanner to index the saved file so that
                                    // gallery apps can find it. The callback only logs the scanned
                                    // path and URI.
                                    MediaScannerConnection.scanFile(SinglePhotoActivity.this,
                                            new String[]{G.DIR_IMAGES + "/" + photo.getName()},
                                            null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                                }
                                            });

                                    Bundle eventBundle = new Bundle();
                                    eventBundle.putString("user_id", String.valueOf(G.user.getId()));
                                    eventBundle.putString("photo_id", photo.getId());
                                    analytics.logEvent("download", eventBundle);

                                    Toast.makeText(SinglePhotoActivity.this, R.string.msg_download_success, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // A failed download restores the button and hides the progress
                                    // views so the user can try again.
                                    downloadButton.setVisibility(View.VISIBLE);
                                    loadingProgressBar.setVisibility(View.GONE);
                                    percentText.setVisibility(View.GONE);
                                }
                            });
                        }
                        break;

                    case R.id.btnComment:
                        openKeyboard(commentEditText);
                        break;

                    case R.id.btnSendComment:
                        // The text is trimmed only for this emptiness check, so a comment of
                        // spaces alone is not sent. postComment reads the field again and sends it
                        // untrimmed.
                        String body = commentEditText.getText().toString().trim();

                        if (!body.equals("")) {
                            closeKeyboard(commentEditText);

                            // The spinner stays up and the send button stays disabled until
                            // postComment's response callback restores them.
                            buttonProgressBar.setVisibility(View.VISIBLE);
                            arrowImage.setVisibility(View.INVISIBLE);
                            sendCommentButton.setEnabled(false);

                            action = "postComment";
                            new ActionTask().execute();
                        }
                        break;

                    case R.id.btnShowLikes:
                        // The likes list opens only when the photo has at least one like.
                        if (photo.getLikesCount() > 0) {
                            Intent i = new Intent(G.currentActivity, LikesActivity.class);
                            i.putExtra("EXTRAS_PHOTO", photo);
                            G.currentActivity.startActivity(i);
                        }
                        break;

                    // A double tap likes the photo, a single tap opens it zoomed after a short delay
                    case R.id.imgPhoto:
                        long tapTime = System.currentTimeMillis();
                        // A tap within 250 ms of the previous one counts as a double tap. Taps at
                        // 1000 and 1200 ms differ by 200 and like the photo; taps at 1000 and 1400
                        // ms are two single taps.
                        if (tapTime - lastTapTime <= 250) {
                            // If the box was unchecked, checking it fires the listener set in
                            // bindPhoto, which raises the count, writes the photo to G.photos and
                            // sends getLike. If it was already checked, no listener runs.
                            likeCheckBox.setChecked(true);
                            animateLike(likeImage);

                            photo.setLikeStatus(true);
                            if (photo.getLikeStatus() == false) {
                                photo.setLikesCount(photo.getLikesCount() + 1);
                                showLikesButton.setText(photo.getLikesCount() + " " + getString(R.string.like));
                                try {
                                    G.photos.set(G.currentPhotoPosition, photo);
                                } catch (IndexOutOfBoundsException e) {
                                    Log.e("Log Tag", e.getMessage());
                                }

                                action = "getLike";
                                new ActionTask().execute();
                            }

                            // Set before the first tap's 250 ms message arrives, so that message
                            // skips opening the zoom screen.
                            doubleTapPending = true;
                        } else {
                            doubleTapPending = false;
                            // The Handler is created on the UI thread, so the delayed message runs
                            // there. The zoom screen opens only if no second tap set
                            // doubleTapPending in the meantime.
                            new Handler() {
                                @Override
                                public void handleMessage(Message message) {
                                    if (!doubleTapPending) {
                                        Intent intent = new Intent(G.currentActivity, ZoomActivity.class);
                                        // The string id is parsed into an Integer for the zoom
                                        // screen's extra.
                                        intent.putExtra("EXTRAS_PHOTO_ID", Integer.valueOf(photo.getId()));
                                        startActivity(intent);
                                    }
                                }
                            }.sendMessageDelayed(new Message(), 250);
                        }
                        // Every tap, including the second of a pair, becomes the reference time. A
                        // third tap within 250 ms of the second therefore counts as another double
                        // tap.
                        lastTapTime = tapTime;
                        break;
                }
            }
        };

        sendCommentButton.setOnClickListener(onClick);
        menuButton.setOnClickListener(onClick);
        downloadButton.setOnClickListener(onClick);
        showLikesButton.setOnClickListener(onClick);
        photoImage.setOnClickListener(onClick);
        userImage.setOnClickListener(onClick);
        commentButton.setOnClickListener(onClick);

        // The first comment page is requested only when a connection is detected. Otherwise the
        // list stays hidden and no spinner is shown.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "getComments";
            new ActionTask().execute();
        }
    }

    /**
     * Fills the header from the given photo and sets up the like checkbox. It reads
     * G.currentFolder, so a current folder must be set.
     */
    private void bindPhoto(Photo photo) {

        ownerNameText.setText(photo.getOwner().getName() + " " + photo.getOwner().getFamily());
        creationDateText.setText(photo.getCreationDate());
        showLikesButton.setText(photo.getLikesCount() + " " + getString(R.string.like));
        // The image height follows the photo's scale against the screen width. For example, a
        // width of 1080 and a scale of 0.75 give 810 px.
        photoImage.getLayoutParams().height = (int) (G.screenWidth * photo.getScale());

        // The checkbox is set before its listener is attached further down, so this first
        // setChecked does not count a like or send getLike.
        if (photo.getLikeStatus())
            likeCheckBox.setChecked(true);
        else
            likeCheckBox.setChecked(false);

        // The preview URL is loaded without disk caching, while the avatar further down uses full
        // disk caching.
        Glide.with(this).
                load(photo.getPrevUrl()).
                fitCenter().
                crossFade().
                diskCacheStrategy(DiskCacheStrategy.NONE).
                into(photoImage);

        // An empty picture string falls back to a built-in avatar: gender "1" picks the woman icon
        // and any other value picks the man icon.
        if (photo.getOwner().getPicture().equals(""))
            Glide.with(this)
                    .load(photo.getOwner().getGender().equals("1") ? R.drawable.ic_user_woman : R.drawable.ic_user_man)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(userImage);
        else
            Glide.with(this).
                    load(photo.getOwner().getPicture()).
                    thumbnail(0.5f).
                    crossFade().
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    into(userImage);

        // The comment input row appears only when the current folder allows comments.
        if (G.currentFolder.isAllowComment())
            sendCommentLayout.setVisibility(View.VISIBLE);
        else
            sendCommentLayout.setVisibility(View.GONE);

        likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The count moves only when the box disagrees with the photo's like status, which
                // avoids counting twice. With the status false and 4 likes, checking the box gives
                // 5 likes and true; unchecking it returns to 4 and false.
                if (b && photo.getLikeStatus() == false) {
                    photo.setLikesCount(photo.getLikesCount() + 1);
                    photo.setLikeStatus(true);
                } else if (b == false && photo.getLikeStatus()) {
                    photo.setLikesCount(photo.getLikesCount() - 1);
                    photo.setLikeStatus(false);
                }
                showLikesButton.setText(photo.getLikesCount() + " " + getString(R.string.like));

                // Writes the changed photo back into the shared list. An out-of-range
                // G.currentPhotoPosition is only logged.
                try {
                    G.photos.set(G.currentPhotoPosition, photo);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("Log Tag", e.getMessage());
                }

                // getLike is sent on every state change and sends the photo's current like status.
                action = "getLike";
                new ActionTask().execute();
            }
        });
    }

    /**
     * Plays four scale steps one after another, each 200 ms long: 0 to 1.2, 1.2 to 1, 1 to 1.07,
     * then after a further 200 ms delay, 1.07 to 0. That makes about 1000 ms in total, ending with
     * the heart shrunk to nothing while still set VISIBLE.
     */
    private void animateLike(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);

        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(imageView, "scaleX", 0, 1.2f);
        scaleDownX.setDuration(200);

        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(imageView, "scaleY", 0, 1.2f);
        scaleDownY.setDuration(200);

        AnimatorSet scaleDown1 = new AnimatorSet();
        scaleDown1.play(scaleDownX).with(scaleDownY);

        ObjectAnimator scaleDownX1 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.2f, 1f);
        scaleDownX1.setDuration(200);

        ObjectAnimator scaleDownY1 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.2f, 1f);
        scaleDownY1.setDuration(200);

        AnimatorSet scaleDown2 = new AnimatorSet();
        scaleDown2.play(scaleDownX1).with(scaleDownY1);

        ObjectAnimator scaleDownX2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.07f);
        scaleDownX2.setDuration(200);

        ObjectAnimator scaleDownY2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 1.07f);
        scaleDownY2.setDuration(200);

        AnimatorSet scaleDown3 = new AnimatorSet();
        scaleDown3.play(scaleDownX2).with(scaleDownY2);

        ObjectAnimator scaleDownX4 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.07f, 0f);
        scaleDownX4.setDuration(200);
        scaleDownX4.setStartDelay(200);

        ObjectAnimator scaleDownY4 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.07f, 0f);
        scaleDownY4.setDuration(200);
        scaleDownY4.setStartDelay(200);

        AnimatorSet scaleDown4 = new AnimatorSet();
        scaleDown4.play(scaleDownX4).with(scaleDownY4);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(scaleDown1, scaleDown2, scaleDown3, scaleDown4);
        animatorSet.start();
    }

    /**
     * Requests the page that follows the last loaded comment. An empty list sends 0, and a list
     * whose last comment has id 57 sends "57".
     */
    public void getComments() {

        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("photoId", photo.getId());

        int lastCommentId = comments.size() == 0 ? 0 : comments.get(comments.size() - 1).getId();
        params.put("lastCommentId", String.valueOf(lastCommentId));

        ClientApi.createService(NewWebServiceApi.class).getComments(params).enqueue(new Callback<CommentsResponse>() {
            @Override
            public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response) {
                if (response.isSuccessful()) {
                    CommentsResponse commentsResponse = response.body();
                    // A status of 1 means the page was returned. Any other status shows the
                    // server's message and ends loading through commentsPageFailed.
                    if (commentsResponse.getStatus() == 1) {
                        ArrayList<Comment> newComments = commentsResponse.getValue();
                        if (newComments.size() > 0) {
                            emptyListText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                            // After postComment clears the list, the adapter is fully refreshed
                            // before the new rows are inserted.
                            if (comments.isEmpty())
                                adapter.notifyDataSetChanged();

                            // The start index is read from the adapter before addAll. With 10 rows
                            // and 5 new ones, the insert is reported at index 10 with a count of
                            // 5.
                            int start = adapter.getItemCount();
                            comments.addAll(newComments);
                            adapter.notifyItemRangeInserted(start, newComments.size());

                            if (scrollToNewComment) {
                                scrollToNewComment = false;

                                // Posted so the scroll runs after the new rows are laid out. It
                                // scrolls to the list's top offset plus the first row's offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, (int) (recyclerView.getY() + recyclerView.getChildAt(0).getY()));
                                    }
                                });
                            }
                        } else if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyListText.setVisibility(View.VISIBLE);
                        }

                        // This is the only path that clears the loading flag without resetting
                        // lastTriggerPosition. The same end position therefore will not ask again
                        // until the item count changes.
                        loadingComments = false;
                    } else {
                        Toast.makeText(SinglePhotoActivity.this, commentsResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        commentsPageFailed();
                    }

                    // This is checked after any successful HTTP reply, whatever its status. It
                    // refreshes the photo's data after a comment was posted.
                    if (refreshPhotoAfterComment) {
                        action = "photoEntity";
                        new ActionTask().execute();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing sign-in screen to the top of the
                    // task, and the current screen is then finished.
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                } else {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                    commentsPageFailed();
                }
            }

            @Override
            public void onFailure(Call<CommentsResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                commentsPageFailed();
            }
        });
    }

    /**
     * A comment page request that got no page ends its loading, so the same end may be asked
     * again.
     */
    private void commentsPageFailed() {
        // Hides the first-load spinner as well, so a failed first request does not leave it
        // spinning.
        loadingComments = false;
        lastTriggerPosition = 0;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sends the field's text as the comment body. On success it clears the field, sets both
     * follow-up flags and clears the list, then reloads from lastCommentId 0. That reload then
     * refreshes the photo and scrolls to the list.
     */
    public void postComment() {

        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("photoId", photo.getId());
        params.put("body", commentEditText.getText().toString());

        ClientApi.createService(NewWebServiceApi.class).postComment(params).enqueue(new Callback<CommentResponse>() {
            @Override
            public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                // Every HTTP response, failed ones included, restores the send arrow and
                // re-enables the button.
                buttonProgressBar.setVisibility(View.GONE);
                sendCommentButton.setEnabled(true);
                arrowImage.setVisibility(View.VISIBLE);

                if (response.isSuccessful()) {
                    CommentResponse commentResponse = response.body();
                    if (commentResponse.getStatus() == 1) {
                        // A status-1 reply with a null value does nothing further, so the text
                        // stays in the field.
                        if (commentResponse.getValue() != null) {
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("user_id", String.valueOf(G.user.getId()));
                            eventBundle.putString("photo_id", photo.getId());
                            eventBundle.putString("status", "add comment");
                            analytics.logEvent("comment", eventBundle);

                            commentEditText.setText("");
                            refreshPhotoAfterComment = true;
                            comments.clear();
                            scrollToNewComment = true;

                            action = "getComments";
                            new ActionTask().execute();
                        }
                    } else {
                        Toast.makeText(SinglePhotoActivity.this, commentResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<CommentResponse> call, Throwable t) {
                sendCommentButton.setEnabled(true);
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    public void deleteComment() {
        // The comment id and auth id are built into a relative path string that is passed to the
        // service.
        String params = "photo/comment/" + String.valueOf(selectedComment.getId()) + "?AUTHID=" + AppConfig.getAuthId();

        ClientApi.createService(NewWebServiceApi.class).deleteComment(params).enqueue(new Callback<CommentDeleteResponse>() {
            @Override
            public void onResponse(Call<CommentDeleteResponse> call, Response<CommentDeleteResponse> response) {
                if (response.isSuccessful()) {
                    CommentDeleteResponse commentDeleteResponse = response.body();
                    if (commentDeleteResponse.getStatus() == 1) {
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("user_id", String.valueOf(G.user.getId()));
                        eventBundle.putString("photo_id", photo.getId());
                        eventBundle.putString("status", "delete comment");
                        analytics.logEvent("comment", eventBundle);

                        Toast.makeText(SinglePhotoActivity.this, R.string.msg_success_delete_comment, Toast.LENGTH_SHORT).show();
                        // The comment is removed as an object, while the adapter is told the
                        // stored deletePosition. The two must refer to the same row.
                        comments.remove(selectedComment);
                        adapter.notifyItemRemoved(deletePosition);
                        // Rebinds the rows from the removed position onward so they show their new
                        // positions.
                        adapter.notifyItemRangeChanged(deletePosition, adapter.getItemCount());

                        // Deleting the last comment switches the screen to the empty text.
                        if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyListText.setVisibility(View.VISIBLE);
                        }

                        // Refreshes the photo entry in G.photos after the delete.
                        action = "photoEntity";
                        new ActionTask().execute();
                    } else {
                        Toast.makeText(SinglePhotoActivity.this, commentDeleteResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<CommentDeleteResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the like status as "true" or "false", as already set on photo by the checkbox
     * listener. Only a status-1 reply logs the event and starts the photo refresh; any other
     * status is ignored.
     */
    public void getLike() {

        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("photoId", String.valueOf(photo.getId()));
        params.put("status", String.valueOf(photo.getLikeStatus()));

        ClientApi.createService(NewWebServiceApi.class).getLike(params).enqueue(new Callback<LikeResponse>() {
            @Override
            public void onResponse(Call<LikeResponse> call, Response<LikeResponse> response) {
                if (response.isSuccessful()) {
                    LikeResponse likeResponse = response.body();
                    if (likeResponse.getStatus() == 1) {
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("user_id", String.valueOf(G.user.getId()));
                        eventBundle.putString("photo_id", photo.getId());
                        eventBundle.putString("status", String.valueOf(photo.getLikeStatus()));
                        analytics.logEvent("like", eventBundle);

                        action = "photoEntity";
                        new ActionTask().execute();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<LikeResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    private void editCover() {
        ClientApi.createService(NewWebServiceApi.class).editCover(
                AppConfig.
                        getAuthId(),
                G.currentFolder.getId(),
                photo.getId()).
                enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        if (response.isSuccessful()) {
                            BasicResponse basicResponse = response.body();
                            if (basicResponse.getStatus() == 1) {
                                // The folder's cover is set locally to this photo's preview URL,
                                // and G.isFolderChanged records the change.
                                G.currentFolder.setCoverUrl(photo.getPrevUrl());
                                G.isFolderChanged = true;
                                Toast.makeText(SinglePhotoActivity.this, R.string.msg_change_album_cover_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SinglePhotoActivity.this, basicResponse.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (response.code() == 401) {
                                Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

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
                        Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     * Fetches the photo again and replaces its entry in G.photos at G.currentPhotoPosition. The
     * local photo field and the views on this screen are not updated from the reply.
     */
    public void photoEntity() {

        String params = "PhotoEntity?id=" + photo.getId() + "&AUTHID=" + AppConfig.getAuthId();

        ClientApi.createService(NewWebServiceApi.class).photoEntity(params).enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    PhotoResponse photoResponse = response.body();
                    if (photoResponse.getStatus() == 1) {
                        // Clearing the flag stops later comment pages from requesting this refresh
                        // again.
                        refreshPhotoAfterComment = false;

                        G.isFolderChanged = true;
                        G.photos.set(G.currentPhotoPosition, photoResponse.getValue());
                    } else {
                        Toast.makeText(SinglePhotoActivity.this, photoResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(SinglePhotoActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<PhotoResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SinglePhotoActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Requests the storage, internet and network-state permissions through Dexter.
     * permissionsGranted is set only when all of them are granted, and the method returns whatever
     * the field holds when check() returns. Once the field is true, nothing here resets it.
     */
    private boolean checkStoragePermissions() {
        Dexter.withActivity(G.currentActivity)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    try {
                        permissionsGranted = true;
                    } catch (Exception e) {
                        Log.i("Log Tag", "Exception : " + e.getMessage());
                    }
                }

                // If any permission is permanently denied, a dialog offers to open the app's
                // settings, since the system prompt will not appear again.
                if (report.isAnyPermissionPermanentlyDenied()) {
                    showPermissionDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request continues at once, without showing a rationale to the user.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(SinglePhotoActivity.this, "Error occurred! ", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();

        return permissionsGranted;
    }

    private void showPermissionDialog() {
        // Accepting opens this app's details page in system settings, built from the package name;
        // cancelling only closes the dialog.
        warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warningDialog.cancelDialog();

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                G.currentActivity.startActivity(intent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warningDialog.cancelDialog();
            }
        });

        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.setWarningText(getString(R.string.permission_hint))
                .setBtnAcceptText(getString(R.string.btn_accept))
                .setBtnCancelText(getString(R.string.btn_cancel))
                .setImageResource(R.drawable.ic_permissions)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard, finishes with the shared-element return transition, and sets
        // RESULT_OK with an empty intent.
        closeKeyboard(commentEditText);
        supportFinishAfterTransition();
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    /**
     * Each task starts exactly one request method. execute() returns at once, and the Retrofit
     * reply arrives later through the method's own callback.
     */
    private class ActionTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;

        @Override
        protected void onPreExecute() {
            // This reads the shared action field, not taskAction. It still matches because
            // onPreExecute runs inside execute(), right after action is assigned on the UI thread.
            if (action.equals("getComments") && firstLoad) {
                firstLoad = false;

                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The switch reads the action this task was made with, so assign action immediately before
         * each new ActionTask(). Each Retrofit call is enqueued,
         * so the actual network work happens off the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The switch runs on the UI thread because the request methods read views such as
            // commentEditText and change fields that the UI also uses.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (taskAction) {
                        case "getComments":
                            getComments();
                            break;
                        case "postComment":
                            postComment();
                            break;
                        case "deleteComment":
                            deleteComment();
                            break;
                        case "getLike":
                            getLike();
                            break;
                        case "editCover":
                            editCover();
                            break;
                        case "photoEntity":
                            // The photo refresh is sent only when currentPhotoPosition is a
                            // position (zero or above); otherwise nothing is requested.
                            if (G.currentPhotoPosition >= 0)
                                photoEntity();
                            break;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onTaskComplete is an empty hook. It can run before the network reply arrives, since
            // the request is only enqueued.
            onTaskComplete(result);
        }

        protected void onTaskComplete(Void result) {
        }
    }

    /**
     * The view passed in is stored, but afterTextChanged reads commentEditText directly.
     */
    private class CommentTextWatcher implements TextWatcher {
        private View view;

        private CommentTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any non-empty text enables the button, spaces included. The click handler then
            // ignores text that trims to nothing.
            if (commentEditText.getText().toString().length() > 0)
                sendCommentButton.setEnabled(true);
            else
                sendCommentButton.setEnabled(false);
        }
    }
}
