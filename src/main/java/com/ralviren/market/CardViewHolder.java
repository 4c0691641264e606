/*
 * Finds a card's name, picture and installed label once, when the holder is made, so an adapter
 * can fill them in without searching the card again.
 */
package com.ralviren.market;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamainmodule.R;

/**
 * The views of one app card.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {
    View v;
    TextView name;
    ImageView picture;
    TextView isAppInstalledText;

    public CardViewHolder(View v) {
        super(v);
        this.v = v;
        name = (TextView) v.findViewById(R.id.name);
        picture = (ImageView) v.findViewById(R.id.picture);
        isAppInstalledText = (TextView) v.findViewById(R.id.is_app_installed);
    }
}
