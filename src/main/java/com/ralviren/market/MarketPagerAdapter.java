/*
 * Pager adapter that builds one page per category, each a grid of app cards filled from the
 * server. Building a page computes the column count from the screen size, which also sets the
 * photo size sent with that page's apps request. The reply hides the page's progress bar and
 * installs a CardsAdapter. Each page's list is kept by position so resetSpanCount can update every
 * built grid after a rotation.
 */
package com.ralviren.market;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralviren.brucha.fragments.PauseOnRecyclerScrollListener;
import com.ralviren.brucha.registration.API;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MarketPagerAdapter extends PagerAdapter{
    private List<MarketCategory> data;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Indexed by page position and sized to the category count, with each slot null until its page
     * is first instantiated.
     */
    private RecyclerView recList[];
    private View mProgressBar[];
    /**
     * Size class from 1 to 5, last written by resolveSpanCount and sent as the photosize
     * parameter.
     */
    private int mPhotoSize = 0;
    private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

    public MarketPagerAdapter(LayoutInflater inflater, List<MarketCategory> data, Context context) {
        this.data = data;
        this.inflater = inflater;
        this.context = context;
        recList = new RecyclerView[data.size()];
        mProgressBar = new View[data.size()];
    }

    public MarketCategory getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View rootView = inflater.inflate(R.layout.fragment_category_view, null);
        // Must run before the request below is built, because it updates mPhotoSize as a side
        // effect.
        int spanCount = resolveSpanCount();

        final GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        final RecyclerView recList = (RecyclerView) rootView.findViewById(R.id.cardList);
        mProgressBar[position] = rootView.findViewById(R.id.progressBar);
        this.recList[position] = recList;
        recList.setHasFixedSize(true);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(layoutManager);

        API.prepareRequest("GetMarketAppsByCategory")
                .putParam("category_id", data.get(position).categoryId)
                .putParam("photosize", ""+mPhotoSize)
                .execute(new API.ApiListener<MarketApps>() {
            @Override
            public void loadComplete(MarketApps entity) {
                // The callback captures position and the local list, so it updates the page it was
                // started for even if other pages were built meanwhile.
                mProgressBar[position].setVisibility(View.GONE);
                recList.setAdapter(new CardsAdapter(context, entity.marketApps));
                recList.addOnScrollListener(pauseOnRecyclerScrollListener);
            }

            @Override
            public void loadError(String error_description) {
            }
        });

        container.addView(rootView, 0);
        return rootView;
    }

    public void resetSpanCount() {
        int spanCount = resolveSpanCount();
        // Null slots belong to pages never created and are skipped, and the built grids switch
        // columns in place without reloading their apps.
        for (RecyclerView rec : recList) {
            if (rec == null) {
                continue;
            }

            ((GridLayoutManager) rec.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    private int resolveSpanCount() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        final float scale = context.getResources().getDisplayMetrics().density;
        float sectorWidth = 140 * scale;
        float spaceWidth = 40 * scale;

        // Columns fit cards of 140 dp with 40 dp of slack added to the width, capped at 7. For
        // example, a width of 1080 px at density 3 gives (1080 + 120) / 420 = 2.86, so 2 columns.
        int spanCount = (int) Math.floor((width + spaceWidth) / (sectorWidth));

        spanCount = (spanCount > 7) ? 7 : spanCount;

        // The longer screen side divided by the column count gives the icon size, so 1920 / 2 =
        // 960 is size class 5, while 1280 / 6 = 213 is class 3.
        int max = Math.max(height, width);
        int iconSize = max / spanCount;

        if (iconSize <= 128) {
            mPhotoSize = 1;
        } else if (iconSize > 128 && iconSize <= 192) {
            mPhotoSize = 2;
        } else if (iconSize > 192 && iconSize <= 256) {
            mPhotoSize = 3;
        } else if (iconSize > 256 && iconSize <= 384) {
            mPhotoSize = 4;
        } else if (iconSize > 384) {
            mPhotoSize = 5;
        }
        return spanCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return data.get(position).header;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
