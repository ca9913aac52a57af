package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.SelectPhotosActivity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import application.AppConfig;
import application.G;


import me.axbox.app.R;

import models.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends TestBase {

    private SelectPhotosActivity pick(Folder folder, int... positions) throws Exception {
        G.currentFolder = folder;
        SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class,
                new Intent().putExtra("EXTRAS_FOLDER_ID", folder.getId())).setup().get();
        RecyclerView grid = select.findViewById(R.id.recyclerView);
        for (int position : positions) {
            waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        select.findViewById(R.id.btnAccept).performClick();
        return select;
    }

    @Test
    public void pickedPhotosAreUploadedToTheFolder() throws Exception {
        signedIn("Owner", "09121200000");
        Folder folder = createFolder("Album");
        devicePictures(3);
        G.photos.clear();
        G.maxSelectImageSize = 99;
        SelectPhotosActivity select = pick(folder, 0, 2);
        waitFor(select::isFinishing);
        assertEquals(2, G.photos.size());
        assertTrue(G.isFolderChanged);
        assertEquals(2, api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue().getImagesCount());
    }

    @Test
    public void aRefusedUploadIsShownInTheDialog() throws Exception {
        signedIn("Owner", "09121300000");
        Folder folder = createFolder("Closed");
        api().allowUpload(fields("guid", folder.getId(), "status", "false")).execute();
        signedIn("Member", "09121300001");
        api().addMemberByGuid(fields("guid", folder.getInviteUrl().substring(folder.getInviteUrl().lastIndexOf('/') + 1))).execute();
        devicePictures(1);
        SelectPhotosActivity select = pick(api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue(), 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ImageView status = ShadowDialog.getLatestDialog().findViewById(R.id.imgStatus);
        waitFor(() -> status.getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, api().getAlbumDetails(fields("guid", folder.getId())).execute().body().getValue().getImagesCount());

        // A stale auth id: the upload answers 400 and the app goes back to sign-in.
        AppConfig.setAuthId("stale");
        select.findViewById(R.id.btnAccept).performClick();
        next(activities.SignInActivity.class);
    }
}
