// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

/** Rows read at once from a query; iterated once, filtered, cut or grouped into a new DataSet. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern CONDITION =
        Pattern.compile("\\s*([\\w.]+)\\s+(is\\s+not\\s+null|is\\s+null|=|==|!=|<>|>=|<=|>|<)\\s*(.*)",
            Pattern.CASE_INSENSITIVE);
    private final List<String> names;
    private final List<Row> rows;
    private int next;

    public DataSet(List<String> names, List<Object[]> values) {
        this.names = names;
        this.rows = new ArrayList<>();
        for (Object[] v : values) {
            rows.add(new Row(names, v));
        }
    }

    private DataSet with(List<Row> kept) {
        DataSet ds = new DataSet(names, new ArrayList<>());
        ds.rows.addAll(kept);
        return ds;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public DataSet top(int n) {
        return with(rows.subList(next, Math.min(rows.size(), next + n)));
    }

    /** Keeps the rows that meet a condition: {@code field is [not] null} or {@code field <op> literal}. */
    public DataSet filter(String expr) {
        // Only one condition on one field is parsed here, and anything else throws; the platform's
        // DataSet.filter takes a full expression, such as conditions joined by and, which this
        // stub rejects.
        Matcher m = CONDITION.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter " + expr);
        }
        String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
        String literal = m.group(3).trim().replaceAll("^'(.*)'$", "$1");
        List<Row> kept = new ArrayList<>();
        for (Row row : rows.subList(next, rows.size())) {
            Object v = row.get(m.group(1));
            boolean keep;
            if (op.startsWith("is")) {
                keep = (v == null) == "is null".equals(op);
            } else if (v == null) {
                keep = false;
            } else {
                int c = v instanceof Number ? Values.toDecimal(v).compareTo(Values.toDecimal(literal))
                    : v.toString().compareTo(literal);
                keep = op.contains("=") && c == 0 || op.contains("<") && c < 0 || op.contains(">") && c > 0
                    || ("!=".equals(op) || "<>".equals(op)) && c != 0;
            }
            if (keep) {
                kept.add(row);
            }
        }
        return with(kept);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    List<Row> remaining() {
        return rows.subList(next, rows.size());
    }
}
