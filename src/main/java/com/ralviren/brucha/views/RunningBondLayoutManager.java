package com.ralviren.brucha.views;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * A vertical grid laid like bricks: every other column starts half a row lower.
 */
public class RunningBondLayoutManager extends StaggeredGridLayoutManager {
    public RunningBondLayoutManager(int spanCount) {
        super(spanCount, VERTICAL);
    }

    @Override
    public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        // Only odd spans move, by half the child's own height. For example, a 200 px child in span
        // 1 is laid 100 px lower.
        int shift = params.getSpanIndex() % 2 == 1 ? (bottom - top) / 2 : 0;
        super.layoutDecoratedWithMargins(child, left, top + shift, right, bottom + shift);
    }
}
