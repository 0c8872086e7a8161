/*
 * Handles a drag on a gantt chart of task records: it parses the drag command's JSON arguments,
 * loads the dragged task and decides whether the drag moved it to another group (a wbs or the
 * project) or only shifted it in time. It then renumbers orderno among the tasks of the affected
 * group, writes the new dates and the fields derived from them, saves, and fills the log model
 * with before and after text. Shared state comes from the page cache (requestId, taskEntityIds,
 * viewSchemEntity), from GanttBigObjectCache (dataList, datasource) and from the page filter value
 * projectnum.id.
 */
package kd.pmc.pmts.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;
import kd.pmc.pmts.common.util.FiledSetUtil;

/**
 * 
 * 甘特图拖动事件任务实体处理
 */
public class DragPmtsTaskHelper {
	
	/**
	 * Keys read from the JSON command arguments parsed in updateTaskData.
	 */
	private static String ITEM = "item";
	
	private static String TARGETGANTTTYPE = "targetGanttType";
	
	private static String TARGETGROUPID = "targetGroupId";
	
	/**
	 * Orderno value 0; setOrdrNo and updateOrderNoByGroup compare against it, and a match sends
	 * them to full renumbering of the group instead of a shift.
	 */
	public static final Integer MAX_ORDERNO = 0;

	/**
	 * Scans the datasource's entityselect rows for the one whose id equals dataModeType, then
	 * scans its entityrelation rows for one whose rentity.number equals taskEntityIds, and returns
	 * that relation's ruplevelentity.number; returns null when either match is absent.
	 */
	private static String getTaskUpEntityNumber(DynamicObject mGanttSourceObj, String taskEntityIds, String dataModeType) {
		DynamicObjectCollection col = mGanttSourceObj.getDynamicObjectCollection("entityselect");
		for (DynamicObject dynamicObject : col) {
			String viewStr = Long.toString(dynamicObject.getLong("id"));
			if (StringUtils.equals(dataModeType, viewStr)) {
				DynamicObjectCollection relationColl = dynamicObject.getDynamicObjectCollection("entityrelation");
				for (DynamicObject relation : relationColl) {
					String relationNumber = relation.getString("rentity.number");
					if (StringUtils.equals(relationNumber, taskEntityIds)) {
						return relation.getString("ruplevelentity.number");
					}
				}
			}
		}
		return null;
	}
	
    /**
     * 【进度跟踪助手】-任务拖动更新
     */
    public static String updateTaskData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
    	// The arguments carry the task model under item, plus targetGroupId, targetEntityFlag and
    	// targetGanttType.
    	String args = ctx.geteArgs();
        JSONObject jsonObj = JSON.parseObject(args);
        GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString(ITEM), GanttTaskModel.class);
        String targetGroupId = jsonObj.getString(TARGETGROUPID);
        String targetEntityFlag = jsonObj.getString("targetEntityFlag");
        String groupToField = null;
        String starttimeToField = taskModel.getStarttimeToField();
        String endtimeToField = taskModel.getEndtimeToField();
        ListView view = (ListView)ctx.getView();
        String metaKey = view.getListModel().getEntityId();
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(taskModel.getObjId()), metaKey);
        // For a segmented bar dragged by its right edge only, any other segment of the same entry
        // whose end date lies after the new start date raises an error and nothing is saved.
        if(taskModel.isSubcross()){
			DynamicObjectCollection subsectionentry = dynObj.getDynamicObjectCollection("subsectionentry");
			for(DynamicObject object : subsectionentry){
				if(!StringUtils.equals(object.getString("id"), taskModel.getTaskSubEntryId())){
					if (taskModel.isRightLine() && !taskModel.isLeftLine()&&object.getDate("subsubplanenddate").getTime()>taskModel.getStartDate()) {
						throw new KDBizException(ResManager.loadKDString("两个分段横道不可重叠。","DragPmtsTaskHelper_1", "mmc-fmm-business"));
					}
				}
			}
		}
        //任务编号
        String number = GanttCommandUtils.getBillNo(dynObj);
        // The log takes the model's metaKey but the bill number of the loaded record.
        ganttLogModel.setBusinessObj(taskModel.getMetaKey());
        ganttLogModel.setBillNo(number);
        
        //获取当前资源分组前所有分组和数据
        List<GanttRowDataModel> planDataList = (List<GanttRowDataModel>) GanttBigObjectCache.get(ctx.getView().getPageId(), "dataList");
        String requestId = ctx.getPageCache().get("requestId");
        String taskEntityIds = ctx.getPageCache().get("taskEntityIds");
        String groupId = targetGroupId;
        // targetGroupId is requestId followed by the object id, so the prefix is cut off; for
        // example, requestId "abc" and targetGroupId "abc123" give "123". This requires
        // targetGroupId to start with a string of requestId's length.
        String taskObjId = groupId.substring(requestId.length());
        DynamicObject targetDynObj = null;
        groupId = taskObjId;
        // When the drop lands on a page row, the group id is resolved from the row list, and a
        // drop onto a task row also loads that task as the target.
        if (jsonObj.getString(TARGETGANTTTYPE).equals("pageData")) {
        	groupId = GanttCommandUtils.getFirstResourceId(planDataList, taskEntityIds, groupId);
            if (StringUtils.equals(targetEntityFlag, "pmts_task")) {
            	targetDynObj = BusinessDataServiceHelper.loadSingle(taskObjId, metaKey);
            }
        }
        DynamicObject groupObj = null;
        // For a task target, the parent entity comes from the datasource relations; a loaded
        // target task then decides the group: no wbs means the project, otherwise its wbs.
        if (StringUtils.equals(targetEntityFlag, "pmts_task")) {
        	DynamicObject mGanttSourceObj = (DynamicObject)GanttBigObjectCache.get(ctx.getView().getPageId(), "datasource");
        	String currentEntity = ctx.getPageCache().get("viewSchemEntity");
        	String taskUpEntityNumber = getTaskUpEntityNumber(mGanttSourceObj, taskEntityIds, currentEntity);
        	if (targetDynObj != null) {
        		if (targetDynObj.get("wbs") == null) {
        			taskUpEntityNumber = "pmpd_project";
        			groupToField = "projectnum";
        		} else {
        			groupToField = "wbs";
        		}
        	}
        	String queryField = GanttCommandUtils.getQueryField(taskUpEntityNumber);
        	// A blank or "0" group id leaves groupObj null, which later counts as id 0 in the
        	// group comparison.
        	if (StringUtils.isNotBlank(groupId) && !StringUtils.equals(groupId, "0")) {				
        		groupObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(groupId), taskUpEntityNumber, queryField);
        	}
		} else if (StringUtils.isNotBlank(targetEntityFlag)) {
			String queryField = GanttCommandUtils.getQueryField(targetEntityFlag);
			//判断一下是哪张单据
			groupObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(groupId), targetEntityFlag, queryField);
			groupToField = StringUtils.equals(targetEntityFlag, "pmts_wbs") ? "wbs": "projectnum";
		}
        StringBuilder beforeContent = new StringBuilder(ResManager.loadKDString("所属资源名称：", "DragPmtsTaskHelper_2", "mmc-fmm-business"));
        StringBuilder afterContent = new StringBuilder(ResManager.loadKDString("所属资源名称：", "DragPmtsTaskHelper_2", "mmc-fmm-business"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String cammandName = "";
        DynamicObject up = StringUtils.isNotBlank(groupToField) ? dynObj.getDynamicObject(groupToField) : null;
        // A move counts as a change of group only when the task already has a value in the group
        // field and its id differs from the target group id; otherwise the log text describes only
        // a time move.
        if (up != null && getIdJundeNull(groupObj) != getIdJundeNull(up)) {
			beforeContent.append(up == null ? " ": GanttCommandUtils.getBillName(up));
			beforeContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragPmtsTaskHelper_5", "mmc-fmm-business"), ", "));
			afterContent.append(groupObj == null ? " ": GanttCommandUtils.getBillName(groupObj));
			afterContent.append(String.format(ResManager.loadKDString("%s开始时间：", "DragPmtsTaskHelper_5", "mmc-fmm-business"), ", "));
			cammandName = ResManager.loadKDString("上下移动", "DragPmtsTaskHelper_6", "mmc-fmm-business");
        } else {
        	// Clears the resource-name prefix so the log holds only times.
        	beforeContent.setLength(0);
        	beforeContent.append(ResManager.loadKDString("开始时间：", "DragPmtsTaskHelper_3", "mmc-fmm-business"));
        	afterContent.setLength(0);
        	afterContent.append(ResManager.loadKDString("开始时间：", "DragPmtsTaskHelper_3", "mmc-fmm-business"));
        	cammandName = ResManager.loadKDString("左右移动", "DragPmtsTaskHelper_4", "mmc-fmm-business");
		}
        Date beforeStartTime = dynObj.getDate(starttimeToField);
        // A missing date is logged as "_".
        beforeContent.append(Objects.isNull(beforeStartTime) ? "_" : sdf.format(beforeStartTime));
        beforeContent.append(String.format(ResManager.loadKDString("%s结束时间：", "DragPmtsTaskHelper_7", "mmc-fmm-business"), ", "));
        Date beforeEndTime = dynObj.getDate(endtimeToField);
        beforeContent.append(Objects.isNull(beforeEndTime) ? "_" : sdf.format(beforeEndTime));
        // The original wbs is captured before the group field is reassigned below, because the
        // reorder step compares it with the target task's wbs.
        DynamicObject dynObjWbs = dynObj.getDynamicObject("wbs");
        // Moving to the project clears wbs; any other group field is set to the resolved group id
        // string.
        if (StringUtils.equals(groupToField, "projectnum")) {
			dynObj.set("wbs", null);
		} else if (StringUtils.isNotBlank(groupToField)) {				
			dynObj.set(groupToField, groupId);
		}
        DynamicObject[] saveObjects = null;
        
        if (StringUtils.isNotBlank(groupToField)) {
			// A drop onto a task is split into four cases by whether each of the two tasks has a
			// wbs: the same wbs or no wbs on both reorders within one group, and any other mix
			// inserts the task at the target's position in the target's group.
			if (targetDynObj != null) {
				int targetOrderno = targetDynObj.getInt("orderno");
				int orderno = dynObj.getInt("orderno");
				DynamicObject targetDynObjWbs = targetDynObj.getDynamicObject("wbs");
				if(dynObjWbs != null && targetDynObjWbs != null) {
					if(dynObjWbs.getString("id").equals(targetDynObjWbs.getString("id"))) {		
						setOrdrNo(targetOrderno, orderno, dynObjWbs, targetDynObj, dynObj, ctx);
					} else {
						updateOrderNoByGroup(targetOrderno, getProjectId(ctx), targetDynObjWbs.getLong("id"), targetDynObj.getLong("id"), dynObj);
					}
				} else if(dynObjWbs != null && targetDynObjWbs == null) {
					updateOrderNoByGroup(targetOrderno, getProjectId(ctx), null, targetDynObj.getLong("id"), dynObj);
				} else if(dynObjWbs == null && targetDynObjWbs != null) {
					updateOrderNoByGroup(targetOrderno, getProjectId(ctx), targetDynObjWbs.getLong("id"), targetDynObj.getLong("id"), dynObj);
				} else if(dynObjWbs == null && targetDynObjWbs == null) {
					setOrdrNo(targetOrderno, orderno, null, targetDynObj, dynObj, ctx);
				}		  
				// The target task is saved too, because setOrdrNo may change its orderno.
				saveObjects = new DynamicObject[]{dynObj, targetDynObj};
			} else {
				// A drop onto a group row puts the task first: the group's tasks, loaded in
				// orderno order, are renumbered from 2 upward and the dragged task gets 1. For
				// example, orders 1, 2, 3 become 2, 3, 4.
				List<QFilter> qFilterList = null;
				if (StringUtils.equals(groupToField, "projectnum")) {
					qFilterList = getQFilters(getProjectId(ctx), null);
				} else if (StringUtils.equals(groupToField, "wbs") && groupObj != null) {
					qFilterList = getQFilters(getProjectId(ctx), groupObj.getLong("id"));
				}
				// With a wbs group whose record was not loaded, no filter is built and the method
				// returns before any save.
				if (qFilterList == null) {
					return null;
				}
				DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
				if(taskObjets != null && taskObjets.length > 0) {
					for (int i = 0; i < taskObjets.length; i++) {
						DynamicObject taskObjet = taskObjets[i];
						taskObjet.set("orderno", i + 2);
					}
					SaveServiceHelper.update(taskObjets);
				}
				dynObj.set("orderno", 1);
				saveObjects = new DynamicObject[]{dynObj};
			}
			
		} else {      
			// With no group field, the drop is placed after the last loaded row, so planDataList
			// must not be empty.
			GanttRowDataModel lastrow = planDataList.get(planDataList.size() - 1);
			// If the last row is a wbs, the task joins it with orderno 1; if it is another task,
			// the task takes that row's parent (project or wbs) and an orderno one past the last
			// task's.
			if (StringUtils.equals(lastrow.getEntityFlag(), "pmts_wbs")) {
				dynObj.set("orderno", 1);
				dynObj.set("wbs", lastrow.getObjId());
			} else if (StringUtils.equals(lastrow.getEntityFlag(), "pmts_task") && !StringUtils.equals(lastrow.getObjId(), dynObj.getString("id"))) {
				List<GanttRowDataModel> plist = planDataList.stream().filter(x -> StringUtils.equals(lastrow.getParentObjId(), x.getObjId())).collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(plist)) {
					GanttRowDataModel parentData = plist.get(0);
					if (StringUtils.equals(parentData.getEntityFlag(), "pmpd_project")) {
						dynObj.set("projectnum", parentData.getObjId());
					} else {						
						dynObj.set("wbs", parentData.getObjId());
					}
					// The last row's orderno is read from storage, not from the row model.
					DynamicObject lastObject = QueryServiceHelper.queryOne("pmts_task", "orderno", new QFilter[] {new QFilter("id", "=", Long.parseLong(lastrow.getObjId()))});
					dynObj.set("orderno", lastObject.getInt("orderno") + 1);
				}
			}
	        saveObjects = new DynamicObject[]{dynObj};
		}
        
		// Plain bars get the new start and end written here; a segmented bar gets its dates
		// written inside isLastSubCross, and the follow-up calculation runs only when the dragged
		// segment is the last one.
		if (!taskModel.isSubcross() || isLastSubCross(taskModel, dynObj)) {
			if (!taskModel.isSubcross()) {
				dynObj.set(starttimeToField, new Timestamp(taskModel.getStartDate()));
				dynObj.set(endtimeToField, new Timestamp(taskModel.getEndDate()));
			}
			// Passing 0L makes toUpdateDelayed run the full delay recalculation for plan bars and
			// do nothing for actual bars.
			toUpdateDelayed(dynObj, taskModel, ctx, 0L, 0L);
		}
		
        // The after text always uses the model's dates, including for a segment.
        afterContent.append(sdf.format(new Date(taskModel.getStartDate())));
        afterContent.append(String.format(ResManager.loadKDString("%s结束时间：", "DragPmtsTaskHelper_7", "mmc-fmm-business"), ", "));
        afterContent.append(sdf.format(new Date(taskModel.getEndDate())));
        // Sibling renumbering was already written through update calls; this save writes the
        // dragged task and, in the task-target case, the target.
        SaveServiceHelper.save(saveObjects);
        ganttLogModel.setBeforeContent(beforeContent.toString());
        ganttLogModel.setAfterContent(afterContent.toString());
        ganttLogModel.setName(cammandName);
        return null;
    }

	/**
	 * Takes the segment entry id from the fourth part of the "_"-separated task id (for example
	 * "a_b_c_42" gives "42"), writes the new dates onto that entry row, and returns true only when
	 * that row is the last in the entry. Ids that do not split into exactly four parts raise an
	 * error.
	 */
	private static boolean isLastSubCross(GanttTaskModel taskModel, DynamicObject dynObj) {
		if (taskModel.isSubcross()) {
			DynamicObjectCollection dynamicObjects = dynObj.getDynamicObjectCollection("subsectionentry");
			String[] ids = taskModel.getTaskId().split("_");
			if(ids== null || ids.length != 4) {
				throw new KDBizException(ResManager.loadKDString("横道数据存在问题。","DragPmtsTaskHelper_8", "mmc-fmm-business"));
			}
			int size = dynamicObjects.size();
			for(int i = 0; i < size; i++){
				DynamicObject dynamicObject = dynamicObjects.get(i);
				if (StringUtils.equals(dynamicObject.getString("id"),ids[3] )) {
					dynamicObject.set("subplanstartdate",new Timestamp(taskModel.getStartDate()));
					dynamicObject.set("subsubplanenddate",new Timestamp(taskModel.getEndDate()));
					if (i == size-1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void toUpdateDelayed(DynamicObject dynObj,GanttTaskModel taskModel,GanttCommandContext ctx, long startTimestamp, long endTimestamp) {
		// Since && binds tighter than ||, the first branch covers task plan bars and all landmark
		// bars.
		if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj()) && GanttCrossTypeEnum.PLAN.getValue().equals(taskModel.getCrossType()) || StringUtils.equals(taskModel.getCrossObj(), GanttCrossObjectEnum.LANDMARKS.getValue())) {
		    // Plan time is the span in milliseconds divided by the unit, rounded half-up to two
		    // places; for example, 5,400,000 over 3,600,000 gives 1.50. Segments keep their task's
		    // plan time.
		    BigDecimal plan = new BigDecimal(taskModel.getEndDate() - taskModel.getStartDate());
		    BigDecimal btimeunit = PmtsTaskValueHelper.getUnit(null);
			if (!taskModel.isSubcross()) {
		    dynObj.set("plantime", plan.divide(btimeunit, 2, BigDecimal.ROUND_HALF_UP));
			}
			//--设置异常校验
			Map<Long,String> map = getTaskProjectStageMsg(dynObj,ctx);
			// abnormal is true when the stage check returns any message for this task.
			dynObj.set("abnormal", !CollectionUtils.isEmpty(map));

			DynamicObjectCollection postpositiontaskentry = dynObj.getDynamicObjectCollection("postpositiontaskentry");
			DynamicObjectCollection prepositiontaskentry = dynObj.getDynamicObjectCollection("prepositiontaskentry");
		    //--限制逻辑校验
		    if(prepositiontaskentry != null && prepositiontaskentry.size()>0){
				// Predecessor rows are handed to PmtsTaskValueHelper together with the task.
				PmtsTaskValueHelper.setTaskCollection(prepositiontaskentry,dynObj);
			}
			
			if(postpositiontaskentry != null && postpositiontaskentry.size()>0){
			//--延迟处理
				if (startTimestamp == 0L) {
					PmtsTaskValueHelper.startCalTaskDateDalayed(dynObj, ctx.getView().getPageId());
				} else {
					Map<String, BigDecimal> returnMap = PmtsTaskValueHelper.calDelayedChangeByAdjustTask(startTimestamp, endTimestamp, dynObj, btimeunit);
				    if (!returnMap.isEmpty()) {
						PmtsTaskValueHelper.calNextTaskDateByAdjustTask(dynObj, returnMap, ctx.getView().getPageId());
				    }
				}
			}
		} else if (GanttCrossObjectEnum.TASK.getValue().equals(taskModel.getCrossObj()) && GanttCrossTypeEnum.ACTUAL.getValue().equals(taskModel.getCrossType())) {
			// Actual bars need the old start timestamp; with 0L nothing changes.
			if (startTimestamp == 0L) {
				return;
			}
			Date planstartdate = dynObj.getDate("planstartdate");
			Date planenddate = dynObj.getDate("planenddate");
			BigDecimal actual = new BigDecimal(taskModel.getEndDate() - taskModel.getStartDate());
			BigDecimal plan = null;
			Double seconds = 0.0;
			// Without planned dates, plantime is turned into milliseconds by unit number: "40"
			// multiplies by 3,600,000 and "30" by 86,400,000. Any other unit leaves the plan at 0.
			if (planstartdate == null || planenddate == null) {
				BigDecimal plantime = dynObj.getBigDecimal("plantime");
				DynamicObject timeunit = dynObj.getDynamicObject("durationunit");
				if (StringUtils.equals(timeunit.getString("number"), "40") && plantime != null) {
					seconds = plantime.doubleValue() * 60 * 60 * 1000;
				} else if (StringUtils.equals(timeunit.getString("number"), "30") && plantime != null) {
					seconds = plantime.doubleValue() * 24 * 60 * 60 * 1000;
				}
				plan = BigDecimal.valueOf(seconds);
				// Both branches leave seconds in seconds for the actualdate step.
				seconds = seconds / 1000;
			} else if (planstartdate != null && planenddate != null) {
				plan = new BigDecimal(planenddate.getTime() - planstartdate.getTime());
				Long plantimestamp = (planenddate.getTime() - planstartdate.getTime()) / 1000;
				seconds = plantimestamp.doubleValue();
			}
			// The ratio is actual over plan to four places; for example, 2 days actual over 4 days
			// plan gives 0.5000, stored as 50.0000 percent.
			BigDecimal result = actual.divide(plan, 4, BigDecimal.ROUND_HALF_UP);
			if (result.compareTo(BigDecimal.ONE) < 0) {
				dynObj.set("finishpercent", result.multiply(new BigDecimal(100)));
			} else {
				// At or above the plan, progress is held at 99 and actualdate becomes
				// actualstartdate plus 99% of the planned seconds, using integer division; for
				// example, 864000 seconds gives 855360.
				Long timestamp = seconds.longValue() * 99 / 100;
				dynObj.set("finishpercent", 99);
				dynObj.set("actualdate", DateUtil.addSecond(dynObj.getDate("actualstartdate"), timestamp));
			}
		}
	}
	
	/*
	 * 获取任务偏差信息
	 * 
	 */
	private static Map<Long, String> getTaskProjectStageMsg(DynamicObject dynObj,GanttCommandContext ctx){
		// Builds a one-entry task list holding id, the set of project stage base data ids and the
		// planned dates, and asks TaskSaveStageServiceHelper for messages keyed by task id;
		// returns null when the page has no projectnum.id filter.
		List<Map<String, Object>> taskList = new ArrayList<>(1);
		Map<String, Object> task = new HashMap<>(3);
		//--取任务项目阶段字段
		Set<Long> projectStageIds = new HashSet<>(8);
		DynamicObjectCollection col = dynObj.getDynamicObjectCollection("projectstage");
		col.forEach(obj -> {
			projectStageIds.add(obj.getLong("fbasedataid_id"));
		});
		
		task.put("id",dynObj.getLong("id"));
		task.put("projectstage",projectStageIds);
		task.put("planstartdate",dynObj.getDate("planstartdate"));
		task.put("planenddate",dynObj.getDate("planenddate"));
		taskList.add(task);

		Object projectObject = GanttUtils.getFilterValue("projectnum.id", ctx.getView().getPageId());
		Long projectnumId = null;
		if (projectObject != null) {
			projectnumId = Long.parseLong(projectObject.toString());
			Map<Long, String> values = TaskSaveStageServiceHelper.getTaskProjectStageMsg(projectnumId,taskList);
			return values;
		}
		return null;
	}
	
	//同分组内上下拖动修改顺序
	private static void setOrdrNo(int targetOrderno, int orderno, DynamicObject dynObjWbs, DynamicObject targetDynObj, DynamicObject dynObj, GanttCommandContext ctx) {
		// Reorders inside one group, found by project and wbs (a null wbs selects tasks without
		// one).
		List<QFilter> qFilterList = getQFilters(getProjectId(ctx), dynObjWbs == null ? null : dynObjWbs.getLong("id"));
		if (targetOrderno != MAX_ORDERNO && orderno != MAX_ORDERNO) {
			// Both orders set and at least two apart: the tasks between them move one step toward
			// the freed slot. For example, dragging order 2 onto 5 lowers tasks 3 to 5 by one, and
			// the dragged task takes 5.
			if(Math.abs(targetOrderno - orderno) > 1) {
				if(targetOrderno > orderno) {
					QFilter orderNoFilter = new QFilter("orderno", ">", orderno);
					orderNoFilter.and("orderno", "<=", targetOrderno);
					qFilterList.add(orderNoFilter);
					setOrderNoByGroup(qFilterList, -1);		
				} else if(targetOrderno < orderno) {
					QFilter orderNoFilter = new QFilter("orderno", ">=", targetOrderno);
					orderNoFilter.and("orderno", "<", orderno);
					qFilterList.add(orderNoFilter);
					setOrderNoByGroup(qFilterList, 1);		
				}		
			} else {
				// Adjacent orders simply swap.
				targetDynObj.set("orderno", orderno);
			}
			dynObj.set("orderno", targetOrderno);
		} else {
			// If either order is 0, the whole group is renumbered from 1 by current orderno, then
			// the dragged and target tasks swap the numbers they were given.
			DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
			for (int i = 0; i < taskObjets.length; i++) {
				DynamicObject taskObjet = taskObjets[i];
				int num = i + 1;
				taskObjet.set("orderno", num);
				if(taskObjet.getString("id").equals(targetDynObj.getString("id"))) {
					targetOrderno = num;
				}
				if(taskObjet.getString("id").equals(dynObj.getString("id"))) {
					orderno = num;
				}
			}
			SaveServiceHelper.update(taskObjets);
			dynObj.set("orderno", targetOrderno);
			targetDynObj.set("orderno", orderno);
		}
	}
	
	/**
	 * Adds num to the orderno of every task matching the filters and saves them with update.
	 */
	private static void setOrderNoByGroup(List<QFilter> qFilterList, int num) {
		DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
		for (DynamicObject taskObjet : taskObjets) {
			taskObjet.set("orderno", taskObjet.getInt("orderno") + num);
		}
		SaveServiceHelper.update(taskObjets);
	}
	
	/**
	 * Reads the project id from the page's projectnum.id filter; returns null when that filter is
	 * absent.
	 */
	private static Long getProjectId(GanttCommandContext ctx) {
		Long projectId = null;
		Object projectObject = GanttUtils.getFilterValue("projectnum.id", ctx.getView().getPageId());
		if (projectObject != null) {
			projectId = Long.parseLong(projectObject.toString());
		}
		return projectId;
	}
	
	/**
	 * Selects tasks of one project and one wbs (null or 0 when wbsId is null) whose version is
	 * null or 0. The list is returned mutable so that callers can append an orderno filter.
	 */
	public static List<QFilter> getQFilters(Long projectId, Long wbsId) {
		QFilter projectFilter = new QFilter("projectnum.id", "=", projectId);
		QFilter wbsFilter = null;
		if (wbsId == null) {
			wbsFilter = new QFilter("wbs.id", "is null", null).or("wbs.id", "=", 0);
		} else {
			wbsFilter = new QFilter("wbs.id", "=", wbsId);
		}
		QFilter filter = new QFilter("version.id", "is null", null);
		filter.or("version.id", "=", 0);
		List<QFilter> qFilterList = new ArrayList<>();
		qFilterList.add(projectFilter);
		qFilterList.add(wbsFilter);
		qFilterList.add(filter);
		return qFilterList;
	}
	
	/**
	 * Inserts the dragged task into another group at the target's position.
	 */
	private static void updateOrderNoByGroup(int orderno, Long projectId, Long wbsId, Long targetTaskId, DynamicObject dynObj) {
        List<QFilter> qFilterList = getQFilters(projectId, wbsId);
		// With a set order, the dragged task takes it and every group task at or above it moves up
		// by one.
		if(orderno != 0) {
			QFilter orderNoFilter = new QFilter("orderno", ">=", orderno);
			qFilterList.add(orderNoFilter);
			dynObj.set("orderno", orderno);
		}
		int num = 0;
        DynamicObject[] taskObjets = BusinessDataServiceHelper.load("pmts_task", FiledSetUtil.queryAllFileds("pmts_task", null), qFilterList.toArray(new QFilter[0]), "orderno");
        for (int i = 0; i < taskObjets.length; i++) {
            DynamicObject taskObjet = taskObjets[i];
            int k = i + 1;
            // With order 0, the group is renumbered from 1, the dragged task goes right after the
            // target, and later tasks move one further. For example, A, B, C with target B give
            // A=1, B=2, dragged=3 and C=4.
            if(orderno == MAX_ORDERNO) {    
				int i1;
				if (num > 0) {
					num = num + 1;
					i1 = num;
				} else {
					i1 = k;
				}
				taskObjet.set("orderno", i1);
                if(targetTaskId == taskObjet.getLong("id")) {
                	num = k + 1;
                	dynObj.set("orderno", num);
                }
            } else {
            	taskObjet.set("orderno", taskObjet.getInt("orderno") + 1);
            }
        }
        SaveServiceHelper.update(taskObjets);
	}

	/**
	 * Maps null to 0 so that a missing group and a group with id 0 compare as the same group.
	 */
	private static long getIdJundeNull(DynamicObject groupObj) {
		if (Objects.isNull(groupObj)) {
			return 0L;
		}
		return groupObj.getLong("id");
	}
}
