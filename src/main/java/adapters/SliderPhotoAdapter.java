/*
 * Supplies ViewPager pages, one photo each, with like, comment, delete and download controls.
 * instantiateItem inflates a page, reads its photo from the global G.photos by index, wires its
 * controls, and returns the page view itself as the key that isViewFromObject compares and
 * destroyItem removes. Like toggles update the shared Photo in G.photos before notifying the host;
 * delete, comment and menu actions pass the page index to host callbacks. Downloads first run a
 * permission check, then save the photo under G.DIR_IMAGES behind a progress dialog and register
 * the file with the media scanner.
 */
package adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import dialogs.DownloadDialog;
import dialogs.WarningDialog;

import handlers.UrlsHandler;

import java.util.ArrayList;
import java.util.List;

import me.axbox.app.R;

import models.Photo;

public class SliderPhotoAdapter extends PagerAdapter {

    private OnItemMenuClickListener menuClickListener;
    private OnLikeClickListener likeClickListener;
    private OnCommentClickListener commentClickListener;
    private OnDeleteClickListener deleteClickListener;

    /**
     * The callbacks below reach these dialogs through the fields, so each refers to the dialog
     * most recently created.
     */
    private DownloadDialog downloadDialog;
    private WarningDialog warningDialog;

    /**
     * Becomes true once a permission check reports all permissions granted and stays true for the
     * adapter's life, so later checks return true.
     */
    private boolean permissionsGranted = false;

    private Context context;
    private FirebaseAnalytics analytics;

    /**
     * Backs getCount and grows through addMoreData; page content is read from G.photos at the same
     * index, so the two lists must stay aligned in order and length.
     */
    private ArrayList<Photo> photos;

    /**
     * These view fields hold the controls of the most recently instantiated page; each call to
     * instantiateItem overwrites them before wiring its own page.
     */
    private LinearLayout buttonsLayout;
    private PhotoView photoView;
    private CheckBox likeCheckBox;
    private TextView percentText;
    private ImageButton commentButton;
    private ImageButton deleteButton;
    private ImageButton downloadButton;
    private ProgressBar progressBar;

    public SliderPhotoAdapter(Context context, ArrayList<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup group,
                                  final int position) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_slider_photo, group, false);

        // getInstance returns the shared analytics object, which the download callback uses to log
        // its event.
        analytics = FirebaseAnalytics.getInstance(context);
        buttonsLayout = (LinearLayout) itemView.findViewById(R.id.layButtons);
        photoView = (PhotoView) itemView.findViewById(R.id.imgPhoto);
        commentButton = (ImageButton) itemView.findViewById(R.id.btnComment);
        deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
        downloadButton = (ImageButton) itemView.findViewById(R.id.btnDownload);
        likeCheckBox = (CheckBox) itemView.findViewById(R.id.chkLike);
        percentText = (TextView) itemView.findViewById(R.id.txtPercent);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressLoading);

        // The check state is set before the change listener is attached below, so restoring a
        // saved like fires neither the count update nor the host callback.
        if (G.photos.get(position).getLikeStatus())
            likeCheckBox.setChecked(true);
        else
            likeCheckBox.setChecked(false);


        // The preview is loaded with DiskCacheStrategy.NONE, so preview images are not written to
        // Glide's disk cache.
        Glide.with(context)
                .load(G.photos.get(position).getPrevUrl())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);

        // Comments are offered only when the global current folder allows them.
        if (!G.currentFolder.isAllowComment())
            commentButton.setVisibility(View.GONE);
        else
            commentButton.setVisibility(View.VISIBLE);

        // This page's own bar, as the field moves on to the page instantiated next.
        final LinearLayout pageButtons = buttonsLayout;
        // One listener serves the page's controls and switches on the clicked view's id; position
        // is this page's fixed index captured at instantiation.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.btnDownload:

                        // The download proceeds only when the check returns true, which is the
                        // value permissionsGranted holds at the moment check() returns.
                        if (requestStoragePermissions()) {

                            // Created before the request starts so that its back button can stop
                            // the transfer already under way.
                            downloadDialog = new DownloadDialog(
                                    G.currentActivity,
                                    new DownloadDialog.OnBackButtonClickListener() {

                                        @Override
                                        public void onBackButtonClickListener() {

                                            Toast.makeText(context,
                                                    R.string.msg_download_error,
                                                    Toast.LENGTH_SHORT).show();

                                            // Cancels by the tag set on the request below, the
                                            // photo id, before closing the dialog.
                                            AndroidNetworking
                                                    .cancel(G.photos.get(position).getId());
                                            downloadDialog.cancelDialog();
                                        }
                                    });

                            downloadDialog.show();

                            // Builds the URL from the photo endpoint with the photo id and the
                            // current auth id as query parameters, and saves to G.DIR_IMAGES under
                            // the photo's name; the tag lets cancel find this request.
                            AndroidNetworking
                                    .download(UrlsHandler.getPhotoUrl() + "?id=" +
                                                    G.photos.get(position).getId() +
                                                    "&AUTHID=" +
                                                    AppConfig.getAuthId(),
                                            G.DIR_IMAGES,
                                            G.photos.get(position).getName())
                                    .setTag(G.photos.get(position).getId())
                                    .setPriority(Priority.MEDIUM)
                                    .build()
                                    .setDownloadProgressListener(new DownloadProgressListener() {

                                        @Override
                                        public void onProgress(long bytesDownloaded, long totalBytes) {

                                            // Multiplying by 100 before dividing keeps integer
                                            // precision: 512 of 2048 bytes gives 51200 / 2048 =
                                            // 25. An unknown or zero total shows 0 rather than
                                            // dividing by zero.
                                            int percent = totalBytes > 0 ? (int) (bytesDownloaded * 100 / totalBytes) : 0;
                                            downloadDialog.setProgress(percent);
                                        }
                                    })
                                    .startDownload(new DownloadListener() {

                                        @Override
                                        public void onDownloadComplete() {

                                            // The scanned path is rebuilt from the same directory
                                            // and name the download used, so it names the saved
                                            // file and makes it visible to gallery apps; the scan
                                            // callback only logs the path and URI.
                                            MediaScannerConnection.scanFile(context,
                                                    new String[]{
                                                            G.DIR_IMAGES + "/" +
                                                                    G.photos.get(position).getName()},
                                                    null,
                                                    new MediaScannerConnection.OnScanCompletedListener() {

                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {

                                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                                        }
                                                    });

                                            // Logs a "download" analytics event carrying the
                                            // signed-in user's id and the photo id.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("user_id", String.valueOf(G.user.getId()));
                                            bundle.putString("photo_id", G.photos.get(position).getId());

                                            analytics.logEvent("download", bundle);

                                            downloadDialog.cancelDialog();
                                            Toast.makeText(context,
                                                    R.string.msg_download_success,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(ANError error) {

                                            // On failure the tagged request is cancelled and the
                                            // dialog closed, the same steps the back button takes.
                                            AndroidNetworking.cancel(G.photos.get(position).getId());
                                            downloadDialog.cancelDialog();
                                            Toast.makeText(context,
                                                    R.string.msg_download_error,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }

                        break;
                    case R.id.btnDelete:

                        // Delete, comment and menu only pass the page index to host callbacks;
                        // each is skipped when no listener is set.
                        if (deleteClickListener != null && position != -1)
                            deleteClickListener.onDeleteClick(position);

                        break;

                    case R.id.imgPhoto:

                        // Tapping the photo toggles this page's own button bar; isShown is also
                        // false when an ancestor is hidden, and then the bar is set visible.
                        if (pageButtons.isShown())
                            pageButtons.setVisibility(View.GONE);
                        else
                            pageButtons.setVisibility(View.VISIBLE);

                        break;

                    case R.id.btnComment:

                        if (commentClickListener != null && position != -1)
                            commentClickListener.onCommentClick(position);

                        break;

                    case R.id.btnMenu:

                        if (menuClickListener != null && position != -1)
                            menuClickListener.onItemMenuClick(v, position);

                        break;
                }
            }
        };

        deleteButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        commentButton.setOnClickListener(clickListener);
        photoView.setOnClickListener(clickListener);

        // Keeps the Photo's like count and status in step with the checkbox: with 4 likes and not
        // liked, checking gives 5 and liked, and unchecking returns to 4. A change that already
        // matches the stored status leaves the count alone.
        likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Records the page whose like changed in the global G.currentPhotoPosition before
                // the host is told.
                G.currentPhotoPosition = position;

                if (isChecked && !G.photos.get(position).getLikeStatus()) {
                    G.photos.get(position).setLikesCount(
                            G.photos.get(position).getLikesCount() + 1);
                    G.photos.get(position).setLikeStatus(true);
                } else if (!isChecked && G.photos.get(position).getLikeStatus()) {
                    G.photos.get(position).setLikesCount(
                            G.photos.get(position).getLikesCount() - 1);
                    G.photos.get(position).setLikeStatus(false);
                }

                if (likeClickListener != null && position != -1)
                    likeClickListener.onLikeClick(position);
            }
        });

        // The page must be added to the container here, since ViewPager expects instantiateItem to
        // attach it and destroyItem to remove it.
        group.addView(itemView);

        return itemView;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison matches
        // a page to its key.
        return view == (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    /**
     * Appends to the list behind getCount in place; the pager reads the new count only after
     * notifyDataSetChanged is called on this adapter.
     */
    public void addMoreData(ArrayList<Photo> items) {
        this.photos.addAll(items);
    }

    public interface OnItemClickListener {
        void onItemClick(ArrayList<Photo> items, int position);
    }

    public interface OnItemMenuClickListener {
        void onItemMenuClick(View view, int position);
    }

    public interface OnLikeClickListener {
        void onLikeClick(int position);
    }

    public interface OnCommentClickListener {
        void onCommentClick(int position);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public void setOnMenuClickListener(OnItemMenuClickListener clickListener) {

        menuClickListener = clickListener;
    }

    public void setOnLikeClickListener(OnLikeClickListener clickListener) {

        likeClickListener = clickListener;
    }

    public void setOnCommentClickListener(OnCommentClickListener clickListener) {

        commentClickListener = clickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener clickListener) {

        deleteClickListener = clickListener;
    }

    /**
     * Requests storage and network permissions through Dexter, with listener callbacks delivered
     * on the calling thread, then returns permissionsGranted as it stands when check() returns.
     */
    private boolean requestStoragePermissions() {

        Dexter.withActivity(G.currentActivity)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE)
                .withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // The flag is raised only when all four permissions are granted; a partial
                        // grant leaves it as it was.
                        if (report.areAllPermissionsGranted()) {

                            try {

                                permissionsGranted = true;

                            } catch (Exception exception) {
                                Log.i("Log Tag", "Exception : " + exception.getMessage());
                            }
                        }

                        // A permanently denied permission can no longer be requested, so the user
                        // is shown a warning that leads to the app's settings page.
                        if (report.isAnyPermissionPermanentlyDenied())
                            showPermissionWarning();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                        // Continues straight to the system prompt without showing a rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {

                    @Override
                    public void onError(DexterError error) {
                        Toast.makeText(context,
                                "Error occurred! ",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();

        return permissionsGranted;
    }

    /**
     * Builds a warning dialog whose accept button opens this app's details page in system
     * settings, addressed by a package URI, and whose cancel button just closes it.
     */
    private void showPermissionWarning() {

        warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                warningDialog.cancelDialog();

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                G.currentActivity.startActivity(intent);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                warningDialog.cancelDialog();
            }
        });
        // Touching outside does not dismiss the dialog, so one of its two buttons must be used.
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.setWarningText(context.getString(R.string.permission_hint))
                .setBtnAcceptText(context.getString(R.string.btn_accept))
                .setBtnCancelText(context.getString(R.string.btn_cancel))
                .setImageResource(R.drawable.ic_permissions)
                .show();
    }

}
