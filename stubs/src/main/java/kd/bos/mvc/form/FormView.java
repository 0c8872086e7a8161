// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.id.ID;
import kd.bos.mvc.SessionManager;

/**
 * A form page without a UI: it keeps what its plug-ins asked of it (visibility, enabled state per control and row,
 * notifications, forms shown, confirmations, data returned to the parent, views updated) so that a caller can read
 * it back. Controls are made on first request: an entry's grid, an editor for a field.
 */
public class FormView implements IFormView {
    private final String pageId = ID.genStringId();
    private final IDataModel model;
    private final FormShowParameter showParameter;
    private final IPageCache pageCache = new PageCache();
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Set<String> updated = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private Object returnedData;

    public FormView(IDataModel model) {
        this(model, new FormShowParameter());
    }

    public FormView(IDataModel model, FormShowParameter showParameter) {
        this.model = model;
        this.showParameter = showParameter;
        showParameter.setPageId(pageId);
        SessionManager.getCurrent().put(pageId, this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model == null ? showParameter.getFormId() : model.getDataEntity().getDynamicObjectType().getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    @Override
    public Control getFlexControl(String key, int rowIndex) {
        return controls.computeIfAbsent(key + "#" + rowIndex, k -> createControl(key));
    }

    /** A control for a key, as the form's layout would have it: an entry's grid, or a field's editor. */
    protected Control createControl(String key) {
        if (model instanceof FormDataModel) {
            FormDataModel m = (FormDataModel) model;
            DynamicProperty p = m.getDataEntity().getDynamicObjectType().getProperty(key);
            if (p != null && p.getKind() == DynamicProperty.Kind.ENTRY || p == null && isEntry(m, key)) {
                return new EntryGrid(key);
            }
            if (p != null && p.getKind() == DynamicProperty.Kind.BASEDATA || p == null && m.getEntryOf(key) != null
                && isBasedata(m, key)) {
                return new FlexEdit(key);
            }
        }
        return new FieldEdit(key);
    }

    private static boolean isEntry(FormDataModel m, String key) {
        try {
            m.getEntryEntity(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isBasedata(FormDataModel m, String key) {
        DynamicProperty p = m.getEntryEntity(m.getEntryOf(key)).getDynamicObjectType().getProperty(key);
        return p != null && p.getKind() == DynamicProperty.Kind.BASEDATA;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    /** Whether a control was last shown (true), hidden (false) or never touched (null). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Whether a control was last enabled (true), locked (false) or never touched (null). */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Boolean getEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }

    @Override
    public void updateView() {
        updated.add("");
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updated.add(key + "#" + rowIndex);
    }

    /** The keys of the controls refreshed ("" for the whole view, "key#row" for one row's field). */
    public Set<String> getUpdatedViews() {
        return updated;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    /** The notifications shown, each as "tip:", "error:" or "success:" followed by the text. */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, options, listener});
    }

    /** The confirmations asked: message, options and listener. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        // Runs nothing and gives an empty result in this stub. The platform's view runs the
        // operation.
        return new OperationResult();
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Only the plug-in proxy is served here. Any other service type gives null.
        return type.isInstance(plugins) ? (T) plugins : null;
    }
}
