// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/** Numbers from a counter per entity: {@code <ENTITY>-000001}. */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        AtomicInteger counter = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicInteger());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", entityNumber.toUpperCase(), counter.incrementAndGet());
        }
        return numbers;
    }
}
