// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network.events;

/** A chat message; timestamp is when it was written. */
public class CXMessage {
    public String text;
    public long timestamp;

    public CXMessage(String text) {
        this.text = text;
        this.timestamp = System.currentTimeMillis();
    }
}
