/*
 * Base event handler that reads the event's "businesskeys" list, parses each key to a Long and
 * appends it to ids, then returns the event id. Subclasses call handleEvent on this class first
 * and then query by ids. Because ids is instance state that is never cleared, repeated calls on
 * the same instance add to the same list.
 */
package kd.pmc.event.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 抽象的项目服务业务事件
 */
public class AbstractProjectServiceEvent implements IEventServicePlugin {
    /**
     * 业务主键
     */
    protected List<Long> ids;

    public AbstractProjectServiceEvent() {
        this.ids = new ArrayList<>(8);
    }

    @Override
    public Object handleEvent(KDBizEvent evt) {
        long eventId = evt.getEventId();
        // The event is serialized to JSON and read back as a map so its fields can be read by key.
        String evtStr = SerializationUtils.toJsonString(evt);
        if (StringUtils.isEmpty(evtStr)) {
            return eventId;
        }
        Map evtMap = SerializationUtils.fromJsonString(evtStr, HashMap.class);
        if (evtMap == null) {
            return eventId;
        }

        List<String> businesskeys = (List<String>)evtMap.get("businesskeys");
        if (businesskeys == null) {
            return eventId;
        }
        // Each key must be numeric text, or Long.parseLong throws NumberFormatException.
        businesskeys.forEach(id -> this.ids.add(Long.parseLong(id)));
        return eventId;
    }
}
