/*
 * Gson wrapper for the server's "languagelist" array of languages.
 */
package com.ralviren.brucha.models;

import java.util.List;

public class AllLanguages {

    public List<Language> languagelist;
}
