/*
 * Static helpers that a task or WBS form plugin calls to run list operations and open the
 * follow-up dialogs. InvokeOperation turns the selected tasks into selected list rows and runs the
 * form operation named by opKey. For release-type keys, rows point at the task's initial task
 * instead of the task itself. A delete of a task that has a releasetask only saves deletestatus
 * "B" for that task. Most other methods open a modal or tab form whose CloseCallBack names the
 * plugin and an action key, so the plugin handles the result when the form closes.
 * invokeNewTaskSchedule reads the default task scheme and the Gantt filter, then opens the
 * progress job form through showJobForm and dispatch.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.common.consts.TaskInvokeOperationConst;

public class TaskInvokeOperationHelper {

    /**
     * 存在初始任务时，对初始任务执行的操作
     */
    public static final Set<String> RELEASE_BIZSTATUS = new HashSet<>();

    /**
     * Used only by showJobForm and dispatch, for info-level tracing of page ids and the serialized
     * job info.
     */
    private static Log logger = LogFactory.getLog(TaskInvokeOperationHelper.class);

    static {
        // Ten keys in five do/undo pairs; any operation key not listed here always acts on the
        // selected task's own id.
        RELEASE_BIZSTATUS.add("confirm");
        RELEASE_BIZSTATUS.add("unconfirm");
        RELEASE_BIZSTATUS.add("release");
        RELEASE_BIZSTATUS.add("unrelease");
        RELEASE_BIZSTATUS.add("start");
        RELEASE_BIZSTATUS.add("unstart");
        RELEASE_BIZSTATUS.add("stoptask");
        RELEASE_BIZSTATUS.add("restarttask");
        RELEASE_BIZSTATUS.add("done");
        RELEASE_BIZSTATUS.add("undone");
    }

    /**
     * Returns null with a tip when taskColl is null or empty; otherwise returns the operation
     * result, which is an empty OperationResult if no row was built. Row keys come from i, which
     * grows only when a row is added, so keys stay contiguous. Example: with opKey "delete" and
     * three tasks where only the second has a releasetask, the first and third get keys 0 and 1,
     * and the second is saved with deletestatus "B".
     */
    public static OperationResult InvokeOperation(String opKey, String entityid, AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (CollectionUtils.isEmpty(taskColl)) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return null;
        }
        ListSelectedRowCollection listdatas = new ListSelectedRowCollection();
        int i = 0;
        List<DynamicObject> updateDeleteStatus = new ArrayList<>();
        // The delete check runs before the initial-task check, so a task diverted to the
        // deletestatus update never also gets a row.
        for (DynamicObject task : taskColl) {
            // 1. 删除操作且任务关联了发布任务时，只更新删除状态，不执行实际删除操作
            if (isUpdateDeleteStatus(task, opKey)) {
                updateDeleteStatus.add(task);
                continue;
            }
            // 2. 存在初始任务时，对初始任务执行操作
            ListSelectedRow initRow = createInitDataRow(task, opKey, i);
            if (initRow != null) {
                i = i + 1;
                listdatas.add(initRow);
                continue;
            }
            // 3. 通用的处理逻辑
            ListSelectedRow row = new ListSelectedRow(task.getPkValue());
            row.setBillStatus(task.getString("status"));
            row.setEntryPkLongType(false);
            row.setPkLongType(true);
            row.setSubEntryPkLongType(false);
            row.setMainOrgId(task.getLong("useorg" + ".id"));
            row.setName(task.getString("name"));
            row.setNumber(task.getString("number"));
            row.setRowKey(i);
            row.setSelected(true);
            i = i + 1;
            listdatas.add(row);
        }

        // 4. 将任务更新为删除中
        updateDeleteStatus(updateDeleteStatus.toArray(new DynamicObject[0]));

        // The operation is looked up from form metadata by entity id and key, so entityid must be
        // the form that defines opKey.
        FormOperate operate = (FormOperate) FormMetadataCache.getFormOperation(entityid, opKey);
        operate.setListSelectedData(listdatas);
        // An empty ListSelectedRow is the focus row when nothing was selected, so the operation
        // always has a focus row.
        operate.setListFocusRow(listdatas.isEmpty() ? new ListSelectedRow() : listdatas.get(0));
        operate.setPermissionEntityId(null);
        operate.setEntityId(entityid);
        OperateOption operateOption = OperateOption.create();
        // Only a ListView passes along its filter container's selected values, serialized to
        // Base64, in the operate option.
        if (view instanceof ListView) {
            FilterContainer filterContainer = (FilterContainer) view.getControl("filtercontainerap");
            if (filterContainer != null) {
                operateOption.setVariableValue("filterSelectedValues",
                        SerializationUtils.serializeToBase64(filterContainer.getSelectedValues()));
            }
        }
        operateOption.setVariableValue("isListViewOp4Mutex", "true");
        operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
        operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", view.getFormShowParameter().getAppId());
        operateOption.setVariableValue("bos_bigdata_aysn", String.valueOf(true));
        operate.setOption(operateOption);
        operate.setView(view);
        if (operate instanceof IEntityOperate) {
            IEntityOperate entityOperate = (IEntityOperate) operate;
            entityOperate.setRemoteInvoke(true);
        }
        // When every task was diverted to the deletestatus update, the operation is not executed;
        // the checks below then see the empty result and the delete refresh still runs.
        OperationResult result = listdatas.isEmpty() ? new OperationResult() : operate.execute();
        // The stop-reason dialog opens only if at least one task actually stopped; it gets the
        // whole result.
        if (operate.getOperateKey().equals("stoptask") && result.getSuccessPkIds().size() > 0) {
            showTaskStopForm(plugin, result);
        }
        // Operations of type "donothing" get a success tip built from the operation's localized
        // name, then the view refreshes.
        if (operate.getType().equals("donothing") && result.isShowMessage() && result.isSuccess()) {
            view.showSuccessNotification(String.format(
                    ResManager.loadKDString("任务%s成功。", "TaskInvokeOperationHelper_0",
                            "mmc-fmm-business", new Object[0]),
                    operate.getOperateName().getLocaleValue()));
            view.invokeOperation("refresh");
        }

        // After a delete the task list refreshes. If the page cache holds "orderPageId", that
        // order list view is refreshed too, and sendFormAction pushes its changes to the client.
        if (operate.getOperateKey().equals("delete")) {
            view.invokeOperation("refresh");
            String orderPageId = view.getPageCache().get("orderPageId");
            if (StringUtils.isNotEmpty(orderPageId)) {
                IListView orderView = (IListView) view.getView(orderPageId);
                orderView.refresh();
                view.sendFormAction(orderView);
            }
        }
        return result;
    }

    /**
     * Only the first task is copied. The plugin's view must be a ListView, because
     * showCopyDataForm casts it and takes the form id from the list's entity type.
     */
    public static void InvokeCopyOperation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return;
        }
        showCopyDataForm(view, taskColl.get(0).getPkValue(), plugin);
    }

    /**
     * Picks the insert form from the entity name of dyn: pmts_task_insert or pmts_wbs_insert. Any
     * other entity name does nothing. para is changed by the callee.
     */
    public static void InvokeFastdefinedCopyOperation(AbstractFormPlugin plugin, DynamicObject dyn, Map<String, Object> para) {
        IFormView view = plugin.getView();
        if ("pmts_task".equals(dyn.getDataEntityType().getName())) {
            showCopyDataForm(view, dyn.getPkValue(), plugin, "pmts_task_insert", para);
        } else if ("pmts_wbs".equals(dyn.getDataEntityType().getName())) {
            showCopyDataForm(view, dyn.getPkValue(), plugin, "pmts_wbs_insert", para);
        }
    }

    /**
     * Only asks for confirmation; the deletion itself is left to the plugin's handler for the
     * "selfdelete" confirm callback.
     */
    public static void InvokeDeleteOperation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showTipNotification(TaskInvokeOperationConst.getMsgContainTask());
            return;
        }
        showDeleteConfirmForm(plugin);
    }

    public static void InvokeAlterTaskNumber(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
    }

    /**
     * Opens pmts_resetrelation as a modal for the first selected task; the plugin gets the result
     * under the "ResetRelation" callback key.
     */
    public static void InvokePositionEdit(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        DynamicObject task = taskColl.get(0);
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_resetrelation");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "ResetRelation");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("taskId", task.getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public static void InvokeDocumentEdit(AbstractFormPlugin plugin, DynamicObjectCollection taskcoll) {
        IFormView view = plugin.getView();
        if (taskcoll.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        // Both the task id and its project id are passed to the document form as strings, not
        // longs.
        Object curid = taskcoll.get(0).get("id").toString();
        Object projectid = taskcoll.get(0).get("projectnum.id").toString();

        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_document");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "DocumentEdit");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("taskId", curid);
        showParameter.setCustomParam("projectid", projectid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        view.showForm(showParameter);
    }

    /**
     * Needs a numeric "verifyOrg" in the page cache, since it is parsed with Long.parseLong. It
     * also needs a JSON "filterStr" in the Gantt cache: a map of filter entries, each holding a
     * "value". Any failed check shows an error and returns without opening the job form.
     */
    public static void invokeNewTaskSchedule(AbstractFormPlugin plugin, DynamicObjectCollection wbss) {

        IFormView view = plugin.getView();
        long orgid = Long.parseLong(plugin.getPageCache().get("verifyOrg"));
        //计算关键路径，按照计划类型进行区分
        String filtersStr = (String) GanttBigObjectCache.get(plugin.getView().getPageId(), "filterStr");
        Map<String, Map> filterMap = SerializationUtils.fromJsonString(filtersStr, Map.class);
        QFilter orgfilter = new QFilter("createorg", "=", orgid);
        QFilter deffilter = new QFilter("isdefault", "=", "1");
        QFilter stfilter = new QFilter("status", "=", "C");
        QFilter ebfilter = new QFilter("enable", "=", "1");
        // Loads the organization's task schemes that are default, in status "C" and enabled. An
        // empty result leads to the error in the else branch.
        Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pmts_taskscheme", new QFilter[]{orgfilter, deffilter, stfilter, ebfilter});
        long scmId = 0;
        long plantype = 0;
        Set<Long> wbsSet = new HashSet<>();
        if (!dyMap.isEmpty()) {
            // The scheme id and scheme object are both taken from the map's first entry, so with
            // several matches whichever entry the map yields first is used.
            scmId = dyMap.entrySet().stream().mapToLong(e -> (Long) e.getKey()).findFirst().getAsLong();
            DynamicObject dyObj = dyMap.entrySet().stream().map(e -> e.getValue()).findFirst().get();
            // For a scheme split by plan type, the plan type comes from filter keys containing
            // "plantype"; if several keys match, the last one read wins. A result of 0 means no
            // plan type was chosen.
            if (dyObj.getBoolean("isbytype")) {
                for (Map.Entry<String, Map> m : filterMap.entrySet()) {
                    if (m.getKey().contains("plantype")) {
                        Map<String, Object> mm = m.getValue();
                        String value = mm.get("value").toString();
                        plantype = Long.parseLong(value);
                    }
                }
                if (plantype == 0) {
                    view.showErrorNotification(ResManager.loadKDString("计划类型不符，无法进行关键路径计算，请按照计划类型进行区分。", "TaskInvokeOperationHelper_8",
                            "mmc-fmm-business", new Object[0]));
                    return;
                }
            }
            // For a scheme split by WBS, exactly one WBS must be selected; the calculation then
            // covers that node and all its descendants.
            if (dyObj.getBoolean("isbywbs")) {
                if (wbss.isEmpty()) {
                    String msg = ResManager.loadKDString("请选中一个WBS节点，按照WBS计算关键路径。", "TaskInvokeOperationHelper_9",
                            "mmc-fmm-business", new Object[0]);
                    view.showErrorNotification(msg);
                    return;
                }
                if (wbss.size() > 1) {
                    String msg = ResManager.loadKDString("只能选择一个WBS节点来计算关键路径。", "TaskInvokeOperationHelper_10",
                            "mmc-fmm-business", new Object[0]);
                    view.showErrorNotification(msg);
                    return;
                }
                long projectid = wbss.get(0).getDynamicObject("projectnum").getLong("id");
                long curwbsid = wbss.get(0).getLong("id");
                wbsSet = getWbsNodes(projectid, curwbsid);
            }
            // This project id comes from the filter and is separate from the one inside the WBS
            // block; it is required for every scheme, including one split by WBS.
            long projectid = 0;
            for (Map.Entry<String, Map> m : filterMap.entrySet()) {
                if (m.getKey().contains("projectnum")) {
                    Map<String, Object> mm = m.getValue();
                    String value = mm.get("value").toString();
                    projectid = Long.parseLong(value);
                }
            }
            if (projectid == 0) {
                String msg = ResManager.loadKDString("无法计算当前项目，请检查输入信息。", "TaskInvokeOperationHelper_12",
                        "mmc-fmm-business", new Object[0]);
                view.showErrorNotification(msg);
                return;
            }

            // wbsSet stays empty and plantype stays 0 when the scheme is not split by WBS or by
            // plan type.
            showJobForm(plugin, orgid, scmId, projectid, wbsSet, plantype);
        } else {
            String msg = ResManager.loadKDString("无法计算默认关键路径计算方案，请选择其他组织。", "TaskInvokeOperationHelper_11",
                    "mmc-fmm-business", new Object[0]);
            view.showErrorNotification(msg);
        }
    }


    /**
     * Passes the whole OperationResult as custom param "opresult" so the stop form can see which
     * tasks stopped; the plugin gets the form's return under "StopReason".
     */
    private static void showTaskStopForm(AbstractFormPlugin plugin, OperationResult result) {
        IFormView view = plugin.getView();
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_stop");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "StopReason");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("opresult", result);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Opens the list's own entity in a new main tab in ADDNEW status, with pkId set to the source
     * record. It sets custom params iscopy=true and isCopyRelateEntity=false.
     */
    private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin) {
        ListView listview = (ListView) view;
        String entityTypeId = listview.getEntityTypeId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPermissionEntityId(null);
        baseShowParameter.setFormId(entityTypeId);
        baseShowParameter.getOpenStyle().setTargetKey("tabap");
        baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.getCustomParams().put("iscopy", Boolean.TRUE);
        baseShowParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
        baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        baseShowParameter.setPkId(id);
        view.showForm(baseShowParameter);
    }

    /**
     * Modal variant for insert forms. The copy flags are written into the caller's para map, so
     * the caller sees them after the call, and then the whole map becomes custom params.
     */
    private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin, String entityTpye, Map<String, Object> para) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPermissionEntityId(null);
        baseShowParameter.setFormId(entityTpye);
        baseShowParameter.getOpenStyle().setTargetKey("tabap");
        baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        para.put("iscopy", Boolean.TRUE);
        para.put("isCopyRelateEntity", Boolean.FALSE);
        // The caption depends on scheduletype, compared as a string. "1" gives the project-task
        // caption and "3" the milestone caption; any other value keeps the form's default caption.
        if ("pmts_task_insert".equals(entityTpye) && "1".equals(para.get("scheduletype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("项目任务", "TaskInvokeOperationHelper_4",
                    "mmc-fmm-business", new Object[0]));
        } else if ("pmts_task_insert".equals(entityTpye) && "3".equals(para.get("scheduletype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("里程碑", "TaskInvokeOperationHelper_5",
                    "mmc-fmm-business", new Object[0]));
        }
        if ("pmts_wbs_insert".equals(entityTpye)) {
            baseShowParameter.setCaption("WBS");
        }
        baseShowParameter.getCustomParams().putAll(para);

        baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        baseShowParameter.setPkId(id);
        view.showForm(baseShowParameter);
    }

    /**
     * The two localized sentences are joined with CRLF into one confirm message; pressing OK
     * reaches the plugin under the "selfdelete" key.
     */
    private static void showDeleteConfirmForm(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        String message = ResManager.loadKDString("删除选中记录后，将无法恢复。",
                "TaskInvokeOperationHelper_6", "mmc-fmm-business", new Object[0])
                + "\r\n" + ResManager.loadKDString("确定删除？",
                "TaskInvokeOperationHelper_7", "mmc-fmm-business", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("selfdelete", plugin);
        view.showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * Finds the combo property propName on the task's entity, then the combo item whose value
     * equals status. It returns "<display name> must be <item name>", or "" when no item matches;
     * if values repeat, the last match wins. opKey must name an operation of that entity, or the
     * cast lookup fails.
     */
    public static String addErrorInfo(String opKey, DynamicObject task, String propName, String status) {
        String entityid = task.getDataEntityType().getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        ComboProp props = (ComboProp) BillFieldEntityHelper.findPropertys(mainEntityType, propName).get(propName);
        FormOperate operate = (FormOperate) FormMetadataCache.getFormOperation(entityid, opKey);
        operate.getOperateName().getLocaleValue();
        List<ValueMapItem> items = props.getComboItems();
        String errorMsg = "";
        for (ValueMapItem valueMapItem : items) {
            if (valueMapItem.getValue().equals(status)) {
                StringBuilder sbbler = new StringBuilder();
                sbbler.append(String.format(
                        ResManager.loadKDString("%1$s必须为%2$s", "TaskInvokeOperationHelper_2",
                                "mmc-fmm-business", new Object[0]),
                        props.getDisplayName().getLocaleValue(), valueMapItem.getName()));
                errorMsg = sbbler.toString();
            }
        }
        return errorMsg;
    }

    /**
     * Builds "<display name> cannot be empty." from the property's display name; it does not read
     * the task's value of that property.
     */
    public static String propIsNull(DynamicObject task, String propName) {
        String entityid = task.getDataEntityType().getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        String propCNName = BillFieldEntityHelper.findPropertys(mainEntityType, propName).get(
                propName).getDisplayName().getLocaleValue();
        StringBuilder sbbler = new StringBuilder();
        sbbler.append(propCNName);
        sbbler.append(ResManager.loadKDString("不能为空。", "TaskInvokeOperationHelper_3", "mmc-fmm-business", new Object[0]));
        String errorMsg = sbbler.toString();
        return errorMsg;
    }

    /**
     * A plugin whose name contains "WorkTaskList" must be on the view, since findFirst().get()
     * throws when none matches. The job's close callback goes to that plugin with key
     * "taskcloseback".
     */
    private static void showJobForm(AbstractFormPlugin plugin, long orgid, long scmId, long projectid, Set<Long> wbsSet, long plantype) {
        JobFormInfo jobFormInfo = new JobFormInfo(null);
        logger.info("----------pggeid" + plugin.getView().getPageId());
        IFormView view = plugin.getView();
        logger.info("----------父界面" + view.getEntityId());
        jobFormInfo.setParentPageId(plugin.getView().getPageId());
        FormViewPluginProxy service = view.getService(FormViewPluginProxy.class);
        IFormPlugin workTaskList = service.getPlugIns().stream().filter(p -> p.getPluginName().contains("WorkTaskList")).findFirst().get();
        if (Objects.isNull(workTaskList)) {
            logger.info("---------插件为空" + view.getEntityId());
        }
        CloseCallBack closeCallBack = new CloseCallBack(workTaskList, "taskcloseback");

        String capstr = ResManager.loadKDString("任务进度计算", "TaskInvokeOperationHelper_15",
                "mmc-fmm-business", new Object[0]);

        jobFormInfo.setCaption(capstr);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job can run in the background and be stopped; clicks are handled by the named click
        // plugin class.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.pmc.pmts.formplugin.base.TaskScheduleClickPlugin");
        dispatch(jobFormInfo, view, orgid, scmId, projectid, wbsSet, plantype);

    }

    /**
     * Fills root and parent page ids from the view, then opens pmts_taskprogress as a modal. The
     * job info goes in as JSON under "pmts_clientjobinfo", next to the calculation inputs. The
     * close callback comes from jobFormInfo, so it must be set before this call.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view, long orgid, long scmId, long projectid, Set<Long> wbsSet, long plantype) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmts_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(jobFormInfo.getCaption());
        logger.info("----------ServiceAppId" + view.getFormShowParameter().getServiceAppId());
        // ServiceAppId is always "pmts", whatever app id the view's show parameter carries; that
        // value is only logged.
        showParameter.getCustomParams().put("ServiceAppId", "pmts");
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        logger.info("----------jobInfoStr" + jobInfoStr);
        showParameter.getCustomParams().put("pmts_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("orgid", orgid);
        showParameter.getCustomParams().put("scmId", scmId);
        showParameter.getCustomParams().put("projectid", projectid);
        showParameter.getCustomParams().put("wbsSet", wbsSet);
        showParameter.getCustomParams().put("plantype", plantype);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * Reads every WBS row of the project with its parent id, then collects the whole subtree under
     * cwbsid. Example: with 10 as parent of 11 and 12, and 12 as parent of 13, childids becomes
     * [11, 12, 13, 10] and the set is {10, 11, 12, 13}.
     */
    private static Set<Long> getWbsNodes(long projectid, long cwbsid) {
        DynamicObjectCollection pmts_wbs = QueryServiceHelper.query("pmts_wbs", "id,parent.id as parentid", new QFilter("projectnum.id", "=", projectid).toArray());
        List<Long> childids = new ArrayList<>(2);
        List<Long> cids = new ArrayList<>(1);
        cids.add(cwbsid);
        findChildIds(cids, pmts_wbs, childids);
        childids.add(cwbsid);
        // 0L is a long and cannot widen to int, so this calls remove(Object) on a boxed 0. It
        // drops the first id equal to 0 from the list, not the element at index 0.
        childids.remove(0L);
        Set<Long> collect = childids.stream().collect(Collectors.toSet());
        return collect;
    }

    /**
     * Each call takes the rows whose parent is in pids, which is one level down, and recurses on
     * them. It ends only when a level has no children, so parent links must form a tree.
     */
    private static void findChildIds(List<Long> pids, DynamicObjectCollection pmts_wbs, List<Long> childids) {
        List<Long> childs = pmts_wbs.stream().filter(w1 -> pids.contains(w1.getLong("parentid"))).map(w2 -> w2.getLong("id")).collect(Collectors.toList());
        childids.addAll(childs);
        if (!childs.isEmpty()) {
            findChildIds(childs, pmts_wbs, childids);
        }
    }

    public static void InvokeTaskSchedule(AbstractFormPlugin plugin) {
    }

    /**
     * Opens the resource allocation modal for the first task. An id of "0" is rejected with an
     * error. The project id is passed as a long only when present.
     */
    public static void InvokeHsRsAllocation(AbstractFormPlugin plugin, DynamicObjectCollection taskColl) {
        IFormView view = plugin.getView();
        if (taskColl.size() <= 0) {
            view.showErrorNotification(TaskInvokeOperationConst.getMsgSelectOne());
            return;
        }
        Object curid = taskColl.get(0).get("id").toString();
        Object projectid = taskColl.get(0).get("projectnum.id");
        if ("0".equals(curid)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请重新选择一行任务。",
                    "TaskInvokeOperationHelper_14", "mmc-fmm-business", new Object[0]));
            return;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "pmts_task_rsallocation");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack callback = new CloseCallBack(plugin, "Rsallocation");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("curtaskid", curid);
        if (projectid != null) {
            showParameter.setCustomParam("projectid", Long.parseLong(projectid.toString()));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        view.showForm(showParameter);
    }

    /**
     * 判断是否只更新删除状态
     */
    private static boolean isUpdateDeleteStatus(DynamicObject task, String opKey) {
        // True only when opKey is exactly "delete" and the task's releasetask is non-null; any
        // other operation goes on to the normal row-building path.
        Object releasetask = task.get("releasetask");
        if (null != releasetask && StringUtils.equals("delete", opKey)) {
            return true;
        }
        return false;
    }

    /**
     * 更新任务删除状态
     */
    private static void updateDeleteStatus(DynamicObject[] tasks) {
        // Every task is marked "B" and all are saved in one SaveServiceHelper call.
        for (DynamicObject task : tasks) {
            task.set("deletestatus", "B");
        }
        SaveServiceHelper.save(tasks);
    }

    /**
     * 创建初始化的数据行
     */
    private static ListSelectedRow createInitDataRow(DynamicObject task, String opKey, int rowKey) {
        // Returns null when initid is 0 or opKey is not in RELEASE_BIZSTATUS. Otherwise the row's
        // key is the initial task id, but its status, org, name and number are copied from the
        // current task. The caller advances rowKey only when a row is returned.
        long initid = task.getLong("initid");
        if (initid != 0 && RELEASE_BIZSTATUS.contains(opKey)) {
            ListSelectedRow row = new ListSelectedRow(initid);
            row.setBillStatus(task.getString("status"));
            row.setEntryPkLongType(false);
            row.setPkLongType(true);
            row.setSubEntryPkLongType(false);
            row.setMainOrgId(task.getLong("useorg" + ".id"));
            row.setName(task.getString("name"));
            row.setNumber(task.getString("number"));
            row.setRowKey(rowKey);
            row.setSelected(true);
            return row;
        }

        return null;

    }
}
