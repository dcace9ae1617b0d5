/*
 * Stand-in for the graph database, written for this package's callers: changes the statements, values and
 * types of the store. Changing an immutable resource throws unless service mode allows it.
 */
package org.daldaren.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.common.StandardStatement;
import org.daldaren.db.exception.DatabaseException;

public class WriteGraph extends ReadGraph {

    /** Whether the write changed any statement or value. */
    boolean changed;

    WriteGraph(Session session) {
        super(session);
    }

    /** Adds s p o, and o inverse s when the inverse is not null. */
    public void claim(Resource s, Resource p, Resource inverse, Resource o) throws DatabaseException {
        add(s, p, o);
        if (inverse != null)
            add(o, inverse, s);
    }

    public void deny(Resource s, Resource p, Resource inverse, Resource o) throws DatabaseException {
        remove(s, p, o);
        if (inverse != null)
            remove(o, inverse, s);
    }

    /** Removes each statement of s with the predicate p, and its inverse statement. */
    public void deny(Resource s, Resource p) throws DatabaseException {
        Resource inverse = getPossibleInverse(p);
        for (Statement statement : getDirectStatements(s)) {
            if (statement.getPredicate().equals(p))
                deny(s, p, inverse, statement.getObject());
        }
    }

    public void denyValue(Resource r) throws DatabaseException {
        session.checkMutable(r);
        changed |= session.values.remove(r) != null;
    }

    /** A new resource of the type, holding the value, claimed as s p it. */
    public void claimLiteral(Resource s, Resource p, Resource inverse, Resource type, Object value, Binding binding)
            throws DatabaseException {
        Resource literal = newResource();
        claim(literal, L0.InstanceOf, null, type);
        claimValue(literal, value, binding);
        claim(s, p, inverse, literal);
    }

    /** The stand-in keeps no undo. */
    public void markUndoPoint() {
    }

    /** Setup: a resource in a cluster of no set. */
    public Resource newResource() throws DatabaseException {
        return session.newResource(session.defaultCluster);
    }

    /** Setup. */
    public Resource newResource(long cluster) throws DatabaseException {
        return session.newResource(cluster);
    }

    /** Setup. */
    public void claimValue(Resource r, Object value, Binding binding) throws DatabaseException {
        session.checkMutable(r);
        try {
            session.values.put(r, binding.serialize(value));
        } catch (IOException | RuntimeException e) {
            throw new DatabaseException(e);
        }
        changed = true;
    }

    /** Setup: the type asserts p o for its instances. */
    public void claimAssertion(Resource type, Resource p, Resource o) throws DatabaseException {
        session.checkMutable(type);
        session.assertions.computeIfAbsent(type, t -> new ArrayList<>()).add(new StandardStatement(type, p, o));
        changed = true;
    }

    private void add(Resource s, Resource p, Resource o) throws DatabaseException {
        session.checkMutable(s);
        List<Statement> own = session.statements.computeIfAbsent(s, r -> new ArrayList<>());
        if (own.stream().noneMatch(statement -> statement.getPredicate().equals(p) && statement.getObject().equals(o))) {
            own.add(new StandardStatement(s, p, o));
            changed = true;
        }
    }

    private void remove(Resource s, Resource p, Resource o) throws DatabaseException {
        session.checkMutable(s);
        List<Statement> own = session.statements.get(s);
        if (own != null && own.removeIf(statement -> statement.getPredicate().equals(p) && statement.getObject().equals(o)))
            changed = true;
    }

}
