/*
 * Gson model of a paged message reply: a status code, the message text, a last-page flag and a
 * payload kept as a raw string.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelGameMessage {

	@SerializedName("code")
	private String code;
	@SerializedName("msg")
	private String message;
	@SerializedName("last_page")
	private boolean lastPage;
	/**
	 * data stays a string, so the caller must parse any structure inside it.
	 */
	@SerializedName("data")
	private String data;

	public String getCode() {
		return this.code;
	}

	public String getData() {
		return this.data;
	}

	public String getMessage() {
		return this.message;
	}

	public boolean isLastPage() {
		return this.lastPage;
	}

	public String toString() {
		return "ModelGameMessage [code=" + code + ", message=" + message
				+ ", lastPage=" + lastPage + ", data=" + data + "]";
	}
}
