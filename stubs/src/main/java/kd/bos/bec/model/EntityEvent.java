// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.bec.model;

import java.util.List;

/** A business event on data of an entity: the ids of the data, the entity and the operation. */
public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys;
    private String entityNumber;
    private String operation;

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
