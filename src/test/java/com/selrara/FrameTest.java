/*
 * Covers the main activity's frame around the content: the title, the unread-message and follower
 * badges, the update offer, the rating prompt, location upload and the options menu. The helpers
 * shown, type and click are also used by other test classes; shown and click idle the main looper
 * so pending fragment transactions and posted work have run before the caller looks. Server state
 * is set up and read back with post(). Where a test stops the server, startServer in a finally
 * block brings it back for the tests that follow.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.VoteApp;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChangeNameFragment;
import com.ralviren.brucha.fragments.ChangePassFragment;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ImNewMessagesFragment;
import com.ralviren.brucha.fragments.MyFollowersDialogFragment;
import com.ralviren.brucha.fragments.ProfileFragment;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FrameTest extends AppTest {

	static String me() {
		return DeviceInfoSingleton.getInstance().getDeviceInfo().user_id;
	}

	/**
	 * Returns the first attached fragment of the given type in the manager's order, or null when
	 * none is added; subclasses match too.
	 */
	static <T extends Fragment> T shown(PlaceboSelraRaFragmentActivity activity, Class<T> type) {
		ShadowLooper.idleMainLooper();
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return type.cast(fragment);
		}
		return null;
	}

	/**
	 * Sets the text only; nothing is committed until a click on another view reads it.
	 */
	static void type(Fragment fragment, int id, String text) {
		((EditText) fragment.getView().findViewById(id)).setText(text);
	}

	static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eleventhLaunchAsksForARatingAndAStoredCameraSkipsTheHelp() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Ten stored launches plus the launch done by start() give the count of 11 asserted below,
		// the one that asks for a rating.
		for (int i = 0; i < 10; i++) VoteApp.incrementCount(app);
		// A stored camera setting is what keeps the help fragment away on this start.
		SettingsManager.storageCameraSetting(app, SettingsDialog.Camera.CAMERA_FRONT);
		PlaceboSelraRaFragmentActivity activity = start();
		assertEquals(11, VoteApp.getCount(app));
		assertNull(activity.getFragmentManager().findFragmentByTag("Help"));
		AlertDialog rating = null;
		// Keeps the last AlertDialog shown, which is expected to be the rating prompt.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) rating = (AlertDialog) dialog;
		}
		assertEquals(Resources.like_vote, ((TextView) rating.findViewById(android.R.id.message)).getText().toString());
		// The neutral button records the vote, so isVote turns true.
		rating.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(VoteApp.isVote(app));
	}

	@Test
	public void titleTapRenamesTheUser() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		ShadowLooper.idleMainLooper();
		final TextView title = (TextView) activity.findViewById(R.id.title);
		// Before a rename the title greets the user by id and carries a left drawable; a name
		// removes that drawable.
		assertEquals(Resources.welcome + ", " + me() + "!", title.getText().toString());
		assertNotNull(title.getCompoundDrawables()[0]);
		title.performClick();
		ChangeNameFragment rename = shown(activity, ChangeNameFragment.class);
		// A blank name is refused and the fragment stays added.
		type(rename, R.id.new_name, "  ");
		click(rename, R.id.go);
		assertTrue(rename.isAdded());
		type(rename, R.id.new_name, "Nadia");
		click(rename, R.id.go);
		waitFor(new Condition() {
			public boolean met() {
				return title.getText().toString().equals(Resources.welcome + ", Nadia!");
			}
		});
		assertNull(title.getCompoundDrawables()[0]);
		assertEquals("Nadia", DeviceInfoSingleton.getInstance().getDeviceInfo().user_name);
		// The new name must reach the server as well as the stored device info.
		assertTrue(post("GetUserInfoById", "user_id=" + me()).contains("\"username\": \"Nadia\""));
	}

	@Test
	public void badgesOpenNewMessagesAndFollowers() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		post("SendGCM", "device_id=501001&receiver_id=" + me() + "&text=hi");
		post("SendGCM", "device_id=501003&receiver_id=" + me() + "&text=hello");
		// Device 501001 lists this user as followed, which makes the follower badge 1; the two
		// messages make the message badge 2.
		post("friendslist", "device_id=501001&fid[1]=" + me());
		android.os.Bundle chat = new android.os.Bundle();
		chat.putString("userId", "1002");
		chat.putString("name", "Boris");
		// Loads Boris's details for a chat request; the badges are checked once both become
		// visible.
		activity.loadInfoUser("1002", chat);
		final TextView messages = (TextView) activity.findViewById(R.id.new_messages);
		final TextView followers = (TextView) activity.findViewById(R.id.my_followers);
		waitFor(new Condition() {
			public boolean met() {
				return messages.getVisibility() == View.VISIBLE && followers.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("2", messages.getText().toString());
		assertEquals("1", followers.getText().toString());
		// Closed before their lists arrive; and a chat asked for an unknown user.
		for (DialogFragment early : new DialogFragment[] {new MyFollowersDialogFragment(), new ImNewMessagesFragment()}) {
			early.show(activity.getFragmentManager(), null);
			activity.getFragmentManager().executePendingTransactions();
			early.dismiss();
			activity.getFragmentManager().executePendingTransactions();
		}
		activity.loadInfoUser("0", new android.os.Bundle());

		followers.performClick();
		final MyFollowersDialogFragment followersDialog = shown(activity, MyFollowersDialogFragment.class);
		waitFor(new Condition() {
			public boolean met() {
				RecyclerView list = (RecyclerView) followersDialog.getView().findViewById(R.id.im_list);
				return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
			}
		});
		followersDialog.dismiss();

		messages.performClick();
		final ImNewMessagesFragment newMessages = shown(activity, ImNewMessagesFragment.class);
		final RecyclerView senders = (RecyclerView) newMessages.getView().findViewById(R.id.im_list);
		waitFor(new Condition() {
			public boolean met() {
				return senders.getAdapter() != null && senders.getAdapter().getItemCount() == 2;
			}
		});
		// A RecyclerView creates no view holders until it is measured and laid out, so without
		// these calls the holder lookup below returns null.
		senders.measure(0, 0);
		senders.layout(0, 0, 480, 800);
		// Position 0 is expected to be the sender of the later message, 1003, whose chat must then
		// fill main_frame while the list closes.
		senders.findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1003", ((ChatFragment) activity.getFragmentManager().findFragmentById(R.id.main_frame)).getArguments().getString("userId"));
		assertTrue(newMessages.isRemoving() || !newMessages.isAdded());

		messages.performClick();
		final ImNewMessagesFragment again = shown(activity, ImNewMessagesFragment.class);
		// Removing the new-message list must clear the server's count for this device to 0.
		click(again, R.id.btn_remove);
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return post("CountNewIM", "device_id=" + DeviceInfoSingleton.getInstance().getDeviceInfo().device_id).contains("\"ims\": 0");
			}
		});
	}

	@Test
	public void updateOffersTheStoreLinkAndTheDirectDownload() throws Exception {
		// The installed build is older than the server's.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.selrara").versionCode = 0;
		final PlaceboSelraRaFragmentActivity activity = start();
		Fragment update = activity.getFragmentManager().findFragmentByTag("update");
		click(update, R.id.btn_update);
		// btn_update starts an activity viewing the download link the server gave.
		assertEquals(DeviceInfoSingleton.getInstance().getDeviceInfo().app_download_link, shadowOf(activity).getNextStartedActivity().getDataString());
		click(update, R.id.btn_download);
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// The download is complete once the install activity is started, so the progress bar reads
		// 100.
		assertEquals(100, ((ProgressBar) update.getView().findViewById(R.id.install_direct_progress)).getProgress());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		// The downloaded package is a non-empty file in the app's own files directory, handed over
		// as an install intent, after which the activity finishes.
		assertEquals(activity.getFilesDir(), new File(install.getData().getPath()).getParentFile());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void followersWithoutTheServerSayItCantBeReached() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		stopServer();
		try {
			new MyFollowersDialogFragment().show(activity.getFragmentManager(), null);
			// The list starts loading on show, and its spinner hides once the request ends, here
			// by failing.
			final View spinner = shown(activity, MyFollowersDialogFragment.class).getView().findViewById(R.id.footer_progressbar);
			waitFor(new Condition() {
				public boolean met() {
					return spinner.getVisibility() == View.GONE;
				}
			});
		} finally {
			startServer();
		}
		// The failure is reported by a toast with the no-connection text.
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstLocationFixAndTheFriendsGoToTheServer() throws Exception {
		// A friend stored before start() is what the app sends to the server along with the first
		// location fix.
		ContentValues friend = new ContentValues();
		friend.put("user_id", "1005");
		GlobalData.addUser(friend);
		PlaceboSelraRaFragmentActivity activity = start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.75);
		fix.setLongitude(100.5);
		fix.setTime(System.currentTimeMillis());
		// One simulated GPS fix is enough for the app to post its position; the wait reads the
		// latitude back from the server.
		shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return post("GetUserProfile", "user_id=" + me()).contains("\"latitude\": \"13.75\"");
			}
		});
		// Sending the friend list makes this user a follower of device 501005's user.
		assertTrue(post("FollowersList", "device_id=501005").contains("\"userid\": \"" + me() + "\""));
	}

	@Test
	public void optionsMenuOpensSettingsAndProfileWhosePasswordChangeChecksBoth() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		ShadowLooper.idleMainLooper();
		// The menu is read from the toolbar, so it is the one the activity actually inflated.
		Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(Resources.settings)) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		}
		assertNotNull(shown(activity, SettingsDialog.class));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(Resources.edit_your_profile)) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		}
		click(shown(activity, ProfileFragment.class), R.id.button_change_pass);
		ChangePassFragment change = shown(activity, ChangePassFragment.class);
		final TextView error = (TextView) change.getView().findViewById(R.id.pass_error);
		// With both fields empty the new-password error shows first, without any server call.
		click(change, R.id.go);
		assertEquals(Resources.new_pass_error, error.getText().toString());
		type(change, R.id.old_password, "wrong");
		type(change, R.id.new_password, "secret");
		// A new password passes the local check, so the wrong old one is caught by the server
		// reply, hence the wait.
		click(change, R.id.go);
		waitFor(new Condition() {
			public boolean met() {
				return Resources.old_pass_error.equals(error.getText().toString());
			}
		});
	}
}
