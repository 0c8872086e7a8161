/*
 * Names the three plan types by fixed id and starts the add sync for new WBS and tasks through
 * ProjectPlanSyncAction.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目计划类型
 */
public class ProjectPlanTypeHelper {

    /**
     * 计划类型（pmbd_plantype）。id 是 ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE 的三种计划类型，按其顺序对应
     * ProjectPlanAction.getBaseVersionTypePk 中基准版本类型的顺序：masterplan_baseline、regionplan_baseline、industryplan_baseline。
     */
    public enum PlanTypeEnum {
        /**
         * 总计划
         */
        MASTER(1437660575319473152L),
        /**
         * 区域计划
         */
        REGION(1437660676930681856L),
        /**
         * 行业计划
         */
        INDUSTRY(1437660742504453120L);

        private final Long id;

        PlanTypeEnum(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }

        /**
         * @param id 计划类型id
         * @return 计划类型；不是这三种时为空
         */
        public static PlanTypeEnum getPlanTypeById(Long id) {
            // A linear search over the three values; an unknown or null id gives null.
            for (PlanTypeEnum planType : values()) {
                if (planType.id.equals(id)) {
                    return planType;
                }
            }
            return null;
        }
    }

    /**
     * 新增的WBS和任务按计划类型配置复制到其他计划类型
     *
     * @param wbsIds  新增的WBS id
     * @param taskIds 新增的任务 id
     */
    public static void projectPlanTypeWbsTaskAdd(List<?> wbsIds, List<?> taskIds) {
        // WBS are synced before tasks; each list is copied into a new list of Object, the type the
        // constructor takes.
        new ProjectPlanSyncAction(new ArrayList<>(wbsIds), "pmts_wbs").add();
        new ProjectPlanSyncAction(new ArrayList<>(taskIds), "pmts_task").add();
    }
}
