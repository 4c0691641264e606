// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** Parameters of a call; with no media, they have no effect. */
public final class LinphoneCallParams {

    LinphoneCallParams() {
    }

    public void enableLowBandwidth(boolean enable) {
    }

    public void setVideoEnabled(boolean enable) {
    }
}
