/*
 * Menu that lists three texts from PlaceboSelraRaResources, then the chat and market texts from
 * Resources. The same array from getRows() feeds both the adapter and onItemClick, so a row's
 * index decides which screen it opens. Most rows open their screen at once; "how it works" first
 * fetches the healing texts and opens only when they arrive.
 */
package com.selrara;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralviren.brucha.fragments.ImChatFragment;
import com.ralviren.brucha.fragments.MenuAdapter;
import com.ralviren.brucha.fragments.MenuFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.MarketFragment;
import com.selrara.models.PlTextsResponse;
import com.gdthaigirlsdating.R;

/**
 * The app's first screen: its own rows, then the chat and the market. Each row's screen replaces
 * the menu in its container, with a back-stack entry, since the menu's Back finishes the activity.
 */
public class AppMenuFragment extends MenuFragment {

	@Override
	protected String[] getRows() {
		// The order matters: onItemClick looks up a tapped row in this same array by its position.
		return new String[] {PlaceboSelraRaResources.start_healing, PlaceboSelraRaResources.how_it_works,
				PlaceboSelraRaResources.comments, Resources.chat, Resources.market};
	}

	@Override
	protected RecyclerView.Adapter setListViewAdapter() {
		return new MenuAdapter(this, getRows(), getActivity()) {
			@Override
			protected void setMenuItemAppearance(String positionName, ImageView categoryImageView, TextView countTextView, TextView authorNameTextView) {
				if (positionName.equals(PlaceboSelraRaResources.start_healing)) {
					categoryImageView.setImageResource(R.drawable.ic_start_healing);
				} else if (positionName.equals(PlaceboSelraRaResources.how_it_works)) {
					categoryImageView.setImageResource(R.drawable.ic_how_it_works);
				} else {
					categoryImageView.setImageResource(R.drawable.ic_comments);
				}
			}
		};
	}

	@Override
	public boolean onItemClick(View view, int position) {
		// A position past the rows is left unhandled and returns false.
		if (position >= getRows().length) {
			return false;
		}
		String row = getRows()[position];
		if (row.equals(PlaceboSelraRaResources.how_it_works)) {
			// The help text is the healing texts' first step.
			API.prepareRequest("GetPlTexts").execute(new API.ApiListener<PlTextsResponse>() {
				@Override
				public void loadComplete(PlTextsResponse result) {
					// The answer can arrive after the user has left the menu; the screen opens
					// only while the menu is resumed and the list has at least one text.
					if (isResumed() && result.getPlTexts() != null && result.getPlTexts().size() > 0) {
						open(HowToFragment.newInstance(result.getPlTexts().get(0).getText()));
					}
				}

				@Override
				public void loadError(String errorMessage) {
				}
			});
		} else if (row.equals(PlaceboSelraRaResources.start_healing)) {
			open(new HealingFragment());
		} else if (row.equals(PlaceboSelraRaResources.comments)) {
			open(new CommentsFragment());
		} else if (row.equals(Resources.chat)) {
			open(new ImChatFragment());
		} else {
			// Every row not matched above is the market, the last of the five.
			open(new MarketFragment());
		}
		return true;
	}

	private void open(Fragment fragment) {
		// The screen replaces the menu in the network_users_value container; without
		// addToBackStack, Back would not return to the menu.
		getFragmentManager().beginTransaction()
				.replace(R.id.network_users_value, fragment)
				.addToBackStack(null)
				.commit();
	}
}
