// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** Receives the core's events; they are told from LinphoneCore.iterate(). */
public interface LinphoneCoreListener {

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
}
