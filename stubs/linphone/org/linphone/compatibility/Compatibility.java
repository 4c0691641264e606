// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.compatibility;

import android.media.AudioManager;

/** Small helpers that hide differences between Android versions. */
public class Compatibility {

    private Compatibility() {
    }

    /** Puts the audio manager in communication mode for a call; a null manager is ignored. */
    public static void setAudioManagerInCallMode(AudioManager manager) {
        if (manager != null) {
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }
}
