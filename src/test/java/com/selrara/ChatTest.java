package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.gamainmodule.R;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChatTest extends AppTest {

	/** The partner's side: a form POST to the server's API, as the partner's device sends it. */
	static void partner(String method, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + method).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		c.getInputStream().close();
	}

	/** Opens the chat in main_frame with the arguments AllUserAdapter's row click builds. */
	static ChatFragment openChat(Activity activity, String userId, String name, String stream) throws Exception {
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
		activity.getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_frame, chat).commit();
		waitFor(new Condition() {
			public boolean met() {
				return true;
			}
		});
		return chat;
	}

	@Test
	public void openingAChatStoresAndSpeaksTheNewMessages() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		SettingsManager.storageTtsSetting(activity, SettingsDialog.Tts.TTS_ON);
		String me = DeviceInfoSingleton.getInstance().getDeviceInfo().user_id;
		partner("SendGCM", "device_id=501001&receiver_id=" + me + "&text=Hallo%20from%20Anna");
		final ChatFragment chat = openChat(activity, "1001", "Anna", "2");
		final ListView list = (ListView) chat.getView().findViewById(R.id.message_list);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertNotEquals(-1, GlobalData.getUserId("1001"));
		assertEquals(0, GlobalData.getMessages(GlobalData.getUserId("1001")).get(0).getFlag());
		waitFor(new Condition() {
			public boolean met() {
				TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
				return tts != null && "Hallo from Anna".equals(shadowOf(tts).getLastSpokenText());
			}
		});
	}
}
