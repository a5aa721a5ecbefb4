/*
 * Triggers paging for a RecyclerView list: on each downward scroll it checks whether the last
 * visible row is within the final two items, and calls onLoadMore when the subclass reports more
 * data and no load in progress. An adapter data observer, registered on the first downward scroll,
 * saves the item count from before each data change. A load is allowed only while that saved count
 * differs from the current count. Only LinearLayoutManager lists are handled; other layout
 * managers just log an error.
 */
package com.renrorel.german.widget;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrorel.german.utils.AppUtilsKt;

public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {

    /**
     * Adapter the observer is registered on; it stays null until the first downward scroll with an
     * adapter attached, so registration happens only once.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Item count as last read from the layout manager in onScrolled; the observer compares the
     * adapter's new count against it.
     */
    private int itemCount;
    /**
     * Count saved before the latest data change; loading is blocked while it equals itemCount.
     */
    private int previousTotal;
    /**
     * Every data change notification runs the default handler and then updatePreviousTotal.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updatePreviousTotal();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updatePreviousTotal();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updatePreviousTotal();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updatePreviousTotal();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updatePreviousTotal();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            updatePreviousTotal();
        }
    };

    public abstract boolean hasMore();

    public abstract boolean isLoading();

    public abstract void onLoadMore(View view);

    /**
     * Optional hooks for subclasses; handleScrolled runs on every scroll, before the layout
     * manager check.
     */
    public void handleScrollState(int newState) {
    }

    public void handleScrolled(RecyclerView view, int dx, int dy) {
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        handleScrollState(newState);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        handleScrolled(view, dx, dy);
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            itemCount = layoutManager.getItemCount();
            // itemCount is refreshed before this return, so upward scrolls still keep it current
            // for the observer; only dy > 0 can lead to a load.
            if (dy <= 0) {
                return;
            }
            if (adapter == null && view.getAdapter() != null) {
                AppUtilsKt.logErrorDefaultTag("----------registerAdapterDataObserver", false);
                adapter = view.getAdapter();
                adapter.registerAdapterDataObserver(adapterDataObserver);
            }
            // True near the end, e.g. with 20 items a last visible position of 18 gives 18 >= 18.
            boolean loadMore = layoutManager.findLastVisibleItemPosition() >= itemCount - 2;
            // On an empty list both counts are 0, so no load fires even though position -1 passes
            // the check above.
            if (loadMore && hasMore() && !isLoading() && previousTotal != itemCount) {
                onLoadMore(view);
            }
        } else {
            AppUtilsKt.logErrorDefaultTag("OnLoadMoreListener : The OnLoadMoreListener only support LinearLayoutManager", false);
        }
    }

    /**
     * An emptied adapter resets both counts; otherwise a changed count saves the old one, e.g.
     * growing from 20 to 40 leaves previousTotal 20, and the next scroll reads 40, so loading is
     * allowed again.
     */
    private void updatePreviousTotal() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                previousTotal = 0;
                itemCount = 0;
                return;
            }
            if (adapter.getItemCount() != itemCount) {
                previousTotal = itemCount;
            }
        }
    }
}
