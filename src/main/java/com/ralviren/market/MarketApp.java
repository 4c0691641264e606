/*
 * Gson model of one app entry in a category listing. The title and logo512x512 fields map to JSON
 * keys of the same name, and the other fields map to the serialized names shown.
 */
package com.ralviren.market;

import com.google.gson.annotations.SerializedName;

public class MarketApp {
    String title;
    @SerializedName("app_id")
    String appId;
    String logo512x512;
    @SerializedName("short")
    String shortDescription;
    @SerializedName("marketappinfo")
    MarketAppInfo marketAppInfo;
    @SerializedName("package_name")
    String packageName;

    public String getAppId(){
        return appId;
    }
    public String getTitle(){
        return title;
    }
    public String getLogo512x512() {
        return logo512x512;
    }
    public String getPackageName(){
        return packageName;
    }
    public MarketAppInfo getMarketAppInfo(){
        return marketAppInfo;
    }
}
