/*
 * Covers EvaluatingListener in two uses. As a listener on an asynchronous read, it waits until its
 * evaluation accepts a result. Through trySyncRequest, it returns an accepted result, gives null
 * on a discard or a timeout, and rethrows the read's failure. Every case reads the session's head
 * revision, which is 0 on a fresh session and 1 after the first write.
 */
package org.daldaren.db.layer0.util;

import static org.daldaren.db.layer0.util.Graphs.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.EvaluatingListener.Evaluation;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ManagementSupport;
import org.junit.jupiter.api.Test;

class EvaluatingListenerTest {

    private final Session session = new Session();
    private final Read<Long> head = graph -> graph.getService(ManagementSupport.class).getHeadRevisionId();

    @Test
    void acceptsAResultThatALaterWriteBrings() throws Exception {
        // The first result, head 0, is ignored; only a later, positive head is accepted.
        EvaluatingListener<Long> listener = new EvaluatingListener<>(h -> h > 0 ? Evaluation.ACCEPT : Evaluation.IGNORE);
        session.asyncRequest(head, listener);
        // The write moves the head to 1, which reaches the listener as a new result of the read.
        write(session, graph -> Graphs.property(graph, null));
        assertEquals(1L, listener.waitForResult());
        // Accepting a result also disposes the listener.
        assertTrue(listener.isDisposed());
    }

    @Test
    void trySyncRequestAcceptsDiscardsTimesOutAndRethrows() throws Exception {
        assertEquals(0L, EvaluatingListener.trySyncRequest(session, head, h -> Evaluation.ACCEPT, 1, TimeUnit.SECONDS));
        // A discard ends the wait at once
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertNull(EvaluatingListener.trySyncRequest(session, head, h -> Evaluation.DISCARD, 1, TimeUnit.MINUTES)));
        // Results that are only ignored run out the 10 ms wait and give null.
        assertNull(EvaluatingListener.trySyncRequest(session, head, h -> Evaluation.IGNORE, 10, TimeUnit.MILLISECONDS));
        DatabaseException failure = new DatabaseException("unreadable");
        Read<Long> failing = graph -> {
            throw failure;
        };
        // The exception is the same instance the read threw, not a wrapper.
        assertSame(failure, assertThrows(DatabaseException.class,
                () -> EvaluatingListener.trySyncRequest(session, failing, h -> Evaluation.ACCEPT, 1, TimeUnit.SECONDS)));
    }

}
