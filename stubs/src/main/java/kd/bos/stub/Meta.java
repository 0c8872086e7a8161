// Stand-in for the Kingdee Cosmic platform's metadata service, written from this project's callers.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Reads the entity metadata from {@code metadata/<entity>.meta} on the classpath:
 * {@code entity <number> <table> [pk]}, then one field a line ({@code name kind [refEntity] [column] [title=..]
 * [items=v:caption,..]}), {@code entry}/{@code subentry <name> <table> [pk]} with their fields indented below.
 */
public final class Meta {
    private static final String DIR = "metadata";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            synchronized (Meta.class) {
                type = TYPES.computeIfAbsent(entity, Meta::parse);
            }
        }
        return type;
    }

    /** The numbers of every entity that has a metadata file. */
    public static List<String> entities() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    for (JarEntry e : java.util.Collections.list(
                            ((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        if (e.getName().startsWith(DIR + "/") && e.getName().endsWith(".meta")) {
                            names.add(e.getName().substring(DIR.length() + 1, e.getName().length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".meta"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the metadata files", e);
        }
        return new ArrayList<>(names);
    }

    private static MainEntityType parse(String entity) {
        InputStream in = Meta.class.getClassLoader().getResourceAsStream(DIR + "/" + entity + ".meta");
        if (in == null) {
            throw new IllegalArgumentException("实体" + entity + "的元数据不存在。");
        }
        List<String> lines;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            lines = r.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MainEntityType root = null;
        Deque<Object[]> owners = new ArrayDeque<>();
        for (String line : lines) {
            int hash = line.indexOf('#');
            String text = hash >= 0 ? line.substring(0, hash) : line;
            if (text.isBlank()) {
                continue;
            }
            int indent = text.length() - text.stripLeading().length();
            String[] tk = text.trim().split("\\s+");
            if ("entity".equals(tk[0])) {
                root = new MainEntityType(tk[1]);
                root.setTable(tk[2]);
                root.setPrimaryKey(new DynamicProperty("id", tk.length > 3 ? tk[3] : "fid", Kind.LONG, null, null));
                owners.push(new Object[] {-1, root});
                continue;
            }
            while ((int) owners.peek()[0] >= indent) {
                owners.pop();
            }
            DynamicObjectType owner = (DynamicObjectType) owners.peek()[1];
            if ("entry".equals(tk[0]) || "subentry".equals(tk[0])) {
                DynamicObjectType entry = new DynamicObjectType(tk[1]);
                entry.setTable(tk[2]);
                entry.setParentColumn(owner.getPrimaryKey().getAlias());
                String pk = tk.length > 3 ? tk[3] : "entry".equals(tk[0]) ? "fentryid" : "fdetailid";
                entry.setPrimaryKey(new DynamicProperty("id", pk, Kind.LONG, null, null));
                entry.addProperty(new DynamicProperty("seq", "fseq", Kind.INT, null, null));
                EntryProp prop = new EntryProp(tk[1], tk[2], null);
                prop.setItemType(entry);
                owner.addProperty(prop);
                owners.push(new Object[] {indent, entry});
            } else {
                owner.addProperty(field(owner, tk));
            }
        }
        if (root == null || !root.getName().equals(entity)) {
            throw new IllegalStateException("metadata/" + entity + ".meta must start with 'entity " + entity + "'");
        }
        return root;
    }

    private static DynamicProperty field(DynamicObjectType owner, String[] tk) {
        String name = tk[0];
        Kind kind = Kind.valueOf(tk[1].toUpperCase());
        int i = 2;
        String ref = kind == Kind.BASEDATA || kind == Kind.MULBASEDATA ? tk[i++] : null;
        String column = null;
        String title = null;
        Map<String, String> items = new LinkedHashMap<>();
        for (; i < tk.length; i++) {
            if (tk[i].startsWith("title=")) {
                title = tk[i].substring(6);
            } else if (tk[i].startsWith("items=")) {
                for (String item : tk[i].substring(6).split(",")) {
                    String[] kv = item.split(":", 2);
                    items.put(kv[0], kv.length > 1 ? kv[1] : kv[0]);
                }
            } else {
                column = tk[i];
            }
        }
        switch (kind) {
            case COMBO:
                ComboProp combo = new ComboProp(name, column == null ? "f" + name : column, title);
                combo.setItems(items);
                return combo;
            case LOCALE:
                return new DynamicLocaleProperty(name, column == null ? "f" + name : column, title);
            case MULBASEDATA:
                MulBasedataProp mul = new MulBasedataProp(name,
                        column == null ? owner.getTable() + "_" + name : column, ref, title);
                DynamicObjectType row = new DynamicObjectType(name);
                row.setTable(mul.getAlias());
                row.setParentColumn(owner.getPrimaryKey().getAlias());
                row.setPrimaryKey(new DynamicProperty("pkid", "fpkid", Kind.LONG, null, null));
                row.addProperty(new DynamicProperty("fbasedataid", "fbasedataid", Kind.BASEDATA, ref, null));
                mul.setItemType(row);
                return mul;
            case BASEDATA:
                return new DynamicProperty(name, column == null ? "f" + name + "id" : column, kind, ref, title);
            default:
                return new DynamicProperty(name, column == null ? "f" + name : column, kind, null, title);
        }
    }
}
