package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;

/**
 * Table CACHED_FRIEND: the friend list, keyed by user id.
 */
public class CachedFriendDAO extends AbstractDAO<CachedFriend> {

    CachedFriendDAO(SQLiteDatabase db) {
        super(db, "CACHED_FRIEND", "_id INTEGER PRIMARY KEY, NAME TEXT, AVATAR TEXT, IS_ONLINE INTEGER,"
                + " IS_FRIEND INTEGER, IS_REQUEST INTEGER, SESSION_ID TEXT");
    }

    @Override
    protected Object[] bindValues(CachedFriend e) {
        return new Object[]{e.getId(), e.getName(), e.getAvatar(), e.getIsOnline(), e.getIsFriend(),
                e.getIsRequest(), e.getSessionId()};
    }

    @Override
    protected CachedFriend readEntity(Cursor c) {
        return new CachedFriend(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                c.getInt(5), c.getString(6));
    }
}
