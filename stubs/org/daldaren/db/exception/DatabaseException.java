/*
 * Stand-in for the graph database, written for this package's callers: a failure of the database.
 */
package org.daldaren.db.exception;

public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

}
