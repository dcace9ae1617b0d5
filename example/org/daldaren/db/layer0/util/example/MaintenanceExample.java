/*
 * Builds a small graph in one write, runs the database maintenance on it, then plants a literal
 * whose value does not fit its type, and prints the broken-literal report before and after a
 * repair. The first write leaves a library under the root whose cluster set has a live member. It
 * also leaves a model, stripped of its own statements, whose set holds a chain of parts and one
 * resource that the live member points into. The maintenance run gets an absolute deadline one
 * minute ahead, and its result and collection report are printed. The live member returned by the
 * first write owns the broken literal made in the second write.
 */
package org.daldaren.db.layer0.util.example;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.type.Datatype;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteResultRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.DatabaseMaintenance;
import org.daldaren.db.layer0.util.LiteralDatatypes;
import org.daldaren.db.layer0.util.MaintenanceResult;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.layer0.Layer0;

/**
 * The library's one short example, on a stand-in session: a model whose cluster set is dead goes
 * through the maintenance run, then a broken literal is found and repaired.
 */
public final class MaintenanceExample {

    private MaintenanceExample() {
    }

    public static void main(String[] args) throws DatabaseException {
        Session session = new Session();
        // The write's result is the live member, kept for the second write, which hangs the broken
        // literal on it.
        Resource live = session.syncRequest(new WriteResultRequest<Resource>() {
            @Override
            public Resource perform(WriteGraph graph) throws DatabaseException {
                Layer0 L0 = Layer0.getInstance(graph);
                ClusteringSupport cs = graph.getService(ClusteringSupport.class);
                Resource root = graph.getRootLibrary();
                // A library whose cluster set holds a live resource
                Resource library = graph.newResource();
                graph.claim(root, L0.ConsistsOf, L0.PartOf, library);
                // Each newCluster call opens a fresh cluster in the set owned by its argument, so
                // live sits in the library's set; that set is not dead because the library keeps
                // its statements.
                Resource live = graph.newResource(cs.newCluster(library));
                graph.claim(library, L0.ConsistsOf, L0.PartOf, live);
                // A model whose cluster set holds parts of one another, and one more resource
                // that the live one refers to through a relation with an inverse
                Resource model = graph.newResource();
                graph.claim(root, L0.ConsistsOf, L0.PartOf, model);
                // One cluster for the whole chain, so the three parts share it.
                long cluster = cs.newCluster(model);
                Resource parent = model;
                // Each part is claimed under the previous one: model holds part 1, part 1 holds
                // part 2, part 2 holds part 3.
                for (int i = 0; i < 3; i++) {
                    Resource part = graph.newResource(cluster);
                    graph.claim(parent, L0.ConsistsOf, L0.PartOf, part);
                    parent = part;
                }
                Resource refersTo = graph.newResource();
                Resource referredBy = graph.newResource();
                graph.claim(refersTo, L0.InverseOf, L0.InverseOf, referredBy);
                // The target gets a second cluster of its own in the model's set, apart from the
                // chain, so the model's set holds two clusters and one of them is reached from the
                // library's live content.
                graph.claim(live, refersTo, referredBy, graph.newResource(cs.newCluster(model)));
                // Without statements of its own the model's set is dead
                graph.deny(model, L0.ConsistsOf);
                graph.deny(model, L0.PartOf);
                return live;
            }
        });
        // The deadline is an absolute System.nanoTime value; DatabaseMaintenanceTest shows that a
        // deadline already passed still collects but defers the purge.
        MaintenanceResult result = DatabaseMaintenance.run(session, new NullProgressMonitor(), System.nanoTime() + TimeUnit.MINUTES.toNanos(1));
        System.out.println(result);
        // The report field carries the collection's counts, such as the number of sets freed.
        System.out.println(result.report);

        session.syncRequest(new WriteResultRequest<Resource>() {
            @Override
            public Resource perform(WriteGraph graph) throws DatabaseException {
                Layer0 L0 = Layer0.getInstance(graph);
                // A size property whose literals are Longs, holding a Long in an Integer literal
                Resource hasSize = graph.newResource();
                Resource sizeOf = graph.newResource();
                // The relation and its inverse sit under IsWeaklyRelatedTo and PropertyOf, the
                // same shape the tests' property helper builds.
                graph.claim(hasSize, L0.SubrelationOf, null, L0.IsWeaklyRelatedTo);
                graph.claim(sizeOf, L0.SubrelationOf, null, L0.PropertyOf);
                graph.claim(hasSize, L0.InverseOf, L0.InverseOf, sizeOf);
                // The repair reads this range back as the literal type the predicate expects, the
                // way Layer0Utils.getPossibleLiteralType reads HasRange.
                graph.claim(hasSize, L0.HasRange, null, literalType(graph, "Long", Datatype.LONG));
                // The literal is typed Integer but written through the Long binding, so an Integer
                // read takes 4 of its 8 bytes; LiteralDatatypesTest reports such a literal as
                // TRAILING_BYTES and the repair retypes it to the Long range.
                graph.claimLiteral(live, hasSize, sizeOf, literalType(graph, "Integer", Datatype.INTEGER), 42L,
                        Bindings.getBindingUnchecked(Long.class));
                return hasSize;
            }
        });
        // One Read is reused for both reports, scanning everything under the root library, so the
        // second print shows what the repair left.
        Read<String> report = graph -> LiteralDatatypes.brokenLiteralReport(graph, graph.getRootLibrary());
        System.out.println(session.syncRequest(report));
        // The repair changes types and datatypes, so it runs in a write; the printed list holds
        // one line per repaired literal.
        System.out.println(session.syncRequest(new WriteResultRequest<List<String>>() {
            @Override
            public List<String> perform(WriteGraph graph) throws DatabaseException {
                return LiteralDatatypes.repairBrokenLiterals(graph, graph.getRootLibrary());
            }
        }));
        System.out.println(session.syncRequest(report));
    }

    /**
     * A named literal type whose instances have the datatype.
     */
    private static Resource literalType(WriteGraph graph, String name, Datatype datatype) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        // Unlike the tests' literal type, this one is also named, so the reports can show a name
        // for it.
        Resource type = graph.newResource();
        graph.claim(type, L0.Inherits, null, L0.Value);
        graph.claimLiteral(type, L0.HasName, null, L0.Value, name, Bindings.getBindingUnchecked(String.class));
        Resource dataType = graph.newResource();
        // The datatype resource is typed as a DataType and holds the Datatype itself as its value.
        graph.claim(dataType, L0.InstanceOf, null, L0.DataType);
        graph.claimValue(dataType, datatype, Bindings.getBindingUnchecked(Datatype.class));
        // An assertion on the type, so instances of the type get the HasDataType without a
        // statement of their own.
        graph.claimAssertion(type, L0.HasDataType, dataType);
        return type;
    }

}
