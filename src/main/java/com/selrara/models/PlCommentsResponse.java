/*
 * Gson wrapper for a comments reply, holding the list under "gdcomments"; null when that key is
 * absent.
 */
package com.selrara.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlCommentsResponse {
	@SerializedName("gdcomments") List<PlComment> plComments;

	public List<PlComment> getPlComments() {
		return plComments;
	}
}
