/*
 * Gson wrapper for the counts of new messages and followers.
 */
package com.ralviren.brucha.models;

public class CountNewIM {

    public Counts CountNewIM;

    public static class Counts {
        public int ims;
        public int followers;
    }
}
