/*
 * Stand-in for the graph database, written for this package's callers: the bytes of values.
 */
package org.daldaren.db.service;

import java.io.InputStream;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public interface TransferableGraphSupport {

    /** The bytes of the resource's value, null when it has none. */
    InputStream getValueStream(ReadGraph graph, Resource resource);

}
