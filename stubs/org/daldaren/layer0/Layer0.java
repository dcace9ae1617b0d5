/*
 * Stand-in for the graph database, written for this package's callers: the resources of the base
 * ontology, installed and immutable, that the session makes at its start.
 */
package org.daldaren.layer0;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.XSupport;

public final class Layer0 {

    public final Resource ConsistsOf;
    public final Resource PartOf;
    public final Resource InstanceOf;
    public final Resource Inherits;
    public final Resource SubrelationOf;
    public final Resource InverseOf;
    public final Resource IsWeaklyRelatedTo;
    public final Resource PropertyOf;
    public final Resource HasName;
    public final Resource HasRange;
    public final Resource HasDataType;
    public final Resource HasDataType_Inverse;
    public final Resource DataType;
    public final Resource Value;

    /** Installs the resources in a new store: the session does it at its start. */
    public Layer0(WriteGraph graph) throws DatabaseException {
        ConsistsOf = graph.newResource();
        PartOf = graph.newResource();
        InstanceOf = graph.newResource();
        Inherits = graph.newResource();
        SubrelationOf = graph.newResource();
        InverseOf = graph.newResource();
        IsWeaklyRelatedTo = graph.newResource();
        PropertyOf = graph.newResource();
        HasName = graph.newResource();
        HasRange = graph.newResource();
        HasDataType = graph.newResource();
        HasDataType_Inverse = graph.newResource();
        DataType = graph.newResource();
        Value = graph.newResource();
        // InverseOf is its own inverse, so each claim makes both directions
        graph.claim(ConsistsOf, InverseOf, InverseOf, PartOf);
        graph.claim(HasDataType, InverseOf, InverseOf, HasDataType_Inverse);
        XSupport xs = graph.getService(XSupport.class);
        for (Resource r : new Resource[] { ConsistsOf, PartOf, InstanceOf, Inherits, SubrelationOf, InverseOf, IsWeaklyRelatedTo,
                PropertyOf, HasName, HasRange, HasDataType, HasDataType_Inverse, DataType, Value }) {
            xs.markInstalled(r);
            xs.markImmutable(r);
        }
    }

    public static Layer0 getInstance(ReadGraph graph) {
        return graph.getService(Layer0.class);
    }

}
