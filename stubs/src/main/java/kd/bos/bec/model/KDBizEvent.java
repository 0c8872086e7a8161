// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.bec.model;

public class KDBizEvent {
    private long eventId;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
