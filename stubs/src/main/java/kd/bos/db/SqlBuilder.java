// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        params.addAll(Arrays.asList(args));
        return this;
    }

    /** Appends {@code column IN (?, ...)} with the values as parameters. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column).append(" IN (").append("?, ".repeat(Math.max(values.length - 1, 0)))
            .append(values.length == 0 ? "NULL)" : "?)");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
