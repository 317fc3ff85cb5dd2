package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the chat database and hands out sessions over it.
 */
public class DAOMaster {
    public static final int SCHEMA_VERSION = 1;

    private final SQLiteDatabase db;

    public DAOMaster(SQLiteDatabase db) {
        this.db = db;
    }

    public DAOSession newDefaultSession() {
        return new DAOSession(db);
    }

    /**
     * Creates the tables; on a schema upgrade drops them first (the cache is refilled from the server).
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (AbstractDAO<?> dao : new DAOSession(db).allDAOs) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + dao.tablename + " (" + dao.columns + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (AbstractDAO<?> dao : new DAOSession(db).allDAOs) {
                db.execSQL("DROP TABLE IF EXISTS " + dao.tablename);
            }
            onCreate(db);
        }
    }
}
