/*
 * TTS.play must copy the language profiles to external storage before it returns, then create a
 * speech engine. The engine speaks nothing until its init listener reports success, which the test
 * fires by hand. The text is then spoken in English, and interruptTts stops the engine.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.ralviren.texttospeech.TTS;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

public class TtsTest extends AppTest {
	@Test
	public void profilesAreCopiedAndTheTextIsSpokenInItsLanguageThenCutOff() throws Exception {
		final String text = "The weather is very nice today and we are going to the park together";
		TTS.play(text);
		// Checked right after play returns, so the copy of the profile files must happen within
		// the call.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "brucha/profiles/en").exists());
		waitFor(new Condition() {
			public boolean met() {
				return ShadowTextToSpeech.getLastTextToSpeechInstance() != null;
			}
		});
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine takes no speech until it calls onInit, which Robolectric's never does.
		Thread.sleep(500);
		// Half a second after creation, nothing may have been spoken yet.
		assertNull(shadowOf(tts).getLastSpokenText());
		// The init listener is fired by hand with SUCCESS, which allows the queued text to be
		// spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		waitFor(new Condition() {
			public boolean met() {
				return text.equals(shadowOf(tts).getLastSpokenText());
			}
		});
		assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
		TTS.interruptTts();
		assertTrue(shadowOf(tts).isStopped());
	}
}
