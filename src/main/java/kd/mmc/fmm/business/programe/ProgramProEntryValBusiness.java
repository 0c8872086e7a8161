/*
 * Checks that every non-empty parent process number in a set of operation rows refers to a process
 * number present in the same rows, returning a localized message listing the offending row
 * sequence numbers, or an empty string when all are valid.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class ProgramProEntryValBusiness {

    /**
     * 上一级工序号是否有效
     */
    public String parentProNoVal(DynamicObjectCollection proEntryCol){
        // 有效时返回空
        String msg = "";
        if (proEntryCol == null || proEntryCol.isEmpty()){
            return msg;
        }
        StringBuilder retStr = new StringBuilder();

        // 一次获取全部的工序号
        Set<String> proNoSet =  getAllProNo(proEntryCol);

        // 检查工序上一级工序
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject entryObj = proEntryCol.get(i);
            String parentProNo = entryObj.getString("parentprocessno");
            String seq = entryObj.getString("seq");
            // Blank or null parents are accepted; for seq 1 with process 10, seq 2 with parent 10
            // and seq 3 with parent 40, only 3 is reported.
            if (!proNoSet.contains(parentProNo) && parentProNo != null && !"".equals(parentProNo)){
                if (retStr.length() > 0){
                    retStr.append(",");
                }
                retStr.append(seq);
            }
        }
        if (retStr.length() > 0){
            msg = String.format(ResManager.loadKDString("第“%1$s”行对应的上一级工序号不存在或者非工序行请修改。", "ProgramProEntryValBusiness_0", "mmc-fmm-business"), retStr);
        }
        return msg;
    }

    /**
     * 取得所有的工序号
     */
    private Set<String> getAllProNo(DynamicObjectCollection proEntryCol){
        if (proEntryCol == null || proEntryCol.isEmpty()) {
            return new HashSet<>(1);
        }
        // Duplicate process numbers collapse into a single entry.
        Set<String> retSet = new HashSet<>(proEntryCol.size());
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject entryObj = proEntryCol.get(i);
            String proNo = entryObj.getString("processno");
            retSet.add(proNo);
        }
        return retSet;
    }
}
