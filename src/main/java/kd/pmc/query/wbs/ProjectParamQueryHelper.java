/*
 * Looks up the bd_projectparam row that applies to a project's type, counting only rows with
 * status C and enable "1". Two methods fetch one row each: one reads the type from an already
 * loaded project, and the other first loads pmpd_project by id. The batch method collects a
 * project-to-type map, sends a single IN query for all the types, and then maps each project id to
 * the row for its type.
 */
package kd.pmc.query.wbs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ProjectParamQueryHelper {
    /**
     * 根据项目DynamicObject 查询项目规则
     * @param projectDyn
     * @param selectFields: 查询字段
     * @return 项目规则
     */
    public  static DynamicObject queryByProjectDyn(DynamicObject projectDyn,String selectFields){
        // projectDyn must be non-null and carry pjtype; a type of 0 is not rejected here, unlike
        // in queryProjParamByProjId.
        long type = projectDyn.getLong("pjtype.id");
        QFilter qFilter = new QFilter("projectkind", QCP.equals,type);
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        // queryOne returns one matching row, or null if none matches.
        DynamicObject paramDyn = QueryServiceHelper.queryOne("bd_projectparam", selectFields, new QFilter[]{qFilter});
        return paramDyn;
    }


    /**
     * 根据项目ID查询项目参数配置
     * @param projectId 项目ID
     * @param selectFields: 查询字段
     * @return 项目参数配置
     */
    public static DynamicObject queryProjParamByProjId(Long projectId,String selectFields){
        DynamicObject result=null;
        // Returns null when the project does not exist or its type is 0.
        DynamicObject projObj = QueryServiceHelper.queryOne("pmpd_project", "id,pjtype", new QFilter[]{new QFilter("id", QCP.equals,projectId)});
        if(projObj==null){
            return result;
        }
        long type = projObj.getLong("pjtype");
        if(type==0){
            return result;
        }
        QFilter qFilter = new QFilter("projectkind", QCP.equals,type);
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        return  QueryServiceHelper.queryOne("bd_projectparam", selectFields, new QFilter[]{qFilter});
    }




    /**
     * 根据项目DynamicObject批量查询项目参数配置
     * @param projectDyns 项目DynamicObject数组
     * @param selectFields 查询字段
     * @return 项目参数配置
     */
    public static Map<Long, DynamicObject> batchQueryByProjectDyn(DynamicObject[] projectDyns, String selectFields) {
        // A null or empty array returns an empty map without querying.
        if (projectDyns == null || projectDyns.length == 0) {
            return new HashMap<>(0);
        }
        // 提取 projectDyns 的 id 和 pjtype.id
        Map<Long, Long> projectIdToType = new HashMap<>(projectDyns.length);
        for (DynamicObject projectDyn : projectDyns) {
            if(projectDyn==null){
                continue;
            }
            Long projectId = projectDyn.getLong("id");
            Long projectTypeId =projectDyn.getLong("pjtype.id");
            // Projects whose type is 0 are left out, so they never appear in the result.
            if(projectTypeId==null||projectTypeId==0){
                continue;
            }
            // A repeated project id keeps the type from its last occurrence.
            projectIdToType.put(projectId, projectTypeId);
        }

        if (projectIdToType .isEmpty()) {
            return  new HashMap<>(0);
        }

        // 构造批量查询条件
        QFilter qFilter = new QFilter("projectkind", QCP.in, projectIdToType .values());
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));

        // 执行批量查询
        DynamicObjectCollection paramDyns = QueryServiceHelper.query("bd_projectparam", selectFields, new QFilter[]{qFilter});

        // 构建结果
        if(CollectionUtils.isNotEmpty(paramDyns)){
            // Indexed by projectkind; when several rows share a type, the first one returned wins,
            // e.g. rows A and B for type 7 keep A.
            Map<Long, DynamicObject> typeToParam = paramDyns.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(
                            paramDyn -> paramDyn.getLong("projectkind"),
                            paramDyn -> paramDyn,
                            (oldValue, newValue) -> oldValue, // 合并策略：保留旧值
                            LinkedHashMap::new // 保持顺序
                    ));
            Map<Long, DynamicObject> result = new LinkedHashMap<>(projectIdToType.size());
            // Projects whose type has no row are omitted, e.g. project 1 with type 7 and project 2
            // with type 9, with rows only for 7, gives {1: row}.
            projectIdToType.forEach((projectId, type) -> {
                if (typeToParam.containsKey(type)) {
                    result.put(projectId, typeToParam.get(type));
                }
            });
            return result;
        }else{
            // No matching param rows gives an empty map.
            return  new HashMap<>(0);
        }

    }


}
