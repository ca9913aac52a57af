/*
 * Subclasses supply onLoadMore, and this class decides when to call it from the layout manager's
 * item count and last visible position on every scroll event. The loading flag is the gate. It
 * starts as true, so the first events only wait for the initial page to arrive, and it clears once
 * the count rises above the recorded total.
 */
package listeners;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the last visible item comes within VISIBLE_THRESHOLD rows of the
 * end. After a request nothing more is asked until the list has grown, so an empty page ends the
 * paging until resetState.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private final LinearLayoutManager layoutManager;
    private final int visibleThreshold;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A grid's threshold counts rows, so it is one row of spans per row.
        this.visibleThreshold = layoutManager instanceof GridLayoutManager
                ? VISIBLE_THRESHOLD * ((GridLayoutManager) layoutManager).getSpanCount() : VISIBLE_THRESHOLD;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (totalItemCount < previousTotalItemCount) {
            // The list was emptied or replaced: start again from the first page.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list keeps waiting for its first page, while a list that shrank but is
            // not empty may ask for more at once.
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example with a threshold of 5 and 20 items: when the last visible position reaches 16,
        // 16 + 5 > 20, so page 1 is asked for with totalItemsCount 20.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    /**
     * Returns the count last recorded, which lags behind the adapter until the next scroll event.
     */
    public int getTotalItemsCount() {
        return previousTotalItemCount;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
