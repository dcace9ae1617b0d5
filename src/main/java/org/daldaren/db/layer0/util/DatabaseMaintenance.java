package org.daldaren.db.layer0.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.MaintenanceResult.Trigger;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.db.service.XSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The maintenance routine over a live database: collect the dead cluster sets, then, if there is
 * anything to reclaim or the history is over the threshold, snapshot and purge. Each run ends in
 * one log line.
 */
public final class DatabaseMaintenance {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMaintenance.class);

    /**
     * The system property for the number of change sets the store's history may span before a
     * snapshot and purge are due; {@value #DEFAULT_HISTORY_CHANGE_SETS} when it is not set.
     */
    public static final String HISTORY_CHANGE_SETS = "org.daldaren.db.purgeOnExit.historyChangeSets";
    public static final long DEFAULT_HISTORY_CHANGE_SETS = 6_000;

    private DatabaseMaintenance() {
    }

    /**
     * Run the maintenance: collect the dead cluster sets, then snapshot and purge when there is
     * anything to reclaim or the history is over the threshold. The purge is deferred when the
     * deadline has passed before it.
     */
    public static MaintenanceResult run(Session session, IProgressMonitor monitor, long deadlineNanos)
            throws DatabaseException {
        // The start time for both the deciding stage and the total, so totalMs always covers
        // triggerMs.
        long started = System.nanoTime();
        MaintenanceResult result = new MaintenanceResult();
        // Long.getLong gives the default both when the property is not set and when it does not
        // parse as a long.
        result.historyChangeSets = Long.getLong(HISTORY_CHANGE_SETS, DEFAULT_HISTORY_CHANGE_SETS);

        SubMonitor mon = SubMonitor.convert(monitor, "Database maintenance", 10);
        ManagementSupport ms = session.getService(ManagementSupport.class);

        try {
            result.historyBefore = history(ms);

            DeadClusterSets.Report report = new DeadClusterSets.Report();
            Set<Resource> tried = new HashSet<>();
            List<Resource> dead = DeadClusterSets.findDead(session, tried, report);
            // An unreadable history gives -1, which is never over the threshold, so only dead sets
            // can start the run then. Example: first revision 100, head 6200, span 6100 > 6000.
            result.historyOver = result.historyBefore > result.historyChangeSets;
            // Dead sets take precedence: with both dead sets and an over-long history, the trigger
            // is DEAD_SETS and historyOver tells the rest.
            result.trigger = !dead.isEmpty() ? Trigger.DEAD_SETS
                                             : result.historyOver ? Trigger.HISTORY
                                             : Trigger.NONE;
            // The report is kept only when it records installed sets left uncollected
            if (report.installedKept > 0) {
                result.report = report;
            }
            // This mark moves forward past the collection, so snapshotMs times the
            // snapshot alone when sets were collected.
            long beforeCollect = System.nanoTime();
            result.triggerMs = ms(beforeCollect - started);

            if (result.trigger == Trigger.NONE) {
                // No write happened, so the history is not read again.
                result.historyAfter = result.historyBefore;
                return result;
            }

            if (!dead.isEmpty()) {
                // The dead list found above is the first round, so it is not searched for again.
                // The tried set already holds the installed owners kept above, and the report
                // returned is the one passed in.
                result.report = DeadClusterSets.collect(session, mon.split(4), dead, tried, report);
                long afterCollect = System.nanoTime();
                result.collectMs = ms(afterCollect - beforeCollect);
                beforeCollect = afterCollect;
            }

            // Nothing for a purge to reclaim: the history is short of the threshold and the
            // collection freed nothing
            if (!result.historyOver && (result.report == null || !result.report.reclaimable())) {
                result.historyAfter = history(ms);
                return result;
            }

            // The deadline is spent: the collection is committed already, the purge is left to
            // the next run
            if (System.nanoTime() - deadlineNanos > 0) {
                result.deferred = true;
                result.historyAfter = history(ms);
                return result;
            }

            XSupport xs = session.getService(XSupport.class);
            xs.snapshot();
            long afterSnapshot = System.nanoTime();
            result.snapshotMs = ms(afterSnapshot - beforeCollect);

            // Four of the ten ticks went to the collection; the purge gets the remaining six. It is
            // handed the head after the collection, so the collection's change sets go too.
            result.purge = Layer0Utils.purgeDatabase(mon.split(6), session, Layer0Utils.headRevision(session));
            result.purgeMs = ms(System.nanoTime() - afterSnapshot);

            result.historyAfter = history(ms);
            return result;

        } finally {
            // Runs for every return and also when a step throws, so each run logs exactly one
            // line. Stages not reached stay at zero.
            result.totalMs = ms(System.nanoTime() - started);
            LOGGER.info(result.toString());
        }
    }

    /**
     * The number of change sets the store's {@linkplain ManagementSupport#getFirstRevisionId
     * history} spans, -1 when it cannot be told.
     */
    private static long history(ManagementSupport ms) {
        try {
            return ms.getHeadRevisionId() - ms.getFirstRevisionId();
        } catch (DatabaseException e) {
            LOGGER.warn("Cannot read the database's history", e);
            return -1;
        }
    }

    /**
     * TimeUnit truncates: 1_999_999 ns is 1 ms.
     */
    private static long ms(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

}
