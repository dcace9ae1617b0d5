/*
 * Stand-in for the graph database, written for this package's callers: a read request.
 */
package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public interface Read<T> {

    T perform(ReadGraph graph) throws DatabaseException;

}
