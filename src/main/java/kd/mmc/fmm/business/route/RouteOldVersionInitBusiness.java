/*
 * Migrates one creating organization's process routes from their old process-version reference to
 * a new type-B version record. It does this either during initialization or after the
 * route-version system parameter is switched on. Both paths load the org's routes with
 * getRouteData and map each old version's order sequence to a rule entry through
 * genVersionNameMap. They then reuse or create a version built by buildVersionNumber and
 * buildVersionData, and point the route at it in batches through saveDatas. Afterwards
 * clearNotExistsVersionRouteDatas resets references to missing versions, and a run summary with
 * elapsed time and an end tag is stored through RouteOldVsersionInitUtils.
 */
package kd.mmc.fmm.business.route;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * Holds no instance state; every method works on its arguments and the static routes and
 * constants, so one instance can serve several organizations in turn.
 */
public class RouteOldVersionInitBusiness {

	private static final Log logger = LogFactory.getLog(RouteOldVersionInitBusiness.class);
	/**
	 * 版本规则
	 */
	private static final String ENTITY_RULE = "bd_bomversionrule_new";
	/**
	 * 版本号
	 */
	private static final String ENTITY_NEWVERSION = "bd_bomversion_new";
	/**
	 * 工艺路线
	 */
	private static final String ENTITY_ROUTE = "pdm_route";
	private static final String KEY_ISOPENRTVERSION = "isopenrouteversion";

	/**
	 * Database route for the route table t_pdm_route: batch updates of frouteversionid and the raw
	 * SQL queries in checkRtIsMulVersion and getMaxVersionSeq run against it.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Database route for t_bd_bomversion, used only by the date-widening update in
	 * setRuleMaxMinDate.
	 */
	public static final DBRoute sysDBRoute = new DBRoute("sys");

	/**
	 * Flush threshold for saveDatas: a pending list is written once it holds more than this many
	 * items, so during the loops at most 901 rows go in one batch.
	 */
	public static final int BATCHSAVE = 900;

	public static final String UPDATERTSQL = " update t_pdm_route set frouteversionid = ? where fid = ?";
	public static final String UPDATEVERSIONDATESQL = " update t_bd_bomversion set feffectdate = ? ,finvaliddate = ? where fid = ?";

	/**
	 * Chooses the path from the operation key: isFromSysParamOpen selects execByOpenSystem,
	 * anything else the full initialization in execByInit; ruleid only matters on the latter.
	 */
	public String exec(Long orgId, String ruleid, String opKey) {
		boolean isFromSysParamOp = RouteOldVsersionInitUtils.isFromSysParamOpen(opKey);

		return isFromSysParamOp ? execByOpenSystem(orgId, ruleid) : execByInit(orgId, ruleid);
	}

	/**
	 * Runs when the route-version parameter is switched on for an org; if isRouteVsersion reports
	 * it off, no data is touched but the summary and end tag are still written. Routes with an old
	 * version are matched to the default type-B rule in a first pass; routes without one get a
	 * version from createAndGetRouteVersion in a second pass.
	 */
	public String execByOpenSystem(Long orgId, String ruleid) {
		long startTime = System.currentTimeMillis();
		StringBuilder initMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		if (ProcessRouteVersionUtils.isRouteVsersion(orgId)) {
			// 系统参数不为空，且为true
			try {

				// Uses the default rule for type B; the ruleid argument plays no part on this
				// path.
				DynamicObject versionRule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
				Map<String, DynamicObject> versionNameMap = genVersionNameMap(versionRule);
				// Plain query rows with the aliases of getQueryRouteFields; they are only read,
				// and the route table is changed by SQL or by separately loaded objects.
				DynamicObjectCollection routes = getRouteData(orgId);

				List<DynamicObject> newVersionList = new ArrayList<>(BATCHSAVE);
				List<Object[]> updateParamList = new ArrayList<>(BATCHSAVE);
				Set<Long> routeIdSet = new HashSet<>(routes.size());
				int newVersionDataSize = 0;
				int updateRtSize = 0;
				// Collects every version id bound to a route in this run, including ones that
				// already existed, and is handed to createAndGetRouteVersion in the second pass.
				Set<Long> unVersionIdSet = new HashSet<>(128);
				// Routes with no old version; they are loaded as full objects before the second
				// pass because that pass saves the route itself.
				Set<Long> nullOldVersionRtIds = new HashSet<>(128);
				// Versions created in this run, keyed by version number. A created version may
				// still sit unsaved in newVersionList, where getVersionData cannot find it;
				// without this cache, two routes yielding the same number would each create a
				// version.
				Map<String, DynamicObject> cacheMap = new HashMap<>(128);

				for (DynamicObject route : routes) {
					Long oldVersionId = route.getLong("versionid");
					// A zero version id means the route has no old version; such routes are left
					// to the second pass.
					if (oldVersionId != null && !oldVersionId.equals(Long.valueOf(0L))) {
						String routeNumber = route.getString("number");
						int oldVersionOrderSeq = route.getInt("orderseq");
						String versionname = route.getString("versionname");
						Long routeversion = route.getLong("routeversion");
						// A route that already has a new version is skipped and only reported, so
						// repeating the run does not rebind it.
						if (routeversion != null && !routeversion.equals(Long.valueOf(0L))) {
							unVersionIdSet.add(routeversion);

							initMsg.append(String.format(ResManager.loadKDString("工艺路线号“%1$s”已存在新版本号“%2$s”，本次不进行处理。",
									"RouteOldVersionInitBusiness_09", "mmc-fmm-business", new Object[0]), routeNumber,
									route.getString("routeversionname")));
						} else {
							DynamicObject ruleEntry = null;

							// The rule map is keyed by entry sequence as text, so an old version
							// with order sequence 3 matches the rule entry whose entryseq is 3.
							ruleEntry = versionNameMap.get(String.valueOf(oldVersionOrderSeq));
							if (ruleEntry == null) {
								initMsg.append(String.format(
										ResManager.loadKDString("工艺路线号“%1$s”的旧版本名称“%2$s”无法在版本规则“%3$s”中找到（顺序号“%4$s”无法匹配）。",
												"RouteOldVersionInitBusiness_01", "mmc-fmm-business", new Object[0]),
										routeNumber, versionname, versionRule.getString("number"), oldVersionOrderSeq));
							} else {
								String versionNumber = buildVersionNumber(ruleEntry, route, versionRule);
								// Looks in this run's cache first, then in the database; both
								// searches use the same number, built from material or group, rule
								// number and entry version.
								DynamicObject existsVersion = cacheMap.get(versionNumber);
								if (existsVersion == null) {
									existsVersion = getVersionData(ruleEntry, route, versionRule, orgId);
								}
								if (existsVersion == null) {
									DynamicObject newVersion = buildVersionData(ruleEntry, route, versionRule, orgId);
									Long newVersionId = newVersion.getLong("id");
									newVersionList.add(newVersion);
									updateParamList
											.add(new Object[] { newVersionId, Long.valueOf(route.getLong("id")) });
									newVersionDataSize++;
									unVersionIdSet.add(newVersionId);
									cacheMap.put(versionNumber, newVersion);
								} else {
									// The route reuses an existing version, whose validity is
									// widened to cover this route's old dates; missing dates fall
									// back to now and to the fixed maximum date.
									setRuleMaxMinDate(existsVersion, getValidDate(route.getDate("effectivedate")),
											getInValidDate(route.getDate("expirationdate")));
									updateParamList.add(new Object[] { Long.valueOf(existsVersion.getLong("id")),
											Long.valueOf(route.getLong("id")) });
									unVersionIdSet.add(existsVersion.getLong("id"));
								}
								// Flushes only when a list exceeds BATCHSAVE, so most iterations
								// just queue; the final call after the loop writes the rest.
								saveDatas(newVersionList, updateParamList, BATCHSAVE);
								routeIdSet.add(Long.valueOf(route.getLong("id")));
								updateRtSize++;
							}
						}
					} else {
						nullOldVersionRtIds.add(Long.valueOf(route.getLong("id")));
					}
				}
				// Threshold 0 writes whatever is still queued, including a last partial batch.
				saveDatas(newVersionList, updateParamList, 0);

				Map<Long, DynamicObject> routeMap = buildRouteDynamicObjectMap(nullOldVersionRtIds);
				List<DynamicObject> saveRouteList = new ArrayList<>(BATCHSAVE);
				// Second pass over the same query rows; it skips routes handled in the first pass
				// by their non-zero old version id.
				for (DynamicObject route : routes) {
					String routeNumber = route.getString("number");
					Long oldVersionId = route.getLong("versionid");
					if (oldVersionId != null && !oldVersionId.equals(Long.valueOf(0L))) {
						continue;
					}

					Long routeversion = route.getLong("routeversion");
					if (routeversion != null && !routeversion.equals(Long.valueOf(0L))) {
						unVersionIdSet.add(routeversion);

						initMsg.append(String.format(ResManager.loadKDString("工艺路线号“%1$s”已存在新版本号“%2$s”，本次不进行处理。",
								"RouteOldVersionInitBusiness_09", "mmc-fmm-business", new Object[0]), routeNumber,
								route.getString("routeversionname")));
						continue;
					}
					// Uses the loaded object, not the query row, since the route is saved as a
					// whole with its new version set.
					DynamicObject routeDy = routeMap.get(route.getLong("id"));
					DynamicObject newVersion = ProcessRouteVersionUtils.createAndGetRouteVersion(routeDy, true,
							unVersionIdSet);
					unVersionIdSet.add(newVersion.getLong("id"));
					routeDy.set("routeversion", newVersion);
					ProcessRouteVersionUtils.syncOldVersion(routeDy);
					saveRouteList.add(routeDy);
					newVersionDataSize++;
					// Here the pending list holds routes, not versions, and the update list is
					// null, so saveDatas saves route objects and runs no SQL.
					saveDatas(saveRouteList, null, BATCHSAVE);
					routeIdSet.add(Long.valueOf(route.getLong("id")));
					updateRtSize++;
				}
				saveDatas(saveRouteList, null, 0);
				// Only routes bound in this run are checked; any whose version id points at a
				// missing version record is reset to 0 and listed by number.
				String clearMsg = clearNotExistsVersionRouteDatas(routeIdSet);
				if (clearMsg != null && !clearMsg.equals("")) {
					initMsg.append(String.format(
							ResManager.loadKDString("以下工艺路线号“%1$s”的新版本在基础资料不存在，进行了清除。", "RouteOldVersionInitBusiness_02",
									"mmc-fmm-business", new Object[0]),
							new Object[] { clearMsg }));
				}
				initMsg.append(String.format(ResManager.loadKDString("生成新版本号数据量：%1$s 条，更新工艺路线数据量：%2$s条。",
						"RouteOldVersionInitBusiness_06", "mmc-fmm-business", new Object[0]),
						new Object[] { Integer.valueOf(newVersionDataSize), Integer.valueOf(updateRtSize) }));
			} catch (Exception e) {
				// The full stack trace goes into the stored run text, while only the exception
				// message goes into the returned string.
				logger.error(e);
				String msg = e.getMessage();
				initMsg.append(String.format(ResManager.loadKDString("发生错误：%1$s。", "RouteOldVersionInitBusiness_03",
						"mmc-fmm-business", new Object[0]), new Object[] {
								ExceptionUtils.getExceptionStackTraceMessage(e) }));
				errorMsg.append(
						String.format(ResManager.loadKDString("发生错误：%1$s。", "RouteOldVersionInitBusiness_03",
								"mmc-fmm-business", new Object[0]), new Object[] { msg }));
			}

		}

		// The summary is recorded even when the parameter was off or an exception occurred, under
		// a key that includes the timestamp from getCurrentDates, so each opening run gets its own
		// entry.
		long enddate = System.currentTimeMillis() - startTime;
		String costText = String.format(
				ResManager.loadKDString("耗时：%1$s 毫秒。", "RouteOldVersionInitBusiness_07", "mmc-fmm-business",
						new Object[0]),
				new Object[] { Long.valueOf(enddate) });
		String paramValueName = String.format(ResManager.loadKDString("组织：%1$s启用系统参数后执行数据情况",
				"RouteOldVersionInitBusiness_10", "mmc-fmm-business", new Object[0]),
				new Object[] { RouteOldVsersionInitUtils.getOrgName(orgId) });
		RouteOldVsersionInitUtils.setParamData(orgId, orgId + "_openSysParam_" + getCurrentDates(), paramValueName,
				costText, getSimpleMsgStr(initMsg), initMsg.toString());
		RouteOldVsersionInitUtils.addEndTag(orgId);

		// Empty unless an exception was caught.
		return errorMsg.toString();
	}

	/**
	 * Full initialization for an org. Without historical routes it only sets the route-version
	 * parameter to false. Otherwise the parameter is first reset to false, then set true only if
	 * checkRtIsMulVersion finds routes with several old versions. Only in that case are routes
	 * converted, using the rule from getRtVersionRule, which may be created or extended and then
	 * saved.
	 */
	public String execByInit(Long orgId, String ruleid) {
		long startTime = System.currentTimeMillis();

		boolean hasRtData = RouteOldVsersionInitUtils.isExistsHisRt(orgId, null);

		StringBuilder initMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();

		if (hasRtData) {
			try {
				boolean isRouteVersionSysParam = ProcessRouteVersionUtils.isRouteVsersion(orgId);

				// A previously true parameter is reset, so its final value depends only on the
				// data check below.
				if ((isRouteVersionSysParam)) {
					RouteOldVsersionInitUtils.setBizAppParamData(orgId, "isopenrouteversion", false);
					isRouteVersionSysParam = false;
				}
				if (!isRouteVersionSysParam) {
					isRouteVersionSysParam = checkRtIsMulVersion(orgId);
					if (isRouteVersionSysParam) {
						RouteOldVsersionInitUtils.setBizAppParamData(orgId, "isopenrouteversion", true);
						initMsg.append(ResManager.loadKDString("存在多版本的历史工艺路线数据，自动设置系统参为true。",
								"RouteOldVersionInitBusiness_05", "mmc-fmm-business", new Object[0]));
					}
				}

				if (isRouteVersionSysParam) {
					// A ruleid that is given and not "0" selects the rule by id; otherwise the
					// default rule number is used. Either way the rule is extended to the highest
					// process-version sequence and saved.
					DynamicObject versionRule = getRtVersionRule(orgId, true, ruleid);
					Map<String, DynamicObject> versionNameMap = genVersionNameMap(versionRule);
					DynamicObjectCollection routes = getRouteData(orgId);

					List<DynamicObject> newVersionList = new ArrayList<>(BATCHSAVE);
					List<Object[]> updateParamList = new ArrayList<>(BATCHSAVE);
					Set<Long> routeIdSet = new HashSet<>(routes.size());
					int newVersionDataSize = 0;
					int updateRtSize = 0;
					Map<String, DynamicObject> cacheMap = new HashMap<>(128);
					// Unlike the opening path, routes are not split by old version here and no
					// version id set is kept; every route without a new version goes through the
					// order-sequence lookup.
					for (DynamicObject route : routes) {
						String routeNumber = route.getString("number");
						int oldVersionOrderSeq = route.getInt("orderseq");
						String versionname = route.getString("versionname");
						Long routeversion = route.getLong("routeversion");
						if (routeversion != null && !routeversion.equals(Long.valueOf(0L))) {

							initMsg.append(String.format(ResManager.loadKDString("工艺路线号“%1$s”已存在新版本号“%2$s”，本次不进行处理。",
									"RouteOldVersionInitBusiness_09", "mmc-fmm-business", new Object[0]), routeNumber,
									route.getString("routeversionname")));
						} else {
							DynamicObject ruleEntry = null;
							ruleEntry = versionNameMap.get(String.valueOf(oldVersionOrderSeq));

							if (ruleEntry == null) {
								initMsg.append(String.format(
										ResManager.loadKDString("工艺路线号“%1$s”的旧版本名称“%2$s”无法在版本规则“%3$s”中找到（顺序号“%4$s”无法匹配）。",
												"RouteOldVersionInitBusiness_01", "mmc-fmm-business", new Object[0]),
										routeNumber, versionname, versionRule.getString("number"), oldVersionOrderSeq));
							} else {
								String versionNumber = buildVersionNumber(ruleEntry, route, versionRule);
								DynamicObject existsVersion = cacheMap.get(versionNumber);
								if (existsVersion == null) {
									existsVersion = getVersionData(ruleEntry, route, versionRule, orgId);
								}
								if (existsVersion == null) {
									DynamicObject newVersion = buildVersionData(ruleEntry, route, versionRule, orgId);
									Long newVersionId = newVersion.getLong("id");
									newVersionList.add(newVersion);
									updateParamList
											.add(new Object[] { newVersionId, Long.valueOf(route.getLong("id")) });
									newVersionDataSize++;
									cacheMap.put(versionNumber, newVersion);
								} else {
									setRuleMaxMinDate(existsVersion, getValidDate(route.getDate("effectivedate")),
											getInValidDate(route.getDate("expirationdate")));
									updateParamList.add(new Object[] { Long.valueOf(existsVersion.getLong("id")),
											Long.valueOf(route.getLong("id")) });
								}
								saveDatas(newVersionList, updateParamList, BATCHSAVE);
								routeIdSet.add(Long.valueOf(route.getLong("id")));
								updateRtSize++;
							}
						}
					}
					saveDatas(newVersionList, updateParamList, 0);
					String clearMsg = clearNotExistsVersionRouteDatas(routeIdSet);
					if (clearMsg != null && !clearMsg.equals("")) {
						initMsg.append(String.format(
								ResManager.loadKDString("以下工艺路线号“%1$s”的新版本在基础资料不存在，进行了清除。",
										"RouteOldVersionInitBusiness_02", "mmc-fmm-business", new Object[0]),
								new Object[] { clearMsg }));
					}
					initMsg.append(String.format(ResManager.loadKDString("生成新版本号数据量：%1$s 条，更新工艺路线数据量：%2$s条。",
							"RouteOldVersionInitBusiness_06", "mmc-fmm-business", new Object[0]),
							new Object[] { Integer.valueOf(newVersionDataSize), Integer.valueOf(updateRtSize) }));
					// Base-data filter caches for routes are cleared only after a conversion on
					// this path.
					clearRouteCache(orgId);
				}
			} catch (Exception e) {
				logger.error(e);
				String msg = e.getMessage();
				initMsg.append(String.format(ResManager.loadKDString("发生错误：%1$s。", "RouteOldVersionInitBusiness_03",
						"mmc-fmm-business", new Object[0]), new Object[] {
								ExceptionUtils.getExceptionStackTraceMessage(e) }));
				errorMsg.append(
						String.format(ResManager.loadKDString("发生错误：%1$s。", "RouteOldVersionInitBusiness_03",
								"mmc-fmm-business", new Object[0]), new Object[] { msg }));
			}
		} else {
			RouteOldVsersionInitUtils.setBizAppParamData(orgId, "isopenrouteversion", false);
			initMsg.append(ResManager.loadKDString("不存在历史工艺路线数据，不进行更新。", "RouteOldVersionInitBusiness_04",
					"mmc-fmm-business", new Object[0]));
		}

		// setEndInit runs on every outcome, including the no-history branch and a caught
		// exception.
		RouteOldVsersionInitUtils.setEndInit(orgId);
		long enddate = System.currentTimeMillis() - startTime;
		String costText = String.format(
				ResManager.loadKDString("耗时：%1$s 毫秒。", "RouteOldVersionInitBusiness_07", "mmc-fmm-business",
						new Object[0]),
				new Object[] { Long.valueOf(enddate) });
		String paramValueName = String.format(ResManager.loadKDString("组织：%1$s初始化情况",
				"RouteOldVersionInitBusiness_08", "mmc-fmm-business", new Object[0]),
				new Object[] { RouteOldVsersionInitUtils.getOrgName(orgId) });
		// Uses a fixed key per org, unlike the timestamped key of the opening path, so a repeated
		// initialization writes to the same key.
		RouteOldVsersionInitUtils.setParamData(orgId, orgId + "_initdesc", paramValueName, costText,
				getSimpleMsgStr(initMsg), initMsg.toString());
		RouteOldVsersionInitUtils.addEndTag(orgId);

		return errorMsg.toString();
	}

	/**
	 * Widens an existing version's validity so it covers both its current range and the given one;
	 * it never narrows it. Example: if the route begins a month before the version and ends inside
	 * it, only the begin moves earlier and the end is kept. Both the object and the
	 * t_bd_bomversion row are updated, so a cached version still waiting in newVersionList carries
	 * the change into its later save.
	 */
	public void setRuleMaxMinDate(DynamicObject existsVersion, Date beginDate, Date endDate) {
		Long versionId = existsVersion.getLong("id");
		Date versionBeginDate = existsVersion.getDate("effectdate");
		Date versionEndDate = existsVersion.getDate("invaliddate");

		Date newBeginDate = null;
		Date newEndDate = null;
		// A null argument leaves that bound unchanged.
		if ((beginDate != null) && (beginDate.before(versionBeginDate))) {
			newBeginDate = beginDate;
		}
		if ((endDate != null) && (endDate.after(versionEndDate))) {
			newEndDate = endDate;
		}
		// Nothing to widen, so no database write.
		if ((newBeginDate == null) && (newEndDate == null)) {
			return;
		}
		if (newBeginDate == null) {
			newBeginDate = versionBeginDate;
		}
		if (newEndDate == null) {
			newEndDate = versionEndDate;
		}
		existsVersion.set("effectdate", newBeginDate);
		existsVersion.set("invaliddate", newEndDate);
		DB.execute(sysDBRoute, " update t_bd_bomversion set feffectdate = ? ,finvaliddate = ? where fid = ?",
				new Object[] { newBeginDate, newEndDate, versionId });
	}

	/**
	 * Clears the cached route base-data filters for the org after routes were rebound.
	 */
	public void clearRouteCache(Long orgId) {
		refreshBaseDataCache("pdm_route", orgId);
	}

	/**
	 * The control cache key is the entity name followed directly by the org id, so pdm_route with
	 * org 100 gives pdm_route100; the base-data filter cache is cleared separately for the same
	 * pair.
	 */
	public void refreshBaseDataCache(String entityname, Long orgId) {
		String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		String key = entityname + orgId;
		BaseDataCtrlCacheMrg.clearCache(cacheType, key);

		BaseDataService baseDataService = new BaseDataService();
		baseDataService.clearBaseDataFilterCache(entityname, orgId);
	}

	/**
	 * Shortens the run text to its first 250 characters for the summary field; the full text is
	 * stored alongside it.
	 */
	private String getSimpleMsgStr(StringBuilder errorMsg) {
		if (errorMsg.length() > 250) {
			return errorMsg.substring(0, 250);
		}
		return errorMsg.toString();
	}

	/**
	 * Flushes each list only when its size is strictly greater than size: with BATCHSAVE a list of
	 * 900 waits and 901 is written, and with 0 any non-empty list is written. Versions are saved
	 * before the route updates in the same call. Each list is cleared after writing, so callers
	 * keep reusing it. A null list is skipped.
	 */
	private void saveDatas(List<DynamicObject> newVersionList, List<Object[]> updateParamList, int size) {
		if ((newVersionList != null) && (newVersionList.size() > size)) {
			SaveServiceHelper.save(newVersionList.toArray(new DynamicObject[newVersionList.size()]),
					OperateOption.create());
			newVersionList.clear();
		}
		if ((updateParamList != null) && (updateParamList.size() > size)) {
			DB.executeBatch(scmDBRoute, " update t_pdm_route set frouteversionid = ? where fid = ?", updateParamList);
			updateParamList.clear();
		}
	}

	/**
	 * Finds routes from the given set whose routeversion id is set but whose joined version number
	 * is null, meaning no version record matches. Their id is set back to 0 by one batch update.
	 * Returns the affected route numbers separated by spaces, or an empty string when there are
	 * none or the set is empty.
	 */
	private String clearNotExistsVersionRouteDatas(Set<Long> rtIdSet) {
		if ((rtIdSet == null) || (rtIdSet.isEmpty())) {
			return "";
		}

		List<Object[]> updateParamList = new ArrayList<>(64);
		StringBuilder msg = new StringBuilder();
		QFilter qfilter = new QFilter("id", "in", rtIdSet);
		qfilter.and(new QFilter("routeversion", ">", Long.valueOf(0L)));
		String selectFields = "id,number,routeversion,routeversion.number routeversionnumber";
		DataSet ds = QueryServiceHelper
				.queryDataSet(RouteOldVersionInitBusiness.class.getName() + "_rt04", "pdm_route", selectFields,
						new QFilter[] { qfilter }, "")
				.filter("routeversionnumber is null");
		// The data set is closed in finally; a close failure after an earlier error is attached to
		// it as suppressed, so the original error propagates.
		Throwable e = null;
		try {
			for (Row arow : ds) {
				msg.append(arow.getString("number")).append(" ");
				updateParamList.add(new Object[] { Long.valueOf(0L), arow.getLong("id") });
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {

						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}
		}

		if (!updateParamList.isEmpty()) {
			DB.executeBatch(scmDBRoute, " update t_pdm_route set frouteversionid = ? where fid = ?", updateParamList);
			return msg.toString();
		}
		return "";
	}

	/**
	 * Prefix for version numbers: the material number plus a hyphen, else the material group
	 * number plus a hyphen, else empty. Routes without either therefore get a number starting with
	 * the rule number.
	 */
	private String getNum(String materialNumber, String materialGroupNumber) {
		if ((materialNumber == null) || ("".equals(materialNumber))) {
			if ((materialGroupNumber == null) || ("".equals(materialGroupNumber))) {
				return "";
			}
			return materialGroupNumber + "-";
		}
		return materialNumber + "-";
	}

	/**
	 * Looks up an existing type-B version of the rule with the same number. Material takes
	 * precedence over material group in the filter; when neither is set, both must be 0. Returns
	 * only id and validity dates, and the first match if several exist.
	 */
	private DynamicObject getVersionData(DynamicObject ruleEntry, DynamicObject route, DynamicObject rule, Long orgId) {
		String number = buildVersionNumber(ruleEntry, route, rule);
		QFilter qfilter = new QFilter("type", "=", "B");
		qfilter.and(new QFilter("bomversionrule", "=", rule.getPkValue()));
		qfilter.and(new QFilter("number", "=", number));
		Long materialId = Long.valueOf(route.getLong("material"));
		Long materialgroup = Long.valueOf(route.getLong("materialgroup"));
		if ((materialId != null) && (!materialId.equals(Long.valueOf(0L)))) {
			qfilter.and(new QFilter("material", "=", materialId));
		} else if ((materialgroup != null) && (!materialgroup.equals(Long.valueOf(0L)))) {
			qfilter.and(new QFilter("materialgroup", "=", materialgroup));
		} else {
			qfilter.and(new QFilter("materialgroup", "=", Long.valueOf(0L)));
			qfilter.and(new QFilter("material", "=", Long.valueOf(0L)));
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id,effectdate,invaliddate",
				new QFilter[] { qfilter });
		return coll.isEmpty() ? null : coll.get(0);
	}

	/**
	 * Example: material number M01, rule number R1 and entry version V2.0 give M01-R1-route-V2.0;
	 * without material and group the result is R1-route-V2.0. The locale value of the entry
	 * version is used.
	 */
	private String buildVersionNumber(DynamicObject ruleEntry, DynamicObject route, DynamicObject rule) {
		String ruleNum = rule.getString("number");
		ILocaleString verName = ruleEntry.getLocaleString("version");
		String verNum = verName.getLocaleValue();
		String tag = "route";

		return getNum(route.getString("materialnumber"), route.getString("materialgroupnumber")) + ruleNum + "-" + tag
				+ "-" + verNum;
	}

	/**
	 * Builds but does not save a new version. The id is generated up front so routes can be
	 * pointed at it before the batch save, and it also serves as the master id. Validity comes
	 * from the old version's dates, with now for a missing start and the fixed maximum for a
	 * missing or later end.
	 */
	private DynamicObject buildVersionData(DynamicObject ruleEntry, DynamicObject route, DynamicObject rule, Long orgId) {
		String version = ruleEntry.getString("version");
		DynamicObject bomversion = ORM.create().newDynamicObject("bd_bomversion_new");
		Long newId = ORM.create().genLongId("bd_bomversion_new");
		String number = buildVersionNumber(ruleEntry, route, rule);
		bomversion.set("number", number);
		bomversion.set("id", newId);
		bomversion.set("masterid", newId);
		bomversion.set("name", version);
		bomversion.set("type", "B");
		bomversion.set("versionname", ruleEntry);
		bomversion.set("bomversionrule", rule);
		bomversion.set("material", Long.valueOf(route.getLong("material")));
		bomversion.set("materialgroup", Long.valueOf(route.getLong("materialgroup")));
		bomversion.set("createorg", orgId);
		bomversion.set("effectdate", getValidDate(route.getDate("effectivedate")));
		bomversion.set("invaliddate", getInValidDate(route.getDate("expirationdate")));
		bomversion.set("ctrlstrategy", "5");
		bomversion.set("enable", "1");
		bomversion.set("status", "C");
		bomversion.set("ecnbillno", "");
		bomversion.set("srcbillid", Long.valueOf(route.getLong("id")));

		return bomversion;
	}

	/**
	 * A missing start date becomes the current moment.
	 */
	public Date getValidDate(Date validdate) {
		return validdate == null ? new Date() : validdate;
	}

	/**
	 * Second-resolution timestamp used to make the opening-run summary key unique.
	 */
	public String getCurrentDates() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * Parses a constant far-future date on each call; a parse failure is rethrown as a business
	 * exception.
	 */
	public Date getMaxDate() {
		Date maxDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			maxDate = sdf.parse("2999-12-31");
		} catch (ParseException e) {
			ErrorCode ec = new ErrorCode("getMaxDate", e.getMessage());
			throw new KDBizException(ec, new Object[0]);
		}
		return maxDate;
	}

	/**
	 * Missing end dates and ones later than the maximum are both replaced by it, so every stored
	 * end is at most that date.
	 */
	public Date getInValidDate(Date invaliddate) {
		Date maxDate = getMaxDate();
		if ((invaliddate == null) || (invaliddate.after(maxDate))) {
			invaliddate = maxDate;
		}
		return invaliddate;
	}

	/**
	 * Reports whether any combination of process type, material and material group in the org has
	 * routes pointing at more than one distinct non-zero old version; top(1) means one such group
	 * is enough.
	 */
	public boolean checkRtIsMulVersion(Long orgId) {
		boolean isExists = false;
		StringBuilder sb = new StringBuilder();
		sb.append(" select ");
		sb.append(" a.fprocesstype, a.fmaterialid ,a.fmaterialgroupid ");
		sb.append(" from t_pdm_route a ");
		sb.append(" where a.fcreateorgid  = ? and fversionid <> 0 ");
		sb.append(" group by a.fprocesstype,a.fmaterialid,a.fmaterialgroupid ");
		sb.append(" having count(distinct a.fversionid) > 1 ");

		DataSet ds = DB.queryDataSet(RouteOldVersionInitBusiness.class.getName() + "_rt02", scmDBRoute, sb.toString(),
				new Object[] { orgId }).top(1);
		Throwable e = null;
		try {
			for (Row arow : ds) {
				isExists = true;
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}
		}
		return isExists;
	}

	/**
	 * Queries all routes created by the org as plain rows, with no status filter.
	 */
	public DynamicObjectCollection getRouteData(Long orgId) {
		QFilter qf = new QFilter("createorg", "=", orgId);
		return QueryServiceHelper.query("pdm_route", getQueryRouteFields(), new QFilter[] { qf });
	}

	/**
	 * The aliases here, such as versionid, orderseq, materialnumber and routeversionname, are the
	 * names the migration loops read, so renaming one breaks those lookups.
	 */
	public String getQueryRouteFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",version versionid");
		sb.append(",version.name versionname");
		sb.append(",version.effectivedate effectivedate");
		sb.append(",version.expirationdate expirationdate");
		sb.append(",version.orderseq orderseq");
		sb.append(",processtype");
		sb.append(",materialgroup");
		sb.append(",materialgroup.number materialgroupnumber");
		sb.append(",material");
		sb.append(",material.number materialnumber");
		sb.append(",routeversion");
		sb.append(",routeversion.name routeversionname");
		return sb.toString();
	}

	/**
	 * Loads the rule's entries through the bd_bomversionruleentry_f7 type by primary key and keys
	 * them by entryseq as text; an entry sharing its entryseq with an earlier one replaces it. A
	 * rule without entries gives an empty map, so every route is reported as unmatched.
	 */
	public Map<String, DynamicObject> genVersionNameMap(DynamicObject versionRule) {
		Map<String, DynamicObject> dataMap = new HashMap<>(16);
		DynamicObjectCollection coll = versionRule.getDynamicObjectCollection("entryentity");
		Set<Long> entryIdSet = (Set)
				coll.stream().map(p -> (Long) p.getPkValue()).collect(Collectors.toSet());
		if (!entryIdSet.isEmpty()) {
			DynamicObject f7Data = BusinessDataServiceHelper
					.newDynamicObject("bd_bomversionruleentry_f7");
			DynamicObject[] datas = BusinessDataServiceHelper.load(entryIdSet.toArray(), f7Data.getDynamicObjectType());
			for (DynamicObject ruleEntry : datas) {
				dataMap.put(ruleEntry.getString("entryseq"), ruleEntry);
			}

		}
		return dataMap;
	}

	/**
	 * Highest positive order sequence across all process versions, or 0 when there is none;
	 * getRtVersionRule uses it as the number of rule entries needed.
	 */
	public int getMaxVersionSeq() {
		int maxSeq = 0;
		String sql = "select max(forderseq) as fmaxseq from t_mpdm_processversion where forderseq > 0";
		DataSet ds = DB.queryDataSet(RouteOldVersionInitBusiness.class.getName() + "_maxseq", scmDBRoute, sql);
		Throwable e = null;
		try {
			for (Row arow : ds) {
				// max() yields null when no process version has a positive sequence
				Integer seq = arow.getInteger("fmaxseq");
				if (seq != null) {
					maxSeq = seq;
				}
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (ds != null) {
				if (e != null) {
					try {
						ds.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					ds.close();
				}
			}
		}
		return maxSeq;
	}

	/**
	 * Example: an existing rule with 3 entries and a maximum sequence of 5 gets V4.0 and V5.0 with
	 * seq 4 and 5, while a missing rule is built with V1.0 up to V5.0. Sequences are refreshed by
	 * updateProcessVersionSeq before the maximum is read. Saving replaces the object with the
	 * reloaded rule, so its entries carry the persisted ids that genVersionNameMap loads by.
	 */
	public DynamicObject getRtVersionRule(Long orgId, boolean isSave, String ruleid) {
		String ruleNumber = RouteOldVsersionInitUtils.getDefRuleNumber();
		QFilter qf = new QFilter("number", "=", ruleNumber);
		// A ruleid that is non-empty and not "0" must parse as a long, otherwise parseLong throws.
		if ((ruleid != null) && (!"".equals(ruleid)) && (!"0".equals(ruleid))) {
			qf = new QFilter("id", "=", Long.valueOf(Long.parseLong(ruleid)));
		}
		ProcessRouteVersionUtils.updateProcessVersionSeq();
		int maxVersionSeq = getMaxVersionSeq();
		DynamicObject versionRule = BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new",
				new QFilter[] { qf });
		if (versionRule == null) {
			versionRule = buildNewRule(orgId, ruleNumber);

			for (int i = 1; i <= maxVersionSeq; i++) {
				String versionName = "V" + i + ".0";
				DynamicObject ruleEntry = versionRule.getDynamicObjectCollection("entryentity").addNew();
				ruleEntry.set("version", versionName);
				ruleEntry.set("seq", Integer.valueOf(i));
			}

			if (isSave)
				versionRule = saveNewRule(versionRule);
		} else {
			DynamicObjectCollection coll = versionRule.getDynamicObjectCollection("entryentity");
			int size = coll.size();
			if (size < maxVersionSeq) {
				for (int i = size + 1; i <= maxVersionSeq; i++) {
					String versionName = "V" + i + ".0";
					DynamicObject ruleEntry = coll.addNew();
					ruleEntry.set("version", versionName);
					ruleEntry.set("seq", Integer.valueOf(i));
				}

				if (isSave)
					versionRule = saveNewRule(versionRule);
			}
		}
		return versionRule;
	}

	/**
	 * Runs the save operation rather than a plain save, so the entity's operation checks apply. On
	 * failure, all error or validation messages, or the overall message if there are none, are
	 * joined into one KDBizException. On success the rule is reloaded by the saved ids.
	 */
	private DynamicObject saveNewRule(DynamicObject newRule) {
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", "bd_bomversionrule_new",
				new DynamicObject[] { newRule }, getOperateOption());
		if (!operateResult.isSuccess()) {
			StringBuilder sb = new StringBuilder();
			for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()) {
				sb.append(info.getMessage()).append('\n');
			}
			if (sb.length() <= 0) {
				sb.append(operateResult.getMessage());
			}
			ErrorCode ec = new ErrorCode("save", sb.toString());
			throw new KDBizException(ec, new Object[0]);
		}
		List<Object> ids = operateResult.getSuccessPkIds();
		return BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new",
				new QFilter[] { new QFilter("id", "in", ids) });
	}

	/**
	 * Options for the rule save: warnings and interactive prompts are ignored, the batch size is
	 * 50 and logging is on.
	 */
	private OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();

		option.setVariableValue("ishasright", "true");

		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");

		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));

		return option;
	}

	/**
	 * Creates an unsaved type-B rule for routes, with status C, enabled, the default name from
	 * RouteOldVsersionInitUtils and the current user as creator; its entries are added by
	 * getRtVersionRule.
	 */
	private DynamicObject buildNewRule(Long orgId, String ruleNumber) {
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bd_bomversionrule_new");
		rule.set("number", ruleNumber);
		rule.set("name", RouteOldVsersionInitUtils.getDefRuleName());
		rule.set("createorg", orgId);
		rule.set("status", "C");
		rule.set("enable", "1");
		rule.set("ctrlstrategy", "5");
		rule.set("type", "B");
		rule.set("ischeckdate", Boolean.valueOf(false));
		rule.set("multype", ",B,");
		rule.set("isdefaultroute", Boolean.valueOf(true));
		rule.set("isdefault", Boolean.valueOf(false));
		rule.set("isdefaultprograme", Boolean.valueOf(false));
		rule.set("creator", RequestContext.get().getCurrUserId());
		rule.set("createtime", new Date());

		return rule;
	}

	/**
	 * Loads routes as full entity objects with the listed properties so they can be modified and
	 * saved; an empty id set returns an empty map without querying.
	 */
	private Map<Long, DynamicObject> buildRouteDynamicObjectMap(Set<Long> idSet) {
		Map<Long, DynamicObject> dataMap = new HashMap<>(128);
		if (!idSet.isEmpty()) {
			String selectProperties = "id,number,routeversion,version,createorg,material,material.number,materialgroup,materialgroup.number,processtype";
			DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", selectProperties,
					new QFilter[] { new QFilter("id", "in", idSet) });
			for (DynamicObject route : routes) {
				dataMap.put(Long.valueOf(route.getLong("id")), route);
			}
		}
		return dataMap;
	}
}
