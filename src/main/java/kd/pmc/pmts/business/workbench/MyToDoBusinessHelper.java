/*
 * Builds the query conditions and the entity name for each workbench to-do item key, scoped to the
 * user taken from RequestContext. getQFilterList turns a key into a list of QFilter conditions,
 * and getQueryName turns the same key into the entity those conditions apply to, so a new key
 * needs a case in both switches. The three task keys share createQFilterListWithTaskStatus, which
 * adds the current user's responsible-person filter from getMyTaskQFilter. Unknown keys give an
 * empty list and an empty name.
 */
package kd.pmc.pmts.business.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 我的待办业务辅助类
 */
public class MyToDoBusinessHelper {

    /**
     * 根据不同的待办事项key获取对应的QFilter列表
     * @param itemKey 待办事项key
     * @return QFilter列表
     */
    public static List<QFilter> getQFilterList(String itemKey) {
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // key.
        switch (itemKey) {
            case "clue_pending_allocation": //线索 待分配： (自己单据)
                // Clue items compare the current user id against cluemanager.managernumber and
                // accept only bill status B or C.
                return createQFilterList(
                        new QFilter("cluemanager.managernumber", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("cluestatus", "=", "2"),
                        new QFilter("billstatus", "in", new String[]{"B", "C"})
                );
            case "clue_pending_confirmation": //线索 待确认： (自己单据)
                return createQFilterList(
                        new QFilter("cluemanager.managernumber", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("cluestatus", "in", new String[]{"3", "4"}),
                        new QFilter("billstatus", "in", new String[]{"B", "C"})
                );
            case "opportunity_pending_proce": //商机 待处理：
                return createQFilterList(
                        new QFilter("businessmid", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("selfstatus", "not in", new String[]{"7", "8", "9"}),
                        new QFilter("billstatus", "=", "C")
                );
            // This case differs from the previous one only in billstatus: "=" C there and "!=" C
            // here, so the two keys split the same set of opportunities.
            case "opportunity_pending_revie": //商机 待审批
                return createQFilterList(
                        new QFilter("businessmid", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("selfstatus", "not in", new String[]{"7", "8", "9"}),
                        new QFilter("billstatus", "!=", "C")
                );
            case "my_wbs"://我的WBS
                // The WBS filter matches responsperson by number rather than id, so the current
                // user's number is first read from bos_user.
                final DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{
                        new QFilter("id", "=", RequestContext.get().getCurrUserId())
                });
                // When no bos_user row is found, an empty string is compared instead of passing
                // null; only rows with version 0 match.
                return createQFilterList(
                        new QFilter("responsperson.number", "=", dynamicObject != null ? dynamicObject.getString("number") : ""),
                        new QFilter("version", "=", 0L)
                );
            case "task_not_started": //任务 未开始：（自己任务；待开始、进行中、完成、终止任务）
                return createQFilterListWithTaskStatus("5");
            case "task_in_progress": //任务 进行中：（自己任务；待开始、进行中、完成、终止任务）
                return createQFilterListWithTaskStatus("2");
            case "task_completed": //任务 已完成：（自己任务；待开始、进行中、完成、终止任务）
                return createQFilterListWithTaskStatus("4");


            // An unknown key yields an empty mutable list, which adds no conditions.
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 创建QFilter列表的通用方法
     * @param filters QFilter对象
     * @return QFilter列表
     */
    public static List<QFilter> createQFilterList(QFilter... filters) {
        // The fixed-size Arrays.asList result is copied into an ArrayList so callers can append to
        // it, which createQFilterListWithTaskStatus does.
        return new ArrayList<>(Arrays.asList(filters));
    }

    /**
     * 创建带有任务状态的QFilter列表的通用方法
     * @param status 任务状态
     * @return QFilter列表
     */
    public static List<QFilter> createQFilterListWithTaskStatus(String status) {
        List<QFilter> qFilters = createQFilterList(
                new QFilter("executestatus", "=", status),
                new QFilter("version", "=", 0L)
        );
        // Appends the responsible-person and status C filters, giving four conditions in total.
        qFilters.addAll(getMyTaskQFilter());
        return qFilters;
    }

    /**
     * 获取当前用户相关的任务过滤器
     * @return QFilter列表
     */
    public static List<QFilter> getMyTaskQFilter() {
        List<QFilter> qFilters = new ArrayList<>(2);
        // Finds the mpdm_manuperson row linked to the current user; hrpr.get(0) reads its first
        // selected field, id.
        DynamicObject hrpr = QueryServiceHelper.queryOne("mpdm_manuperson", "id", new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId())
        });
        // With no linked row, responsperson is compared against null.
        qFilters.add(new QFilter("responsperson", "=", hrpr != null ? hrpr.get(0) : null));
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    /**
     * Returns the entity name for a to-do key, using the same key set as getQFilterList; unknown
     * keys return an empty string.
     */
    public static String getQueryName(String itemKey) {
        switch (itemKey) {
            case "clue_pending_allocation"://线索 待分配： (自己单据)
            case "clue_pending_confirmation"://线索 待确认： (自己单据)
                return "pmps_clueget";
            case "opportunity_pending_proce": //商机 待处理：
            case "opportunity_pending_revie": //商机 待审批：
                return "pmps_bismanage";
            case "my_wbs":// 我的WBS
                return "pmts_wbs";
            case "task_not_started": //任务 未开始   任务 进行中   任务 已完成
            case "task_in_progress":
            case "task_completed":
                return "pmts_mytask";
            default:
                return "";
        }
    }
}
