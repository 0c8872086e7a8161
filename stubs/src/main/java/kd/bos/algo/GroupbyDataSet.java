// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Values;

/** Rows grouped by some columns, with the largest value of other columns per group. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source.remaining()) {
            Object[] key = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                key[i] = row.get(fields[i]);
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> {
                Object[] o = Arrays.copyOf(key, fields.length + maxFields.size());
                return o;
            });
            for (int i = 0; i < maxFields.size(); i++) {
                Object v = row.get(maxFields.get(i));
                Object cur = out[fields.length + i];
                if (v != null && (cur == null || Values.toDecimal(v).compareTo(Values.toDecimal(cur)) > 0)) {
                    out[fields.length + i] = v;
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(fields));
        names.addAll(maxFields);
        source.close();
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
