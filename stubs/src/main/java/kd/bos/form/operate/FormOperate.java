// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** An operation of a form, run on the rows selected in a list through the platform's operation service. */
public class FormOperate implements IEntityOperate {
    private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
        "unsubmit", "撤销", "unaudit", "反审核", "delete", "删除", "enable", "启用", "disable", "禁用");
    private final String operateKey;
    private String entityId;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private OperateOption option = OperateOption.create();
    private IFormView view;

    public FormOperate(String entityId, String operateKey) {
        this.entityId = entityId;
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type: a standard operation is its own type; any other does nothing by itself. */
    public String getType() {
        return NAMES.containsKey(operateKey) ? operateKey : "donothing";
    }

    public LocaleString getOperateName() {
        return new LocaleString(NAMES.getOrDefault(operateKey, operateKey));
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /**
     * The focus row is dropped in this stub and never reaches the operation, unlike the platform's
     * FormOperate, which keeps it.
     */
    public void setListFocusRow(ListSelectedRow listFocusRow) {
    }

    public void setPermissionEntityId(String permissionEntityId) {
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public void setRemoteInvoke(boolean remoteInvoke) {
    }

    public OperationResult execute() {
        return OperationServiceHelper.executeOperate(operateKey, entityId, listSelectedData.getPrimaryKeyValues(),
            option);
    }
}
