// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A list page of an entity, with its filter panel ("filtercontainerap"). */
public class ListView extends FormView implements IListView {
    private final String entityId;
    private int refreshCount;

    public ListView(String entityId) {
        super(null, listParameter(entityId));
        this.entityId = entityId;
    }

    private static ListShowParameter listParameter(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        return parameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getEntityTypeId() {
        return entityId;
    }

    @Override
    public IListModel getListModel() {
        return () -> entityId;
    }

    @Override
    protected Control createControl(String key) {
        return "filtercontainerap".equals(key) ? new FilterContainer(key) : super.createControl(key);
    }

    @Override
    public void refresh() {
        // Only counts calls in this stub. The list is not reloaded as on the platform.
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
