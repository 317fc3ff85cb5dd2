package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;

/**
 * Table MOBO_MESSAGE: the messages of the admin/system rooms, keyed by id.
 */
public class MoboMessageDAO extends AbstractDAO<MoboMessage> {

    MoboMessageDAO(SQLiteDatabase db) {
        super(db, "MOBO_MESSAGE", "_id INTEGER PRIMARY KEY, USER_ID TEXT, FULLNAME TEXT, AVATAR TEXT, GROUP_ID TEXT,"
                + " MESSAGE TEXT, TIME TEXT, CID TEXT, ACTIVITY_TYPE TEXT, IS_LAST INTEGER");
    }

    @Override
    protected Object[] bindValues(MoboMessage e) {
        return new Object[]{e.getId(), e.getUserId(), e.getFullname(), e.getAvatar(), e.getGroupId(),
                e.getMessage(), e.getTime(), e.getCid(), e.getActivityType(), e.getIsLast()};
    }

    @Override
    protected MoboMessage readEntity(Cursor c) {
        return new MoboMessage(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9));
    }
}
