/*
 * Helpers for a form that assigns BOM component rows (groupentity) to process rows (entryentity),
 * with step quantity rows (stageentity) nested under each component row. A group row counts as
 * assigned when its proentryid points at a process row. A stage row under an assigned group is
 * linked back to its source stage row through stagesourceid. BOM rows come from a remote expansion
 * service plus a distributed cache (loadBom), or from a query of alternate entries (loadCopEntry).
 * Both produce JSON rows whose entrymaterialId and entry_Id feed getMaterial and getQtyEntry. The
 * class holds no fields, so every method works only on the model, view or collections passed to
 * it, and the sync methods refresh the view themselves.
 */
package kd.mmc.fmm.business.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

// 生产BOM方案业务类
public class ProgramBusiness {

    /**
     * 日期校验
     * 
     * @param validate
     * @param invalidate
     * @return
     */
    public boolean validateVal(Date validate, Date invalidate) {
        // Returns true when either date is missing, so an open-ended range passes. Only a start
        // strictly after the end fails: a start one day after the end gives false, and equal
        // instants give true.
        boolean flag = true;
        if (validate == null || invalidate == null) {
            return flag;
        }
        if (validate.after(invalidate)) {
            flag = false;
        }

        return flag;
    }

    /**
     * 获取最大的索引
     * 
     * @param entryCol
     * @return
     */
    public int getMaxIndex(DynamicObjectCollection entryCol) {
        // Gives the last row index, size minus one. A null or empty collection gives 0, the same
        // result as a one-row collection, so the result alone cannot tell these two cases apart.
        int index = 0;
        if (entryCol == null || entryCol.isEmpty()) {
            return index;
        }
        return entryCol.size() - 1;
    }

    /**
     * 调用BOM服务查询BOM信息
     * 
     * @param orgId
     * @param matId
     * @param verId
     * @param expandConfg
     * @param auxp
     * @param qty
     * @return
     */
    public JSONArray loadBom(long orgId, long matId, long verId, long expandConfg, long auxp, BigDecimal qty) {
        // The returned array starts empty and stays empty when the service reports failure or the
        // cached payload is absent.
        JSONArray dataArray = new JSONArray();
        JSONObject paramsJson = new JSONObject();
        // The parameters go into one JSON object wrapped in a one-element array, because the
        // service takes a list of requests. searchDate is the current moment, so the expansion
        // reflects what is valid now.
        paramsJson.put("org", orgId);
        paramsJson.put("searchDate", new Date());
        paramsJson.put("isNeedProRoute", false);
        paramsJson.put("model", "model_fmm");
        paramsJson.put("materialid", matId);
        paramsJson.put("version", verId);
        paramsJson.put("auxproperty", auxp);
        paramsJson.put("replaceno", 0L);
        paramsJson.put("showtype", "E");
        paramsJson.put("purexpand", false);
        // A null, zero or negative quantity is sent as 1. For example, qty -3 sends num 1, while
        // qty 2.5 is sent as given.
        paramsJson.put("num", qty != null && qty.compareTo(BigDecimal.ZERO) > 0 ? qty : BigDecimal.ONE);
        paramsJson.put("expandConfig", expandConfg);
        JSONArray paramArray = new JSONArray();
        paramArray.add(paramsJson);
        String result = (String)DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
            "bomExpandForMulType", new Object[] {paramArray.toJSONString()});
        JSONArray resArray = JSONArray.parseArray(result);
        // The service answers with a JSON array string, and only its first element is read,
        // matching the single request sent.
        JSONObject resObj = (JSONObject)resArray.get(0);
        // The service result carries no BOM rows itself, only a key to them, so on failure there
        // is nothing to fetch.
        if (!resObj.getBoolean("success")) {
            return dataArray;
        }
        String dataKey = resObj.getString("dataKey");
        // The expanded rows are read by that key from the shared distributed cache region. If the
        // entry is missing, the method returns the empty array instead of failing.
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        String dataStr = (String)cache.get(dataKey);
        if (dataStr != null) {
            dataArray = JSONArray.parseArray(dataStr);
        }

        return dataArray;
    }

    /**
     * 查询BOM物料信息
     * 
     * @param dataArray
     * @return
     */
    public Map<Object, DynamicObject> getMaterial(JSONArray dataArray) {
        // The input is the array produced by loadBom or loadCopEntry, and each element must carry
        // entrymaterialId.
        if (dataArray == null || dataArray.isEmpty()) {
            return new HashMap<Object, DynamicObject>();
        }
        // A set keeps each material once, so duplicate BOM rows lead to a single lookup.
        Set<Long> matIdSet = new HashSet<>(dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject)dataArray.get(i);
            long entryMatId = dataObj.getLong("entrymaterialId");
            matIdSet.add(entryMatId);
        }
        if (matIdSet.isEmpty()) {
            return new HashMap<>();
        }
        // Only materials with status C and enable 1 are returned. Rows whose material fails these
        // filters have no key in the map, so callers must expect missing entries.
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] {filter, status, enable});
    }

    /**
     * 获取待分配组
     * 
     * @param groupCol
     * @return
     */
    public int getToBeAssignedGroup(DynamicObjectCollection groupCol, String groupId) {
        // Returns the zero-based index of the first row of the given group that still waits for
        // assignment, meaning its proentryid is null or empty. It returns -1 when there is no such
        // row or the collection is null or empty.
        int index = -1;
        if (groupCol == null || groupCol.isEmpty()) {
            return index;
        }
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject entryObj = groupCol.get(i);
            String proEntryId = entryObj.getString("proentryid");
            // Any non-empty proentryid counts as assigned here, "0" included.
            if (proEntryId != null && !"".equals(proEntryId)) {
                continue;
            }
            String entryGroupId = entryObj.getString("groupid");
            if (entryGroupId == null || !entryGroupId.equals(groupId)) {
                continue;
            }
            index = i;
            break;
        }

        return index;
    }

    /**
     * 获取已经分配的工序
     * 
     * @param dm
     * @return
     */
    public Set<Long> getAssignPro(IDataModel dm) {
        // Collects the process entry ids that group rows point to. Null, empty and "0" mean not
        // assigned and are skipped; Long.parseLong throws on a non-numeric proentryid.
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        Set<Long> retSet = new HashSet<>(groupCol.size());
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupEntry = groupCol.get(i);
            String proEntryId = groupEntry.getString("proentryid");
            if (proEntryId == null || "".equals(proEntryId) || "0".equals(proEntryId)) {
                continue;
            }
            retSet.add(Long.parseLong(proEntryId));
        }

        return retSet;
    }

    /**
     * 通过sourceId获取行索引
     * 
     * @param groupEntryCol
     * @param groupEntryIdSet
     * @return
     */
    public int[] getSeqBySourceId(DynamicObjectCollection groupEntryCol, Set<String> groupEntryIdSet) {
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return new int[0];
        }
        // Returns the zero-based indexes of rows whose sourceid is in groupEntryIdSet. contains is
        // called on that set for every row, so it must be non-null. The order of the result
        // follows the set's iteration, not the row order.
        Set<Integer> retSet = new HashSet<>(groupEntryCol.size());
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String sourceId = groupEntryObj.getString("sourceid");
            if (!groupEntryIdSet.contains(sourceId)) {
                continue;
            }
            retSet.add(i);
        }

        Integer[] retArray = retSet.toArray(new Integer[retSet.size()]);
        int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        return retIntArray;
    }

    /**
     * 通过创建类型获取行索引
     * 
     * @param groupEntryCol
     * @param type
     * @return
     */
    public int[] getSeqByCreateType(DynamicObjectCollection groupEntryCol, String type) {
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return new int[0];
        }
        // Same scan as getSeqBySourceId but matched on createtype. A null type gives an empty
        // array even when rows exist.
        Set<Integer> retSet = new HashSet<>(groupEntryCol.size());
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String createType = groupEntryObj.getString("createtype");
            if (type == null || !type.equals(createType)) {
                continue;
            }
            retSet.add(i);
        }

        Integer[] retArray = retSet.toArray(new Integer[retSet.size()]);
        int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        return retIntArray;
    }

    /**
     * 获取物料信息
     * 
     * @param matObj
     * @param orgObj
     * @return
     */
    public DynamicObject getMatInfo(DynamicObject matObj, DynamicObject orgObj) {
        // A missing material or org becomes id 0 in the filter, so the lookup still runs with 0.
        // The result is the first cached manufacturing record matching masterid, create org,
        // status C and enable 1, or null when none matches.
        long matId = matObj == null ? 0L : matObj.getLong("id");
        long orgId = orgObj == null ? 0L : orgObj.getLong("id");
        QFilter matFilter = new QFilter("masterid", "=", matId);
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo",
            new QFilter[] {matFilter, orgFilter, status, enable});
    }

    /**
     * 同步分录数量信息到组件行数量
     * 
     * @param fv
     * @param dm
     * @param fieldName
     * @param newVal
     * @param index
     */
    public void syncEntryQty(IFormView fv, IDataModel dm, String fieldName, BigDecimal newVal, int index) {
        // Applies a change from the group row at index to every row sharing its groupid. It then
        // recomputes the remaining-to-assign value on the edited row only.
        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
        DynamicObject entryObj = groupEntryCol.get(index);
        String groupId = entryObj.getString("groupid");
        // These are running totals of qtynumerator and assignrate across the group. The edited row
        // is part of the sum because it shares the same groupid.
        BigDecimal assignedCount = BigDecimal.ZERO;
        BigDecimal assignedRate = BigDecimal.ZERO;
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String entryGroupId = groupEntryObj.getString("groupid");
            BigDecimal qtynumerator = groupEntryObj.getBigDecimal("qtynumerator");
            BigDecimal assignrate = groupEntryObj.getBigDecimal("assignrate");
            // A null or empty group id matches no row, so both totals stay 0 and only the edited
            // row's derived fields change below.
            if (groupId != null && !"".equals(groupId) && groupId.equals(entryGroupId)) {
                groupEntryObj.set(fieldName, newVal);
                // A denominator change is copied into the assignment and quantity denominators of
                // each group row, so every fraction in the group uses the same base.
                if ("entryqtydenominator".equals(fieldName)) {
                    groupEntryObj.set("assigndenominator", newVal);
                    groupEntryObj.set("qtydenominator", newVal);
                }
                // 已分配的分子数量
                assignedCount = assignedCount.add(qtynumerator);

                assignedRate = assignedRate.add(assignrate);
            }
        }

        // 分母赋值
        if ("entryqtydenominator".equals(fieldName)) {
            entryObj.set("qtydenominator", newVal);
            entryObj.set("assigndenominator", newVal);
        } else if ("fixscrap".equals(fieldName)) {// 固定损耗
            // Remaining fixed scrap is the new value minus the summed assignrate. For example,
            // fixscrap 5 with rates 2 and 1 in the group stores 2 in tobeassignrate.
            newVal = newVal.subtract(assignedRate);
            entryObj.set("tobeassignrate", newVal);
        } else if ("entryqtynumerator".equals(fieldName)) {// 分子数量
            // The subtraction runs only when some numerator is assigned. With totals 3 and 4 and a
            // new numerator of 10, assignnumerator becomes 3; with nothing assigned it gets the
            // full 10.
            if (assignedCount.compareTo(BigDecimal.ZERO) > 0) {
                newVal = newVal.subtract(assignedCount);
            }
            entryObj.set("assignnumerator", newVal);
        }
        // The field writes went straight to the DynamicObjects instead of through setValue, so the
        // whole view is refreshed to show them.
        fv.updateView();
    }

    /**
     * 同步BOM分录阶梯信息
     * 
     * @param fv
     * @param dm
     * @param index
     * @param oldVal
     */
    public void syncStageEntryQty(IFormView fv, IDataModel dm, int index, BigDecimal oldVal) {
        // 获取被修改的阶梯信息
        DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
        // 标准用量：分子-已分配分子
        BigDecimal nume = stageEntryObj.getBigDecimal("stagenumerator");
        // The assigned total comes from getAssignedStageQty: this stage row's own assigned value
        // plus every linked copy under assigned group rows. The remainder is the stage value minus
        // that total; for example, numerator 10 with 4 assigned leaves 6.
        BigDecimal assinedNume = getAssignedStageQty(fv, dm, index, "assignedstagenumerator");
        BigDecimal toBeAssignNum = nume.subtract(assinedNume);

        // 固定损耗率：损耗率-已分配损耗率
        BigDecimal fixscrap = stageEntryObj.getBigDecimal("stagefixscrap");
        BigDecimal assinedFixscrap = getAssignedStageQty(fv, dm, index, "assginedstagefixscrap");
        BigDecimal toBeAssignFixscrap = fixscrap.subtract(assinedFixscrap);

        // 标准用量(分子)不能为负
        int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
        // A negative remainder means the new value is below what is already assigned. The old
        // value is written back, a tip is shown, and nothing else is updated. The numerator check
        // runs first, so when both remainders are negative only the numerator path is taken.
        if (toBeAssignNum.compareTo(BigDecimal.ZERO) < 0) {
            dm.setValue("stagenumerator", oldVal, index);
            fv.showTipNotification(
                String.format(ResManager.loadKDString("第“%1$s”行组件对应第“%2$s”行阶梯信息，标准用量：分子必须大于已分配用量：分子。",
                    "ProgramBusiness_4", "mmc-fmm-business", new Object[0]),
                groupIndex + 1, index + 1));
            fv.updateView("stageentity");
            return;
        } else if (toBeAssignFixscrap.compareTo(BigDecimal.ZERO) < 0) {
            dm.setValue("stagefixscrap", oldVal, index);
            fv.showTipNotification(String.format(
                ResManager.loadKDString("第“%1$s”行组件对应第“%2$s”行阶梯信息，固定损耗率必须大于已分配固定损耗率。", "ProgramBusiness_5",
                    "mmc-fmm-business", new Object[0]),
                groupIndex + 1, index + 1));
            fv.updateView("stageentity");
            return;
        }
        // Both remainders are stored only after both checks pass, so this method never writes a
        // negative remainder.
        dm.setValue("assignstagenumerator", toBeAssignNum, index);
        dm.setValue("assginstagefixscrap", toBeAssignFixscrap, index);

        // The denominator is copied unchanged into both assignment denominator fields, and no
        // remainder is computed for it.
        BigDecimal deno = stageEntryObj.getBigDecimal("stagedenominator");
        dm.setValue("assginstagedenominator", deno, index);
        dm.setValue("assginedstagedenominator", deno, index);
    }

    /**
     * 计算组件行阶梯已分配的XX数量/率
     * 
     * @param fv
     * @param dm
     * @param index
     * @param fieldName
     * @return
     */
    public BigDecimal getAssignedStageQty(IFormView fv, IDataModel dm, int index, String fieldName) {
        // Starts from this stage row's own value of fieldName. It then adds the same field from
        // every stage row whose stagesourceid equals this row's id, looking only under group rows
        // with a non-empty proentryid. For example, an own value of 1 plus linked copies holding 2
        // and 3 gives 6.
        DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
        String stageEntryId = stageEntryObj.getString("id");
        BigDecimal assignQty = stageEntryObj.getBigDecimal(fieldName);

        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");

        for (DynamicObject groupObj : groupCol) {
            String proEntryId = groupObj.getString("proentryid");
            if (proEntryId == null || "".equals(proEntryId)) {
                continue;
            }
            DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection("stageentity");
            for (int i = 0; i < stageCol.size(); i++) {
                DynamicObject stageObj = stageCol.get(i);
                String stageSourceId = stageObj.getString("stagesourceid");
                BigDecimal entryAssignQty = stageObj.getBigDecimal(fieldName);
                // A stage row without an id matches nothing, so the result is just its own value.
                if (stageEntryId == null || !stageEntryId.equals(stageSourceId)) {
                    continue;
                }
                assignQty = assignQty.add(entryAssignQty);
            }
        }

        return assignQty;
    }

    /**
     * 同步更新已分配阶梯信息
     * 
     * @param fv
     * @param dm
     * @param index
     */
    public void syncAssinedStageEntryQty(IFormView fv, IDataModel dm, int index) {
        // 被修改的阶梯信息
        DynamicObject stageEntryObj = dm.getEntryRowEntity("stageentity", index);
        // These are the edited stage row's values, which are copied onto every linked copy below.
        BigDecimal startQty = stageEntryObj.getBigDecimal("batchstartqty");
        BigDecimal endQty = stageEntryObj.getBigDecimal("batchendqty");
        BigDecimal stagenumerator = stageEntryObj.getBigDecimal("stagenumerator");
        BigDecimal stagedenominator = stageEntryObj.getBigDecimal("stagedenominator");
        BigDecimal fixscrap = stageEntryObj.getBigDecimal("stagefixscrap");
        BigDecimal scraprate = stageEntryObj.getBigDecimal("stagescraprate");
        boolean isStageFix = stageEntryObj.getBoolean("isstagefix");
        String entryId = stageEntryObj.getString("id");

        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");

        // Only group rows with a non-empty proentryid are searched for copies linked through
        // stagesourceid; unassigned rows are skipped.
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupObj = groupEntryCol.get(i);
            String proEntryId = groupObj.getString("proentryid");
            // 过滤未分配的组
            if (proEntryId == null || "".equals(proEntryId)) {
                continue;
            }
            DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
            for (DynamicObject stageObj : stageEntryCol) {
                String sourceId = stageObj.getString("stagesourceid");
                if (entryId == null || !entryId.equals(sourceId)) {
                    continue;
                }
                stageObj.set("batchstartqty", startQty);
                stageObj.set("batchendqty", endQty);
                stageObj.set("stagenumerator", stagenumerator);
                stageObj.set("stagedenominator", stagedenominator);

                // Both assignment denominator fields follow the source denominator, as in
                // syncStageEntryQty. The copies' assignment numerators and remainders are not
                // touched here.
                stageObj.set("assginstagedenominator", stagedenominator);
                stageObj.set("assginedstagedenominator", stagedenominator);
                stageObj.set("stagescraprate", scraprate);
                stageObj.set("stagefixscrap", fixscrap);
                stageObj.set("isstagefix", isStageFix);
            }
        }
        // The writes bypassed setValue, so the model cache is updated before the stage grid is
        // refreshed to show the new values.
        dm.updateCache();
        fv.updateView("stageentity");
    }

    /**
     * 设置物料信息
     * 
     * @param fv
     * @param dm
     * @param entryMatObj
     */
    public void setMatInfo(IFormView fv, IDataModel dm, DynamicObject entryMatObj, int index) {
        // With no material, the row's material-related fields are reset: no attribute, jump level
        // off, issue mode 11040, backflush A, and no supply org, warehouses, locations or out org.
        if (entryMatObj == null) {
            dm.setValue("entrymaterialattr", null, index);
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), index);
            dm.setValue("entryissuemode", "11040", index);
            dm.setValue("entryisbackflush", "A", index);
            dm.setValue("entrysupplyorg", null, index);
            dm.setValue("entryisstockalloc", Boolean.valueOf(false), index);
            dm.setValue("entrywarehouse", null, index);
            dm.setValue("entrylocation", null, index);
            dm.setValue("entryoutorg", null, index);
            dm.setValue("entryoutwarehouse", null, index);
            dm.setValue("entryoutlocation", null, index);
            return;
        }
        // Without a create org the row is left unchanged, because the manufacturing info is looked
        // up per org.
        DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
        if (orgObj == null) {
            return;
        }
        ProgramBusiness business = new ProgramBusiness();
        DynamicObject matInfoObj = business.getMatInfo(entryMatObj, orgObj);
        // When no manufacturing info exists for this material and org, the row gets the same reset
        // as for a missing material.
        if (matInfoObj == null) {
            dm.setValue("entrymaterialattr", null, index);
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), index);
            dm.setValue("entryissuemode", "11040", index);
            dm.setValue("entryisbackflush", "A", index);
            dm.setValue("entrysupplyorg", null, index);
            dm.setValue("entryisstockalloc", Boolean.valueOf(false), index);
            dm.setValue("entrywarehouse", null, index);
            dm.setValue("entrylocation", null, index);
            dm.setValue("entryoutorg", null, index);
            dm.setValue("entryoutwarehouse", null, index);
            dm.setValue("entryoutlocation", null, index);
            return;
        }
        // The writes below are bracketed by beginInit and endInit. endInit must always be reached,
        // so no return may be added inside this block.
        dm.beginInit();
        String materialattr = matInfoObj.getString("materialattr");
        // Attribute 10020 forces jump level on and 10040 forces it off, and both lock the checkbox
        // on this row. Any other attribute sets it off without changing whether the checkbox is
        // enabled.
        if ("10020".equals(materialattr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(true), index);
            fv.setEnable(Boolean.valueOf(false), index, new String[] {"entryisjumplevel"});
        } else if ("10040".equals(materialattr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), index);
            fv.setEnable(Boolean.valueOf(false), index, new String[] {"entryisjumplevel"});
        } else {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), index);
        }
        dm.setValue("entrymaterialattr", materialattr, index);
        // The remaining fields copy the manufacturing info as it is, null values included.
        dm.setValue("entryissuemode", matInfoObj.get("issuemode"), index);
        dm.setValue("entryisbackflush", matInfoObj.get("isbackflush"), index);
        dm.setValue("entrysupplyorg", matInfoObj.get("supplyorgunitid"), index);

        dm.setValue("entryisstockalloc", matInfoObj.get("isstockallot"), index);
        dm.setValue("entrywarehouse", matInfoObj.get("warehouse"), index);
        dm.setValue("entrylocation", matInfoObj.get("location"), index);
        dm.setValue("entryoutorg", matInfoObj.get("outstorageunit"), index);
        dm.setValue("entryoutwarehouse", matInfoObj.get("outwarehouse"), index);
        dm.setValue("entryoutlocation", matInfoObj.get("outwarelocation"), index);
        dm.endInit();
    }

    /**
     * 同步加工方案各工序信息
     * 
     * @param fv
     * @param dm
     */
    public void syncProStage(IFormView fv, IDataModel dm, String fieldName, Object syncObj, int index) {
        // index refers to a row of the process entry (entryentity), not of the group entry.
        DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
        DynamicObject entryObj = proEntryCol.get(index);
        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
        String proEntryId = entryObj.getString("id");
        // Every group row whose proentryid equals that process row's id receives the value.
        // Unassigned rows and rows of other processes are not touched.
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String groupProEntryId = groupEntryObj.getString("proentryid");
            if (groupProEntryId == null || "".equals(groupProEntryId) || !groupProEntryId.equals(proEntryId)) {
                continue;
            }
            groupEntryObj.set(fieldName, syncObj);
        }
        // The values were set directly on the rows, so the group grid is refreshed to show them.
        fv.updateView("groupentity");
    }

    /**
     * 计算分子是否可以修改{true}
     * 
     * @param dm
     * @return
     */
    public boolean isQtyEnableChange(IFormView fv, IDataModel dm, int index) {
        // Returns false when the component's quantity falls below what is already assigned to
        // processes within its group, and true otherwise.
        boolean retFlag = true;
        // The numerator and denominator are read without a row index, while the group id comes
        // from the row at index.
        BigDecimal entryqtynumerator = (BigDecimal)dm.getValue("entryqtynumerator");
        BigDecimal entryqtydenominator = (BigDecimal)dm.getValue("entryqtydenominator");
        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
        DynamicObject entryObj = groupEntryCol.get(index);
        String groupId = entryObj.getString("groupid");
        BigDecimal assignCuont = BigDecimal.ZERO;
        // Only rows with a non-empty proentryid and the same non-empty group id count toward the
        // assigned total.
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntry = groupEntryCol.get(i);
            String groupProEntryId = groupEntry.getString("proentryid");
            String groupEntrygGroupId = groupEntry.getString("groupid");
            if (groupProEntryId == null || "".equals(groupProEntryId) || groupEntrygGroupId == null
                || "".equals(groupEntrygGroupId) || !groupEntrygGroupId.equals(groupId)) {
                continue;
            }
            BigDecimal qtynumerator = groupEntry.getBigDecimal("qtynumerator");
            assignCuont = assignCuont.add(qtynumerator);
        }
        // Both sides are divided by the same denominator to 10 decimals with HALF_UP rounding,
        // then compared. For example, numerator 4, denominator 2 and assigned 6 compare 2 against
        // 3 and give false. A zero denominator makes divide throw ArithmeticException.
        BigDecimal entryQty = entryqtynumerator.divide(entryqtydenominator, 10, RoundingMode.HALF_UP);
        BigDecimal assignQty = assignCuont.divide(entryqtydenominator, 10, RoundingMode.HALF_UP);
        if (entryQty.compareTo(assignQty) < 0) {
            retFlag = false;
        }
        return retFlag;
    }

    /**
     * 获取下一个可用的工序号
     * 
     * @param entryCol
     * @return
     */
    public int getNextProNo(DynamicObjectCollection entryCol) {
        // Process numbers step in tens: the largest processno loses its last digit, is incremented
        // and multiplied by 10. For example, a maximum of 35 gives "3" and then 40, and 40 gives
        // 50. An empty collection or a maximum below 10 gives 10.
        int retNo = 10;
        if (entryCol == null || entryCol.isEmpty()) {
            return retNo;
        }
        // tmp starts at 0, so zero or negative process numbers never become the maximum.
        int tmp = 0;
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            int proNo = entryObj.getInt("processno");
            if (proNo > tmp) {
                tmp = proNo;
            }
        }
        if (tmp < 10) {
            return retNo;
        }
        String proNoStr = String.valueOf(tmp);
        proNoStr = proNoStr.substring(0, proNoStr.length() - 1);
        retNo = (Integer.parseInt(proNoStr) + 1) * 10;
        return retNo;
    }

    /**
     * 根据BOM展开配置，获取BOM类型信息
     * 
     * @param expandConfg
     * @return
     */
    public Set<Long> getBomTypeByConfigExpand(long expandConfg) {
        // Reads the bomtype of each entry row of the expansion configuration, with duplicates
        // collapsed by the set. An unknown id yields an empty set, which loadCopEntry then uses as
        // its "in" filter.
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_bomexpandconfig", "entryentity.bomtype bomtype",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(expandConfg))});
        return coll.stream().map(p -> p.getLong("bomtype")).collect(Collectors.toSet());
    }

    /**
     * 获取替代料查询属性
     * 
     * @return
     */
    public String getBomCopEntrySelectProperties() {
        // The aliases here are the keys loadCopEntry reads back, such as copentrymaterialid and
        // copentryqty, so renaming one means changing the matching getter too.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",materialid materialId");
        sb.append(",copentry.id copentryid");
        sb.append(",copentry.copentrytype copentrytype");
        sb.append(",copentry.copentrymaterial copentrymaterial");
        sb.append(",copentry.copentrymaterialid copentrymaterialid");
        sb.append(",copentry.copentryversion copentryversion");
        sb.append(",copentry.copentryunit copentryunit");
        sb.append(",copentry.copentryqty copentryqty");
        sb.append(",copentry.copentryvaliddate copentryvaliddate");
        sb.append(",copentry.copentryinvaliddate copentryinvaliddate");
        sb.append(",copentry.copentryauxproperty copentryauxproperty");
        sb.append(",copentry.copentryseq copentryseq");
        return sb.toString();
    }

    /**
     * 加载替代料
     * 
     * @param orgId
     * @param matId
     * @param verId
     * @param expandConfg
     * @param auxp
     * @param qty
     * @return
     */
    public JSONArray loadCopEntry(long orgId, long matId, long verId, long expandConfg, long auxp, BigDecimal qty) {
        // Builds rows shaped like loadBom's output from the alternate entries of one BOM. This
        // lets the same consumers read them: getMaterial through entrymaterialId and getQtyEntry
        // through entry_Id.
        JSONArray dataArray = new JSONArray();
        // The BOM must be visible to the org through base-data sharing and match the material, one
        // of the configured BOM types, the version and the aux property. It must also have enable
        // 1 and status C.
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter material = new QFilter("materialid", "=", matId);
        QFilter bomType = new QFilter("type", "in", getBomTypeByConfigExpand(expandConfg));
        QFilter version = new QFilter("version", "=", verId);
        QFilter auxproperty = new QFilter("auxproperty", "=", auxp);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // 查询BOM
        DynamicObjectCollection bomColl = QueryServiceHelper.query("pdm_mftbom", "id",
            new QFilter[] {material, bomType, ids, version, auxproperty, enable, status});
        if (bomColl == null || bomColl.isEmpty()) {
            return dataArray;
        }
        // When several BOMs match, only the first one is used.
        Long bomId = bomColl.get(0).getLong("id");
        // 查询当前日期有效的替代料
        String bomSelectProerties = getBomCopEntrySelectProperties();
        Date newDate = new Date();
        // Only alternate entries valid at this moment are kept: the valid date on or before now
        // and the invalid date on or after now. Each one comes back as its own row.
        QFilter idf = new QFilter("id", "=", bomId);
        idf.and(new QFilter("copentry.copentryvaliddate", "<=", newDate));
        idf.and(new QFilter("copentry.copentryinvaliddate", ">=", newDate));
        DynamicObjectCollection copEntrys = QueryServiceHelper.query("pdm_mftbom", bomSelectProerties,
            new QFilter[] {idf});
        if (copEntrys == null || copEntrys.isEmpty()) {
            return dataArray;
        }
        // A block of new long ids is generated, one per alternate row, and handed out in order as
        // randomId.
        ORM orm = ORM.create();
        long[] copEntryIds =
            orm.genLongIds(copEntrys.get(0).getDataEntityType(), copEntrys.size());
        int index = 0;
        for (DynamicObject copEntry : copEntrys) {
            JSONObject data = new JSONObject();
            // copentrymaterial holds the id of the material manufacturing record, whose attribute
            // and supply org fill the row.
            Long materialMftId = Long.valueOf(copEntry.getLong("copentrymaterial"));
            // 获取替代料的物料生产信息
            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(materialMftId);
            data.put("entrymaterialId", copEntry.get("copentrymaterialid"));
            data.put("entryauxproperty", copEntry.get("copentryauxproperty"));
            data.put("entryversion", copEntry.get("copentryversion"));
            data.put("entrymaterialattr", mft.get("materialattr"));
            data.put("entryunit", copEntry.get("copentryunit")); // 组件基本单位
            data.put("entryqtytype", "A");
            data.put("entryfixscrap", BigDecimal.ZERO);
            data.put("entryscraprate", BigDecimal.ZERO);
            // commonused is the alternate quantity multiplied by qty; for example, 2 per unit with
            // qty 5 gives 10. qty is used as passed in, with no default.
            data.put("commonused", copEntry.getBigDecimal("copentryqty").multiply(qty));
            // The numerator is the alternate quantity over a denominator of 1, with quantity type
            // A and zero fixed and rate scrap.
            data.put("entryqtynumerator", copEntry.get("copentryqty"));
            data.put("entryqtydenominator", BigDecimal.ONE);
            data.put("entryvaliddate", copEntry.get("copentryvaliddate"));
            data.put("entryinvaliddate", copEntry.get("copentryinvaliddate"));
            data.put("entry_Id", copEntry.get("copentryid"));
            data.put("materialId", copEntry.get("materialId"));
            data.put("randomId", Long.valueOf(copEntryIds[index]));
            data.put("id", copEntry.get("id"));

            // Jump level is on only for attribute 10020, as in setMatInfo. Issue mode and
            // backflush take the same fixed values that setMatInfo uses as its reset values.
            data.put("entryisjumplevel", "10020".equals(mft.getString("materialattr")));
            data.put("entryownertype", "bos_org");
            data.put("entryissuemode", "11040");
            data.put("entryisbackflush", "A");
            DynamicObject supplyOrg = mft.getDynamicObject("supplyorgunitid");
            data.put("entrysupplyorg", supplyOrg == null ? null : supplyOrg.getPkValue());
            // Alternate type 10720 maps to prodtype A and any other type maps to B. Both values
            // are the ones getEntryUnionMat collects.
            data.put("prodtype", "10720".equals(copEntry.getString("copentrytype")) ? "A" : "B");

            dataArray.add(data);
            index++;
        }
        return dataArray;
    }

    /**
     * 根据生产路线获取建议工序
     * 
     * @param createOrg
     * @param proRouteObj
     * @param processObj
     * @return
     */
    public DynamicObject getProRouteProcess(DynamicObject createOrg, Object proRouteObj, DynamicObject processObj) {
        // Any missing argument returns null without running a query.
        if (createOrg == null || proRouteObj == null || processObj == null) {
            return null;
        }
        long orgId = createOrg.getLong("id");
        long routeId = 0L;
        // The route may arrive as a loaded object or as its Long id. Any other type leaves routeId
        // at 0.
        if (proRouteObj instanceof DynamicObject) {
            routeId = ((DynamicObject)proRouteObj).getLong("id");
        } else if (proRouteObj instanceof Long) {
            routeId = ((Long)proRouteObj).longValue();
        }
        long processId = processObj.getLong("id");
        QFilter org = new QFilter("createorg", "=", orgId);
        QFilter proRoute = new QFilter("product_line", "=", routeId);
        // The process is matched against step_sequence_num in the sequence entries. queryOne
        // returns a single row, or null when none matches.
        QFilter process = new QFilter("proseq_entryentity.step_sequence_num", "=", processId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        String fields =
            "id,number,proseq_entryentity.step_sequence_num as proNoId,proseq_entryentity.step as stage,proseq_entryentity.milestone milestone";
        return QueryServiceHelper.queryOne("fmm_productline_opera", fields,
            new QFilter[] {org, proRoute, process, status, enable});
    }

    /**
     * 根据生产路线获取生产工序信息
     * 
     * @param routeId
     * @param orgObj
     * @return
     */
    public DynamicObjectCollection getProRouteProcess(long routeId, DynamicObject orgObj) {
        // A null org becomes 0 in the base-data filter. The selected fields are aliased (procNo,
        // proNum, proDesc, stage, milestone, parentProNo) so callers read them by those names.
        long orgId = orgObj == null ? 0L : orgObj.getLong("id");
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("fmm_productline_opera", orgId);
        QFilter proRoute = new QFilter("product_line", "=", routeId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        StringBuilder fields = new StringBuilder();
        fields.append("id");
        fields.append(",number");
        fields.append(",proseq_entryentity.step_sequence_seq as procNo");
        fields.append(",proseq_entryentity.step_sequence_num as proNum");
        fields.append(",proseq_entryentity.step_sequence_num.name proDesc");
        fields.append(",proseq_entryentity.step as stage");
        fields.append(",proseq_entryentity.milestone milestone");
        fields.append(",proseq_entryentity.parent_sequence_new parentProNo");
        return QueryServiceHelper.query("fmm_productline_opera", fields.toString(),
            new QFilter[] {ids, proRoute, status, enable});
    }

    /**
     * 递归获取子组件的行索引
     * 
     * @param groupCol
     * @param groupEntryIdSet
     * @param childSqeSet
     * @return
     */
    public Set<Integer> getJumpChildGroupindex(DynamicObjectCollection groupCol, Set<String> groupEntryIdSet,
        Set<Integer> childSqeSet) {
        // Walks the parent-child links one level per call. Each call finds rows whose pgroupid is
        // in the current id set, records their indexes and gathers their cgroupid values as the
        // next set. For example, with A over B over C, {A} adds B's index and recurses with {B},
        // which adds C's index; {C} then finds nothing and the walk returns.
        if (groupCol == null || groupCol.isEmpty() || groupEntryIdSet == null || groupEntryIdSet.isEmpty()) {
            return childSqeSet;
        }
        // 保存子组件ID
        Set<String> childEntryIdSet = new HashSet<>(groupCol.size());
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupEntryObj = groupCol.get(i);
            String pGroupId = groupEntryObj.getString("pgroupid");
            String idStr = groupEntryObj.getString("cgroupid");
            // 跳过没有父组件的行
            if ("0".equals(pGroupId) || "".equals(pGroupId)) {
                continue;
            }
            int pEntrySeq = groupEntryObj.getInt("seq");
            if (!groupEntryIdSet.contains(pGroupId)) {
                continue;
            }
            childEntryIdSet.add(idStr);
            // seq is one-based, so subtracting 1 gives the zero-based row index.
            childSqeSet.add(pEntrySeq - 1);
        }

        if (childEntryIdSet.isEmpty()) {
            return childSqeSet;
        }
        // The same accumulator set is passed down and returned, so the caller's set is filled in
        // place.
        childSqeSet = getJumpChildGroupindex(groupCol, childEntryIdSet, childSqeSet);

        return childSqeSet;
    }

    /**
     * 获取阶梯中最大的批量(至)
     * 
     * @param entryCol
     * @return
     */
    public BigDecimal getMaxEndQty(DynamicObjectCollection entryCol) {
        // -1 is returned for a null or empty collection. Otherwise the result is the largest
        // batchendqty; for example, ends of 10, 50 and 30 give 50.
        BigDecimal retQty = new BigDecimal("-1");
        if (entryCol == null || entryCol.isEmpty()) {
            return retQty;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            BigDecimal startQty = entryObj.getBigDecimal("batchendqty");
            if (retQty.compareTo(startQty) < 0) {
                retQty = startQty;
            }
        }
        return retQty;
    }

    /**
     * 获取已分配阶梯最大数量
     * 
     * @param groupEntryCol
     * @param groupId
     * @return
     */
    public BigDecimal getAssignStageMaxEndQty(DynamicObjectCollection groupEntryCol, String groupId) {
        // Looks at the stage rows under every group row with this group id, whether assigned or
        // not. groupId is dereferenced, so it must be non-null. The result stays -1 when no stage
        // row is found.
        BigDecimal retQty = new BigDecimal("-1");
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return retQty;
        }
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String assignGroupId = groupEntryObj.getString("groupid");
            if (!groupId.equals(assignGroupId)) {
                continue;
            }
            DynamicObjectCollection stageEntryCol =
                groupEntryObj.getDynamicObjectCollection("stageentity");
            for (DynamicObject entryObj : stageEntryCol) {
                BigDecimal endQty = entryObj.getBigDecimal("batchendqty");
                if (retQty.compareTo(endQty) < 0) {
                    retQty = endQty;
                }
            }
        }
        return retQty;
    }

    /**
     * 根据BOM分录主键查询阶梯用量信息
     * 
     * @param dataArray
     * @return
     */
    public Map<Long, Set<JSONObject>> getQtyEntry(JSONArray dataArray) {
        if (dataArray == null || dataArray.isEmpty()) {
            return new HashMap<>(1);
        }
        // Collects entry_Id from each row produced by loadBom or loadCopEntry in order to load
        // that entry's quantity steps.
        Set<Long> entryIdSet = new HashSet<>(dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject)dataArray.get(i);
            long bomEntryId = dataObj.getLong("entry_Id");
            entryIdSet.add(bomEntryId);
        }
        // The TreeMap keeps BOM entry ids sorted in ascending order. An entry with no step rows in
        // the table gets no key.
        TreeMap<Long, Set<JSONObject>> retMap = new TreeMap<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbatchstartqty as qtyentrybatchstartqty ", new Object[0]);
        sql.append(",fbatchendqty as qtyentrybatchendqty", new Object[0]);
        sql.append(",fisstepfix as qtyentryisstepfix", new Object[0]);
        sql.append(",fqtynumerator as qtyentryqtynumerator", new Object[0]);
        sql.append(",fqtydenominator as qtyentryqtydenominator", new Object[0]);
        sql.append(",ffixscrap as qtyentryfixscrap", new Object[0]);
        sql.append(",fscraprate as qtyentryscraprate", new Object[0]);
        sql.append(",fentryid as entryId", new Object[0]);
        sql.append(" from t_pdm_mftbomqtyentry ", new Object[0]);
        sql.append(" where ", new Object[0]);
        // appendIn adds the ids as the IN list of the where clause.
        sql.appendIn("fentryid", entryIdSet.toArray());
        // The handler fills retMap as a side effect and returns null, so the value returned by
        // DB.query is not used.
        DB.query(new DBRoute("scm"), sql, new ResultSetHandler<List<Long>>() {
            // 处理查询的集合
            public List<Long> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    long entryId = rs.getLong("entryId");
                    BigDecimal qtyentrybatchstartqty = rs.getBigDecimal("qtyentrybatchstartqty");
                    BigDecimal qtyentrybatchendqty = rs.getBigDecimal("qtyentrybatchendqty");
                    boolean qtyentryisstepfix = rs.getBoolean("qtyentryisstepfix");
                    BigDecimal qtyentryqtynumerator = rs.getBigDecimal("qtyentryqtynumerator");
                    BigDecimal qtyentryqtydenominator = rs.getBigDecimal("qtyentryqtydenominator");
                    BigDecimal qtyentryfixscrap = rs.getBigDecimal("qtyentryfixscrap");
                    BigDecimal qtyentryscraprate = rs.getBigDecimal("qtyentryscraprate");
                    JSONObject json = new JSONObject();
                    json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
                    json.put("qtyentrybatchendqty", qtyentrybatchendqty);
                    json.put("qtyentryisstepfix", qtyentryisstepfix);
                    json.put("qtyentryqtynumerator", qtyentryqtynumerator);
                    json.put("qtyentryqtydenominator", qtyentryqtydenominator);
                    json.put("qtyentryfixscrap", qtyentryfixscrap);
                    json.put("qtyentryscraprate", qtyentryscraprate);
                    // Each entry id maps to a set of step rows. JSONObject compares by content, so
                    // two identical step rows for one entry collapse into one.
                    Set<JSONObject> qtySet = retMap.get(entryId);
                    if (qtySet == null) {
                        qtySet = new HashSet<>(32);
                    }
                    qtySet.add(json);
                    retMap.put(entryId, qtySet);
                }
                rs.close();
                return null;
            }
        });
        return retMap;
    }

    /**
     * 判断分录是否有阶梯信息
     * 
     * @param entryObj
     * @return
     */
    public boolean hasStageEntryData(DynamicObject entryObj) {
        // True only when the row has at least one stage row.
        boolean hasStageEntry = false;
        DynamicObjectCollection stageEntryCol =
            entryObj.getDynamicObjectCollection("stageentity");
        if (stageEntryCol == null || stageEntryCol.isEmpty()) {
            return hasStageEntry;
        }
        return true;
    }

    /**
     * 获取同一组件已分配到同一工序的行号
     * 
     * @param proData
     * @param groupId
     * @param groupCol
     * @return
     */
    public int getSameAssign(JSONObject proData, String groupId, DynamicObjectCollection groupCol) {
        // Unlike getToBeAssignedGroup, this returns the matching row's one-based seq, not its
        // index. It returns -1 when no row of the group is already assigned to the process whose
        // id is in proData.
        int index = -1;
        if (groupCol == null || groupCol.isEmpty() || proData == null) {
            return index;
        }
        String proEntryId = proData.getString("id");
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject entryObj = groupCol.get(i);
            String groupProEntryId = entryObj.getString("proentryid");
            String groupEntryId = entryObj.getString("groupid");
            if (groupProEntryId != null && !"".equals(groupProEntryId) && groupEntryId != null
                && !"".equals(groupEntryId) && groupProEntryId.equals(proEntryId) && groupEntryId.equals(groupId)) {
                index = entryObj.getInt("seq");
                break;
            }
        }
        return index;
    }

    /**
     * 根据阶梯ID，获取阶梯信息
     * 
     * @param groupObj
     * @param stageEntryId
     * @param fieldName 阶梯ID字段
     */
    public DynamicObject getStageEntryObj(DynamicObject groupObj, String stageEntryId, String fieldName) {
        // Returns the first stage row whose fieldName value equals stageEntryId. A null id, a null
        // group or no match gives null.
        DynamicObject retObj = null;
        if (groupObj == null) {
            return retObj;
        }
        DynamicObjectCollection stageEntryCol =
            groupObj.getDynamicObjectCollection("stageentity");
        for (int i = 0; i < stageEntryCol.size(); i++) {
            DynamicObject stageEntry = stageEntryCol.get(i);
            String entryId = stageEntry.getString(fieldName);
            if (stageEntryId == null || !stageEntryId.equals(entryId)) {
                continue;
            }
            retObj = stageEntry;
            break;
        }
        return retObj;
    }

    /**
     * 获取已分配的阶梯ID集合
     * 
     * @param groupCol
     * @return
     */
    public Set<String> getAssginedStageEntryIds(DynamicObjectCollection groupCol) {
        // Gathers stagesourceid from the stage rows of every group row, skipping null, empty and
        // "0", which yields the ids of source stage rows that have copies.
        if (groupCol == null || groupCol.isEmpty()) {
            return new HashSet<>(1);
        }
        Set<String> retSet = new HashSet<>(groupCol.size());
        for (DynamicObject groupObj : groupCol) {
            DynamicObjectCollection stageEntryCol =
                groupObj.getDynamicObjectCollection("stageentity");
            for (int i = 0; i < stageEntryCol.size(); i++) {
                DynamicObject stageEntry = stageEntryCol.get(i);
                String entryId = stageEntry.getString("stagesourceid");
                if (entryId == null || "".equals(entryId) || "0".equals(entryId)) {
                    continue;
                }
                retSet.add(entryId);
            }
        }
        return retSet;
    }

    /**
     * 验证阶梯列表是否被分配完毕
     * 
     * @param groupObj
     * @param fieldName
     * @return [true]表示已分配完毕 [false]表示还有未分配
     */
    public boolean isAllStageEntryAssigned(DynamicObject groupObj, String fieldName) {
        // fieldName is read as the remaining amount, and the group counts as fully assigned when
        // no stage row has a positive value. A null group or one without stage rows also counts as
        // fully assigned.
        boolean retFlag = true;
        if (groupObj == null) {
            return retFlag;
        }
        DynamicObjectCollection stageEntryCol =
            groupObj.getDynamicObjectCollection("stageentity");
        if (stageEntryCol.isEmpty()) {
            return retFlag;
        }
        for (int i = 0; i < stageEntryCol.size(); i++) {
            DynamicObject stageObj = stageEntryCol.get(i);
            BigDecimal assignstagenumerator = stageObj.getBigDecimal(fieldName);
            // The scan stops at the first positive remainder.
            if (assignstagenumerator.compareTo(BigDecimal.ZERO) > 0) {
                retFlag = false;
                break;
            }
        }
        return retFlag;
    }

    /**
     * 判断是否可以删除阶梯行
     * 
     * @param fv
     * @param dm
     * @return {已分配的行号}
     */
    public String isEnbaleDeleteStageEntry(IFormView fv, IDataModel dm) {
        // A selected stage row blocks deletion when another row copies it (its id appears as some
        // stagesourceid) or when it is itself a copy (it has a stagesourceid).
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        Set<String> assignedStageIds = getAssginedStageEntryIds(groupCol);
        EntryGrid entryGrid = (EntryGrid)fv.getControl("stageentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryCol = dm.getEntryEntity("stageentity");
        Set<Object> assignedSeq = new HashSet<>(entryCol.size());
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject entryObj = entryCol.get(index);
            String idStr = entryObj.getString("id");
            String sourceId = entryObj.getString("stagesourceid");
            int seq = entryObj.getInt("seq");
            if (assignedStageIds.contains(idStr)) {
                assignedSeq.add(Integer.valueOf(seq));
            } else if (sourceId != null && !"".equals(sourceId)) {
                assignedSeq.add(Integer.valueOf(seq));
            }
        }
        // Returns the blocking one-based seq numbers joined by commas. An empty string means every
        // selected row may be deleted.
        return setToString(assignedSeq);
    }

    /**
     * 删除关联的已分配阶梯
     * 
     * @param dm
     * @param stageObj
     */
    public void deleteRelationStage(IDataModel dm, DynamicObject stageObj) {
        // Removes every copy of stageObj, meaning stage rows whose stagesourceid equals its id,
        // from all group rows. It then drops assigned group rows that are left with nothing.
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        DynamicObjectCollection groupDelCol = new DynamicObjectCollection();
        String idStr = stageObj.getString("id");
        for (DynamicObject groupObj : groupCol) {
            // Matches are collected first and removed afterwards, so no collection is changed
            // while it is being iterated.
            DynamicObjectCollection deleteCol = new DynamicObjectCollection();
            DynamicObjectCollection assignStageCol =
                groupObj.getDynamicObjectCollection("stageentity");
            for (DynamicObject assignSatge : assignStageCol) {
                String sourceId = assignSatge.getString("stagesourceid");
                if (idStr == null || !idStr.equals(sourceId)) {
                    continue;
                }
                deleteCol.add(assignSatge);
            }
            assignStageCol.removeAll(deleteCol);
            dm.updateEntryCache(assignStageCol);
            BigDecimal assignQty = groupObj.getBigDecimal("qtynumerator");
            String proEntryId = groupObj.getString("proentryid");
            // A group row is removed only when it is assigned to a process, its qtynumerator is
            // zero or less, and it has no stage rows left. Unassigned rows are never removed here.
            if (proEntryId != null && !"".equals(proEntryId) && !"0".equals(proEntryId)
                && assignQty.compareTo(BigDecimal.ZERO) <= 0 && assignStageCol.isEmpty()) {
                groupDelCol.add(groupObj);
            }
        }
        // Group rows are also removed after the loop, and then the entry cache is updated.
        groupCol.removeAll(groupDelCol);
        dm.updateEntryCache(groupCol);
    }

    /**
     * 集合转换成字符串
     * 
     * @param set
     * @return
     */
    public String setToString(Set<Object> set) {
        // Joins the values with commas in the set's iteration order; a null or empty set gives "".
        if (set == null || set.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : set) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(obj.toString());
        }
        return sb.toString();
    }

    /**
     * 保存阶梯信息验证
     * 
     * @param groupObj
     * @return
     */
    public String stageEntryVal(DynamicObject groupObj) {
        // Returns "" when all stage rows pass, otherwise the message for the first problem found.
        // groupSeq is the group row's one-based seq used in both messages.
        String msg = "";
        if (groupObj == null) {
            return msg;
        }
        int groupSeq = groupObj.getInt("seq");
        DynamicObjectCollection stageEntryCol =
            groupObj.getDynamicObjectCollection("stageentity");
        for (int i = 0; i < stageEntryCol.size(); i++) {
            DynamicObject stageObj1 = stageEntryCol.get(i);
            BigDecimal startQty1 = stageObj1.getBigDecimal("batchstartqty");
            BigDecimal endQty1 = stageObj1.getBigDecimal("batchendqty");
            // A start above its end ends the scan with that message. A start equal to its end
            // passes this check.
            if (startQty1.compareTo(endQty1) > 0) {
                msg = String.format(
                    ResManager.loadKDString("第“%1$s”行组件对应的阶梯信息的“批量(从)”大于等于“批量(至)”。",
                        "ProgramBusiness_6", "mmc-fmm-business", new Object[0]),
                    groupSeq);

                break;
            }

            boolean hasRep = false;
            for (int j = 0; j < stageEntryCol.size(); j++) {
                DynamicObject stageObj2 = stageEntryCol.get(j);
                BigDecimal startQty2 = stageObj2.getBigDecimal("batchstartqty");
                BigDecimal endQty2 = stageObj2.getBigDecimal("batchendqty");
                // Two ranges conflict when an end of one lies strictly inside the other, or when
                // two different rows have identical ends. Touching ranges pass: 0–10 and 10–20 are
                // fine, while 0–10 and 5–15 fail because 5 lies inside 0–10. A row compared with
                // itself never matches, since the strict tests fail and the last test needs j !=
                // i.
                if ((startQty1.compareTo(startQty2) < 0 && endQty1.compareTo(startQty2) > 0)
                    || (startQty1.compareTo(endQty2) < 0 && endQty1.compareTo(endQty2) > 0)
                    || (startQty2.compareTo(startQty1) < 0 && endQty2.compareTo(startQty1) > 0)
                    || (startQty2.compareTo(endQty1) < 0 && endQty2.compareTo(endQty1) > 0)
                    || (j != i && startQty1.compareTo(startQty2) == 0 && endQty1.compareTo(endQty2) == 0)) {
                    hasRep = true;
                    break;
                }
            }
            // The first overlap found returns at once, so later rows are not checked.
            if (hasRep) {
                msg = String.format(ResManager.loadKDString("第“%1$s”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。",
                    "ProgramBusiness_0", "mmc-fmm-business", new Object[0]), groupSeq);
                return msg;
            }
        }
        return msg;
    }

    /**
     * 获取联副产品物料集合
     * 
     * @param groupEntryCol
     * @return
     */
    public Set<Long> getEntryUnionMat(DynamicObjectCollection groupEntryCol) {
        // Collects the material ids of rows with prodtype A or B, the two values loadCopEntry
        // assigns. Rows without a material are skipped.
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return new HashSet<>(1);
        }
        Set<Long> matSet = new HashSet<>(groupEntryCol.size());
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject entryObj = groupEntryCol.get(i);
            String prodType = entryObj.getString("prodtype");
            DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
            if (matObj == null || (!"A".equals(prodType) && !"B".equals(prodType))) {
                continue;
            }
            long matId = matObj.getLong("id");
            matSet.add(Long.valueOf(matId));
        }

        return matSet;
    }

    /**
     * 获取组件物料的集合
     * 
     * @param groupEntryCol
     * @return
     */
    public Set<Long> getEntryStuffMat(DynamicObjectCollection groupEntryCol) {
        // Same walk as getEntryUnionMat, but it keeps only rows with prodtype D.
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return new HashSet<>(1);
        }
        Set<Long> matSet = new HashSet<>(groupEntryCol.size());
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject entryObj = groupEntryCol.get(i);
            String prodType = entryObj.getString("prodtype");
            DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
            if (matObj == null || !"D".equals(prodType)) {
                continue;
            }
            long matId = matObj.getLong("id");
            matSet.add(Long.valueOf(matId));
        }

        return matSet;
    }

    /**
     * 返回用量类型下拉项
     * 
     * @param isJump
     * @return
     */
    public List<ComboItem> getComboItems(boolean isJump) {
        // Always returns three items in the order A, B, C, with captions loaded from resources.
        // Item C is disabled when isJump is true and enabled otherwise.
        List<ComboItem> list = new ArrayList<>(3);
        ComboItem item1 = new ComboItem();
        item1.setValue("A");
        item1.setCaption(
            new LocaleString(ResManager.loadKDString("变动", "ProgramBusiness_1", "mmc-fmm-business", new Object[0])));
        list.add(item1);
        ComboItem item2 = new ComboItem();
        item2.setValue("B");
        item2.setCaption(
            new LocaleString(ResManager.loadKDString("固定", "ProgramBusiness_2", "mmc-fmm-business", new Object[0])));
        list.add(item2);
        ComboItem item3 = new ComboItem();
        item3.setValue("C");
        item3.setCaption(
            new LocaleString(ResManager.loadKDString("阶梯", "ProgramBusiness_3", "mmc-fmm-business", new Object[0])));
        if (!isJump) {
            item3.setDisable(false);
        } else {
            item3.setDisable(true);
        }
        list.add(item3);
        return list;
    }
}
