/*
 * Gson wrapper for a category's marketapps list; add appends an app only when no held app shares
 * its app id.
 */
package com.ralviren.market;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MarketApps {
    @SerializedName("marketapps")
    List<MarketApp> marketApps;

    public void add(MarketApp marketApp){
        for(MarketApp ma: marketApps){
            if(marketApp != null && ma.getAppId().equals(marketApp.getAppId())) return;
        }
        marketApps.add(marketApp);
    }
}
