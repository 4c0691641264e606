package com.ralviren.brucha.models;

/**
 * One language with the number of its users, as the server lists it.
 */
public class Language {
    public String language;
    /**
     * The count stays the string the server sends.
     */
    public String count;
    public String language_639_1;
}
