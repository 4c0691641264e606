package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.ralviren.brucha.VoteApp;
import com.ralviren.brucha.fragments.HelpFragment;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class FrameTest extends AppTest {
	@Test
	public void eleventhLaunchAsksForARatingAndAStoredCameraSkipsTheHelp() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 10; i++) VoteApp.incrementCount(app);
		SettingsManager.storageCameraSetting(app, SettingsDialog.Camera.CAMERA_FRONT);
		PlaceboSelraRaFragmentActivity activity = start();
		assertEquals(11, VoteApp.getCount(app));
		assertNull(activity.getFragmentManager().findFragmentByTag("Help"));
		AlertDialog rating = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) rating = (AlertDialog) dialog;
		}
		assertEquals(Resources.like_vote, ((TextView) rating.findViewById(android.R.id.message)).getText().toString());
		rating.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(VoteApp.isVote(app));
	}

	@Test
	public void helpShowsWhileTheCameraIsOff() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		HelpFragment help = (HelpFragment) activity.getFragmentManager().findFragmentByTag("Help");
		assertEquals(Resources.webcam_off_informer, ((TextView) help.getView().findViewById(com.gamainmodule.R.id.help_text)).getText().toString());
	}
}
