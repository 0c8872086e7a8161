/*
 * Loads the two task-list prompts from resources on each call, each under its own key in the
 * mmc-fmm-business project.
 */
package kd.pmc.pmts.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务列表操作的提示信息
 */
public class TaskInvokeOperationConst {

    /**
     * 选中的数据中没有任务
     */
    public static String getMsgContainTask() {
        return ResManager.loadKDString("请选择要操作的任务。", "TaskInvokeOperationConst_0", "mmc-fmm-business", new Object[0]);
    }

    /**
     * 需选择一行
     */
    public static String getMsgSelectOne() {
        return ResManager.loadKDString("请选择一行数据。", "TaskInvokeOperationConst_1", "mmc-fmm-business", new Object[0]);
    }
}
