// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

import java.util.LinkedList;

/**
 * A call placed by a LinphoneCore. The core moves it through its states; the state fields are
 * guarded by the core's lock.
 */
public class LinphoneCall {

    /** Call states; compare with ==. */
    public static final class State {

        /**
         * The SDK has more states than these, such as CallEnd.
         */
        public static final State Connected = new State("Connected");
        public static final State StreamsRunning = new State("StreamsRunning");
        public static final State Paused = new State("Paused");
        public static final State Error = new State("Error");
        public static final State CallReleased = new State("CallReleased");

        private final String name;

        private State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final LinphoneCallStats stats = new LinphoneCallStats();
    final LinkedList<State> pending = new LinkedList<State>();
    State state;
    boolean terminating;

    /** The state the call is in once all the moves already asked for have been made. */
    State lastState() {
        return pending.isEmpty() ? state : pending.getLast();
    }

    public State getState() {
        return state;
    }

    /** With no media, the camera is not used. */
    public void enableCamera(boolean enabled) {
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        // Always blank defaults here, not the call's own params.
        return new LinphoneCallParams();
    }
}
