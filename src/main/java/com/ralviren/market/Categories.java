/*
 * Gson target for the category list response, read from the "marketcategory" JSON key.
 */
package com.ralviren.market;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Categories {
    @SerializedName("marketcategory")
    List<MarketCategory> marketCategory;

    public List<MarketCategory> getMarketCategories(){
        return marketCategory;
    }
}
