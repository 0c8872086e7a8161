package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Default implementation in which both hooks do nothing, so a replace-plan BOM update adds no
 * extra step through this class.
 */
public class ReplacePlanUpdateBomExtPlugin implements IReplacePlanUpdateBomExt {

    /**
     * 功能描述 : 更新BOM后调用此函数
     * @param bom
     * @param bomentry
     * @param bomEnrtyMainObj
     * @param repObj
     */
    @Override
    public void afterUpdateBom(DynamicObject bom, DynamicObject bomentry, DynamicObject bomEnrtyMainObj, DynamicObject repObj) {

    }

    /**
     * 在表单中更新BOM后调用此函数
     * @param model
     * @param bomEnrtyMainObj
     * @param repObj
     * @param rowIndex
     */
    @Override
    public void afterUpdateBomByForm(IDataModel model, DynamicObject bomEnrtyMainObj, DynamicObject repObj, int rowIndex) {

    }
}
