package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.gdthaigirlsdating.R;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherRegistersAndOpensTheMenu() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		waitFor(new Condition() {
			public boolean met() {
				return activity.getFragmentManager().findFragmentById(R.id.network_users_value) instanceof AppMenuFragment;
			}
		});
		String name = DeviceInfoSingleton.getInstance().getDeviceInfo().user_name;
		assertTrue(!name.isEmpty());
		assertEquals("Welcome", Resources.welcome);
		assertEquals("Welcome, " + name + "!", FragmentActivity.title.getText().toString());
	}
}
