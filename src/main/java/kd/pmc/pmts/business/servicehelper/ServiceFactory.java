/*
 * Looks up a service by its short name in a fixed table of implementation class names. It returns
 * the singleton instance that TypesContainer holds or registers for that class, and throws a
 * RuntimeException for any name not in the table.
 */
package kd.pmc.pmts.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Filled once in the static block with two entries; getService only reads it.
     */
    private static Map<String, String> serviceMap = new HashMap();

    static {
        serviceMap.put("ITaskCodeRuleService", "kd.pmc.pmts.business.task.TaskCodeRuleServiceImp");
        serviceMap.put("TaskSaveStageService", "kd.pmc.pmts.business.task.TaskSaveStageServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);

        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到%s对应的服务实现。", "ServiceFactory_0", "mmc-fmm-business", new Object[0]), serviceName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
