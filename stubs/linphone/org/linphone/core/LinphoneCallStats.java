// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** Statistics of a running call; this stand-in carries no media, so it holds nothing. */
public final class LinphoneCallStats {

    LinphoneCallStats() {
    }
}
