/*
 * Sends manufacturing BOMs, by id, to a cost-BOM sync service on a background thread and records
 * each attempt. syncData queues runSync on the thread pool with the caller's request context.
 * runSync checks the organisation's PDM parameter, builds a JSON payload of the BOM ids and calls
 * the macc/cad syncCostBomService. It then writes one pdm_costbomsynclog row, status "0" on
 * success or "1" with the stack trace on failure. The log row names the BOMs by number, falling
 * back to the id list, and is tagged pdm_eco when a change bill number is given.
 */
package kd.mmc.fmm.business.bom;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.PDMAPPArgLoadUtil;

public class BomAfterAuditSyncDataBusiness
{
    private static final Log log = LogFactory.getLog(BomAfterAuditSyncDataBusiness.class);

    public void syncData(Long orgId, List<Long> bomIdList, String ecnBillNo)
    {
        // Passes an empty number string so that runSync looks the numbers up itself.
        syncData(orgId, bomIdList, ecnBillNo, "");
    }
    
    public void syncData(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers)
    {
        // The tag is built from the list's text, so calls with the same ids in the same order
        // share a tag, e.g. [101, 102] gives MMC-BomAfterAuditSyncDataBusiness-ids-[101, 102].
        String tagId = String.format("MMC-BomAfterAuditSyncDataBusiness-ids-%s", bomIdList);
        ThreadPools.executeOnceIncludeRequestContext(tagId, new Runnable()
        {

            @Override
            public void run()
            {
                runSync(orgId, bomIdList, ecnBillNo, bomNumbers);
            }

        });
    }

    private void runSync(Long orgId, List<Long> bomIdList, String ecnBillNo, String srcbomNumbers)
    {
        // 同步开关：PDM APP参数
        if(!PDMAPPArgLoadUtil.isSyncCostBom(orgId))
        {
            // When the switch is off nothing is sent and no log row is written.
            return ;
        }
        
        JSONObject params = new JSONObject();
        // The payload's entity stays pdm_mftbom even for change bills; only the log's module field
        // switches to pdm_eco.
        params.put("entity", "pdm_mftbom");
        params.put("bomIds", bomIdList);
        String bomNumbers = srcbomNumbers;
        if(StringUtils.isEmpty(bomNumbers))
        {
            bomNumbers = getBomNumbers(bomIdList);
        }
        String entity = "pdm_mftbom";
        if(!StringUtils.isEmpty(ecnBillNo))
        {
            entity = "pdm_eco";
        }
        if(StringUtils.isEmpty(bomNumbers))
        {
            // Last fallback when no numbers were passed in and the query found none, e.g. the text
            // "[101, 102]".
            bomNumbers = bomIdList.toString();
        }
        try
        {
            DispatchServiceHelper.invokeBizService("macc", "cad", "syncCostBomService", "syncCostBom",
                    new Object[]{params.toJSONString()});
            // Logged only after the service call returns without throwing; any exception goes to
            // the failure log instead and is not rethrown.
            addlog("0", entity, "", bomNumbers, ecnBillNo);
        }
        catch(Exception ex)
        {
            String msg = String.format(ResManager.loadKDString("成本BOM同步失败：%s", "BomAfterAuditSyncDataBusiness_1",
                    "mmc-fmm-business", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex));
            addlog("1", entity, msg, bomNumbers, ecnBillNo);
        }
    }
    
    /**
     *获取BOM编码 
     */
    private String getBomNumbers(List<Long> bomIds)
    {
        // Reads only the number column of the BOMs whose id is in the list.
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "number",
                new QFilter[]{new QFilter("id", "in", bomIds)});
        StringBuilder sb = new StringBuilder();
        for(DynamicObject bom : coll)
        {
            sb.append(bom.getString("number")).append(" ");
        }
        int size = sb.length();
        if(size > 0)
        {
            // Drops the trailing space, so numbers A1 and B2 give "A1 B2"; when no rows are found
            // the result is an empty string.
            return sb.toString().substring(0, size - 1);
        }
        return "";
    }
    
    private void addlog(String status, String entity, String msg, String billNos, String ecoBillNo)
    {
        // Errors while saving are written to the logger and swallowed, so a failed log save never
        // ends the sync thread with an exception.
        try
        {
            ORM orm = ORM.create();
            DynamicObject logObj = orm.newDynamicObject("pdm_costbomsynclog");
            logObj.set("status", status);
            logObj.set("moduler", entity);
            logObj.set("reason", msg);
            // number holds the change bill number, while billno holds the space-separated BOM
            // numbers.
            logObj.set("number", ecoBillNo);
            logObj.set("billno", billNos);
            logObj.set("creator", getCurrentUserId());
            logObj.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{logObj});
            
        }
        catch(Exception e)
        {
            log.error("成本BOM同步失败："+e.getMessage());
            log.error(e);
        }
    }

    private Long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
