// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.network;

/** Where an event goes: scope CXS (to nodes) or CXN (within a network). */
public class CXPath {
    public String scope, network, bridge, address;
}
