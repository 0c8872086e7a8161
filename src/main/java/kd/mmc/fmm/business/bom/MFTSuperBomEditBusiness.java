/*
 * Keeps the super-BOM form's component entry ("entry") in step with suffixed header fields:
 * "_optctl" for the option-control tab and "_rulctl" for the characteristic-rule tab. showTabPage
 * copies the selected row's values into those fields. On the option-control tab, showMatchCtlEntry
 * also copies the option settings and sets which controls are enabled. changeOptVal handles an
 * edit of an "_optctl" field: it runs the handler for that field and, unless the min/max check
 * rejects the edit, writes the value back to the same-named field of the entry's current row. The
 * class holds no state; everything lives in the form model and view.
 */
package kd.mmc.fmm.business.bom;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.mmc.fmm.common.util.MMCUtils;

public class MFTSuperBomEditBusiness {
    /**
     * 功能描述 : 显示默认选配控制分录
     * 先更新明细分录数据条件相关字段数据信息
     *
     * @param fv           IForm视图对象
     * @param dm           DataModel模型
     * @param entryRowIndex 更改分录行号
     */
    public static void showTabPage(IFormView fv, IDataModel dm, int entryRowIndex, String tabPageKey) {
        // Any other tab key leaves the suffix empty, so the unsuffixed field names are written
        // instead.
        String suffix = "";
        if ("tabpage_matchctlentry".equals(tabPageKey)) {
            suffix = "_optctl";// 组件维后缀
        }
        if ("tabpage_chararule".equals(tabPageKey)) {
            suffix = "_rulctl";// 特征维后缀
        }
        DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
        if (entryObj == null) {
            fv.showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "MFTSuperBomEditBusiness_2", "mmc-fmm-business", new Object[0]));
            return;
        }
        dm.beginInit();
        // Row indexes are zero-based but the shown sequence is one-based, so row 0 displays as 1.
        dm.setValue("entryseq" + suffix, entryRowIndex + 1);// 组件行号
        dm.setValue("entrymaterial" + suffix, entryObj.get("entrymaterialid"));// 物料
        dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));// 单位
        dm.endInit();
        // Only the option-control tab gets the option fields copied and the enable states set;
        // both views are refreshed for either tab.
        if("_optctl".equals(suffix)){
            showMatchCtlEntry(fv, dm, suffix, entryObj, entryRowIndex);
        }
        fv.updateView("tabpage_matchctlentry");
        fv.updateView("fsp_chararule");
    }

    /**
     * Copies the row's six option fields into their "_optctl" copies, then enables or disables the
     * controls from the component material and those values.
     */
    private static void showMatchCtlEntry(IFormView fv, IDataModel dm, String suffix, DynamicObject entryObj, int entryRowIndex) {
        // 同步组件分录的选配数据
        dm.beginInit();
        dm.setValue("opt" + suffix, entryObj.get("opt"));//选配
        dm.setValue("preferopt" + suffix, entryObj.get("preferopt"));//默认选配
        dm.setValue("mutuexcopt" + suffix, entryObj.get("mutuexcopt"));//互斥组
        dm.setValue("qtyopt" + suffix, entryObj.get("qtyopt"));//数量控制
        dm.setValue("maxqtyopt" + suffix, entryObj.get("maxqtyopt"));//最大数量
        dm.setValue("minqtyopt" + suffix, entryObj.get("minqtyopt"));//最小数量
        dm.endInit();
        // The material is read from the model at the row index, not from entryObj. If it is null,
        // the method shows an error and returns before the opt and quantity enable logic runs.
        DynamicObject entryMatoBJ = (DynamicObject) dm.getValue("entrymaterialid", entryRowIndex);// 组件物料
        if (entryMatoBJ == null) {
            fv.showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u7ec4\u4ef6\u7f16\u7801\u3002", "MFTSuperBomEditBusiness_0", "mmc-fmm-business", new Object[0]));
            return;
        } else {
            String configProperties = entryMatoBJ.getString("configproperties");
            // Configuration property "3" turns option and default option off and locks both. These
            // two writes are made outside init mode.
            if ("3".equals(configProperties)) {
                fv.setEnable(Boolean.FALSE, new String[]{"opt_optctl"});
                fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
                dm.setValue("preferopt_optctl", Boolean.FALSE);
                dm.setValue("opt_optctl", Boolean.FALSE);
                fv.updateView("fpl_opt");
            } else {
                fv.setEnable(Boolean.TRUE, new String[]{"opt_optctl"});
                fv.setEnable(Boolean.TRUE, new String[]{"preferopt_optctl"});
            }
        }

        Object opt = entryObj.get("opt");
        // An opt value that is present and false disables and clears default option, even when the
        // material branch above enabled it.
        if (StringUtils.isNotBlank(opt)&&!((Boolean) opt)) {
            fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
            dm.setValue("preferopt_optctl", Boolean.FALSE);
        }
        // Min and max are editable only while the copied quantity-control flag is true. The cast
        // expects that field to hold a non-null Boolean.
        if (!((Boolean)dm.getValue("qtyopt_optctl"))){
            fv.setEnable(Boolean.FALSE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.FALSE, new String[]{"maxqtyopt_optctl"});
        }else {
            fv.setEnable(Boolean.TRUE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.TRUE, new String[]{"maxqtyopt_optctl"});
        }
    }

    /**
     * 更改选项值
     * @param fv            IForm视图对象
     * @param dm            DataModel数据模型
     * @param propertyName  字段名称
     * @param entryRowIndex 明细分录行索引
     */
    public static void changeOptVal(IFormView fv, IDataModel dm, String propertyName, int entryRowIndex, ChangeData changeSet) {

        String valideMessage = "";
        // Each case adjusts enable states or values for one edited field. Only the min and max
        // cases can produce a message, and a message stops the write-back below.
        switch (propertyName) {
            case "opt_optctl": {
                // 是否选配变更
                updateOptCtl(fv, dm, changeSet);
                break;
            }
            case "preferopt_optctl": {
                updateFirstChoose(fv, entryRowIndex, changeSet);
                break;
            }
            case "qtyopt_optctl": {
                setQtyOptEnable(fv, changeSet);
                defaultQtyOpt(fv, dm, entryRowIndex, changeSet);
                break;
            }
            case "minqtyopt_optctl": {
                valideMessage = checkOptQtyMessage(fv, entryRowIndex, changeSet, propertyName);
                break;
            }
            case "maxqtyopt_optctl": {
                valideMessage = checkOptQtyMessage(fv, entryRowIndex, changeSet, propertyName);
                break;
            }
            default: {
                break;
            }
        }
        if (valideMessage.length() > 0) {
            fv.showTipNotification(valideMessage);
            return;
        }
        // The write-back targets the entry's current row rather than entryRowIndex. The entry
        // field name is the edited name without "_optctl", so "maxqtyopt_optctl" becomes
        // "maxqtyopt". The write happens only if the row type has that property, so fields that
        // exist only on the header are skipped.
        int rowNum = dm.getEntryCurrentRowIndex("entry");
        String entryFieldName = propertyName.replace("_optctl", "");
        DynamicObjectCollection col = dm.getEntryEntity("entry");
        DataEntityPropertyCollection properties = col.get(rowNum).getDataEntityType().getProperties();
        if (properties.containsKey(entryFieldName)) {
            dm.setValue(entryFieldName, dm.getValue(propertyName), rowNum);
        }
    }

    /**
     * 首选项勾选
     * @param fv
     * @param entryRowIndex
     * @param changeSet
     */
    private static void updateFirstChoose(IFormView fv, int entryRowIndex, ChangeData changeSet) {
        // Unchecking does nothing here. Checking clears preferopt on every entry row and then sets
        // it on entryRowIndex, so afterwards only that row is the default option. These writes go
        // straight to the row objects, not through dm.setValue.
        IDataModel dm = fv.getModel();
        boolean firstChoose = (Boolean) changeSet.getNewValue();
        if (!firstChoose) {
            return;
        }
        DynamicObjectCollection supBomEntryCol = dm.getEntryEntity("entry");
        for (DynamicObject supBomEntry : supBomEntryCol) {
            supBomEntry.set("preferopt", false);
        }
        DynamicObject entryObj = supBomEntryCol.get(entryRowIndex);
        entryObj.set("preferopt", true);
    }

    /**
     * Turning option off also disables and clears default option, since a component that is not
     * optional cannot be the default.
     */
    private static void updateOptCtl(IFormView fv, IDataModel dm, ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        if (StringUtils.isNotBlank(propValueObj) && (Boolean) propValueObj) {
            fv.setEnable(Boolean.TRUE, new String[]{"preferopt_optctl"});
        } else {
            fv.setEnable(Boolean.FALSE, new String[]{"preferopt_optctl"});
            dm.setValue("preferopt_optctl", Boolean.FALSE);
        }
    }

    /**
     * Min and max quantity become editable exactly when quantity control is turned on, and both
     * controls are redrawn.
     */
    private static void setQtyOptEnable(IFormView fv, ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        if (StringUtils.isNotBlank(propValueObj) && (Boolean) propValueObj) {
            fv.setEnable(Boolean.TRUE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.TRUE, new String[]{"maxqtyopt_optctl"});
        } else {
            fv.setEnable(Boolean.FALSE, new String[]{"minqtyopt_optctl"});
            fv.setEnable(Boolean.FALSE, new String[]{"maxqtyopt_optctl"});
        }
        fv.updateView("minqtyopt_optctl");
        fv.updateView("maxqtyopt_optctl");
    }

    /**
     * Turning quantity control off zeroes both bounds. Turning it on fills both with the row's
     * entryqty only when both are still zero: with entryqty 5 and bounds 0/0, both become 5, while
     * existing bounds 2/8 stay as they are. The cast expects a non-null Boolean new value.
     */
    private static void defaultQtyOpt(IFormView fv, IDataModel dm, int entryRowIndex, ChangeData changeSet) {
        Object propValueObj = changeSet.getNewValue();
        if (!(Boolean) propValueObj) {
            dm.setValue("minqtyopt_optctl", BigDecimal.ZERO);
            dm.setValue("maxqtyopt_optctl", BigDecimal.ZERO);
        } else {
            BigDecimal maxQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "maxqtyopt_optctl");
            BigDecimal minQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "minqtyopt_optctl");
            BigDecimal entryqty = MMCUtils.getDataModelBigDecimalData(dm, "entryqty", entryRowIndex);
            if (maxQtyOpt.compareTo(BigDecimal.ZERO) == 0 && minQtyOpt.compareTo(BigDecimal.ZERO) == 0) {
                dm.setValue("maxqtyopt_optctl", entryqty);
                dm.setValue("minqtyopt_optctl", entryqty);
            }
        }
    }

    /**
     * Rejects min greater than max; equal values pass. For example, with max 5, entering min 7
     * restores the edited field's old value in init mode, redraws it and returns a message
     * carrying the one-based row number. An empty string means the edit is valid.
     */
    private static String checkOptQtyMessage(IFormView fv, int entryRowIndex, ChangeData changeSet, String propertyName) {
        String errMessage = "";
        IDataModel dm = fv.getModel();
        BigDecimal maxQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "maxqtyopt_optctl");
        BigDecimal minQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, "minqtyopt_optctl");
        if (minQtyOpt.compareTo(maxQtyOpt) > 0) {
            dm.beginInit();
            dm.setValue(propertyName, changeSet.getOldValue());
            dm.endInit();
            fv.updateView(propertyName);
            errMessage = String.format(ResManager.loadKDString("\u7ec4\u4ef6\u7b2c%s\u884c,\u9009\u914d\u63a7\u5236\u201c\u6700\u5c0f\u6570\u91cf\u201d\u5927\u4e8e\u201c\u6700\u5927\u6570\u91cf\u201d", "MFTSuperBomEditBusiness_1", "mmc-fmm-business", new Object[0]), entryRowIndex + 1);
        }
        return errMessage;
    }

    /**
     * Reads the configuration property from the header material's master record. For "3",
     * optioncontrol becomes mandatory and is set to 'A'; otherwise it is cleared and made
     * optional. If the material or its master is null, nothing changes.
     */
    public static void fieldMustInput(IFormView fv, IDataModel dm) {
        FieldEdit optioncontrolEdit = (FieldEdit) fv.getControl("optioncontrol");
        DynamicObject matInfoObj = (DynamicObject) dm.getValue("material");
        if (matInfoObj == null) {
            return;
        }
        DynamicObject matObj = matInfoObj.getDynamicObject("masterid");
        if (matObj == null) {
            return;
        }
        String configproperties = matObj.getString("configproperties");
        if ("3".equals(configproperties)) {
            optioncontrolEdit.setMustInput(true);
            dm.setValue("optioncontrol", Character.valueOf('A'));
        } else {
            dm.setValue("optioncontrol", null);
            optioncontrolEdit.setMustInput(false);
        }
    }
}
