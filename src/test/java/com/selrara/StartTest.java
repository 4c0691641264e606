/*
 * Tests the launcher's registration path: a normal start that reaches the menu with the registered
 * user's name in the title, a start with no active network, and a start with the server down. In
 * that last case the app must show a no-connection dialog, and its retry button must succeed once
 * the server is back. The server is stopped and started around the launcher so that only the first
 * attempt fails.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.RegistrationActivity;
import com.ralviren.brucha.registration.Resources;
import com.gdthaigirlsdating.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
	@Test
	public void launcherRegistersAndOpensTheMenu() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		waitFor(new Condition() {
			public boolean met() {
				return activity.getFragmentManager().findFragmentById(R.id.network_users_value) instanceof AppMenuFragment;
			}
		});
		// Registration must have stored a non-empty user name, and the server texts must have
		// replaced the welcome field's own name.
		String name = DeviceInfoSingleton.getInstance().getDeviceInfo().user_name;
		assertTrue(!name.isEmpty());
		assertEquals("Welcome", Resources.welcome);
		// The title is built as the welcome text, a comma, the user name and an exclamation mark.
		assertEquals("Welcome, " + name + "!", FragmentActivity.title.getText().toString());
	}

	@Test
	public void launcherRegistersWithNoActiveNetwork() throws Exception {
		// With the active network info set to null, the test only requires launch not to throw.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(null);
	}

	@Test
	public void unreachableServerIsToldAndRetried() throws Exception {
		// The server is stopped before the launcher is built, so its first registration request
		// fails.
		stopServer();
		final RegistrationActivity launcher = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message must be the no_connection string from the module's resources.
		assertEquals(launcher.getString(com.gamainmodule.R.string.no_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		startServer();
		// The server is restarted before the positive button is pressed, so the retry reaches it;
		// success starts the next activity and finishes the launcher.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(launcher).peekNextStartedActivity() != null;
			}
		});
		assertTrue(launcher.isFinishing());
	}
}
