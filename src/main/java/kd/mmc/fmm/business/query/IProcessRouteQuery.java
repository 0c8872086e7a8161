package kd.mmc.fmm.business.query;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线（pdm_route）查询
 */
public interface IProcessRouteQuery {

    /**
     * 取物料在组织下的已审核、可用的主工艺路线（物料、物料分组、所有物料依次查找）
     *
     * @param mftmaterial 物料生产信息
     * @param org         组织
     */
    DynamicObject getRouteFromCache(DynamicObject mftmaterial, DynamicObject org);

    /**
     * 取物料在组织下的主工艺路线（物料、物料分组、所有物料依次查找），只保留启用的新版本
     *
     * @param mftmaterial      物料生产信息
     * @param org              组织
     * @param selectProperties 查询字段
     * @return key 工艺路线id，value 工艺路线
     */
    Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties);
}
