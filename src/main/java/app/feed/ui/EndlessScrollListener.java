/*
 * Paged loading for a grid: every scroll reads the layout manager's counts, asks the subclass for
 * the next page once near the end, and holds further requests until the row count grows;
 * resetState starts over at page 0 for a new list.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within a few rows of the end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static final int VISIBLE_THRESHOLD = 5;
    public final GridLayoutManager layoutManager;
    public int currentPage = 0;
    public int previousTotal = 0;
    public boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // A load is over once the list has grown.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // E.g. 20 rows with row 15 last visible: 15+5 >= 20, so page 1 is requested and
        // previousTotal becomes 20. A page that adds no rows leaves loading set.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            previousTotal = totalItemCount;
            loading = true;
            onLoadMore(currentPage);
        }
    }
}
