/*
 * Exercises the photo feed of one folder: paging, liking, choosing a cover, deleting, downloading
 * and sharing, and then the refusal a member gets on delete. Private helpers read a folder or a
 * photo straight from the server, open FeedActivity on a freshly fetched folder, reach a view
 * inside a bound row, and fire an item of the latest popup menu. The feed works from the global
 * G.photos and G.currentFolder, so openFeed resets both before each launch. Each change on the
 * server is confirmed by polling the server with waitFor, not by reading the screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.FeedActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import application.AppConfig;

import application.G;

import controllers.CustomActionBar;

import java.io.File;

import me.axbox.app.R;

import models.Folder;
import models.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends TestBase {

    /**
     * Reads the folder fresh from the server by its guid, so checks see the stored state and not
     * the app's copy.
     */
    private Folder details(String guid) throws Exception {
        return api().getAlbumDetails(fields("guid", guid)).execute().body().getValue();
    }

    private Photo photo(String id) throws Exception {
        // photoEntity takes a ready-made relative URL, with the photo id and the auth id in its
        // query string.
        return api().photoEntity("PhotoEntity?id=" + id + "&AUTHID=" + AppConfig.getAuthId()).execute().body().getValue();
    }

    private FeedActivity openFeed(Folder folder) throws Exception {
        // Cleared so the feed starts from its first page and does not append to photos left by an
        // earlier test.
        G.photos.clear();
        G.currentFolder = details(folder.getId());
        return Robolectric.buildActivity(FeedActivity.class,
                new Intent().putExtra("EXTRAS_FOLDER", G.currentFolder)).setup().get();
    }

    private static View item(RecyclerView list, int position, int id) {
        // Throws NullPointerException when the row at that position has no view holder, so callers
        // wait or scroll first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the latest popup's click listener with the item directly, as a tap on that menu
        // entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void feedPagesLikesSetsCoverDeletesDownloadsAndShares() throws Exception {
        signedIn("Owner", "09128000000");
        Folder folder = createFolder("Album");
        upload(folder.getId(), 12);
        FeedActivity feed = openFeed(folder);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        // Twelve photos were uploaded, and the first page holds ten.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        NestedScrollView scroll = feed.findViewById(R.id.scrollView);
        // The end asked for offline, or answered by a failing server, is asked for again.
        ConnectivityManager connectivity = (ConnectivityManager) feed.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline, so the scroll to the end finds no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scroll.scrollTo(0, 100000);
        // The network is restored before the next attempt, which meets a server error and then has
        // to be retried.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        scrollToEndThroughAServerError(scroll);
        // The last two photos arrive only after both failed attempts.
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        String first = G.photos.get(0).getId();
        // The photo takes the row's width.
        assertEquals(list.getWidth(), item(list, 0, R.id.imgPhoto).getWidth());
        ((CheckBox) item(list, 0, R.id.chkLike)).setChecked(true);
        waitFor(() -> photo(first).getLikesCount() == 1);
        // A row bound to another photo sends nothing for either.
        list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        settle();
        assertEquals(1, photo(first).getLikesCount());
        // Bound back to the first photo before unchecking, so the unlike is sent for that photo.
        list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        ((CheckBox) item(list, 0, R.id.chkLike)).setChecked(false);
        waitFor(() -> photo(first).getLikesCount() == 0);
        // The feed then reads the photo back; that ends before the next action.
        settle();

        item(list, 0, R.id.btnMenu).performClick();
        menu(R.id.menu_edit_cover);
        // The cover URL ends with the chosen photo's id as its last query value.
        waitFor(() -> details(folder.getId()).getCoverUrl().endsWith("id=" + first));

        item(list, 1, R.id.btnMenu).performClick();
        menu(R.id.menu_delete);
        clickInDialog(R.id.btnAccept);
        // Twelve photos minus the deleted one.
        waitFor(() -> details(folder.getId()).getImagesCount() == 11);
        // A delete that failed is not sent again with the next one.
        serverError();
        item(list, 1, R.id.btnMenu).performClick();
        menu(R.id.menu_delete);
        clickInDialog(R.id.btnAccept);
        settle();
        // Points the app back at the test backend, so the following delete reaches it.
        System.setProperty("axbox.server", backend.url());
        item(list, 2, R.id.btnMenu).performClick();
        menu(R.id.menu_delete);
        clickInDialog(R.id.btnAccept);
        // Waits for at most ten and then settles. A failed delete sent again would leave nine
        // instead of ten.
        waitFor(() -> details(folder.getId()).getImagesCount() <= 10);
        settle();
        assertEquals(10, details(folder.getId()).getImagesCount());
        // The list drops the deleted rows as well.
        assertEquals(10, list.getAdapter().getItemCount());

        // Granted in advance, so the download asks for no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        item(list, 0, R.id.btnDownload).performClick();
        // The download is saved in G.DIR_IMAGES under the photo's own name.
        File saved = new File(G.DIR_IMAGES, G.photos.get(0).getName());
        waitFor(saved::exists);
        waitFor(() -> item(list, 0, R.id.imgTick).getVisibility() == View.VISIBLE);

        // The share button is a static view held by CustomActionBar.
        CustomActionBar.btnShare.performClick();
        menu(R.id.menu_share_link);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and its text must contain the folder's invite link.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(G.currentFolder.getInviteUrl()));
    }

    @Test
    public void aMemberMayNotDeleteAnothersPhoto() throws Exception {
        signedIn("Owner", "09128100000");
        Folder folder = createFolder("Album");
        upload(folder.getId(), 1);
        signedIn("Member", "09128100001");
        // The guid the member joins with is the last path segment of the invite link.
        api().addMemberByGuid(fields("guid", folder.getInviteUrl().substring(folder.getInviteUrl().lastIndexOf('/') + 1))).execute();
        FeedActivity feed = openFeed(folder);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        item(list, 0, R.id.btnMenu).performClick();
        menu(R.id.menu_delete);
        // The app refuses the delete itself and shows a warning toast.
        assertEquals(feed.getString(R.string.msg_warning_access_delete_photo), ShadowToast.getTextOfLatestToast());

        // The server refuses it too.
        assertEquals(0, api().deletePhotos("albums/deletePhotos?AUTHID=" + AppConfig.getAuthId(),
                java.util.Collections.singletonList(Integer.parseInt(G.photos.get(0).getId()))).execute().body().getStatus());
        // The folder still has one photo after the member's direct request.
        assertTrue(details(folder.getId()).getImagesCount() == 1);
    }
}
