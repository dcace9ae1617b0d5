/*
 * Stand-in for the graph database, written for this package's callers: resources by their ids.
 */
package org.daldaren.db.service;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

public interface SerialisationSupport {

    Resource getResource(long id) throws DatabaseException;

}
