/*
 * Checks how DatabaseMaintenance.run picks its trigger and when it purges. A dead cluster set
 * triggers a collection and a purge. More change sets than a threshold, read from a system
 * property, trigger a history purge. An empty store triggers nothing, and a deadline already past
 * leaves the purge deferred after collecting.
 */
package org.daldaren.db.layer0.util;

import static org.daldaren.db.layer0.util.Graphs.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.MaintenanceResult.Trigger;
import org.junit.jupiter.api.Test;

class DatabaseMaintenanceTest {

    /**
     * JUnit builds a new instance per test by default, so each test starts from a fresh, empty
     * session.
     */
    private final Session session = new Session();

    private MaintenanceResult run(long deadlineNanos) throws DatabaseException {
        return DatabaseMaintenance.run(session, new NullProgressMonitor(), deadlineNanos);
    }

    /**
     * run takes an absolute deadline on the System.nanoTime clock, not a duration.
     */
    private long aMinuteAhead() {
        return System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
    }

    @Test
    void runCollectsAndPurgesTheCollectionsChangeSetsToo() throws DatabaseException {
        write(session, Graphs::deadSet);
        MaintenanceResult result = run(aMinuteAhead());
        assertEquals(Trigger.DEAD_SETS, result.trigger);
        assertEquals(1, result.report.sets);
        assertTrue(result.purged());
        assertFalse(result.purge.holdersStale);
        // The one change set is deadSet's write; after the purge none is left, the collection's
        // own change set included.
        assertEquals(1, result.historyBefore);
        assertEquals(0, result.historyAfter);
    }

    @Test
    void triggersAndDeferral() throws DatabaseException {
        MaintenanceResult none = run(aMinuteAhead());
        assertEquals(Trigger.NONE, none.trigger);
        // With the property unset, the default threshold is the one reported.
        assertEquals(DatabaseMaintenance.DEFAULT_HISTORY_CHANGE_SETS, none.historyChangeSets);
        assertNull(none.purge);

        // Two change sets, over a threshold of one
        write(session, graph -> Graphs.property(graph, null));
        write(session, graph -> Graphs.property(graph, null));
        // The threshold is passed as a string; the previous value is saved so the finally block
        // can restore or clear it for later tests.
        String old = System.setProperty(DatabaseMaintenance.HISTORY_CHANGE_SETS, "1");
        try {
            MaintenanceResult history = run(aMinuteAhead());
            assertEquals(Trigger.HISTORY, history.trigger);
            assertTrue(history.purged());
            assertEquals(0, history.historyAfter);
        } finally {
            if (old == null)
                System.clearProperty(DatabaseMaintenance.HISTORY_CHANGE_SETS);
            else
                System.setProperty(DatabaseMaintenance.HISTORY_CHANGE_SETS, old);
        }

        write(session, Graphs::deadSet);
        // A deadline one nanosecond in the past: the dead set is still collected and counted, but
        // no purge runs.
        MaintenanceResult deferred = run(System.nanoTime() - 1);
        assertEquals(Trigger.DEAD_SETS, deferred.trigger);
        assertEquals(1, deferred.report.sets);
        assertTrue(deferred.deferred);
        assertNull(deferred.purge);
    }

}
