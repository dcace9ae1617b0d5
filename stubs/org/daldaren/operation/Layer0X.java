/*
 * Stand-in for the graph database, written for this package's callers: the resources of the extended
 * ontology, installed and immutable, that the session makes at its start.
 */
package org.daldaren.operation;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.XSupport;

public final class Layer0X {

    public final Resource RequiresDataType;

    /** Installs the resources in a new store: the session does it at its start. */
    public Layer0X(WriteGraph graph) throws DatabaseException {
        RequiresDataType = graph.newResource();
        XSupport xs = graph.getService(XSupport.class);
        xs.markInstalled(RequiresDataType);
        xs.markImmutable(RequiresDataType);
    }

    public static Layer0X getInstance(ReadGraph graph) {
        return graph.getService(Layer0X.class);
    }

}
