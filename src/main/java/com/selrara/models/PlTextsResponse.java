/*
 * Gson wrapper holding the list of text steps under the "pltexts" key.
 */
package com.selrara.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlTextsResponse {
	@SerializedName("pltexts") List<PlText> plTexts;

	public List<PlText> getPlTexts() {
		return plTexts;
	}
}
