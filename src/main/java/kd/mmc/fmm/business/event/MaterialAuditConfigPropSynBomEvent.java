/*
 * Responds to material audit and save events by copying each material's configuration properties
 * into the BOM entry rows that use that material. It reads the bd_material rows for the event's
 * keys and the pdm_mftbom entries that reference those materials. It compares the two values with
 * isDiffString and collects a parameter triple for each entry whose value differs. These triples
 * drive two JDBC batch updates on t_pdm_mftbomentry over the scm route: the first targets each
 * entry by id and material, and the second targets every entry row of that material. Other
 * operations pass through unchanged.
 */
package kd.mmc.fmm.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 物料审核事件 - 同步配置属性到bom内
 */
public class MaterialAuditConfigPropSynBomEvent implements IEventServicePlugin {

  /**
   * Parameters are bound in the order value, entry id, material id, which matches the order of the
   * triples built in handleEvent.
   */
  private static String SQL =
      "update t_pdm_mftbomentry set fconfigproperties = ? where fentryid=? and fentrymatid = ?";

  @Override
  public Object handleEvent(KDBizEvent kdBizEvent) {
    EntityEvent evt = (EntityEvent) kdBizEvent;
    List<String> businessKeys = evt.getBusinesskeys();
    // 审核或保存事件
    if ("audit".equals(evt.getOperation())
        || "save".equals(evt.getOperation())) {
      // NumberUtils.toLong turns a key that cannot be parsed into 0, so such a key does not throw.
      List<Long> ids = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toList());

      DataSet matIDDataSet = null;
      DataSet bomDataSet = null;
      List<Object[]> updateSQL = new ArrayList<>(8);
      try {
        // 1. 获取审核的物料信息并放入map
        QFilter matQFilter = new QFilter("id", "in", ids);
        matIDDataSet =
            QueryServiceHelper.queryDataSet(
                getClass().getName(),
                "bd_material",
                "id,configproperties",
                new QFilter[] {matQFilter},
                null);

        // 2. 查询符合条件的BOM单 entry.id, 配置属性, 控制维度 - 重复物料的配置属性都相互影响
        QFilter materialQFilter =
            new QFilter(
                "entry.entrymaterialid", "in", ids);
        bomDataSet =
            QueryServiceHelper.queryDataSet(
                getClass().getName(),
                "pdm_mftbom",
                "entry.id entryid,entry.configproperties configproperties,"
                    + "entry.entrymaterialid"
                    + " entrymaterialid",
                new QFilter[] {materialQFilter},
                null);

        // The map is keyed by material id and filled before the BOM loop, because each BOM row
        // looks up its material here.
        Map<Long, String> matInfoMap = new HashMap<>(ids.size());
        for (Row row : matIDDataSet) {
          matInfoMap.put(row.getLong("id"), row.getString("configproperties"));
        }

        for (Row row : bomDataSet) {
          Long entryid = row.getLong("entryid");
          String entryConfProp = row.getString("configproperties");
          Long entryMatPK = row.getLong("entrymaterialid");
          // If a material row is not found, matConfProp is null, so any entry that holds a value
          // is set to null.
          String matConfProp = matInfoMap.get(entryMatPK);

          if (isDiffString(matConfProp, entryConfProp)) {
            updateSQL.add(new Object[] {matConfProp, entryid, entryMatPK});
          }
        }
      } finally {
        if (bomDataSet != null) {
          bomDataSet.close();
        }
        if (matIDDataSet != null) {
          matIDDataSet.close();
        }
      }

      // 3. 执行SQL
      if (!updateSQL.isEmpty()) {
        DBRoute dbRoute = DBRoute.of("scm");
        DB.executeBatch(dbRoute, SQL, updateSQL);
      }

      // This statement sets the value on every entry row of the material, including rows that
      // already matched; its parameters keep elements 0 and 2 of each triple (value and material
      // id).
      String sql =
          String.format(
              "update %s set %s = ? where fentrymatid = ?",
              "t_pdm_mftbomentry", "fconfigproperties");

      if (!updateSQL.isEmpty()) {
        DBRoute dbRoute = DBRoute.of("scm");
        DB.executeBatch(dbRoute, sql, updateSQL.stream().map(p -> new Object[] {p[0], p[2]}).collect(Collectors.toList()));
      }
    }
    // The business keys are returned for every operation, including those that are neither audit
    // nor save.
    return businessKeys;
  }

  /**
   * 判断两个String是否不同 空和空视为相同
   */
  public boolean isDiffString(String s1, String s2) {
    // Two nulls count as equal, but null against an empty string counts as different; for example,
    // (null, "") returns true, so an entry holding "" is overwritten with null.
    if (s1 == null && s2 == null) {
      return false;
    }
    if (s1 == null || s2 == null) {
      return true;
    }
    return !s1.equals(s2);
  }
}
