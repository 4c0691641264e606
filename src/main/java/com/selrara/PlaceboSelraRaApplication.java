/*
 * Supplies this app's resource string class and a tracker string, read from string resources, to
 * the shared application base class.
 */
package com.selrara;

import com.ralviren.brucha.registration.CurrentApplication;
import com.ralviren.brucha.registration.Resources;

import org.linphone.R;

public class PlaceboSelraRaApplication extends CurrentApplication {
	@Override
	public Class<? extends Resources> getResourcesClass() {
		return PlaceboSelraRaResources.class;
	}

	@Override
	public String getAppTracker() {
		return getString(R.string.pref_debug_key);
	}
}
