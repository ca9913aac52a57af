/*
 * Covers the photo grid, the full-screen slider opened from it, and the zoom screen, all working
 * from the global G.photos list for G.currentFolder. The grid test builds the gallery step by step
 * so that an insert recorder is on the grid before loading begins. It then drives paging, the
 * slider's like and delete, and a zoom fetch counted by the backend. A delete confirmed in the
 * slider returns RESULT_OK, and the gallery carries it out once that result is delivered. The
 * second test checks that the slider loads the next page only once while its pager moves back and
 * forth at the end.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.android.controller.ActivityController;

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
        // Only created, so lastInsert can watch the grid before start and resume begin loading.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).create();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerView);
        // Records the grid's most recent insert, which is checked once all twelve photos are in.
        int[] inserted = lastInsert(grid);
        GalleryActivity gallery = controller.start().postCreate(null).resume().visible().get();
        // A grid of three asks for the next page while fifteen items are still to come.
        waitFor(() -> grid.getAdapter().getItemCount() == 12);
        // The second page arrives as a single insert of two items at position 10.
        assertArrayEquals(new int[]{10, 2}, inserted);

        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // The photo fills its square cell.
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        // The cell is square, so the photo's height equals the cell's width.
        assertEquals(cell.getWidth(), cell.findViewById(R.id.imgPhoto).getHeight());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sliderIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SliderActivity slider = next(SliderActivity.class);
        ViewPager pager = slider.findViewById(R.id.viewPager);
        // Moved without animation, so the page changes at once.
        pager.setCurrentItem(1, false);
        // The counter is one-based, so position 1 shows as 2.
        waitFor(() -> ((TextView) slider.findViewById(R.id.txtNumber)).getText().toString().startsWith("2 "));

        // A tap on the photo hides its own page's buttons.
        currentPage(pager).findViewById(R.id.imgPhoto).performClick();
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.layButtons).getVisibility());
        currentPage(pager).findViewById(R.id.imgPhoto).performClick();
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
        // The slider's result is handed to the gallery by hand, and an empty intent is enough.
        shadowOf(gallery).receiveResult(sliderIntent, Activity.RESULT_OK, new Intent());
        waitFor(() -> details(folder.getId()).getImagesCount() == 11);

        // The backend counts photo requests, and opening the zoom screen must add exactly one.
        int sent = backend.photosSent;
        Robolectric.buildActivity(ZoomActivity.class, new Intent().putExtra("EXTRAS_PHOTO_ID", Integer.parseInt(G.photos.get(0).getId()))).setup();
        waitFor(() -> backend.photosSent == sent + 1);
    }

    @Test
    public void sliderLoadsEachFurtherPageOnce() throws Exception {
        signedIn("Pager", "09129000001");
        Folder folder = createFolder("Long");
        upload(folder.getId(), 12);
        G.currentFolder = details(folder.getId());
        // The first page, fetched with lastPhotoId 0, fills G.photos before the slider opens on
        // it.
        G.photos.addAll(api().getPhotos(fields("guid", folder.getId(), "lastPhotoId", "0")).execute().body().getValue());
        G.currentPhotoPosition = 0;
        SliderActivity slider = Robolectric.buildActivity(SliderActivity.class).setup().get();
        ViewPager pager = slider.findViewById(R.id.viewPager);
        // Back and forth at the end while the next page is on its way.
        pager.setCurrentItem(9, false);
        pager.setCurrentItem(8, false);
        pager.setCurrentItem(9, false);
        waitFor(() -> G.photos.size() >= 12);
        settle();
        // Exactly twelve, so the next page was added only once.
        assertEquals(12, G.photos.size());
        // The loading indicator is hidden once the page has loaded.
        assertEquals(View.GONE, slider.findViewById(R.id.progressBar).getVisibility());
    }

    /** The page of the pager's current item. */
    private static View currentPage(ViewPager pager) {
        // The current page is the child whose left edge lines up with the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0)
                return child;
        }
        throw new AssertionError("no current page");
    }
}
