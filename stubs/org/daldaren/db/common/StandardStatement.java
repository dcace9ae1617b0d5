/*
 * Stand-in for the graph database, written for this package's callers: a statement as the store holds it.
 * A statement that a type asserts for a resource has the type as its subject.
 */
package org.daldaren.db.common;

import org.daldaren.db.Resource;
import org.daldaren.db.Statement;

public class StandardStatement implements Statement {

    private final Resource subject;
    private final Resource predicate;
    private final Resource object;

    public StandardStatement(Resource subject, Resource predicate, Resource object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    @Override
    public Resource getSubject() {
        return subject;
    }

    @Override
    public Resource getPredicate() {
        return predicate;
    }

    @Override
    public Resource getObject() {
        return object;
    }

    @Override
    public boolean isAsserted(Resource s) {
        return !s.equals(subject);
    }

}
