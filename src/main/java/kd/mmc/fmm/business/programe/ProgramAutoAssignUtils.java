/*
 * Moves quantities of component assignment rows that are still pending onto a production operation
 * when a program is submitted. checkAutoAssignBySubmit only builds the prompt text, while
 * autoAssignBySubmit changes the model. Co-products, by-products and intermediates (types A, B, C)
 * go to the operation with the highest process number, and other types go to the lowest;
 * getAssignOp picks both. Each pending row either merges into an existing row bound to the same
 * operation and group, or is converted in place. updateStageEntry then moves its pending stage
 * rows, relying on stagesourceid links between stage rows across all group rows.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;

public class ProgramAutoAssignUtils {

    /**
     * 仅根据提交前的情况提醒用户是否自动分配
     * @param groupEntry 组件分配分录
     */
    public static String checkAutoAssignBySubmit(DynamicObjectCollection groupEntry){
        // Null or empty input returns an empty string, which is the same result as when no row has
        // anything pending.
        if (groupEntry == null || groupEntry.isEmpty()){
            return "";
        }
        int size = groupEntry.size();
        StringBuilder msg = new StringBuilder();
        // Each flag lets its message appear at most once, however many rows of that kind are
        // pending; types other than A, B, C and D add no message.
        boolean isExistA = false;
        boolean isExistB = false;
        // 检查是否需要自动分配
        for (int i = 0; i < size; i++) {
            DynamicObject entry = groupEntry.get(i);
            String prodType = entry.getString("prodtype");
            BigDecimal unAssignQty = entry.getBigDecimal("assignnumerator");
            // A row counts as pending when its unassigned quantity is positive or any of its stage
            // rows still has a positive pending stage quantity.
            if (unAssignQty.compareTo(BigDecimal.ZERO) > 0 || hashStageEntry(entry)) {
                if (!isExistA && ("A".equals(prodType) || "B".equals(prodType) || "C".equals(prodType))) {
                    isExistA = true;
                    // A line break is inserted only when a message is already present, so the two
                    // messages are separated but the text never starts with a break.
                    if (msg.length() > 1){
                        msg.append("\r\n");
                    }
                    msg.append(ResManager.loadKDString("存在联副产品/中间品组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到最后一道工序？若不自动分配，请手工分配后再提交。", "ProgramAutoAssignUtils_01", "mmc-fmm-business"));
                } else if (!isExistB && "D".equals(prodType)) {
                    isExistB = true;
                    if (msg.length() > 1){
                        msg.append("\r\n");
                    }
                    msg.append(ResManager.loadKDString("存在材料组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再提交。", "ProgramAutoAssignUtils_02", "mmc-fmm-business"));
                }
            }
        }
        return msg.toString();
    }

    /**
     * 自动分配
     */
    public static String autoAssignBySubmit(DynamicObject model) {
        DynamicObjectCollection groupColl = model.getDynamicObjectCollection("groupentity");
        int size = groupColl.size();
        // getAssignOp sorts the model's operation entries by process number in place, so
        // entryentity is left in ascending process-number order; both results are null when the
        // model has no operations, and then no row is changed.
        DynamicObject lastOp = getAssignOp(model, true);
        DynamicObject firstOp = getAssignOp(model, false);
        ORM orm = ORM.create();

        // One id is reserved per group row and picked by the row's index; it is used only as a new
        // group id for rows whose groupid is blank.
        long[] pks = orm.genLongIds("fmm_programassign", size);
        // Merged rows are removed only after the loop, so index i keeps matching both groupColl
        // and pks while iterating.
        List<DynamicObject> delList = new ArrayList<>(16);

        for (int i = 0; i < size; i++) {
            DynamicObject entry = groupColl.get(i);
            String prodType = entry.getString("prodtype");
            BigDecimal unAssignQty = entry.getBigDecimal("assignnumerator");
            String proEntryId = entry.getString("proentryid");
            boolean hasStageAssign = hashStageEntry(entry);
            // 已分配到工序的行忽略
            if (unAssignQty.compareTo(BigDecimal.ZERO) > 0 || hasStageAssign) {
                // Rows already bound to an operation entry are left alone even if they still show
                // pending quantities.
                if (proEntryId == null || "".equals(proEntryId)) {
                    BigDecimal unAssignRate = entry.getBigDecimal("tobeassignrate");
                    DynamicObject assignOp;
                    // 联副产品/中间品用量
                    if ("A".equals(prodType) || "B".equals(prodType) || "C".equals(prodType)) {
                        assignOp = lastOp;
                    } else {
                        // Every type other than A, B or C, including D and any unknown type, goes
                        // to the first operation.
                        assignOp = firstOp;
                    }
                    if (assignOp != null) {
                        String groupEntryId = entry.getString("groupid");
                        if (groupEntryId == null || "".equals(groupEntryId)) {
                            // 请注意这里生成的是分组ID，不是分配到的工序分录ID
                            groupEntryId = String.valueOf(pks[i]);
                        }
                        // The current row itself never matches here, because its proentryid is
                        // blank and getSameAssign skips blank ones.
                        DynamicObject sameEntry = getSameAssign(groupColl, assignOp, groupEntryId);
                        // Merge case: pending quantity and rate are added to the existing row
                        // (assigned 3 plus pending 2 gives 5), and the current row is dropped
                        // after the loop without its own pending fields being zeroed.
                        if (sameEntry != null) {
                            sameEntry.set("qtynumerator", sameEntry.getBigDecimal("qtynumerator").add(unAssignQty));
                            sameEntry.set("assignrate", sameEntry.getBigDecimal("assignrate").add(unAssignRate));

                            sameEntry.set("prodstage", assignOp.get("prostatge"));
                            sameEntry.set("groupstatgedesc", assignOp.get("prostatgedesc"));
                            sameEntry.set("stage", assignOp.get("isstage"));

                            delList.add(entry);
                        } else {
                            // In-place case: pending values move into the assigned fields and are
                            // zeroed, and the row takes the operation id, stage data, group id and
                            // process number.
                            entry.set("qtynumerator", entry.getBigDecimal("qtynumerator").add(unAssignQty));
                            entry.set("assignrate", entry.getBigDecimal("assignrate").add(unAssignRate));

                            entry.set("assignnumerator", BigDecimal.ZERO);
                            entry.set("tobeassignrate", BigDecimal.ZERO);

                            entry.set("proentryid", String.valueOf(assignOp.get("id")));
                            entry.set("prodstage", assignOp.get("prostatge"));
                            entry.set("groupstatgedesc", assignOp.get("prostatgedesc"));
                            entry.set("stage", assignOp.get("isstage"));
                            entry.set("groupid", groupEntryId);
                            entry.set("entryprono", assignOp.get("processno"));
                        }

                        // 更新 阶梯用量
                        updateStageEntry(groupColl, entry, sameEntry);
                    }
                }
            }
        }
        if (!delList.isEmpty()){
            for (DynamicObject delEntry : delList){
                groupColl.remove(delEntry);
            }
        }
        // The result is always an empty string; all changes are made directly on the model's
        // collections.
        return "";
    }

    /**
     * Returns true on the first stage row with a positive pending stage quantity; a null entry or
     * an empty stage collection gives false.
     */
    private static boolean hashStageEntry(DynamicObject groupEntry){
        boolean retFlag = false;
        if (groupEntry == null){
            return retFlag;
        }
        DynamicObjectCollection stageCol = groupEntry.getDynamicObjectCollection("stageentity");
        int size = stageCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject stageObj = stageCol.get(i);
            BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
            if (toBeAssignQty.compareTo(BigDecimal.ZERO) > 0){
                retFlag = true;
                break;
            }
        }
        return retFlag;
    }

    /**
     * 更新阶梯用量信息
     */
    private static void updateStageEntry(DynamicObjectCollection groupColl, DynamicObject groupEntryObj, DynamicObject sameGroupEntry) {
        if (groupEntryObj == null) {
            return;
        }
        DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
        int size = stageEntryCol.size();
        ORM orm = ORM.create();
        // An id is reserved for every stage row, but only those at indexes that reach the replace
        // branch are used, as new source ids.
        long[] stageIds = orm.genLongIds(stageEntryCol.getDynamicObjectType(), size);
        for (int i = 0; i < size; i++) {
            DynamicObject stageObj = stageEntryCol.get(i);
            BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
            // Stage rows with nothing pending are skipped.
            if (toBeAssignQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal toBeAssignFixRate = stageObj.getBigDecimal("assginstagefixscrap");
                // Looks in the target group row for the stage row earlier copied from this one,
                // recognised by a stagesourceid equal to this row's id; the result is always null
                // when sameGroupEntry is null.
                DynamicObject sameStageObj = getSameStageEntry(sameGroupEntry, stageObj);
                // Pending stage quantity and fixed scrap are added to the matched row's assigned
                // values, and the matched row's pending values are set to zero.
                if (sameStageObj != null) {
                    sameStageObj.set("assignedstagenumerator", sameStageObj.getBigDecimal("assignedstagenumerator").add(toBeAssignQty));
                    sameStageObj.set("assginedstagefixscrap", sameStageObj.getBigDecimal("assginedstagefixscrap").add(toBeAssignFixRate));
                    sameStageObj.set("assignstagenumerator",BigDecimal.ZERO);
                    sameStageObj.set("assginstagefixscrap",BigDecimal.ZERO);
                } else {
                    // 请注意这里替换原来的阶梯ID
                    if (sameGroupEntry != null){
                        // 复制
                        addStageObj(sameGroupEntry, stageObj);
                    }else{
                        // 替换
                        String sourceId = String.valueOf(stageIds[i]);
                        // 复制一份数据
                        stageObj.set("assignedstagenumerator",stageObj.getBigDecimal("assignstagenumerator"));
                        stageObj.set("assginedstagefixscrap",stageObj.getBigDecimal("assginstagefixscrap"));
                        stageObj.set("assignstagenumerator",BigDecimal.ZERO);
                        stageObj.set("assginstagefixscrap",BigDecimal.ZERO);
                        stageObj.set("stagesourceid", sourceId);
                        stageObj.set("stagetype","B");
                        String stageEntryId = stageObj.getString("id");
                        // 替换全局的数据
                        updateSourceId(groupColl, stageEntryId,sourceId);
                    }
                }
            }
        }
    }

    /**
     * 替换全量的阶梯的用量的sourceid
     */
    private static void updateSourceId(DynamicObjectCollection groupColl, String stageEntryId, String newSourceId) {
        // Does nothing for an empty collection or a blank id, so blank source ids are never
        // rewritten.
        if (groupColl == null || groupColl.isEmpty() ||stageEntryId == null || "".equals(stageEntryId)) {
            return;
        }
        for (DynamicObject grouObj : groupColl) {
            DynamicObjectCollection stageCol = grouObj.getDynamicObjectCollection("stageentity");
            for (DynamicObject stageObj : stageCol) {
                String sourceId = stageObj.getString("stagesourceid");
                if (stageEntryId.equals(sourceId)) {
                    stageObj.set("stagesourceid",newSourceId);
                }
            }
        }
    }

    //自动生成一条阶梯用量
    private static void addStageObj(DynamicObject sameGroupEntry, DynamicObject stageObj) {
        DynamicObjectCollection stageCol = sameGroupEntry.getDynamicObjectCollection("stageentity");
        // The new row is appended to the target's stage collection and filled property by property
        // from the source row.
        DynamicObject newStageObj = stageCol.addNew();
        DataEntityPropertyCollection properties = newStageObj.getDataEntityType().getProperties();
        ORM orm = ORM.create();
        long stageId = orm.genLongId(newStageObj.getDataEntityType());
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // The copy gets a fresh id, takes the source's pending values as its assigned values,
            // has zero pending values, and stores the source row's id in stagesourceid so
            // getSameStageEntry can find it later; every other property is copied by name.
            if ("id".equals(fieldName)) {
                newStageObj.set(fieldName, stageId);
            } else if("assignedstagenumerator".equals(fieldName)){
                newStageObj.set(fieldName, stageObj.getBigDecimal("assignstagenumerator"));
            }else if("assginedstagefixscrap".equals(fieldName)){
                newStageObj.set(fieldName, stageObj.getBigDecimal("assginstagefixscrap"));
            }else if("assignstagenumerator".equals(fieldName) || "assginstagefixscrap".equals(fieldName)){
                newStageObj.set(fieldName,BigDecimal.ZERO);
            }else if ("stagesourceid".equals(fieldName)) {
                // 来源为原阶梯行的ID
                newStageObj.set(fieldName, stageObj.get("id"));
            }else{
                newStageObj.set(fieldName, stageObj.get(fieldName));
            }
        }
    }

    /**
     * 获取相同sourceid的阶梯
     */
    private static DynamicObject getSameStageEntry(DynamicObject sameGroupEntry, DynamicObject stageObj) {
        DynamicObject retObj = null;
        if (sameGroupEntry == null || stageObj == null) {
            return retObj;
        }
        // Returns the first stage row of sameGroupEntry whose stagesourceid equals stageObj's id,
        // or null if either argument is null or nothing matches.
        String stageEntryId = stageObj.getString("id");
        DynamicObjectCollection stageEntryCol = sameGroupEntry.getDynamicObjectCollection("stageentity");
        int size = stageEntryCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject stageEntry = stageEntryCol.get(i);
            String sourceId = stageEntry.getString("stagesourceid");
            if (stageEntryId != null && stageEntryId.equals(sourceId)) {
                retObj = stageEntry;
                break;
            }
        }
        return retObj;
    }

    /**
     * 根据相同的proentryid和groupid 取得相同的分配行
     */
    private static DynamicObject getSameAssign(DynamicObjectCollection groupColl, DynamicObject lastOp, String groupId) {
        DynamicObject groupEntry = null;
        // lastOp may hold either the first or the last operation; its id is compared with each
        // row's proentryid.
        String proEntryId = lastOp.getString("id");
        for (int i = 0; i < groupColl.size(); i++) {
            DynamicObject entryObj = groupColl.get(i);
            String groupProEntryId = entryObj.getString("proentryid");
            String groupEntryId = entryObj.getString("groupid");
            // Rows with a blank proentryid or groupid are never returned, and the first row
            // matching both values wins.
            if (groupProEntryId != null && !"".equals(groupProEntryId) && groupEntryId != null && !"".equals(groupEntryId)) {
                if (groupProEntryId.equals(proEntryId) && groupEntryId.equals(groupId)) {
                    groupEntry = entryObj;
                    break;
                }
            }
        }
        return groupEntry;
    }

    /**
     * 查找分配的工序 isLast true最后一道 false第一道
     */
    public static DynamicObject getAssignOp(DynamicObject model, boolean isLast) {
        DynamicObjectCollection entryColl = model.getDynamicObjectCollection("entryentity");
        if (entryColl == null || entryColl.isEmpty()) {
            return null;
        }

        // Sorts the model's own operation collection ascending by process number; for process
        // numbers 30, 10 and 20 the first operation is 10 and the last is 30.
        Collections.sort(entryColl, Comparator.comparingInt(o -> o.getInt("processno")));
        return entryColl.get(isLast ? entryColl.size() - 1 : 0);
    }
}
