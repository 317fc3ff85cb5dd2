package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;

/**
 * Table CHAT_MESSAGE: the messages of the chat rooms, keyed by id.
 */
public class ChatMessageDAO extends AbstractDAO<ChatMessage> {

    public static class Properties {
        public final static Property Id = new Property("_id");
        public final static Property GroupId = new Property("GROUP_ID");
        public final static Property Cid = new Property("CID");
        public final static Property Type = new Property("TYPE");
    }

    ChatMessageDAO(SQLiteDatabase db) {
        super(db, "CHAT_MESSAGE", "_id INTEGER PRIMARY KEY, MESSAGE TEXT, FROM_USER_ID TEXT, GROUP_ID TEXT,"
                + " TIME INTEGER, IS_GROUP INTEGER, CID TEXT, TYPE INTEGER, STATUS INTEGER");
    }

    @Override
    protected Object[] bindValues(ChatMessage e) {
        return new Object[]{e.getId(), e.getMessage(), e.getFromUserId(), e.getGroupId(), e.getTime(),
                e.getIsGroup(), e.getCid(), e.getType(), e.getStatus()};
    }

    @Override
    protected ChatMessage readEntity(Cursor c) {
        return new ChatMessage(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4),
                c.getInt(5), c.getString(6), c.getInt(7), c.getInt(8));
    }
}
