/*
 * Schedules every row of a milestone template's treeentryentity from the project's planned start
 * and period. calTplTime indexes rows by id and groups child ids under their pid. It then
 * schedules each row's own start and finish through Calc, which recurses into the parent and the
 * predecessor first and caches each result. A second pass widens work-package rows (B) to cover
 * their children and turns each span into a TimeResult. Rows on the current recursion path are
 * ignored as parents or predecessors, so a cyclic template cannot recurse forever.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 里程碑模板（pmpd_milestonetpl）的时间计算
 */
public class MileStoneTplUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * 由项目的计划开始时间和计划工期，算出模板每行（treeentryentity）的计划开始、完成时间和工期（天）。
     * <ol>
     * <li>行的工期 = 模板行的 plantime（天）；里程碑（A）为 0；没有工期也没有下级的工作包（B）取项目的计划工期。</li>
     * <li>开始：里程碑、任务（A、C）有前置任务（fronttask/fronttaskid）时按前置关系 frontrelation 排，延时 frontdelay（天）：
     * 1 完成-开始 开始 = 前置完成 + 延时；2 完成-完成 完成 = 前置完成 + 延时；3 开始-开始 开始 = 前置开始 + 延时；
     * 4 开始-完成 完成 = 前置开始 + 延时。否则与上级行（pid）同时开始，顶层行从项目的计划开始时间开始。</li>
     * <li>完成 = 开始 + 工期（按完成排时 开始 = 完成 - 工期）。</li>
     * <li>工作包包住其全部下级：开始取最早，完成取最晚。工期 = 完成 - 开始（天，两位小数）。</li>
     * </ol>
     *
     * @param milestoneTpl      里程碑模板
     * @param projectPlanStart  项目计划开始时间；为空时不计算
     * @param projectPlanPeriod 项目计划工期（天）
     * @return key 模板行id
     */
    public static Map<Long, TimeResult> calTplTime(DynamicObject milestoneTpl, Date projectPlanStart, BigDecimal projectPlanPeriod) {
        Map<Long, TimeResult> results = new HashMap<>(16);
        // A null template or start gives an empty map, not an exception.
        if (milestoneTpl == null || projectPlanStart == null) {
            return results;
        }
        Calc calc = new Calc(projectPlanStart.getTime(), projectPlanPeriod);
        for (DynamicObject entry : milestoneTpl.getDynamicObjectCollection("treeentryentity")) {
            long id = entry.getLong("id");
            calc.rows.put(id, entry);
            calc.children.computeIfAbsent(entry.getLong("pid"), k -> new ArrayList<>(4)).add(id);
        }
        // Order does not matter for correctness, since schedule reaches parents and predecessors
        // first; only in a cycle does the row scheduled first decide which link is dropped.
        for (Long id : calc.rows.keySet()) {
            calc.schedule(id);
        }
        // This pass runs only after every row has its own times, because span reads them for each
        // row and its children.
        for (Long id : calc.rows.keySet()) {
            long[] span = calc.span(id);
            BigDecimal days = BigDecimal.ZERO;
            if (!"A".equals(calc.rows.get(id).getString("biztype"))) {
                // E.g. a span of 129,600,000 ms divides to 1.50 days; milestone rows (A) report 0
                // whatever their span.
                days = BigDecimal.valueOf(span[1] - span[0]).divide(BigDecimal.valueOf(DAY), 2, RoundingMode.HALF_UP);
            }
            results.put(id, new TimeResult(new Date(span[0]), new Date(span[1]), days));
        }
        return results;
    }

    private static long toMillis(BigDecimal days) {
        // Fractional days are cut to whole milliseconds, e.g. 0.5 gives 43,200,000; null means no
        // time.
        return days == null ? 0L : days.multiply(BigDecimal.valueOf(DAY)).longValue();
    }

    private static class Calc {
        private final long projectStart;
        private final BigDecimal projectPeriod;
        private final Map<Long, DynamicObject> rows = new LinkedHashMap<>(16);
        private final Map<Long, List<Long>> children = new HashMap<>(16);
        /** 行自身的开始、完成（毫秒） */
        private final Map<Long, long[]> own = new HashMap<>(16);
        /** 工作包包住下级后的开始、完成（毫秒） */
        private final Map<Long, long[]> spans = new HashMap<>(16);
        private final Set<Long> visiting = new HashSet<>(16);

        Calc(long projectStart, BigDecimal projectPeriod) {
            this.projectStart = projectStart;
            this.projectPeriod = projectPeriod;
        }

        long[] schedule(Long id) {
            long[] time = own.get(id);
            if (time != null) {
                return time;
            }
            visiting.add(id);
            DynamicObject row = rows.get(id);
            long duration = duration(id, row);
            Long pid = row.getLong("pid");
            // A row starts when its parent starts, not when the parent finishes; a row whose pid
            // is no row here, or whose parent is on the recursion path, starts at the project
            // start.
            long start = rows.containsKey(pid) && !visiting.contains(pid) ? schedule(pid)[0] : projectStart;
            Long preId = row.getLong("fronttaskid");
            // Work packages (B) never follow a predecessor; other rows do so only when fronttask
            // has text and fronttaskid is a row of this template that is not on the recursion
            // path.
            if (!"B".equals(row.getString("biztype")) && StringUtils.isNotEmpty(row.getString("fronttask"))
                    && rows.containsKey(preId) && !visiting.contains(preId)) {
                long[] pre = schedule(preId);
                long delay = toMillis(row.getBigDecimal("frontdelay"));
                String relation = row.getString("frontrelation");
                // With a predecessor from day 1 to day 4, a 1-day delay and a 2-day duration:
                // relation 2 gives day 3 to 5, relation 3 day 2 to 4, relation 4 day 0 to 2, and
                // any other value, 1 or empty included, day 5 to 7.
                if ("2".equals(relation)) {
                    start = pre[1] + delay - duration;
                } else if ("3".equals(relation)) {
                    start = pre[0] + delay;
                } else if ("4".equals(relation)) {
                    start = pre[0] + delay - duration;
                } else {
                    start = pre[1] + delay;
                }
            }
            time = new long[]{start, start + duration};
            own.put(id, time);
            visiting.remove(id);
            return time;
        }

        /**
         * A positive plantime decides the duration of any non-milestone row; a work package with
         * no plantime and no children takes the project period. Any other row gets zero, so the
         * extent of a parent package without plantime comes only from span.
         */
        long duration(Long id, DynamicObject row) {
            String bizType = row.getString("biztype");
            if ("A".equals(bizType)) {
                return 0L;
            }
            BigDecimal plantime = row.getBigDecimal("plantime");
            if (plantime != null && plantime.signum() > 0) {
                return toMillis(plantime);
            }
            if ("B".equals(bizType) && !children.containsKey(id)) {
                return toMillis(projectPeriod);
            }
            return 0L;
        }

        /**
         * Only work packages (B) widen, e.g. own day 0 to 0 with children from day 0 to 3 and day
         * 3 to 5 gives day 0 to 5. The array is cached before the loop and widened in place, so
         * the cache ends up holding the widened span.
         */
        long[] span(Long id) {
            long[] span = spans.get(id);
            if (span != null) {
                return span;
            }
            long[] time = own.get(id);
            span = new long[]{time[0], time[1]};
            spans.put(id, span);
            if ("B".equals(rows.get(id).getString("biztype"))) {
                for (Long child : children.getOrDefault(id, Collections.emptyList())) {
                    long[] childSpan = span(child);
                    span[0] = Math.min(span[0], childSpan[0]);
                    span[1] = Math.max(span[1], childSpan[1]);
                }
            }
            return span;
        }
    }
}
