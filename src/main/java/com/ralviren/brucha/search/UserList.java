/*
 * Wraps a list of User objects under the userslist field.
 */
package com.ralviren.brucha.search;

import java.util.List;

public class UserList {

    public List<User> userslist;
}
