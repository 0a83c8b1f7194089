// Stand-in for the node library that the scenes call; the README says what it does.
package us.daldatro.cxnet.io;

/** Work to run when an asynchronous request ends; o holds its result. */
public abstract class IOJob {
    public Object o;

    public abstract void doAfter(boolean success);
}
