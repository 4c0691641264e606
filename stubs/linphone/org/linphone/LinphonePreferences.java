// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/** Holds the account builder. */
public class LinphonePreferences {

    private LinphonePreferences() {
    }

    /** Collects an account's settings; with no network, saving it registers nothing. */
    public static class AccountBuilder {

        public AccountBuilder(LinphoneCore core) {
        }

        public AccountBuilder setDomain(String domain) {
            return this;
        }

        public AccountBuilder setUsername(String username) {
            return this;
        }

        public AccountBuilder setPassword(String password) {
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            return this;
        }

        public AccountBuilder setExpires(String expires) {
            return this;
        }

        public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
            return this;
        }

        public AccountBuilder setAvpfEnabled(boolean enabled) {
            return this;
        }

        public AccountBuilder setEnabled(boolean enabled) {
            return this;
        }

        /**
         * Saves nothing in this stub; the SDK adds the account to the core.
         */
        public void saveNewAccount() throws LinphoneCoreException {
        }
    }
}
