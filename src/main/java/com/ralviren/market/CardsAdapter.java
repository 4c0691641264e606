/*
 * Binds a list of market apps to card views in a RecyclerView, one card per list element. Each
 * bind shows the app title and loads its logo through the shared ImageLoader. It labels the card
 * installed or not installed and wires a click that opens a detail fragment for that app. The
 * context must be an Activity, because the click handler casts it to reach the fragment manager.
 */
package com.ralviren.market;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.detail.AppDetailFragment;
import com.ralviren.market.system.IsPackageInstalled;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CardsAdapter extends RecyclerView.Adapter<CardViewHolder>{

    private List<MarketApp> marketApps;
    Context context;

    public CardsAdapter(Context context, List<MarketApp> marketApps){
        this.context = context;
        this.marketApps = marketApps;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.app_card, parent, false);

        return new CardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final MarketApp marketApp = marketApps.get(position);
        // The install check runs on every bind, so the label reflects the device state when the
        // card is shown, not when the list was loaded.
        boolean isPackageInstalled = new IsPackageInstalled(context).check(marketApp.getPackageName());

        holder.v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDetailFragment appDetailFragment = new AppDetailFragment();
                // The detail fragment gets the app id and package name through its arguments
                // bundle, and adding the transaction to the back stack lets Back return to this
                // card list.
                Bundle bundle = new Bundle();
                bundle.putString("app_id", marketApp.getAppId());
                bundle.putString("app_package", marketApp.getPackageName());
                appDetailFragment.setArguments(bundle);
                ((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_frame, appDetailFragment).commit();
            }
        });
        holder.name.setText(marketApp.getTitle());

        // A recycled holder may still have a pending load for an earlier item; cancelling first
        // keeps that late image from landing on this card.
        ImageLoader.getInstance().cancelDisplayTask(holder.picture);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.no_picture)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(marketApp.getLogo512x512(), holder.picture, options);

        if(isPackageInstalled){
            holder.isAppInstalledText.setText(Resources.installed);
            holder.isAppInstalledText.setTextColor(context.getResources().getColor(R.color.primary_color_green_dark));
        }else{
            holder.isAppInstalledText.setText(Resources.not_installed);
            holder.isAppInstalledText.setTextColor(context.getResources().getColor(R.color.primary_color_orange_dark));
        }
    }

    @Override
    public int getItemCount() {
        return marketApps.size();
    }
}
