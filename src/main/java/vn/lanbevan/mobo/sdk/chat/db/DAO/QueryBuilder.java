package vn.lanbevan.mobo.sdk.chat.db.DAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a select or delete on one DAO's table. Conditions are joined with AND and their values
 * go in as selection arguments.
 */
public class QueryBuilder<T> {
    private final AbstractDAO<T> dao;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;
    private String limit;

    QueryBuilder(AbstractDAO<T> dao) {
        this.dao = dao;
    }

    public QueryBuilder<T> where(WhereCondition cond, WhereCondition... more) {
        add(cond);
        for (WhereCondition c : more) {
            add(c);
        }
        return this;
    }

    private void add(WhereCondition cond) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(cond.sql);
        args.add(cond.value);
    }

    public QueryBuilder<T> orderDesc(Property... properties) {
        for (Property p : properties) {
            orderBy = (orderBy == null ? "" : orderBy + ", ") + p.columnName + " DESC";
        }
        return this;
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public List<T> list() {
        return dao.query(selection(), selectionArgs(), orderBy, limit);
    }

    public DeleteQuery buildDelete() {
        return new DeleteQuery();
    }

    private String selection() {
        return where.length() == 0 ? null : where.toString();
    }

    private String[] selectionArgs() {
        return args.toArray(new String[args.size()]);
    }

    public class DeleteQuery {
        public void executeDeleteWithoutDetachingEntities() {
            dao.delete(selection(), selectionArgs());
        }
    }
}
