/*
 * Static helpers for a bill-of-materials edit form, working on the caller's model and view and
 * keeping no state of their own. They read the BOM type's purpose and configtype values and use
 * them to switch header and entry fields between the material-info field and the material-id
 * field. Purpose "B" selects the material-id branch everywhere it is tested; "C" is tested only
 * for the configured code. Other helpers fill entry-row defaults after a material or option is
 * picked, and build filters for version and child-material lookups. Queries against
 * bd_materialmftinfo and pdm_mftbom are restricted to the creating org, status "C" and enable "1".
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料清单编辑会用到的基本方法
 */
public class MFTBomEditbusiness {

    private static final String BOMTYPE_PURPOSE = "purpose";

    private static final String BOMTYPE_CONFIGTYPE = "configtype";

    private static final String BOMTYPE_VALIDTIMETYPE = "validatetimetype";

    private static final String BOMTYPE_SURETIME = "suretime";

     /**
      * Every member is static, so the private constructor only stops the class from being
      * instantiated.
      */
     private MFTBomEditbusiness() {

    }

    /**
     * 选择物料后设置默认值
     * @param dm 模型对象
     * @param createOrgObj 创建组织对象
     * @param matObj 产品
     */
    public static void setMaterialInfoByMaterial(IDataModel dm, DynamicObject createOrgObj, DynamicObject matObj) {
        // Without an org the org-scoped base-data filter cannot be built, so the model is left
        // untouched.
        if (createOrgObj == null || matObj == null) {
            return;
        }

        // 基本单位为物料的基本单位
        DynamicObject baiscObj = matObj.getDynamicObject("baseunit");
        dm.setValue("material", baiscObj);

        long orgId = createOrgObj.getLong("id");
        long matId = matObj.getLong("id");

        // 数据数据过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter matFilter = new QFilter("masterid", "=", matId);

        // 加载物料信息
        DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
            new QFilter[] {baseDataFilter, matFilter, status, enable});

        // The assignment is wrapped in beginInit/endInit, the platform's init mode for setting a
        // value outside the normal field-change handling. If no manufacturing-info row matches all
        // four filters, loadSingle yields null and the field is cleared.
        dm.beginInit();
        dm.setValue("material", matInfo);
        dm.endInit();
    }

    /**
     * 设置子级物料信息默认值
     * @param dm 模型
     * @param createOrgObj 创建组织
     * @param changeData 改变对象
     * @param rowIndex 物料行索引
     */
    public static void setEntryMaterialInfoByMaterial(IDataModel dm, DynamicObject createOrgObj, ChangeData changeData,
                                                      int rowIndex, IFormView fv) {

        // The new value is the picked material and is cast to DynamicObject below. A cleared field
        // gives null, which returns before any row default is written.
        Object newValue = changeData.getNewValue();
        if (createOrgObj == null || newValue == null) {
            return;
        }

        DynamicObject matObj = (DynamicObject) newValue;
        // 基本单位为物料的基本单位
        DynamicObject baiscObj = matObj.getDynamicObject("baseunit");
        // 配置属性
        String configproperties = matObj.getString("configproperties");

        // These row defaults are written on every pick, so choosing a new material overwrites
        // unit, jump-level, backflush and issue mode values typed in by hand earlier.
        dm.setValue("entryunit", baiscObj, rowIndex);
        // 是否跳层默认为否
        dm.setValue("entryisjumplevel", false, rowIndex);
        // 是否倒冲默认为From bom
        dm.setValue("entryisbackflush", "A", rowIndex);
        // 领料方式默认为from bom
        dm.setValue("entryissuemode", "11010", rowIndex);
        // 同步配置属性，是否选配：构型产品否,其他是
        dm.setValue("configproperties", configproperties, rowIndex);
        // 配置属性为构型产品时，取消当前行的可选和优选
        if ("3".equals(configproperties)) {
            dm.setValue("opt", false, rowIndex);
            dm.setValue("preferopt", false, rowIndex);
        }



        long orgId = createOrgObj.getLong("id");
        long matId = matObj.getLong("id");

        // 数据数据过滤
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter matFilter = new QFilter("masterid", "=", matId);

        // 加载物料信息
        DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo",
            new QFilter[] {orgFilter, matFilter, status, enable});
        // The attribute copy and the jump-level override happen only when a manufacturing-info row
        // was found. Otherwise the defaults written above stay in place.
        if(matInfo!=null) {
        	String materialattr = matInfo.getString("materialattr");
        	dm.setValue("entrymaterialattr",  matInfo.getString("materialattr"), rowIndex);
        	// This runs after the false default above, so a material with attribute "10020" ends
        	// with jump level "1" instead.
        	if("10020".equals(materialattr)) {
        		// 物料属性为10020时，是否跳层置为“是”
        		dm.setValue("entryisjumplevel", "1", rowIndex);
        		
        	}
        }

        // The row's entrymaterial gets the loaded manufacturing-info object, or null when none
        // matched, in init mode like the header version.
        dm.beginInit();
        dm.setValue("entrymaterial", matInfo, rowIndex);
        dm.endInit();
    }

    /** 重新设置物料相关的值 */
    public static void reSetFormDFata(IDataModel dm) {
        // Clears the three header fields and then empties four entries, so the caller gets a form
        // with no material context and no child, co-product, quantity or setup rows.
        dm.setValue("materialid",  null);
        dm.setValue("material", null);
        dm.setValue("version", null);

        // Each entry is deleted only when the model returns a collection for it.
        DynamicObjectCollection entryCol = dm.getEntryEntity("entry");
        DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
        DynamicObjectCollection qtyEntryCol = dm.getEntryEntity("qtyentry");
        DynamicObjectCollection setEntryCol = dm.getEntryEntity("setupentry");

        // 删除数据
        if (entryCol != null) {
            dm.deleteEntryData("entry");
        }
        // 删除数据
        if (copEntryCol != null) {
            dm.deleteEntryData("copentry");
        }
        // 删除数据
        if (qtyEntryCol != null) {
            dm.deleteEntryData("qtyentry");
        }
        // 删除数据
        if (setEntryCol != null) {
            dm.deleteEntryData("setupentry");
        }
    }

    /**
     * 设置物料还是构型产品可见
     * @param typeObj BOM类型对象
     * @param view 界面
     */
    public static void matOrMatId(DynamicObject typeObj, IFormView view) {

        BasedataEdit matEdit = (BasedataEdit) view.getControl("material");
        BasedataEdit matIdEdit = (BasedataEdit) view.getControl("materialid");

        String purpose = typeObj.getString("purpose");
        // Purpose "B" shows the material-id field group and hides the material field group, and
        // the else branch does the reverse. Must-input is swapped along with visibility, so in
        // both branches the visible field is required and the hidden one is not.
        if ("B".equals(purpose)) {
            // 制造BOM使用演化产品属性，为构型产品时
            view.setVisible(false, "material");
            view.setVisible(false, "materialname");
            view.setVisible(false, "materialmodel");
            view.setVisible(true, "materialid");
            view.setVisible(true, "materialidname");
            view.setVisible(true, "materialidmodel");
            matEdit.setMustInput(false);
            matIdEdit.setMustInput(true);
        } else {
            view.setVisible(true, "material");
            view.setVisible(true, "materialname");
            view.setVisible(true, "materialmodel");
            view.setVisible(false, "materialid");
            view.setVisible(false, "materialidname");
            view.setVisible(false, "materialidmodel");
            matEdit.setMustInput(true);
            matIdEdit.setMustInput(false);
        }

    }

    /**
     * 是否显示子分录物料
     * @param typeObj bom类型对象
     * @param view 界面
     */
    public static void isEntryMatInfoEnable(DynamicObject typeObj, IFormView view, IDataModel dm, boolean isResetVal) {
        // Visibility is switched first and row editability second. A null type returns before
        // either step, and an empty entry skips only the per-row step.
        DynamicObjectCollection entryCol = dm.getEntryEntity("entry");

        // 为空直接返回
        if (typeObj == null) {
            return;
        }

        String purpose = typeObj.getString("purpose");
        // 制造BOM使用构型产品
        if ("B".equals(purpose)) {
            // 使用演化产品相关信息
            view.setVisible(false, "entrymaterial");
            view.setVisible(false, "entrymaterialname_r");
            view.setVisible(false, "entrymaterialmodel_r");
            view.setVisible(true, "entrymaterialid");
            view.setVisible(true, "entrymatidname");
            view.setVisible(true, "entrymatidmodel");
            view.setVisible(true, "featuretype");
        } else {
            view.setVisible(true, "entrymaterial");
            view.setVisible(true, "entrymaterialname_r");
            view.setVisible(true, "entrymaterialmodel_r");
            view.setVisible(false, "entrymaterialid");
            view.setVisible(false, "entrymatidname");
            view.setVisible(false, "entrymatidmodel");
            view.setVisible(false, "featuretype");
        }

        // 分录为空直接返回
        if (entryCol == null || entryCol.isEmpty()) {
            return;
        }

        // Each row is passed with its own index so that setEntryFieldInput can reach that row's
        // controls and values.
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            setEntryFieldInput(entryObj, purpose, view, dm, isResetVal, i);
        }


    }

    /**
     * 根据BOM类型设置物料明细的值
     * @param entryObj 材料明细
     * @param purpose bom类型
     * @param view 界面
     * @param dm 模型
     */
    public static void setEntryFieldInput(DynamicObject entryObj, String purpose, IFormView view,
        IDataModel dm, boolean isResetVal, int i) {

        // 父分录物料信息控件
        BasedataEdit entryMatInfoEdit = (BasedataEdit) view.getFlexControl("entrymaterial", i);
        // 父分录物料控件
        BasedataEdit entryMatEdit = (BasedataEdit) view.getFlexControl("entrymaterialid", i);

        // The three row controls are fetched for row i only, and are needed only by the non-"B"
        // branch.
        BasedataEdit entryfeatureEdit = (BasedataEdit) view.getFlexControl("featuretype", i);

        // 构型BOM按分录类型控制字段可编辑性
        if ("B".equals(purpose)) {
            // Under purpose "B" the row's entrytype decides the editable field. Type "A" edits
            // material and version, type "B" edits featuretype and locks version, and any other
            // type changes nothing. With isResetVal, the value in the field being locked is
            // cleared.
            String entryType = entryObj.getString("entrytype");
            // 常规物料
            if ("A".equals(entryType)) {
                view.setEnable(true, i, new String[] {"entrymaterialid"});
                view.setEnable(false, i, new String[] {"featuretype"});
                // 启用版本
                view.setEnable(true, i, new String[] {"entryversion"});
                if (isResetVal) {
                    dm.setValue("featuretype", null, i);
                }
            } else if ("B".equals(entryType)) {
                // 选项物料
                view.setEnable(false, i, new String[] {"entrymaterialid"});
                view.setEnable(true, i, new String[] {"featuretype"});
                // 禁用版本
                view.setEnable(false, i, new String[] {"entryversion"});
                if (isResetVal) {
                    dm.setValue("entrymaterialid", null, i);
                }
            }
        } else {
            // 制造BOM隐藏字段不允许填写
            entryMatEdit.setMustInput(false);
            // Outside purpose "B", only the material-info control is required on this row,
            // matching the field group left visible by isEntryMatInfoEnable.
            entryMatInfoEdit.setMustInput(true);
            entryfeatureEdit.setMustInput(false);
        }
    }

    /**
     * 通过选项物料选择后设置默认值
     * @param dm 对象
     * @param changeData 改变对象
     * @param rowIndex 行索引
     */
    public static void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int rowIndex) {
        // Picking an option in featuretype sets the same row defaults as picking a material. The
        // unit comes from the option's basicunit, and no configproperties or manufacturing-info
        // lookup is done.
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }

        DynamicObject featureTypeObj = (DynamicObject) newValue;
        // 基本单位为物料的基本单位
        DynamicObject basicUnit = featureTypeObj.getDynamicObject("basicunit");

        dm.setValue("entryunit", basicUnit, rowIndex);

        // 是否跳层默认为否
        dm.setValue("entryisjumplevel", false, rowIndex);
        // 是否倒冲默认为From bom
        dm.setValue("entryisbackflush", "A", rowIndex);
        // 领料方式默认为from bom
        dm.setValue("entryissuemode", "11010", rowIndex);
    }

    /**
     * 版本是否启用，要用到版本规则和使用物料版本字段
     * @param matObj 物料对象
     * @param typeObj bom类型对象
     * @return qfilter 为null 直接按原逻辑处理
     */
    public static QFilter createVerFilter(DynamicObject typeObj, DynamicObject matObj) {
        // A null return tells the caller to add no version restriction.
        if (typeObj == null || matObj == null) {
            return null;
        }

        // The result is built in two steps: a version-rule condition when the type enables
        // versions and names a rule, then a material condition under purpose "B". For example,
        // isversion true, rule id 7, purpose "B" and material id 100 give bomversionrule = 7
        // combined with material = 100. isversion false with purpose "A" gives null.
        QFilter ruleFilter = null;

        // 启用版本时
        if (typeObj.getBoolean("isversion")) {
            DynamicObject versionRuleObj = typeObj.getDynamicObject("versionrule");

            if (versionRuleObj != null) {
                long ruleId = versionRuleObj.getLong("id");
                ruleFilter = new QFilter("bomversionrule", "=", ruleId);
            }

        }

        String purpose = typeObj.getString("purpose");
        // 构型BOM获取构型产品的下的版本
        if ("B".equals(purpose)) {
            long matId = matObj.getLong("id");
            QFilter matFilter = new QFilter("material", "=", matId);
            if (ruleFilter != null) {
                ruleFilter.and(matFilter);
            } else {
                ruleFilter = matFilter;
            }
        }

        return ruleFilter;
    }

    /**
     * 过滤物料分录物料
     * @param matObj 物料对象
     * @param bomTypeObj bom类型对象
     * @return qfilter
     */
    public static QFilter filterEntryMaterial(DynamicObject matObj, DynamicObject bomTypeObj) {
        if (matObj == null || bomTypeObj == null) {
            return null;
        }

        long matId = matObj.getLong("id");
        // The parent material is always excluded, so a BOM cannot list its own product as a child.
        QFilter filter = new QFilter("id", "!=", matId);

        // bom用途
        String purpose = bomTypeObj.getString("purpose");
        // 配置类型
        String configType = bomTypeObj.getString("configtype");
        // 构型BOM
        if ("B".equals(purpose)) {
            // Under purpose "B" the allowed configproperties values depend on the parent and type.
            // A parent with "3" allows only the two base entries. Any other parent adds "2", and
            // also "3" unless configtype is "B". For example, a parent with "1" under configtype
            // "A" allows all four values.
            String configproperties = matObj.getString("configproperties");
            List<String> list = new ArrayList<>(10);
            list.add("");
            list.add("1");
            // 构型产品不允许选择构型产品
            if(!"3".equals(configproperties)) {
                list.add("2");
                if(!"B".equals(configType)) {
                    list.add("3");
                }
            }

            // 按配置属性过滤
            // "2" 为选配属性，“1”为标准属性
            filter.and(new QFilter("configproperties", "in", list));
        }

        return filter;
    }

    /**
     * 设置类型
     * @param typeObj bom类型对象
     */
    public static void setEntryType(DynamicObject typeObj, IFormView view, IDataModel dm) {
        // With no type or no entry rows there is nothing to set.
        DynamicObjectCollection entryCol = dm.getEntryEntity("entry");

        if (typeObj == null || entryCol == null || entryCol.isEmpty()) {
            return;
        }

        String purpose = typeObj.getString("purpose");
        String configType = typeObj.getString("configtype");

        // Only purpose "B" together with configtype "B" leaves entrytype editable. Every other
        // combination forces each row to "A" and locks it, which also drives the "A" branch of
        // setEntryFieldInput.
        for (int i = 0; i < entryCol.size(); i++) {

            // 构型bom和制造bom
            if ("B".equals(purpose) && "B".equals(configType)) {
                // 可以修改
                view.setEnable(Boolean.TRUE, i, new String[] {"entrytype"});
            } else {
                dm.setValue("entrytype", "A", i);
                view.setEnable(Boolean.FALSE, i, new String[] {"entrytype"});
            }
        }
    }

    /**
     * 设置生效日期
     * @param typeObj
     * @param dm
     * @param index
     */
    public static void setValidateTime(DynamicObject typeObj, IDataModel dm, int index) {
        if (typeObj == null) {
            return;
        }
        // Only validatetimetype "B" copies the type's suretime into the row's valid date. Any
        // other value leaves the row's date untouched.
        String validatetimetype = typeObj.getString("validatetimetype");
        if ("B".equals(validatetimetype)) {

            Date suretime = typeObj.getDate("suretime");
            dm.setValue("entryvaliddate", suretime, index);
        } 
    }

    /**
     * 是否是构型BOM，构型产品下才能使用
     * @param dm dom模型
     * @return 布尔类型
     */
    public static boolean isConfigType(IDataModel dm) {
        // Returns true only when the header type is set and its purpose is "B", the same test the
        // other helpers use for the material-id branch.
        DynamicObject typeObj = dm.getValue("type") == null ? null : (DynamicObject) dm.getValue("type");

        if (typeObj == null) {
            return false;
        }
        String purpose = typeObj.getString("purpose");

        if ("B".equals(purpose)) {
            return true;
        }
        return false;
    }

    /**
     * 根据用途控制辅助属性的显示
     * @param fv 界面
     * @param dm 模型
     * @param fieldName 字段名称
     */
    public static void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex, String fieldName) {
        // 非必填时清空并锁定字段，必填时启用字段并设为必填
        if (!isAuxpMustInput) {
            // A non-negative rowIndex addresses the field inside that entry row. A negative index
            // addresses the header field of the same name, which needs no updateView call.
            if (rowIndex >= 0) {
                FlexEdit fieldEdit = (FlexEdit) fv.getFlexControl(fieldName, rowIndex);
                // When not required, the value is cleared before the field is locked, so a locked
                // field never keeps a stale value. When required, the field is unlocked but its
                // current value is kept.
                dm.setValue(fieldName, null, rowIndex);
                fv.setEnable(Boolean.FALSE, rowIndex, new String[] {fieldName});
                fieldEdit.setMustInput(false);
                fv.updateView(fieldName, rowIndex);
            } else {
                FlexEdit fieldEdit = (FlexEdit) fv.getControl(fieldName);
                dm.setValue(fieldName, null);
                fv.setEnable(Boolean.FALSE, new String[] {fieldName});
                fieldEdit.setMustInput(false);
            }
        } else {
            if (rowIndex >= 0) {
                FlexEdit fieldEdit = (FlexEdit) fv.getFlexControl(fieldName, rowIndex);
                fv.setEnable(Boolean.TRUE, rowIndex, new String[] {fieldName});
                fieldEdit.setMustInput(true);
                fv.updateView(fieldName, rowIndex);
            } else {
                FlexEdit fieldEdit = (FlexEdit) fv.getControl(fieldName);
                fv.setEnable(Boolean.TRUE, new String[] {fieldName});
                fieldEdit.setMustInput(true);
            }

        }
    }

    /**
     * 根据对应的物料信息控制辅助属性
     * @param fv 界面
     * @param dm 模型
     * @param entryName 分录
     * @param typeObj bom类型对象
     */
    public static void setEntryColAuxpMustImput(IFormView fv, IDataModel dm, String entryName,
        DynamicObject typeObj, String matfieldName, String fieldName) {
        // An entry that exists but has no rows returns at once. Otherwise each row is evaluated
        // independently.
        DynamicObjectCollection entryCol = dm.getEntryEntity(entryName);
        if(entryCol.isEmpty()) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            // matfieldName and fieldName let one loop serve any entry whose rows hold a material
            // reference and an auxiliary-property field.
            DynamicObject entryMatObj = entryObj.getDynamicObject(matfieldName) ;
           
            // The header createorg is read again on every row and passed on for the
            // manufacturing-info lookup.
            DynamicObject createOrgObj = dm.getValue("createorg") == null ? null :
                (DynamicObject) dm.getValue("createorg");

            // 辅助属性是否必填
            boolean isAuxpMustInput = isAuxpMustInput(entryMatObj, typeObj, createOrgObj);

            // 根据是否必填设置辅助属性字段
            setAuxpMustInput(fv, dm, isAuxpMustInput, i, fieldName);
        }

    }

    /**
     * 辅助属性是否必填
     * @param matInfoObj 物料信息或者物料主档
     * @param typeObj bom类型对象
     * @return 是否必填
     */
    public static boolean isAuxpMustInput(DynamicObject matInfoObj, DynamicObject typeObj, DynamicObject createOrgObj) {

        // Missing inputs and purpose "B" both return false.
        if (matInfoObj == null || typeObj == null) {
            return false;
        }

        String purpose = typeObj.getString("purpose");

        // 构型bom不需要
        if ("B".equals(purpose)) {
            return false;
        }

        // 根据用途控制辅助属性
        boolean isbompauxattmust = false;

        DynamicObject matObj = null; //bd_material

        // The input may be a manufacturing-info row or a material master, told apart by entity
        // name. A manufacturing-info row carries the flag itself and points to its master through
        // masterid. A master needs the flag looked up by masterid and createorg, with org id 0
        // used when no org is given.
        String entityName = matInfoObj.getDynamicObjectType().getName();
        if ("bd_materialmftinfo".equals(entityName)) {
            isbompauxattmust = matInfoObj.getBoolean("isbompauxattmust");
            matObj = matInfoObj.getDynamicObject("masterid");

        } else {
            matObj = matInfoObj;
            // 获取物料生产信息
            QFilter matfilter  = new QFilter("masterid", "=", matInfoObj.getLong("id"));
            QFilter orgfilter  = new QFilter("createorg", "=", createOrgObj == null ? 0L : createOrgObj.getLong("id"));
            DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", "id,isbompauxattmust", new QFilter[]{matfilter, orgfilter});
            // If no manufacturing-info row is found, the flag stays false, so the method will
            // return false.
            if(materialInfo != null) {
                isbompauxattmust = materialInfo.getBoolean("isbompauxattmust");
            }

        }

        // 获取物料主档中的辅助属性相关字段
        QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        // The master is reloaded from cache with just the auxiliary fields. The result is true
        // only when three conditions hold: the material uses auxiliary properties, at least one
        // auxiliary row has isaffectplan set, and isbompauxattmust is true. For example,
        // isuseauxpty true, one planning-relevant row and the flag false returns false.
        DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[]{matFilter});
        boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (!isuseauxpty) {
            return false;
        }

        DynamicObjectCollection auxpCol = loadMatObj.getDynamicObjectCollection("auxptyentry");
        boolean flag = false;
        for (DynamicObject auxpObj : auxpCol) {
            boolean isaffectplan = auxpObj.getBoolean("isaffectplan");
            if (isaffectplan) {
                flag = true;
                break;
            }
        }

        // 辅助属性存在且影响计划
        if (flag && isbompauxattmust) {
            return true;
        }

        return false;
    }

    /**
     * 显示构型产品
     * @param fv 界面
     * @param dm  模型
     */
    public static void showConfigCode(IFormView fv, IDataModel dm) {
        // Purpose "C" makes the configured code required. Any other purpose makes it optional and
        // clears it, so a value chosen under "C" does not survive a type change.
        BasedataEdit configcodeEdit = (BasedataEdit) fv.getControl("configuredcode");

        DynamicObject typeObj = (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return;
        }
        String purpose = typeObj.getString("purpose");

        // 构型产品构型必填,否则不必填
        if ("C".equals(purpose)) {
            configcodeEdit.setMustInput(true);
        } else {
            // 值置为空
            configcodeEdit.setMustInput(false);
            dm.setValue("configuredcode", null);
        }
    }

    
       
	/** 设置物料清单-bom的版本的必填性
	 * @param fv 
	 */
	public static boolean setBOMVersionMustInput(IFormView fv, DynamicObject product, DynamicObject bomType) {
		// Returns whether the version field was made required, after setting its must-input flag
		// to match.
		BasedataEdit verEdit = (BasedataEdit) fv.getControl("version");
		Boolean isenablematerialversion = MFTBomEditbusiness.isEnableMaterialVersion(product);
		
		if (bomType != null) {
			// The type is reloaded from cache with only isversion, so the flag can be read even
			// when the passed object was loaded without it.
			bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), bomType.getDataEntityType().getName(), "isversion");
		}
		Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType, "isversion");
		// Version becomes optional only when neither the BOM type nor the material enables
		// versions. For example, isversion false and material versioning on gives required,
		// returning true.
		if(!isVersion && !isenablematerialversion){
			verEdit.setMustInput(false);
			return false;
		}		
		verEdit.setMustInput(true);		
		return true;
	}
	
	/** 是否启用了物料版本管理 */
	public  static Boolean isEnableMaterialVersion(DynamicObject material) {
	
		if (material == null) {
			return Boolean.FALSE;
		}
		
		// A manufacturing-info row is resolved to its master through masterid. A plain material
		// has no such object and is used as given.
		Object masterid = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
		DynamicObject mater = material;
		if (masterid instanceof DynamicObject) {
			mater =(DynamicObject) masterid;
		}
		
		DynamicObjectType type = mater.getDynamicObjectType();
		if (type == null) {
			return Boolean.FALSE;
		}
		
		DataEntityPropertyCollection properties =
				type.getProperties();
		if((properties == null) || (properties.isEmpty())) {
			return Boolean.FALSE;
		}
		
		// If the loaded object's property list does not mention isenablematerialversion, the
		// master is reloaded from bd_material with that field so the flag can be read.
		if(!properties.toString().contains("isenablematerialversion")) {
			mater = BusinessDataServiceHelper.loadSingle(mater.getPkValue(), "bd_material", "isenablematerialversion");
		}
		
		return DynamicObjDataUtil.getDynamicObjectBooleanData(mater, "isenablematerialversion");
	}
	

    /**
     * 根据替代料物料信息携带bom分录物料
     * @param dm
     * @param copMatInfoObj
     * @param rowIndex
     */
    public static void updateCopEntryMatId(IDataModel dm, DynamicObject copMatInfoObj, Integer rowIndex) {

        // Clearing the co-product material info also clears the row's co-product material id,
        // keeping the two fields in step.
        if (copMatInfoObj == null) {
            dm.setValue("copentrymaterialid", null, rowIndex);
            return;
        }


        // The row's material id is taken from the info object's masterid.
        DynamicObject copMatObj = copMatInfoObj.getDynamicObject("masterid");
        dm.setValue("copentrymaterialid", copMatObj, rowIndex);
    }
    
    /** 新增行的分录类型默认取参照行的分录类型
     * @param insertRowIndex 插入行位置
     * @param currentRowIndex 当前行
     * @param rowDatas 新增的行
     * @param dm 模型
     */
    public static void setEntryTypeDefault(int insertRowIndex, int currentRowIndex, RowDataEntity[] rowDatas, IDataModel dm) {

        // The reference row is currentRowIndex, or insertRowIndex + 1 when an insert position is
        // given. For example, insertRowIndex 2 reads entrytype from row 3.
        int rowIndex = currentRowIndex;
        if (insertRowIndex >=0 ) {
            rowIndex = insertRowIndex + 1;
        }

        String entryType = String.valueOf(dm.getValue("entrytype", rowIndex));

        if (rowDatas == null) {
            return;
        }

        // Every added row gets the same entry type, written at the index the row data reports.
        for (int i = 0; i < rowDatas.length; i++) {
            RowDataEntity rowData = rowDatas[i];
            dm.setValue("entrytype", entryType, rowData.getRowIndex());
        }
    }

    /** 设置是否已有bom,附上默认值
     * @param dm 模型
     */
    public static void setHasEntryBom(IDataModel dm) {

        // Flags each child row whose material already has an approved, enabled BOM with the same
        // version, configured code and auxiliary property. No org or no child material means no
        // query is run.
        DynamicObjectCollection entryCol = dm.getEntryEntity("entry");

        DynamicObject createOrgObj = (DynamicObject) dm.getValue("createorg");
        DynamicObject replaceObj = (DynamicObject) dm.getValue("replaceno");

        if (createOrgObj == null) {
            return;
        }

        // A set collects each material id once, so the single "in" query below stays free of
        // repeated ids.
        Set<Long> entryMatSet = new HashSet<>(64);
        for (DynamicObject entryObj : entryCol) {
            DynamicObject entryMat = entryObj.getDynamicObject("entrymaterialid");
            if (entryMat == null) {
                continue;
            }
            entryMatSet.add(entryMat.getLong("id"));
        }

        if (entryMatSet.isEmpty()) {
            return;
        }

        // 过滤条件
        QFilter ids= BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", createOrgObj.getLong("id"));
        QFilter matFilter = new QFilter("materialid", "in", entryMatSet);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter[] filters = {matFilter, ids, enable, status};

        // 查询的字段
        String selectFields = "id,materialid,version,configuredcode,auxproperty";
        // One query fetches all candidate BOMs for these materials. Each row is then matched in
        // memory rather than queried separately.
        DynamicObjectCollection existCol = QueryServiceHelper.query("pdm_mftbom", selectFields, filters);

        // 设置默认的值
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);

            DynamicObject entryMatObj = entryObj.getDynamicObject("entrymaterialid");
            DynamicObject entryVerObj = entryObj.getDynamicObject("entryversion");
            DynamicObject entryConfigObj = entryObj.getDynamicObject("entryconfiguredcode");
            DynamicObject entryAuxObj = entryObj.getDynamicObject("entryauxproperty");
            entryObj.getInt("seq");

            if (entryMatObj == null) {
                continue;
            }

            // A missing version, configured code or auxiliary property counts as 0, so it can
            // match only an existing BOM whose column also reads as 0.
            long entryMatId = entryMatObj == null ? 0 :entryMatObj.getLong("id");
            long entryVerId =  entryVerObj == null ? 0 : entryVerObj.getLong("id");
            long entryConfigId = entryConfigObj == null ? 0 : entryConfigObj.getLong("id");
            long entryAuxId = entryAuxObj == null ? 0 : entryAuxObj.getLong("id");

            // 物料、版本、配置号、辅助属性都与已有BOM一致时标记已有BOM
            for (DynamicObject existObj : existCol) {
                long existMatId = existObj.getLong("materialid");
                long existVerId =  existObj.getLong("version");
                long existConfigId = existObj.getLong("configuredcode");
                long existAuxId = existObj.getLong("auxproperty");

                // A row is set to true when any existing BOM matches all four ids. Rows with no
                // match keep their previous hasbom value.
                if (entryMatId == existMatId && entryVerId == existVerId && entryConfigId == existConfigId && entryAuxId == existAuxId) {
                    // 根据相同的物料更改
                    dm.setValue("hasbom",  true, i);
                }
            }
        }
    }
}
