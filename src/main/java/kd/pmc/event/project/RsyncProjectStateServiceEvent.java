/*
 * Copies each pmpd_project's execution state (prjstate) into prostatus on the bd_project record
 * with the same primary key, then saves. The ids come from the base class's handleEvent, which
 * must run first.
 */
package kd.pmc.event.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 项目同步基础项目状态业务事件
 */
public class RsyncProjectStateServiceEvent extends AbstractProjectServiceEvent {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        super.handleEvent(evt);

        List<DynamicObject> dataEntities = new ArrayList<>(8);
        Set<Long> projectIds = new HashSet<>(8);
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "in", ids);
        // Only id and prjstate are loaded. The second filter slot stays null.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "pmpd_project", "id,prjstate", qFilters);
        dynamicObjectMap.forEach((id, obj) -> dataEntities.add(obj));
        for (DynamicObject project : dataEntities) {
            Long id = (Long) project.getPkValue();
            projectIds.add(id);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_project");
        // bd_project is loaded with the pmpd_project ids, so the shared keys tie each record to
        // its source. A project with no bd_project row is simply not loaded.
        DynamicObject[] bdProjects = BusinessDataServiceHelper.load(projectIds.toArray(),
                mainEntityType);
        // 项目执行状态同步至标准项目状态
        if (bdProjects != null && bdProjects.length > 0) {
            for (DynamicObject bdProject : bdProjects) {
                // Looks up the source project by the bd_project id, relying on both records
                // sharing the same key.
                bdProject.set("prostatus", dynamicObjectMap.get(bdProject.getLong("id")).get("prjstate"));
            }
        }
        SaveServiceHelper.save(bdProjects);

        // Returns the event object, while the base class returns the event id.
        return evt;
    }
}
