// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/** Holds the account builder. */
public class LinphonePreferences {

    private LinphonePreferences() {
    }

    /**
     * Collects an account's settings. saveNewAccount() checks them and counts the account as
     * registered at once; with no network there is nothing further to do.
     */
    public static class AccountBuilder {

        private final LinphoneCore core;
        private String domain;
        private String username;
        private String password;
        private String proxy;
        private LinphoneAddress.TransportType transport;
        private String expires;
        private boolean outboundProxyEnabled;
        private boolean avpfEnabled;
        private boolean enabled = true;
        private boolean registered;

        public AccountBuilder(LinphoneCore core) {
            this.core = core;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        public AccountBuilder setExpires(String expires) {
            this.expires = expires;
            return this;
        }

        public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
            this.outboundProxyEnabled = enabled;
            return this;
        }

        public AccountBuilder setAvpfEnabled(boolean enabled) {
            this.avpfEnabled = enabled;
            return this;
        }

        public AccountBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Fails when there is no core, username or domain, or when expires is not a number. */
        public void saveNewAccount() throws LinphoneCoreException {
            if (core == null) {
                throw new LinphoneCoreException("No core");
            }
            if (username == null || username.isEmpty() || domain == null || domain.isEmpty()) {
                throw new LinphoneCoreException("Username and domain are needed");
            }
            if (expires != null) {
                try {
                    Integer.parseInt(expires);
                } catch (NumberFormatException e) {
                    throw new LinphoneCoreException("Bad expires [" + expires + "]");
                }
            }
            registered = enabled;
        }
    }
}
