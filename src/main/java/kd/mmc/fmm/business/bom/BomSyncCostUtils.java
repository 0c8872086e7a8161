/*
 * Pushes audited manufacturing BOMs to a follow-up sync. BOMs are grouped by creating org, and
 * each group goes to BomAfterAuditSyncDataBusiness.syncData with a change-order number and the
 * space-joined BOM numbers of that org. Objects of any other entity type are skipped. When no
 * change-order number is passed, the first non-empty entryecnno found in the BOM entries is used
 * for every org.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

public class BomSyncCostUtils {
    public static void syncCost(DynamicObject[] objArray) {
        BomSyncCostUtils.syncCost(objArray, "");
    }

    public static void syncCost(DynamicObject[] objArray, String ecnBillNo) {
        // Null or empty input does nothing.
        if (objArray == null || objArray.length <= 0) {
            return;
        }

        Map<Long, List<Long>> orgMap = new HashMap<>(16);
        Map<Long, String> orgNumberMap = new HashMap<>(16);

        for (int i = 0; i < objArray.length; i++) {
            DynamicObject bomObj = objArray[i];
            if (!"pdm_mftbom".equals(bomObj.getDynamicObjectType().getName())) {
                continue;
            }

            // Every BOM needs a creating org, since its id is read directly.
            Long orgId = bomObj.getDynamicObject("createorg").getLong("id");
            List<Long> bomIdList = orgMap.get(orgId);
            if (bomIdList == null) {
                bomIdList = new ArrayList<Long>(16);
            }

            // The primary key must be a Long.
            bomIdList.add((Long)bomObj.getPkValue());
            String bomNumber = bomObj.getString("number");

            orgMap.put(orgId, bomIdList);
            String bomNumbers = orgNumberMap.get(orgId);
            if (bomNumbers == null) {
                bomNumbers = bomNumber;
            } else {
                // Numbers of one org are joined with a space, e.g. "B001 B002".
                bomNumbers = bomNumbers + " " + bomNumber;
            }
            orgNumberMap.put(orgId, bomNumbers);
        }

        // Resolved once, so all orgs share the same change-order number.
        ecnBillNo = getEcnBillNo(objArray, ecnBillNo);
        for (Map.Entry<Long, List<Long>> boms : orgMap.entrySet()) {
            Long orgId = boms.getKey();
            List<Long> bomIdList = boms.getValue();
            if (bomIdList == null || bomIdList.isEmpty()) {
                continue;
            }
            BomSyncCostUtils.syncCost(orgId, bomIdList, ecnBillNo, orgNumberMap.get(orgId));
        }
    }

    public static void syncCost(Long orgId, List<Long> bomIdList, String ecnBillNo, String bomNumbers) {
        BomAfterAuditSyncDataBusiness business = new BomAfterAuditSyncDataBusiness();
        business.syncData(orgId, bomIdList, ecnBillNo, bomNumbers);
    }

    /**
     * Single-BOM form; the BOM numbers text is passed as "".
     */
    public static void syncCost(Long orgId, Long bomId, String ecnBillNo) {
        List<Long> bomIdList = new ArrayList<Long>(16);
        bomIdList.add(bomId);
        BomSyncCostUtils.syncCost(orgId, bomIdList, ecnBillNo, "");
    }

    private static String getEcnBillNo(DynamicObject[] objArray, String ecnBillNo) {
        // Searched only when no number is given; scans BOMs and entries in array order, and if
        // none has one, the passed value is returned unchanged.
        if (StringUtils.isEmpty(ecnBillNo)) {
            for (int i = 0; i < objArray.length; i++) {
                DynamicObject bomObj = objArray[i];
                if (!"pdm_mftbom".equals(bomObj.getDynamicObjectType().getName())) {
                    continue;
                }
                DynamicObjectCollection coll = bomObj.getDynamicObjectCollection("entry");
                for (DynamicObject entry : coll) {
                    String entryecnno = entry.getString("entryecnno");
                    if (!StringUtils.isEmpty(entryecnno)) {
                        return entryecnno;
                    }
                }
            }
        }
        return ecnBillNo;
    }
}
