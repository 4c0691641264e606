package com.ralviren.brucha.views;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows an avatar cut to a circle, with an optional stroke of the given colour and width.
 */
public class CircledBitmapDisplayer extends CircleBitmapDisplayer {
    public CircledBitmapDisplayer() {
        super();
    }

    public CircledBitmapDisplayer(int strokeColor, int strokeWidth) {
        super(strokeColor, strokeWidth);
    }
}
