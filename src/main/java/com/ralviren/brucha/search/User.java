/*
 * Plain user record with public string fields. Its equality and hash code rest on userid alone, so
 * sets and maps treat two Users with the same id as one user.
 */
package com.ralviren.brucha.search;

public class User {
    public User(){

    }
    public User(String userId){
        this.userid = userId;
    }

    public String gender;
    public String age;
    public String userid;
    public String language_639_1;
    public String username;
    public String country;
    public String city;
    public String avatar;
    public String country_iso3;
    public String photos;
    public String followers;
    public String im;
    public String language;
    public String stream;
    public String last_im;

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (null != o && o instanceof User) {
            User other = (User) o;
            // Requires a non-null userid on this object, which the no-argument constructor does
            // not set; a null userid throws NullPointerException here and in hashCode.
            result = this.userid.equals(other.userid);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.userid.hashCode();
    }
}
