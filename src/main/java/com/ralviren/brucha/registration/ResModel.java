/*
 * Holds a list of tag/value pairs, the shape setResources consumes.
 */
package com.ralviren.brucha.registration;

import java.util.List;

public class ResModel {
    public List<ItemModel> maintext;

    public static class ItemModel {
        public String tag;
        public String value;
    }
}
