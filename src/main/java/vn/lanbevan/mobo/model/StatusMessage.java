/*
 * Gson model of a status reply with an integer level, which is zero when absent, and a message
 * text.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class StatusMessage {

	@SerializedName("level")
	private int level;
	@SerializedName("message")
	private String message;

	public int getLevel() {
		return this.level;
	}

	public String getMessage() {
		return this.message;
	}
}
