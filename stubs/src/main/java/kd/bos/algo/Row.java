// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.stub.Values;

/** One row of a DataSet; values by column position or name. */
public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("DataSet中不存在字段" + name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : (int) Values.toLong(v);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Values.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }
}
