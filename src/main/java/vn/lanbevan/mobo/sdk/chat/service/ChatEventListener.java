/*
 * Callback contract through which a SmartFoxClient reports connection, disconnection and other
 * events.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import sfs2x.client.core.BaseEvent;

public interface ChatEventListener {
    public void onConnected();
    public void onEvent(BaseEvent event);
    public void onDisconnected();
}
