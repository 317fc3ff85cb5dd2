package vn.lanbevan.mobo.sdk.chat.db.DAO;

/**
 * A column of a DAO table, used to build conditions and orderings for {@link QueryBuilder}.
 */
public class Property {
    final String columnName;

    public Property(String columnName) {
        this.columnName = columnName;
    }

    /**
     * column = ?, with the value bound as a parameter.
     */
    public WhereCondition eq(Object value) {
        return new WhereCondition(columnName + " = ?", String.valueOf(value));
    }
}
