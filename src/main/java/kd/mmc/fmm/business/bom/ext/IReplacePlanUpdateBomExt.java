/*
 * Extension contract of two callbacks: afterUpdateBom receives the BOM and entry objects directly,
 * while afterUpdateBomByForm receives a form data model and a row index.
 */
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public interface IReplacePlanUpdateBomExt {
    public void afterUpdateBom(DynamicObject bom, DynamicObject bomentry, DynamicObject bomEnrtyMainObj,
                               DynamicObject repObj);
    public void afterUpdateBomByForm(IDataModel model,DynamicObject bomEnrtyMainObj,
                                     DynamicObject repObj,int rowIndex);

}
