/*
 * Hosts the app's screens in one container. Whenever the base activity calls setFragment, it
 * replaces the container's current content with the menu fragment.
 */
package com.selrara;

import android.os.Bundle;

import com.ralviren.brucha.FragmentActivity;
import com.gdthaigirlsdating.R;

public class PlaceboSelraRaFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setFragment() {
		getFragmentManager().beginTransaction()
				.replace(R.id.network_users_value, new AppMenuFragment())
				.commit();
	}
}
