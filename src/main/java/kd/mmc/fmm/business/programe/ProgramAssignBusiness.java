/*
 * Supports a form that assigns process quantities in batches and stages, and that cancels such
 * assignments. getSelectEntry collects the selected process row and the selected group rows,
 * together with any stage rows recorded in the page cache, into a JSON payload that it returns to
 * the parent view. setChildGroupChecked keeps the group grid's selection in step with child group
 * rows when a jump-level parent is checked or unchecked. It stores the selection under a per-user
 * key in the page cache so that the next call can tell which row changed. The remaining helpers
 * convert between index arrays, comma-separated strings, sets and JSON objects.
 */
package kd.mmc.fmm.business.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;

/**
 *
 * @description 工序分批分次分配业务类
 *
 *
 */
public class ProgramAssignBusiness {

  /**
   * 获取选择的单据体行
   */
  public boolean getSelectEntry(IFormView fv, IDataModel dm, String opType) {

    // 工艺路线数据
    JSONObject proData = new JSONObject();

    // 执行分配时需要工艺路线的数据
    if ("pro_assign".equals(opType)) {
      // Process data is gathered only for pro_assign; for other operations proData stays an empty
      // object in the payload.
      EntryGrid proGrid = fv.getControl("entryentity");
      DynamicObjectCollection proCol = dm.getEntryEntity("entryentity");
      int[] proRows = proGrid.getSelectRows();
      if (proRows.length == 0) {
        fv.showTipNotification(ResManager
            .loadKDString("请选择工序。", "ProgramAssignBusiness_0", "mmc-fmm-business", new Object[0]));
        return false;

      }
      // Each selected row overwrites the same keys, so with several rows selected only the last
      // row's values remain.
      for (int index : proRows) {
        DynamicObject entryObj = proCol.get(index);
        DynamicObject prostatge = entryObj.getDynamicObject("prostatge");
        String proNo = entryObj.getString("processno");
        // 基础资料主键
        long prostatgeId = prostatge == null ? 0 : prostatge.getLong("id");
        proData.put("prostatgeId", prostatgeId);
        proData.put("processno", proNo);
        proData.put("isstage", entryObj.getBoolean("isstage"));
        proData.put("id", entryObj.getLong("id"));
        proData.put("prostatgedesc", entryObj.getString("prostatgedesc"));
      }
    }

    // 获取选中行的父节点
    EntryGrid groupGrid = fv.getControl("groupentity");
    // 父节点选中行
    int[] groupRows = groupGrid.getSelectRows();
    // Row indexes become strings so they can be matched against the string index built from each
    // group row's seq.
    Set<String> checkedRowSet = arrayToSet(groupRows);

    // 父节点实体
    DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");

    // 先转为对象
    JSONArray dataArray = getGroupAndStage(fv, groupCol, checkedRowSet, opType);

    // 返回的数据
    if (dataArray != null && dataArray.size() > 0) {
      // The parent view receives proData and dataArray, and true tells the caller the dialog
      // produced data.
      JSONObject dataObj = new JSONObject();
      dataObj.put("proData", proData);
      dataObj.put("dataArray", dataArray);
      fv.returnDataToParent(dataObj);
      return true;
    } else {
      fv.showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。",
          "ProgramAssignBusiness_2", "mmc-fmm-business", new Object[0]));
      return false;
    }

  }

  /**
   * 获取选中的父节点的数据和子节点的数据
   */
  private JSONArray getGroupAndStage(IFormView fv, DynamicObjectCollection groupCol,
      Set<String> checkedRowSet, String opType) {

    // An empty array is returned for a missing collection, so the caller shows its tip rather than
    // returning data.
    JSONArray dataArray = new JSONArray();

    // 没有数据直接返回空
    if (groupCol == null || groupCol.isEmpty()) {
      return dataArray;
    }

    // 遍历数据，然后进行相应的操作 目前这里暂时分批和分次是数据都要获取
    // 这里选中的数据要特殊处理，会选中其子节点（分次分批的）
    for (int i = 0; i < groupCol.size(); i++) {
      DynamicObject entryObj = groupCol.get(i);
      int groupseq = entryObj.getInt("groupseq");

      String entryId = entryObj.getString("id");

      // 行号转为行索引
      int entrySeq = entryObj.getInt("seq");
      // seq is 1-based, while grid indexes are 0-based; a row with seq 3 is compared as index "2".
      String indexStr = String.valueOf(entrySeq - 1);
      // The page cache is read as a map from group entry id to a comma-separated list of selected
      // stage row indexes.
      Map<String, String> stageMap = fv.getPageCache().getAll();

      // 选择的分段数据
      String selectStageSeq = stageMap.get(entryId);

      // 父节点行或者子节点行被选中了就执行
      if (!checkedRowSet.contains(indexStr)
          && (selectStageSeq == null || "".equals(selectStageSeq))) {
        continue;
      }

      // 其他数据
      // 父节点数据
      BigDecimal qtynumerator = BigDecimal.ZERO;
      // 取消分配时要显示的是现存量分子
      if ("pro_unassign".equals(opType)) {
        // pro_unassign sends cancernum; any other operation sends qtynumerator.
        qtynumerator = entryObj.getBigDecimal("cancernum");
      } else {
        qtynumerator = entryObj.getBigDecimal("qtynumerator");
      }

      boolean entryisjumplevel = entryObj.getBoolean("entryisjumplevel");
      String groupId = entryObj.getString("groupid");
      BigDecimal assignfixscrap = entryObj.getBigDecimal("assignfixscrap");

      // 父节点没有被选中子节点数据无用
      if (!checkedRowSet.contains(indexStr)) {
        qtynumerator = BigDecimal.ZERO;
        assignfixscrap = BigDecimal.ZERO;
      }

      // 分次或者分批的实体
      DynamicObjectCollection stageEntryCol = entryObj
          .getDynamicObjectCollection("stageentity");

      // 分次分批实体
      JSONArray stageArray = getSelectStageEntry(stageEntryCol, selectStageSeq, opType);

      //返回数据
      JSONObject data = new JSONObject();
      // Each element carries the group's seq, quantity, jump flag, scrap, group id and its
      // selected stage rows.
      data.put("groupseq", groupseq);
      data.put("qtynumerator", qtynumerator);
      data.put("entryisjumplevel", entryisjumplevel);
      data.put("assignfixscrap", assignfixscrap);
      data.put("groupId", groupId);
      data.put("stageEntry", stageArray);
      dataArray.add(data);
    }

    return dataArray;
  }

  /**
   * 选择的分次和分批的实体
   */
  private JSONArray getSelectStageEntry(DynamicObjectCollection stageEntryCol,
      String selectStageSeq, String opType) {
    JSONArray retArray = new JSONArray();

    // 没有数据直接返回空
    if (stageEntryCol == null || stageEntryCol.isEmpty() || selectStageSeq == null
        || "".equals(selectStageSeq)) {
      return retArray;
    }

    // Each index must exist in the stage collection, or get throws; an empty segment in the cached
    // string becomes index 0.
    int[] stageIndexArray = stringToArray(selectStageSeq);
    for (int index : stageIndexArray) {
      DynamicObject stageEntry = stageEntryCol.get(index);

      //分配和撤销时显示的数据不一样
      BigDecimal assignQty = null;
      BigDecimal assignFixRate = null;

      // 执行分配时
      if ("pro_assign".equals(opType)) {
        assignQty = stageEntry.getBigDecimal("assignqty");
        assignFixRate = stageEntry.getBigDecimal("assginfixscrap");
      } else {
        assignQty = stageEntry.getBigDecimal("unassignqty");
        assignFixRate = stageEntry.getBigDecimal("unassginfixscrap");
      }

      // 行ID
      long stageEntryId = stageEntry.getLong("id");

      JSONObject obj = new JSONObject();
      obj.put("assignQty", assignQty);
      obj.put("assignFixRate", assignFixRate);
      obj.put("stageEntryId", stageEntryId);

      retArray.add(obj);
    }

    return retArray;
  }

  /**
   * 获取分配的实体
   */
  public JSONArray getAssignStageEntry(DynamicObjectCollection stageEntryCol) {
    // Unlike getSelectStageEntry, this method takes every stage row and reads the pre-assign
    // fields.
    JSONArray retArray = new JSONArray();

    // 没有数据直接返回空
    if (stageEntryCol == null || stageEntryCol.isEmpty()) {
      return retArray;
    }

    for (DynamicObject stageEntry : stageEntryCol) {

      BigDecimal assignQty = stageEntry.getBigDecimal("preassignqtynum");
      BigDecimal assignFixRate = stageEntry.getBigDecimal("preassginstagefixscrap");

      // 行ID
      long stageEntryId = stageEntry.getLong("id");
      JSONObject obj = new JSONObject();
      obj.put("assignQty", assignQty);
      obj.put("assignFixRate", assignFixRate);
      obj.put("stageEntryId", stageEntryId);
      retArray.add(obj);
    }

    return retArray;
  }

  /**
   * 获取选择的父节点的子节点选择状态
   */
  public void setChildGroupChecked(EntryGrid entryGrid, long userId, int index, IFormView fv,
      IDataModel dm) {
    ProgramBusiness business = new ProgramBusiness();
    // 分组实体

    DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");

    // 获取选中的父节点的行和之前选中的父节点的行，如果存在同时选中二行的情况，勾选子节点逻辑
    Set<Integer> oldList = getOldCheckedRow(userId, fv);
    Set<Integer> newList = getNewCheckedRow(entryGrid);

    // 当前操作的行
    int currentIndex = -1;
    // 取消了一行 或者选中了一行
    if (oldList.size() != 1 && newList.size() != 1) {
      for (int oldIndex : oldList) {
        if (!newList.contains(oldIndex)) {
          currentIndex = oldIndex;
        }
      }
    }

    // 最后映射到grid节点的行
    if (currentIndex == -1) {

      // 全选中和全不选中的情况
      // 跳过
      if (index == -1) {
        // An index of -1 stands for select-all or clear-all, so only the cache is refreshed.
        putCheckDataToCatch(newList, userId, fv);
        return;
      }

      // 非跳站的父级不处理
      DynamicObject entryObj = groupEntryCol.get(index);
      boolean isJump = entryObj.getBoolean("entryisjumplevel");
      if (!isJump) {
        putCheckDataToCatch(newList, userId, fv);
        return;
      }

      // The child group id seeds ProgramBusiness.getJumpChildGroupindex, whose returned row
      // indexes are added to the selection.
      String childGroupId = entryObj.getString("cgroupid");

      // 现在这里直接沿着父节点往下找，直到找到跳站的父节点，找到子节点返回，多级子节点也直接返回
      Set<String> groupEntryIdSet = new HashSet<>(groupEntryCol.size());
      groupEntryIdSet.add(childGroupId);
      Set<Integer> indexSet = new HashSet<>();

      indexSet = business.getJumpChildGroupindex(groupEntryCol, groupEntryIdSet, indexSet);
      // 子级的行也加入选中
      newList.addAll(indexSet);
      Integer[] retArray = newList.toArray(new Integer[newList.size()]);
      int[] indexArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
      // currentIndex is still -1 in this branch when it is passed to selectRows.
      entryGrid.selectRows(indexArray, currentIndex);
    } else {

      // In this branch the parent was unchecked, so the child rows found for it are removed from
      // the selection instead of added.
      DynamicObject entryObj = groupEntryCol.get(currentIndex);
      boolean isJump = entryObj.getBoolean("entryisjumplevel");
      if (!isJump) {
        putCheckDataToCatch(newList, userId, fv);
        return;
      }

      String childGroupId = entryObj.getString("cgroupid");

      // 现在这里直接沿着父节点往下找，直到找到跳站的父节点，找到子节点返回，多级子节点也直接返回
      Set<String> groupEntryIdSet = new HashSet<>(groupEntryCol.size());
      groupEntryIdSet.add(childGroupId);
      Set<Integer> indexSet = new HashSet<>();

      indexSet = business.getJumpChildGroupindex(groupEntryCol, groupEntryIdSet, indexSet);
      // 子级节点也跟随父级点选的行
      newList.removeAll(indexSet);
      Integer[] retArray = newList.toArray(new Integer[newList.size()]);
      int[] indexArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
      entryGrid.selectRows(indexArray, currentIndex);
    }

    // 选中的行从新设置到缓存中
    putCheckDataToCatch(newList, userId, fv);
  }

  /***
   *
   * @description: 获取之前选中的row的行索引
   */
  private Set<Integer> getOldCheckedRow(long userId, IFormView fv) {

    // The key is per user: user id 1001 gives "1001groupEntrycheckedRow", so different users on
    // the same page cache keep separate selections.
    String dataKey = userId + "groupEntrycheckedRow";

    // 先从缓存中获取已选择的行
    IPageCache cache = fv.getPageCache();
    String checkedRowCatch = cache.get(dataKey);

    if (checkedRowCatch == null || "".equals(checkedRowCatch)) {
      return new HashSet<>(1);
    }

    // The string is parsed in the format written by putCheckDataToCatch; a non-numeric segment
    // makes parseInt throw.
    String[] checkedArray = checkedRowCatch.split(",");
    Set<Integer> checkedRowCatchList = new HashSet<>(checkedArray.length);
    for (int i = 0; i < checkedArray.length; i++) {
      String index = checkedArray[i];
      checkedRowCatchList.add(Integer.parseInt(index));
    }
    return checkedRowCatchList;
  }

  /***
   *
   * @description: 获取当前选中的row的行索引
   */
  private Set<Integer> getNewCheckedRow(EntryGrid entryGrid) {

    int[] checkedRows = entryGrid.getSelectRows();
    Set<Integer> checkedRowList = new HashSet<>(checkedRows.length);
    for (int i = 0; i < checkedRows.length; i++) {
      int rowIndex = checkedRows[i];
      checkedRowList.add(rowIndex);
    }
    return checkedRowList;
  }

  /**
   * Writes the selection as a comma-separated string, so {1,4} becomes "1,4" in HashSet order. An
   * empty set writes "", which getOldCheckedRow reads back as an empty set.
   */
  private void putCheckDataToCatch(Set<Integer> newList, long userId, IFormView fv) {
    // 选中的行，重新设置到缓存中
    IPageCache cache = fv.getPageCache();
    StringBuilder checkedIndexStr = new StringBuilder();
    for (int rowIndex : newList) {

      if (checkedIndexStr.length() > 0) {
        checkedIndexStr.append(",");
      }

      checkedIndexStr.append(rowIndex);
    }
    String dataKey = userId + "groupEntrycheckedRow";
    cache.put(dataKey, checkedIndexStr.toString());
  }

  /**
   * int类型转字符串，逗号隔开
   */
  public String intArrayToString(int[] array) {

    // A null or empty array gives ""; {2,5} gives "2,5".
    if (array == null || array.length <= 0) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(array[i]);
    }
    return sb.toString();
  }

  /**
   * String.split drops trailing empty segments, so "1,2," gives [1,2]. An inner empty segment
   * keeps its slot as 0, so "1,,3" gives [1,0,3]. A space in a segment makes parseInt throw.
   */
  public int[] stringToArray(String indexArrayStr) {
    if (indexArrayStr == null || "".equals(indexArrayStr)) {
      return new int[0];
    }
    String[] indexArray = indexArrayStr.split(",");
    int[] retArray = new int[indexArray.length];
    for (int i = 0; i < indexArray.length; i++) {
      String obj = indexArray[i];
      if (obj == null || "".equals(obj)) {
        continue;
      }
      retArray[i] = Integer.parseInt(obj);
    }
    return retArray;
  }

  /**
   * Duplicate indexes collapse, so {3,3,5} gives {"3","5"}; null or empty input gives an empty
   * set.
   */
  public Set<String> arrayToSet(int[] array) {
    if (array == null || array.length <= 0) {
      return new HashSet<>(1);
    }
    Set<String> retSet = new HashSet<>(array.length);
    for (int i = 0; i < array.length; i++) {
      String obj = String.valueOf(array[i]);
      if (obj == null || "".equals(obj)) {
        continue;
      }
      retSet.add(obj);
    }
    return retSet;
  }

  /**
   * map对象转JSONObject对象
   */
  public JSONObject mapToJSONObject(Map<String, String> map) {
    // A null map gives an empty JSONObject; otherwise every entry is copied with its key and value
    // unchanged.
    if (map == null) {
      return new JSONObject();
    }
    JSONObject retObj = new JSONObject();
    Set<Map.Entry<String, String>> entrySet = map.entrySet();
    for (Map.Entry<String, String> entry : entrySet) {
      String dataKey = entry.getKey();
      String datavAL = entry.getValue();
      retObj.put(dataKey, datavAL);
    }
    return retObj;
  }
}
