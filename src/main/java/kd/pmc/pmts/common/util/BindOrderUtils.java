/*
 * Reads the plan type filter of a gantt page, and deletes fmm_task_relations rows by target bill
 * and source bill type.
 */
package kd.pmc.pmts.common.util;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 任务与单据的绑定关系
 */
public class BindOrderUtils {

    /**
     * 当前甘特图的计划类型（过滤条件 plantype）
     *
     * @param view 甘特图页面
     * @return 计划类型id；没有该过滤条件时为空
     */
    public static Long getPlanTypeId(IFormView view) {
        Object value = GanttUtils.getFilterValue("plantype.id", view.getPageId());
        // A list value yields its first element and an empty list yields null, e.g. ["123"] gives
        // 123.
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            value = values.isEmpty() ? null : values.get(0);
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // Text that is not a whole number throws NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }

    /**
     * 删除目标单据上来源单据类型为 billType 的绑定关系（fmm_task_relations）
     *
     * @param targetBillIds 目标单据id
     * @param billType      来源单据类型，如 sfc_mromanuftech
     */
    public static void deleteTargetBillRelations(List<String> targetBillIds, String billType) {
        // Null or empty targets delete nothing, so no in-filter without values is ever built.
        if (targetBillIds == null || targetBillIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("targetbillid", "in", targetBillIds);
        qFilter.and("sourcebilltype", "=", billType);
        DeleteServiceHelper.delete("fmm_task_relations", qFilter.toArray());
    }
}
