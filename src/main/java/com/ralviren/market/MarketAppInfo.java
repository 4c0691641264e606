/*
 * Gson model for one app's detail record, holding text, links, image addresses and category data,
 * all as strings. Fields without an annotation map to JSON keys of the same name. Each getter
 * returns its field unchanged, which is null when the key was absent from the JSON.
 */
package com.ralviren.market;

import com.google.gson.annotations.SerializedName;

public class MarketAppInfo {
    String id;
    @SerializedName("app_id")
    String appId;
    String title;
    /**
     * The JSON keys short and long are Java keywords, so these fields carry the descriptions under
     * other names.
     */
    @SerializedName("short")
    String shortDescription;
    @SerializedName("link_direct")
    String directLink;
    @SerializedName("link_google")
    String googleLink;
    @SerializedName("package")
    String packageName;
    String logo512x512;
    /**
     * vieved and downloaded are kept as the strings delivered, so callers must parse them if they
     * need numbers.
     */
    String vieved;
    String downloaded;
    @SerializedName("category_id")
    String categoryId;
    @SerializedName("category_header")
    String categoryHeader;
    String logo1024x500;
    @SerializedName("long")
    String fullDescription;

    public String getId(){
        return id;
    }
    public String getAppId(){
        return appId;
    }
    public String getTitle(){
        return title;
    }
    public String getShortDescription() {
        return shortDescription;
    }
    public String getDirectLink(){
        return directLink;
    }
    public String getGoogleLink(){
        return googleLink;
    }
    public String getPackageName(){
        return packageName;
    }
    public String getLogo512x512(){
        return logo512x512;
    }
    public String getVieved() {
        return vieved;
    }
    public String getDownloaded() {
        return downloaded;
    }
    public String getCategoryId() {
        return categoryId;
    }
    public String getCategoryHeader() {
        return categoryHeader;
    }
    public String getLogo1024x500() {
        return logo1024x500;
    }
    public String getFullDescription(){
        return fullDescription;
    }
}
