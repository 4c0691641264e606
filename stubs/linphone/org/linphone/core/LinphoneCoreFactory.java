// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.core;

import android.content.Context;

/** Makes cores; one factory per process. */
public class LinphoneCoreFactory {

    private static LinphoneCoreFactory instance;

    LinphoneCoreFactory() {
    }

    public static synchronized LinphoneCoreFactory instance() {
        if (instance == null) {
            instance = new LinphoneCoreFactory();
        }
        return instance;
    }

    /** The listener may be null; the context is not used, since there is no media or network. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) throws LinphoneCoreException {
        return new LinphoneCore(listener);
    }
}
