/*
 * Screen that fetches the market categories and then builds one swipeable tab per category.
 * onCreateView inflates the layout, records the orientation and starts the GetMarketCategory
 * request. When the request answers, onTabsLoadComplete builds the pager adapter, links the tab
 * strip to the pager and hides the progress bar. Orientation changes are passed on to the adapter
 * so the card grids can change their column count without rebuilding the pages.
 */
package com.ralviren.market;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.API;
import com.gamainmodule.R;

public class MarketFragment extends BaseFragment {
    MarketPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
    View rootView;
    private int screenOrientation;

    /**
     * Runs only after the category request succeeds, so mViewPager and mAppSectionsPagerAdapter
     * stay null until then, and it expects rootView to be inflated already.
     */
    void onTabsLoadComplete(Categories categories){
        TabLayout tabs = (TabLayout)rootView.findViewById(R.id.tabs);

        mAppSectionsPagerAdapter = new MarketPagerAdapter(getActivity().getLayoutInflater(), categories.getMarketCategories(), getActivity());
        mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        tabs.setupWithViewPager(mViewPager);
        // Selecting a tab moves the pager to the same position, keeping the tab and the page in
        // step.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_market, null);
        // Stored so onConfigurationChanged can tell a real rotation from other configuration
        // changes.
        screenOrientation = getActivity().getResources().getConfiguration().orientation;

        API.prepareRequest("GetMarketCategory").execute(new API.ApiListener<Categories>() {
            @Override
            public void loadComplete(Categories entity) {
                // The answer can come after the user has left the screen.
                if (getActivity() != null) onTabsLoadComplete(entity);
            }
            @Override
            public void loadError(String error_description) {
            }
        });
        return rootView;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the grid columns only when the orientation actually changed; mViewPager is
        // null until the categories have loaded, and the pages made then get the current columns.
        if (newConfig.orientation != screenOrientation) {
            screenOrientation = newConfig.orientation;
            if (mViewPager != null) ((MarketPagerAdapter) mViewPager.getAdapter()).resetSpanCount();
        }
    }

}
