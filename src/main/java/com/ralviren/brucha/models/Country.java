package com.ralviren.brucha.models;

/**
 * One country with the number of its users, as the server lists it.
 */
public class Country {
    public String country;
    /**
     * Count and id stay strings, just as the server sends them.
     */
    public String count;
    public String countryid;
}
