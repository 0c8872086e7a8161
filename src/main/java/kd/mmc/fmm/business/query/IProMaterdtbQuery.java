package kd.mmc.fmm.business.query;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料分配（pdm_promaterdtb）查询
 */
public interface IProMaterdtbQuery {

    /**
     * 取BOM与工艺路线的已审核、可用的物料分配
     *
     * @param bomID  BOM id
     * @param routID 工艺路线 id
     */
    DynamicObject getRoutMaterialDtbFromCache(Long bomID, Long routID);
}
