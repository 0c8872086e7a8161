// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.stub.BizService;
import kd.bos.stub.BomSearchService;
import kd.bos.stub.CostBomSyncService;
import kd.bos.stub.Receiver;

/** Calls a service of another cloud by cloud, app and service name; each name has a stand-in service. */
public class DispatchServiceHelper {
    private static final Map<String, BizService> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("macc/cad/syncCostBomService", new CostBomSyncService());
        SERVICES.put("macc/cad/syncCostRouterService", new Receiver());
        SERVICES.put("qmc/qcbd/ManufactureRouteSyncService", new Receiver());
        SERVICES.put("mmc/pdm/BOMSearchService", new BomSearchService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        BizService service = getService(cloudId, appId, serviceName);
        if (service == null) {
            throw new KDBizException(String.format("服务%s/%s/%s不存在。", cloudId, appId, serviceName));
        }
        return service.invoke(methodName, params);
    }

    /** The stand-in behind a service name, so that a run can read back what a receiver got. */
    public static BizService getService(String cloudId, String appId, String serviceName) {
        return SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
    }
}
