/*
 * Gson model of one category: its id, a header used as the tab title, and an app count parsed from
 * a string on each getApps call.
 */
package com.ralviren.market;

import com.google.gson.annotations.SerializedName;

public class MarketCategory {
    @SerializedName("category_id")
    String categoryId;
    String header;
    String apps;
    transient MarketApps marketApps;


    public String getCategoryId(){
        return categoryId;
    }

    public String getHeader(){
        return header;
    }

    public int getApps(){
        return Integer.parseInt(apps);
    }
}
