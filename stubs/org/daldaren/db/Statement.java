/*
 * Stand-in for the graph database, written for this package's callers: a statement, subject - predicate - object.
 */
package org.daldaren.db;

public interface Statement {

    Resource getSubject();

    Resource getPredicate();

    Resource getObject();

    /** Whether the statement is asserted by a type of the given resource, not its own. */
    boolean isAsserted(Resource subject);

}
