// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the calls it places and moves each one state further on every iterate(), telling its
 * listener. There is no media and no network. iterate() may run on a timer thread, so the state is
 * guarded by this object's lock; the listener is called outside the lock, so it may call back in.
 */
public class LinphoneCore {

    /** How the core crosses firewalls. */
    public enum FirewallPolicy {
        UseIce
    }

    private final LinphoneCoreListener listener;
    private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
    private boolean destroyed;
    private boolean speakerEnabled;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    /** One event to tell the listener once the lock is released. */
    private static final class Event {
        final LinphoneCall call;
        final LinphoneCall.State state;

        Event(LinphoneCall call, LinphoneCall.State state) {
            this.call = call;
            this.state = state;
        }
    }

    /**
     * Moves each call one state further, dropping released calls, and gives every call that was
     * already in StreamsRunning a stats update.
     */
    public void iterate() {
        List<Event> events = new ArrayList<Event>();
        synchronized (this) {
            if (destroyed) {
                return;
            }
            for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
                if (!call.pending.isEmpty()) {
                    call.state = call.pending.removeFirst();
                    events.add(new Event(call, call.state));
                    if (call.state == LinphoneCall.State.CallReleased) {
                        calls.remove(call);
                    }
                } else if (call.state == LinphoneCall.State.StreamsRunning) {
                    events.add(new Event(call, null));
                }
            }
        }
        if (listener == null) {
            return;
        }
        for (Event e : events) {
            if (e.state != null) {
                listener.callState(this, e.call, e.state, "Call " + e.state);
            } else {
                listener.callStatsUpdated(this, e.call, e.call.stats);
            }
        }
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams();
    }

    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url == null || url.trim().isEmpty()) {
            throw new LinphoneCoreException("Cannot interpret url [" + url + "]");
        }
        String u = url.trim();
        // The SDK also adds the default proxy's domain to a bare name; this stub only adds sip:.
        return new LinphoneAddress(u.startsWith("sip:") || u.startsWith("sips:") ? u : "sip:" + u);
    }

    /** Places a call; it becomes Connected, then StreamsRunning, on the next iterates. */
    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (destroyed) {
            throw new LinphoneCoreException("Core destroyed");
        }
        if (to == null) {
            throw new LinphoneCoreException("No address to call");
        }
        // As on a phone, placing a call holds the call that is running.
        for (LinphoneCall other : calls) {
            if (!other.terminating && other.lastState() == LinphoneCall.State.StreamsRunning) {
                other.pending.add(LinphoneCall.State.Paused);
            }
        }
        LinphoneCall call = new LinphoneCall();
        // The SDK first reports outgoing and ringing states; this stub goes straight to Connected.
        call.pending.add(LinphoneCall.State.Connected);
        call.pending.add(LinphoneCall.State.StreamsRunning);
        calls.add(call);
        return call;
    }

    /** With no media, new params change nothing; a call the core doesn't hold is refused. */
    public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
        return calls.contains(call) ? 0 : -1;
    }

    /** A call that is (or is about to be) StreamsRunning becomes Paused. */
    public synchronized int pauseCall(LinphoneCall call) {
        if (call == null || call.terminating || !calls.contains(call)
                || call.lastState() != LinphoneCall.State.StreamsRunning) {
            return -1;
        }
        call.pending.add(LinphoneCall.State.Paused);
        return 0;
    }

    /** A call that is (or is about to be) Paused goes back to StreamsRunning. */
    public synchronized int resumeCall(LinphoneCall call) {
        if (call == null || call.terminating || !calls.contains(call)
                || call.lastState() != LinphoneCall.State.Paused) {
            return -1;
        }
        call.pending.add(LinphoneCall.State.StreamsRunning);
        return 0;
    }

    /** The call is released on the next iterate and then dropped; null or unknown calls are ignored. */
    public synchronized void terminateCall(LinphoneCall call) {
        if (call == null || call.terminating || !calls.contains(call)) {
            return;
        }
        call.terminating = true;
        call.pending.clear();
        // The SDK reports CallEnd before CallReleased; this stub skips it.
        call.pending.add(LinphoneCall.State.CallReleased);
    }

    /** Drops all calls without telling the listener; iterate() then does nothing. */
    public synchronized void destroy() {
        destroyed = true;
        calls.clear();
    }

    public void setCpuCount(int count) {
    }

    public void setNetworkReachable(boolean reachable) {
    }

    public synchronized void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public synchronized boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void setUseSipInfoForDtmfs(boolean use) {
    }

    /**
     * These settings are ignored in this stub; the SDK applies them to media and network.
     */
    public void setFirewallPolicy(FirewallPolicy policy) {
    }

    public void enableVideo(boolean capture, boolean display) {
    }

    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
    }

    public void setPlaybackGain(float gain) {
    }

    public void setVideoDevice(int id) {
    }

    public void setDeviceRotation(int rotation) {
    }

    public void setVideoWindow(Object window) {
    }

    public void setPreviewWindow(Object window) {
    }
}
