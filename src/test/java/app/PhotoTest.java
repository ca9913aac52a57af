/*
 * Checks the photo screens: comments, likes, the single photo view and folder notifications. Each
 * test starts from folderWithPhoto, which signs in an owner, makes a folder with one uploaded
 * photo, and fills G the way the feed would, since the activities read the current folder and
 * photo list from G. Comments and likes are added through the API first. The screens are then
 * driven, and both the server's view, read through getAlbumDetails and PhotoEntity, and the
 * in-memory copies in G.photos are checked.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.CommentsActivity;
import activities.FeedActivity;
import activities.FolderNotificationsActivity;
import activities.LikesActivity;
import activities.ProfileActivity;
import activities.SinglePhotoActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import application.AppConfig;
import application.G;

import java.io.File;

import me.axbox.app.R;

import models.Folder;
import models.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

public class PhotoTest extends TestBase {

    /**
     * Set by folderWithPhoto and read by details and photo, so every test calls folderWithPhoto
     * first.
     */
    private Folder folder;
    private Photo photo;

    private Folder details() throws Exception {
        return api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue();
    }

    /**
     * Fetches the photo again by id with the current auth id, so its like and comment counts are
     * the server's, unlike the copy kept in the photo field.
     */
    private Photo photo() throws Exception {
        return api().photoEntity("PhotoEntity?id=" + photo.getId() + "&AUTHID=" + AppConfig.getAuthId()).execute().body().getValue();
    }

    /** The owner's folder with one photo; G holds them as the feed leaves them. */
    private void folderWithPhoto() throws Exception {
        signedIn("Owner", "09129500000");
        folder = createFolder("Album");
        upload(folder.getId(), 1);
        G.currentFolder = details();
        // Cleared before filling, so G.photos holds only this folder's first page, read from
        // lastPhotoId 0.
        G.photos.clear();
        G.photos.addAll(api().getPhotos(fields("guid", folder.getId(), "lastPhotoId", "0")).execute().body().getValue());
        G.currentPhotoPosition = 0;
        // The one uploaded photo is at index 0 of that page.
        photo = G.photos.get(0);
    }

    @Test
    public void commentsPageAndArePostedAndDeleted() throws Exception {
        folderWithPhoto();
        // Eleven comments, one more than a page of ten, so the comments list needs a second page.
        for (int i = 1; i <= 11; i++)
            api().postComment(fields("photoId", photo.getId(), "body", "comment " + i)).execute();
        // Opened from the feed's "view all" button, as a user does.
        G.photos.clear();
        // The feed gets the folder through the EXTRAS_FOLDER extra and loads its own photos into
        // an emptied G.photos.
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, new Intent().putExtra("EXTRAS_FOLDER", G.currentFolder)).setup().get();
        RecyclerView rows = feed.findViewById(R.id.recyclerView);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        TextView viewAll = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnShowComments);
        viewAll.performClick();
        CommentsActivity comments = next(CommentsActivity.class);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        // The second page adds the eleventh comment.
        waitFor(() -> list.getAdapter().getItemCount() == 11);

        EditText input = comments.findViewById(R.id.edtComment);
        // Spaces only: the send must be skipped, which the unchanged count of 11 below shows.
        input.setText("   ");
        comments.findViewById(R.id.btnSendComment).performClick();
        settle();
        assertEquals(11, photo().getCommentsCount());

        input.setText("Lovely");
        comments.findViewById(R.id.btnSendComment).performClick();
        // After a post the list is read again from its first page.
        waitFor(() -> photo().getCommentsCount() == 12 && list.getAdapter().getItemCount() == 10);
        // The feed's copy of the photo, the first one, is read back with its new count.
        waitFor(() -> G.photos.get(0).getCommentsCount() == 12);

        // A comment is deleted at the end of the first page, where a further page is asked for too.
        list.scrollToPosition(9);
        waitFor(() -> list.findViewHolderForAdapterPosition(9) != null);
        settle();
        // Row 9 is the tenth and last row of the first page.
        list.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.btnDelete).performClick();
        clickInDialog(R.id.btnAccept);
        // The photo is read back after the delete; back in the feed, it shows the server's count.
        waitFor(() -> photo().getCommentsCount() == 11 && G.photos.get(0).getCommentsCount() == 11);
        comments.onBackPressed();
        // The result is handed to the feed by hand: the intent it started for a result is taken
        // from the shadow's queue and answered with RESULT_OK.
        shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        settle();
        viewAll = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnShowComments);
        // The label comes from the photo's count after the delete: 12 - 1 = 11.
        assertEquals("View all 11 comments", viewAll.getText().toString());
    }

    @Test
    public void singlePhotoAsksAgainForACommentPageThatFailed() throws Exception {
        folderWithPhoto();
        for (int i = 1; i <= 11; i++)
            api().postComment(fields("photoId", photo.getId(), "body", "comment " + i)).execute();
        // The photo is passed through EXTRAS_PHOTO and read fresh from the server, so its counts
        // are current.
        SinglePhotoActivity single = Robolectric.buildActivity(SinglePhotoActivity.class, new Intent().putExtra("EXTRAS_PHOTO", photo())).setup().get();
        RecyclerView list = single.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        settle();
        // The first request for the next page fails; the count reaching 11 shows the same page was
        // asked for again instead of being skipped.
        scrollToEndThroughAServerError(single.findViewById(R.id.scrollView));
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void likesListAndProfile() throws Exception {
        folderWithPhoto();
        String owner = AppConfig.getAuthId();
        // The guid after the last slash of the invite URL, cut the same way as MembersTest.guidOf.
        String invite = folder.getInviteUrl().substring(folder.getInviteUrl().lastIndexOf('/') + 1);
        for (String name : new String[]{"Ana", "Bita"}) {
            // Distinct numbers built from the name length: Ana gives 09129600003 and Bita gives
            // 09129600004.
            signedIn(name, "0912960000" + name.length());
            api().addMemberByGuid(fields("guid", invite)).execute();
            // Each account joins the folder first, then sets its like with status true.
            api().getLike(fields("photoId", photo.getId(), "status", "true")).execute();
        }
        // The likes list is opened as the owner.
        AppConfig.setAuthId(owner);
        LikesActivity likes = Robolectric.buildActivity(LikesActivity.class, new Intent().putExtra("EXTRAS_PHOTO", photo())).setup().get();
        RecyclerView list = likes.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Position 1 is Bita, the second account to like, as the profile name check below expects.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgUser).performClick();
        ProfileActivity profile = next(ProfileActivity.class);
        waitFor(() -> ((TextView) profile.findViewById(R.id.txtName)).getText().toString().startsWith("Bita"));
        // Bita has liked one photo, so the count text starts with 1 and a space, which rules out
        // 10 or 11.
        assertTrue(((TextView) profile.findViewById(R.id.txtLikesCount)).getText().toString().startsWith("1 "));
    }

    @Test
    public void notificationsOpenASinglePhotoThatIsLikedCommentedCoveredAndDownloaded() throws Exception {
        folderWithPhoto();
        // Opened after a change in the feed, each event is listed once.
        G.isFolderChanged = true;
        FolderNotificationsActivity notes = Robolectric.buildActivity(FolderNotificationsActivity.class).setup().get();
        RecyclerView list = notes.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        settle();
        // Checked again after settle, so a second load adding duplicate rows would show here.
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the photo added, then the folder made.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPhoto).performClick();
        SinglePhotoActivity single = next(SinglePhotoActivity.class);

        ((CheckBox) single.findViewById(R.id.chkLike)).setChecked(true);
        // Checking the box sends the like, and the server count goes from 0 to 1.
        waitFor(() -> photo().getLikesCount() == 1);
        settle();

        ((EditText) single.findViewById(R.id.edtComment)).setText("First!");
        single.findViewById(R.id.btnSendComment).performClick();
        waitFor(() -> photo().getCommentsCount() == 1);
        settle();

        single.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_edit_cover));
        // Once the photo is set as cover, the folder's cover URL ends with id= followed by this
        // photo's id.
        waitFor(() -> details().getCoverUrl().endsWith("id=" + photo.getId()));
        settle();

        // Storage and network permissions are granted before the press, so the download runs with
        // them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        single.findViewById(R.id.btnDownload).performClick();
        // The file is named after the photo and written under G.DIR_IMAGES.
        waitFor(() -> new File(G.DIR_IMAGES, photo.getName()).exists());
    }
}
