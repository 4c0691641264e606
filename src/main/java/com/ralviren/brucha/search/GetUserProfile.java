/*
 * Holds a user profile nested under a userprofile field and prints itself as JSON through Gson.
 * Every profile value is a string except the integer error.
 */
package com.ralviren.brucha.search;

import com.google.gson.Gson;

public class GetUserProfile {

    public UserProfile userprofile;

    @Override
    public String toString() {
        Gson gson = new Gson();
        // Gson serializes the public fields by reflection, so toString returns the whole object as
        // JSON text, and by default it leaves out null fields such as an unset userprofile.
        return gson.toJson(this);
    }

    public static class UserProfile {
        public int error;
        public String userid;
        public String username;
        public String age;
        public String country;
        public String city;
        public String last_login;
        public String level;
        public String photos;
        public String stream;
        public String followers;
        public String facebook;
        public String gender;
        public String logins;
        public String avatar;
        public String device_manufakturer;
        public String device_model;
        public String sim_operator;
        public String network_operator;
        public String profile_done;
        public String language;
        public String latitude;
        public String longitude;
    }
}
