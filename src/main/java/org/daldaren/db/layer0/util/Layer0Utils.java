package org.daldaren.db.layer0.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.db.service.PurgeOutcome;
import org.daldaren.layer0.Layer0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers over the store that the maintenance and the literal repair share: its head revision,
 * the purge of its history, and the literal type of a predicate.
 */
public final class Layer0Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Layer0Utils.class);

    private Layer0Utils() {
    }

    /**
     * The head revision of the store. The callers read it after their collection and hand it to
     * {@link #purgeDatabase}.
     */
    public static long headRevision(Session session) throws DatabaseException {
        return session.getService(ManagementSupport.class).getHeadRevisionId();
    }

    /**
     * Purges the store's history. The callers snapshot first, as the purge commits only when a
     * snapshot covers the head revision.
     *
     * @param head the head revision the caller read after its collection
     */
    public static PurgeOutcome purgeDatabase(IProgressMonitor monitor, Session session, long head) throws DatabaseException {
        SubMonitor mon = SubMonitor.convert(monitor, "Purging the database", 1);
        PurgeOutcome outcome = session.getService(ManagementSupport.class).purge(head);
        mon.worked(1);
        LOGGER.info("Purged the database: {}", outcome);
        return outcome;
    }

    /**
     * The type of the literals that the predicate points to: its range, <code>null</code> when it
     * has none.
     */
    public static Resource getPossibleLiteralType(ReadGraph graph, Resource predicate) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        return graph.getPossibleObject(predicate, L0.HasRange);
    }

}
