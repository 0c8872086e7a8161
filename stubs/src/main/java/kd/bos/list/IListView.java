// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    void refresh();
}
