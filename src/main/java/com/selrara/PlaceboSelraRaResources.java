/*
 * Adds four static text entries to the shared resource strings; each stays null until assigned.
 */
package com.selrara;

import com.ralviren.brucha.registration.Resources;

public class PlaceboSelraRaResources extends Resources {
	public static String start_healing;
	public static String how_it_works;
	public static String comments;
	public static String add_comment;
}
