/*
 * Resolves the main process route of entity pdm_route for a manufacturing material within an
 * organization, trying three tiers in order: type A routes bound to the material's master record,
 * then type B routes whose material group is one of the material's control groups, then type C
 * routes with no material condition. getRouteFromCache returns one record holding only the id.
 * queryRouteMapFromCache returns a map loaded with the caller's fields. In the map path, each
 * tier's result goes through filterByNewVersion, which drops routes whose route version is not
 * status "C" and enabled in bd_bomversion_new. Every tier also requires a main, status "C",
 * enabled route visible to the organization.
 */
package kd.mmc.fmm.business.query.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.query.IProcessRouteQuery;

import org.apache.commons.collections4.MapUtils;

public class ProcessRouteQueryImpl extends MmcBizQueryImpl implements IProcessRouteQuery {
    private static final Log logger = LogFactory.getLog(ProcessRouteQueryImpl.class);

    /**
     * 需查询的字段
     */
    public String getSelectProperties() {
        // Same comma rule as any property list: the final entry has no trailing comma.
        StringBuilder sf = new StringBuilder();
        sf.append("id,");//主键
        sf.append("createorg,");//生产组织
        sf.append("number,");//编码
        sf.append("name,");    //工艺路线编码名称
        sf.append("version,"); //版本
        sf.append("routeversion,"); //配方版本
        sf.append("status,");    //统一状态
        sf.append("enable,"); //启用
        sf.append("ismainprocess,");   //主工艺
        sf.append("processtype,");   //工艺路线类型 适用范围
        sf.append("material,");   //物料
        sf.append("routereplace,");   //承接配方（隐藏）
        sf.append("auxproperty,");   //辅助属性
        sf.append("processentry,");   //子实体
        sf.append("processentry.headunit,");   //分类
        sf.append("processentry.seq,");   //操作顺序
        sf.append("processentry.parent,");   //工序
        sf.append("processentry.operationno,");   //工序编号
        sf.append("processentry.workcenter,");   //执行车间
        sf.append("processentry.supplier");   //委外供应商
        return sf.toString();
    }

    /**
     * getRouteFromCache uses this id-only list, so its result holds the key and not the route
     * details.
     */
    protected String selectIdProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id");
        return sf.toString();
    }

    /**
     * 元数据实体名称
     */
    public String getKeyEntityID() {
        return "pdm_route";
    }

    @Override
    public DynamicObject getRouteFromCache(final DynamicObject mftmaterial, final DynamicObject org) {
        // Null material or organization returns null without querying.
        if (mftmaterial == null || org == null) {
            return null;
        }
        // 主工艺
        QFilter statusFilter = new QFilter("ismainprocess", "=", "1");
        statusFilter.and(new QFilter("status", "=", "C"));
        statusFilter.and(new QFilter("enable", "=", "1"));
        // Organization visibility filter for pdm_route; the organization's primary key is cast to
        // Long, so it must be a Long.
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(this.getKeyEntityID(), (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        DynamicObject processroute = null;
        String selectProperties = this.selectIdProperties();
        // mftmaterial must carry a masterid reference, because tier 1 matches on its key.
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject newMftmaterial = null;
        // 1、标准物料行
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        // A tier 1 hit is returned at once, so tiers 2 and 3 are only tried when no type A route
        // matches.
        processroute = this.loadSingleFromCache(new QFilter[]{orgqFilter, typeA, materialFilter, statusFilter}, selectProperties, this.getKeyEntityID());
        if (processroute != null) {
            return processroute;
        }
        // Reloads the material by primary key and reads the control entries from that cached
        // record, not from the object passed in.
        newMftmaterial = IMaterialMftQuery.getImpl().getDataCacheByID(mftmaterial.getPkValue());
        DynamicObjectCollection materialgroup = newMftmaterial.getDynamicObjectCollection("mftcontrolentry");
        // Collects control group keys; duplicates collapse in the set. Every entry must have
        // materialcontrol set, or the stream throws.
        Set<Long> groupSet = materialgroup.stream().map((p) -> {
            return (Long) p.getDynamicObject("materialcontrol").getPkValue();
        }).collect(Collectors.toSet());
        // With no control groups, tier 2 is skipped and the search goes straight to tier 3.
        if (!groupSet.isEmpty()) {
            // 2、物料分组行
            processroute = this.loadSingleFromCache(new QFilter[]{orgqFilter, typeB, statusFilter, new QFilter("materialgroup", "in", groupSet)}, selectProperties, this.getKeyEntityID());
            if (processroute != null) {
                return processroute;
            }
        }

        // 3、所有物料行
        processroute = this.loadSingleFromCache(new QFilter[]{orgqFilter, typeC, statusFilter}, selectProperties, this.getKeyEntityID());
        return processroute;
    }

    /**
     * Two passes: the first gathers version ids, and the second keeps routes with no version or
     * with a version in the enabled set. Example: r1 has version 10, r2 has none, r3 has version
     * 11, and only 10 is enabled; r1 and r2 are kept. A null or empty input yields a new empty
     * map.
     */
    public Map<Object, DynamicObject> filterByNewVersion(Map<Object, DynamicObject> processrouteMap) {
        Map<Object, DynamicObject> filterMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(processrouteMap)) {
            Set<Long> routeVersionIdSet = new HashSet<>(16);
            for (Map.Entry<Object, DynamicObject> entrys : processrouteMap.entrySet()) {
                DynamicObject route = entrys.getValue();
                DynamicObject routeVersion = route.getDynamicObject("routeversion");
                if (routeVersion != null) {
                    routeVersionIdSet.add((Long) routeVersion.getPkValue());
                }
            }
            // When no route has a version, the input map itself is returned and bd_bomversion_new
            // is not queried.
            if (routeVersionIdSet.isEmpty()) {
                return processrouteMap;
            }
            Set<Long> enableVersionIdSet = this.getIsEnableVersionIdSet(routeVersionIdSet);
            for (Map.Entry<Object, DynamicObject> entrys : processrouteMap.entrySet()) {
                DynamicObject route = entrys.getValue();
                DynamicObject routeVersion = route.getDynamicObject("routeversion");
                // Routes without a version are always kept; only routes with a versioned record
                // are checked against the enabled set.
                if (routeVersion != null) {
                    Long versionId = (Long) routeVersion.getPkValue();
                    if (!enableVersionIdSet.contains(versionId)) {
                        continue;
                    }
                }
                filterMap.put(entrys.getKey(), entrys.getValue());
            }
        }
        return filterMap;
    }

    /**
     * Returns the subset of the given version ids that are status "C" and enabled in
     * bd_bomversion_new. filterByNewVersion only calls it with a non-empty set.
     */
    public Set<Long> getIsEnableVersionIdSet(Set<Long> routeVersionIdSet) {
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", routeVersionIdSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id", new QFilter[]{idFilter, status, enable});
        return coll.stream().map((p) -> {
            return p.getLong("id");
        }).collect(Collectors.toSet());
    }

    @Override
    public Map<Object, DynamicObject> queryRouteMapFromCache(final DynamicObject mftmaterial, DynamicObject org1, String selectProperties) {
        // Null material or organization gives an empty map rather than null.
        Map<Object, DynamicObject> processrouteMap = new HashMap<>(16);
        if (mftmaterial == null || org1 == null) {
            return processrouteMap;
        }
        QFilter statusFilter = new QFilter("ismainprocess", "=", "1");
        statusFilter.and(new QFilter("status", "=", "C"));
        statusFilter.and(new QFilter("enable", "=", "1"));
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(this.getKeyEntityID(), (Long) org1.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject newMftmaterial = null;
        //1、标准物料行
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        // filterByNewVersion reads routeversion, so the field is appended when absent, for example
        // "id,name" becomes "id,name,routeversion". The check is a substring test, so any field
        // name containing "routeversion" counts as present. selectProperties must not be null.
        if (selectProperties.indexOf("routeversion") < 0) {
            selectProperties = selectProperties + ",routeversion";
        }
        processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter, typeA, materialFilter, statusFilter});
        // The tier's result is replaced by its filtered form, so later checks see only routes with
        // no version or an enabled version.
        processrouteMap = this.filterByNewVersion(processrouteMap);
        // A tier whose routes are all dropped by the version filter falls through to the next
        // tier, just like a tier with no match.
        if (MapUtils.isNotEmpty(processrouteMap)) {
            return processrouteMap;
        }
        // Same reload as in getRouteFromCache, to read the material's control groups.
        newMftmaterial = IMaterialMftQuery.getImpl().getDataCacheByID(mftmaterial.getPkValue());
        DynamicObjectCollection materialgroup = newMftmaterial.getDynamicObjectCollection("mftcontrolentry");
        Set<Long> groupSet = materialgroup.stream().map((p) -> {
            return (Long) p.getDynamicObject("materialcontrol").getPkValue();
        }).collect(Collectors.toSet());
        if (!groupSet.isEmpty()) {
            //2、物料分组行
            processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter, typeB, statusFilter, new QFilter("materialgroup", "in", groupSet)});
            processrouteMap = this.filterByNewVersion(processrouteMap);
            if (MapUtils.isNotEmpty(processrouteMap)) {
                return processrouteMap;
            }
        }
        //3、所有物料行
        processrouteMap = BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), selectProperties, new QFilter[]{orgqFilter, typeC, statusFilter});
        return this.filterByNewVersion(processrouteMap);
    }

}
