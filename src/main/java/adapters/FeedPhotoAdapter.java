/*
 * Binds a list of photo records to full-screen feed cards in a RecyclerView, filling each card
 * with the owner's details, a scaled preview image, the like state, up to the photo's attached
 * comments, and download controls. Each ViewHolder's bind call wires every button of its card to
 * one shared click handler, which either acts locally (double-tap like, download, profile or likes
 * screen) or reports back through the four optional listener interfaces set by the host. The like
 * checkbox and the double-tap path both update the Photo object in place, so the like count shown
 * stays tied to that object across rebinds. Downloads first pass through a permission request and
 * a check that the target file name stays inside the images directory.
 */
package adapters;

import activities.LikesActivity;
import activities.ProfileActivity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import controllers.CustomCommentView;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.WarningDialog;

import handlers.UrlsHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.axbox.app.R;

import models.Comment;
import models.Photo;

public class FeedPhotoAdapter<T> extends RecyclerView.Adapter<FeedPhotoAdapter.ViewHolder> {
    //+--------------------------------------------------------------------------------------------+
    //| State
    //+--------------------------------------------------------------------------------------------+
    private boolean permissionsGranted = false;
    //+--------------------------------------------------------------------------------------------+
    //| Instance Objects
    //+--------------------------------------------------------------------------------------------+
    private View currentItemView;
    /**
     * Used for inflating comment views, loading images with Glide, reading strings and building
     * the settings Uri; ViewHolders read it through the enclosing instance.
     */
    private Context context;
    /**
     * Items are cast to Photo in onBindViewHolder, so every element must be a Photo whatever T is
     * declared as.
     */
    private ArrayList<T> photos;
    /**
     * The four listeners are optional; each call site checks for null before calling, so an unset
     * listener silently drops that event.
     */
    private OnItemClickListener itemClickListener;
    private OnItemMenuClickListener menuClickListener;
    private OnLikeClickListener likeClickListener;
    private OnCommentClickListener commentClickListener;
    /**
     * Assigned in each ViewHolder constructor rather than here, so it is non-null once at least
     * one holder has been created.
     */
    private FirebaseAnalytics analytics;
    /**
     * Kept as a field so the dialog's own button handlers can reach it and close it.
     */
    private WarningDialog permissionWarningDialog;

    /**
     * ===================================== New Instance =========================================
     */
    public FeedPhotoAdapter(Context context, ArrayList<T> photos) {
        // The list reference is held as given, so later changes the caller makes to it are seen
        // here once the adapter is notified.
        this.context = context;
        this.photos = photos;
    }

    /**
     * ===================================== Play Like Animation ==================================
     */
    private void playLikeAnimation(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        // Playing Animation Part1
        ObjectAnimator growX = ObjectAnimator.ofFloat(imageView, "scaleX", 0, 1.2f).setDuration(200);
        // Phase one grows from nothing to 120% over 200 ms; X and Y run together in each phase so
        // the heart scales evenly.
        ObjectAnimator growY = ObjectAnimator.ofFloat(imageView, "scaleY", 0, 1.2f).setDuration(200);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(growX, growY);
        // Playing Animation Part2 (Come Back)
        ObjectAnimator comeBackX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.2f, 1.0f).setDuration(200);
        ObjectAnimator comeBackY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.2f, 1.0f).setDuration(200);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(comeBackX, comeBackY);
        // Playing Animation Part3
        ObjectAnimator growX2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 1.07f).setDuration(200);
        ObjectAnimator growY2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 1.07f).setDuration(200);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(growX2, growY2);
        // Playing Animation Part4
        ObjectAnimator disappearX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.07f, 0.00f).setDuration(200);
        // The last phase waits 200 ms at 107% before shrinking to zero, so with four 200 ms phases
        // plus this delay the whole effect lasts about 1000 ms and leaves the view visible but
        // scaled to zero.
        disappearX.setStartDelay(200);
        ObjectAnimator disappearY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.07f, 0.00f).setDuration(200);
        disappearY.setStartDelay(200);
        AnimatorSet animatorSet4 = new AnimatorSet();
        animatorSet4.playTogether(disappearX, disappearY);
        // Play Animation
        AnimatorSet finalAnimatorSet = new AnimatorSet();
        // Sequential play chains the phases as 0 to 1.2, 1.2 to 1.0, 1.0 to 1.07, then 1.07 back
        // to 0.
        finalAnimatorSet.playSequentially(animatorSet1, animatorSet2, animatorSet3, animatorSet4);
        finalAnimatorSet.start();
    }

    /**
     * ===================================== On Create View Holder ================================
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each card fills the screen width; its photo height is set per item in bind.
        currentItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_photo_full_screen, parent, false);
        return new ViewHolder(currentItemView);
    }

    /**
     * ===================================== On Bind View Holder ==================================
     */
    @Override
    public void onBindViewHolder(@NonNull FeedPhotoAdapter.ViewHolder holder, int position) {
        // Passing the adapter position lets the holder's callbacks report it later, though it is
        // captured at bind time.
        holder.bind((Photo) photos.get(position), position);
    }

    /**
     * ===================================== Get Item Count =======================================
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return photos != null ? photos.size() : 0;
    }

    /**
     * ===================================== Notify Adapter =======================================
     */
    public void notifyAdapter(ArrayList<T> photos) {
        // Swaps in a new list and redraws every item, since no finer change information is given.
        this.photos = photos;
        notifyDataSetChanged();
    }

    /**
     * ===================================== Set Item Click Listener ==============================
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Fires on a single tap on the photo, after the 250 ms double-tap window has passed
        // without a second tap.
        this.itemClickListener = listener;
    }

    /**
     * ===================================== Set Menu Click Listener ==============================
     */
    public void setOnMenuClickListener(final OnItemMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    /**
     * ===================================== Set Item Like Listener ===============================
     */
    public void setOnLikeClickListener(final OnLikeClickListener listener) {
        this.likeClickListener = listener;
    }

    /**
     * ===================================== Set Item Comment Listener ============================
     */
    public void setOnCommentClickListener(final OnCommentClickListener listener) {
        this.commentClickListener = listener;
    }

    /**
     * ===================================== Request Permissions ==================================
     */
    private boolean requestPermissions() {
        // The request runs against whichever activity G currently holds, and asks for storage and
        // network permissions together so one report covers all four.
        Dexter.withActivity(G.currentActivity)
                .withPermissions(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.INTERNET,
                        android.Manifest.permission.ACCESS_NETWORK_STATE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // The flag is only ever set to true here; no path in this class sets it back to
                // false.
                if (report.areAllPermissionsGranted()) {
                    // Permissions Granted
                    try {
                        permissionsGranted = true;
                    } catch (Exception err) {
                        Log.i("Log Tag", "Exception : " + err.getMessage());
                    }
                }
                // Anyway, If there is a permission that user has permanently denied, a dialog will be shown to Show user the need for the permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    // Checked separately from the granted case, so a permanent denial of any one
                    // permission brings up the settings dialog.
                    showPermissionWarning();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(
                    List<PermissionRequest> permissions, PermissionToken token) {
                // Continues the request straight away without showing a rationale first.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                // Errors from the permission library only show a short toast; the download step is
                // then skipped because the flag stays as it was.
                Toast.makeText(context, "Error occurred! ", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();
        // Returns the flag as it stands when check() returns, which is what the download click
        // tests.
        return permissionsGranted;
    }

    /**
     * ===================================== Check File Stays In Images Directory =================
     */
    private boolean isInsideImagesDir(String fileName) {
        // A missing name cannot form a target path, so it is rejected.
        if (fileName == null)
            return false;
        try {
            // Canonical forms resolve "..", "." and symbolic links, so the comparison below works
            // on real locations.
            File base = new File(G.DIR_IMAGES).getCanonicalFile();
            // The name is resolved relative to the images directory; for example "a.jpg" becomes
            // base/a.jpg, while "../a.jpg" resolves to the parent of base.
            File target = new File(base, fileName).getCanonicalFile();
            // Requiring the separator after the base path rejects both the base directory itself
            // and sibling directories whose names merely start with the same text, such as
            // base2/a.jpg.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException err) {
            // If the file system cannot resolve either path, the name is treated as outside.
            return false;
        }
    }

    /**
     * ===================================== WarningDialog to explain Permission need user =========
     */
    private void showPermissionWarning() {
        // The first handler is for the accept button and the second for cancel; both close the
        // dialog first.
        permissionWarningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionWarningDialog.cancelDialog();
                // Opens the system details screen for this app, where the user can grant the
                // permanently denied permissions by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                G.currentActivity.startActivity(intent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionWarningDialog.cancelDialog();
            }
        });
        // Touching outside does not dismiss it, so the user must pick one of the two buttons.
        permissionWarningDialog.setCanceledOnTouchOutside(false);
        permissionWarningDialog.setWarningText(context.getString(R.string.permission_hint))
                .setBtnAcceptText(context.getString(R.string.btn_accept))
                .setBtnCancelText(context.getString(R.string.btn_cancel))
                .setImageResource(R.drawable.ic_permissions)
                .show();
    }

    /**
     * ===================================== ViewHolder Class =====================================
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        //+----------------------------------------------------------------------------------------+
        //| Instance Object
        //+----------------------------------------------------------------------------------------+
        private long lastClickTime;
        /**
         * Shared between a tap and the delayed single-tap message: a second tap inside the window
         * sets it true so the pending single-tap action is dropped.
         */
        private boolean isDoubleTap = false;
        private LinearLayout holderLayout;
        private LinearLayout commentsLayout;
        private FrameLayout sendCommentLayout;
        private TextView ownerNameView;
        private TextView creationDateView;
        private TextView percentView;
        private CircleImageView userImage;
        private ImageView photoImage;
        private ImageView likeImage;
        private ImageView tickImage;
        private ImageButton menuButton;
        private ImageButton commentButton;
        private CheckBox likeCheckBox;
        private ImageButton downloadButton;
        private Button sendCommentButton;
        private Button showLikesButton;
        private Button showCommentsButton;
        private ProgressBar loadingProgress;

        /**
         * ===================================== New Instance =====================================
         */
        private ViewHolder(View itemView) {
            // Views are looked up once here and reused each time the holder is rebound to another
            // photo.
            super(itemView);
            //== Detail of Objects
            analytics = FirebaseAnalytics.getInstance(context);
            // Every view the layout needs is found by id; a missing id in the layout would leave
            // that field null and fail on first use in bind.
            holderLayout = itemView.findViewById(R.id.layHolder);
            commentsLayout = itemView.findViewById(R.id.layComments);
            sendCommentLayout = itemView.findViewById(R.id.laySendComment);
            ownerNameView = itemView.findViewById(R.id.txtOwnerName);
            creationDateView = itemView.findViewById(R.id.txtCreationDate);
            percentView = itemView.findViewById(R.id.txtPercent);
            userImage = itemView.findViewById(R.id.imgUser);
            photoImage = itemView.findViewById(R.id.imgPhoto);
            likeImage = itemView.findViewById(R.id.imgLike);
            tickImage = itemView.findViewById(R.id.imgTick);
            menuButton = itemView.findViewById(R.id.btnMenu);
            commentButton = itemView.findViewById(R.id.btnComment);
            likeCheckBox = itemView.findViewById(R.id.chkLike);
            downloadButton = itemView.findViewById(R.id.btnDownload);
            sendCommentButton = itemView.findViewById(R.id.btnSendComment);
            showLikesButton = itemView.findViewById(R.id.btnShowLikes);
            showCommentsButton = itemView.findViewById(R.id.btnShowComments);
            loadingProgress = itemView.findViewById(R.id.progressLoading);
        }

        /**
         * ===================================== On Bind ======================================
         */
        private void bind(final Photo photo, final int position) {
            // Setting basic data
            ownerNameView.setText(photo.getOwner().getName() + " " + photo.getOwner().getFamily());
            // The date is shown as the Photo supplies it, with no formatting here.
            creationDateView.setText(photo.getCreationDate());
            showLikesButton.setText(photo.getLikesCount() + " " + context.getString(R.string.like));

            // Set New Dimensions to photo
            double scaleValue = photo.getScale();
            // The photo keeps its aspect ratio at full screen width; for a width of 1080 and a
            // scale of 1.5 the height becomes 1620.
            int newWidth = G.screenWidth;
            int newHeight = (int) (newWidth * scaleValue);
            // Changing the layout params height directly relies on the card being laid out after
            // bind, which RecyclerView does for each bound item.
            photoImage.getLayoutParams().height = newHeight;

            // Checking likeStatus for this photo, with the previous photo's listener taken off first
            likeCheckBox.setOnCheckedChangeListener(null);
            // The listener was cleared just before, so this setChecked does not fire the old
            // listener, which is bound to the previous photo and would change its count.
            if (photo.getLikeStatus())
                likeCheckBox.setChecked(true);
            else
                likeCheckBox.setChecked(false);

            // Loading Photo
            Glide.with(context)
                    .load(photo.getPrevUrl())
                    .fitCenter()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoImage);

            // Loading User Picture
            if (photo.getOwner().getPicture().equals(""))
                Glide.with(context)
                        .load(photo.getOwner().getGender().equals("1") ? R.drawable.ic_user_woman : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);
            else
                Glide.with(context)
                        .load(photo.getOwner().getPicture())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);

            // Showing comments
            if (!G.currentFolder.isAllowComment()) {
                // When the current folder disallows comments, all four comment views are hidden
                // rather than left showing data from an earlier binding.
                showCommentsButton.setVisibility(View.GONE);
                commentButton.setVisibility(View.GONE);
                commentsLayout.setVisibility(View.GONE);
                sendCommentLayout.setVisibility(View.GONE);
            } else {
                // All four are shown again explicitly because a recycled holder may have hidden
                // them for a folder that disallowed comments.
                showCommentsButton.setVisibility(View.VISIBLE);
                commentButton.setVisibility(View.VISIBLE);
                commentsLayout.setVisibility(View.VISIBLE);
                sendCommentLayout.setVisibility(View.VISIBLE);
                // The view-all link is hidden when there are no comments, but its text is still
                // set for later rebinds.
                if (photo.getCommentsCount() == 0)
                    showCommentsButton.setVisibility(View.GONE);
                else
                    showCommentsButton.setVisibility(View.VISIBLE);
                showCommentsButton.setText(context.getString(R.string.view_all) + " " + photo.getCommentsCount() + " " + context.getString(R.string.comment));
                showCommentsButton.setPaintFlags(showCommentsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Holders are reused, so comment views from the previous photo must be cleared or
                // they would pile up.
                commentsLayout.removeAllViews();
                // Only the comments carried on the Photo object are drawn; the full count appears
                // on the view-all link.
                for (int i = 0; i < photo.getComments().size(); i++) {
                    Comment comment = photo.getComments().get(i);
                    CustomCommentView customCommentView = new CustomCommentView(context);
                    // The comment id is stored as the view tag so each row can be matched to its
                    // comment later.
                    customCommentView.setTag(comment.getId());
                    customCommentView.setName(comment.getOwner().getName());
                    customCommentView.setComment(comment.getBody());
                    // A listener is attached to each row but does nothing on click.
                    customCommentView.setListener(new CustomCommentView.CommentClickListener() {
                        @Override
                        public void onCommentClickListener() {

                        }
                    });
                    commentsLayout.addView(customCommentView);
                }
            }

            // Itemviews Listeners
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                // One handler serves every clickable view of the card and branches on the view id,
                // so all of them share the photo and position captured by this bind.
                @Override
                public void onClick(View view) {
                    // Ids with no matching case fall through and do nothing.
                    switch (view.getId()) {
                        case R.id.btnDownload:
                            // The download only starts when the permission flag is already true
                            // and the photo name resolves inside the images directory; otherwise
                            // nothing visible happens.
                            if (requestPermissions() && isInsideImagesDir(photo.getName())) {
                                // The button is hidden while the download runs so it cannot be
                                // started twice from the same card.
                                downloadButton.setVisibility(View.GONE);
                                loadingProgress.setVisibility(View.VISIBLE);
                                percentView.setVisibility(View.VISIBLE);
                                // The file is saved under the photo's own name in the images
                                // directory, and the request is tagged with the photo id.
                                AndroidNetworking.download(UrlsHandler.getPhotoUrl() + "?id=" + photo.getId() + "&AUTHID=" + AppConfig.getAuthId(), G.DIR_IMAGES, photo.getName())
                                        .setTag(photo.getId())
                                        .setPriority(Priority.MEDIUM)
                                        .build()
                                        .setDownloadProgressListener(new DownloadProgressListener() {
                                            @Override
                                            public void onProgress(long bytesDownloaded, long totalBytes) {
                                                // Percent is computed in long arithmetic before the
                                                // cast; for 512 of 2048 bytes that is 51200 / 2048 =
                                                // 25, and an unknown or zero total shows 0.
                                                int progressPercent = totalBytes > 0 ? (int) (bytesDownloaded * 100 / totalBytes) : 0;
                                                percentView.setText(progressPercent + "%");
                                                loadingProgress.setProgress(progressPercent);
                                            }
                                        })
                                        .startDownload(new DownloadListener() {
                                            @Override
                                            public void onDownloadComplete() {
                                                // The tick replaces the percent text to mark the
                                                // card's photo as saved.
                                                percentView.setVisibility(View.GONE);
                                                tickImage.setVisibility(View.VISIBLE);
                                                // Scanning the saved file lets the system media
                                                // index and gallery apps see it.
                                                MediaScannerConnection.scanFile(context,
                                                        new String[]{G.DIR_IMAGES + "/" + photo.getName()},
                                                        null,
                                                        new MediaScannerConnection.OnScanCompletedListener() {
                                                            @Override
                                                            public void onScanCompleted(String path, Uri uri) {
                                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                                            }
                                                        });
                                                // Logging download event to Analytics
                                                Bundle downloadBundle = new Bundle();
                                                // The event records which user downloaded which
                                                // photo.
                                                downloadBundle.putString("user_id", String.valueOf(G.user.getId()));
                                                downloadBundle.putString("photo_id", photo.getId());
                                                analytics.logEvent("download", downloadBundle);
                                                // Show the result to user
                                                Toast.makeText(context, R.string.msg_download_success, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onError(ANError error) {
                                                // On failure the card returns to its starting state
                                                // so the user can try again.
                                                downloadButton.setVisibility(View.VISIBLE);
                                                loadingProgress.setVisibility(View.GONE);
                                                percentView.setVisibility(View.GONE);
                                            }
                                        });
                            }
                            break;
                        case R.id.btnMenu:
                            // The menu receives the tapped view so the host can anchor a popup to
                            // it.
                            if (menuClickListener != null && position != RecyclerView.NO_POSITION)
                                menuClickListener.onItemMenuClick(view, photo, position);
                            break;
                        case R.id.imgPhoto:
                            // Two taps within 250 ms count as a double tap; for example taps at
                            // 1000 and 1200 ms differ by 200 and like the photo.
                            long clickTime = System.currentTimeMillis();
                            // On the first tap lastClickTime is still 0, so the difference is
                            // large and the single-tap path is taken.
                            if (clickTime - lastClickTime <= 250) {
                                // Checking the box fires the checkbox listener set below, which
                                // raises the count by one, marks the photo liked and notifies the
                                // like listener when it was not already liked.
                                likeCheckBox.setChecked(true);
                                playLikeAnimation(likeImage);
                                photo.setLikeStatus(true);
                                if (!photo.getLikeStatus()) {
                                    photo.setLikesCount(photo.getLikesCount() + 1);
                                    showLikesButton.setText(photo.getLikesCount() + " " + context.getString(R.string.like));
                                    if (likeClickListener != null && position != RecyclerView.NO_POSITION)
                                        likeClickListener.onLikeClick(photo, position);
                                }
                                // Setting this makes the single-tap message posted by the first
                                // tap ignore itself when it arrives.
                                isDoubleTap = true;
                            } else {
                                // A tap outside the window clears the flag so that a new single
                                // tap can go through.
                                isDoubleTap = false;
                                // Delay the single tap so a second tap can turn it into a like
                                new Handler() {
                                    // The Handler is created on the click thread, so this message
                                    // is handled there after 250 ms.
                                    @Override
                                    public void handleMessage(Message message) {
                                        // Only opens the item if no second tap has arrived during
                                        // the delay.
                                        if (!isDoubleTap) {
                                            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                                                // The global current position is updated just before
                                                // the host is told, so code run by the listener can
                                                // read it.
                                                G.currentPhotoPosition = position;
                                                itemClickListener.onItemClick(photo, position);
                                            }
                                        }
                                    }
                                }.sendMessageDelayed(new Message(), 250);
                            }
                            // Stored after both branches so the next tap is measured from this
                            // one.
                            lastClickTime = clickTime;
                            break;
                        case R.id.imgUser:
                            // Opens the owner's profile, passing the owner id as an extra.
                            Intent profileActivity = new Intent(G.currentActivity, ProfileActivity.class);
                            profileActivity.putExtra("EXTRAS_USER_ID", photo.getOwner().getId());
                            // The avatar is used as the shared element under the transition name
                            // "imgUser", which the profile screen must match.
                            ActivityOptionsCompat profileActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");
                            G.currentActivity.startActivity(profileActivity, profileActivityOptions.toBundle());
                            break;
                        case R.id.btnComment:
                        case R.id.btnSendComment:
                        case R.id.btnShowComments:
                            // All three comment controls take the same route, handing the host a
                            // ready transition built from the send-comment bar.
                            if (commentClickListener != null && position != RecyclerView.NO_POSITION) {
                                ActivityOptionsCompat commentActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, sendCommentLayout, "laySendComment");
                                commentClickListener.onCommentClick(photo, position, commentActivityOptions);
                            }
                            break;
                        case R.id.btnShowLikes:
                            // The likes screen opens only when there is at least one like.
                            if (photo.getLikesCount() > 0) {
                                Intent likesActivity = new Intent(G.currentActivity, LikesActivity.class);
                                // The whole Photo is passed as an extra, so the likes screen gets
                                // the same fields this card shows.
                                likesActivity.putExtra("EXTRAS_PHOTO", photo);
                                G.currentActivity.startActivity(likesActivity);
                            }
                            break;
                    }
                }
            };
            // Listeners are set anew on every bind so each closure refers to the photo and
            // position now shown.
            menuButton.setOnClickListener(onClickListener);
            downloadButton.setOnClickListener(onClickListener);
            commentButton.setOnClickListener(onClickListener);
            showCommentsButton.setOnClickListener(onClickListener);
            sendCommentButton.setOnClickListener(onClickListener);
            showLikesButton.setOnClickListener(onClickListener);
            photoImage.setOnClickListener(onClickListener);
            userImage.setOnClickListener(onClickListener);
            // Set only after the checked state was restored above, so restoring the state never
            // runs this code.
            likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Count and status change only when they disagree with the box; for example 5
                    // likes and not liked, then checked, gives 6 and liked.
                    if (isChecked && !photo.getLikeStatus()) {
                        photo.setLikesCount(photo.getLikesCount() + 1);
                        photo.setLikeStatus(true);
                    } else if (!isChecked && photo.getLikeStatus()) {
                        photo.setLikesCount(photo.getLikesCount() - 1);
                        photo.setLikeStatus(false);
                    }
                    // The label is refreshed from the Photo object so it matches what the count
                    // now is.
                    showLikesButton.setText(photo.getLikesCount() + " " + context.getString(R.string.like));
                    // The host is told on every change of the box, including the one made by a
                    // double tap.
                    if (likeClickListener != null && position != RecyclerView.NO_POSITION)
                        likeClickListener.onLikeClick(photo, position);
                }
            });
        }
    }

    /**
     * ===================================== Interfaces ===========================================
     */
    public interface OnItemClickListener {
        /**
         * Called after the 250 ms wait on a single photo tap, with the position captured at bind
         * time.
         */
        void onItemClick(Photo photo, int position);
    }

    public interface OnItemMenuClickListener {
        /**
         * The view given is the menu button that was tapped.
         */
        void onItemMenuClick(View view, Photo photo, int position);
    }

    public interface OnLikeClickListener {
        /**
         * Called after the Photo's like status and count have already been changed locally.
         */
        void onLikeClick(Photo photo, int position);
    }

    public interface OnCommentClickListener {
        /**
         * The options hold a scene transition from the send-comment bar for the host to pass when
         * it starts its screen.
         */
        void onCommentClick(Photo photo, int position, ActivityOptionsCompat options);
    }
}
