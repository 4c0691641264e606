// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** A LinphoneCoreListener that ignores every event; override the ones wanted. */
public class LinphoneCoreListenerBase implements LinphoneCoreListener {

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
    }
}
