/*
 * Gson wrapper whose inner object holds a "users" count as text.
 */
package com.ralviren.brucha.models;

public class GetAmountUsersByCertainLanguage {

    public Users usersbycertainlanguage;

    public static class Users {
        public String users;
    }
}
