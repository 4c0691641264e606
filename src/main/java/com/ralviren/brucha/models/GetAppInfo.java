package com.ralviren.brucha.models;

/**
 * Gson wrapper; the counts stay strings, as the text views show them.
 */
public class GetAppInfo {

    /**
     * Null when the answer lacks the appinfo key.
     */
    public AppInfo appinfo;

    public static class AppInfo {
        public String networkusers;
        public String appusers;
    }
}
