/*
 * Delivers each result of a database request to a criterion and lets a thread wait until the
 * criterion settles the outcome. The first ACCEPT, the first DISCARD or any reported exception
 * disposes the listener by clearing the criterion, then releases the semaphore that waiters block
 * on. trySyncRequest starts the request asynchronously, waits with a timeout, disposes, rethrows
 * any stored exception, and returns the accepted result. The result is null after a timeout or a
 * DISCARD.
 */
package org.daldaren.db.layer0.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.Listener;
import org.daldaren.db.request.Read;

public class EvaluatingListener<T> implements Listener<T> {

    public static enum Evaluation {
        IGNORE,
        DISCARD,
        ACCEPT,
    }
    
    public static interface Criterion<T> {
        public Evaluation evaluate(T result);
    }

    /**
     * Also serves as the disposed flag: null means disposed, and execute then drops any later
     * result.
     */
    private volatile Criterion<T> criterion;
    private T result;
    private Throwable exception;
    /**
     * Starts with no permits, so waiters block until a terminal event releases one.
     */
    private Semaphore wait = new Semaphore(0);

    public EvaluatingListener(Criterion<T> criterion) {
        if (criterion == null)
            throw new NullPointerException("null criterion");
        this.criterion = criterion;
    }

    public static <T> T trySyncRequest(Session session, Read<T> request, Criterion<T> criterion, long timeout, TimeUnit unit) throws InterruptedException, DatabaseException {
        EvaluatingListener<T> l = new EvaluatingListener<T>(criterion);
        session.asyncRequest(request, l);
        l.tryWaitForResult(timeout, unit);
        // Disposing here makes results that arrive after a timeout get ignored.
        l.dispose();
        l.throwPossibleException();
        return l.getResult();
    }

    public T waitForResult() throws InterruptedException {
        wait.acquire();
        return getResult();
    }

    public boolean tryWaitForResult(long timeout, TimeUnit unit) throws InterruptedException {
        return wait.tryAcquire(timeout, unit);
    }

    public T getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    public void throwPossibleException() throws DatabaseException {
        if (exception != null) {
            if (exception instanceof DatabaseException)
                throw (DatabaseException) exception;
            else
                throw new DatabaseException(exception);
        }
    }

    @Override
    public void execute(T result) {
        // Reads the volatile field once, so a concurrent dispose cannot null it between the check
        // and evaluate.
        Criterion<T> crit = criterion;
        if (crit == null)
            return;
        Evaluation e = crit.evaluate(result);
        switch (e) {
        case IGNORE:
            ignored(result);
            break;
        case DISCARD:
            // Wakes waiters without storing a result, so getResult returns null.
            dispose();
            wait.release();
            break;
        case ACCEPT:
            this.result = result;
            try {
                accepted(result);
            } finally {
                dispose();
                wait.release();
            }
            break;
        default:
        }
    }

    public void ignored(T result) {
    }

    public void accepted(T result) {
    }

    @Override
    public void exception(Throwable t) {
        // Stored before the release, so a woken waiter can rethrow it through
        // throwPossibleException.
        this.exception = t;
        dispose();
        wait.release();
    }

    private void dispose() {
        criterion = null;
    }

    @Override
    public boolean isDisposed() {
        if (criterion == null)
            return true;
        else
            return false;
    }

}
