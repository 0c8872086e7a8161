/*
 * For each business project key carried by the event, loads the pmps_bismanage records linked
 * through busiproj whose selfstatus is not "0", sets their selfstatus to "0" and saves them in one
 * call. Nothing is saved when no record matches.
 */
package kd.mmc.fmm.business.event;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectDelSysBusiManagEvent implements IEventServicePlugin {

  @Override
  public Object handleEvent(KDBizEvent evt) {
    // 业务事件
    EntityEvent entityEvent = (EntityEvent) evt;

    // Long.parseLong throws NumberFormatException if any business key is not numeric, so the whole
    // event fails in that case.
    List<Long> pkIds = entityEvent.getBusinesskeys()
                        .stream().map(Long::parseLong).collect(Collectors.toList());

    //查询业务管理工单
    DynamicObject[] busiMangObjs = BusinessDataServiceHelper
        .load("pmps_bismanage", "id,selfstatus", new QFilter[]{new QFilter("busiproj", "in", pkIds).and("selfstatus","!=","0")});
    if(busiMangObjs!=null && busiMangObjs.length>0){
      for(DynamicObject busiMangObj: busiMangObjs){
        busiMangObj.set("selfstatus", "0");
      }
      //保存业务单据
      SaveServiceHelper.save(busiMangObjs);
    }
    // The handler always returns null, whether or not it found records.
    return null;
  }
}
