/*
 * Builds a three-column grid of every image path MediaStore lists, newest first, and lets taps
 * select pictures. The accept button then either returns one path or uploads all selected files in
 * a single multipart request. Launches with shared images skip the grid: their streams are copied
 * to files under G.DIR_TEMPS and go through the same upload once a folder is chosen. selectedPaths
 * is the state that the grid, the share path and uploadPhotos share, and it keeps the order of the
 * taps. A successful upload updates G.photos, the folder's image count and G.isFolderChanged, so
 * other screens can refresh.
 */
package activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import application.AppConfig;
import application.G;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;

import dialogs.ReceiveAndUploadDialog;
import dialogs.UploadDialog;

import handlers.UrlsHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Folder;
import models.UploadResponse;

import okhttp3.Response;

/**
 * Picks up to G.maxSelectImageSize of the device's pictures. For folder "0" the first picked path
 * goes back under EXTRAS_PHOTO_PATH; for a folder the picked photos are uploaded to it and put at
 * the top of G.photos. Images shared from another app (SEND, SEND_MULTIPLE) are uploaded to the
 * folder picked or created in ReceiveAndUploadDialog.
 */
public class SelectPhotosActivity extends EnhancedActivity {
    private RecyclerView recyclerView;
    private Button acceptButton;
    private UploadDialog uploadDialog;
    private ReceiveAndUploadDialog receiveDialog;
    /**
     * Server id of the target folder. The value "0" means no upload, only returning the first
     * pick. On the share path it is replaced by the chosen folder's id.
     */
    private String folderId;
    /**
     * Every image file path from MediaStore, in the grid's order. It is filled once in onCreate.
     */
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * Picked paths in the order they were tapped; on the share path, the copied temp files.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        folderId = getIntent().getStringExtra("EXTRAS_FOLDER_ID");

        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            receiveSharedPhotos();
            // The grid gets no adapter or accept listener in this case, because the share flow
            // never shows them.
            return;
        }

        // Only the DATA column is requested, so index 0 below is the file path. DATE_ADDED DESC
        // puts the newest pictures first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext())
                paths.add(cursor.getString(0));
            cursor.close();
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new PhotosAdapter());
        // No change animation: it would fade a picked picture's alpha back to 1.
        recyclerView.setItemAnimator(null);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, the tap is ignored.
                if (selectedPaths.isEmpty())
                    return;
                if ("0".equals(folderId)) {
                    // Only the first tapped path goes back, even when more were picked.
                    setResult(RESULT_OK, new Intent().putExtra("EXTRAS_PHOTO_PATH", selectedPaths.get(0)));
                    finish();
                } else {
                    uploadPhotos();
                }
            }
        });
    }

    /**
     * Copies the shared images into the temps folder, then asks for the folder to upload them to.
     */
    private void receiveSharedPhotos() {
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(getIntent().getAction()))
            uris.add(getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        else
            uris.addAll(getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        for (int i = 0; i < uris.size(); i++) {
            // The time plus the index keeps names distinct within one batch, e.g.
            // shared_<ms>_0.jpg and shared_<ms>_1.jpg. The .jpg suffix is added whatever the
            // stream holds.
            File file = new File(G.DIR_TEMPS, "shared_" + System.currentTimeMillis() + "_" + i + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(uris.get(i)); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                // A path is added only after its whole stream is copied. A stream that fails to
                // open or read is logged and skipped, so selectedPaths may hold fewer files than
                // were shared.
                selectedPaths.add(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        receiveDialog = new ReceiveAndUploadDialog(this, new ReceiveAndUploadDialog.OnItemClickListener() {
            @Override
            public void onItemClick(Folder folder, int position) {
                receiveDialog.cancelDialog();
                // Set before the upload because the success handler updates G.currentFolder's
                // image count.
                G.currentFolder = folder;
                folderId = folder.getId();
                uploadPhotos();
            }
        });
        receiveDialog.show();
    }

    /**
     * Sends every selected file in one multipart POST tagged "upload", with the auth id and
     * folderId as guid. Files are named image_0, image_1 and so on in selection order. The
     * dialog's cancel button cancels requests by that tag.
     */
    private void uploadPhotos() {
        if (!ConnectionDetector.isConnectingToInternet(this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled so that a second tap cannot start a parallel upload; both the response handler
        // and the error handler enable it again.
        acceptButton.setEnabled(false);
        uploadDialog = new UploadDialog(this, selectedPaths.size(), new UploadDialog.OnButtonClickListener() {
            @Override
            public void onCancelButtonClickListener() {
                AndroidNetworking.cancel("upload");
            }
        });
        uploadDialog.show();

        ANRequest.MultiPartBuilder builder = new ANRequest.MultiPartBuilder<>(UrlsHandler.getUrl(UrlsHandler.UPLOAD_URL));
        builder.addMultipartParameter("AUTHID", AppConfig.getAuthId());
        builder.addMultipartParameter("guid", folderId);
        for (int i = 0; i < selectedPaths.size(); i++)
            builder.addMultipartFile("image_" + i, new File(selectedPaths.get(i)));
        builder.setTag("upload");
        builder.setPriority(Priority.HIGH);
        ANRequest request = builder.build();
        request.setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                // Multiplying before dividing keeps integer precision: 750000 of 1000000 bytes
                // gives 750000*100/1000000 = 75.
                int percentage = (int) (bytesUploaded * 100 / totalBytes);
                uploadDialog.setProgress(percentage);
                // At 100 all bytes are sent but the server's reply has not arrived yet, so the
                // hint switches to a processing message.
                if (percentage == 100)
                    uploadDialog.setTxtHint(getString(R.string.msg_image_processing));
            }
        });
        request.getAsOkHttpResponseAndObject(UploadResponse.class, new OkHttpResponseAndParsedRequestListener() {
            @Override
            public void onResponse(Response okHttpResponse, Object response) {
                UploadResponse uploadResponse = (UploadResponse) response;
                acceptButton.setEnabled(true);
                // Status 1 is the only success value; any other value shows the server's message.
                if (uploadResponse.getStatus() == 1) {
                    // New photos go in at index 0 so they appear first. The count grows by the
                    // number of photos the server returned, not the number sent.
                    G.photos.addAll(0, uploadResponse.getValue());
                    G.currentFolder.setImagesCount(G.currentFolder.getImagesCount() + uploadResponse.getValue().size());
                    G.isFolderChanged = true;
                    uploadDialog.cancelDialog(true, true);
                } else {
                    Toast.makeText(SelectPhotosActivity.this, uploadResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    uploadDialog.cancelDialog(false, false);
                }
            }

            @Override
            public void onError(ANError anError) {
                acceptButton.setEnabled(true);
                uploadDialog.cancelDialog(false, false);
                // As in CropperActivity, the upload answers 400 to a stale auth id.
                if (anError.getErrorCode() == 400) {
                    Toast.makeText(SelectPhotosActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SelectPhotosActivity.this, SignInActivity.class);
                    // CLEAR_TOP closes the activities above an existing SignInActivity in the
                    // task, and this screen then finishes itself as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(SelectPhotosActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The device's pictures; a tap selects or unselects one, up to G.maxSelectImageSize.
     */
    private class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // Each cell is a square a third of G.screenWidth wide, matching the three spans of the
            // grid.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(G.screenWidth / 3, G.screenWidth / 3));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final String path = paths.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            Glide.with(SelectPhotosActivity.this).load(new File(path)).centerCrop().into(imageView);
            // Half opacity marks a selected picture. The alpha is set from selectedPaths on every
            // bind, because a recycled view keeps its last alpha.
            imageView.setAlpha(selectedPaths.contains(path) ? 0.5f : 1f);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a picked photo always unpicks it. A new pick is ignored once
                    // G.maxSelectImageSize are chosen; e.g. with a limit of 10, the eleventh tap
                    // changes nothing.
                    if (selectedPaths.contains(path))
                        selectedPaths.remove(path);
                    else if (selectedPaths.size() < G.maxSelectImageSize)
                        selectedPaths.add(path);
                    // getAdapterPosition reads the holder's current position rather than the one
                    // captured at bind, and the rebind redraws the alpha.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }
    }
}
