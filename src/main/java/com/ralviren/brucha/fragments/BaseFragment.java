/*
 * Holds the options menu and activity title that the app's screens share. onCreateOptionsMenu
 * stores the menu that updateOptionsMenu rebuilds, and a selected item is matched by its title
 * against Resources strings to open the settings or profile dialog. onResume registers a
 * full-screen instance as the current fragment of its FragmentActivity. The activity-facing
 * helpers cast to FragmentActivity, so the host must be one.
 */
package com.ralviren.brucha.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.gcm.GcmUiUpdateListener;

/**
 * Base of the app's screens: the title and badges of the activity (left alone once the screen is
 * gone, as answers may come late), the options menu with the settings and profile items that every
 * screen's updateOptionsMenu builds on, and GCM updates while the screen is the current one.
 */
public class BaseFragment extends DialogFragment implements GcmUiUpdateListener {
    /**
     * Null until onCreateOptionsMenu runs, and updateOptionsMenu relies on it being set.
     */
    protected Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        updateOptionsMenu();
    }

    protected void updateOptionsMenu() {
        // Clearing first lets this run again without adding the settings and profile items twice.
        menu.clear();
        menu.add(Resources.settings);
        menu.add(Resources.edit_your_profile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are told apart only by their title text, so any item titled with the same
        // Resources string would open these dialogs too.
        if (item.getTitle().equals(Resources.settings)) {
            new SettingsDialog().show(getFragmentManager(), "settings");
            return true;
        }
        if (item.getTitle().equals(Resources.edit_your_profile)) {
            new ProfileFragment().show(getFragmentManager(), "profile");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment becomes the activity's current one only when it is shown as an embedded
        // screen, not as a dialog.
        if (!getShowsDialog()) {
            ((FragmentActivity) getActivity()).setCurrentFragment(this);
        }
    }

    @Override
    public void onUpdate() {
    }

    public void setTitle(String title) {
        if (getActivity() != null) ((FragmentActivity) getActivity()).setTitle(title);
    }

    public void setTitle(String title, boolean titleIsWelcome) {
        if (getActivity() != null) ((FragmentActivity) getActivity()).setTitle(title, titleIsWelcome);
    }

    public void setTitle(String title, boolean titleIsWelcome, String chat, String userId) {
        if (getActivity() != null) ((FragmentActivity) getActivity()).setTitle(title, titleIsWelcome, chat, userId);
    }

    public void setMessagesCount(String count) {
        if (getActivity() != null) ((FragmentActivity) getActivity()).setMessagesCount(count);
    }

    public void setFollowersCount(String count) {
        if (getActivity() != null) ((FragmentActivity) getActivity()).setFollowersCount(count);
    }

    public FragmentManager getBaseFragmentManager() {
        return getFragmentManager();
    }

    /**
     * When the fragment has no activity the runnable is dropped, not queued.
     */
    public void runOnUI(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
