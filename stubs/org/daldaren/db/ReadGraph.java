/*
 * Stand-in for the graph database, written for this package's callers: reads the statements, values and
 * types of the store. A resource with no statement of its own under a predicate has the ones its
 * types assert (types: InstanceOf, then Inherits followed on). Collections are copies.
 */
package org.daldaren.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.layer0.Layer0;

public class ReadGraph {

    final Session session;
    final Layer0 L0;

    ReadGraph(Session session) {
        this.session = session;
        this.L0 = session.getService(Layer0.class);
    }

    public <T> T getService(Class<T> c) {
        return session.getService(c);
    }

    /** Setup: the root library, whose URI is "http:/". */
    public Resource getRootLibrary() {
        return session.root;
    }

    /** The stand-in's own: the statements that the resource holds itself, none asserted. */
    public List<Statement> getDirectStatements(Resource r) {
        return new ArrayList<>(session.statements.getOrDefault(r, List.of()));
    }

    /** The statements whose predicate is p or a subrelation of it. */
    public Collection<Statement> getStatements(Resource s, Resource p) {
        List<Statement> result = matching(session.statements.get(s), p, new ArrayList<>());
        if (result.isEmpty()) {
            for (Resource type : types(s))
                matching(session.assertions.get(type), p, result);
        }
        return result;
    }

    public Collection<Resource> getObjects(Resource s, Resource p) {
        return objects(getStatements(s, p));
    }

    public Statement getPossibleStatement(Resource s, Resource p) {
        Collection<Statement> statements = getStatements(s, p);
        return statements.isEmpty() ? null : statements.iterator().next();
    }

    public Resource getPossibleObject(Resource s, Resource p) {
        Statement statement = getPossibleStatement(s, p);
        return statement != null ? statement.getObject() : null;
    }

    public boolean hasStatement(Resource s, Resource p) {
        return !getStatements(s, p).isEmpty();
    }

    /** What the type or its supertypes assert for p. */
    public Collection<Resource> getAssertedObjects(Resource type, Resource p) {
        List<Statement> result = new ArrayList<>();
        for (Resource t : supertypes(type, new LinkedHashSet<>()))
            matching(session.assertions.get(t), p, result);
        return objects(result);
    }

    public Collection<Resource> getPrincipalTypes(Resource r) {
        return direct(r, L0.InstanceOf);
    }

    public boolean isInstanceOf(Resource r, Resource type) {
        return types(r).contains(type);
    }

    public boolean isInheritedFrom(Resource type, Resource supertype) {
        return supertypes(type, new HashSet<>()).contains(supertype);
    }

    public Resource getPossibleInverse(Resource p) {
        return getPossibleObject(p, L0.InverseOf);
    }

    public boolean hasValue(Resource r) {
        return session.values.containsKey(r);
    }

    /** The value read with the binding, null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getPossibleValue(Resource r, Binding binding) throws DatabaseException {
        byte[] bytes = session.values.get(r);
        if (bytes == null)
            return null;
        try {
            return (T) binding.deserialize(bytes);
        } catch (IOException | RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public <T> T getPossibleRelatedValue(Resource s, Resource p, Binding binding) throws DatabaseException {
        Resource o = getPossibleObject(s, p);
        return o != null ? getPossibleValue(o, binding) : null;
    }

    /** The URI of the PartOf object + "/" + the HasName value; null when any is missing. */
    public String getPossibleURI(Resource r) throws DatabaseException {
        if (r.equals(session.root))
            return "http:/";
        Resource parent = getPossibleObject(r, L0.PartOf);
        String name = getPossibleRelatedValue(r, L0.HasName, Bindings.getBindingUnchecked(String.class));
        String parentURI = parent != null && name != null ? getPossibleURI(parent) : null;
        return parentURI != null ? parentURI + "/" + name : null;
    }

    public boolean isImmutable(Resource r) {
        return session.getImmutable(r);
    }

    private List<Statement> matching(List<Statement> statements, Resource p, List<Statement> result) {
        if (statements != null) {
            for (Statement statement : statements) {
                if (isSubrelationOf(statement.getPredicate(), p))
                    result.add(statement);
            }
        }
        return result;
    }

    private boolean isSubrelationOf(Resource relation, Resource p) {
        if (relation.equals(p))
            return true;
        for (Resource superrelation : direct(relation, L0.SubrelationOf)) {
            if (isSubrelationOf(superrelation, p))
                return true;
        }
        return false;
    }

    private Set<Resource> types(Resource r) {
        Set<Resource> types = new LinkedHashSet<>();
        for (Resource type : direct(r, L0.InstanceOf))
            supertypes(type, types);
        return types;
    }

    private Set<Resource> supertypes(Resource type, Set<Resource> result) {
        if (result.add(type)) {
            for (Resource supertype : direct(type, L0.Inherits))
                supertypes(supertype, result);
        }
        return result;
    }

    /** The objects of the resource's own statements with exactly this predicate. */
    private List<Resource> direct(Resource s, Resource p) {
        List<Resource> result = new ArrayList<>();
        for (Statement statement : session.statements.getOrDefault(s, List.of())) {
            if (statement.getPredicate().equals(p))
                result.add(statement.getObject());
        }
        return result;
    }

    private static List<Resource> objects(Collection<Statement> statements) {
        List<Resource> result = new ArrayList<>();
        for (Statement statement : statements)
            result.add(statement.getObject());
        return result;
    }

}
