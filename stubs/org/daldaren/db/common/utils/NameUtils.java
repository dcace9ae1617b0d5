/*
 * Stand-in for the graph database, written for this package's callers: names of resources.
 */
package org.daldaren.db.common.utils;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.layer0.Layer0;

public final class NameUtils {

    private NameUtils() {
    }

    /** The resource's HasName value, else its toString. */
    public static String getSafeName(ReadGraph graph, Resource r) throws DatabaseException {
        String name = graph.getPossibleRelatedValue(r, Layer0.getInstance(graph).HasName, Bindings.getBindingUnchecked(String.class));
        return name != null ? name : r.toString();
    }

    /** The resource's URI, else its safe name. */
    public static String getURIOrSafeNameInternal(ReadGraph graph, Resource r) throws DatabaseException {
        String uri = graph.getPossibleURI(r);
        return uri != null ? uri : getSafeName(graph, r);
    }

}
