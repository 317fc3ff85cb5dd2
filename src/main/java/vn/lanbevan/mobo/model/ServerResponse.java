/*
 * Pairs an int tag with a Message. The tag can be changed later through setTag, while the message
 * is set only by the two-argument constructor; the no-argument constructor leaves the message null
 * and the tag 0.
 */
package vn.lanbevan.mobo.model;

import vn.lanbevan.sdk.lib.Message;

public class ServerResponse {

	private Message message;
	private int tag;

	public ServerResponse() {
	}

	public ServerResponse(int tag, Message m) {
		this.tag = tag;
		this.message = m;
	}

	public int getTag() {
		return tag;
	}

	public Message getMessage() {
		return message;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "ModelReturnMessage [message=" + message + ", tag=" + tag + "]";
	}

}
