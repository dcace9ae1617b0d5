/*
 * Stand-in for the graph database, written for this package's callers: what a purge did.
 */
package org.daldaren.db.service;

public final class PurgeOutcome {

    private final boolean committed;

    /** Set when change sets were committed after the caller read the head it passed in. */
    public final boolean holdersStale;

    private final long head;
    private final long firstBefore;
    private final long firstAfter;

    public PurgeOutcome(boolean committed, boolean holdersStale, long head, long firstBefore, long firstAfter) {
        this.committed = committed;
        this.holdersStale = holdersStale;
        this.head = head;
        this.firstBefore = firstBefore;
        this.firstAfter = firstAfter;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public String toString() {
        return "purge " + (committed ? "committed" : "not committed") + " (first revision " + firstBefore + " -> " + firstAfter
                + ", head " + head + (holdersStale ? ", holders stale" : "") + ")";
    }

}
