/*
 * Tests the market screen opened from the menu: category tabs over pages of app-card grids,
 * installed and not-installed labels with their colors, image loading at a size class, the grid's
 * column count after rotation, the app detail screen with store and direct install, and a
 * screen-view analytics hit. openMarket taps the menu's market row and polls until a named card is
 * shown. card searches the pager's attached pages for that card. Installed state comes from the
 * shadow package manager, which a test fills before start().
 */
package com.selrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.CategoryViewFragment;
import com.ralviren.market.detail.AppDetailFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class MarketTest extends AppTest {
	/** Opens the market from the menu's market row; returns its pager once a card of the app is shown. */
	static ViewPager openMarket(final PlaceboSelraRaFragmentActivity activity, final String app) throws Exception {
		AppMenuFragment menu = (AppMenuFragment) activity.getFragmentManager().findFragmentById(R.id.network_users_value);
		// Position 4 is the market row; the item handler is called directly, with no clicked view.
		menu.onItemClick(null, 4);
		waitFor(new Condition() {
			public boolean met() {
				ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
				// The pager exists only once the fragment transaction has run, and the card only
				// once the categories have loaded, so both are checked on each poll.
				return pager != null && card(pager, app) != null;
			}
		});
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** The card of the app on the pager's pages. */
	static View card(ViewPager pager, String app) {
		// Only attached children are searched: pages the pager has not created and grid rows not
		// yet laid out are missed, so null can mean "not shown yet" as well as "absent".
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each page is expected to hold a cardList grid, and each grid row a name TextView;
			// the casts and lookups rely on that.
			RecyclerView grid = (RecyclerView) pager.getChildAt(i).findViewById(R.id.cardList);
			for (int j = 0; j < grid.getChildCount(); j++) {
				if (((TextView) grid.getChildAt(j).findViewById(R.id.name)).getText().toString().equals(app)) return grid.getChildAt(j);
			}
		}
		return null;
	}

	@Test
	public void marketShowsCategoryTabsWithGridsOfAppCards() throws Exception {
		// Installing a package with this name makes Chess Club read as installed, while Puzzle
		// Box, which has no package here, stays not installed.
		PackageInfo chess = new PackageInfo();
		chess.packageName = "com.example.chess";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chess);
		PlaceboSelraRaFragmentActivity activity = start();
		final ViewPager pager = openMarket(activity, "Chess Club");
		// The card's parent is the Games page's grid, whose adapter must hold three apps.
		RecyclerView games = (RecyclerView) card(pager, "Chess Club").getParent();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		assertEquals("Games", tabs.getTabAt(0).getText());
		assertEquals("Tools", tabs.getTabAt(1).getText());
		assertEquals(3, games.getAdapter().getItemCount());
		TextView chessState = (TextView) card(pager, "Chess Club").findViewById(R.id.is_app_installed);
		assertEquals(Resources.installed, chessState.getText().toString());
		// Installed and not-installed labels each carry their own fixed text color, checked as
		// ARGB ints.
		assertEquals(0xFF388E3C, chessState.getCurrentTextColor());
		TextView puzzleState = (TextView) card(pager, "Puzzle Box").findViewById(R.id.is_app_installed);
		assertEquals(Resources.not_installed, puzzleState.getText().toString());
		assertEquals(0xFFF57C00, puzzleState.getCurrentTextColor());
		// 320dp x 470dp: 2 columns of 235px, the 256px size class.
		waitFor(new Condition() {
			public boolean met() {
				// Done once the picture drawable is set and the image cache holds a key whose URL
				// requests the 256 size class.
				return ((ImageView) card(pager, "Chess Club").findViewById(R.id.picture)).getDrawable() != null
						&& ImageLoader.getInstance().getMemoryCache().keys().toString().contains("/images/chess.png?s=256_");
			}
		});
		// 320dp wide: (320 + 40) / 140 = 2 columns; turned to 470dp: 3.
		assertEquals(2, ((GridLayoutManager) games.getLayoutManager()).getSpanCount());
		// The activity handles rotation itself, so landscape qualifiers are set and
		// onConfigurationChanged is called by hand with a copy of the current configuration marked
		// landscape; the same grid must then report three spans.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(land);
		assertEquals(3, ((GridLayoutManager) games.getLayoutManager()).getSpanCount());
	}

	@Test
	public void marketTurnedThenLeftBeforeItsCategoriesArrive() throws Exception {
		PlaceboSelraRaFragmentActivity activity = start();
		((AppMenuFragment) activity.getFragmentManager().findFragmentById(R.id.network_users_value)).onItemClick(null, 4);
		activity.getFragmentManager().executePendingTransactions();
		Configuration land = new Configuration(activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(land);
		activity.getFragmentManager().popBackStackImmediate();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aCardOpensTheAppDetailThatInstallsFromTheStoreOrDirectly() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = start();
		// Torch is listed under the second tab, so selecting tab 1 must move the pager to page 1.
		ViewPager pager = openMarket(activity, "Torch");
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
		assertEquals(1, pager.getCurrentItem());
		card(pager, "Torch").performClick();
		// The detail screen fills its title only after the app's data loads, so a non-empty title
		// marks that point.
		waitFor(new Condition() {
			public boolean met() {
				View title = activity.findViewById(R.id.app_title);
				return title != null && ((TextView) title).getText().length() > 0;
			}
		});
		final AppDetailFragment detail = (AppDetailFragment) activity.getFragmentManager().findFragmentById(R.id.main_frame);
		final View view = detail.getView();
		assertEquals("Torch", ((TextView) view.findViewById(R.id.app_title)).getText().toString());
		assertEquals("A simple and bright flashlight.", ((TextView) view.findViewById(R.id.description)).getText().toString());
		// Viewed and download counts come from the server's data for this app; the download count
		// is shown after the download label.
		assertEquals("301", ((TextView) view.findViewById(R.id.viewed)).getText().toString());
		assertEquals(Resources.download + ": 210", ((TextView) view.findViewById(R.id.downloaded)).getText().toString());
		assertEquals(Resources.not_installed, ((TextView) view.findViewById(R.id.is_app_installed)).getText().toString());
		waitFor(new Condition() {
			public boolean met() {
				return ((ImageView) view.findViewById(R.id.logo)).getDrawable() != null;
			}
		});

		// The store button must start an intent whose data is a market details URI for the app's
		// package.
		view.findViewById(R.id.install_google).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.torch", store.getDataString());

		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.download_progress);
		// Direct install shows the progress bar at once. The download then runs off the main
		// thread, and when it finishes an install intent is started, so the wait is for any
		// started activity.
		view.findViewById(R.id.install_direct).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The install intent is typed as an APK and points to a non-empty file in the app's files
		// directory; the bar ends at 100 and is hidden.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		assertEquals(activity.getFilesDir(), new File(install.getData().getPath()).getParentFile());
		assertEquals(100, progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void categoryViewReportsItsScreenViewWhenItsViewIsMade() throws Exception {
		// Normal permissions, granted as Android grants them at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Makes ShadowLog keep GAv4 debug lines so the analytics hit can be seen in the logs.
		ShadowLog.setLoggable("GAv4", android.util.Log.DEBUG);
		PlaceboSelraRaFragmentActivity activity = start();
		// The fragment is added directly; the wait ends when a hit-delivery log line carries the
		// fragment's class name as the screen name and the screenview hit type.
		activity.getFragmentManager().beginTransaction().add(R.id.main_frame, new CategoryViewFragment()).commit();
		waitFor(new Condition() {
			public boolean met() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
					if (item.msg.startsWith("Hit delivery requested") && item.msg.contains("cd=com.ralviren.market.CategoryViewFragment,")
							&& item.msg.contains("t=screenview")) return true;
				}
				return false;
			}
		});
	}
}
