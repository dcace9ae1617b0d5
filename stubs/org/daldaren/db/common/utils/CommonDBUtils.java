/*
 * Stand-in for the graph database, written for this package's callers: statement helpers.
 */
package org.daldaren.db.common.utils;

import java.util.List;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Statement;

public final class CommonDBUtils {

    private CommonDBUtils() {
    }

    /**
     * The resource's own statements, none asserted.
     *
     * @param ownOnly the stand-in holds statements of no other kind, so it gives the own ones either way
     */
    public static List<Statement> directStatements(ReadGraph graph, Resource r, boolean ownOnly) {
        return graph.getDirectStatements(r);
    }

}
