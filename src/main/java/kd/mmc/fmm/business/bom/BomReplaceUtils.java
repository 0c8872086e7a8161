/*
 * Static helpers for BOM material substitution. They read BOM entry rows with one shared field
 * list and group them under keys built by getBomKeys from BOM id, replace group and sometimes
 * replace plan id. They then match those groups against audited, enabled replace plans.
 * getValidBomEntryByReplaceId widens a selection to the main entries, and optionally the
 * substitute entries, of each selected group and plan; getBomReplacePlanMap and queryBomKeyGroup
 * rely on it for cancel-style operations. Caller-owned maps act as lookup caches and as output for
 * replace-group numbers, and checkReplacePlanData returns "" when a plan passes.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class BomReplaceUtils {
	/**
	 * Entity keys passed to every query and load call below.
	 */
	public static String ENTITY_BOM = "pdm_mftbom";
	public static String ENTITY_MATERIAL = "bd_material";
	public static String ENTITY_BOMENTRY = "pdm_mftbomentry";
	public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

	/**
	 * 查询BOM分录
	 * 
	 * @param bomId
	 * @param replacePlanId
	 * @param replaceGroup
	 * @return
	 */
	public static Map<String, Set<Long>> queryReplaceEntry(Long bomId, Long replacePlanId, String replaceGroup) {
		// Same field list as queryBomEntryById, so rows from both methods expose the same columns.
		String selectFields = getBomEntrySelectProperties();
		QFilter qfilter = new QFilter("bomid", "=", bomId);
		qfilter.and(new QFilter("entryreplaceplan", "=", replacePlanId));
		qfilter.and(new QFilter("entryreplacegroup", "=", replaceGroup));

		DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields, new QFilter[] { qfilter });
		Map<String, Set<Long>> replaceMap = new HashMap<String, Set<Long>>(16);
		for (DynamicObject bomentry : coll) {
			// The flag's string form becomes the map key; getValidBomEntryByReplaceId reads
			// "false" as main entries and "true" as substitute entries.
			String isReplace = bomentry.getString("entryisreplace");
			Long bomEntryId = bomentry.getLong("entryid");
			addMapSetData(replaceMap, isReplace, bomEntryId);
		}
		return replaceMap;

	}

	/**
	 * Covers every column the methods in this class read from entries, including entrytype and
	 * entryisjumplevel used as filters in getBomReplacePlanMap.
	 */
	private static String getBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("entryid ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entryreplaceplan");
		sb.append(",entryisreplace");
		sb.append(",entryreplacegroup");
		sb.append(",entrymaterialid");
		sb.append(",entryversion");
		sb.append(",entryqtynumerator");
		sb.append(",entryqtydenominator");
		sb.append(",bomid");
		sb.append(",entryisjumplevel");
		sb.append(",auxpropertyid");
		sb.append(",entrytype");
		sb.append(",entryseq");
		return sb.toString();
	}

	/**
	 * 获取替代公式配置参数
	 * 
	 * @return
	 */
	public static Map<String, Boolean> getRepConfigSet() {
		// Stays empty when no enabled config exists, so callers then get null for every key.
		Map<String, Boolean> retMap = new HashMap<String, Boolean>(16);
		QFilter filter = new QFilter("enable", "=", "1");
		String fields = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate";
		// Sorted by modifytime descending so that the single row read below is the most recently
		// modified enabled config.
		DataSet dataSet = QueryServiceHelper.queryDataSet(BomReplaceUtils.class.getName(), "mpdm_bomrepconfig", fields,
				new QFilter[] { filter }, "modifytime desc");
		try {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				boolean isNeedOrg = row.getBoolean("createorg");
				boolean isNeedMat = row.getBoolean("entrymaterial");
				boolean isNeedVer = row.getBoolean("entryver");
				boolean isNeedAuxp = row.getBoolean("auxproperties");
				boolean isNeedNum = row.getBoolean("numrate");
				boolean isCalculate = row.getBoolean("iscalculate");
				boolean isReduction = row.getBoolean("isreduction");
				retMap.put("isNeedOrg", isNeedOrg);
				retMap.put("isNeedMat", isNeedMat);
				retMap.put("isNeedVer", isNeedVer);
				retMap.put("isNeedAuxp", isNeedAuxp);
				retMap.put("isNeedNum", isNeedNum);
				retMap.put("isCalculate", isCalculate);
				retMap.put("isReduction", isReduction);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return retMap;
	}

	/**
	 * Each element must be a Long, because the cast fails for any other type; duplicates collapse
	 * in the set.
	 */
	public static Set<Long> convertObjToSet(Object[] pks) {
		Set<Long> bomentryIdSet = new HashSet<Long>(pks.length);
		for (Object pk : pks) {
			bomentryIdSet.add((Long) pk);
		}
		return bomentryIdSet;
	}

	public static boolean isNullLong(Long obj) {
		// Zero counts as unset as well as null, matching ids that are empty in the data.
		return obj == null || obj.equals(0l);
	}

	public static boolean isNullSet(Set obj) {
		return obj == null || obj.isEmpty();
	}

	/**
	 * 根据BOM分录ID查询相关的BOM单据体数据
	 * 
	 * @param bomentryIdSet
	 * @return
	 */
	public static DynamicObjectCollection queryBomEntryById(Set<Long> bomentryIdSet) {
		String selectFields = getBomEntrySelectProperties();
		QFilter qfilter = new QFilter("entryid", "in", bomentryIdSet);
		// Rows come ordered by BOM and then by entry sequence.
		return QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields, new QFilter[] { qfilter }, "bomid,entryseq");
	}

	/**
	 * 查询BOM编码
	 * 
	 * @param bomId
	 * @param bomCacheMap
	 * @return
	 */
	public static String getBomNumberFromCache(Long bomId, Map<Long, DynamicObject> bomCacheMap) {
		// A cache miss loads both number and enable, so a later getBomIsEnableFromCache call on
		// the same map reuses this object.
		DynamicObject bom = bomCacheMap.get(bomId);
		if (bom == null) {
			bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, ENTITY_BOM, "number,enable");
			bomCacheMap.put(bomId, bom);
		}
		return bom.getString("number");
	}

	public static boolean getBomIsEnableFromCache(Long bomId, Map<Long, DynamicObject> bomCacheMap) {
		DynamicObject bom = bomCacheMap.get(bomId);
		if (bom == null) {
			bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, ENTITY_BOM, "number,enable");
			bomCacheMap.put(bomId, bom);
		}
		// Enabled is stored as the string "1"; any other value reads as disabled.
		return "1".equals(bom.getString("enable"));
	}

	/**
	 * 查询物料编码
	 * 
	 * @param materialid
	 * @param cacheMap
	 * @return
	 */
	public static String getMaterialNumberFromCache(Long materialid, Map<Long, String> cacheMap) {
		// Null or 0 ids return "" without any lookup.
		if (materialid == null || materialid.equals(0l))
			return "";

		String materialNumber = cacheMap.get(materialid);
		// A cached empty number counts as a miss, so that material is loaded again.
		if (StringUtils.isEmpty(materialNumber)) {
			DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialid, ENTITY_MATERIAL,
					"number");
			materialNumber = material.getString("number");
			cacheMap.put(materialid, materialNumber);
		}
		return materialNumber;
	}

	/**
	 * 根据替代组ID查询对应的主BOM分录
	 * 
	 * @param repBomentryIdSet
	 * @param isAll
	 * @return
	 */
	public static Set<Long> getValidBomEntryByReplaceId(final Set<Long> repBomentryIdSet, boolean isAll) {
		// Each selected entry is turned into a key of BOM id, group and plan, and the key decides
		// whether its group is queried.
		DynamicObjectCollection coll = queryBomEntryById(repBomentryIdSet);
		Set<String> repeatSet = new HashSet<String>(16);
		Set<Long> mmBomentryIdSet = new HashSet<Long>(16);
		for (DynamicObject bomentry : coll) {
			Long replacePlanId = bomentry.getLong("entryreplaceplan");
			Long bomId = bomentry.getLong("bomid");
			String entryReplacegroup = bomentry.getString("entryreplacegroup");
			String bomIdKeys = getBomKeys(bomId, entryReplacegroup);
			// Appends the plan id, e.g. BOM 100, group "G1", plan 7 gives "100_G1_7", so the same
			// group under two plans is queried twice.
			bomIdKeys = getBomKeys(bomIdKeys, replacePlanId);
			// Only the first entry of each key triggers a query; later entries of the same group
			// add nothing new.
			if (repeatSet.add(bomIdKeys)) {
				Map<String, Set<Long>> replaceMap = BomReplaceUtils.queryReplaceEntry(bomId, replacePlanId,
						entryReplacegroup);
				Set<Long> validBomEntryIdSet = replaceMap.get("false");
				// Without main entries the group is skipped entirely, so its substitute entries
				// are not added even when isAll is true.
				if (isNullSet(validBomEntryIdSet)) {
					continue;
				}
				mmBomentryIdSet.addAll(validBomEntryIdSet);

				// 为全部时，替代料分录也一并加入
				if (isAll) {
					validBomEntryIdSet = replaceMap.get("true");
					if (isNullSet(validBomEntryIdSet)) {
						continue;
					}
					mmBomentryIdSet.addAll(validBomEntryIdSet);
				}
			}
		}
		return mmBomentryIdSet;
	}

	/**
	 * 根据BOMID和替代组拼接字符串
	 * 
	 * @param bomId
	 * @param replaceGroup
	 * @return
	 */
	public static String getBomKeys(Object bomId, Object replaceGroup) {
		// A null group yields "100_" for BOM 100, the same key as an empty-string group.
		return bomId + "_" + (replaceGroup == null ? "" : replaceGroup);
	}

	/**
	 * 设置map的set元素
	 * 
	 * @param map
	 * @param keys
	 * @param value
	 */
	private static void addMapSetData(Map<String, Set<Long>> map, String keys, Long value) {
		// Creates the set on the first use of a key and then adds to it in place.
		Set<Long> set = map.get(keys);
		if (set == null) {
			set = new HashSet<Long>(16);
		}
		set.add(value);
		map.put(keys, set);
	}

	/**
	 * 根据组织和物料查询已经审核生效的替代方案
	 * 
	 * @param orgId
	 * @param materialIdSet
	 * @return
	 */
	public static Set<Long> queryReplacePlanId(Long orgId, Set<Long> materialIdSet) {
		List<QFilter> qFilters = new ArrayList<QFilter>(16);
		// Matches on the material's master id, so materialIdSet must hold master ids.
		QFilter materialId = new QFilter("mainmaterentry.material.masterid", "in", materialIdSet);
		qFilters.add(materialId);

		// Limits plans to those the base-data rules make visible to orgId.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_REPLACEPLAN, orgId);
		qFilters.add(orgFilter);

		// Keeps plans whose status is "C" and whose enable is "1"; checkReplacePlanData applies
		// the same two tests.
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		qFilters.add(status);
		qFilters.add(enable);

		DynamicObjectCollection planCol = QueryServiceHelper.query(ENTITY_REPLACEPLAN, "id",
				qFilters.toArray(new QFilter[0]));
		Set<Long> set = new HashSet<Long>(16);
		for (int i = 0; i < planCol.size(); i++) {
			DynamicObject planObj = planCol.get(i);
			set.add(planObj.getLong("id"));
		}
		return set;
	}

	/**
	 * 解析String字符串，变成Set<Long>
	 * 
	 * @param str ["1","2","34"]
	 * @return
	 */
	public static Set<Long> ParseStringToLongSet(String str) {
		// Input like ["1","2","34"]: brackets are removed, the text is split on commas, and quotes
		// and surrounding blanks are stripped, giving {1, 2, 34}.
		if (StringUtils.isEmpty(str)) {
			return new HashSet<Long>(16);
		}

		str = str.replace("[", "");
		str = str.replace("]", "");
		String[] array = str.split(",");
		int size = array.length;
		Set<Long> set = new HashSet<Long>(size);
		for (int i = 0; i < size; i++) {
			String value = array[i];
			// Empty pieces, e.g. from a trailing comma, are skipped.
			if (StringUtils.isEmpty(value)) {
				continue;
			}

			value = value.trim().replace("\"", "");
			// A piece that is not a number throws NumberFormatException and the whole call fails.
			set.add(Long.parseLong(value));
		}
		return set;
	}

	/**
	 * 解析String字符串，变成Set<String>
	 * 
	 * @param str ["1","2","34"]
	 * @return
	 */
	public static Set<String> ParseStringToSet(String str) {
		if (StringUtils.isEmpty(str)) {
			return new HashSet<String>(16);
		}

		str = str.replace("[", "");
		str = str.replace("]", "");
		String[] array = str.split(",");
		int size = array.length;
		Set<String> set = new HashSet<String>(size);
		for (int i = 0; i < size; i++) {
			String value = array[i];
			if (StringUtils.isEmpty(value)) {
				continue;
			}

			// Same parsing as ParseStringToLongSet, keeping the values as text.
			set.add(value.trim().replace("\"", ""));
		}
		return set;
	}

	/**
	 * 获取替代或作废的BOM替代组
	 * 
	 * @param orgId 组织Id
	 * @param bomentryIdSet BOM分录ID
	 * @param isAdd true 替代，false 作废
	 * @return
	 */
	public static Map<String, Set<Long>> getBomReplacePlanMap(Long orgId, Set<Long> bomentryIdSet, boolean isAdd) {
		DynamicObjectCollection coll = null;
		// When cancelling, the selection is widened to the main entries of each selected group and
		// plan; when adding, the selected entries are used as they are.
		if (!isAdd) {
			Set<Long> mmBomEntryIdSet = getValidBomEntryByReplaceId(bomentryIdSet, false);
			coll = queryBomEntryById(mmBomEntryIdSet);
		} else {
			coll = queryBomEntryById(bomentryIdSet);
		}

		if (coll == null || coll.isEmpty()) {
			return new HashMap<String, Set<Long>>(16);
		}

		Map<String, Set<Long>> bomEntryMap = new HashMap<String, Set<Long>>(16);
		Map<String, Set<Long>> bomMaterialIdMap = new HashMap<String, Set<Long>>(16);
		for (DynamicObject bomentry : coll) {
			// Skips type "B" entries, jump-level entries and substitute entries, so only plain
			// main entries are grouped.
			if ("B".equalsIgnoreCase(bomentry.getString("entrytype")) || bomentry.getBoolean("entryisjumplevel")
					|| bomentry.getBoolean("entryisreplace"))
				continue;

			Long bomEntryId = bomentry.getLong("entryid");
			Long bomId = bomentry.getLong("bomid");
			String entryReplacegroup = bomentry.getString("entryreplacegroup");
			Long materialId = bomentry.getLong("entrymaterialid");
			// Key is BOM id plus group without plan, e.g. "100_G1", so all main entries of a group
			// are matched together.
			String bomIdKeys = getBomKeys(bomId, entryReplacegroup);
			addMapSetData(bomEntryMap, bomIdKeys, bomEntryId);
			addMapSetData(bomMaterialIdMap, bomIdKeys, materialId);
		}
		Map<String, Set<Long>> bomReplacePlanMap = new HashMap<String, Set<Long>>(16);
		ReplacePlanBusiness impl = new ReplacePlanBusiness();
		for (Map.Entry<String, Set<Long>> bomEntrys : bomEntryMap.entrySet()) {
			String bomIdKeys = bomEntrys.getKey();
			Set<Long> newBomEntryIdSet = bomEntrys.getValue();
			Set<Long> materialIdSet = bomMaterialIdMap.get(bomIdKeys);

			// 查询有效并且可用的替代方案
			Set<Long> replacePlanIdSet = queryReplacePlanId(orgId, materialIdSet);

			// 获取能对应上的替代组
			Set<Long> ppReplacePlanIdSet = new HashSet<Long>(16);
			if (!isNullSet(replacePlanIdSet)) {
				for (Long replacePlanId : replacePlanIdSet) {
					// A plan is kept only when ReplacePlanBusiness confirms it fits this group's
					// entry ids.
					if (impl.checkBomEntryIdMatch(replacePlanId, newBomEntryIdSet))
						ppReplacePlanIdSet.add(replacePlanId);
				}
			}
			// Groups with no fitting plan still appear, with an empty set.
			bomReplacePlanMap.put(bomIdKeys, ppReplacePlanIdSet);
		}
		return bomReplacePlanMap;
	}

	/**
	 * 操作后，获取BOM主键字符串对应的替代组
	 * 
	 * @param bomentryIdSet
	 * @param opKey
	 * @param replaceGroupMap
	 * @return
	 */
	public static Map<String, Set<Long>> queryBomKeyGroup(Set<Long> bomentryIdSet, String opKey,
			Map<String, String> replaceGroupMap) {
		DynamicObjectCollection coll = null;
		// Delete expands to main and substitute entries (isAll true), reset expands to main
		// entries only, and any other operation uses the selected entries directly.
		if ("btn_delreplace".equals(opKey) || "btn_resetreplace".equals(opKey)) {
			Set<Long> mmBomEntryIdSet = getValidBomEntryByReplaceId(bomentryIdSet, "btn_delreplace".equals(opKey));
			coll = queryBomEntryById(mmBomEntryIdSet);
		} else {
			coll = queryBomEntryById(bomentryIdSet);
		}

		if (coll == null || coll.isEmpty()) {
			return new HashMap<String, Set<Long>>(16);
		}

		Map<String, Set<Long>> bomEntryMap = new HashMap<String, Set<Long>>(16);
		for (DynamicObject bomentry : coll) {
			Long bomEntryId = bomentry.getLong("entryid");
			Long bomId = bomentry.getLong("bomid");
			String entryReplacegroup = bomentry.getString("entryreplacegroup");
			String bomIdKeys = getBomKeys(bomId, entryReplacegroup);
			addMapSetData(bomEntryMap, bomIdKeys, bomEntryId);

			// The first entry seen for a key fixes its group number in replaceGroupMap: an
			// existing group is reused, otherwise a new number is generated; values already in the
			// map are kept.
			String newReplaceGroupNo = replaceGroupMap.get(bomIdKeys);
			if (StringUtils.isEmpty(newReplaceGroupNo)) {
				if (StringUtils.isEmpty(entryReplacegroup)) {
					newReplaceGroupNo = genReplaceGroupNo(bomentry);
				} else
					newReplaceGroupNo = entryReplacegroup;
				replaceGroupMap.put(bomIdKeys, newReplaceGroupNo);
			}
		}
		return bomEntryMap;
	}

	// 生成替代组编号
	private static String genReplaceGroupNo(DynamicObject bomentry) {
		int seq = bomentry.getInt("entryseq");
		// A fresh long id joined to the entry sequence, e.g. id 123456 and seq 3 give "123456_3".
		return ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
	}

	public static Set<Long> getOptBomIdSet(Set<Long> bomIdSet) {
		Set<Long> optBomIdSet = new HashSet<Long>(16);
		// Keeps only the given BOMs whose option control, type config type and material config
		// property equal the listed codes.
		QFilter qfilter = new QFilter("id", "in", bomIdSet);
		qfilter.and(new QFilter("optioncontrol", "=", "A"));
		qfilter.and(new QFilter("type.configtype", "=", "A"));
		qfilter.and(new QFilter("materialid.configproperties", "=", "3"));

		DynamicObjectCollection coll = QueryServiceHelper.query(ENTITY_BOM, "id", new QFilter[] { qfilter });
		for (DynamicObject bom : coll) {
			optBomIdSet.add(bom.getLong("id"));
		}
		return optBomIdSet;
	}

	/**
	 * 获取替代方案查询字段
	 * 
	 * @return
	 */
	private static String getReplacePlanSelectProperties() {
		// Loads the plan header plus the material, auxiliary property and flag columns of both
		// entry collections that checkReplacePlanData inspects.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("number");
		sb.append(",").append("enable");
		sb.append(",").append("status");
		sb.append(",").append("createorg");
		sb.append(",").append("mainmaterentry").append(".").append("material");
		sb.append(",").append("mainmaterentry").append(".").append("isreplace");
		sb.append(",").append("repmaterentry").append(".").append("repmaterial");
		sb.append(",").append("repmaterentry").append(".").append("repauxpty");
		sb.append(",").append("repmaterentry").append(".").append("isrep");
		return sb.toString();
	}

	/**
	 * Runs the checks in order and returns the first failure as a localized message naming the id
	 * or plan number; "" means every check passed.
	 */
	public static String checkReplacePlanData(Long id) {
		// Existence is tested first so that a deleted id gives a message instead of an empty load.
		if (!QueryServiceHelper.exists("mpdm_replaceplan", id))
			return String.format(ResManager.loadKDString("替代方案ID“%1$s”已经被删除。", "BomReplaceUtils_01", "mmc-fmm-business", new Object[0]),
					id);

		// 替代方案数据
		DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(id,
				"mpdm_replaceplan", getReplacePlanSelectProperties());
		if (!"1".equals(replacePlan.getString("enable")))
			return String.format(ResManager.loadKDString("替代方案“%1$s”不可用，不允许进行替代操作。", "BomReplaceUtils_02",
					"mmc-fmm-business", new Object[0]), replacePlan.getString("number"));

		if (!"C".equals(replacePlan.getString("status")))
			return String.format(ResManager.loadKDString("替代方案“%1$s”不是已审核状态，不允许操作。", "BomReplaceUtils_03",
					"mmc-fmm-business", new Object[0]), replacePlan.getString("number"));

		// 检查物料替代勾选项
		DynamicObjectCollection coll1 = replacePlan.getDynamicObjectCollection("mainmaterentry");
		if (coll1 == null || coll1.isEmpty())
			return String.format(ResManager.loadKDString("替代方案“%1$s”没有设置主物料分录数据。", "BomReplaceUtils_04",
					"mmc-fmm-business", new Object[0]), replacePlan.getString("number"));

		DynamicObjectCollection coll2 = replacePlan.getDynamicObjectCollection("repmaterentry");
		if (coll2 == null || coll2.isEmpty())
			return String.format(ResManager.loadKDString("替代方案“%1$s”没有设置替代物料分录数据。", "BomReplaceUtils_05",
					"mmc-fmm-business", new Object[0]), replacePlan.getString("number"));

		boolean hasReplace = false;
		// At least one main material entry must carry the isreplace flag.
		for (int i = 0; i < coll1.size(); i++) {
			if (coll1.get(i).getBoolean("isreplace"))
				hasReplace = true;
		}

		if (!hasReplace)
			return String
					.format(ResManager.loadKDString("替代方案“%1$s”的主物料分录中没有设置“替代主料”勾选项。", "BomReplaceUtils_06",
							"mmc-fmm-business", new Object[0]), replacePlan.getString("number"));

		hasReplace = false;
		// At least one substitute material entry must carry the isrep flag.
		for (int i = 0; i < coll2.size(); i++) {
			if (coll2.get(i).getBoolean("isrep"))
				hasReplace = true;
		}

		if (!hasReplace)
			return String.format(
					ResManager.loadKDString("替代方案“%1$s”的替代物料分录中没有设置“替代主料”勾选项。", "BomReplaceUtils_07",
							"mmc-fmm-business", new Object[0]),
					replacePlan.getString("number"));
		return "";
	}
}
