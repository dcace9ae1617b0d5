/*
 * Stand-in for the graph database, written for this package's callers: a write request that gives a result.
 */
package org.daldaren.db.common.request;

import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;

public abstract class WriteResultRequest<T> {

    public abstract T perform(WriteGraph graph) throws DatabaseException;

}
