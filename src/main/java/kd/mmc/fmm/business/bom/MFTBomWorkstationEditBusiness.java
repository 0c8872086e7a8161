/*
 * Copies the material and unit of the chosen component row into the workstation panel's "_ws"
 * fields, then refreshes and shows that panel. With no row at the given index, it shows an error
 * and hides the panel instead.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class MFTBomWorkstationEditBusiness {

    /**
     * 功能描述 : 构造函数
     */
    private MFTBomWorkstationEditBusiness() {
    }

    /**
     * 功能描述 : 显示工位页签
     * 先更新明细分录数据条件相关字段数据信息
     * @param fv IForm视图对象
     * @param dm DataModel模型
     * @param entryRowIndex 分录行号
     */
    public static void showTabPage(IFormView fv, IDataModel dm, int entryRowIndex) {
        String suffix = "_ws";
        DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
        if (entryObj == null) {
            fv.showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "MFTBomWorkstationEditBusiness_1", "mmc-fmm-business", new Object[0]));
            fv.setVisible(false, new String[]{"flex_workstation"});
            return;
        }
        // The copies are made inside beginInit/endInit, and the tab and panel are then refreshed
        // explicitly with updateView.
        dm.beginInit();
        dm.setValue("entrymaterial" + suffix, entryObj.get("entrymaterial"));//物料
        dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));//单位
        dm.endInit();
        fv.updateView("workstationtab");
        fv.updateView("fsp_workstation");
        fv.setVisible(true, new String[]{"flex_workstation"});
    }
}
