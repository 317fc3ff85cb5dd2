package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;

/**
 * Table MOBO_ADMIN: the admin/system rooms, keyed by adminId (the entity has no long id).
 */
public class MoboAdminDAO extends AbstractDAO<MoboAdmin> {

    MoboAdminDAO(SQLiteDatabase db) {
        super(db, "MOBO_ADMIN", "ADMIN_ID TEXT PRIMARY KEY, NAME TEXT, ROOM_TYPE TEXT, AVATAR TEXT, IS_GROUP TEXT,"
                + " IS_ADMIN TEXT, CREATOR_ID TEXT, IS_REPLY TEXT, IS_READ INTEGER, IS_SHOWN INTEGER");
    }

    @Override
    protected Object[] bindValues(MoboAdmin e) {
        return new Object[]{e.getAdminId(), e.getName(), e.getRoomType(), e.getAvatar(), e.getIsGroup(),
                e.getIsAdmin(), e.getCreatorId(), e.getIsReply(), e.getIsRead(), e.getIsShown()};
    }

    @Override
    protected MoboAdmin readEntity(Cursor c) {
        return new MoboAdmin(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getInt(8), c.getInt(9));
    }
}
