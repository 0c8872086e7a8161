/*
 * Strategy contract for writing one task record's cross-row dates and flags onto a GanttTaskModel,
 * implemented as lambdas keyed by cross type.
 */
package kd.pmc.pmts.business.task;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 甘特图跨行处理接口
 */
@FunctionalInterface
public interface CrossSetSerive {

    public void setCrossData(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context);
}
