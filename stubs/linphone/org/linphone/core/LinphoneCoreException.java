// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

/** Thrown when the core cannot do what it was asked. */
public class LinphoneCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public LinphoneCoreException(String message) {
        super(message);
    }
}
