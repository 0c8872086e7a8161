package kd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds data through the stand-in: field/value pairs; a value given as Object[][] is the rows of the entry of that name. */
public final class SeedData {
    private SeedData() {
    }

    /**
     * fieldValues alternate field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name. Only the top object is saved, and entry
     * rows are saved with it.
     */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void fill(DynamicObject obj, Object[] fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            // Each inner array holds one row's own name/value pairs. Values inside it are filled
            // by the same rule, so rows may carry their own entries.
            if (fieldValues[i + 1] instanceof Object[][]) {
                for (Object[] row : (Object[][]) fieldValues[i + 1]) {
                    fill(obj.getDynamicObjectCollection((String) fieldValues[i]).addNew(), row);
                }
            } else {
                obj.set((String) fieldValues[i], fieldValues[i + 1]);
            }
        }
    }
}
