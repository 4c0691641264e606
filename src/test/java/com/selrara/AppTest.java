package com.selrara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.ralviren.brucha.fragments.GCMService;
import com.ralviren.brucha.registration.RegistrationActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

/**
 * Base of the tests that run the app as its user does: on a device with its card mounted,
 * against the server replacement in stubs/server, started here when it isn't running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * Set only when this class started the server, never when one was already listening.
	 */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// A server already on the port is reused and left running, since nothing here stops it.
		if (serverUp()) return;
		// Stderr is merged into stdout and both go to target/server.log, relative to the working
		// directory.
		server = new ProcessBuilder("python3", "stubs/server/server.py")
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		// Kills the child when the JVM exits; it reads the field then, so it stops whichever
		// process was started last.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
		// Polls up to 100 times at 100 ms, about 10 s, then goes on without failing; the first
		// request would then throw.
		for (int i = 0; i < 100 && !serverUp(); i++) Thread.sleep(100);
	}

	static void stopServer() throws Exception {
		// Waits for the exit so the port is free; otherwise serverUp could still see the dying
		// server and startServer would skip the restart.
		server.destroy();
		server.waitFor();
	}

	/**
	 * Any failure to connect, refused or otherwise, counts as down.
	 */
	private static boolean serverUp() {
		try {
			new Socket("127.0.0.1", 8765).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static GCMService gcmService;

	/** Plays the device: its card mounted, and the app's GCM service bound as Android binds it. */
	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app keeps its files under brucha on the card, including brucha/chatDB.
		new File(Environment.getExternalStorageDirectory(), "brucha").mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		gcmService = Robolectric.setupService(GCMService.class);
		// A bindService to GCMService from the app then gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GCMService.class), gcmService.onBind(null));
	}

	/** Calls the server replacement as another client would: another user's device, or a look at its state. */
	static String post(String method, String body) throws Exception {
		// The method is the URL path; callers pass the body already form-encoded, with %20 for
		// spaces.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + method).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes next() return the whole response as one token; an empty body
		// throws.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Tasks posted to the main looper run only when it is idled here.
			ShadowLooper.idleMainLooper();
			if (condition.met()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Starts the launcher and returns the intent of the activity it opens once registered. */
	static Intent launch(Intent extras) throws Exception {
		final RegistrationActivity launcher = Robolectric.buildActivity(RegistrationActivity.class, extras).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				// peek leaves the intent queued, so the get below still returns it.
				return shadowOf(launcher).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** The app as its user starts it: the launcher, then the main activity it opens. */
	static PlaceboSelraRaFragmentActivity start() throws Exception {
		// The main activity receives the launcher's intent, extras included.
		return Robolectric.buildActivity(PlaceboSelraRaFragmentActivity.class, launch(null)).setup().get();
	}
}
