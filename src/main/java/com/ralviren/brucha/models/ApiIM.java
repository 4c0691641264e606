package com.ralviren.brucha.models;

import java.util.List;

/**
 * Gson wrapper for the "getim" list of new messages; the list is null when the key is missing.
 */
public class ApiIM {

    public List<IM> getim;

    /**
     * One new message; Gson leaves im_time at 0 when the key is missing.
     */
    public static class IM {
        public String im_text;
        public long im_time;
    }
}
