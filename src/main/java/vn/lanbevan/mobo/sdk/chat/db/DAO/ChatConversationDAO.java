package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;

/**
 * Table CHAT_CONVERSATION: the conversations with their last message, keyed by id.
 */
public class ChatConversationDAO extends AbstractDAO<ChatConversation> {

    ChatConversationDAO(SQLiteDatabase db) {
        super(db, "CHAT_CONVERSATION", "_id INTEGER PRIMARY KEY, GROUP_ID TEXT, LAST_MESSAGE TEXT,"
                + " LAST_TIME INTEGER, IS_READ INTEGER, USER_ID TEXT, IS_ADMIN INTEGER");
    }

    @Override
    protected Object[] bindValues(ChatConversation e) {
        return new Object[]{e.getId(), e.getGroupId(), e.getLastMessage(), e.getLastTime(), e.getIsRead(),
                e.getUserId(), e.getIsAdmin()};
    }

    @Override
    protected ChatConversation readEntity(Cursor c) {
        return new ChatConversation(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4),
                c.getString(5), c.getInt(6));
    }
}
