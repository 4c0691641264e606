/*
 * Shows all registered users, fetched from the server page by page, under a sliding filter panel
 * whose settings persist in SharedPreferences. onCreateView picks a layout manager from the
 * listType resource, binds an empty AllUserAdapter and builds the panel, which requests the
 * country and language lists. Once both answers are in, the saved filter is restored, the first
 * page is requested and the panel collapses. Scrolling to the end requests the next page from the
 * loaded count. Apply saves the filter, binds a fresh adapter and reloads from position 0.
 * mIsLoading and a per-request adapter check keep overlapping or stale answers out of the list.
 */
package com.ralviren.brucha.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralviren.brucha.adapters.AllUserAdapter;
import com.ralviren.brucha.adapters.CountryAndLanguageSpinnerAdapter;
import com.ralviren.brucha.adapters.GenderAdapter;
import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.models.AllLanguages;
import com.ralviren.brucha.models.ApiIM;
import com.ralviren.brucha.models.Country;
import com.ralviren.brucha.models.CountryList;
import com.ralviren.brucha.models.Language;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.User;
import com.ralviren.brucha.search.UserList;
import com.ralviren.brucha.views.RunningBondLayoutManager;
import com.ralviren.gcm.GcmUiUpdateListener;
import com.gamainmodule.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Клас реализации функционала экрана со списком всех зарегестрированых пользователей.<br>
 */
public class ImChatFragment extends BaseFragment implements GcmUiUpdateListener {

    private View mRootView;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private ProgressBar mProgressBar;

    /**
     * Its concrete class follows mListType: LinearLayoutManager, StaggeredGridLayoutManager,
     * GridLayoutManager or RunningBondLayoutManager. The scroll listener and
     * onConfigurationChanged cast it by the same mListType, so the two must stay in step.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Page size for requests that do not pass their own limit. It starts at 20, and the grid span
     * resolvers recalculate it, never below 20. For the two list types it stays 20.
     */
    private int mItemsLoadingStep = 20;
    /**
     * One of the list-type constants below, read from the listType integer resource; any other
     * value leaves mLayoutManager and mProgressBar null.
     */
    private int mListType;
    private int mAvatarType;

    private SwitchCompat videoFilterSwitch;
    private SwitchCompat popularityFilterSwitch;
    private SwitchCompat mFriendsFilterSwitch;
    private TextView nameFilter;
    private Spinner mGenderSpinner;
    private Spinner mLanguageSpinner;
    private Spinner mCountrySpinner;
    private FrameLayout mFilterLayout;
    private TextView mStartAgeFilter;
    private TextView mStopAgeFilter;

    private Button mOpenFilter;
    private Button mCancelFilter;
    private Button mClearFilter;
    private Button mApplyFilter;

    /**
     * Null until loadFilterSettings or Apply fills it; loadMoreItems calls isEmpty on it only
     * after mFilterIsInitialized is set, by which time loadFilterSettings has given it at least an
     * empty string.
     */
    private String mNameFilterString;

    private CountryAndLanguageSpinnerAdapter mCountrySpinnerAdapter;
    private CountryAndLanguageSpinnerAdapter mLanguageSpinnerAdapter;
    private boolean mIsFriendsOnly;
    private boolean mIsVideoStream;
    private boolean mIsPopularOnly;

    private int screenOrientation;

    /**
     * Set by the two list callbacks; whichever callback sees the other flag already true finishes
     * initialization.
     */
    private boolean mLanguagesAreLoaded = false;
    private boolean mCountiesAreLoaded = false;
    /**
     * Gate for loadMoreItems: until loadFilterSettings has run, loadMoreItems sends no request.
     */
    private boolean mFilterIsInitialized = false;
    /**
     * Last measured height of the filter panel in pixels, 0 until measured; the collapse offset is
     * computed from it.
     */
    private float mFilterLayoutHeight = 0;
    /**
     * True while a page request is out; the scroll listener starts no new request while it is set.
     */
    private boolean mIsLoading;

    /**
     * Values compared with the listType resource; VERTICAL_LIST adds a divider decoration,
     * VERTICAL_LIST_SHIFTED uses the same linear manager without it.
     */
    public static int VERTICAL_LIST = 0;
    public static int VERTICAL_GRID = 1;
    public static int HORIZONTAL_STAGGERED_GRID = 2;
    public static int VERTICAL_RUNNING_BOND_GRID = 3;
    public static int VERTICAL_LIST_SHIFTED = 4;
    public static int HORIZONTAL_STAGGERED_GRID_PLAYBOY = 5;

    /**
     * Avatar shape codes; the avatarType resource value is handed straight to AllUserAdapter.
     */
    public static int RECTANGLE_AVATARS = 0;
    public static int ROUNDED_CORNERS_AVATARS = 1;
    public static int CIRCLED_AVATARS = 2;

    /**
     * Removed and re-added together with scrollListener, so both stop when paging ends and resume
     * on the next bindNewAdapter.
     */
    private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the base class builds the menu that updateOptionsMenu adds the delete items
        // to.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.roster_fragment_layout, null);
        // Reset for each new view so the panel is re-measured and the fragment waits for both
        // lists again before loading users.
        mFilterLayoutHeight = 0;
        mLanguagesAreLoaded = false;
        mCountiesAreLoaded = false;
        setTitle(Resources.chat, false);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.im_recycler);
        mEmptyTextView = (TextView) mRootView.findViewById(R.id.empty_textview);
        mEmptyTextView.setText(Resources.not_found);

        // Both integers come from resources, so the list shape and avatar shape are chosen per
        // build or configuration, not at runtime.
        mListType = getResources().getInteger(R.integer.listType);
        mAvatarType = getResources().getInteger(R.integer.avatarType);

        // Vertical layouts use the footer progress bar, horizontal ones the bar at the right edge,
        // matching the direction in which new items appear.
        if (mListType == VERTICAL_LIST) {
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.footer_progressbar);
            mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity());
            mRecyclerView.addItemDecoration(itemDecoration);

        } else if (mListType == VERTICAL_LIST_SHIFTED) {
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.footer_progressbar);
            mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        } else if (mListType == HORIZONTAL_STAGGERED_GRID || mListType == HORIZONTAL_STAGGERED_GRID_PLAYBOY) {
            // The span resolver also sets mItemsLoadingStep for this screen size.
            int spanCount = resolveHorizontalGridSpanCount();
            mLayoutManager = new StaggeredGridLayoutManager(spanCount, LinearLayoutManager.HORIZONTAL);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.righter_progressbar);
        } else if (mListType == VERTICAL_GRID) {
            int spanCount = resolveVerticalGridSpanCount();
            mLayoutManager = new GridLayoutManager(getActivity(), spanCount, LinearLayoutManager.VERTICAL, false);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.footer_progressbar);

        } else if (mListType == VERTICAL_RUNNING_BOND_GRID) {
            int spanCount = resolveVerticalGridSpanCount();
            mLayoutManager = new RunningBondLayoutManager(spanCount);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.footer_progressbar);
        }
        // Must be set before bindNewAdapter, whose scroll listener casts mLayoutManager.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // An empty adapter is bound first; it gets users only after both filter lists have loaded.
        bindNewAdapter();
        mFilterLayout = (FrameLayout) mRootView.findViewById(R.id.filter);
        // Building the panel starts the country and language requests, which in turn trigger the
        // first user load.
        mFilterLayout.addView(createFilterLayout());

        return mRootView;
    }

    private View createFilterLayout() {
        // Recorded here so onConfigurationChanged can tell whether the orientation really changed.
        screenOrientation = getActivity().getResources().getConfiguration().orientation;
        View filterLayout = LayoutInflater.from(getActivity()).inflate(R.layout.filter_layout, null);

        mLanguageSpinner = (Spinner) filterLayout.findViewById(R.id.language_filter_spinner);
        mCountrySpinner = (Spinner) filterLayout.findViewById(R.id.country_list);
        // Both requests run concurrently; their order of completion does not matter because each
        // callback checks the other's flag.
        getLanguageList();
        getCountryList();

        nameFilter = (TextView) filterLayout.findViewById(R.id.name_filter);
        ((TextInputLayout) filterLayout.findViewById(R.id.name_filter_wrapper)).setHint(Resources.name_contain);

        ((TextView) filterLayout.findViewById(R.id.friends_filter_title)).setText(Resources.only_friends);
        mFriendsFilterSwitch = (SwitchCompat) filterLayout.findViewById(R.id.friends_filter_switch);

        ((TextView) filterLayout.findViewById(R.id.video_filter_title)).setText(Resources.all_video);
        videoFilterSwitch = (SwitchCompat) filterLayout.findViewById(R.id.video_filter_switch);

        ((TextView) filterLayout.findViewById(R.id.popularity_filter_title)).setText(Resources.popularity);
        popularityFilterSwitch = (SwitchCompat) filterLayout.findViewById(R.id.popularity_filter_switch);

        mGenderSpinner = (Spinner) filterLayout.findViewById(R.id.gender_list);
        // Entry order defines the gender code: position 0 is the "gender" prompt, 1 female, 2
        // male, and loadMoreItems sends the position itself.
        mGenderSpinner.setAdapter(new GenderAdapter(getActivity(),
                new String[] {Resources.gender, Resources.female, Resources.male}));

        TextView startAgeTitle = (TextView) filterLayout.findViewById(R.id.from_age);
        startAgeTitle.setText(Resources.age);
        // Declared as TextView fields but cast to EditText here; only getText and setText are used
        // on them.
        mStartAgeFilter = (EditText) filterLayout.findViewById(R.id.start_age);
        mStopAgeFilter = (EditText) filterLayout.findViewById(R.id.stop_age);

        mOpenFilter = (Button) filterLayout.findViewById(R.id.btn_filter);
        mOpenFilter.setText(Resources.search);
        mCancelFilter = (Button) filterLayout.findViewById(R.id.btn_cancel);
        mCancelFilter.setText(getResources().getString(android.R.string.cancel));
        mClearFilter = (Button) filterLayout.findViewById(R.id.btn_clear);
        mClearFilter.setText(Resources.reset);
        mApplyFilter = (Button) filterLayout.findViewById(R.id.btn_apply);
        mApplyFilter.setText(Resources.search);

        // Switching friends-only also rebuilds the menu, so the delete-all-friends item appears or
        // disappears at once.
        mFriendsFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsFriendsOnly = isChecked;
                updateOptionsMenu();
            }
        });
        // Video and popularity values are only kept in fields; they reach the server on the next
        // request and are saved only on Apply.
        videoFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsVideoStream = isChecked;
            }
        });
        popularityFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsPopularOnly = isChecked;
            }
        });

        mOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabled here because Apply disables it until its request returns.
                mApplyFilter.setEnabled(true);
                // Opening needs both spinner adapters, since loadFilterSettings looks up the saved
                // country and language in them.
                if (mLanguagesAreLoaded && mCountiesAreLoaded) {
                    loadFilterSettings();
                    // Slides the panel from its collapsed offset back to 0. With a measured height
                    // of 600 px, a touch area of 144 px and margins of 24 px, the start offset is
                    // 144 + 48 - 600 = -408 px.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(mFilterLayout, "translationY",
                            getResources().getDimension(R.dimen.touch_area_size)
                                    + 2 * getResources().getDimension(R.dimen.button_side_margin)
                                    - mFilterLayoutHeight, 0);
                    anim.setDuration(300);
                    anim.start();
                    mOpenFilter.setVisibility(View.GONE);
                    mCancelFilter.setVisibility(View.VISIBLE);
                    mClearFilter.setVisibility(View.VISIBLE);
                    mApplyFilter.setVisibility(View.VISIBLE);
                } else {
                    Snackbar.make(mRootView, "Data is loading. Try again in 3 seconds", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // Collapses the panel without saving; the next open reloads the saved values through
        // loadFilterSettings, although the switch fields keep whatever was toggled.
        mCancelFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(mFilterLayout, "translationY", 0,
                        getResources().getDimension(R.dimen.touch_area_size)
                                + 2 * getResources().getDimension(R.dimen.button_side_margin)
                                - mFilterLayoutHeight);
                anim.setDuration(300);
                anim.start();
                mOpenFilter.setVisibility(View.VISIBLE);
                mCancelFilter.setVisibility(View.GONE);
                mClearFilter.setVisibility(View.GONE);
                mApplyFilter.setVisibility(View.GONE);
            }
        });

        // Resets only the controls; setChecked fires the switch listeners, so the flags follow.
        // Nothing is saved or requested until Apply.
        mClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameFilter.setText("");
                mNameFilterString = "";
                mFriendsFilterSwitch.setChecked(false);
                videoFilterSwitch.setChecked(false);
                popularityFilterSwitch.setChecked(false);
                mLanguageSpinner.setSelection(0);
                mCountrySpinner.setSelection(0);
                mGenderSpinner.setSelection(0);
                mStartAgeFilter.setText("");
                mStopAgeFilter.setText("");
            }
        });

        // Collapses the panel, stores the filter, replaces the adapter and requests the first page
        // for the new filter.
        mApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(mFilterLayout, "translationY", 0,
                        getResources().getDimension(R.dimen.touch_area_size)
                                + 2 * getResources().getDimension(R.dimen.button_side_margin)
                                - mFilterLayoutHeight);
                anim.setDuration(300);
                anim.start();
                mOpenFilter.setVisibility(View.VISIBLE);
                mCancelFilter.setVisibility(View.GONE);
                mClearFilter.setVisibility(View.GONE);
                mApplyFilter.setVisibility(View.GONE);
                mNameFilterString = nameFilter.getText().toString();
                // Saving happens before the request so the preferences match what is being asked
                // for.
                saveAll();
                // A fresh adapter drops the old rows and re-adds the scroll listeners, which may
                // have been removed when the previous filter ran out of data.
                bindNewAdapter();
                loadMoreItems(refreshUsersList);
                // Disabled until the request answers, so repeated taps cannot stack up reloads.
                mApplyFilter.setEnabled(false);
            }
        });
        return filterLayout;
    }

    /**
     * Copies the saved preferences into the fields and the panel controls, then marks the filter
     * ready so user requests can be sent.
     */
    private void loadFilterSettings() {
        mNameFilterString = getNameFilter();
        mIsFriendsOnly = getFriendsFilter();
        mIsVideoStream = getVideoFilter();
        mIsPopularOnly = getPopularityFilter();

        nameFilter.setText(mNameFilterString);
        mFriendsFilterSwitch.setChecked(mIsFriendsOnly);
        videoFilterSwitch.setChecked(mIsVideoStream);
        popularityFilterSwitch.setChecked(mIsPopularOnly);
        mGenderSpinner.setSelection(getGenderFilter());
        // A stored age of 0 means no bound, so the field is left empty rather than showing 0.
        if (getStartAgeFilter() > 0)
            mStartAgeFilter.setText("" + getStartAgeFilter());
        if (getStopAgeFilter() > 0)
            mStopAgeFilter.setText("" +getStopAgeFilter());

        // The stored value is looked up in the adapter; any result not above 0 selects the first,
        // "any" entry.
        int savedSelectionIndex = mLanguageSpinnerAdapter.getPosition(getLanguageFilterID());
        if (savedSelectionIndex > 0) {
            mLanguageSpinner.setSelection(savedSelectionIndex);
        } else {
            mLanguageSpinner.setSelection(0);
        }

        savedSelectionIndex = mCountrySpinnerAdapter.getPosition(getCountryFilterId());
        if (savedSelectionIndex > 0) {
            mCountrySpinner.setSelection(savedSelectionIndex);
        } else {
            mCountrySpinner.setSelection(0);
        }
        mFilterIsInitialized = true;
    }

    /**
     * Fetches per-country user counts and builds three index-aligned lists for the country
     * spinner.
     */
    private void getCountryList() {
        API.Builder builder = API.prepareRequest("GetAmountUsersByAllCountry");
        builder.execute(new API.JsonResult() {
            @Override
            public void loadComplete(String json) {
                Gson gson = new Gson();
                CountryList countries = gson.fromJson(json, CountryList.class);
                List<Country> countriesList = countries.countrylist;
                ArrayList<String> countryNames = new ArrayList<>();
                ArrayList<String> countryCounts = new ArrayList<>();
                ArrayList<String> countryIds = new ArrayList<>();
                // Index 0 is the "any country" entry; loadMoreItems sends a country only for
                // positions above 0, so this entry means no country filter.
                countryNames.add(Resources.any_country);
                countryCounts.add("> 4 000 000");
                countryIds.add("null1");
                int size = countriesList.size();
                for (int i = 0; i < size; i++) {
                    Country country = countriesList.get(i);
                    countryNames.add(String.valueOf(country.country));
                    countryCounts.add(String.valueOf(country.count));
                    countryIds.add(String.valueOf(country.countryid));
                }
                // The answer may come after the fragment is detached; the spinner and flags are
                // then left untouched, so no first load follows from this answer.
                if (isAdded()) {
                    mCountrySpinnerAdapter =
                            new CountryAndLanguageSpinnerAdapter(getActivity(), R.layout.spinner_item, countryNames, countryCounts, countryIds);
                    mCountrySpinner.setAdapter(mCountrySpinnerAdapter);
                    mCountiesAreLoaded = true;
                    // The country and language lists load independently, and whichever finishes
                    // second restores the saved filter, loads the first page into the adapter created
                    // in onCreateView and shows the filter panel. Both flags must be true before
                    // loadFilterSettings runs, because it reads both adapters.
                    if (mLanguagesAreLoaded) {
                        loadFilterSettings();
                        loadMoreItems(addUsersToList);
                        animateFirstFilterAppearance();
                    }
                }
            }

            @Override
            public void loadError(String message) {
                // A failed list leaves only the "any" entry, so the filter is still initialized
                // and the users are still loaded.
                loadComplete("{\"countrylist\": []}");
            }
        });
    }

    /**
     * Same flow as getCountryList, for languages; the third list holds the language_639_1 value of
     * each entry.
     */
    private void getLanguageList() {
        API.Builder builder = API.prepareRequest("GetAmountUsersByAllLanguages");
        builder.execute(new API.JsonResult() {
            @Override
            public void loadComplete(String json) {
                Gson gson = new Gson();
                AllLanguages languages = gson.fromJson(json, AllLanguages.class);
                List<Language> languagesList = languages.languagelist;
                ArrayList<String> languageNames = new ArrayList<>();
                ArrayList<String> languageCounts = new ArrayList<>();
                ArrayList<String> languageCodes = new ArrayList<>();
                // Index 0 is the "any language" entry; positions above 0 add a language parameter
                // in loadMoreItems.
                languageNames.add(Resources.any_language);
                languageCounts.add("> 4 000 000");
                languageCodes.add("null1");
                int size = languagesList.size();
                for (int i = 0; i < size; i++) {
                    Language language = languagesList.get(i);
                    languageNames.add(String.valueOf(language.language));
                    languageCounts.add(String.valueOf(language.count));
                    languageCodes.add(String.valueOf(language.language_639_1));
                }
                if (isAdded()) {
                    mLanguageSpinnerAdapter =
                            new CountryAndLanguageSpinnerAdapter(getActivity(), R.layout.spinner_item, languageNames, languageCounts, languageCodes);
                    mLanguageSpinner.setAdapter(mLanguageSpinnerAdapter);
                    mLanguagesAreLoaded = true;
                    if (mCountiesAreLoaded) {
                        loadFilterSettings();
                        loadMoreItems(addUsersToList);
                        animateFirstFilterAppearance();
                    }
                }
            }

            @Override
            public void loadError(String message) {
                // As for the countries: only the "any" entry is left.
                loadComplete("{\"languagelist\": []}");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change re-spans the grid; each resolver also recalculates
        // mItemsLoadingStep for later pages.
        if (newConfig.orientation != screenOrientation) {
            if (mListType == HORIZONTAL_STAGGERED_GRID || mListType == HORIZONTAL_STAGGERED_GRID_PLAYBOY) {
                int spanCount = resolveHorizontalGridSpanCount();
                ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(spanCount);
            } else if (mListType == VERTICAL_RUNNING_BOND_GRID) {
                int spanCount = resolveVerticalGridSpanCount();
                ((RunningBondLayoutManager) mLayoutManager).setSpanCount(spanCount);
            } else if (mListType == VERTICAL_GRID) {
                int spanCount = resolveVerticalGridSpanCount();
                ((GridLayoutManager) mLayoutManager).setSpanCount(spanCount);
            }
            screenOrientation = newConfig.orientation;
            // The panel is reset to fully shown, then re-measured and collapsed in the new
            // orientation.
            mFilterLayout.setTranslationY(0);
            animateFirstFilterAppearance();
        }
    }

    /**
     * Shows the closed-state buttons, then after layout measures the panel and collapses it with
     * the same offset the Cancel button uses.
     */
    private void animateFirstFilterAppearance() {
        mOpenFilter.setVisibility(View.VISIBLE);
        mCancelFilter.setVisibility(View.GONE);
        mClearFilter.setVisibility(View.GONE);
        mApplyFilter.setVisibility(View.GONE);
        final float oldFilterLayoutHeight = mFilterLayoutHeight;
        if (getView() != null) {
            // Posted so it runs after layout, when getMeasuredHeight returns the real height
            // instead of 0.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mFilterLayoutHeight = mFilterLayout.getMeasuredHeight();
                    // The collapse runs only when the height changed since the last measurement;
                    // after onCreateView the stored height is 0, so the first measurement
                    // collapses the panel.
                    if (mFilterLayoutHeight != oldFilterLayoutHeight) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(mFilterLayout, "translationY", 0,
                                getResources().getDimension(R.dimen.touch_area_size)
                                        + 2 * getResources().getDimension(R.dimen.button_side_margin)
                                        - mFilterLayoutHeight);
                        anim.setDuration(300);
                        anim.start();
                    }
                }
            });
        }
    }

    /**
     * Rows are counted from the display height in dp. Example: 1920x1080 px at density 3 gives 640
     * dp, floor((640 - 130) / 170) = 3 rows. Item height is 1920 / 4 = 480 px, width 320 px,
     * ceil(1080 / 320) = 4 columns, and ceil(3 * 4 * 1.5) = 18 is raised to a page of 20.
     */
    private int resolveHorizontalGridSpanCount() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        float dpi = getActivity().getResources().getDisplayMetrics().density;

        int spanCount = (int) Math.floor((height / dpi - 130) / 170);

        if (spanCount < 1) {
            spanCount = 1;
        }
        // height and spanCount are ints, so the division truncates before the result becomes a
        // float.
        float itemHeight = height / (spanCount + 1);
        float itemWidth = itemHeight / 1.5f;
        int itemsInARow = (int) Math.ceil(width / itemWidth);
        mItemsLoadingStep = (int) Math.ceil(spanCount * itemsInARow * 1.5f);
        if (mItemsLoadingStep < 20) {
            mItemsLoadingStep = 20;
        }
        return spanCount;
    }

    /**
     * Columns are 120 dp wide and items 180 dp tall. Example: 2560x1600 px at density 2 gives 1280
     * dp, 10 columns. Items are 360 px, ceil(1600 / 360) = 5 rows, and ceil(10 * 5 * 1.5) = 75
     * items per page. A 1080x1920 phone at density 3 yields 18, which is raised to 20.
     */
    private int resolveVerticalGridSpanCount() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        float dpi = getActivity().getResources().getDisplayMetrics().density;

        int spanCount = (int) Math.floor(width / dpi / 120);
        if (spanCount < 1) {
            spanCount = 1;
        }
        float itemHeight = dpi * 180;
        int itemsInAColumn = (int) Math.ceil(height / itemHeight);
        mItemsLoadingStep = (int) Math.ceil(spanCount * itemsInAColumn * 1.5f);
        if (mItemsLoadingStep < 20) {
            mItemsLoadingStep = 20;
        }
        return spanCount;
    }

    /**
     * Replaces the list with an empty AllUserAdapter and re-arms paging. Callers load the first
     * page afterwards.
     */
    private void bindNewAdapter() {
        // Removing first keeps a listener from being registered twice when this runs again.
        mRecyclerView.removeOnScrollListener(scrollListener);
        mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);

        mProgressBar.setVisibility(View.VISIBLE);
        // Cleared so the new adapter can page at once; an answer still due for the old adapter is
        // dropped by its adapter check.
        mIsLoading = false;

        AllUserAdapter allUsersAdapter = new AllUserAdapter(getContext(), new ArrayList<User>(), mListType, mAvatarType, true,
                                                                                    getFragmentManager());
        mRecyclerView.swapAdapter(allUsersAdapter, false);
        mProgressBar.setVisibility(View.GONE);

        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.addOnScrollListener(pauseOnRecyclerScrollListener);
    }

    /**
     * Runs on scroll state changes, not on every pixel moved, and asks for the next page once the
     * furthest visible item is the last one.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newstate) {
            int[] lastVisibleItemPositions = null;
            // Counts the items held by the layout manager, which the loaded count used for the
            // next page's start need not match.
            int totalItemCount = mLayoutManager.getItemCount();

            if (mListType == VERTICAL_LIST || mListType == VERTICAL_LIST_SHIFTED) {
                lastVisibleItemPositions  = new int[] {((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition()};

            } else if (mListType == HORIZONTAL_STAGGERED_GRID || mListType == HORIZONTAL_STAGGERED_GRID_PLAYBOY) {
                lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);

            } else if (mListType == VERTICAL_GRID) {
                lastVisibleItemPositions = new int[] {((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition()};

            } else if (mListType == VERTICAL_RUNNING_BOND_GRID) {
                lastVisibleItemPositions = ((RunningBondLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            }

            if (lastVisibleItemPositions != null) {
                int totalViewedItemCount = 0;

                // Staggered and running-bond managers report one last position per span; the
                // largest of them is the furthest item shown.
                for (int lastVisibleItemPosition : lastVisibleItemPositions) {
                    if (lastVisibleItemPosition >= totalViewedItemCount) totalViewedItemCount = lastVisibleItemPosition;
                }

                AllUserAdapter adapter = (AllUserAdapter) mRecyclerView.getAdapter();
                // Example: 40 items loaded and the furthest visible position is 39, so 39 >= 39
                // and, if no request is out, the next page is requested.
                if (totalViewedItemCount >= totalItemCount - 1 && !mIsLoading) {
                    loadMoreItems(adapter.getRealCount(), addUsersToList);
                }
            }
        }
    };

    /**
     * Decides how a returned page enters the adapter, either appended or replacing the current
     * rows.
     */
    interface DataLoadResultListener {
        void onDataReturned(AllUserAdapter adapter, List<User> usersList);
    }

    DataLoadResultListener mLastDataLoadResultListener;

    /**
     * Used for the first page after initialization and for every page triggered by scrolling.
     */
    DataLoadResultListener addUsersToList = new DataLoadResultListener() {
        @Override
        public void onDataReturned(AllUserAdapter adapter, List<User> usersList) {
            adapter.addAll(usersList);
        }
    };

    /**
     * Used after Apply, message deletion and friend deletion, where the returned rows replace the
     * ones shown.
     */
    DataLoadResultListener refreshUsersList = new DataLoadResultListener() {
        @Override
        public void onDataReturned(AllUserAdapter adapter, List<User> usersList) {
            adapter.replaceAll(usersList);
        }
    };

    /**
     * First page: position 0 with the current page size.
     */
    public void loadMoreItems(DataLoadResultListener dataLoadResultListener) {
        loadMoreItems(0, mItemsLoadingStep, dataLoadResultListener);
    }

    public void loadMoreItems(int position, DataLoadResultListener dataLoadResultListener) {
        loadMoreItems(position, mItemsLoadingStep, dataLoadResultListener);
    }

    /**
     * Sends one AllUsersList request built from the current filter controls, and passes a
     * non-empty answer to the listener. The result is applied only if the same adapter is still
     * bound.
     */
    public void loadMoreItems(final int position, final int limit, final DataLoadResultListener dataLoadResultListener) {
        mProgressBar.setVisibility(View.VISIBLE);
        mLastDataLoadResultListener = dataLoadResultListener;

        if (mFilterIsInitialized) {
            API.Builder builder = API.prepareRequest("AllUsersList");
            builder.putParam("StartFrom", position + "");
            builder.putParam("limit", limit + "");
            // Sends the spinner position, so 0 (the prompt) means no gender filter and 1 or 2 pick
            // a gender.
            builder.putParam("gender", mGenderSpinner.getSelectedItemPosition() + "");
            // Age bounds are sent as typed, so an empty field sends an empty value.
            builder.putParam("age_start", mStartAgeFilter.getText().toString());
            builder.putParam("age_end", mStopAgeFilter.getText().toString());

            // Friends-only with no stored friends shows the empty text and returns before any
            // request, leaving mIsLoading unchanged.
            if (mIsFriendsOnly) {
                List<String> friends = GlobalData.getFriends();
                if (friends.size() <= 0) {
                    mProgressBar.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    return;
                }
                builder.putAll("user_id", friends);
            }
            // Always sent, as 1 or 0; popularity, nick, country and language are sent only when
            // set.
            builder.putParam("withvideo", mIsVideoStream ? "1" : "0");
            if (mIsPopularOnly) {
                builder.putParam("filter", "1");
            }
            if (!mNameFilterString.isEmpty()) {
                builder.putParam("nick", mNameFilterString);
            }
            // Position 0 is the "any" entry, so only a real selection adds the parameter.
            if (mCountrySpinner.getSelectedItemPosition() > 0) {
                builder.putParam("country", mCountrySpinner.getSelectedItem() + "");
            }
            if (mLanguageSpinner.getSelectedItemPosition() > 0) {
                builder.putParam("language", mLanguageSpinner.getSelectedItem() + "");
            }

            // Set before the asynchronous call so the scroll listener does not send a duplicate
            // request. loadError resets it too, so paging can try again.
            mIsLoading = true;
            // The answer belongs to the adapter it was asked for. One bound since (a new filter)
            // has its own request, so a late answer for an older one is dropped.
            final RecyclerView.Adapter requestedAdapter = mRecyclerView.getAdapter();
            builder.execute(new API.JsonResult() {
                @Override
                public void loadComplete(String json) {
                    if (mRecyclerView.getAdapter() != requestedAdapter) return;
                    Gson gson = new Gson();
                    UserList users = gson.fromJson(json, UserList.class);
                    List<User> usersList = users.userslist;

                    // Cast is valid because the check above ensures the bound adapter is the one
                    // this request was made for.
                    AllUserAdapter adapter = (AllUserAdapter) mRecyclerView.getAdapter();
                    if (usersList != null && usersList.size() > 0) {
                        dataLoadResultListener.onDataReturned(adapter, usersList);
                        // A page shorter or longer than the limit asked for is taken as the end of
                        // the data, so scroll-triggered paging stops. Paging starts again only
                        // after bindNewAdapter re-adds the listeners.
                        if (usersList.size() != limit) {
                            mRecyclerView.removeOnScrollListener(scrollListener);
                            mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
                        }
                        mEmptyTextView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // A null or empty page ends paging; when it is the first page, the adapter
                        // is removed and the empty text shown, so callers must allow getAdapter
                        // returning null.
                        mRecyclerView.removeOnScrollListener(scrollListener);
                        mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
                        if (position == 0) {
                            mRecyclerView.swapAdapter(null, true);
                            mEmptyTextView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                    // Reached for both outcomes, so the bar hides, paging unlocks and Apply can be
                    // pressed again.
                    mProgressBar.setVisibility(View.GONE);
                    mIsLoading = false;
                    mApplyFilter.setEnabled(true);
                }

                @Override
                public void loadError(String message) {
                    // An error leaves the list as it was; only the loading state is cleared, so
                    // scrolling can request the same page again.
                    if (mRecyclerView.getAdapter() != requestedAdapter) return;
                    mProgressBar.setVisibility(View.GONE);
                    mIsLoading = false;
                    mApplyFilter.setEnabled(true);
                }
            });
        }
    }

    /**
     * Обработчик выбора какого либо из пунктов вызванного меню в тулбаре.
     *
     * @param item Нажатый пункт меню.
     *
     * @return  Обработка базотым обработчиком.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title text, the same strings updateOptionsMenu uses to add them.
        if (item.getTitle().equals(Resources.delete_all_messages)) {
            deleteMessages();
            // Messages are cleared locally and the list refreshed, then the server is asked to
            // delete them as well.
            deleteAllMessages();
        }
        if (item.getTitle().equals(Resources.delete_all_friends)) {
            deleteFriends();
        }


        // The base handler still runs after the deletes, so its own items keep working.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Обновляет содержимое меню.
     *
     * При показе только избранного, добавляет пункт удаления всех друзей.
     */
    @Override
    protected void updateOptionsMenu() {
        // Rebuilt from the base menu each time, so the friends item reflects the current
        // friends-only state.
        super.updateOptionsMenu();

        menu.add(Resources.delete_all_messages);
        if (mIsFriendsOnly)
            menu.add(Resources.delete_all_friends);
    }

    /**
     * Sends DelIM for the device's user id; both outcomes are ignored, so the local state does not
     * depend on the answer.
     */
    private void deleteAllMessages() {
        API.prepareRequest("DelIM")
                .putParam("app_user_id", DeviceInfoSingleton.getInstance().getDeviceInfo().user_id)
                .execute(new API.ApiListener<ApiIM>() {
                    @Override  public void loadError(String message) { }
                    @Override public void loadComplete(ApiIM apiIM) { }
                });
    }

    void deleteMessages() {
        GlobalData.clearMessages();
        // The list is reloaded from position 0 with a limit equal to the count of loaded users, so
        // the same rows are refreshed in place. With no list (nothing matched) there is nothing to
        // reload.
        if (mRecyclerView.getAdapter() != null)
            loadMoreItems(0, ((AllUserAdapter) mRecyclerView.getAdapter()).getRealCount(), refreshUsersList);
    }

    /**
     * Удаляет всех друзей.
     */
    void deleteFriends() {
        // Clears the stored friends, then turns friends-only off and persists that, because the
        // filter would otherwise show an empty list.
        GlobalData.clearUsers();

        mIsFriendsOnly = false;
        // setChecked fires the switch listener, which also rebuilds the menu without the
        // delete-friends item.
        mFriendsFilterSwitch.setChecked(false);
        saveFriendsFilter();
        // Rebinds so paging restarts, then the first page replaces the list.
        bindNewAdapter();
        loadMoreItems(refreshUsersList);

    }

    /**
     * All filter values live in one private preferences file; loadFilterSettings reads it and
     * saveAll writes it.
     */
    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences("filter_storage", Context.MODE_PRIVATE);
    }
    private String getNameFilter() {
        return getPreferences().getString("name_filter", "");
    }
    private void saveNameFilter() {
        // commit writes synchronously, so a value saved here is readable at once by the next
        // getter call.
        getPreferences().edit().putString("name_filter", mNameFilterString).commit();
    }
    private boolean getFriendsFilter() {
        return getPreferences().getBoolean("friends_filter", false);
    }
    private void saveFriendsFilter() {
        getPreferences().edit().putBoolean("friends_filter", mIsFriendsOnly).commit();
    }
    private boolean getVideoFilter() {
        return getPreferences().getBoolean("video_filter", false);
    }
    private void saveVideoFilter() { getPreferences().edit().putBoolean("video_filter", mIsVideoStream).commit(); }
    private boolean getPopularityFilter() {
        return getPreferences().getBoolean("popularity_filter", false);
    }
    private void savePopularityFilter() { getPreferences().edit().putBoolean("popularity_filter", mIsPopularOnly).commit(); }

    private int getStartAgeFilter() {
        return getPreferences().getInt("start_age_filter", 0);
    }
    /**
     * The "0" prefix turns an empty field into 0 (no bound); "25" becomes "025", which parses as
     * 25.
     */
    private void saveStartAgeFilter() { getPreferences().edit().putInt("start_age_filter", Integer.valueOf("0" + mStartAgeFilter.getText().toString())).commit(); }
    private int getStopAgeFilter() {
        return getPreferences().getInt("stop_age_filter", 0);
    }
    private void saveStopAgeFilter() { getPreferences().edit().putInt("stop_age_filter", Integer.valueOf("0" + mStopAgeFilter.getText().toString())).commit(); }
    private int getGenderFilter() {
        return getPreferences().getInt("gender_filter", 0);
    }
    /**
     * Stores the spinner position, which getGenderFilter passes straight back to setSelection.
     */
    private void saveGenderFilter() { getPreferences().edit().putInt("gender_filter", mGenderSpinner.getSelectedItemPosition()).commit(); }
    private String getCountryFilterId() {
        return getPreferences().getString("country_filterID", "");
    }
    /**
     * Stores the selected item's string form; loadFilterSettings finds its position again through
     * the adapter's getPosition.
     */
    private void saveCountryFilterId() { getPreferences().edit().putString("country_filterID", mCountrySpinner.getSelectedItem() + "").commit(); }
    private String getLanguageFilterID() {
        return getPreferences().getString("language_filterID", "");
    }
    private void saveLanguageFilterID() { getPreferences().edit().putString("language_filterID", mLanguageSpinner.getSelectedItem() + "").commit(); }

    /**
     * Writes every filter value from the current controls and fields; Apply calls it before
     * reloading.
     */
    private void saveAll() {
        saveCountryFilterId();
        saveNameFilter();
        saveVideoFilter();
        savePopularityFilter();
        saveFriendsFilter();
        saveCountryFilterId();
        saveLanguageFilterID();
        saveGenderFilter();
        saveStartAgeFilter();
        saveStopAgeFilter();
    }

}
