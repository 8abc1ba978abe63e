/*
 * Common JSON envelope that every response class here except ProfileResponse extends: a success
 * flag, a message, an "ad_token" string and an optional Paging block. Only message has a setter;
 * the other fields have none in this class.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	private static final long serialVersionUID = -8328377396854070609L;

	@SerializedName("success")
	private boolean success;

	@SerializedName("message")
	private String message;

	@SerializedName("ad_token")
	private String adToken;

	@SerializedName("paging")
	private Paging paging;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAdToken() {
		return adToken;
	}

	public Paging getPaging() {
		return paging;
	}
}
