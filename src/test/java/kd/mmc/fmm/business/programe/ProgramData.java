package kd.mmc.fmm.business.programe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Seeding for the programme tests: rows of a programme bill's entries, and decimal comparison. */
final class ProgramData {
    private ProgramData() {
    }

    /** A new row of an entry of the owner, numbered as the form numbers it. */
    static DynamicObject row(DynamicObject owner, String entry, Object... kv) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        // seq is 1-based: after addNew the size equals the new row's position.
        row.set("seq", rows.size());
        return set(row, kv);
    }

    /**
     * kv alternates key and value. An odd length throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static DynamicObject set(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /**
     * compareTo ignores scale, so 5 equals 5.00. Going through toString lets ints, doubles and
     * BigDecimals be mixed.
     */
    static void num(Object expected, Object actual) {
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())),
            expected + " <> " + actual);
    }
}
