/*
 * Exercises the chat screen by placing a ChatFragment straight into main_frame with a hand-built
 * argument bundle. The tests then play the chat partner through post(): the server replacement
 * sends messages, fetches them and starts streams as if from the partner's device. Results are
 * checked in the fragment's views, in the rows GlobalData stores and in the SIP engine's call
 * states. The stream argument to openChat picks what the partner offers: in these tests 0 hides
 * the video switch, 1 gives a camera stream, 2 photos and 3 a video file.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.MenuBuilder;
import com.gamainmodule.R;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.models.Message;
import com.ralviren.brucha.fragments.FragmentDialogConnect;
import com.ralviren.brucha.fragments.ReportFragment;
import com.ralviren.brucha.fragments.UserInfoFragment;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.brucha.voip.SipEngineV2;

import org.junit.Test;
import org.linphone.core.LinphoneCall;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class ChatTest extends AppTest {


	/**
	 * Reads the user id the app registered under at start(); it is only set once the launcher has
	 * finished.
	 */
	static String me() {
		return DeviceInfoSingleton.getInstance().getDeviceInfo().user_id;
	}

	/** Opens the chat in main_frame with the arguments AllUserAdapter's row click builds. */
	static ChatFragment openChat(Activity activity, String userId, String name, String stream) throws Exception {
		// Every key the chat reads is filled; the avatar points at the server replacement so the
		// image load gets a real answer.
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("name", name);
		bundle.putString("lang", "English");
		bundle.putString("loc", "Germany");
		bundle.putString("city", "Berlin");
		bundle.putString("avatar", "http://127.0.0.1:8765/images/anna.png");
		bundle.putString("stream", stream);
		ChatFragment chat = new ChatFragment();
		chat.setArguments(bundle);
		// The back stack entry lets the chat be popped later. Idling the main looper commits the
		// transaction, so getView() is non-null when the caller uses it.
		activity.getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_frame, chat).commit();
		ShadowLooper.idleMainLooper();
		return chat;
	}

	/**
	 * Waits until the adapter holds exactly count rows; a list that overshoots never satisfies the
	 * wait and times out.
	 */
	static void waitForCount(final ListView list, final int count) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/**
	 * Fills a fresh MenuBuilder the way the activity would for the options panel, then selects
	 * every item whose title equals the given one; an unknown title selects nothing and does not
	 * fail.
	 */
	static void select(Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle())) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void openingAChatStoresAndSpeaksTheNewMessages() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		// TTS is switched on before the message arrives, so speaking is tied to opening the chat,
		// not to a tap.
		AppScreensTest.ttsOn();
		// Device 501001 is the one these tests pair with user 1001; the server replacement
		// delivers the text to this user as Anna's message.
		post("SendGCM", "device_id=501001&receiver_id=" + me() + "&text=Hallo%20from%20Anna");
		ChatFragment chat = openChat(activity, "1001", "Anna", "2");
		waitForCount((ListView) chat.getView().findViewById(R.id.message_list), 1);
		long dbId = GlobalData.getUserId("1001");
		// getUserId returns -1 for a user with no row, so the chat must have stored Anna as a user
		// before her message.
		assertNotEquals(-1, dbId);
		// Flag 0 marks a received message; the sent one in the next test is stored with flag 1.
		assertEquals(0, GlobalData.getMessages(dbId).get(0).getFlag());
		AppScreensTest.waitForSpoken("Hallo from Anna");
	}

	@Test
	public void sendingStoresTheTextAsDeliveredThenSeenOnceThePartnerFetchedIt() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ChatFragment chat = openChat(activity, "1004", "David", "0");
		final ListView list = (ListView) chat.getView().findViewById(R.id.message_list);
		EditText text = (EditText) chat.getView().findViewById(R.id.message_text);
		// A blank text is not sent: the box stays enabled and no row is added, so the list still
		// reaches exactly one row below.
		text.setText("  ");
		chat.getView().findViewById(R.id.send_button).performClick();
		assertTrue(text.isEnabled());
		text.setText("Hi David");
		chat.getView().findViewById(R.id.send_button).performClick();
		waitForCount(list, 1);
		List<Message> stored = GlobalData.getMessages(GlobalData.getUserId("1004"));
		assertEquals(1, stored.get(stored.size() - 1).getFlag());
		assertEquals(Resources.delivered, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText().toString());
		// Fetching as Anna's counterpart device 501004 is what makes the message count as read by
		// the partner.
		assertTrue(post("GetIM", "device_id=501004&sender_id=" + me()).contains("Hi David"));
		// Real time passes here, not looper time, so the seen status can arrive through whatever
		// network round trip updates it; waitFor then allows 10 s more.
		Thread.sleep(8000);
		waitFor(new Condition() {
			public boolean met() {
				return Resources.seen.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText().toString());
			}
		});
	}

	@Test
	public void tapOnAMessageReadsItAloud() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		post("SendGCM", "device_id=501003&receiver_id=" + me() + "&text=Hola");
		ChatFragment chat = openChat(activity, "1003", "Carla", "1");
		ListView list = (ListView) chat.getView().findViewById(R.id.message_list);
		waitForCount(list, 1);
		AppScreensTest.ttsOn();
		// The item click goes through the ListView's own listener with the row view the adapter
		// builds, as a tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppScreensTest.waitForSpoken("Hola");
	}

	@Test
	public void optionsMenuDeletesReportsShowsTheProfileAndBlocks() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		post("SendGCM", "device_id=501001&receiver_id=" + me() + "&text=Hi");
		ChatFragment chat = openChat(activity, "1001", "Anna", "2");
		ListView list = (ListView) chat.getView().findViewById(R.id.message_list);
		// The received message is stored before the delete is tried, so the delete is seen to
		// remove something.
		waitFor(new Condition() {
			public boolean met() {
				return !GlobalData.getMessages(GlobalData.getUserId("1001")).isEmpty();
			}
		});
		// Deleting must clear both the adapter and the stored rows; the menu entries after it are
		// checked by the fragment tags each one adds and by the block list.
		select(activity, Resources.delete_all_messages);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(GlobalData.getMessages(GlobalData.getUserId("1001")).isEmpty());
		select(activity, Resources.report_abuse);
		assertTrue(activity.getFragmentManager().findFragmentByTag("xdil2") instanceof ReportFragment);
		select(activity, Resources.profile);
		assertTrue(activity.getFragmentManager().findFragmentByTag("userinfoprofile") instanceof UserInfoFragment);
		select(activity, Resources.block_person);
		assertTrue(GlobalData.getBlockedUsers().contains("1001"));
	}

	@Test
	public void micSwitchStoresTheMicSettingAndFlipsTheSpeaker() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ChatFragment chat = openChat(activity, "1004", "David", "0");
		// Both values are read before the click, so the test passes whichever state the mic and
		// speaker start in, as long as the click flips each.
		boolean speaker = SipEngineV2.getInstance(activity).getCore().isSpeakerEnabled();
		SettingsDialog.Mic mic = SettingsManager.getMicSetting(activity);
		chat.getView().findViewById(R.id.mic_switch).performClick();
		assertNotEquals(mic, SettingsManager.getMicSetting(activity));
		assertNotEquals(speaker, SipEngineV2.getInstance(activity).getCore().isSpeakerEnabled());
	}

	@Test
	public void videoSwitchShowsThePhotosFullScreenUntilSwitchedOff() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ChatFragment chat = openChat(activity, "1001", "Anna", "2");
		final ImageView image = (ImageView) chat.getView().findViewById(R.id.image_view);
		// Anna's stream value 2 makes the switch load photos into image_view; a drawable must be
		// set, not just the view shown.
		chat.getView().findViewById(R.id.video_switch).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
			}
		});
		chat.getView().findViewById(R.id.full_screen_switch).performClick();
		// Advances the looper clock 400 ms so the full-screen animation can finish before its end
		// state is checked.
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, chat.getView().findViewById(R.id.message_list).getVisibility());
		View bar = chat.getView().findViewById(R.id.send_message_field);
		// The send bar has slid down by at least its own height, out of sight.
		assertTrue(bar.getTranslationY() >= bar.getHeight());
		// Full screen is switched off before the video switch, so the image is hidden from normal
		// mode.
		chat.getView().findViewById(R.id.full_screen_switch).performClick();
		chat.getView().findViewById(R.id.video_switch).performClick();
		assertEquals(View.GONE, image.getVisibility());
	}

	@Test
	public void videoSwitchPlaysTheVideoFile() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ChatFragment chat = openChat(activity, "1002", "Boris", "3");
		final VideoView video = (VideoView) chat.getView().findViewById(R.id.file_player);
		chat.getView().findViewById(R.id.video_switch).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return video.getVisibility() == View.VISIBLE;
			}
		});
		// Stream value 3 plays a file from the server replacement instead of a live call.
		assertEquals("http://127.0.0.1:8765/files/video.mp4", shadowOf(video).getVideoURIString());
		chat.getView().findViewById(R.id.video_switch).performClick();
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void videoSwitchCallsTheCameraStreamWhileTheOwnStreamIsPaused() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ChatFragment chat = openChat(activity, "1003", "Carla", "1");
		final SipEngineV2 sip = SipEngineV2.getInstance(activity);
		final View player = chat.getView().findViewById(R.id.player);
		// Starts the user's own stream with -1 as the camera argument; the wait below needs that
		// call running before the partner's stream is opened.
		activity.switchCamera(-1);
		waitFor(new Condition() {
			public boolean met() {
				return sip.isStream() && sip.getStreamCall().getState() == LinphoneCall.State.StreamsRunning;
			}
		});
		chat.getView().findViewById(R.id.video_switch).performClick();
		// Watching the partner puts the own stream call on hold while the separate video call
		// runs.
		waitFor(new Condition() {
			public boolean met() {
				return player.getVisibility() == View.VISIBLE && sip.getStreamCall().getState() == LinphoneCall.State.Paused
						&& sip.getVideoCall().getState() == LinphoneCall.State.StreamsRunning;
			}
		});
		// Switching off hides the player at once, but the own stream resumes only after the video
		// call ends, hence the wait.
		chat.getView().findViewById(R.id.video_switch).performClick();
		assertEquals(View.GONE, player.getVisibility());
		waitFor(new Condition() {
			public boolean met() {
				return !sip.isVideo() && sip.getStreamCall().getState() == LinphoneCall.State.StreamsRunning;
			}
		});
	}

	@Test
	public void streamCheckEvery30sUpdatesTheSwitchAndAFailedOneSaysTheServerCantBeReached() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		final ChatFragment chat = openChat(activity, "1005", "Elena", "0");
		final View videoSwitch = chat.getView().findViewById(R.id.video_switch);
		// Stream value 0 starts with the video switch hidden.
		assertEquals(View.GONE, videoSwitch.getVisibility());
		post("MakeVideoStream", "device_id=501005&user_stream_type=2");
		// Advances the looper clock 30 s so the periodic stream check runs and sees the stream the
		// partner just started.
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(new Condition() {
			public boolean met() {
				return videoSwitch.getVisibility() == View.VISIBLE;
			}
		});
		// With the server stopped, the next 30 s check fails and must put up the dialog tagged
		// Dil1.
		stopServer();
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		try {
			waitFor(new Condition() {
				public boolean met() {
					return chat.getFragmentManager().findFragmentByTag("Dil1") instanceof FragmentDialogConnect;
				}
			});
			// A failed send gives the text box back.
			final EditText text = (EditText) chat.getView().findViewById(R.id.message_text);
			text.setText("Hi Elena");
			chat.getView().findViewById(R.id.send_button).performClick();
			waitFor(new Condition() {
				public boolean met() {
					return text.isEnabled() && chat.getView().findViewById(R.id.send_button).isEnabled();
				}
			});
		} finally {
			// startServer returns early when the port answers, so restarting here is harmless if
			// the server came back; later tests need it running.
			startServer();
		}
		// The dialog is inspected only after the server is back, which does not dismiss it; its
		// positive button must close it.
		android.app.AlertDialog alert = (android.app.AlertDialog) ((FragmentDialogConnect) chat.getFragmentManager().findFragmentByTag("Dil1")).getDialog();
		assertEquals(activity.getString(R.string.no_connection), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(alert.isShowing());
	}

	@Test
	public void unreadCountersAreRefreshed() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		// The message comes from device 501002 while the open chat is with 1006, so it stays
		// unread and the badge in the activity must show 1.
		post("SendGCM", "device_id=501002&receiver_id=" + me() + "&text=Privet");
		openChat(activity, "1006", "Frank", "0");
		final TextView badge = (TextView) activity.findViewById(R.id.new_messages);
		waitFor(new Condition() {
			public boolean met() {
				return "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
			}
		});
	}
}
