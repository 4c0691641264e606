/*
 * Gson wrapper for the server's "countrylist" array of countries.
 */
package com.ralviren.brucha.models;

import java.util.List;

public class CountryList {

    public List<Country> countrylist;
}
