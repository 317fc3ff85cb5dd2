/*
 * Receives a chat message paired with an integer result, and a close signal.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

public interface ChatListener {
	void onResult(String message, int result);
	void onClose();
}
