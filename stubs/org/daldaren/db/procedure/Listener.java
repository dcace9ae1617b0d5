/*
 * Stand-in for the graph database, written for this package's callers: receives the results of a read, again
 * each time a write changes them, until it is disposed.
 */
package org.daldaren.db.procedure;

public interface Listener<T> {

    void execute(T result);

    void exception(Throwable t);

    boolean isDisposed();

}
