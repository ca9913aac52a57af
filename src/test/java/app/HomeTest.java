/*
 * Drives the folder list screen against the test backend: folders are made through the API,
 * HomeActivity is built, and its RecyclerView is polled with waitFor until the adapter reaches the
 * expected count. The first test follows one list through paging, search, pull-to-refresh and
 * opening a folder, so each step starts from the state the previous one left. The second test
 * checks two things: a refresh on an account with no folders stops the spinner, and the push
 * receiver exists only while a screen is resumed and online.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.FeedActivity;
import activities.HomeActivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import me.axbox.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends TestBase {

    @Test
    public void foldersPageSearchRefreshAndOpen() throws Exception {
        signedIn("Home", "09123333333");
        for (int i = 1; i <= 11; i++)
            createFolder("Folder " + i);
        // Made last, so it is expected at the top: the list is newest first, with twelve folders
        // in all.
        createFolder("Trip to the sea");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Ten of the twelve folders show, because the first page holds ten.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Trip to the sea", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtName)).getText());

        // Scrolling near the end loads the next page, and the end of the list loads nothing more.
        int[] inserted = lastInsert(list);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // The insert starts at position 10 and adds 2, the 12 - 10 folders left for the second
        // page.
        assertArrayEquals(new int[]{10, 2}, inserted);
        // Scrolling to the last item must not ask for a third page, so the count stays 12.
        list.scrollToPosition(11);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        EditText search = home.findViewById(R.id.edtSearch);
        search.setText("trip");
        // The match ignores case: "trip" finds only "Trip to the sea".
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setText("no such folder");
        settle();
        assertEquals(0, list.getChildCount());
        // Clearing the search reloads from the first page, so the count drops back to 10 instead
        // of the 12 shown before the search.
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        createFolder("Newest");
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtName)).getText().equals("Newest"));

        // Clicking a row opens FeedActivity for that folder, and its title shows the folder's
        // name.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        FeedActivity feed = next(FeedActivity.class);
        assertEquals("Newest", ((TextView) feed.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void emptyRefreshEndsAndPushesReachOnlyTheShownScreen() throws Exception {
        signedIn("Empty", "09123333334");
        // The broadcast manager outlives each test's app: start with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        settle();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        // The spinner is turned on by hand, so the assertion below shows the refresh turned it off
        // even with nothing to load.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        settle();
        assertFalse(refresh.isRefreshing());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so after the
        // second pause the receiver registered on resume must be gone, with nothing left over from
        // the first cycle.
        controller.pause().resume().pause();
        assertFalse(broadcasts.sendBroadcast(new Intent("pushNotification")));
        controller.resume();
        // Once resumed, the screen has a receiver for the action, so the send reports a match.
        assertTrue(broadcasts.sendBroadcast(new Intent("pushNotification").putExtra("message", "Hello")));
        settle();
        controller.pause();

        // Offline at start no receiver is made, and a push finds none.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The earlier screen was paused just above, so any match here could only come from this
        // new screen.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(broadcasts.sendBroadcast(new Intent("pushNotification")));
    }
}
