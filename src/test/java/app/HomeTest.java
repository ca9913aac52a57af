package app;

import static org.junit.Assert.assertEquals;

import activities.FeedActivity;
import activities.HomeActivity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import me.axbox.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends TestBase {

    @Test
    public void foldersPageSearchRefreshAndOpen() throws Exception {
        signedIn("Home", "09123333333");
        for (int i = 1; i <= 11; i++)
            createFolder("Folder " + i);
        createFolder("Trip to the sea");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Trip to the sea", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtName)).getText());

        // Scrolling near the end loads the next page, and the end of the list loads nothing more.
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        EditText search = home.findViewById(R.id.edtSearch);
        search.setText("trip");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        createFolder("Newest");
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtName)).getText().equals("Newest"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        FeedActivity feed = next(FeedActivity.class);
        assertEquals("Newest", ((TextView) feed.findViewById(R.id.txtName)).getText().toString());
    }
}
