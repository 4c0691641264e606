/*
 * Wraps a list of User objects under the videouserslist field.
 */
package com.ralviren.brucha.search;

import java.util.List;

public class VideoUsersList {

    public List<User> videouserslist;
}
