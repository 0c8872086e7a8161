// Stand-in for the Kingdee Cosmic platform's data layer, written from this project's callers: one embedded H2
// database for the JVM, its tables made from the metadata files on first use.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final String URL = "jdbc:h2:mem:kd;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final Map<String, MainEntityType> SUBSETS = new ConcurrentHashMap<>();
    private static Connection connection;

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                Connection c = DriverManager.getConnection(URL);
                Map<String, Map<String, String>> tables = new LinkedHashMap<>();
                for (String entity : Meta.entities()) {
                    columns(Meta.type(entity), tables);
                }
                for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                    t.getValue().forEach((col, type) -> sql.append(col).append(' ').append(type).append(", "));
                    sql.setLength(sql.length() - 2);
                    try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
                        ps.execute();
                    }
                }
                connection = c;
            } catch (SQLException e) {
                throw new IllegalStateException("cannot start the database", e);
            }
        }
        return connection;
    }

    private static void columns(DynamicObjectType type, Map<String, Map<String, String>> tables) {
        Map<String, String> cols = tables.computeIfAbsent(type.getTable(), k -> new LinkedHashMap<>());
        cols.putIfAbsent(type.getPrimaryKey().getAlias(), "BIGINT DEFAULT 0");
        if (type.getParentColumn() != null) {
            cols.putIfAbsent(type.getParentColumn(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                columns(p.getItemType(), tables);
            } else {
                cols.putIfAbsent(p.getAlias(), sqlType(p.getKind()));
            }
        }
    }

    private static String sqlType(Kind kind) {
        switch (kind) {
            case INT:
                return "INT DEFAULT 0";
            case LONG:
            case BASEDATA:
                return "BIGINT DEFAULT 0";
            case DECIMAL:
                return "DECIMAL(38,10) DEFAULT 0";
            case BOOL:
                return "BOOLEAN DEFAULT FALSE";
            case DATE:
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    // ---------------------------------------------------------------- raw SQL

    public static Object jdbc(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, jdbc(params[i]));
        }
        return ps;
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** Runs a query; each row as an array of column values. */
    public static List<Object[]> rows(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    // ---------------------------------------------------------------- queries

    /** One select item: the path and the name its value goes under ({@code path alias} or {@code path as alias}). */
    private static String[] selectItem(String item) {
        String[] tk = item.trim().split("\\s+");
        String name = tk.length >= 2 ? tk[tk.length - 1] : tk[0];
        return new String[] {tk[0], name};
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.isBlank()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    /** Rows of the selected paths, one per entry row where a path goes into an entry. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        MainEntityType root = Meta.type(entity);
        SqlQuery q = new SqlQuery(root, "t");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> cols = new ArrayList<>();
        Set<String> rowCollections = new HashSet<>();
        for (String item : split(selectFields)) {
            String[] pn = selectItem(item);
            if (rowType.getProperty(pn[1]) != null) {
                continue;
            }
            SqlQuery.Col c = q.resolve(pn[0]);
            rowCollections.addAll(c.collections);
            rowType.addProperty(new DynamicProperty(pn[1], "c" + cols.size(), c.kind, null, null));
            cols.add(c.sql);
        }
        String order = orderBy(q, orderBy, rowCollections);
        String where = where(q, filters, rowCollections);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" AS c").append(i);
        }
        sql.append(" FROM ").append(q.from()).append(where).append(order);
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows(sql.toString(), q.params.toArray())) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.loadStoredValue((DynamicProperty) rowType.getProperties().get(i), values[i]);
            }
            row.setFromDatabase(true);
            result.add(row);
        }
        return result;
    }

    private static String orderBy(SqlQuery q, String orderBy, Set<String> rowCollections) {
        StringBuilder sb = new StringBuilder();
        for (String item : split(orderBy)) {
            String[] tk = item.split("\\s+");
            SqlQuery.Col c = q.resolve(tk[0]);
            rowCollections.addAll(c.collections);
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(c.sql)
                .append(tk.length > 1 && "desc".equalsIgnoreCase(tk[1]) ? " DESC" : "");
        }
        return sb.toString();
    }

    private static String where(SqlQuery q, QFilter[] filters, Set<String> rowCollections) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(q.condition(f, rowCollections));
            }
        }
        return sb.toString();
    }

    /** The ids of the objects that match, in the order asked for. */
    public static List<Object> queryPks(String entity, QFilter[] filters, String orderBy) {
        MainEntityType root = Meta.type(entity);
        SqlQuery q = new SqlQuery(root, "t");
        Set<String> rowCollections = new HashSet<>();
        String order = orderBy(q, orderBy, rowCollections);
        String where = where(q, filters, rowCollections);
        Set<Object> pks = new LinkedHashSet<>();
        for (Object[] row : rows("SELECT " + q.pk() + " FROM " + q.from() + where + order, q.params.toArray())) {
            pks.add(row[0]);
        }
        return new ArrayList<>(pks);
    }

    // ---------------------------------------------------------------- loading

    /** The entity type limited to the selected properties (a path into an entry keeps the entry with that field). */
    public static MainEntityType subset(String entity, String selectFields) {
        MainEntityType full = Meta.type(entity);
        if (selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim())) {
            return full;
        }
        return SUBSETS.computeIfAbsent(entity + "|" + selectFields, k -> {
            MainEntityType sub = full.copyEmpty(new MainEntityType(entity));
            for (String item : split(selectFields)) {
                addPath(full, sub, selectItem(item)[0].split("\\."), 0);
            }
            return sub;
        });
    }

    private static void addPath(DynamicObjectType full, DynamicObjectType sub, String[] segs, int i) {
        DynamicProperty p = full.getProperty(segs[i]);
        if (p == null && segs[i].endsWith("_id")) {
            p = full.getProperty(segs[i].substring(0, segs[i].length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("实体" + full.getName() + "中不存在属性" + segs[i]);
        }
        if (p.getKind() != Kind.ENTRY || i == segs.length - 1) {
            sub.addProperty(p);
            return;
        }
        DynamicProperty entry = sub.getProperty(p.getName());
        if (entry == null || entry == p) {
            DynamicObjectType item = p.getItemType().copyEmpty(new DynamicObjectType(p.getName()));
            item.addProperty(p.getItemType().getProperty("seq"));
            entry = new EntryProp(p.getName(), p.getAlias(), null);
            entry.setItemType(item);
            sub.addProperty(entry);
        }
        if (entry.getItemType() != p.getItemType()) {
            addPath(p.getItemType(), entry.getItemType(), segs, i + 1);
        }
    }

    public static DynamicObject[] load(DynamicObjectType type, List<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(Values.toLong(pk));
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject obj : loadRows(type, type.getPrimaryKey().getAlias(), ids, null)) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(ids)) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadReference(String entity, long id) {
        DynamicObject[] objs = load(Meta.type(entity), Arrays.asList(id));
        return objs.length == 0 ? null : objs[0];
    }

    private static List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, List<Object> keys,
        Map<Object, DynamicObject> parents) {
        List<DynamicObject> objs = new ArrayList<>();
        if (keys.isEmpty()) {
            return objs;
        }
        List<DynamicProperty> props = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection()) {
                props.add(p);
                sql.append(", ").append(p.getAlias());
            }
        }
        sql.append(" FROM ").append(type.getTable()).append(" WHERE ").append(keyColumn).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        if (type.getProperty("seq") != null && parents != null) {
            sql.append(" ORDER BY fseq, ").append(type.getPrimaryKey().getAlias());
        } else if (parents != null) {
            sql.append(" ORDER BY ").append(type.getPrimaryKey().getAlias());
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Object[] row : rows(sql.toString(), keys.toArray())) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < props.size(); i++) {
                obj.loadStoredValue(props.get(i), row[i + 1]);
            }
            if (parents != null) {
                DynamicObject parent = parents.get(row[0]);
                ((DynamicObjectCollection) parent.getStoredValue(
                    parent.getDynamicObjectType().getProperty(type.getName()))).add(obj);
                obj.setParent(parent);
            }
            byId.put(obj.getPkValue(), obj);
            objs.add(obj);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                loadRows(p.getItemType(), p.getItemType().getParentColumn(), new ArrayList<>(byId.keySet()), byId);
            }
        }
        for (DynamicObject obj : objs) {
            obj.setFromDatabase(true);
        }
        return objs;
    }

    // ---------------------------------------------------------------- saving and deleting

    /** Inserts new objects and rows (giving them ids), updates stored ones, removes entry rows no longer there. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj != null) {
                saveRow(obj, null);
            }
        }
    }

    private static void saveRow(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        long id = Values.toLong(obj.getPkValue());
        boolean exists = id != 0L && !rows("SELECT 1 FROM " + type.getTable() + " WHERE " + pk.getAlias() + " = ?",
            id).isEmpty();
        if (id == 0L) {
            id = ID.genLongId();
            obj.loadStoredValue(pk, id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(pk.getAlias());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            boolean write = !exists || !obj.isFromDatabase() || obj.isChanged(p.getName());
            if (!p.isCollection() && write && seen.add(p.getAlias())) {
                cols.add(p.getAlias());
                params.add(obj.getStoredValue(p));
            }
        }
        if (exists && !cols.isEmpty()) {
            params.add(id);
            update("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE "
                + pk.getAlias() + " = ?", params.toArray());
        } else if (!exists) {
            cols.add(0, pk.getAlias());
            params.add(0, id);
            if (type.getParentColumn() != null && seen.add(type.getParentColumn())) {
                cols.add(type.getParentColumn());
                params.add(parentId);
            }
            update("INSERT INTO " + type.getTable() + " (" + String.join(", ", cols) + ") VALUES ("
                + "?, ".repeat(cols.size() - 1) + "?)", params.toArray());
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                List<Object> kept = new ArrayList<>();
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getStoredValue(p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.containsProperty("seq") && row.getInt("seq") != i + 1) {
                        row.set("seq", i + 1);
                    }
                    saveRow(row, id);
                    kept.add(row.getPkValue());
                }
                DynamicObjectType item = p.getItemType();
                String where = item.getParentColumn() + " = ?";
                if (!kept.isEmpty()) {
                    where += " AND " + item.getPrimaryKey().getAlias() + " NOT IN (" + "?, ".repeat(kept.size() - 1)
                        + "?)";
                }
                kept.add(0, id);
                deleteRows(item.getFullType(), where, kept.toArray());
            }
        }
        obj.setFromDatabase(true);
    }

    /** Deletes the rows of a type that match, with their entry rows. */
    public static void deleteRows(DynamicObjectType type, String where, Object... params) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) {
                deleteRows(p.getItemType(), p.getItemType().getParentColumn() + " IN (SELECT "
                    + type.getPrimaryKey().getAlias() + " FROM " + type.getTable() + " WHERE " + where + ")", params);
            }
        }
        update("DELETE FROM " + type.getTable() + " WHERE " + where, params);
    }

    public static int delete(String entity, List<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        MainEntityType type = Meta.type(entity);
        Object[] ids = pks.stream().map(Values::toLong).toArray();
        deleteRows(type, type.getPrimaryKey().getAlias() + " IN (" + "?, ".repeat(ids.length - 1) + "?)", ids);
        return ids.length;
    }
}
