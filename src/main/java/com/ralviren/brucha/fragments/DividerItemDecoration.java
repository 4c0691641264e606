package com.ralviren.brucha.fragments;

import android.content.Context;

/**
 * The list divider between the rows of a vertical list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    /**
     * Always vertical; a horizontal list needs the support class directly.
     */
    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
