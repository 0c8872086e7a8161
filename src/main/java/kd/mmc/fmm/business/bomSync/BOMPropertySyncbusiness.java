/*
 * Copies selected field values from audited, enabled source business records onto existing
 * manufacturing BOMs, writing straight to the BOM header and entry tables. A
 * fmm_bomsyncfieldconfig record for the business type supplies two things: the source-to-BOM field
 * pairs flagged for sync, and the BOM types to skip. updateBom reads the source rows and splits
 * the mapped targets into header fields and entry fields using the BOM metadata. It then builds
 * one parameterised UPDATE per level and finds target BOMs by a "createorg-masterid" key. The
 * updates run as batches on the scm route, header first and then entries.
 */
package kd.mmc.fmm.business.bomSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM属性变更同步
 *
 */
public class BOMPropertySyncbusiness{

    /**
     * Written to only when no sync field is configured for the business type.
     */
    private static final Log logger = LogFactory.getLog(BOMPropertySyncbusiness.class);

    /**
     * 根据ID修改对应表单对应的字段对应的BOM
     * @param entityName 业务对象
     * @param idSet 数据的id集合
     */
    public void syncBom(String entityName,Set<Long> idSet){
        //数据长度为0时不执行
        if(idSet == null || idSet.isEmpty()) {
            return;
        }
        updateBom(entityName, idSet);
    }

    /**
     * Returns without touching the database when the ids are empty, the entity name is blank, no
     * field is flagged for sync, or no matching audited and enabled record is found.
     */
    private void updateBom(String entityName, Set<Long> idSet ){

        //数据长度为0时不执行
        if (idSet == null || idSet.isEmpty()) {
            return;
        }
        //业务对象不为空
        if(entityName == null || "".equals(entityName)){
            return;
        }

        //查询ID范围
        QFilter filter = new QFilter("id", "in", idSet);
        //数据状态已审核
        QFilter status = new QFilter("status","=","C");
        //数据状态已启用
        QFilter enable = new QFilter("enable","=","1");
        //根据业务对象找出同步字段信息
        TreeMap<String,String> fieldMap = getSyncField(entityName);
        //查询bom类型排除集合
        Set<Long> exTypeSet = getExcludebomtype(entityName);

       //存在同步字段
        if (fieldMap == null || fieldMap.isEmpty()){
            // getSyncField never returns null, so in practice this exits when no config entry for
            // the business type has issync set.
            logger.info("no sync bomfield set");
            return;
        }
        //源的同步字段集合
        Set<String> fieldSet = fieldMap.keySet();
        //获取需要同步的字段
        String fieldStr = getSrcField(fieldSet);
        // For material manufacturing info, materialattr is read even when it is not mapped,
        // because createPrarams needs it to decide the entryisjumplevel flag.
        if("bd_materialmftinfo".equals(entityName) && !fieldSet.contains("materialattr")){
            fieldStr += ",materialattr";
        }
        //通过QueryServiceHelper的query方法查询需要同步的信息
        DynamicObjectCollection entityDataCol = QueryServiceHelper.query(entityName,fieldStr,new QFilter[]{filter,status,enable});
        //查询出的数据不为空时
        if (entityDataCol == null || entityDataCol.isEmpty()) {
            // Each row also carries createorg and masterid, which getSrcField always appends and
            // which form the matching key.
            return;
        }

        //获取BOM的字段属性
        DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");

        //头
        DataEntityPropertyCollection bomPro = newBom.getDynamicObjectType().getProperties();

        //分录
        DynamicObjectCollection bomEntryCol = newBom.getDynamicObjectCollection("entry");
        // The pdm_mftbom object is never saved; it exists only so its header and entry property
        // collections can show which mapped targets belong to which level.
        DataEntityPropertyCollection entryPro = bomEntryCol.getDynamicObjectType().getProperties();

        //根据目标同步字段放入集合
        Set<String> bomHeadFiled = getBomField(fieldMap, bomPro,entityName);
        // A target name present at both levels ends up in both sets and is written to both tables.
        Set<String> bomEntryFiled = getBomField(fieldMap, entryPro,entityName);

        //根据bom同步字段集合获取修改语句
        String headSql = getUpdateSql(bomHeadFiled,"t_pdm_mftbom", "fid",bomPro);
        // Header rows are matched by fid and entry rows by fentryid, and each parameter array ends
        // with that id.
        String entrySql = getUpdateSql(bomEntryFiled,"t_pdm_mftbomentry", "fentryid", entryPro);

        //获取需要出修改的BOM的key,id的对应关系
        Map<String,Set<Long>> bomHeadMap = getHeadBOM(entityDataCol, exTypeSet);
        // Header keys use the BOM's own material, while entry keys use the material on each entry
        // line, so one source record can update both the BOMs built for it and the BOMs that use
        // it.
        Map<String,Set<Long>> bomEntryMap = getEntryBOM(entityDataCol, exTypeSet);


        //头对应参数
        List<Object[]> headParamsList = getParams(entityDataCol,bomHeadMap, bomHeadFiled, fieldMap,entityName);

        //如果bom头拼接sql此时不为空并且修改集合不为空时执行
        if( headSql != null && !"".equals(headSql) && ! headParamsList.isEmpty()){
            // The same bomHeadFiled set drives both the SQL column order and the parameter order,
            // so the placeholders line up only while that set stays unchanged between the two
            // calls.
            DB.executeBatch(DBRoute.of("scm"), headSql, headParamsList );
        }


        //分录对应参数
        List<Object[]> entryParamsList = getParams(entityDataCol,bomEntryMap, bomEntryFiled, fieldMap,entityName);

        //如果bom分录拼接sql此时不为空并且修改集合不为空时执行
        if( entrySql != null && !"".equals(entrySql) && ! entryParamsList.isEmpty() ){
            DB.executeBatch(DBRoute.of("scm"), entrySql, entryParamsList );
        }
    }

    //获取排除类型集合
    private Set<Long> getExcludebomtype(String entityName){
        // Returns an empty set when the business type has no config record, which leaves the type
        // filter off the BOM queries.
        Set<Long> retSet = new HashSet<>(64);
        QFilter filter1 = new QFilter("businesstype","=",entityName);
        DynamicObject tmp = BusinessDataServiceHelper.loadSingle("fmm_bomsyncfieldconfig" , "id,excludebomtype,businesstype",new QFilter[]{filter1});
        //未配置同步信息时无排除类型
        if(tmp == null){
            return retSet;
        }
        // Each element is a link row of the multi-select field; its fbasedataid holds the excluded
        // BOM type, whose id is collected.
        MulBasedataDynamicObjectCollection excludebomtypeCol =  (MulBasedataDynamicObjectCollection) tmp.get("excludebomtype");
        for(int i=0;i<excludebomtypeCol.size();i++){
            //取出bomtype对象
            DynamicObject excludeObj = excludebomtypeCol.get(i);
            DynamicObject bomTypeObj = excludeObj.getDynamicObject("fbasedataid");
            long bomTypeId = bomTypeObj.getLong("id");
            retSet.add(bomTypeId);
        }
        return retSet;
    }

    /**
     * 获取参数集合,更新的数据的时候和更新数据类型要能对的上
     * @param dataCol
     * @param bomMap
     * @param fieldSet 需要同步的BOM字段名
     * @param fieldMap 同步字段映射【头/分录】
     * @return
     */
    private List<Object[]> getParams(DynamicObjectCollection dataCol, Map<String,Set<Long>> bomMap,Set<String> fieldSet, TreeMap<String,String> fieldMap,String entityNum){

        //所有数据检查
        if(dataCol == null || dataCol.isEmpty() || bomMap == null || bomMap.isEmpty() || fieldSet == null || fieldSet.isEmpty()){
            // An empty list makes the caller skip the batch update.
            return new ArrayList<>(1);
        }

        List<Object[]> updateList = new ArrayList<>(dataCol.size());

        for(int i=0;i<dataCol.size();i++){
            //取出object对象
            DynamicObject entityObj = dataCol.get(i);
            long createOrgId = entityObj.getLong("createorg");
            long matId = entityObj.getLong("masterid");
            // The key must be built the same way as in getHeadBOM and getEntryBOM, for example
            // createorg 100 and masterid 200 give "100-200".
            String dataKey = createOrgId + "-" + matId;

            //取出对应集合
            Set<Long> idSet = bomMap.get(dataKey);

            //如果集合不为空
            if(idSet == null || idSet.isEmpty()){
                // Source records with no matching BOM produce no update rows.
                continue;
            }
            //修改数据
            Object[] ObjectArray = createPrarams(entityObj,fieldSet, fieldMap,entityNum);

            //填写对应ID
            for(Long l :idSet){
                // One row is added per matched BOM id; if BOMs 7 and 9 match, two arrays are added
                // that are identical except for their last element.
                long pkId = l;
                //生成新数组
                Object[] newObjectArray = ObjectArray.clone();
                //尾部数据为id
                newObjectArray[newObjectArray.length -1] = pkId;
                updateList.add(newObjectArray);
            }
        }
        return updateList;
    }

    /**
     * 根据BOMField放入需要修改的字段
     * 更新字段的时候要和字段对应数据库中的数据类型对应上，如果更新字段可再字段后加？
     * @param entityObj
     * @param fieldSet
     * @param fieldMap
     * @return
     */
    private Object[] createPrarams(DynamicObject entityObj,Set<String> fieldSet, TreeMap<String,String> fieldMap ,String entityNum){

        //如果物料物料类型命中则更新
        boolean entryisjumplevel = false;
        // The flag is true only for material manufacturing info whose materialattr equals the
        // string 10020, and false otherwise.
        if("bd_materialmftinfo".equals(entityNum)){
            String matAttr = entityObj.getString("materialattr");
            if("10020".equals(matAttr)){
                entryisjumplevel = true;
            }
        }

        // k fills slots in the iteration order of fieldSet; the extra final slot is left for the
        // id that getParams writes.
        int k = 0;
        //初始化
        Object[] ObjectArray = new Object[fieldSet.size()+1];
        //全集合循环
        for(String field :fieldSet){
            //映射集合循环
            Set<Map.Entry<String, String>> entrySet = fieldMap.entrySet();
            for(Map.Entry<String, String> entry :entrySet){
                String srcField = entry.getKey();//源字段
                String tarField = entry.getValue();//目标字段

                // For material manufacturing info this takes over the entryisjumplevel column
                // before any mapping is checked, so a configured mapping to that field is ignored.
                if("entryisjumplevel".equals(field) && "bd_materialmftinfo".equals(entityNum)){
                    ObjectArray[k] = entryisjumplevel;
                    k++;
                    break;
                }

                //以bom为主循环
                if(field.equals(tarField)){
                    //取出字段值
                    Object fieldVal = entityObj.get(srcField);

                    //放入数组
                    ObjectArray[k] = fieldVal;
                    k++;
                    break;
                }
            }
        }
        return ObjectArray;
    }

    /**
     * 通过源字段确定BOM同步字段
     * @param fieldMap
     * @param properties
     * @return
     */
    private Set<String> getBomField(TreeMap<String,String> fieldMap, DataEntityPropertyCollection properties,String entityNum){
        //如果集合为空不执行
        if(fieldMap == null || fieldMap.isEmpty() || properties == null || properties.isEmpty()){
            return new HashSet<>(1);
        }

        // Only mapped targets that exist as properties of the given header or entry type are kept.
        Set<String> retSet = new HashSet<>(fieldMap.size());
        //取出map
        Set<Map.Entry<String, String>> entrySet = fieldMap.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            String field = entry.getValue();

            //判读bom字段中是否包括该字段
            if(properties.containsKey(field)){
                retSet.add(field);
            }
        }

        // entryisjumplevel is added for material manufacturing info even when no mapping names it,
        // provided that property exists at this level.
        if(properties.containsKey("entryisjumplevel") && "bd_materialmftinfo".equals(entityNum)){
            retSet.add("entryisjumplevel");
        }
        return retSet;
    }

    /**
     * 获取需要同步的字段
     * @param fieldSet
     * @return
     */
    private String getSrcField(Set<String> fieldSet){
        if(fieldSet == null || fieldSet.isEmpty()){
            return "";
        }
        // For fields {a,b} the result is "a,b,createorg ,masterid "; the trailing spaces pass into
        // the query field list unchanged.
        StringBuilder sb = new StringBuilder();
        for(String field :fieldSet){
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(field);
        }
        sb.append(",createorg ");
        sb.append(",masterid ");
        return sb.toString();
    }

    /**
     * 获取修改字段
     * @param fieldSet
     * @param tableName
     * @param condField
     * @return
     */
    private String getUpdateSql(Set<String> fieldSet,String tableName,String condField, DataEntityPropertyCollection properties) {
        if(fieldSet == null || fieldSet.isEmpty()){
            return "";
        }

        boolean isField = false;
        // For fields x and y with aliases fx and fy on t_pdm_mftbom this gives "update
        // t_pdm_mftbom set fx = ?,fy = ? where fid = ? ". The placeholders follow the set's
        // iteration order.
        StringBuilder sql = new StringBuilder("update ");
        sql.append(tableName);
        sql.append(" set ");
        for(String field :fieldSet){
            if(isField){
                sql.append(",");
            }
            // The getAlias value is used as the table column name. get does not return null here
            // because getBomField kept only names that containsKey found.
            IDataEntityProperty property  = properties.get(field);
            sql.append(property.getAlias());
            sql.append(" = ?");

            isField = true;
        }
        if(isField) {
            sql.append(" where ");
            sql.append(condField);
            sql.append(" = ? ");
            return sql.toString();
        }
        return "";
    }

    //获取分录需要修改的BOM的fentryid,key为createorg和value的id
    private Map<String,Set<Long>> getEntryBOM(DynamicObjectCollection entityDataCol,Set<Long> exTypeSet) {
        // Distinct creating organizations and materials are collected so that one query can cover
        // every source record.
        if (entityDataCol == null || entityDataCol.isEmpty()) {
            return new HashMap<>(1);
        }
        //属于组织的数据ID
        Set<Long> orgIdSet = new HashSet<>(entityDataCol.size());
        //物料ID
        Set<Long> matIdSet = new HashSet<>(entityDataCol.size());

        for(int i=0;i<entityDataCol.size();i++){
            //取出object对象
            DynamicObject entityObj = entityDataCol.get(i);
            //创建组织
            long createOrgId = entityObj.getLong("createorg");
            //物料
            long matId = entityObj.getLong("masterid");

            orgIdSet.add(createOrgId);
            matIdSet.add(matId);
        }

        //此时存在数据
        //排除非本组织使用
        QFilter filter1 = new QFilter("createorg","in", orgIdSet);
        QFilter filter2 = new QFilter("entry.entrymaterialid","in",matIdSet);
        // Filter3 limits the query to BOM types not in the exclusion set. The organization list
        // and the material list are independent, so rows may come back with org and material pairs
        // that no source record has; those keys simply find nothing in getParams.
        if(! exTypeSet.isEmpty()){
            QFilter filter3 = new QFilter("type","not in",exTypeSet);
            filter2.and(filter3);
        }

        Map<String,Set<Long>> retMap = new HashMap<>(entityDataCol.size());

        // The DataSet is closed by try-with-resources. Each row is one BOM entry, and entry ids
        // are grouped under the key formed by the organization and the entry material.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom","createorg,entry.id entryId,entry.entrymaterialid entryMatId",new QFilter[]{filter1,filter2},null)){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long orgId = row.getLong("createorg");
                long entryId = row.getLong("entryId");
                long entryMatId = row.getLong("entryMatId");

                String dataKey = orgId + "-" + entryMatId;

                Set<Long> entrySet = retMap.get(dataKey);
                // A BOM that lists the same material on several entries contributes several entry
                // ids to one key.
                if(entrySet == null){
                    entrySet = new HashSet<>(16);
                }
                entrySet.add(entryId);
                retMap.put(dataKey,entrySet);
            }
        }
        return retMap;
    }

    //获取BOM主表需要修改的BOM的fid,key为createorg和value的id
    private Map<String,Set<Long>> getHeadBOM(DynamicObjectCollection entityDataCol,Set<Long> exTypeSet) {
        if (entityDataCol == null || entityDataCol.isEmpty()) {
            return new HashMap<>(1);
        }
        //属于组织的数据ID
        Set<Long> orgIdSet = new HashSet<>(entityDataCol.size());
        //物料ID
        Set<Long> matIdSet = new HashSet<>(entityDataCol.size());

        for(int i=0;i<entityDataCol.size();i++){
            //取出object对象
            DynamicObject entityObj = entityDataCol.get(i);
            //创建组织
            long createOrgId = entityObj.getLong("createorg");
            //物料
            long matId = entityObj.getLong("masterid");

            orgIdSet.add(createOrgId);
            matIdSet.add(matId);
        }

        //此时存在数据
        //排除非本组织使用
        QFilter filter1 = new QFilter("createorg","in", orgIdSet);
        // Here the material condition applies to the BOM header's own material rather than to the
        // entry lines.
        QFilter filter2 = new QFilter("materialid","in",matIdSet);

        if(! exTypeSet.isEmpty()){
            QFilter filter3 = new QFilter("type","not in",exTypeSet);
            filter2.and(filter3);
        }

        Map<String,Set<Long>> retMap = new HashMap<>(entityDataCol.size());

        // Each row is one BOM header, and its id is grouped under the key formed by the
        // organization and the header material.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom","id,createorg,materialid",new QFilter[]{filter1,filter2},null)){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long orgId = row.getLong("createorg");
                long bomId = row.getLong("id");
                long matId = row.getLong("materialid");

                String dataKey = orgId + "-" + matId;

                Set<Long> entrySet = retMap.get(dataKey);
                if(entrySet == null){
                    entrySet = new HashSet<>(16);
                }
                entrySet.add(bomId);
                retMap.put(dataKey,entrySet);
            }
        }
        return retMap;
    }

    //获取同步字段信息,根据源获取同步字段信息
    private TreeMap<String,String> getSyncField(String entityName){
        // A TreeMap keeps source fields sorted, which fixes the order createPrarams uses when it
        // searches them.
        TreeMap<String,String> retMap = new TreeMap<>();
        QFilter filter1 = new QFilter("businesstype","=",entityName);
        QFilter filter2 = new QFilter("entryentity.issync","=","1");
        // Each returned row is one config entry line flagged issync; if the same source field
        // appears twice, the later bomfield replaces the earlier one.
        DynamicObjectCollection fieldConfigCol = QueryServiceHelper.query("fmm_bomsyncfieldconfig","entryentity.field field,entryentity.bomfield bomfield",new QFilter[]{filter1,filter2});
        for(int i=0;i<fieldConfigCol.size();i++){
            DynamicObject obj = fieldConfigCol.get(i);
            String field = obj.getString("field");
            String bomfield = obj.getString("bomfield");
            retMap.put(field,bomfield);
        }
        return retMap;
    }

}
