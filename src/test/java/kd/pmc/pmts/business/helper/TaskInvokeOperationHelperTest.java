/*
 * Runs TaskInvokeOperationHelper against ListView pages with registered form plugins and checks
 * what it leaves behind: saved task fields, operation results, notifications, confirmations and
 * opened forms. shown() reads only the most recently opened form, so each dialog check must
 * directly follow the call that opened it. The tests cover list operations on a selection, the
 * copy, delete and edit dialogs, the progress calculation job, and field messages built from
 * entity metadata.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.PmtsSeed.load;
import static kd.SeedData.save;
import static kd.pmc.pmts.business.helper.PmtsSeed.selection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The task list's operations, dialogs, progress calculation and field messages. */
class TaskInvokeOperationHelperTest {

    /**
     * An empty plugin class whose name the progress form's close callback is expected to carry.
     */
    static class WorkTaskListPlugin extends AbstractFormPlugin {
    }

    /**
     * Binds the plugin to the view and registers it in the view's plugin proxy, where the progress
     * test later finds WorkTaskListPlugin.
     */
    private static AbstractFormPlugin plugin(FormView view, AbstractFormPlugin plugin) {
        plugin.setView(view);
        view.getService(FormViewPluginProxy.class).registerPlugin(plugin);
        return plugin;
    }

    /** The last form shown: its id, close action and the given custom parameters. */
    private static List<Object> shown(FormView view, String... params) {
        FormShowParameter form = view.getShownForms().get(view.getShownForms().size() - 1);
        List<Object> values = new ArrayList<>(List.of(form.getFormId(), form.getCloseCallBack().getActionId()));
        for (String param : params) {
            values.add(form.getCustomParam(param));
        }
        return values;
    }

    @Test
    void listOperationRunsOnTheSelectedTasks() {
        ListView view = new ListView("pmts_task");
        AbstractFormPlugin plugin = plugin(view, new AbstractFormPlugin());
        // An empty selection returns null and posts a tip notification.
        assertNull(TaskInvokeOperationHelper.InvokeOperation("start", "pmts_task", plugin,
            new DynamicObjectCollection()));
        DynamicObject init = save("pmts_task", "number", "OP-1", "status", "A");
        // copy is a version clone whose initid points to init, and released has a releasetask
        // pointing at copy.
        DynamicObject copy = save("pmts_task", "number", "OP-1&V", "initid", init.getPkValue(), "status", "A");
        DynamicObject released = save("pmts_task", "number", "OP-2", "releasetask", copy);
        DynamicObject plain = save("pmts_task", "number", "OP-3", "status", "A");

        // Starting copy and plain succeeds for init and plain, so a selected clone is run on the
        // task named by its initid.
        OperationResult started = TaskInvokeOperationHelper.InvokeOperation("start", "pmts_task", plugin,
            selection("pmts_task", copy, plain));
        // Submitting copy changes copy's own status to B, leaves init at A, and posts no
        // notification.
        TaskInvokeOperationHelper.InvokeOperation("submit", "pmts_task", plugin, selection("pmts_task", copy));
        ListView order = new ListView("pmts_task");
        // Because orderPageId is in the page cache, the delete refreshes that page once.
        view.getPageCache().put("orderPageId", order.getPageId());
        // The delete keeps released with deletestatus B and removes plain.
        TaskInvokeOperationHelper.InvokeOperation("delete", "pmts_task", plugin,
            selection("pmts_task", released, plain));
        // stoptask opens the pmts_task_stop dialog with close action StopReason and passes its own
        // result as opresult.
        OperationResult stopped = TaskInvokeOperationHelper.InvokeOperation("stoptask", "pmts_task", plugin,
            selection("pmts_task", init));

        assertEquals(List.of(init.getPkValue(), plain.getPkValue()), started.getSuccessPkIds());
        assertEquals("B", load(copy.getPkValue(), "pmts_task").getString("status"));
        assertEquals("A", load(init.getPkValue(), "pmts_task").getString("status"));
        assertEquals("B", load(released.getPkValue(), "pmts_task").getString("deletestatus"));
        assertNull(load(plain.getPkValue(), "pmts_task"));
        assertEquals(1, order.getRefreshCount());
        // Only start and stoptask post success messages; submit and delete post none.
        assertEquals(List.of("tip:请选择要操作的任务。", "success:任务start成功。", "success:任务stoptask成功。"),
            view.getNotifications());
        assertEquals(List.of("pmts_task_stop", "StopReason", stopped), shown(view, "opresult"));
    }

    @Test
    void copyDeleteAndTaskDialogsAreShown() {
        ListView view = new ListView("pmts_task");
        AbstractFormPlugin plugin = plugin(view, new AbstractFormPlugin());
        DynamicObject project = save("pmpd_project", "number", "DLG-1");
        DynamicObject task = save("pmts_task", "number", "DLG-1", "projectnum", project);
        DynamicObjectCollection two = selection("pmts_task", task, save("pmts_task", "number", "DLG-2"));
        // With empty selections, copy and delete post the same tip, position edit posts an error
        // asking for exactly one row, and none of them opens a form.
        TaskInvokeOperationHelper.InvokeCopyOperation(plugin, new DynamicObjectCollection());
        TaskInvokeOperationHelper.InvokeDeleteOperation(plugin, new DynamicObjectCollection());
        TaskInvokeOperationHelper.InvokePositionEdit(plugin, new DynamicObjectCollection());

        // Copy opens pmts_task for the first of the two tasks, with iscopy set to true.
        TaskInvokeOperationHelper.InvokeCopyOperation(plugin, two);
        assertEquals(List.of("pmts_task", "close", true), shown(view, "iscopy"));
        assertEquals(task.getPkValue(), ((BaseShowParameter) view.getShownForms().get(0)).getPkId());
        Map<String, Object> para = new HashMap<>(Map.of("scheduletype", "3"));
        // The fast copy opens pmts_task_insert with the scheduletype from the map and
        // isCopyRelateEntity false, and its caption follows scheduletype 3.
        TaskInvokeOperationHelper.InvokeFastdefinedCopyOperation(plugin, two.get(0), para);
        assertEquals(List.of("pmts_task_insert", "close", false, "3"),
            shown(view, "isCopyRelateEntity", "scheduletype"));
        assertEquals("里程碑", view.getShownForms().get(1).getCaption());
        // Delete asks for confirmation with callback id selfdelete instead of opening a form.
        TaskInvokeOperationHelper.InvokeDeleteOperation(plugin, two);
        assertEquals("删除选中记录后，将无法恢复。\r\n确定删除？", view.getConfirms().get(0)[0]);
        assertEquals("selfdelete", ((ConfirmCallBackListener) view.getConfirms().get(0)[2]).getCallBackId());
        // The position, document and resource allocation dialogs all use the first task; the
        // document dialog passes both ids as text, while the allocation dialog passes the project
        // id unchanged.
        TaskInvokeOperationHelper.InvokePositionEdit(plugin, two);
        assertEquals(List.of("pmts_resetrelation", "ResetRelation", task.getPkValue()), shown(view, "taskId"));
        TaskInvokeOperationHelper.InvokeDocumentEdit(plugin, two);
        assertEquals(List.of("pmts_task_document", "DocumentEdit", task.getPkValue().toString(),
            project.getPkValue().toString()), shown(view, "taskId", "projectid"));
        TaskInvokeOperationHelper.InvokeHsRsAllocation(plugin, two);
        assertEquals(List.of("pmts_task_rsallocation", "Rsallocation", task.getPkValue().toString(),
            project.getPkValue()), shown(view, "curtaskid", "projectid"));
        // Close callbacks name the plugin that was passed in, here AbstractFormPlugin, and five
        // forms were opened in total.
        assertEquals(AbstractFormPlugin.class.getName(), view.getShownForms().get(4).getCloseCallBack().getClassName());
        assertEquals(List.of("tip:请选择要操作的任务。", "tip:请选择要操作的任务。", "error:请选择一行数据。"),
            view.getNotifications());
        assertEquals(5, view.getShownForms().size());
    }

    @Test
    void progressCalculationIsStartedWithItsJobInformation() {
        ListView view = new ListView("pmts_task");
        AbstractFormPlugin plugin = plugin(view, new AbstractFormPlugin());
        // WorkTaskListPlugin is registered second, yet the progress form's callback names it
        // rather than the plugin that is passed in.
        plugin(view, new WorkTaskListPlugin());
        DynamicObject org = save("bos_org", "number", "TS-ORG");
        // The default scheme of the org stored under verifyOrg becomes scmId.
        DynamicObject scheme = save("pmts_taskscheme", "createorg", org, "isdefault", "1", "status", "C", "enable", "1",
            "isbytype", true, "isbywbs", true);
        DynamicObject project = save("pmpd_project", "number", "TS-1");
        DynamicObject wbs = save("pmts_wbs", "number", "TS-W1", "projectnum", project);
        DynamicObject child = save("pmts_wbs", "number", "TS-W2", "projectnum", project, "parent", wbs);
        DynamicObject leaf = save("pmts_wbs", "number", "TS-W3", "projectnum", project, "parent", child);
        save("pmts_wbs", "number", "TS-W4", "projectnum", project, "parent", wbs);
        view.getPageCache().put("verifyOrg", String.valueOf(org.getPkValue()));
        // The Gantt filter cached for the page supplies the project and plan type 42.
        GanttBigObjectCache.put(view.getPageId(), "filterStr", "{\"plantype.id\":{\"value\":\"42\"},"
            + "\"projectnum.id\":{\"value\":\"" + project.getPkValue() + "\"}}");

        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, selection("pmts_wbs", child));

        // wbsSet holds the selected WBS and its descendants, child and leaf, but not its parent
        // wbs or the sibling TS-W4.
        assertEquals(List.of("pmts_taskprogress", "taskcloseback", org.getPkValue(), scheme.getPkValue(),
            project.getPkValue(), 42L, Set.of(child.getPkValue(), leaf.getPkValue())),
            shown(view, "orgid", "scmId", "projectid", "plantype", "wbsSet"));
        FormShowParameter progress = view.getShownForms().get(0);
        assertEquals(WorkTaskListPlugin.class.getName(), progress.getCloseCallBack().getClassName());
        // The job info is passed as JSON carrying the caption and the same close action.
        JSONObject job = JSON.parseObject((String) progress.getCustomParam("pmts_clientjobinfo"));
        assertEquals("任务进度计算", job.getString("caption"));
        assertEquals("taskcloseback", job.getJSONObject("closeCallBack").getString("actionId"));

        // Selecting two WBS nodes posts one error, and an org without a default scheme posts
        // another.
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, selection("pmts_wbs", child, leaf));
        view.getPageCache().put("verifyOrg", "1");
        TaskInvokeOperationHelper.invokeNewTaskSchedule(plugin, selection("pmts_wbs", child));
        assertEquals(List.of("error:只能选择一个WBS节点来计算关键路径。", "error:无法计算默认关键路径计算方案，请选择其他组织。"),
            view.getNotifications());
    }

    @Test
    void fieldMessagesComeFromTheEntityMetadata() {
        DynamicObject task = save("pmts_task", "number", "MSG-1");
        // Each message names the field and the caption of the required value: status C gives the
        // approved-status message, taskrelation 3 gives the start-to-start one, and an unknown
        // value X gives an empty string.
        assertEquals("状态必须为已审核", TaskInvokeOperationHelper.addErrorInfo("submit", task, "status", "C"));
        assertEquals("taskrelation必须为开始-开始",
            TaskInvokeOperationHelper.addErrorInfo("save", task, "taskrelation", "3"));
        assertEquals("", TaskInvokeOperationHelper.addErrorInfo("submit", task, "status", "X"));
        // propIsNull builds the empty-field message for enable from its display name.
        assertEquals("使用状态不能为空。", TaskInvokeOperationHelper.propIsNull(task, "enable"));
    }
}
