// Stand-in for the Kingdee Cosmic platform's ORM query engine, written from this project's callers.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Translates property paths of an entity ({@code entry.entrymaterialid.number}, {@code material.id},
 * {@code projectnum_id}) into columns of an SQL query, joining basedata, entry and multi-basedata tables as it goes.
 */
final class SqlQuery {
    /** A resolved path: its SQL expression, the kind of value, and the entry paths it crosses. */
    static final class Col {
        final String sql;
        final Kind kind;
        final Set<String> collections;

        Col(String sql, Kind kind, Set<String> collections) {
            this.sql = sql;
            this.kind = kind == Kind.BASEDATA || kind == Kind.ENTRY || kind == Kind.MULBASEDATA ? Kind.LONG : kind;
            this.collections = collections;
        }
    }

    private final MainEntityType root;
    private final String prefix;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private int subqueries;
    final List<Object> params = new ArrayList<>();

    SqlQuery(MainEntityType root, String prefix) {
        this.root = root;
        this.prefix = prefix;
        aliases.put("", prefix + "0");
    }

    String rootAlias() {
        return aliases.get("");
    }

    String pk() {
        return rootAlias() + "." + root.getPrimaryKey().getAlias();
    }

    String from() {
        return root.getTable() + " " + rootAlias() + joins;
    }

    Col resolve(String path) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType type = root;
        String alias = rootAlias();
        String key = "";
        Set<String> collections = new HashSet<>();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = type.getProperty(seg);
            if (p == null && seg.endsWith("_id") && last) {
                p = type.getProperty(seg.substring(0, seg.length() - 3));
                if (p != null && p.getKind() == Kind.BASEDATA) {
                    return new Col(alias + "." + p.getAlias(), Kind.LONG, collections);
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("实体" + root.getName() + "中不存在属性" + path);
            }
            key = key.isEmpty() ? seg : key + "." + seg;
            switch (p.getKind()) {
                case BASEDATA:
                    if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                        return new Col(alias + "." + p.getAlias(), Kind.LONG, collections);
                    }
                    type = Meta.type(p.getRefEntity());
                    alias = join(key, type.getTable(), type.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                    break;
                case ENTRY:
                case MULBASEDATA:
                    DynamicObjectType item = p.getItemType();
                    String ownerPk = alias + "." + type.getPrimaryKey().getAlias();
                    alias = join(key, item.getTable(), item.getParentColumn(), ownerPk);
                    collections.add(key);
                    type = item;
                    if (last) {
                        String column = p.getKind() == Kind.ENTRY ? item.getPrimaryKey().getAlias() : "fbasedataid";
                        return new Col(alias + "." + column, Kind.LONG, collections);
                    }
                    break;
                default:
                    if (!last) {
                        throw new IllegalArgumentException(path + ": " + seg + " is not a reference");
                    }
                    return new Col(alias + "." + p.getAlias(), p.getKind(), collections);
            }
        }
        throw new IllegalStateException(path);
    }

    private String join(String key, String table, String column, String on) {
        String alias = aliases.get(key);
        if (alias == null) {
            alias = prefix + aliases.size();
            aliases.put(key, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                .append(" ON ").append(alias).append('.').append(column).append(" = ").append(on);
        }
        return alias;
    }

    /**
     * The SQL of a filter. A filter that reaches into an entry that the selected columns do not list becomes a
     * condition on the entity's id, so that it does not multiply the rows.
     */
    String condition(QFilter f, Set<String> rowCollections) {
        SqlQuery probe = new SqlQuery(root, "p");
        probe.expr(f);
        if (rowCollections.containsAll(probe.collectionsUsed)) {
            return expr(f);
        }
        SqlQuery sub = new SqlQuery(root, prefix + "s" + subqueries++);
        String where = sub.expr(f);
        params.addAll(sub.params);
        return pk() + " IN (SELECT " + sub.pk() + " FROM " + sub.from() + " WHERE " + where + ")";
    }

    private final Set<String> collectionsUsed = new HashSet<>();

    private String expr(QFilter f) {
        Col c = resolve(f.getProperty());
        collectionsUsed.addAll(c.collections);
        String op = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object value = f.getValue();
        String sql;
        switch (op) {
            case "is null":
            case "is not null":
                sql = c.sql + " " + op.toUpperCase();
                break;
            case "in":
            case "not in":
                List<Object> list = toList(value);
                if (list.isEmpty()) {
                    sql = "in".equals(op) ? "1 = 0" : "1 = 1";
                } else {
                    StringBuilder sb = new StringBuilder(c.sql).append("in".equals(op) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < list.size(); i++) {
                        sb.append(i == 0 ? "?" : ", ?");
                        params.add(Store.jdbc(Values.convert(c.kind, list.get(i))));
                    }
                    sql = sb.append(')').toString();
                }
                break;
            case "like":
            case "not like":
                sql = c.sql + " " + op.toUpperCase() + " ?";
                params.add(String.valueOf(value));
                break;
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    sql = c.sql + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                } else {
                    sql = c.sql + " " + ("!=".equals(op) ? "<>" : op) + " ?";
                    params.add(Store.jdbc(Values.convert(c.kind, value)));
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported operator " + f.getCP());
        }
        StringBuilder sb = new StringBuilder("(").append(sql);
        for (Object[] nest : f.getNests()) {
            sb.append(' ').append(nest[0]).append(' ').append(expr((QFilter) nest[1]));
        }
        return sb.append(')').toString();
    }

    static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
