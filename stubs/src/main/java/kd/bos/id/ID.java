// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Ids from one counter for the JVM. */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(100_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
