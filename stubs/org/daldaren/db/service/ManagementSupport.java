/*
 * Stand-in for the graph database, written for this package's callers: the store's revisions and its
 * purge.
 */
package org.daldaren.db.service;

import org.daldaren.db.exception.DatabaseException;

public interface ManagementSupport {

    /** The number of change sets committed, from 0. */
    long getHeadRevisionId() throws DatabaseException;

    /** The first revision still in the history. */
    long getFirstRevisionId() throws DatabaseException;

    /**
     * Drops the history up to the given head when a snapshot covers it and there is history to
     * drop; the change sets after it stay.
     *
     * @param head the head revision as the caller read it
     */
    PurgeOutcome purge(long head) throws DatabaseException;

}
