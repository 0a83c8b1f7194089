// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network.nodemesh;

import java.util.List;

/** A node's record, signed by the node's own key at signedAt. */
public class Node {
    public String cxID, publicKey, addr, signature;
    public long signedAt;
    public List<String> networks;
}
