/*
 * Tests picking device pictures in SelectPhotosActivity and uploading them to a Backend folder.
 * pick opens the picker for a folder, clicks the given grid positions and accepts. The first test
 * starts from an empty folder's feed, then checks the server's image count and, after the feed
 * resumes, its list and details text. The second test has the owner close the folder to uploads
 * and another account join through its invite link. That member's upload is refused and shown in
 * the dialog; after that, a stale auth id sends the app to sign-in.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.FeedActivity;
import activities.SelectPhotosActivity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import application.AppConfig;
import application.G;


import me.axbox.app.R;

import models.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends TestBase {

    private SelectPhotosActivity pick(Folder folder, int... positions) throws Exception {
        G.currentFolder = folder;
        SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class,
                new Intent().putExtra("EXTRAS_FOLDER_ID", folder.getId())).setup().get();
        RecyclerView grid = select.findViewById(R.id.recyclerView);
        for (int position : positions) {
            // Grid items are bound only after the pictures load, so the test waits for the view
            // holder before clicking it.
            waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            // Lets the click's handling finish before the item's alpha is read.
            settle();
            // A picked picture stays marked.
            assertEquals(0.5f, grid.findViewHolderForAdapterPosition(position).itemView.getAlpha(), 0f);
        }
        select.findViewById(R.id.btnAccept).performClick();
        return select;
    }

    @Test
    public void pickedPhotosAreUploadedToTheFolder() throws Exception {
        signedIn("Owner", "09121200000");
        Folder folder = createFolder("Album");
        devicePictures(3);
        // From the feed of the new, empty folder.
        G.photos.clear();
        G.currentFolder = folder;
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class,
                new Intent().putExtra("EXTRAS_FOLDER", folder)).setup();
        // The empty-list view shows the feed has loaded the folder before any picture is picked.
        waitFor(() -> feed.get().findViewById(R.id.layEmptyList).getVisibility() == View.VISIBLE);
        SelectPhotosActivity select = pick(folder, 0, 2);
        // The test treats the picker finishing as the end of the upload, and only then reads the
        // server's count.
        waitFor(select::isFinishing);
        // Two, because positions 0 and 2 of the three device pictures were picked.
        assertEquals(2, api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue().getImagesCount());

        // Back on the feed, the photos and their count show.
        feed.pause().resume();
        RecyclerView list = feed.get().findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Looks for the count between a dash and a space, as in "- 2 ", inside the details text.
        assertTrue(((TextView) feed.get().findViewById(R.id.txtDetails)).getText().toString().contains("- 2 "));
    }

    @Test
    public void aRefusedUploadIsShownInTheDialog() throws Exception {
        signedIn("Owner", "09121300000");
        Folder folder = createFolder("Closed");
        // Only the owner may still upload to this folder; the member who joins below is refused.
        api().allowUpload(fields("guid", folder.getId(), "status", "false")).execute();
        signedIn("Member", "09121300001");
        // The join guid is the last path segment of the invite URL; a URL ending in /grouplink/abc
        // gives abc.
        api().addMemberByGuid(fields("guid", folder.getInviteUrl().substring(folder.getInviteUrl().lastIndexOf('/') + 1))).execute();
        devicePictures(1);
        // The folder as the member sees it, read from albums/details with the member's auth id
        // rather than from the owner's copy.
        SelectPhotosActivity select = pick(api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue(), 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ImageView status = ShadowDialog.getLatestDialog().findViewById(R.id.imgStatus);
        waitFor(() -> status.getVisibility() == android.view.View.VISIBLE);
        // The refusal stored nothing, so the folder is still empty.
        assertEquals(0, api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue().getImagesCount());

        // A stale auth id: the upload answers 400 and the app goes back to sign-in.
        AppConfig.setAuthId("stale");
        select.findViewById(R.id.btnAccept).performClick();
        next(activities.SignInActivity.class);
    }
}
