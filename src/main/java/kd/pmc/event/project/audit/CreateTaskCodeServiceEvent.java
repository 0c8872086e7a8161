/*
 * Handles an event by loading the records of the event's entityNumber whose ids are in its
 * business keys. For each record it builds a pmts_task_code rule from the job-code prefix and
 * increment. A record is skipped when a code rule already exists for its masterid, or when its
 * prefix is empty or its increment is missing or not positive. All new rules are saved together at
 * the end.
 */
package kd.pmc.event.project.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 创建任务编码业务事件类
 */
public class CreateTaskCodeServiceEvent implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        long eventId = evt.getEventId();
        String evtStr = SerializationUtils.toJsonString(evt);
        if (StringUtils.isEmpty(evtStr)) {
            return eventId;
        }
        Map evtMap = SerializationUtils.fromJsonString(evtStr, HashMap.class);
        if (evtMap == null) {
            return eventId;
        }
        List<Long> ids = new ArrayList<>(8);
        List<String> businesskeys = (List<String>)evtMap.get("businesskeys");
        if (businesskeys == null) {
            return eventId;
        }
        // Each key must be numeric text, or Long.parseLong throws.
        businesskeys.forEach(id -> ids.add(Long.parseLong(id)));
        // The entity type comes from the event, so the same handler serves whichever entity raised
        // it.
        String entityNumber = (String)evtMap.get("entityNumber");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
                new QFilter[]{new QFilter("id", "in", ids)});
        // When no records match, it returns early and nothing is saved.
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return eventId;
        }

        List<DynamicObject> dataEntities = new ArrayList<>(8);
        dynamicObjectMap.forEach((id, obj) -> dataEntities.add(obj));
        // 任务编码
        this.createTaskCodeRule(dataEntities);
        return evt.getEventId();
    }

    private void createTaskCodeRule(List<DynamicObject> dataEntities) {
        // 生成业务规则，用于任务编码的生成
        List<DynamicObject> codes = new ArrayList<>(8);
        QFilter[] qs = new QFilter[1];
        for (DynamicObject data : dataEntities) {
            // The filter array is reused on each pass. Existence is checked on masterid, but the
            // rule's project is the record itself.
            qs[0] = new QFilter("project.id", "=", data.get("masterid"));
            if (QueryServiceHelper.exists("pmts_task_code", qs)) {
                continue;
            }
            DynamicObject taskcode = BusinessDataServiceHelper.newDynamicObject("pmts_task_code");
            // A rule needs both a positive increment and a non-empty prefix. Otherwise no rule is
            // built for that record.
            if (data.get("jobcodepreincre") != null && data.getInt("jobcodepreincre") > 0
                    && data.get("jobcodeprefix") != null
                    && !data.getString("jobcodeprefix").equals("")) {
                int step = data.getInt("jobcodepreincre");
                // The position count is the step's digit count plus 3, so step 10 gives 2 + 3 = 5.
                int steplength = String.valueOf(step).length() + 3;
                taskcode.set("number", data.getString("number"));
                taskcode.set("name", data.getString("name") + "_" + data.getString("number"));
                taskcode.set("project", data);
                taskcode.set("taskstring", data.getString("jobcodeprefix"));
                taskcode.set("taskstep", step);
                // Both the step and the initial value take the increment.
                taskcode.set("initdata", step);
                taskcode.set("positionnumber", steplength);
                taskcode.set("maxvalue", 0);
                taskcode.set("status", "C");
                taskcode.set("enable", "1");
                // Creator and create time come from the source record's auditor and audit date.
                taskcode.set("creator", data.getDynamicObject("auditor"));
                taskcode.set("createtime", data.getDate("auditdate"));
                codes.add(taskcode);
            }
        }

        // 存编码
        SaveServiceHelper.save(codes.toArray(new DynamicObject[codes.size()]));
    }
}
