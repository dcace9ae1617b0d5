package org.daldaren.db.layer0.util;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.type.Datatype;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteResultRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.layer0.Layer0;

/**
 * The graphs that the tests build on a stand-in session.
 */
final class Graphs {

    interface Write<T> {
        T perform(WriteGraph graph) throws DatabaseException;
    }

    private Graphs() {
    }

    static <T> T write(Session session, Write<T> write) throws DatabaseException {
        return session.syncRequest(new WriteResultRequest<T>() {
            @Override
            public T perform(WriteGraph graph) throws DatabaseException {
                return write.perform(graph);
            }
        });
    }

    /**
     * A new owner, with no statement, of a set whose cluster holds two resources, the second a
     * part of the first.
     */
    static Resource deadSet(WriteGraph graph) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Resource owner = graph.newResource();
        long cluster = graph.getService(ClusteringSupport.class).newCluster(owner);
        graph.claim(graph.newResource(cluster), L0.ConsistsOf, L0.PartOf, graph.newResource(cluster));
        return owner;
    }

    /**
     * A type whose instances have the datatype.
     */
    static Resource literalType(WriteGraph graph, Datatype datatype) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Resource type = graph.newResource();
        Resource dataType = graph.newResource();
        graph.claim(type, L0.Inherits, null, L0.Value);
        graph.claimValue(dataType, datatype, Bindings.getBindingUnchecked(Datatype.class));
        graph.claimAssertion(type, L0.HasDataType, dataType);
        return type;
    }

    /**
     * A relation under IsWeaklyRelatedTo whose inverse is under PropertyOf, with the range when it
     * is not null.
     */
    static Resource property(WriteGraph graph, Resource range) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Resource relation = graph.newResource();
        Resource inverse = graph.newResource();
        graph.claim(relation, L0.SubrelationOf, null, L0.IsWeaklyRelatedTo);
        graph.claim(inverse, L0.SubrelationOf, null, L0.PropertyOf);
        graph.claim(relation, L0.InverseOf, L0.InverseOf, inverse);
        if (range != null)
            graph.claim(relation, L0.HasRange, null, range);
        return relation;
    }

    /**
     * A literal of the type holding the value, as the owner's property.
     */
    static Resource literal(WriteGraph graph, Resource owner, Resource property, Resource type, Object value) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Resource literal = graph.newResource();
        graph.claim(literal, L0.InstanceOf, null, type);
        graph.claimValue(literal, value, Bindings.getBindingUnchecked(value.getClass()));
        graph.claim(owner, property, graph.getPossibleInverse(property), literal);
        return literal;
    }

}
