package com.ralviren.brucha.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A horizontal strip of photos that asks its LoadingListener for the next page when its end is
 * shown. It asks once, then waits until setLoading(false) says that a next page may follow.
 */
public class Gallery extends RecyclerView {

    public interface LoadingListener {
        void loadMoreItems(int position);
    }

    private LoadingListener loadingListener;
    /**
     * This starts as true, so no page is asked for until setLoading(false) is first called.
     */
    private boolean loading = true;

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int count = layoutManager.getItemCount();
                // count > 0 is needed because an empty list reports -1 as its last visible
                // position, and that equals count - 1 when count is 0.
                if (!loading && loadingListener != null && count > 0 && layoutManager.findLastVisibleItemPosition() == count - 1) {
                    // This is set before the call, so scroll events while the listener works do
                    // not ask a second time.
                    loading = true;
                    // The count is where the next page starts: with 20 items shown, it asks from
                    // position 20.
                    loadingListener.loadMoreItems(count);
                }
            }
        });
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
