// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** Parameters of a call; the setters only store their values. */
public final class LinphoneCallParams {

    boolean lowBandwidth;
    boolean videoEnabled;

    LinphoneCallParams() {
    }

    LinphoneCallParams copy() {
        LinphoneCallParams c = new LinphoneCallParams();
        c.lowBandwidth = lowBandwidth;
        c.videoEnabled = videoEnabled;
        return c;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public void setVideoEnabled(boolean enable) {
        videoEnabled = enable;
    }
}
