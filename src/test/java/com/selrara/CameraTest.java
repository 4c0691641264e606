/*
 * Drives the camera and help screens of the started app through Robolectric's shadow cameras. Each
 * step is checked in three places: the views, the stored camera setting and the server's record of
 * the user's stream. Cameras are registered with addCamera before start(), so they exist when the
 * app first asks for them. waitFor polls because the streaming state changes on the looper and
 * over the network, not within the click.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.fragments.ChooseCamFragment;
import com.ralviren.brucha.fragments.HelpFragment;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.brucha.voip.SipEngineV2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Locale;

public class CameraTest extends AppTest {
	/**
	 * Depth-first search that returns on the first TextView whose whole text equals the given
	 * string; a partial match does not count, and a view that is neither a TextView nor a
	 * ViewGroup ends its branch with false.
	 */
	static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * Registers one camera id with its facing in ShadowCamera; these tests call it before start()
	 * so the app sees the camera when it builds its list of sources.
	 */
	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void helpTurnsTheFrontCameraOnAndTheFrameStopsIt() throws Exception {
		// Back camera is id 0 and front is id 1; the chooser lists them in that order ahead of the
		// microphone, so child 1 below is the front camera and child 2 the microphone.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		final PlaceboSelraRaFragmentActivity activity = start();
		// No camera setting is stored yet, so the fragment tagged Help is on screen, and its
		// turn_cam_on button opens the chooser.
		FrameTest.click(activity.getFragmentManager().findFragmentByTag("Help"), R.id.turn_cam_on);
		ChooseCamFragment choose = FrameTest.shown(activity, ChooseCamFragment.class);
		// The chooser cannot be dismissed by back or an outside tap; the user must pick a source.
		assertFalse(choose.isCancelable());
		assertEquals(Resources.choose_video_source, ((TextView) choose.getView().findViewById(R.id.choose_title)).getText().toString());
		LinearLayout sources = (LinearLayout) choose.getView().findViewById(R.id.sources);
		assertEquals(3, sources.getChildCount());
		assertEquals(Resources.microphone, ((Button) sources.getChildAt(2)).getText().toString());
		sources.getChildAt(1).performClick();
		assertEquals(SettingsDialog.Camera.CAMERA_FRONT, SettingsManager.getCameraSetting(activity));

		final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.actionBarFrame);
		// The stream counts as running only when all three agree: a SurfaceView is the frame's
		// first child, the front-camera label is shown, and the server reports exist 1 for this
		// user.
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return frame.getChildAt(0) instanceof SurfaceView && showsText(activity.getWindow().getDecorView(), Resources.use_front_cam)
						&& post("UserStreamExist", "app_user_id=" + FrameTest.me()).contains("\"exist\": \"1\"");
			}
		});
		// Tapping the frame while streaming stops the stream; the wait then checks that the
		// engine, the emptied frame, the label and the server flag, back at 0, all agree.
		frame.performClick();
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return !SipEngineV2.getInstance(activity).isStream() && frame.getChildCount() == 0
						&& showsText(activity.getWindow().getDecorView(), Resources.cam_not_use)
						&& post("UserStreamExist", "app_user_id=" + FrameTest.me()).contains("\"exist\": \"0\"");
			}
		});
	}

	@Test
	public void helpSkips() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		HelpFragment help = (HelpFragment) activity.getFragmentManager().findFragmentByTag("Help");
		// Help opens with the webcam-off text; skip must remove the fragment, not just hide it, so
		// shown() finds none.
		assertEquals(Resources.webcam_off_informer, ((TextView) help.getView().findViewById(R.id.help_text)).getText().toString());
		FrameTest.click(help, R.id.skip);
		assertNull(FrameTest.shown(activity, HelpFragment.class));
	}

	@Test
	public void microphoneStreamsAudioOnly() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		final PlaceboSelraRaFragmentActivity activity = start();
		final FrameLayout frame = (FrameLayout) activity.findViewById(R.id.actionBarFrame);
		// With no stream running, a frame tap opens the chooser instead of stopping anything.
		frame.performClick();
		ChooseCamFragment choose = FrameTest.shown(activity, ChooseCamFragment.class);
		((LinearLayout) choose.getView().findViewById(R.id.sources)).getChildAt(1).performClick();
		waitFor(new Condition() {
			public boolean met() throws Exception {
				return SipEngineV2.getInstance(activity).isStream() && showsText(activity.getWindow().getDecorView(), Resources.use_audio_only);
			}
		});
		// Audio-only streaming adds no preview, so the frame keeps no children.
		assertEquals(0, frame.getChildCount());
		// The expected address pads the id to eight ASCII digits, so it holds only if getSipFromId
		// does not follow the default locale's digits, which differ under "fa".
		Locale.setDefault(new Locale("fa"));
		assertEquals("sip:00001234@" + activity.getString(R.string.aster_host), SipEngineV2.getSipFromId(activity, "1234"));
	}

	@Test
	public void sipEngineIsTornDownOnDestroy() throws Exception {
		ActivityController<PlaceboSelraRaFragmentActivity> controller = Robolectric.buildActivity(PlaceboSelraRaFragmentActivity.class, launch(null)).setup();
		SipEngineV2 engine = SipEngineV2.getInstance(controller.get());
		// Runs the full teardown; afterwards the old engine has released its core and getInstance
		// must build a new engine instead of handing back the old one.
		controller.pause().stop().destroy();
		assertNull(engine.getCore());
		assertTrue(SipEngineV2.getInstance(controller.get()) != engine);
	}
}
