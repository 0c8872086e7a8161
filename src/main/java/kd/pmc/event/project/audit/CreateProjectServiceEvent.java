/*
 * For pmpd_project records not yet marked isbdproject, creates or updates a bd_project with the
 * same primary key and moves it through save, submit and audit. It then marks the source project
 * as synced. createSysProject runs before updateSyncFlag. Any failed operation throws
 * KDBizException from executeOperate, which stops the loop and skips the flag update for the whole
 * batch. The error text joins each validator key with its messages.
 */
package kd.pmc.event.project.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.event.project.AbstractProjectServiceEvent;

/**
 * @Description 同步标准项目服务业务事件
 */
public class CreateProjectServiceEvent extends AbstractProjectServiceEvent {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Fills ids from the event's business keys and keeps the event id to return.
        long eventId = (Long) super.handleEvent(evt);

        List<DynamicObject> dataEntities = new ArrayList<>(8);
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "in", ids);
        // Projects already marked isbdproject are excluded, so a project is not synced twice.
        qFilters[1] = new QFilter("isbdproject", "=", false);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "pmpd_project", qFilters);
        dynamicObjectMap.forEach((id, obj) -> dataEntities.add(obj));

        this.createSysProject(dataEntities);

        this.updateSyncFlag(dataEntities);
        return eventId;
    }

    protected void updateSyncFlag(List<DynamicObject> dataEntities) {
        // 修改同步状态
        for (DynamicObject project : dataEntities) {
            project.set("ispsync", true);
            // sysproject points at the project's own key, which is also the bd_project's id set in
            // createSysProject.
            project.set("sysproject", project.getPkValue());
        }
        // Runs the save operation on pmpd_project, not a plain data save.
        SaveServiceHelper.saveOperate("pmpd_project", dataEntities.toArray(new DynamicObject[0]),
                OperateOption.create());
    }

    protected void createSysProject(List<DynamicObject> dataEntities) {
        for (DynamicObject project : dataEntities) {
            long pkValue = (Long) project.getPkValue();

            // 已存在则更新项目信息并补齐提交、审核，否则新建并触发审核流程
            boolean exists = QueryServiceHelper.exists("bd_project",
                    new QFilter[]{new QFilter("id", "=", pkValue)});
            // An existing bd_project with this key is loaded and overwritten. Otherwise a new
            // object is filled in.
            DynamicObject sysProject = BusinessDataServiceHelper.newDynamicObject("bd_project");
            if (exists) {
                sysProject = BusinessDataServiceHelper.loadSingle(pkValue, "bd_project");
            }
            // Copying the key makes the new bd_project share the project's id. A zero key leaves
            // the new object's own id.
            if (Long.valueOf(pkValue) != 0) {
                sysProject.set("id", pkValue);
            }
            sysProject.set("createorg", project.get("createorg"));
            sysProject.set("useorg", project.get("useorg"));
            sysProject.set("org", project.get("org"));
            sysProject.set("number", project.get("number"));
            sysProject.set("name", project.get("name"));
            sysProject.set("group", project.get("pjtype"));
            sysProject.set("planbegindate", project.get("planstartdate"));
            sysProject.set("planenddate", project.get("planfinshdate"));
            sysProject.set("parent", project.get("parent"));
            // Control strategy '5' and enable '1' are stored as chars.
            sysProject.set("ctrlstrategy", '5'); // 管控策略为全部
            sysProject.set("enable", '1');
            sysProject.set("systemtype", "pmc"); // 设置为pmc类型
            if (exists) {
                SaveServiceHelper.save(new DynamicObject[]{sysProject});
                // After saving, status "A" is submitted and then audited, and "B" is only audited.
                // Any other status gets no further operation.
                String status = sysProject.getString("status");
                if (StringUtils.equals("A", status)) {
                    // 提交
                    executeOperate(OperationServiceHelper.executeOperate("submit", "bd_project",
                            new Object[]{pkValue}, OperateOption.create()));
                    // 审核
                    executeOperate(OperationServiceHelper.executeOperate("audit", "bd_project",
                            new Object[]{pkValue}, OperateOption.create()));
                } else if (StringUtils.equals("B", status)) {
                    // 审核
                    executeOperate(OperationServiceHelper.executeOperate("audit", "bd_project",
                            new Object[]{pkValue}, OperateOption.create()));
                }
            } else {
                // A new record starts at status "A" and goes through save, submit and audit in
                // order. Each result is checked before the next step.
                sysProject.set("status", "A");
                // 保存
                executeOperate(OperationServiceHelper.executeOperate("save", "bd_project",
                        new DynamicObject[]{sysProject}, OperateOption.create()));
                // 提交
                executeOperate(OperationServiceHelper.executeOperate("submit", "bd_project",
                        new Object[]{sysProject.getPkValue()}, OperateOption.create()));
                // 审核
                executeOperate(OperationServiceHelper.executeOperate("audit", "bd_project",
                        new Object[]{sysProject.getPkValue()}, OperateOption.create()));
            }
        }
    }

    /**
     * An empty error text means success. Any validation error aborts with the joined message.
     */
    protected void executeOperate(OperationResult operationResult) {
        String errorMsg = this.getErrorMsg(operationResult);
        if (StringUtils.isNotEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Joins key and message with no separator: validator "V1" with messages "x" and "y" gives
     * "V1xV1y".
     */
    protected String getErrorMsg(OperationResult operationResult) {
        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();

        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            String validatorKey = validateResult.getValidatorKey();
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        return errMsg.toString();
    }
}
