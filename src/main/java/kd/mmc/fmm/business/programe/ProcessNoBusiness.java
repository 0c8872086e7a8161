/*
 * Checks the rows of an entry collection for a duplicate process number whose validity period
 * overlaps another row's period. Rows are grouped by process number in a map. Each new row is
 * compared only with the earlier rows of its group. The first conflict stops the scan and yields a
 * localized message naming both row numbers and the process number; otherwise an empty string is
 * returned.
 */
package kd.mmc.fmm.business.programe;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 *
 * @description 处理工序号业务
 *
 *
 */
public class ProcessNoBusiness {

  /**
   * 判断重复工序号处理
   */
  public String proNoRepeatVal(DynamicObjectCollection entryCol) {

    // An empty result means no conflict was found; callers get the same value for a null or empty
    // collection.
    String errroMsg = "";

    // 数据为空就不判断了
    if (entryCol == null || entryCol.isEmpty()) {
      return errroMsg;
    }
    // 单据体数据
    Map<String, Set<DynamicObject>> proNoMap = new HashMap<>(entryCol.size());

    for (int i = 0; i < entryCol.size(); i++) {
      DynamicObject entryObj = entryCol.get(i);
      String entryProNo1 = entryObj.getString("processno");

      Date validate1 = entryObj.getDate("validate");
      Date inValidate1 = entryObj.getDate("invalidate");

      int seq = entryObj.getInt("seq");
      Set<DynamicObject> proEntryObjSet = proNoMap.get(entryProNo1);
      if (proEntryObjSet == null) {
        // A new set is stored in the map only after the row passes the check, so a group never
        // holds a conflicting row.
        proEntryObjSet = new HashSet<>(entryCol.size());
      }

      // 先判断是否当前map中的set是否存在重复的工序号
      int index2 = -1;

      for (DynamicObject proEntryObj : proEntryObjSet) {
        String entryProNo2 = proEntryObj.getString("processno");
        Date validate2 = proEntryObj.getDate("validate");
        Date inValidate2 = proEntryObj.getDate("invalidate");

        // 校验有效期重叠并且工序号一样
        if (entryProNo1 != null && entryProNo1.equals(entryProNo2)) {
          // Every row needs both dates, or this line throws a NullPointerException. Because after
          // and before are strict, periods that only touch do not overlap: days 1–10 and 10–20
          // pass, while 1–10 and 1–20 conflict through the second clause. The last clause catches
          // identical periods.
          if (( validate1.after(validate2) && validate1.before(inValidate2) )
                  || ( inValidate1.after(validate2) && inValidate1.before(inValidate2) )
                  || ( validate2.after(validate1) && validate2.before(inValidate1) )
                  || ( inValidate2.after(validate1) && inValidate2.before(inValidate1) )
                  || ( validate1.equals(validate2) && inValidate1.equals(inValidate2) )) {
            // The earlier row's seq is kept, so it appears as the first row number in the message.
            index2 = proEntryObj.getInt("seq");
            break;
          }
        }
      }
      // 存在重复的工序号
      if (index2 != -1) {
        // The format arguments are the earlier row's seq, the current row's seq and the process
        // number.
        errroMsg = String
            .format(
                ResManager
                    .loadKDString(
                        "第\"%1$s\"行与第\"%2$s\"行出现重复工序号\"%3$s\"，请修改。",
                        "ProcessNoBusiness_0", "mmc-fmm-business",
                        new Object[0]),
                index2, seq, entryProNo1);
        break;
      } else {

        proEntryObjSet.add(entryObj);
        proNoMap.put(entryProNo1, proEntryObjSet);
      }
    }

    return errroMsg;
  }
}
