// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.mediastream.video.capture.hwconf;

/** Device quirks; this stand-in knows of none. */
public final class Hacks {

    private Hacks() {
    }

    /** Whether volume must be emulated through playback gain; never needed here. */
    public static boolean needSoftvolume() {
        // Fixed false on every device, while the SDK decides this by device model.
        return false;
    }
}
