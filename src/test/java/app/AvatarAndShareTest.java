/*
 * Drives the avatar, contact and share screens end to end under Robolectric, against the test
 * backend that TestBase supplies. Each test starts an activity, clicks its views and follows the
 * intents it starts. A screen's result is carried back by hand with receiveResult, which pairs the
 * intent that started a screen with the result intent that screen finished with. Asynchronous work
 * is awaited with waitFor and settle. Each outcome is checked on screen and also by reading the
 * server back through api().
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import activities.ContactUsActivity;
import activities.CropperActivity;
import activities.SelectPhotosActivity;
import activities.UserAccountDetailsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import application.G;

import controllers.CustomTextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.axbox.app.R;

import models.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AvatarAndShareTest extends TestBase {

    @Test
    public void newAvatarIsPickedCroppedUploadedAndShown() throws Exception {
        // Two device pictures give the picker's grid two cells, positions 0 and 1, for the test to
        // tap.
        signedIn("Sara", "09121800000");
        devicePictures(2);
        ActivityController<UserAccountDetailsActivity> shown = Robolectric.buildActivity(UserAccountDetailsActivity.class).setup();
        UserAccountDetailsActivity details = shown.get();
        details.findViewById(R.id.imgUser).performClick();
        // Peeked rather than taken, so the intent is kept and receiveResult can later answer this
        // request.
        Intent pickIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SelectPhotosActivity pick = next(SelectPhotosActivity.class);
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        // Cells are bound asynchronously, and both taps need position 1 to have a view holder.
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        // The avatar takes one photo: the second tap is not taken.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        pick.findViewById(R.id.btnAccept).performClick();
        // Accept must finish the picker with RESULT_OK and put the chosen path in
        // EXTRAS_PHOTO_PATH.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        String path = shadowOf(pick).getResultIntent().getStringExtra("EXTRAS_PHOTO_PATH");

        // Robolectric's bitmap decoding reads no real pixels. The hint makes a bitmap decoded from
        // this path report 300 x 200, and the crop check below depends on that size.
        ShadowBitmapFactory.provideWidthAndHeightHints(path, 300, 200);
        // Handing the picker's result to the details screen is what makes it start the cropper.
        shadowOf(details).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        Intent cropIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        CropperActivity cropper = next(CropperActivity.class);
        com.theartofdev.edmodo.cropper.CropImageView crop = cropper.findViewById(R.id.cropImageView);
        waitFor(() -> crop.getDrawable() != null);
        // The picture is cropped square: the centre 200 x 200 of the 300 x 200 photo.
        assertEquals(200, crop.getCroppedImage().getWidth());
        assertEquals(200, crop.getCroppedImage().getHeight());
        cropper.findViewById(R.id.fabAccept).performClick();
        // Accept uploads the crop and then finishes the cropper, so waiting for isFinishing also
        // waits for the upload.
        waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // Back on the details screen, as the system returns to it: the result, then the resume.
        shown.pause();
        shadowOf(details).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        shown.resume();
        settle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.imgUserBack).getVisibility());
        // The server's own record must hold a picture, and the app's cached G.user must match it.
        String picture = api().getUser(fields()).execute().body().getValue().getPicture();
        assertFalse(picture.isEmpty());
        assertEquals(picture, G.user.getPicture());
    }

    @Test
    public void cropperEndsAFailingUpload() throws Exception {
        signedIn("Reza", "09121800001");
        // Three bytes are not an image. The size hint that follows is what lets the cropper decode
        // this file and show it.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        ShadowBitmapFactory.provideWidthAndHeightHints(photo.getPath(), 300, 200);
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class,
                new Intent().putExtra("EXTRAS_FOLDER_ID", "0").putExtra("EXTRAS_PHOTO_PATH", photo.getPath())).setup().get();
        com.theartofdev.edmodo.cropper.CropImageView crop = cropper.findViewById(R.id.cropImageView);
        waitFor(() -> crop.getDrawable() != null);
        // The server error is set only after the image is shown, so only the upload meets it.
        serverError();
        cropper.findViewById(R.id.fabAccept).performClick();
        // The upload is tried again once, then the dialog closes.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void contactHandsItsIntentsToTheSystem() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // With no dialer, the phone card says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        contact.findViewById(R.id.cardPhone).performClick();
        assertEquals(contact.getString(R.string.msg_dont_exist_dialer), ShadowToast.getTextOfLatestToast());
        // Turned off again, so the remaining intents are simply recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        contact.findViewById(R.id.cardPhone).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from its own click.
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        contact.findViewById(R.id.cardEmail).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        contact.findViewById(R.id.cardAddress).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void sharedPhotosAreUploadedToANewFolder() throws Exception {
        signedIn("Nima", "09121900000");
        // One folder already exists, so the folder picker starts with a single entry; a count of
        // two later shows that the new folder arrived.
        createFolder("Existing");
        ArrayList<Uri> shared = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The last byte differs for each file, so the two shared files are not identical.
                out.write(new byte[]{1, 2, 3, (byte) i});
            }
            shared.add(Uri.fromFile(file));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        // The manifest must route a multiple-image send to SelectPhotosActivity.
        assertEquals(SelectPhotosActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        SelectPhotosActivity receive = Robolectric.buildActivity(SelectPhotosActivity.class, send).setup().get();

        // Started with a share intent, the screen opens a folder-picker dialog at once.
        Dialog pickFolder = ShadowDialog.getLatestDialog();
        RecyclerView folders = pickFolder.findViewById(R.id.recyclerView);
        waitFor(() -> folders.getAdapter().getItemCount() == 1);
        pickFolder.findViewById(R.id.btnCreateFolder).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        ((CustomTextInputLayout) create.findViewById(R.id.ctilName)).setText("Shared");
        create.findViewById(R.id.btnAccept).performClick();
        // The new folder is expected at position 0, and that is the row tapped next.
        waitFor(() -> folders.getAdapter().getItemCount() == 2 && folders.findViewHolderForAdapterPosition(0) != null);

        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a folder sends the shared files and then finishes the screen.
        waitFor(receive::isFinishing);
        // A search by name finds the new folder, and both shared photos must be in it.
        Folder sharedFolder = api().getAllAlbum(fields("searchText", "Shared")).execute().body().getValue().get(0);
        assertEquals(2, sharedFolder.getImagesCount());
    }
}
