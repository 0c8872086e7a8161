/*
 * Recomputes a task's planned start and end from its predecessor rows and shifts its subsection
 * rows to match. calDateByPreTask asks getCalTime for each predecessor's anchor time and keeps the
 * latest one. It then lays the task's plantime forward or backward from that anchor, depending on
 * that row's relation. setSubTaskData moves the first subsection to the new start and shifts the
 * others by the same interval. Durations become milliseconds by multiplying by the unit from
 * PmtsTaskValueHelper.getUnit, and the results are used directly as epoch times.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 任务信息延迟任务数据变更
 *
 */
public class PmtsTaskDelayHelper {
    //计算主任务数据
    public static Map<String, Date> calDateByPreTask(DynamicObjectCollection prepositiontaskentry, BigDecimal plantime,
                                                     DynamicObject selfObject) {
        Map<String, Date> map = new HashMap<>();
        BigDecimal unit = PmtsTaskValueHelper.getUnit(null);//单位转化时间
        int size = prepositiontaskentry.size();
        // index stays -1 and maxTime stays 0 when no row yields a positive time, and the method
        // then returns an empty map.
        int index = -1;
        Long maxTime = 0L;
        // maxTime carries across both loops, so the net result is the row with the largest time.
        // Because the comparison is strict, the first such row wins ties. For example, times 5, 9,
        // 9 give index 1.
        for (int i = 0; i < size; i++) {
            DynamicObject object = prepositiontaskentry.get(i);
            Long time = getCalTime(object, unit, selfObject);
            if (time > maxTime) {
                maxTime = time;
                index = i;
            }
            for (int j = i + 1; j < size; j++) {
                DynamicObject jobject = prepositiontaskentry.get(j);
                Long jtime = getCalTime(jobject, unit, selfObject);
                if (jtime > maxTime) {
                    index = j;
                    maxTime = jtime;
                }
            }
        }
        // A positive anchor is required. Without one the caller receives no dates.
        if ((index != -1 || size == 1) && maxTime > 0) {
            long start = 0;
            long end = 0;
            DynamicObject object = prepositiontaskentry.get(size == 1 ? 0 : index);
            if (object != null) {
                String relation = object.getString("taskrelation");
                if (StringUtils.isBlank(relation)) {
                    return map;
                }
                // Relations "1" and "3" start the task at the anchor, while "2" and "4" end it
                // there. For example, with anchor 10,000,000, plantime 2 and unit 3,600,000,
                // relation "1" gives end 17,200,000. Any other code leaves start and end at 0.
                switch (relation) {
                    case "1":
                        start = maxTime;
                        end = start + (plantime.multiply(unit)).longValue();
                        break;
                    case "2":
                        end = maxTime;
                        start = end - (plantime.multiply(unit)).longValue();
                        break;
                    case "3":
                        start = maxTime;
                        end = start + (plantime.multiply(unit)).longValue();
                        break;
                    case "4":
                        end = maxTime;
                        start = end - (plantime.multiply(unit)).longValue();
                        break;
                    default:
                        break;
                }
                Date planstartdate = new Date(start);
                Date planenddate = new Date(end);
                map.put("planstartdate", planstartdate);
                map.put("planenddate", planenddate);
            }
        }
        return map;
    }

    /**
     * Returns one predecessor row's anchor time in milliseconds. It returns 0 when the row has no
     * predecessor, the predecessor has no plantime, or the relation is blank.
     */
    public static Long getCalTime(DynamicObject object, BigDecimal unit, DynamicObject selfObject) {
        DynamicObject preobject = object.getDynamicObject("prepositiontask");
        if (preobject == null) {
            return 0L;
        }
        boolean ishave = false;
        DataEntityPropertyCollection dataEntityProperties = preobject.getDynamicObjectType().getProperties();
        // A predecessor loaded without a plantime property is only a partial reference, so the
        // full object is fetched.
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            if (dataEntityProperty.getName().contains("plantime")) {
                ishave = true;
                break;
            }
        }
        if (!ishave) {
            preobject = PmtsTaskValueHelper.getDynamicObject(preobject);
        }
        // When the predecessor is the task being edited, the in-memory selfObject is used so that
        // unsaved edits count.
        if (selfObject != null) {
            if (preobject.getLong("id") == selfObject.getLong("id")) {
                preobject = selfObject;
            }
        }
        if (preobject.getBigDecimal("plantime") == null) {
            return 0L;
        }
        // The duration is converted to seconds before being passed to getStartEndDate.
        long seconds = preobject.getBigDecimal("plantime").multiply(unit).divide(new BigDecimal(1000)).longValue();
        DynamicObjectCollection subsectionentry = preobject.getDynamicObjectCollection("subsectionentry");
        Date startDate = preobject.getDate("planstartdate");
        Date endDate = preobject.getDate("planenddate");
        String prerelation = object.getString("taskrelation");
        BigDecimal predelayed = object.getBigDecimal("predelayed");
        Map<String, Date> dateMap = PmtsTaskValueHelper.getStartEndDate(startDate, endDate, seconds);
        // A predecessor with subsections takes its start from the first subsection and its end
        // from the last one.
        if (!subsectionentry.isEmpty()) {
            DynamicObject firstSubTask = subsectionentry.get(0);
            DynamicObject lastSubTask = subsectionentry.get(subsectionentry.size() - 1);
            dateMap.put("planstartdate", firstSubTask.getDate("subplanstartdate"));
            dateMap.put("planenddate", lastSubTask.getDate("subsubplanenddate"));
        }
        if (!StringUtils.isBlank(prerelation) && !dateMap.isEmpty()) {
            Long time = 0L;
            // Relations "1" and "2" anchor on the predecessor's end, and "3" and "4" on its start.
            // In every case the delay predelayed times unit is added.
            switch (prerelation) {
                case "1":
                    time = dateMap.get("planenddate").getTime() + (predelayed.multiply(unit)).longValue();
                    break;
                case "2":
                    time = dateMap.get("planenddate").getTime() + (predelayed.multiply(unit)).longValue();
                    break;
                case "3":
                    time = dateMap.get("planstartdate").getTime() + (predelayed.multiply(unit)).longValue();
                    break;
                case "4":
                    time = dateMap.get("planstartdate").getTime() + (predelayed.multiply(unit)).longValue();
                    break;
                default:
                    break;
            }
            return time;
        }
        return 0L;
    }


    /**
     * Rewrites the subsection dates after the task's dates change. Each subsection keeps its
     * length, and the gaps between subsections are preserved.
     */
    public static void setSubTaskData(DynamicObject dynamicObject, Map<String, Date> dateMap) {
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("subsectionentry");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Date newplanstartdate = null;
        Date newplanenddate = null;
        Long intervalTime = 0L;
        BigDecimal unit = PmtsTaskValueHelper.getUnit(null);//单位转化时间

        int size = dynamicObjects.size();
        for (int i = 0; i < size; i++) {
            DynamicObject subObject = dynamicObjects.get(i);
            // The first row takes the new start, an end of start plus subplantime times unit, and
            // the shift applied to later rows. If dateMap is empty, the first row is skipped and
            // intervalTime stays 0, so the later rows keep their dates.
            if (i == 0) {
                if (!dateMap.isEmpty()) {
                    newplanstartdate = dateMap.get("planstartdate");
                    newplanenddate = new Date(newplanstartdate.getTime() + subObject.getBigDecimal("subplantime").multiply(unit).longValue());
                    intervalTime = newplanstartdate.getTime() - subObject.getDate("subplanstartdate").getTime();
                } else {
                    continue;
                }
            } else {
                // For example, if the first start moves from 1,000 to 4,000, the interval is
                // 3,000, and a row at 2,000–2,500 becomes 5,000–5,500.
                newplanstartdate = new Date(subObject.getDate("subplanstartdate").getTime() + intervalTime);
                newplanenddate = new Date(subObject.getDate("subsubplanenddate").getTime() + intervalTime);
            }
            subObject.set("subplanstartdate", newplanstartdate);
            subObject.set("subsubplanenddate", newplanenddate);
        }
    }
}
