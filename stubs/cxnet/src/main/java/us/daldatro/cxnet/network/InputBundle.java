// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network;

import java.util.Map;

import us.daldatro.cxnet.network.nodemesh.Node;

/** An incoming event with the envelope it came in. */
public class InputBundle {
    public NetworkContainer nc;
    public NetworkEvent ne;

    /**
     * The envelope, one JSON line on the wire: sender, its record and the path, then the event
     * as plain JSON (e) or AES-encrypted (c, iv) with its key wrapped for each recipient (k);
     * s is the sender's signature over the event's JSON.
     */
    public static class NetworkContainer {
        public String iD;
        public Node n;
        public CXPath p;
        public String e, s, c, iv;
        public Map<String, String> k;
    }

    /** The event: type, session ID, payload and whether it answers another event. */
    public static class NetworkEvent {
        public String eT, sid;
        public byte[] d;
        public boolean r;
        public transient CXPath p;
    }
}
