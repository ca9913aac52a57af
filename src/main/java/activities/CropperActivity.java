/*
 * Loads one image from a path and lets the user crop it, rotate it and choose a free or square
 * frame. It then saves the crop to a temp file and uploads it as a multipart request to a folder.
 * onCreate reads the path and folder id from the extras and waits on a connection dialog if
 * offline. loadBitmap then decodes the file off the main thread and shows it, scaled down when
 * larger than the screen. Accept saves the crop, opens an UploadDialog and, half a second later,
 * calls uploadPhotos, which may recompress the file with compressImage first. cancelRequested and
 * retried, shared by the dialog's cancel button and the error paths, decide whether a failure is
 * sent again.
 */
package activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import application.AppConfig;
import application.G;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.theartofdev.edmodo.cropper.CropImageView;

import dialogs.ConnectionDialog;
import dialogs.UploadDialog;

import handlers.UrlsHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Photo;
import models.UploadResponse;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import utils.FileUtils;

public class CropperActivity extends EnhancedActivity {
    private FrameLayout contentHolder;
    private FrameLayout contentLayout;

    private CropImageView cropImageView;
    private FloatingActionButton rotateFab;
    private FloatingActionButton squareCropFab;
    private FloatingActionButton normalCropFab;
    private FloatingActionButton cancelFab;
    private FloatingActionButton acceptFab;

    /**
     * The full decoded image. The worker thread in loadBitmap writes it, and the UI-thread
     * runnable reads it afterwards.
     */
    private Bitmap bitmap;

    private ConnectionDialog connectionDialog;
    private UploadDialog uploadDialog;

    /**
     * Filled with one Image from EXTRAS_PHOTO_PATH, whose path accept overwrites with the saved
     * crop. Cancel, a 400 error and success clear it, and this stops retries because uploadPhotos
     * sends nothing for an empty list.
     */
    private ArrayList<Image> selectedImages = new ArrayList<>();
    /**
     * Accumulates across uploads in this activity and is returned whole under
     * EXTRAS_UPLOADED_PHOTOS.
     */
    private ArrayList<Photo> uploadedPhotos = new ArrayList<>();

    private int counter = 0;
    private String photoPath = "";
    /**
     * "0" means no folder. It is sent as guid and also decides where a 400 error leads.
     */
    private String folderId;

    /**
     * Records whether the cropper shows the reduced copy rather than the full bitmap.
     */
    private boolean wasScaled = false;
    /**
     * Divisor for images larger than the screen: a 3000 by 4000 bitmap is shown as 1000 by 1333.
     * Reset to 1 when the image fits.
     */
    private int scaleFactor = 3;
    /**
     * Steps 90, 180, 270, 360, then back to 90. The first tap from 0 gives 90.
     */
    private int rotationDegrees = 0;
    /**
     * Set by the dialog's first cancel tap. It blocks both retry paths and the server-error toast,
     * and a second tap closes the dialog itself.
     */
    private boolean cancelRequested = false;
    /**
     * A failed upload is tried once more per accept, so a lasting error ends the upload.
     */
    private boolean retried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        folderId = "0";

        contentHolder = (FrameLayout) findViewById(R.id.layHolder);
        contentLayout = (FrameLayout) findViewById(R.id.layContent);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        acceptFab = (FloatingActionButton) findViewById(R.id.fabAccept);
        cancelFab = (FloatingActionButton) findViewById(R.id.fabCancel);
        rotateFab = (FloatingActionButton) findViewById(R.id.fabRotate);
        normalCropFab = (FloatingActionButton) findViewById(R.id.fabCropNormal);
        squareCropFab = (FloatingActionButton) findViewById(R.id.fabCropSquare);

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("EXTRAS_PHOTO_PATH")) {
                photoPath = bundle.getString("EXTRAS_PHOTO_PATH");
                // Wraps the path in an Image so the upload loop reads it through getPath like any
                // picked image.
                Image image = new Image(0, "name", photoPath, false);
                selectedImages.add(image);
            }

            if (bundle.containsKey("EXTRAS_FOLDER_ID")) {
                folderId = bundle.getString("EXTRAS_FOLDER_ID");
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.fabCancel:
                        G.currentActivity.finish();
                        break;
                    case R.id.fabAccept:
                        try {
                            // Save the cropped region to a temp file and upload it
                            Bitmap cropped = cropImageView.getCroppedImage();
                            // The returned temp path replaces photoPath and the Image's path, so
                            // the crop is uploaded rather than the original.
                            photoPath = FileUtils.saveBitmap(G.DIR_TEMPS, cropped);
                            selectedImages.get(0).setPath(photoPath);

                            // The dialog is sized by the image count. Its cancel listener cancels
                            // the request tagged "upload" on the first tap and closes the dialog
                            // on the second.
                            uploadDialog = new UploadDialog(CropperActivity.this, selectedImages.size(),
                                    // onCancelButtonClick
                                    new UploadDialog.OnButtonClickListener() {
                                        @Override
                                        public void onCancelButtonClickListener() {
                                            // Clearing first means any later retry finds no image
                                            // and sends nothing.
                                            selectedImages.clear();
                                            if (!cancelRequested) {
                                                cancelRequested = true;

                                                AndroidNetworking.cancel("upload");

                                            } else {
                                                uploadDialog.cancelDialog(false, false);
                                            }
                                        }
                                    },
                                    // onBackButtonClick
                                    new UploadDialog.OnBackButtonClickListener() {
                                        @Override
                                        public void onBackButtonClickListener() {

                                        }
                                    }
                            );
                            uploadDialog.show();

                            // Each accept resets the flag, giving the new upload its own single
                            // retry.
                            retried = false;
                            // uploadPhotos runs 500 ms after the dialog is shown, so the dialog is
                            // up before the request is built.
                            G.HANDLER.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    uploadPhotos();
                                }
                            }, 500);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.fabRotate:
                        if (rotationDegrees == 360)
                            rotationDegrees = 90;
                        else
                            rotationDegrees += 90;
                        // The angle is absolute, so 360 shows the image unrotated again.
                        cropImageView.setRotatedDegrees(rotationDegrees);
                        break;
                    case R.id.fabCropNormal:
                        // Free mode unlocks the aspect ratio and lets the view zoom towards the
                        // crop window.
                        cropImageView.setFixedAspectRatio(false);
                        cropImageView.setAutoZoomEnabled(true);
                        break;
                    case R.id.fabCropSquare:
                        // Square mode locks a 1:1 window, the same locked ratio loadBitmap starts
                        // with.
                        cropImageView.setFixedAspectRatio(true);
                        cropImageView.setAspectRatio(1, 1);
                        break;
                }
            }
        };

        rotateFab.setOnClickListener(onClickListener);
        squareCropFab.setOnClickListener(onClickListener);
        normalCropFab.setOnClickListener(onClickListener);
        cancelFab.setOnClickListener(onClickListener);
        acceptFab.setOnClickListener(onClickListener);

        // Offline at start, nothing is loaded. The dialog's button checks again and loads only
        // once online, and an outside touch does not dismiss it.
        if (!ConnectionDetector.isConnectingToInternet(this)) {
            connectionDialog = new ConnectionDialog(CropperActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectionDetector.isConnectingToInternet(CropperActivity.this)) {
                        connectionDialog.cancelDialog();
                        loadBitmap();
                    }
                }
            });
            connectionDialog.setCanceledOnTouchOutside(false).show();
        } else
            loadBitmap();
    }

    /**
     * Shows the content area and sets up a single-touch cropper with a fixed ratio and a 220 by
     * 220 minimum result. It then decodes photoPath on a new thread and hands the bitmap to the
     * cropper on the UI thread.
     */
    private void loadBitmap() {
        contentLayout.setVisibility(View.VISIBLE);
        cropImageView.setMultiTouchEnabled(false);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setMinCropResultSize(220, 220);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // photoPath must be a decodable image. decodeFile returns null otherwise, and the
                // screen closes, as there is nothing to crop.
                bitmap = BitmapFactory.decodeFile(photoPath);

                // Views may only be changed on the UI thread, hence the hop back before using the
                // bitmap.
                G.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            finish();
                            return;
                        }
                        // The image is shown unchanged only if both sides fit the screen. For
                        // example, on a 1080 by 1920 screen a 1080 by 2400 bitmap is too tall, so
                        // it is shown at 360 by 800.
                        if (bitmap.getWidth() <= G.screenWidth && bitmap.getHeight() <= G.screenHeight) {
                            scaleFactor = 1;
                            cropImageView.setImageBitmap(bitmap);
                            wasScaled = false;
                        } else {
                            cropImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaleFactor, bitmap.getHeight() / scaleFactor, true));
                            wasScaled = true;
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Sends one multipart request with the auth id, the folder id as guid and each selected image
     * as image_0, image_1 and so on. Each file is either the original or a compressed copy, chosen
     * by the user's quality setting. Offline, it closes the dialog, re-enables accept and shows a
     * toast. With no images it does nothing.
     */
    private void uploadPhotos() {
        if (!ConnectionDetector.isConnectingToInternet(this)) {
            uploadDialog.cancelDialog(false, false);
            acceptFab.setEnabled(true);
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

        } else {
            if (selectedImages.size() > 0) {
                // A separate client with 360 second connect, read and write timeouts, so large
                // files on slow links are not cut off.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(360, TimeUnit.SECONDS)
                        .readTimeout(360, TimeUnit.SECONDS)
                        .writeTimeout(360, TimeUnit.SECONDS)
                        .build();

                ANRequest.MultiPartBuilder multiPartBuilder = new ANRequest.MultiPartBuilder<>(UrlsHandler.getUrl(UrlsHandler.PHOTO_UPLOAD_URL));

                multiPartBuilder.addMultipartParameter("AUTHID", AppConfig.getAuthId());
                multiPartBuilder.addMultipartParameter("guid", String.valueOf(folderId));

                final ArrayList<File> files = new ArrayList<>();

                for (int i = 0; i < selectedImages.size(); i++) {
                    // With original quality off, compressImage writes a new JPEG to the temp
                    // directory. That file is the one sent, and it is deleted after success.
                    File file = new File(G.user.isOriginalUploadQuality() ? selectedImages.get(i).getPath() : compressImage(selectedImages.get(i).getPath()));
                    files.add(file);

                    multiPartBuilder.addMultipartFile("image_" + i, file);
                }

                // The dialog's cancel and the 400 path both cancel by this tag.
                multiPartBuilder.setTag("upload");
                multiPartBuilder.setOkHttpClient(client);
                multiPartBuilder.setPriority(Priority.HIGH);
                final ANRequest anRequest = multiPartBuilder.build();

                anRequest.setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes
                        // gives 51200 / 2048 = 25. At 100 the hint switches to the processing text
                        // while the server handles the file.
                        int percentage = (int) (bytesUploaded * 100 / totalBytes);
                        uploadDialog.setProgress(percentage);
                        if (percentage == 100)
                            uploadDialog.setTxtHint(getString(R.string.msg_image_processing));
                    }
                });

                // The body is parsed into UploadResponse, and the raw OkHttp response comes with
                // it so its status code can be checked.
                anRequest.getAsOkHttpResponseAndObject(UploadResponse.class, new OkHttpResponseAndParsedRequestListener() {
                    @Override
                    public void onResponse(Response okHttpResponse, Object response) {
                        UploadResponse uploadResponse = (UploadResponse) response;
                        handleUploadResponse(okHttpResponse, uploadResponse);
                    }

                    @Override
                    public void onError(ANError anError) {
                        acceptFab.setEnabled(true);
                        // A 400 is handled like a rejected token: the images are cleared, the
                        // tagged request is cancelled and the user is sent on. The method then
                        // returns before any retry.
                        if (anError.getErrorCode() == 400) {
                            Toast.makeText(CropperActivity.this, getString(R.string.upload_with_error_token), Toast.LENGTH_SHORT).show();

                            selectedImages.clear();
                            AndroidNetworking.cancel("upload");

                            // Without a folder the caller gets a cancelled result; otherwise go back to the home screen
                            if (folderId == null || !folderId.equals("0")) {
                                Intent intent = new Intent(CropperActivity.this, HomeActivity.class);
                                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            } else {
                                Intent intent = new Intent();
                                setResult(RESULT_CANCELED, intent);
                            }
                            uploadDialog.cancelDialog(false, true);
                            return;
                        } else {
                            // Every other error shows the upload-cancelled toast before the retry
                            // check, including a first failure that is then retried.
                            Toast.makeText(CropperActivity.this, getString(R.string.upload_canceled), Toast.LENGTH_LONG).show();
                        }
                        anError.printStackTrace();

                        // Other errors retry once, at once, while an image remains and no cancel
                        // was requested.
                        if (selectedImages.size() > 0 && !cancelRequested && !retried) {
                            retried = true;
                            uploadPhotos();

                        } else {
                            // The server-error toast is skipped after a user cancel, since
                            // AndroidNetworking also reports a cancelled request through onError.
                            uploadDialog.cancelDialog(false, false);

                            if (!cancelRequested)
                                Toast.makeText(CropperActivity.this, getString(R.string.upload_with_error_connect_to_server), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Success with status 1 and a non-empty value returns the photos. An empty
                    // value closes the dialog without setting a result. Any other status only
                    // shows the server message. An exception here, such as a missing body,
                    // triggers one retry unless cancelled.
                    public void handleUploadResponse(Response okHttpResponse, UploadResponse uploadResponse) {
                        try {
                            if (okHttpResponse.isSuccessful()) {
                                if (uploadResponse.getStatus() == 1) {
                                    if (uploadResponse.getValue().isEmpty()) {
                                        selectedImages.clear();
                                        uploadDialog.cancelDialog(false, false);
                                    } else {
                                        uploadDialog.setTxtHint(getString(R.string.dialog_upload_please_waiting));
                                        uploadedPhotos.addAll(uploadResponse.getValue());

                                        // Only compressed copies are deleted. With original
                                        // quality the sent file is the saved crop itself, and it
                                        // stays.
                                        if (!G.user.isOriginalUploadQuality()) {
                                            for (int i = 0; i < files.size(); i++)
                                                FileUtils.deleteFile(CropperActivity.this, files.get(i));
                                        }
                                        selectedImages.clear();

                                        acceptFab.setEnabled(true);

                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                            // The whole uploadedPhotos list goes back, including
                                            // photos from earlier uploads in this activity.
                                            bundle.putSerializable("EXTRAS_UPLOADED_PHOTOS", uploadedPhotos);
                                        intent.putExtras(bundle);
                                        setResult(RESULT_OK, intent);
                                        uploadDialog.cancelDialog(true, true);
                                    }

                                } else {
                                    Toast.makeText(CropperActivity.this, uploadResponse.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                            } else if (okHttpResponse.code() == 401) {
                                Toast.makeText(CropperActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                G.currentActivity.startActivity(intent);
                                G.currentActivity.finish();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            acceptFab.setEnabled(true);

                            // Unlike onError, this retry does not check the image count.
                            // uploadPhotos itself sends nothing when the list is empty.
                            if (!cancelRequested && !retried) {
                                retried = true;
                                uploadPhotos();
                            } else
                                uploadDialog.cancelDialog(false, false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Decodes the file, draws it into a bitmap of the target size, undoes EXIF rotation, then
     * writes JPEG quality 80 to a new temp file and returns that file's path. The target equals
     * the image's own bounds, so calculateInSampleSize returns 1 and the output keeps the source's
     * pixel size. For a 4000 by 3000 photo, 4000 > 4000 is false and 12,000,000 pixels stay under
     * the 24,000,000 cap.
     */
    public String compressImage(String imageUri) {
        // The argument may be a content URI or a plain path, and resolvePath turns either into a
        // file path.
        String filePath = resolvePath(imageUri);
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight, so bmp stays null.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      the maximum dimensions are the image's own dimensions
        float maxHeight = actualHeight;
        float maxWidth = actualWidth;
        float imgRatio = actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

//      width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

//      setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        try {
            // ARGB_8888 takes four bytes a pixel, so a 4000 by 3000 target needs 48,000,000 bytes.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode, outWidth and outHeight hold the decoded size. These ratios
        // therefore stretch a sampled bitmap back to the target, and with a sample size of 1 they
        // are both 1.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is drawn centred at the middle point, and the matrix scales about that same
        // point, so the result fills the target. The filter flag smooths any scaling.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//      check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            // Rotations of 90, 180 and 270 degrees are undone; normal, mirrored and undefined
            // (the default when the tag is missing) leave the image as is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // Rebuilding through the matrix applies the rotation, and 90 or 270 swaps width and
            // height. With no rotation the matrix is the identity.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

//      write the compressed bitmap to a new file in the temp directory
        FileOutputStream out = null;
        // Each call gets a fresh path in G.DIR_TEMPS named by the current time in milliseconds.
        String filename = getFilename();
        try {
            out = new FileOutputStream(filename);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Creates the temp directory if it is missing and returns an absolute path ending in the
     * millisecond count and ".jpg". Nothing is written yet.
     */
    public String getFilename() {
        File file = new File(G.DIR_TEMPS);
        if (!file.exists())
            file.mkdirs();
        String uriSting = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
        return uriSting;
    }

    /**
     * A plain path has no content provider, so the query gives null and the URI's path part is
     * used. Otherwise the first row's _data column supplies the file path.
     */
    private String resolvePath(String imageUri) {
        Uri fileUri = Uri.parse(imageUri);
        Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
        if (cursor == null) {
            return fileUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("_data");
            return cursor.getString(index);
        }
    }

    /**
     * Takes the smaller rounded ratio of raw to requested size, then raises it until the sampled
     * pixel count is at most twice the requested count. A 4000 by 3000 image asked for 1000 by
     * 1000 gives ratios 3 and 4, so 3. 12,000,000 / 9 ≈ 1,333,333 is under the 2,000,000 cap, so 3
     * is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

//          use the smaller of the rounded height and width ratios
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
}
