// Stand-in for the PDM cloud's BOMSearchService (mmc/pdm), written from this project's callers.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * bomExpandForMulType: expands the audited, enabled pdm_mftbom of the org, material, version and auxiliary property
 * of the first parameter into one row per component valid on the search date, component quantity scaled by the
 * requested number; the rows go to the "mmc-fmm-bomsearch" cache under a new data key.
 */
public class BomSearchService implements BizService {
    private static final String FIELDS = "entry.id entry_Id,entry.entrymaterialid entrymaterialId,"
        + "entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
        + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate";

    /**
     * The method name is ignored here: every call runs the BOM expansion, whereas the platform's
     * service dispatch calls the method that is named.
     */
    @Override
    public Object invoke(String method, Object[] args) {
        JSONObject param = JSONArray.parseArray((String) args[0]).getJSONObject(0);
        QFilter filter = new QFilter("createorg", "=", param.getLongValue("org"));
        filter.and(new QFilter("materialid", "=", param.getLongValue("materialid")));
        filter.and(new QFilter("version", "=", param.getLongValue("version")));
        filter.and(new QFilter("auxproperty", "=", param.getLongValue("auxproperty")));
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        if (param.getLongValue("expandConfig") != 0L) {
            filter.and(new QFilter("type", "in", QueryServiceHelper.query("mpdm_bomexpandconfig",
                "entryentity.bomtype bomtype", new QFilter[] {new QFilter("id", "=", param.getLong("expandConfig"))})
                .stream().map(r -> r.getLong("bomtype")).toArray()));
        }
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter[] {filter});
        Date date = param.getDate("searchDate") == null ? new Date() : param.getDate("searchDate");
        BigDecimal num = param.getBigDecimal("num") == null ? BigDecimal.ONE : param.getBigDecimal("num");
        JSONArray rows = new JSONArray();
        for (DynamicObject r : bom == null ? Collections.<DynamicObject>emptyList() : QueryServiceHelper.query(
            "pdm_mftbom", FIELDS, new QFilter[] {new QFilter("id", "=", bom.getLong("id"))})) {
            Date from = r.getDate("entryvaliddate");
            Date to = r.getDate("entryinvaliddate");
            if (r.getLong("entry_Id") == 0L || from != null && from.after(date) || to != null && to.before(date)) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("entry_Id", r.getLong("entry_Id"));
            row.put("entrymaterialId", r.getLong("entrymaterialId"));
            row.put("entryqtynumerator", r.getBigDecimal("entryqtynumerator").multiply(num));
            row.put("entryqtydenominator", r.getBigDecimal("entryqtydenominator"));
            rows.add(row);
        }
        String dataKey = ID.genStringId();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
            .put(dataKey, rows.toJSONString());
        JSONObject result = new JSONObject();
        result.put("success", bom != null);
        result.put("dataKey", dataKey);
        return JSONArray.toJSONString(new Object[] {result});
    }
}
