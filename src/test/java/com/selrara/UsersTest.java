/*
 * Tests the users list shown by ImChatFragment. recordRequests wraps the app's API service in a
 * recording proxy, and sent holds what it records. openUsers waits for the menu, installs the
 * recorder, taps the chat row and waits for the first page or the empty text. That order lets each
 * test read every list request the fragment makes. Other helpers find rows, open avatar menus,
 * pick menu items by title and click views. Idling the main looper after a click or scroll lets
 * transactions and layout run. Tests drive the server through post, stopServer and startServer.
 * They cover paging, filters, failures, row menus, bulk deletes and the profile and report
 * screens.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralviren.brucha.adapters.AllUserAdapter;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ImChatFragment;
import com.ralviren.brucha.fragments.ReportFragment;
import com.ralviren.brucha.fragments.UserInfoFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.User;
import com.gamainmodule.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersTest extends AppTest {
	/** The requests the app sent since openUsers, each as its parameters plus "method". */
	static List<Map<String, String>> sent;

	/** Records every request the app sends, then lets it go to the server. */
	static void recordRequests() throws Exception {
		// Each call starts a new list, so the recording begins empty and the calls of an earlier
		// test are dropped when sent is replaced.
		final List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
		Method get = API.class.getDeclaredMethod("getService");
		get.setAccessible(true);
		// The real service is read before the field is replaced, so the proxy forwards to it and
		// not to itself.
		final Object real = get.invoke(null);
		Class<?> type = Class.forName("com.ralviren.brucha.registration.API$Service");
		// The dynamic proxy implements only the service interface, loaded by its binary name.
		Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			@SuppressWarnings("unchecked")
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				// Object methods such as toString are forwarded without recording. Every other
				// call is taken to pass the method name first and a string map second; for
				// example, ("AllUsersList", {StartFrom=0, limit=20}) is recorded as {StartFrom=0,
				// limit=20, method=AllUsersList}.
				if (m.getDeclaringClass() != Object.class) {
					// Copying the map keeps the record fixed if the caller changes its map later.
					Map<String, String> call = new HashMap<String, String>((Map<String, String>) args[1]);
					call.put("method", (String) args[0]);
					calls.add(call);
				}
				m.setAccessible(true);
				return m.invoke(real, args);
			}
		});
		Field field = API.class.getDeclaredField("service");
		field.setAccessible(true);
		// The static field is set with a null target, so every later request through API goes
		// through the proxy.
		field.set(null, proxy);
		sent = calls;
	}

	static List<Map<String, String>> sent(String method) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		// Needs recordRequests to have run first, or sent is null. Records keep call order, so
		// get(0) is the first request of that method.
		for (Map<String, String> call : sent) {
			if (call.get("method").equals(method)) out.add(call);
		}
		return out;
	}


	static SharedPreferences filter() {
		// The filter panel's saved settings; mode 0 is private mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences("filter_storage", 0);
	}

	/** Taps the menu's chat row and waits for the users list's first page (or its empty text). */
	static ImChatFragment openUsers(PlaceboSelraRaFragmentActivity activity) throws Exception {
		final FragmentManager fm = activity.getFragmentManager();
		waitFor(new Condition() {
			public boolean met() {
				return fm.findFragmentById(R.id.network_users_value) instanceof AppMenuFragment;
			}
		});
		// The recorder is installed after the menu appears and before the tap, so the list's first
		// request is captured.
		recordRequests();
		((AppMenuFragment) fm.findFragmentById(R.id.network_users_value)).onItemClick(null, 3);
		waitFor(new Condition() {
			public boolean met() {
				return fm.findFragmentById(R.id.network_users_value) instanceof ImChatFragment;
			}
		});
		final ImChatFragment users = (ImChatFragment) fm.findFragmentById(R.id.network_users_value);
		waitFor(new Condition() {
			public boolean met() {
				// Either a non-empty adapter or a visible empty text ends the wait, so callers get
				// the fragment whether or not any user matched.
				return list(users).getAdapter() != null && list(users).getAdapter().getItemCount() > 0
						|| users.getView().findViewById(R.id.empty_textview).getVisibility() == View.VISIBLE;
			}
		});
		return users;
	}

	static RecyclerView list(ImChatFragment users) {
		return (RecyclerView) users.getView().findViewById(R.id.im_recycler);
	}

	static int rowOf(RecyclerView list, String userId) {
		AllUserAdapter adapter = (AllUserAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Returns -1 when no adapter item has that user id.
			if (adapter.getItem(i).userid.equals(userId)) return i;
		}
		return -1;
	}

	/**
	 * The user must be in the adapter: for -1 there is no view holder and the call fails on null.
	 * Scrolling first makes the row attach; the 100 ms idle lets layout run.
	 */
	static View row(RecyclerView list, String userId) throws Exception {
		int position = rowOf(list, userId);
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the row's avatar and returns the menu it opens. */
	static PopupMenu avatarMenu(RecyclerView list, String userId) throws Exception {
		row(list, userId).findViewById(R.id.avatar).performClick();
		// Returns the most recent popup, which is assumed to be the one this tap opened.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	static List<String> titles(Menu menu) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	static void choose(PopupMenu popup, String title) {
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// The listener is called directly for every item with that title, so duplicate titles
			// would each fire.
			if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		// The 400 ms idle lets the click's transaction or panel change finish before the caller
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void usersListRestoresTheFilterAndPagesAsItScrolls() throws Exception {
		// Forty extra registrations give more than two pages of 20 users.
		for (int i = 0; i < 40; i++) post("Registration", "device_serial=PAGE" + i);
		// The popularity filter is saved before start, so the fragment must restore the switch and
		// send filter=1 with its first request.
		filter().edit().putBoolean("popularity_filter", true).commit();
		final ImChatFragment users = openUsers(start());
		View root = users.getView();

		Spinner countries = (Spinner) root.findViewById(R.id.country_list);
		View any = countries.getAdapter().getView(0, null, countries);
		assertEquals(Resources.any_country, ((TextView) any.findViewById(R.id.name)).getText().toString());
		View russia = countries.getAdapter().getView(1, null, countries);
		assertEquals("Russia", ((TextView) russia.findViewById(R.id.name)).getText().toString());
		// The country row shows its user count before the users label; for Russia the count is 2.
		assertEquals("2 " + Resources.users, ((TextView) russia.findViewById(R.id.count)).getText().toString());
		Spinner languages = (Spinner) root.findViewById(R.id.language_filter_spinner);
		assertEquals(Resources.any_language, ((TextView) languages.getAdapter().getView(0, null, languages).findViewById(R.id.name)).getText().toString());

		assertTrue(((SwitchCompat) root.findViewById(R.id.popularity_filter_switch)).isChecked());
		Map<String, String> first = sent("AllUsersList").get(0);
		assertEquals("0", first.get("StartFrom"));
		assertEquals("20", first.get("limit"));
		assertEquals("1", first.get("filter"));
		final RecyclerView list = list(users);
		// The first page holds 20 users, beginning with user 1001.
		assertEquals(20, ((AllUserAdapter) list.getAdapter()).getRealCount());
		assertEquals("1001", ((AllUserAdapter) list.getAdapter()).getItem(0).userid);

		// Scrolling to the last row of the first page must request the next page, with StartFrom
		// 20.
		list.smoothScrollToPosition(19);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(new Condition() {
			public boolean met() {
				return ((AllUserAdapter) list.getAdapter()).getRealCount() > 20;
			}
		});
		assertEquals("20", sent("AllUsersList").get(1).get("StartFrom"));

		// Deleting all messages reloads the list in one request whose limit equals the 40 rows
		// loaded so far. Scrolling to row 39 must then load past 40.
		deleteAllMessages(users);
		waitFor(new Condition() {
			public boolean met() {
				return sent("AllUsersList").size() == 3 && spinner(users).getVisibility() == View.GONE;
			}
		});
		assertEquals("40", sent("AllUsersList").get(2).get("limit"));
		list.smoothScrollToPosition(39);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(new Condition() {
			public boolean met() {
				return ((AllUserAdapter) list.getAdapter()).getRealCount() > 40;
			}
		});
	}

	static void deleteAllMessages(ImChatFragment users) {
		// A detached menu item with the delete_all_messages title is passed straight to the
		// fragment's options handler.
		users.onOptionsItemSelected(new RoboMenu(users.getActivity()).add(Resources.delete_all_messages));
	}

	static View spinner(ImChatFragment users) {
		// The footer progress bar marks a load in progress; GONE means the last load has ended,
		// whether it succeeded or failed.
		return users.getView().findViewById(R.id.footer_progressbar);
	}

	@Test
	public void aFailedListOrPageLeavesTheUsersListUsable() throws Exception {
		final FragmentManager fm = start().getFragmentManager();
		waitFor(new Condition() {
			public boolean met() {
				return fm.findFragmentById(R.id.network_users_value) instanceof AppMenuFragment;
			}
		});
		recordRequests();
		// The server is down while the list's first request is sent. The wait ends once the
		// request was made and the spinner is hidden, which means the failure was handled. finally
		// restarts the server even if the wait fails.
		stopServer();
		try {
			((AppMenuFragment) fm.findFragmentById(R.id.network_users_value)).onItemClick(null, 3);
			waitFor(new Condition() {
				public boolean met() {
					return fm.findFragmentById(R.id.network_users_value) instanceof ImChatFragment && !sent("AllUsersList").isEmpty()
							&& spinner((ImChatFragment) fm.findFragmentById(R.id.network_users_value)).getVisibility() == View.GONE;
				}
			});
		} finally {
			startServer();
		}
		// Twenty more registrations give a full page. Opening and applying the filter reloads the
		// list, which is the second request.
		for (int i = 0; i < 20; i++) post("Registration", "device_serial=PAGE" + i);
		final ImChatFragment users = (ImChatFragment) fm.findFragmentById(R.id.network_users_value);
		final RecyclerView list = list(users);
		click(users.getView(), R.id.btn_filter);
		click(users.getView(), R.id.btn_apply);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 20;
			}
		});
		// With the server down, scrolling to the end sends the third request, a page load that
		// fails; the spinner must be hidden afterwards.
		stopServer();
		try {
			list.smoothScrollToPosition(19);
			waitFor(new Condition() {
				public boolean met() {
					return sent("AllUsersList").size() == 3 && spinner(users).getVisibility() == View.GONE;
				}
			});
		} finally {
			startServer();
		}
		// Scrolling back up and down again retries the page. The fourth request still has
		// StartFrom 20, so the failed page was not counted as loaded.
		list.smoothScrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.smoothScrollToPosition(19);
		waitFor(new Condition() {
			public boolean met() {
				return sent("AllUsersList").size() == 4;
			}
		});
		assertEquals("20", sent("AllUsersList").get(3).get("StartFrom"));
	}

	@Test
	public void filterPanelAppliesSavesResetsAndCancels() throws Exception {
		// Clearing local users removes friends left by earlier tests.
		GlobalData.clearUsers();
		final ImChatFragment users = openUsers(start());
		final View root = users.getView();
		click(root, R.id.btn_filter);
		assertEquals(View.VISIBLE, root.findViewById(R.id.btn_apply).getVisibility());
		((EditText) root.findViewById(R.id.name_filter)).setText("car");
		((SwitchCompat) root.findViewById(R.id.video_filter_switch)).setChecked(true);
		((Spinner) root.findViewById(R.id.gender_list)).setSelection(1);
		((EditText) root.findViewById(R.id.start_age)).setText("20");
		((EditText) root.findViewById(R.id.stop_age)).setText("25");
		Spinner countries = (Spinner) root.findViewById(R.id.country_list);
		// The country and language adapters hold codes, so positions are looked up by "ES" and
		// "es".
		countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition("ES"));
		Spinner languages = (Spinner) root.findViewById(R.id.language_filter_spinner);
		languages.setSelection(((ArrayAdapter<String>) languages.getAdapter()).getPosition("es"));
		click(root, R.id.btn_apply);
		waitFor(new Condition() {
			public boolean met() {
				return list(users).getAdapter().getItemCount() == 1;
			}
		});
		assertEquals("1003", ((AllUserAdapter) list(users).getAdapter()).getItem(0).userid);
		Map<String, String> call = sent("AllUsersList").get(sent("AllUsersList").size() - 1);
		// Seven request parameters are compared joined with "|". The request sends the video flag
		// as 1, while the saved filter below stores it as the boolean true.
		assertEquals("car|1|1|20|25|ES|es", call.get("nick") + "|" + call.get("withvideo") + "|" + call.get("gender") + "|"
				+ call.get("age_start") + "|" + call.get("age_end") + "|" + call.get("country") + "|" + call.get("language"));
		assertEquals("car|true|1|20|25|ES|es", filter().getString("name_filter", "") + "|" + filter().getBoolean("video_filter", false)
				+ "|" + filter().getInt("gender_filter", 0) + "|" + filter().getInt("start_age_filter", 0) + "|"
				+ filter().getInt("stop_age_filter", 0) + "|" + filter().getString("country_filterID", "") + "|"
				+ filter().getString("language_filterID", ""));

		// Clear empties the fields and resets the country. Cancel then closes the panel without a
		// new request and keeps the previous single result.
		int requests = sent("AllUsersList").size();
		click(root, R.id.btn_filter);
		click(root, R.id.btn_clear);
		assertEquals("", ((EditText) root.findViewById(R.id.name_filter)).getText().toString());
		assertEquals(0, countries.getSelectedItemPosition());
		assertFalse(((SwitchCompat) root.findViewById(R.id.video_filter_switch)).isChecked());
		click(root, R.id.btn_cancel);
		assertEquals(View.VISIBLE, root.findViewById(R.id.btn_filter).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.btn_apply).getVisibility());
		assertEquals(requests, sent("AllUsersList").size());
		assertEquals(1, list(users).getAdapter().getItemCount());

		click(root, R.id.btn_filter);
		click(root, R.id.btn_clear);
		((EditText) root.findViewById(R.id.name_filter)).setText("zzz");
		click(root, R.id.btn_apply);
		waitFor(new Condition() {
			public boolean met() {
				return root.findViewById(R.id.empty_textview).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(Resources.not_found, ((TextView) root.findViewById(R.id.empty_textview)).getText().toString());
		deleteAllMessages(users);
		assertEquals(View.VISIBLE, root.findViewById(R.id.empty_textview).getVisibility());

		click(root, R.id.btn_filter);
		click(root, R.id.btn_clear);
		((SwitchCompat) root.findViewById(R.id.friends_filter_switch)).setChecked(true);
		int before = sent("AllUsersList").size();
		click(root, R.id.btn_apply);
		assertEquals(before, sent("AllUsersList").size());
		assertEquals(View.VISIBLE, root.findViewById(R.id.empty_textview).getVisibility());
	}

	@Test
	public void rowsOfEveryListTypeBindAndOpenChatAndTheAvatarMenu() throws Exception {
		ContentValues friend = new ContentValues();
		// User 1002 is stored as a local friend before start, so its avatar menu offers removal
		// from friends.
		friend.put("user_id", "1002");
		GlobalData.addUser(friend);
		final PlaceboSelraRaFragmentActivity activity = start();
		ImChatFragment users = openUsers(activity);
		RecyclerView list = list(users);
		List<User> elena = new ArrayList<User>();
		elena.add(((AllUserAdapter) list.getAdapter()).getItem(rowOf(list, "1005")));
		// User 1005 is bound once with each list type from 0 to 5, and every layout must show the
		// name.
		for (int type = 0; type <= 5; type++) {
			AllUserAdapter adapter = new AllUserAdapter(activity, elena, type, ImChatFragment.CIRCLED_AVATARS, true, activity.getFragmentManager());
			AllUserAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, 0);
			assertEquals("Elena", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		// The non-friend 1001 lacks the remove-from-friends item; friend 1002's menu has five
		// items, and choosing removal clears its friend state.
		assertFalse(titles(avatarMenu(list, "1001").getMenu()).contains(Resources.delete_from_friends));
		PopupMenu boris = avatarMenu(list, "1002");
		assertEquals(5, boris.getMenu().size());
		choose(boris, Resources.delete_from_friends);
		assertFalse(GlobalData.isFriend("1002"));

		int count = list.getAdapter().getItemCount();
		// Blocking 1006 removes its row at once and adds it to the blocked users.
		choose(avatarMenu(list, "1006"), Resources.block_person);
		assertEquals(count - 1, list.getAdapter().getItemCount());
		assertEquals(-1, rowOf(list, "1006"));
		assertTrue(GlobalData.getBlockedUsers().contains("1006"));

		// The chat item opens a ChatFragment. Back returns to the list, and tapping row 1004 opens
		// a chat whose userId argument is 1004.
		choose(avatarMenu(list, "1005"), Resources.chat);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof ChatFragment);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		row(list, "1004").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ChatFragment chat = (ChatFragment) activity.getFragmentManager().findFragmentById(R.id.main_frame);
		assertEquals("1004", chat.getArguments().getString("userId"));
	}

	@Test
	public void optionsMenuDeletesAllMessagesAndAllFriends() throws Exception {
		GlobalData.clearUsers();
		ContentValues friend = new ContentValues();
		friend.put("user_id", "1002");
		// Seeds one local friend with one message and turns on the friends filter. Device 501002
		// sends this user a message, so the server holds an unread count. With the filter on, the
		// list shows just the friend.
		long friendDbId = GlobalData.addUser(friend);
		ContentValues im = new ContentValues();
		im.put("im", "hi");
		im.put("user_id", friendDbId);
		GlobalData.addIm(im);
		filter().edit().putBoolean("friends_filter", true).commit();
		PlaceboSelraRaFragmentActivity activity = start();
		String me = DeviceInfoSingleton.getInstance().getDeviceInfo().user_id;
		String device = DeviceInfoSingleton.getInstance().getDeviceInfo().device_id;
		post("SendGCM", "device_id=501002&receiver_id=" + me + "&text=hello");
		final ImChatFragment users = openUsers(activity);
		assertEquals(1, list(users).getAdapter().getItemCount());

		Menu menu = new RoboMenu(activity);
		// The options menu is built through the activity's panel callbacks, and an item is chosen
		// by its title's index.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(titles(menu).contains(Resources.delete_all_friends));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(titles(menu).indexOf(Resources.delete_all_messages)));
		waitFor(new Condition() {
			public boolean met() {
				return !sent("DelIM").isEmpty();
			}
		});
		// The delete request carries this user's id, the local messages are gone, and after 500 ms
		// the server's new-message count for this device is 0.
		assertEquals(me, sent("DelIM").get(0).get("app_user_id"));
		assertTrue(GlobalData.getMessages(friendDbId).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(post("CountNewIM", "device_id=" + device).contains("\"ims\": 0"));

		// Deleting all friends clears them locally and turns off the saved friends filter, so the
		// list reloads and shows more than one user.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(titles(menu).indexOf(Resources.delete_all_friends)));
		assertTrue(GlobalData.getFriends().isEmpty());
		assertFalse(filter().getBoolean("friends_filter", true));
		waitFor(new Condition() {
			public boolean met() {
				return list(users).getAdapter().getItemCount() > 1;
			}
		});
	}

	@Test
	public void deletingMessagesDropsTheRowOfAStreamThatEnded() throws Exception {
		// Device 501005 starts a video stream and the video filter is saved as on, so user 1005 is
		// listed. Its row is scrolled into view before the stream ends.
		post("MakeVideoStream", "device_id=501005&user_stream_type=2");
		filter().edit().putBoolean("video_filter", true).commit();
		ImChatFragment users = openUsers(start());
		final RecyclerView list = list(users);
		row(list, "1005");
		post("DelVideoStream", "device_id=501005");
		// Deleting all messages reloads the list: three rows remain, and no attached row may show
		// user 1005's name.
		deleteAllMessages(users);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 3;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		for (int i = 0; i < list.getChildCount(); i++) {
			assertFalse("Elena".equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString()));
		}
	}

	@Test
	public void profileShowsTheUserPagesTheGalleryAndKeepsAnOwnName() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		final RecyclerView list = list(openUsers(activity));
		choose(avatarMenu(list, "1001"), Resources.profile);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The profile fragment is found by its tag, "userinfoprofile2".
		UserInfoFragment profile = (UserInfoFragment) activity.getFragmentManager().findFragmentByTag("userinfoprofile2");
		final View v = profile.getView();
		waitFor(new Condition() {
			public boolean met() {
				return ((TextView) v.findViewById(R.id.user_id)).getText().length() > 0;
			}
		});
		// Eleven profile fields are joined with "|" and compared at once, so a mismatch shows
		// every field.
		assertEquals("Anna|27|13|" + Resources.now_chatting_with + ": 3| Deutsch| Germany| Berlin| Samsung: SM-G930F| Telekom| Wifi|id: 1001",
				text(v, R.id.user_name) + "|" + text(v, R.id.gender) + "|" + text(v, R.id.user_photos) + "|" + text(v, R.id.user_chats_with)
						+ "|" + text(v, R.id.user_language) + "|" + text(v, R.id.user_country) + "|" + text(v, R.id.user_city)
						+ "|" + text(v, R.id.user_device) + "|" + text(v, R.id.user_sim_operator) + "|" + text(v, R.id.user_network_operator)
						+ "|" + text(v, R.id.user_id));
		assertEquals(View.VISIBLE, v.findViewById(R.id.facebook).getVisibility());

		final RecyclerView gallery = (RecyclerView) v.findViewById(R.id.gallery);
		// The gallery's first page holds 10 items; scrolling to item 9 loads 3 more with StartFrom
		// 10.
		waitFor(new Condition() {
			public boolean met() {
				return gallery.getAdapter().getItemCount() == 10;
			}
		});
		gallery.scrollToPosition(9);
		waitFor(new Condition() {
			public boolean met() {
				return gallery.getAdapter().getItemCount() == 13;
			}
		});
		assertEquals("10", sent("GetUserGallery").get(1).get("StartFrom"));

		// Tapping the name makes it editable. Saving shows the local name with the server name in
		// brackets, and after OK the list row shows the same text.
		v.findViewById(R.id.user_name).performClick();
		((EditText) v.findViewById(R.id.user_name)).setText("Ann");
		v.findViewById(R.id.save).performClick();
		assertEquals("Ann (Anna)", text(v, R.id.user_name));
		v.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Ann (Anna)", ((TextView) row(list, "1001").findViewById(R.id.name)).getText().toString());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void reportSendsTheTextAndCloses() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		RecyclerView list = list(openUsers(activity));
		choose(avatarMenu(list, "1003"), Resources.report_abuse);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The report fragment is found by its class name as tag. OK sends the reported user's id
		// and the text, then removes the fragment.
		Fragment report = activity.getFragmentManager().findFragmentByTag(ReportFragment.class.getName());
		((EditText) report.getView().findViewById(R.id.report_text)).setText("spam");
		report.getView().findViewById(R.id.ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Map<String, String> call = sent("SendReport").get(0);
		assertEquals("1003|spam", call.get("reported_id") + "|" + call.get("text"));
		assertNull(activity.getFragmentManager().findFragmentByTag(ReportFragment.class.getName()));
	}
}
