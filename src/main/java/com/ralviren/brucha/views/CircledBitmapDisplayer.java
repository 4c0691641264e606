/*
 * Wraps one of Universal Image Loader's displayers, chosen by the constructor, and hands every
 * display call to it unchanged.
 */
package com.ralviren.brucha.views;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows an avatar cut to a circle, or, given a margin and a corner radius, with rounded corners.
 */
public class CircledBitmapDisplayer implements BitmapDisplayer {
    private final BitmapDisplayer displayer;

    public CircledBitmapDisplayer() {
        // With no arguments, the bitmap is shown cropped to a circle.
        displayer = new CircleBitmapDisplayer();
    }

    public CircledBitmapDisplayer(int margin, int cornerRadius) {
        // The arguments are swapped on purpose, because RoundedBitmapDisplayer takes the corner
        // radius first and the margin second.
        displayer = new RoundedBitmapDisplayer(cornerRadius, margin);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        displayer.display(bitmap, imageAware, loadedFrom);
    }
}
