package org.daldaren.db.layer0.util;

import java.util.Collections;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.service.PurgeOutcome;

/**
 * The outcome of emptying the trash bin: what was removed, refused or failed, and whether a purge
 * made the removals permanent.
 */
public final class EmptyTrashBinResult {

    /** The items that were removed. */
    public final List<Resource> removed;

    /** The items whose removal was refused. */
    public final List<Resource> refused;

    /** The items whose removal failed. */
    public final List<Resource> failed;

    /** The items the TGRemover failed on. */
    public final List<Resource> tgRemoverFailed;

    /** Set when the run was cancelled. */
    public final boolean cancelled;

    /** Set when the purge in {@link #outcome} was committed. */
    public final boolean purged;

    /**
     * The purge behind {@link #purged}, {@code null} when none ran.
     */
    public final PurgeOutcome outcome;

    EmptyTrashBinResult(List<Resource> removed, List<Resource> refused, List<Resource> failed, List<Resource> tgRemoverFailed, boolean cancelled, PurgeOutcome outcome) {
        // These are read-only views, not copies: the caller must not change the lists afterwards.
        this.removed = Collections.unmodifiableList(removed);
        this.refused = Collections.unmodifiableList(refused);
        this.failed = Collections.unmodifiableList(failed);
        this.tgRemoverFailed = Collections.unmodifiableList(tgRemoverFailed);
        this.cancelled = cancelled;
        this.outcome = outcome;
        // An outcome that did not commit leaves purged false while still being reported.
        this.purged = outcome != null && outcome.isCommitted();
    }

    /**
     * Whether nothing was refused or failed and the run was not cancelled.
     */
    public boolean isComplete() {
        // TGRemover failures and whether a purge ran do not count against completeness.
        return refused.isEmpty() && failed.isEmpty() && !cancelled;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("removed ").append(removed.size()).append(" item(s)");
        if (!refused.isEmpty())
            sb.append(", refused ").append(refused);
        if (!failed.isEmpty())
            sb.append(", failed ").append(failed);
        if (!tgRemoverFailed.isEmpty())
            sb.append(", TGRemover failed on ").append(tgRemoverFailed);
        if (cancelled)
            sb.append(", cancelled");
        sb.append(purged ? ", purged" : ", not purged");
        // The outcome is shown when the purge did not commit or its holders are stale. Example:
        // "removed 2 item(s), failed [r], not purged (...)".
        if (outcome != null && (!purged || outcome.holdersStale))
            sb.append(" (").append(outcome).append(")");
        return sb.toString();
    }

}
