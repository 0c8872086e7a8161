package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @Description  BOM替换方案执行后更新BOM的扩展插件
 */
public abstract class AbstractReplacePlanUpdateBomExtPlugin {


    /**
     * @description 执行完替换方案，执行替换BOM会执行此方法
     * @param oldBillObj 替换方案老的数据包
     * @param newBillObj 替换方案新的数据包
     * @param bomObj BOM单据对象
     * @param ecnBillObj 变更单据对象
     * @return void
     */
    @Deprecated
    public abstract void afterUpdateBom(final DynamicObject oldBillObj, final DynamicObject newBillObj, final DynamicObject bomObj, final DynamicObject ecnBillObj);

    /**
     * @description 执行完替换方案，执行替换BOM会执行此方法
     * @param model 替换方案模型
     * @param bomObj BOM单据对象
     * @param planObj 当前替换方案表体行数据实体
     * @param entryRow 执行完替换方案，执行替换BOM，当前替换方案行的index
     * @return void
     */
    @Deprecated
    public abstract void afterUpdateBom(final IDataModel model, final DynamicObject bomObj, final DynamicObject planObj, final int entryRow);

}
