/*
 * Finds one production distribution record of entity pdm_promaterdtb for a given BOM and process
 * route, limited to records with status "C" and enable "1". getRoutMaterialDtbFromCache builds the
 * filters and passes them to the inherited loadSingleFromCache together with the field list from
 * getSelectProperties and the entity name from getKeyEntityID. The call's elapsed time and
 * parameters are logged.
 */
package kd.mmc.fmm.business.query.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.business.query.IProMaterdtbQuery;

public class ProMaterdtbQueryImpl extends MmcBizQueryImpl implements IProMaterdtbQuery {
    private static final Log logger = LogFactory.getLog(ProMaterdtbQueryImpl.class);


    /**
     * Builds one comma-separated field list: header fields, then dtbmaterentry, notallocatentry
     * and workprocedure entry fields. Each entry ends with a comma except the last, so a field
     * added at the end needs a comma put on the entry before it.
     */
    public String getSelectProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id,");//主键
        sf.append("name,");//名称
        sf.append("bom,");   //bom
        sf.append("status,");    //统一状态
        sf.append("enable,");  //启用
        sf.append("effectdate,"); //生效日期
        sf.append("invaliddate,");  //失效日期
        sf.append("distribut,");  //已分配
        sf.append("dtbmaterentry,"); //子实体 分配信息
        sf.append("dtbmaterentry.dtballocatmater,"); //物料
        sf.append("dtbmaterentry.dtballocatbomid,"); //父BOMID
        sf.append("dtbmaterentry.dtballocatbomentryid,"); //BOMID
        sf.append("dtbmaterentry.dtballocatqty,"); // 方案P内母件分子数量
        sf.append("dtbmaterentry.dtballocatqtydeno,"); // 方案P内母件分母数量
        sf.append("dtbmaterentry.dtbmaterentry,");//子实体 工序信息
        sf.append("dtbmaterentry.dtballocatoperaname,"); //工序名称
        sf.append("dtbmaterentry.dtballocatoperationno,"); //工序编码
        sf.append("dtbmaterentry.dtballocatoperationnum,"); //工序顺序号
        sf.append("dtbmaterentry.dtballocatprocessseq,"); //工艺顺序号
        sf.append("dtbmaterentry.dtballocatmachtype,"); //机器类型
        sf.append("notallocatentry.nallocatqty,"); //子件分子量
        sf.append("notallocatentry.nallocatqtydeno,"); // 子件分母量
        sf.append("notallocatentry.nallocatbomid,"); //子件ID
        sf.append("notallocatentry.nallocatbomentryid,"); //子件BOMID
        sf.append("notallocatentry.nallocatisjumplevel,"); //跨阶
        sf.append("notallocatentry.nallocatmole,"); //子件分子量
        sf.append("notallocatentry.nallocatdeno,"); // 子件分母量
        sf.append("notallocatentry.pid,"); //父件物料
        sf.append("workprocedure.operationno,"); //工序编码
        sf.append("workprocedure.processseq,"); //工艺顺序号
        sf.append("workprocedure.machtype,"); //机器类型
        sf.append("workprocedure.operationnum"); //工序顺序号
        return sf.toString();
    }


    public String getKeyEntityID() {
        return "pdm_promaterdtb";
    }

    @Override
    public DynamicObject getRoutMaterialDtbFromCache(Long bomID, Long routID) {
        // A null or zero id on either side returns null before any query runs, so both ids must be
        // nonzero to reach the cache.
        if (bomID == null || routID == null || routID == 0 || bomID == 0) {
            return null;
        }
        // Start time for the cost figure written to the log after the lookup.
        Long startdate = System.currentTimeMillis();
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterBOM = new QFilter("bom.id", "=", bomID);
        QFilter qFilterProvessrote = new QFilter("processroute.id", "=", routID);
        // The four filters are passed together, and the full property list is used, so the
        // returned record carries the entry fields listed above, not just the id.
        DynamicObject dy = loadSingleFromCache(new QFilter[]{qFilterBOM, qFilterProvessrote, qFilterStatus, qFilterEnable}, this.getSelectProperties(), this.getKeyEntityID());
        logger.info("ProMaterdtbQueryImpl.getRoutMaterialDtbFromCache: query end,cost = " + (System.currentTimeMillis() - startdate) + ", params: bomID = " + bomID + ",routID=" + routID);
        return dy;
    }

    /**
     * Gives only the primary key field, a narrower list than getSelectProperties.
     */
    protected String selectIdProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id");
        return sf.toString();
    }

}
