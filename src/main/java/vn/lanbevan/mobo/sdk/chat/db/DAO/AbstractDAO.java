package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared base of the chat DAOs: one table, whose rows map to entities of type T by column position.
 */
public abstract class AbstractDAO<T> {
    protected final SQLiteDatabase db;
    final String tablename;
    /**
     * Column definitions of the table, in the order of {@link #bindValues} and {@link #readEntity}.
     */
    final String columns;

    AbstractDAO(SQLiteDatabase db, String tablename, String columns) {
        this.db = db;
        this.tablename = tablename;
        this.columns = columns;
    }

    /**
     * The entity's column values, in table order.
     */
    protected abstract Object[] bindValues(T entity);

    /**
     * The entity of the cursor's current row (all columns, in table order).
     */
    protected abstract T readEntity(Cursor cursor);

    public void insertOrReplace(T entity) {
        Object[] values = bindValues(entity);
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(tablename).append(" VALUES (?");
        for (int i = 1; i < values.length; i++) {
            sql.append(",?");
        }
        db.execSQL(sql.append(')').toString(), values);
    }

    public void insertOrReplaceInTx(Iterable<T> entities) {
        db.beginTransaction();
        try {
            for (T entity : entities) {
                insertOrReplace(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<T> loadAll() {
        return query(null, null, null, null);
    }

    public void deleteAll() {
        db.delete(tablename, null, null);
    }

    public QueryBuilder<T> queryBuilder() {
        return new QueryBuilder<T>(this);
    }

    List<T> query(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.query(tablename, null, selection, selectionArgs, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(readEntity(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    void delete(String selection, String[] selectionArgs) {
        db.delete(tablename, selection, selectionArgs);
    }
}
