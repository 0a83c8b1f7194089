// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network.events;

public enum EventType {
    CXHELLO, PeerFinding, PEER_LIST_RESPONSE, SEED_REQUEST, SEED_RESPONSE, MESSAGE,
    NETEPOCH, NETEPOCH_RESPONSE, CHAIN_STATUS_RESPONSE, BLOCK_RESPONSE
}
