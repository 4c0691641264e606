/*
 * Wraps a list of User objects under the getuserinfobyid field.
 */
package com.ralviren.brucha.search;

import java.util.List;

public class Getuserinfobyid {

    public List<User> getuserinfobyid;
}
