// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.api;

/** What a plugin is handed: the event's payload, or the whole InputBundle. */
public enum DataLevel { PAYLOAD, INPUT_BUNDLE }
