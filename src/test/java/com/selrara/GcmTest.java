/*
 * Tests push messaging end to end. The first test swaps in a Play Services check that reports
 * success and waits until the app stores a registration id in the "FragmentActivity" preferences.
 * It then opens a chat with user 1001, has the server send that user's message to this device,
 * pulls the queued push for the token over HTTP and rebroadcasts it as a GCMService receive
 * intent. It checks that the text appears and that the posted notification's intent reopens the
 * same chat. The second test runs without the shadow and expects an error dialog and no stored id.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.gamainmodule.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.GCMService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

public class GcmTest extends AppTest {
	/** Plays a device with Google Play Services. */
	@Implements(GooglePlayServicesUtil.class)
	public static class ShadowPlayServices {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void pushUpdatesTheChatAndItsNotificationOpensIt() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		final SharedPreferences prefs = activity.getSharedPreferences("FragmentActivity", Context.MODE_PRIVATE);
		// Registration finishes off the test thread, so the test polls until the id is non-empty;
		// that id is the token used to pull pushes below.
		waitFor(new Condition() {
			public boolean met() {
				return !prefs.getString("registration_id", "").isEmpty();
			}
		});
		assertEquals(1, prefs.getInt("appVersion", 0));
		final String token = prefs.getString("registration_id", "");
		Bundle chat = new Bundle();
		chat.putString("userId", "1001");
		chat.putString("name", "Anna");
		// Opens the conversation with user 1001, then drains the main looper so the chat's pending
		// UI work is done before the push arrives.
		activity.loadInfoUser("1001", chat);
		ShadowLooper.idleMainLooper();

		// Anna writes; the host delivers the push that the server queued for this device's token.
		final JSONArray[] pushes = new JSONArray[1];
		waitFor(new Condition() {
			public boolean met() throws Exception {
				// The send and the pull are retried together on each poll until the pull returns a
				// non-empty JSON array, so a slow poll may send the message more than once.
				post("SendGCM", "device_id=501001&receiver_id=" + FrameTest.me() + "&text=hi there");
				// The "\A" delimiter matches only at the start of input, so next() returns the
				// whole response body, which is parsed as a JSON array of pushes.
				pushes[0] = new JSONArray(new Scanner(new URL("http://127.0.0.1:8765/gcm/pull?token=" + token).openStream(), "UTF-8").useDelimiter("\\A").next());
				return pushes[0].length() > 0;
			}
		});
		JSONObject push = pushes[0].getJSONObject(0);
		// Each field of the first push becomes a string extra, the form in which a push's data
		// reaches the receiver.
		Intent receive = new Intent(GCMService.RECEIVE_ACTION);
		for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
			String key = keys.next();
			receive.putExtra(key, push.getString(key));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(receive);
		waitFor(new Condition() {
			public boolean met() {
				return CameraTest.showsText(activity.getWindow().getDecorView(), "hi there");
			}
		});

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is used; its content PendingIntent's saved intent must
		// carry a "push" bundle whose receiver_id is the sender, 1001.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("1001", open.getBundleExtra("push").getString("receiver_id"));
		// A fresh activity launched from that intent must put a ChatFragment in main_frame whose
		// "name" argument matches the bundle given to loadInfoUser.
		final PlaceboSelraRaFragmentActivity opened = Robolectric.buildActivity(PlaceboSelraRaFragmentActivity.class, launch(open)).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				return opened.getFragmentManager().findFragmentById(R.id.main_frame) instanceof ChatFragment;
			}
		});
		assertEquals("Anna", opened.getFragmentManager().findFragmentById(R.id.main_frame).getArguments().getString("name"));
	}

	@Test
	public void withoutPlayServicesTheirErrorDialogShows() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		boolean errorDialog = false;
		// This test does not install ShadowPlayServices; any shown AlertDialog counts as the Play
		// Services error dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.AlertDialog) errorDialog = true;
		}
		assertTrue(errorDialog);
		// Without Play Services, no registration id may be stored.
		assertTrue(activity.getSharedPreferences("FragmentActivity", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
	}
}
