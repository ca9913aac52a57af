package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import activities.GalleryActivity;
import activities.SliderActivity;
import activities.ZoomActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import application.AppConfig;
import application.G;

import me.axbox.app.R;

import models.Folder;
import models.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GalleryTest extends TestBase {

    private Folder details(String guid) throws Exception {
        return api().getAlbumDetails(fields("guid", guid)).execute().body().getValue();
    }

    private Photo photo(String id) throws Exception {
        return api().photoEntity("PhotoEntity?id=" + id + "&AUTHID=" + AppConfig.getAuthId()).execute().body().getValue();
    }

    @Test
    public void gridSliderLikeDeleteAndZoom() throws Exception {
        signedIn("Owner", "09129000000");
        Folder folder = createFolder("Album");
        upload(folder.getId(), 12);
        G.currentFolder = details(folder.getId());
        G.photos.clear();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // A grid of three asks for the next page while fifteen items are still to come.
        waitFor(() -> grid.getAdapter().getItemCount() == 12);

        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // The photo fills its square cell.
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(cell.getWidth(), cell.findViewById(R.id.imgPhoto).getHeight());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sliderIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SliderActivity slider = next(SliderActivity.class);
        ViewPager pager = slider.findViewById(R.id.viewPager);
        pager.setCurrentItem(1, false);
        waitFor(() -> ((TextView) slider.findViewById(R.id.txtNumber)).getText().toString().startsWith("2 "));

        String second = G.photos.get(1).getId();
        CheckBox like = currentPage(pager).findViewById(R.id.chkLike);
        like.setChecked(true);
        waitFor(() -> photo(second).getLikesCount() == 1);
        settle();

        // Delete: confirmed in the slider, done by the gallery.
        currentPage(pager).findViewById(R.id.btnDelete).performClick();
        clickInDialog(R.id.btnAccept);
        waitFor(slider::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
        shadowOf(gallery).receiveResult(sliderIntent, Activity.RESULT_OK, new Intent());
        waitFor(() -> details(folder.getId()).getImagesCount() == 11);

        int sent = backend.photosSent;
        Robolectric.buildActivity(ZoomActivity.class, new Intent().putExtra("EXTRAS_PHOTO_ID", Integer.parseInt(G.photos.get(0).getId()))).setup();
        waitFor(() -> backend.photosSent == sent + 1);
    }

    /** The page of the pager's current item. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0)
                return child;
        }
        throw new AssertionError("no current page");
    }
}
