/*
 * Keeps a form's feature-material tab and entry list in step with the selected data.
 * setFeatureEntryVisable shows the tab only when the type object's purpose and configtype are both
 * "B", otherwise hides it, then refreshes the view. showMatEntry looks up approved, enabled
 * configuration schemes whose feature entries use the selected row's feature type, and rewrites
 * that row's featurematentry collection with one line per scheme material. getInstance hands out
 * one shared instance.
 */
package kd.mmc.fmm.business.bom;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMFeatureMatEntryLoadBusiness
{
    private static final String BOMTYPE_PURPOSE    = "purpose";
    
    private static final String BOMTYPE_CONFIGTYPE = "configtype";
    
    private static BOMFeatureMatEntryLoadBusiness bomFeatureMatEntryLoadBusiness;
    
    private BOMFeatureMatEntryLoadBusiness(){
        
    }
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static BOMFeatureMatEntryLoadBusiness getInstance()
    {
        if ( bomFeatureMatEntryLoadBusiness == null)
        {
            bomFeatureMatEntryLoadBusiness = new BOMFeatureMatEntryLoadBusiness();
        }
        return bomFeatureMatEntryLoadBusiness;
    }
    
    /**
     * 控制清单分录的显示与隐藏
     */
    public void setFeatureEntryVisable(IFormView fv, DynamicObject typeObj){

        // Without a type object the tab keeps its current visibility and the view is not
        // refreshed.
        if ( typeObj == null)
        {
            return;
        }
        String purpose = typeObj.getString(BOMTYPE_PURPOSE);
        String configType = typeObj.getString(BOMTYPE_CONFIGTYPE);

        if ("B".equals(purpose)
                && "B".equals(configType)) //这里描述“生产配置单”
        {
            fv.setVisible(true, new String[] { "featuremattab" });//清单分录
        }
        else
        {
            fv.setVisible(false, new String[] { "featuremattab" });//清单分录
        }
        fv.updateView();
        
    }
    
    public void showMatEntry(DynamicObject selectedObj){
        
        Map<Object, DynamicObject> retMap = loadFeatureMatList(selectedObj);
        // Null means no selected row, no feature type, or no map from the cache load; the existing
        // entry rows are then left as they are.
        if ( retMap == null)
        {
            return;
        }
        
        showEntryList(selectedObj, retMap);
    
    }
    
    private Map<Object, DynamicObject> loadFeatureMatList(DynamicObject selectedObj){
        //查询特征类型关联的配置清单
        if ( selectedObj == null)
        {
            return null;
        }
        
        DynamicObject featureTypeObj = selectedObj.getDynamicObject("featuretype");
        if ( featureTypeObj == null)
        {
            return null;
        }
        
        long featureTypeId = featureTypeObj.getLong("id");
        QFilter filter = new QFilter("featureinfo.featuretype", "=", featureTypeId);//特征分录行特征类型
        QFilter status = new QFilter("status", "=", "C");//已审核
        QFilter enable = new QFilter("enable", "=", "1");//启用
        filter = filter.and(status);
        filter = filter.and(enable);
        // Loads only id, number and materielnum of pdm_proconfigscheme records that match all
        // three filters, as a map whose values are the records.
        return BusinessDataServiceHelper.loadFromCache("pdm_proconfigscheme", "id,number,materielnum", new QFilter[]{filter});
    
    }
    
    /**
     * 分录列表展示
     */
    private void showEntryList(DynamicObject selectedObj, Map<Object, DynamicObject> dataMap)
    {
        if ( dataMap == null)
        {
            return;
        }
        DynamicObjectCollection matEntry = selectedObj.getDynamicObjectCollection("featurematentry");
        
        // Old rows are cleared first, so the entry reflects only the current lookup; an empty map
        // leaves it empty.
        matEntry.clear();
        Set<Map.Entry<Object, DynamicObject>> dataSet = dataMap.entrySet();
        
        for ( Map.Entry<Object, DynamicObject> mapEntry : dataSet)
        {
            DynamicObject proConfigPlanObj = mapEntry.getValue();
            if ( proConfigPlanObj == null)
            {
                // A null record ends the method at once, keeping only the rows added before it.
                return;
            }
            DynamicObject matObj = proConfigPlanObj.getDynamicObject("materielnum");
            DynamicObject matEntryObj = matEntry.addNew();
            // Only the scheme's material is copied into the new row; the scheme's id and number
            // are not carried over.
            matEntryObj.set("featuremat", matObj);
            
        }
    }
}
