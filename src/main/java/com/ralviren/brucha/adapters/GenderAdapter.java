package com.ralviren.brucha.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner rows of the gender filter: any, female, male.
 */
public class GenderAdapter extends ArrayAdapter<String> {
    /**
     * Rows keep the order of the array, so spinner positions follow it.
     */
    public GenderAdapter(Context context, String[] genders) {
        super(context, android.R.layout.simple_spinner_item, genders);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
