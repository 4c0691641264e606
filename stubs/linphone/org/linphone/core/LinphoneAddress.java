// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** A SIP address, as made by LinphoneCore.interpretUrl. */
public final class LinphoneAddress {

    /** SIP transports an account can use. */
    public enum TransportType {
        /**
         * The SDK also has UDP and TLS.
         */
        LinphoneTransportTcp
    }

    final String url;

    LinphoneAddress(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
