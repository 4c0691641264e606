/*
 * Robolectric tests that drive the menu, help, comments and healing screens as a user would, by
 * tapping rows, views and Back. The helpers wait on conditions with waitFor from AppTest, since
 * screens appear only after their requests answer. Speech is checked through the shadow of the TTS
 * engine, which the tests reach by reflection and start by calling its onInit listener. The
 * expected texts and ids are those the test server returns.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ImChatFragment;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.market.MarketFragment;
import com.ralviren.texttospeech.TTS;
import com.gdthaigirlsdating.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class AppScreensTest extends AppTest {
	/** Starts the app and waits for its menu. */
	static PlaceboSelraRaFragmentActivity startAtMenu() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		// The menu is shown only after registration completes, so this waits for it.
		screen(activity, AppMenuFragment.class);
		return activity;
	}

	/** Waits until the screen in network_users_value is of the class, and returns it. */
	static <T> T screen(final Activity activity, final Class<T> type) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				// Only the fragment in the network_users_value container counts as the current
				// screen.
				return type.isInstance(activity.getFragmentManager().findFragmentById(R.id.network_users_value));
			}
		});
		return type.cast(activity.getFragmentManager().findFragmentById(R.id.network_users_value));
	}

	/** Taps the menu row showing the text, as a finger does, and waits for its screen. */
	static <T> T tapRow(Activity activity, String text, Class<T> type) throws Exception {
		// Idling for a second lets the rows be laid out before their children are searched.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.menuList);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The text must be on a row that is currently laid out; if more than one row matches,
			// the last one is tapped.
			if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.quote)).getText().toString())) row = list.getChildAt(i);
		}
		long now = SystemClock.uptimeMillis();
		// getLeft and getTop are relative to the list, the coordinates it expects; a DOWN and then
		// an UP 10 ms later at the same point make a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
		return screen(activity, type);
	}

	/**
	 * Back as Android handles it: the key goes to the focused view first; unhandled, the activity
	 * pops its fragment back stack (Robolectric's shadow of onBackPressed only finishes).
	 */
	static void pressBack(Activity activity) {
		// superDispatchKeyEvent returns true when a view in the window consumed the key, and then
		// the back stack is left alone.
		if (!activity.getWindow().superDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
			activity.getFragmentManager().popBackStackImmediate();
		}
	}

	/** The app's speech engine, once its TTS has made one. */
	static TextToSpeech engine() throws Exception {
		Field engine = TTS.class.getDeclaredField("textToSpeech");
		engine.setAccessible(true);
		// The engine is null until TTS makes one, which is what ttsOn waits for.
		return (TextToSpeech) engine.get(TTS.getInstance());
	}

	/**
	 * Text to speech on, with the speech engine up, as on a device that has spoken before
	 * (Robolectric's engine never calls onInit, so it is called here as Android's engine does).
	 */
	static void ttsOn() throws Exception {
		SettingsManager.storageTtsSetting(RuntimeEnvironment.getApplication(), SettingsDialog.Tts.TTS_ON);
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return engine() != null;
			}
		});
		// onInit can only be called once the engine exists, hence the wait before it.
		shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static void waitForSpoken(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean met() throws Exception {
				// The last spoken text must match exactly, commas and spaces included.
				return text.equals(shadowOf(engine()).getLastSpokenText());
			}
		});
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void menuRowsOpenTheirScreensBackReturnsAndBackOnTheMenuFinishes() throws Exception {
		PlaceboSelraRaFragmentActivity activity = startAtMenu();
		String[] rows = {PlaceboSelraRaResources.start_healing, PlaceboSelraRaResources.how_it_works,
				PlaceboSelraRaResources.comments, Resources.chat, Resources.market};
		Class<?>[] screens = {HealingFragment.class, HowToFragment.class, CommentsFragment.class, ImChatFragment.class, MarketFragment.class};
		ShadowLooper.idleMainLooper();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.menuList);
		for (int i = 0; i < rows.length; i++) {
			// The rows must come in the order onItemClick relies on, and each must have an icon.
			assertEquals(rows[i], text(list.getChildAt(i), R.id.quote));
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.category)).getDrawable());
		}
		for (int i = 0; i < rows.length; i++) {
			tapRow(activity, rows[i], screens[i]);
			// One entry each time shows that the screen was added with a back-stack entry and that
			// the one before it was popped.
			assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
			// The user looks at the screen while its requests answer (chat and market fail on
			// answers that come after they are left).
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			pressBack(activity);
			screen(activity, AppMenuFragment.class);
			// Back from a screen returns to the menu without ending the activity.
			assertTrue(!activity.isFinishing());
		}
		pressBack(activity);
		// With the back stack empty, the activity can only be finishing because the menu itself
		// handled Back.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void howItWorksShowsAndReadsTheHelpText() throws Exception {
		ttsOn();
		// setup() carries the activity to resumed, and the controller is kept so the activity can
		// be recreated later.
		ActivityController<PlaceboSelraRaFragmentActivity> app = Robolectric.buildActivity(PlaceboSelraRaFragmentActivity.class, launch(null)).setup();
		screen(app.get(), AppMenuFragment.class);
		HowToFragment howTo = tapRow(app.get(), PlaceboSelraRaResources.how_it_works, HowToFragment.class);
		String help = "Sit comfortably, relax and follow the steps. The session guides your breath and attention.";
		assertEquals(PlaceboSelraRaResources.how_it_works, text(howTo.getView(), R.id.gender_color));
		assertEquals(help, text(howTo.getView(), R.id.avatar_layout));
		// The screen reads its title, a comma and a space, then the help text.
		waitForSpoken(PlaceboSelraRaResources.how_it_works + ", " + help);
		// Tapping the title reads only the title again.
		howTo.getView().findViewById(R.id.gender_color).performClick();
		waitForSpoken(PlaceboSelraRaResources.how_it_works);
		// Turned, the screen is rebuilt by the system.
		howTo = screen(app.recreate().get(), HowToFragment.class);
		assertEquals(help, text(howTo.getView(), R.id.avatar_layout));
		// The rebuilt screen reads the title and help again.
		waitForSpoken(PlaceboSelraRaResources.how_it_works + ", " + help);
	}

	@Test
	public void commentsAreListedReadAddedAndTheAvatarMenuOpensTheChat() throws Exception {
		ttsOn();
		final PlaceboSelraRaFragmentActivity activity = startAtMenu();
		CommentsFragment comments = tapRow(activity, PlaceboSelraRaResources.comments, CommentsFragment.class);
		final RecyclerView list = (RecyclerView) comments.getView().findViewById(R.id.comments_list);
		waitFor(new Condition() {
			public boolean met() {
				// The server returns three comments.
				return list.getChildCount() == 3;
			}
		});
		// The newest comment is on the first row.
		assertEquals("Nice voice and music, thanks!", text(list.getChildAt(0), R.id.friends_filter_switch));
		// Tapping a comment's text reads it aloud.
		list.getChildAt(1).findViewById(R.id.friends_filter_switch).performClick();
		waitForSpoken("I feel calmer after every session.");

		EditText input = (EditText) comments.getView().findViewById(R.id.new_comment);
		// A blank comment sent first must not be added; the next check expects a count of 4, three
		// plus one.
		input.setText("  ");
		comments.getView().findViewById(R.id.add_comment).performClick();
		input.setText("My first session was great");
		comments.getView().findViewById(R.id.add_comment).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0
						&& "My first session was great".equals(text(list.getChildAt(0), R.id.friends_filter_switch));
			}
		});
		// The name row shows the registered user's name followed by a space.
		assertEquals(DeviceInfoSingleton.getInstance().getDeviceInfo().user_name + " ", text(list.getChildAt(0), R.id.name));
		// The rows below moved down without being bound again.
		assertEquals("I feel calmer after every session.", text(list.getChildAt(2), R.id.friends_filter_switch));
		// "1003" is the author id of the comment that is now on the third row.
		assertEquals("1003", avatarChat(activity, list.getChildAt(2)));
		// Back from the chat returns to the comments.
		pressBack(activity);

		pressBack(activity);
		// Back from the comments returns to the menu, and the comments are opened again with a new
		// adapter.
		CommentsFragment again = tapRow(activity, PlaceboSelraRaResources.comments, CommentsFragment.class);
		final RecyclerView stored = (RecyclerView) again.getView().findViewById(R.id.comments_list);
		waitFor(new Condition() {
			public boolean met() {
				return stored.getChildCount() > 0 && "My first session was great".equals(text(stored.getChildAt(0), R.id.friends_filter_switch));
			}
		});
		// The reopened list still holds four comments, with the added one first.
		assertEquals(4, stored.getAdapter().getItemCount());

		assertEquals("1001", avatarChat(activity, stored.getChildAt(1)));
	}

	/** Taps the row's avatar and Chat in its menu; returns the id of the user the chat opens with. */
	static String avatarChat(Activity activity, View row) throws Exception {
		// Tapping the avatar opens a popup menu in a window of its own.
		row.findViewById(R.id.comment_text).performClick();
		ShadowLooper.idleMainLooper();
		String[] popups = WindowManagerGlobal.getInstance().getViewRootNames();
		// The newest root view is taken to be that popup, and its ListView holds the menu items.
		ListView items = findList(WindowManagerGlobal.getInstance().getRootView(popups[popups.length - 1]));
		for (int i = 0; i < items.getCount(); i++) {
			// Only the item whose text equals the chat text is clicked.
			if (items.getItemAtPosition(i).toString().equals(Resources.chat)) items.performItemClick(items.getChildAt(i), i, i);
		}
		// The chat screen's "userId" argument names the user whose chat it opens.
		return screen(activity, ChatFragment.class).getArguments().getString("userId");
	}

	static ListView findList(View view) {
		// The search is depth first and returns the first ListView found; null means the tree
		// holds none.
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}

	@Test
	public void healingSessionFollowsButtonsAndTimerToTheEnd() throws Exception {
		ttsOn();
		final PlaceboSelraRaFragmentActivity activity = startAtMenu();
		HealingFragment healing = tapRow(activity, PlaceboSelraRaResources.start_healing, HealingFragment.class);
		final View view = healing.getView();
		waitFor(new Condition() {
			public boolean met() {
				// The first step's text is longer, so only its start is checked.
				return text(view, R.id.step_text).startsWith("Sit comfortably");
			}
		});
		waitForSpoken(text(view, R.id.step_text));
		assertEquals("Start", text(view, R.id.button1));
		assertEquals("Not now", text(view, R.id.button2));
		// "Start" goes to a step whose second button reads "Back".
		view.findViewById(R.id.button1).performClick();
		assertEquals("Back", text(view, R.id.button2));
		// Its first button goes to the timed step, which has no buttons.
		view.findViewById(R.id.button1).performClick();
		assertEquals("Hold your attention on the warmth in your palms...", text(view, R.id.step_text));
		assertEquals(View.GONE, view.findViewById(R.id.button1).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.button2).getVisibility());
		// Idling lets the timer dialog be shown.
		ShadowLooper.idleMainLooper();
		Fragment timer = activity.getFragmentManager().findFragmentByTag("timer");
		// The dialog starts at the step's 3 seconds, as set before the first tick.
		assertEquals("3", text(timer.getView(), R.id.count_down));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After one second, 2000 ms are left, which rounds up to 2.
		assertEquals("2", text(timer.getView(), R.id.count_down));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Two more seconds end the timer, which goes to the timer_action step.
		assertEquals("How do you feel now?", text(view, R.id.step_text));
		waitForSpoken("How do you feel now?");
		view.findViewById(R.id.button1).performClick();
		// The last step has no buttons and no timer, so the session stops there.
		assertEquals("The session is complete. Come back tomorrow.", text(view, R.id.step_text));
		assertEquals(View.GONE, view.findViewById(R.id.button1).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.button2).getVisibility());
	}
}
