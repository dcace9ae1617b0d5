package org.daldaren.db.layer0.util;

import org.daldaren.db.service.PurgeOutcome;

/**
 * The outcome of a {@link DatabaseMaintenance} run.
 */
public final class MaintenanceResult {

    /** What made the run act. */
    public enum Trigger {

        /** There were dead cluster sets to collect, whether or not the history is over too. */
        DEAD_SETS,

        /** There was nothing to collect, and the history is over the threshold. */
        HISTORY,

        /** There was nothing to do. */
        NONE
    }

    /** What made the run act; use {@link #purged} to tell whether a purge ran. */
    public Trigger trigger = Trigger.NONE;

    /**
     * Whether the history was over the threshold, also when {@link #trigger} is
     * {@link Trigger#DEAD_SETS}.
     */
    public boolean historyOver;
    /**
     * The threshold the history was measured against, read from the system property in
     * DatabaseMaintenance.
     */
    public long historyChangeSets;

    /** The collection report, when sets were collected or installed sets were kept. */
    public DeadClusterSets.Report report;

    /**
     * Set when a purge was due but the deadline had passed: the collection is committed and the
     * purge is left to the next run.
     */
    public boolean deferred;

    /**
     * The purge that ran, {@code null} when none did.
     */
    public PurgeOutcome purge;

    /** The store's first-to-head span, or -1 when it cannot be read. */
    public long historyBefore = -1;
    /**
     * Read again after the collection and purge; equal to historyBefore when the trigger is NONE.
     */
    public long historyAfter = -1;

    /**
     * Where the run spent its time: deciding, collecting, snapshotting and purging, in
     * milliseconds. The stages a run did not reach stay zero.
     */
    public long triggerMs;
    public long collectMs;
    public long snapshotMs;
    public long purgeMs;
    public long totalMs;

    /** Whether a purge ran and was committed. */
    public boolean purged() {
        // A purge that ran but did not commit counts as not purged.
        return purge != null && purge.isCommitted();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Database maintenance: ").append(trigger);
        // The maintenance run sets HISTORY only with the history over and NONE only without, so
        // the note matters for DEAD_SETS alone.
        if (historyOver && trigger != Trigger.HISTORY)
            b.append(" (history over too)");
        b.append("; history ").append(historyBefore).append(" -> ").append(historyAfter)
         .append(" change sets (threshold ").append(historyChangeSets).append(')');
        if (report != null) {
            b.append("; sets ").append(report.sets)
             .append(" (").append(report.immutableSets).append(" immutable, ").append(report.mutableSets).append(" mutable)")
             .append(", installed kept ").append(report.installedKept)
             .append(", installed collected ").append(report.installedCollected)
             .append(", clusters ").append(report.clusters)
             .append(", failed ").append(report.failed);
        }
        // A deferred run never has a purge, so DEFERRED is checked first.
        b.append("; ").append(deferred ? "DEFERRED" : purge != null ? purge.toString() : "no purge");
        b.append("; ms: trigger ").append(triggerMs)
         .append(", collect ").append(collectMs)
         .append(", snapshot ").append(snapshotMs)
         .append(", purge ").append(purgeMs)
         .append(", total ").append(totalMs);
        return b.toString();
    }

}
