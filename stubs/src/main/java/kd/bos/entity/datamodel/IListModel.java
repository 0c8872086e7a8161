// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
