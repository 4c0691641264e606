package com.ralviren.brucha.models;

import java.util.List;

/**
 * Gson wrapper for one page of a user's photos.
 */
public class UserGallery {

    public List<GalleryItem> usergallery;

    /**
     * Width and height are 0 when their keys are missing.
     */
    public static class GalleryItem {
        public String small;
        public int small_width;
        public int small_height;
    }
}
