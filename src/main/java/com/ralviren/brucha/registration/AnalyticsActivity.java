package com.ralviren.brucha.registration;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.ralviren.analytics.ICanBeTracked;

/**
 * An activity that reports each time it is shown as a screen view.
 */
public class AnalyticsActivity extends AppCompatActivity implements ICanBeTracked {

    @Override
    protected void onStart() {
        super.onStart();
        // Sent from onStart, so each return from the background counts as a new view.
        CurrentApplication.getTracker().sendViewed(this);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
