package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeding for the project-plan tests (PRJ-4..14): stored objects from name/value pairs. */
public class PlanSeed {

    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The stored objects, as a list or Gantt hands its selection over. */
    public static DynamicObjectCollection selection(String entity, DynamicObject... objs) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            rows.add(load(obj.getPkValue(), entity));
        }
        return rows;
    }
}
