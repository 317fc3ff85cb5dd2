package vn.lanbevan.mobo.sdk.chat.db.DAO;

/**
 * One SQL condition with its single bound value.
 */
public class WhereCondition {
    final String sql;
    final String value;

    WhereCondition(String sql, String value) {
        this.sql = sql;
        this.value = value;
    }
}
