/*
 * Binds the main menu list: one item for each label in rows, plus one extra last item that shows
 * user statistics. Menu items share a layout with the statistics item and switch between its two
 * parts by visibility. The chat row asks the server for the unread message count, and the market
 * row sets a fixed icon. Any other label is passed to the overridable setMenuItemAppearance hook.
 * The last item fires three separate requests whose responses fill its value fields.
 */
package com.ralviren.brucha.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralviren.brucha.models.CountNewIM;
import com.ralviren.brucha.models.GetAmountUsersByCertainLanguage;
import com.ralviren.brucha.models.GetAppInfo;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    /**
     * The labels are matched against Resources strings to choose each row's behaviour, and their
     * order gives their positions.
     */
    private String[] rows;
    private Context context;
    private MenuFragment menuFragment;

    public MenuAdapter(MenuFragment menuFragment, String[] rows, Context context){
        this.menuFragment = menuFragment;
        this.rows = rows;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The extra item is the statistics row. For example, 2 labels give 3 items, and position 2
        // is the statistics row.
        return rows.length + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every position inflates the same layout, and onBindViewHolder chooses which part is
        // visible.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if(position < rows.length){
            // A recycled holder may still have an image load pending for this ImageView from an
            // earlier row, so that load is cancelled before the view is reused.
            ImageLoader.getInstance().cancelDisplayTask(holder.categoryImageView);
            // Holders are recycled between menu rows and the statistics row, so every visibility
            // is reset before the row is bound.
            holder.menuItemPartLayout.setVisibility(View.VISIBLE);
            holder.authorNameTextView.setVisibility(View.GONE);
            holder.quantityTextView.setVisibility(View.GONE);
            holder.countPartLayout.setVisibility(View.GONE);
            if(rows[position].equals(Resources.chat)){
                holder.categoryImageView.setImageResource(R.drawable.ic_chat);
                final TextView count = holder.quantityTextView;
                // The count is requested again on every bind of the chat row, and the badge fills
                // in only when the response arrives.
                API.prepareRequest("CountNewIM").putParam("type", "3").execute(new API.ApiListener<CountNewIM>() {
                    @Override
                    public void loadComplete(CountNewIM newImsCount) {
                        // The holder may show another row by now.
                        if (holder.getAdapterPosition() != position) return;
                        int countIm = newImsCount.CountNewIM.ims;
                        // A count of 5 shows "5". A count of 0 or less hides the badge.
                        if (countIm > 0) {
                            count.setVisibility(View.VISIBLE);
                            count.setText("" +countIm);
                        } else {
                            count.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void loadError(String errorMessage) {

                    }
                });
            }else if(rows[position].equals(Resources.market)){
                holder.quantityTextView.setVisibility(View.GONE);
                holder.categoryImageView.setImageResource(R.drawable.ic_market);
            }else {
                // Labels other than chat and market are styled only by this hook.
                setMenuItemAppearance(rows[position], holder.categoryImageView, holder.quantityTextView, holder.authorNameTextView);
            }

            holder.quoteTextView.setText(rows[position]);
        }else{
            holder.menuItemPartLayout.setVisibility(View.GONE);
            holder.countPartLayout.setVisibility(View.VISIBLE);
            // Reached only for position rows.length, the last item.
            setCounts(holder);
        }
    }

    /**
     * Does nothing here, so a row with another label shows only its text unless a subclass
     * overrides this.
     */
    protected void setMenuItemAppearance(String positionName, ImageView categoryImageView, TextView countTextView, TextView authorNameTextView){

    }

    @Override
    public long getItemId(int i) {
        // Returns the same id for every position.
        return 0;
    }

    /**
     * The labels are set at once. The value fields fill only when their requests return, and they
     * keep their previous text if a request fails.
     */
    private void setCounts(ViewHolder holder) {
        holder.networkUsersLabelTextView.setText(Resources.network_users);
        holder.appUsersLabelTextView.setText(Resources.app_users);
        getUsersCount(holder.networkUsersValueTextView, holder.appUsersValueTextView);
        holder.languageUsersLabelTextView.setText(Resources.language_name_users);
        setAmountUsersByLanguage(holder.languageUsersValueTextView);
    }

    /**
     * A single GetAppInfo response supplies both the network and the app user counts.
     */
    private void getUsersCount(final TextView network, final TextView app){
        API.prepareRequest("GetAppInfo").execute(new API.ApiListener<GetAppInfo>() {
            @Override
            public void loadComplete(GetAppInfo getAppInfo) {
                network.setText(getAppInfo.appinfo.networkusers);
                app.setText(getAppInfo.appinfo.appusers);
            }

            @Override
            public void loadError(String errorMessage) {

            }
        });
    }

    private void setAmountUsersByLanguage(final TextView languageAmount) {
        // Sends the device's current language code, for example "en", so the count follows the
        // system locale.
        API.prepareRequest("GetAmountUsersByCertainLanguage").putParam("language", Locale.getDefault().getLanguage()).execute(new API.ApiListener<GetAmountUsersByCertainLanguage>() {
            @Override
            public void loadComplete(GetAmountUsersByCertainLanguage getAmountUsersByCertainLanguage) {
                languageAmount.setText(getAmountUsersByCertainLanguage.usersbycertainlanguage.users);
            }

            @Override
            public void loadError(String errorMessage) {

            }
        });
    }

    /**
     * The fields are grouped by the part of the layout they belong to. Each child is looked up
     * inside its own part layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View mRootView;

        RelativeLayout menuItemPartLayout;
            ImageView categoryImageView;
            TextView quantityTextView;
            TextView authorNameTextView;
            TextView quoteTextView;

        RelativeLayout countPartLayout;
            TextView networkUsersLabelTextView;
            TextView networkUsersValueTextView;
            TextView languageUsersLabelTextView;
            TextView languageUsersValueTextView;
            TextView appUsersLabelTextView;
            TextView appUsersValueTextView;

        ViewHolder(View v) {
            super(v);
            mRootView = v;

            menuItemPartLayout = (RelativeLayout) v.findViewById(R.id.menu_item_part);
            // Looking up inside menuItemPartLayout limits the search to that part of the row.
            categoryImageView = (ImageView) menuItemPartLayout.findViewById(R.id.category);
            quantityTextView = (TextView) menuItemPartLayout.findViewById(R.id.quantity);
            authorNameTextView = (TextView) menuItemPartLayout.findViewById(R.id.author_name);
            quoteTextView = (TextView) menuItemPartLayout.findViewById(R.id.quote);

            // The statistics fields are looked up inside countPartLayout in the same way.
            countPartLayout = (RelativeLayout) v.findViewById(R.id.count_part);
            networkUsersLabelTextView = (TextView) countPartLayout.findViewById(R.id.network_users_label);
            networkUsersValueTextView = (TextView) countPartLayout.findViewById(R.id.network_users_value);
            languageUsersLabelTextView = (TextView) countPartLayout.findViewById(R.id.language_name_users_label);
            languageUsersValueTextView = (TextView) countPartLayout.findViewById(R.id.language_name_users_value);
            appUsersLabelTextView = (TextView) countPartLayout.findViewById(R.id.app_users_label);
            appUsersValueTextView = (TextView) countPartLayout.findViewById(R.id.app_users_value);
        }
    }
}
