package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;

/**
 * Table GROUP_INFO: the recent chat rooms, keyed by id.
 */
public class GroupInfoDAO extends AbstractDAO<GroupInfo> {

    GroupInfoDAO(SQLiteDatabase db) {
        super(db, "GROUP_INFO", "_id INTEGER PRIMARY KEY, GROUP_ID TEXT, NAME TEXT, AVATAR TEXT, IS_GROUP INTEGER,"
                + " GROUP_TYPE INTEGER, IS_GROUP_PAGE INTEGER, TOTAL INTEGER, SESSION_ID TEXT");
    }

    @Override
    protected Object[] bindValues(GroupInfo e) {
        return new Object[]{e.getId(), e.getGroupId(), e.getName(), e.getAvatar(), e.getIsGroup(),
                e.getGroupType(), e.getIsGroupPage(), e.getTotal(), e.getSessionId()};
    }

    @Override
    protected GroupInfo readEntity(Cursor c) {
        return new GroupInfo(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
                c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8));
    }
}
