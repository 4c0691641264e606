/*
 * Hosts the app's main menu: a list of rows from getRows, bound by the adapter from
 * setListViewAdapter. A tap on a row is detected through the item touch listener and opens the
 * chat or market fragment in place of this one. The grid uses two columns only on wide screens
 * with more than four rows, and this is worked out again when the orientation changes. An
 * interstitial ad is loaded in onStop and shown the next time the view is created. The back key
 * stops speech output and finishes the activity.
 */
package com.ralviren.brucha.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralviren.brucha.FragmentActivity;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.MarketFragment;
import com.ralviren.texttospeech.TTS;
import com.gamainmodule.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuFragment extends BaseFragment implements RecyclerView.OnItemTouchListener{
    public static boolean LockFragmentClose = false;
    private int screenOrientation;
    private RecyclerView recyclerView;//контейнер списка категорий

    /**
     * Static so a loaded ad outlives this fragment instance. onStop loads it and the next
     * onCreateView shows it.
     */
    private static InterstitialAd interstitial;
    /**
     * Returning true from onSingleTapUp makes onTouchEvent report true only for a completed single
     * tap. onInterceptTouchEvent uses this to tell taps from scrolls.
     */
    GestureDetector mGestureDetector = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

    private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.menu_fragment, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.menuList);
        // Stored so onConfigurationChanged can tell whether the orientation really changed.
        screenOrientation = getActivity().getResources().getConfiguration().orientation;

        // Shows the ad only if the one loaded by an earlier onStop has finished loading. Otherwise
        // the menu opens without it.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }

        int spanCount = resolveSpanCount();

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        // Goes through the overridable factory so subclasses can supply their own adapter.
        recyclerView.setAdapter(setListViewAdapter());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(pauseOnRecyclerScrollListener);

        // The root view must be focusable and focused to receive key events, or the back-key
        // listener below never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        setHasOptionsMenu(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back stops any speech and closes the whole activity instead of popping the
                // fragment back stack. Only the key code is checked, not the key action.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    TTS.interruptTts();
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes leave the span count as it is.
        if(newConfig.orientation != screenOrientation){
            screenOrientation = newConfig.orientation;

            int spanCount = resolveSpanCount();
            ((StaggeredGridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    /**
     * Converts the screen width from pixels to dp by dividing by the density. For example, 1280 px
     * at density 2.0 is 640 dp, which qualifies for two columns only when getRows returns five or
     * more labels. The default two rows always give one column.
     */
    private int resolveSpanCount() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float dpi = getActivity().getResources().getDisplayMetrics().density;

        int spanCount = 1;
        if(width/dpi >= 640 && getRows().length > 4){
            spanCount = 2;
        }
        return spanCount;
    }

    /**
     * Subclasses can override this to supply a different adapter.
     */
    protected RecyclerView.Adapter setListViewAdapter(){
        return new MenuAdapter(this, getRows(), getActivity());
    }

    //Загрузка рекламы
    private void AdLoad() {
        // Each call builds a new ad object and replaces the static one, so only the latest ad
        // loaded is ever shown.
        interstitial = new InterstitialAd(getActivity().getBaseContext());
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_banner));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * onItemClick and resolveSpanCount call this again each time, so an override must return the
     * same labels in the same order as the adapter received.
     */
    protected String[] getRows(){
        return new String[] { Resources.chat, Resources.market};
    }


    @Override
    public void onResume() {
        super.onResume();
        // The greeting uses the stored user name. The title is made editable only when the name is
        // all digits, for example "12345" but not "Ann".
        setTitle(Resources.welcome+", "+ DeviceInfoSingleton.getInstance().getDeviceInfo().user_name+"!", true);
        ((FragmentActivity)getActivity()).setTitleEditable(DeviceInfoSingleton.getInstance().getDeviceInfo().user_name.matches("[0-9]+"));
    }


    /**
     * Consumes the event only when a tap lands on a row, so scroll gestures still reach the
     * RecyclerView.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && mGestureDetector.onTouchEvent(e)) {
            int pos = rv.getChildPosition(childView);
            onItemClick(childView, pos);
            return true;
        }
        return false;
    }

    /**
     * Positions at or past the end of the labels, such as the statistics row, return false and
     * open nothing. Chat and market replace the content of main_frame and are added to the back
     * stack, so back returns to the menu.
     */
    public boolean onItemClick(View view, int position) {
        if(position < getRows().length) {
            String row = getRows()[position];

        if (row.equals(Resources.chat)) {
                ImChatFragment imChatFragment = new ImChatFragment();
                getActivity().getFragmentManager().beginTransaction().replace(R.id.main_frame, imChatFragment).addToBackStack(null).commit();
                return true;

        } else if (row.equals(Resources.market)) {
            MarketFragment marketFragment = new MarketFragment();
            getActivity().getFragmentManager().beginTransaction().replace(R.id.main_frame, marketFragment).addToBackStack(null).commit();
            return true;
            }
        }
        return false;
    }

    /**
     * Nothing happens here, because all tap handling is done in onInterceptTouchEvent.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is found by its title, which matches the text added in updateOptionsMenu.
        if(item.getTitle().equals(Resources.profile)){
            new ChangeNameFragment().show(getFragmentManager(), "");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateOptionsMenu() {
        super.updateOptionsMenu();
        // Adds the profile entry that onOptionsItemSelected looks for by title.
        menu.add(Resources.profile);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Preload an interstitial to be shown the next time the menu is created
        AdLoad();
    }

}
