/*
 * Gson model of one comment that maps JSON keys such as "author_id" and "gd_comment" onto fields.
 * The three-argument constructor builds a comment locally from author name, id and text, and
 * leaves comment id, avatar and country null.
 */
package com.selrara.models;

import com.google.gson.annotations.SerializedName;

public class PlComment {
	@SerializedName("comment_id")
	String commentId;
	@SerializedName("author_id")
	String authorId;
	@SerializedName("avatar")
	String avatar;
	@SerializedName("gd_comment")
	String plComment;
	@SerializedName("author_name")
	String authorName;
	@SerializedName("author_country")
	String country;

	public String getCountry() {
		// A missing country becomes "0", the marker the adapter shows as no country.
		return (country == null) ? "0" : country;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getPlComment() {
		return plComment;
	}

	public String getAuthorId() {
		return authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAvatar() {
		return avatar;
	}

	public PlComment() {
	}

	public PlComment(String authorName, String userId, String plComment) {
		this.authorName = authorName;
		this.authorId = userId;
		this.plComment = plComment;
	}
}
