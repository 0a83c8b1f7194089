// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.api;

/** Handles incoming events of one type; returning true consumes the event. */
public abstract class CXPlugin {
    public final String eventType;
    public DataLevel dataLevel = DataLevel.PAYLOAD;

    public CXPlugin(String eventType) {
        this.eventType = eventType;
    }

    public abstract boolean handleEvent(Object data);
}
