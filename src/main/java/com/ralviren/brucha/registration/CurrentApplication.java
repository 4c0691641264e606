package com.ralviren.brucha.registration;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralviren.analytics.Analytics;
import com.ralviren.analytics.ITrackerIdSource;

import java.io.File;

/**
 * Base of the app's Application: names the Resources class of its texts and its tracker key,
 * makes the folder on the card that TTS and the user's own photo use, and sets up the image loader.
 */
public abstract class CurrentApplication extends Application implements ITrackerIdSource {
    public static final String SDCARD_FOLDER_NAME = "brucha";
    private static CurrentApplication instance;
    private static Analytics tracker;

    public abstract Class<? extends Resources> getResourcesClass();

    public static Context getMainApplicationContext() {
        return instance;
    }

    public static synchronized Analytics getTracker() {
        if (tracker == null) tracker = new Analytics(instance);
        return tracker;
    }

    @Override
    public String getGlobalTracker() {
        // Both trackers use the same app key.
        return getAppTracker();
    }

    @Override
    public String getEcomerceTracker() {
        return getAppTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since getMainApplicationContext and getTracker return or use it and see null
        // before this line.
        instance = this;
        Resources.init(this);
        Resources.getInstance();
        // The result of mkdirs is ignored; a folder that already exists is fine.
        new File(Environment.getExternalStorageDirectory(), SDCARD_FOLDER_NAME).mkdirs();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
