/*
 * Holds the single "abbr" string from JSON; package-private, so only this package's model classes
 * reach it.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class Abbreviation implements Serializable {
	private static final long serialVersionUID = -8615614812971820022L;

	@SerializedName("abbr")
	public String abbr;
}
