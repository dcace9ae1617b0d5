/*
 * Tests LiteralDatatypes on literals built with the shared graph helpers. check tells trailing
 * bytes, unreadable values and a missing datatype apart from a valid literal. The search for
 * broken literals walks parts and weak references under a root. The repair retypes a literal to
 * its predicate's range, or sets its own datatype, when the new datatype reads the whole value.
 * Values are written with the binding of their Java class, so the mismatches used throughout are
 * an Integer literal holding a Long and a Long literal holding an Integer.
 */
package org.daldaren.db.layer0.util;

import static org.daldaren.db.layer0.util.Graphs.literal;
import static org.daldaren.db.layer0.util.Graphs.literalType;
import static org.daldaren.db.layer0.util.Graphs.property;
import static org.daldaren.db.layer0.util.Graphs.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.type.Datatype;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.LiteralDatatypes.BrokenLiteral;
import org.daldaren.db.layer0.util.LiteralDatatypes.Problem;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.junit.jupiter.api.Test;

class LiteralDatatypesTest {

    private final Session session = new Session();

    @Test
    void checkTellsTheThreeProblemsFromValidLiterals() throws DatabaseException {
        Resource[] made = write(session, graph -> {
            Layer0 L0 = Layer0.getInstance(graph);
            Resource integer = literalType(graph, Datatype.INTEGER);
            Resource owner = graph.newResource();
            Resource hasValue = property(graph, null);
            // A literal of plain Value, which has no datatype through its type.
            Resource noDatatype = literal(graph, owner, hasValue, L0.Value, 1);
            // Its own HasDataType holds a String rather than a Datatype, so its datatype cannot be
            // read.
            graph.claimLiteral(noDatatype, L0.HasDataType, L0.HasDataType_Inverse, L0.DataType, "Nothing",
                    Bindings.getBindingUnchecked(String.class));
            return new Resource[] { literal(graph, owner, hasValue, integer, 1), literal(graph, owner, hasValue, integer, 1L),
                    literal(graph, owner, hasValue, literalType(graph, Datatype.LONG), 1), noDatatype, owner };
        });
        session.syncRequest(graph -> {
            assertNull(LiteralDatatypes.check(graph, made[0]));
            assertEquals("", LiteralDatatypes.describeBrokenLiteral(graph, made[4]));
            // An Integer type over a Long value: the Integer read takes 4 bytes and leaves 4 of
            // the 8 unread.
            BrokenLiteral trailing = LiteralDatatypes.check(graph, made[1]);
            assertEquals(Problem.TRAILING_BYTES, trailing.problem);
            assertEquals(List.of(4L, 8L), List.of(trailing.readableBytes, trailing.valueSize));
            // A Long type over an Integer value: the Long read fails on a 4-byte value, and
            // readable bytes and value size both report 4.
            BrokenLiteral unreadable = LiteralDatatypes.check(graph, made[2]);
            assertEquals(Problem.UNREADABLE, unreadable.problem);
            assertEquals(List.of(4L, 4L), List.of(unreadable.readableBytes, unreadable.valueSize));
            BrokenLiteral noDatatype = LiteralDatatypes.check(graph, made[3]);
            assertEquals(Problem.NO_DATATYPE, noDatatype.problem);
            // The description carries the reason that check gave.
            assertTrue(LiteralDatatypes.describeBrokenLiteral(graph, made[3]).contains("its datatype cannot be read (" + noDatatype.reason));
            return null;
        });
    }

    @Test
    void findBrokenLiteralsWalksPartsAndWeakReferences() throws DatabaseException {
        Resource[] made = write(session, graph -> {
            Layer0 L0 = Layer0.getInstance(graph);
            Resource integer = literalType(graph, Datatype.INTEGER);
            Resource hasValue = property(graph, null);
            Resource refersTo = property(graph, null);
            Resource model = graph.newResource();
            Resource part = graph.newResource();
            Resource immutable = graph.newResource();
            Resource referred = graph.newResource();
            Resource external = graph.newResource();
            graph.claim(model, L0.ConsistsOf, L0.PartOf, part);
            graph.claim(model, L0.ConsistsOf, L0.PartOf, immutable);
            graph.claim(part, refersTo, graph.getPossibleInverse(refersTo), referred);
            // external is also reached by a weak reference, but having a URI it lies outside the
            // model and its literal is not reported.
            graph.claim(part, refersTo, graph.getPossibleInverse(refersTo), external);
            // A part of the root library with a name has a URI
            graph.claim(graph.getRootLibrary(), L0.ConsistsOf, L0.PartOf, external);
            graph.claimLiteral(external, L0.HasName, null, L0.Value, "external", Bindings.getBindingUnchecked(String.class));
            // model comes first, then the three literals expected: on the model, on its part, and
            // on the resource the part refers to.
            Resource[] found = { model, literal(graph, model, hasValue, integer, 1L), literal(graph, part, hasValue, integer, 1L),
                    literal(graph, referred, hasValue, integer, 1L) };
            literal(graph, immutable, hasValue, integer, 1L);
            literal(graph, external, hasValue, integer, 1L);
            // The immutable part's literal is broken too, but its owner is marked immutable and it
            // is not reported.
            graph.getService(XSupport.class).markImmutable(immutable);
            return found;
        });
        session.syncRequest(graph -> {
            // The literals are compared as a set, so their order does not matter;
            // findBrokenLiterals finds the same three.
            assertEquals(Set.of(made[1], made[2], made[3]), Set.copyOf(LiteralDatatypes.brokenLiterals(graph, made[0])));
            assertEquals(3, LiteralDatatypes.findBrokenLiterals(graph, made[0]).size());
            // The report opens with the count and the root.
            assertTrue(LiteralDatatypes.brokenLiteralReport(graph, made[0]).startsWith("3 broken literal(s) under " + made[0] + ":"));
            return null;
        });
    }

    @Test
    void repairChangesTheTypeOrSetsTheDatatypeWhereAValueReadsWhole() throws DatabaseException {
        Resource[] made = write(session, graph -> {
            Layer0 L0 = Layer0.getInstance(graph);
            Resource integer = literalType(graph, Datatype.INTEGER);
            Resource longType = literalType(graph, Datatype.LONG);
            // hasSize's range is the Long type, the candidate the repair retypes to.
            Resource hasSize = property(graph, longType);
            Resource owner = graph.newResource();
            // This literal carries its own HasDataType of Integer over a Long value, so there is
            // no type to change and the repair sets the datatype instead.
            Resource ownDatatype = literal(graph, owner, hasSize, L0.Value, 1L);
            graph.claimLiteral(ownDatatype, L0.HasDataType, L0.HasDataType_Inverse, L0.DataType, Datatype.INTEGER,
                    Bindings.getBindingUnchecked(Datatype.class));
            return new Resource[] { owner, longType, literal(graph, owner, hasSize, integer, 1L), ownDatatype,
                    literal(graph, owner, property(graph, null), integer, 1L) };
        });
        // The candidate datatype comes from the range of hasSize.
        assertEquals(Datatype.LONG, session.syncRequest(graph -> LiteralDatatypes.possibleCorrectDatatype(graph, made[2])));
        List<String> repaired = write(session, graph -> LiteralDatatypes.repairBrokenLiterals(graph, made[0]));
        // Two of the three broken literals are repaired; the one without a range is left.
        assertEquals(2, repaired.size());
        // The datatype repair is listed first and the retyping second.
        assertTrue(repaired.get(0).endsWith("datatype set to Long"), repaired.get(0));
        assertTrue(repaired.get(1).endsWith("type changed to " + made[1]), repaired.get(1));
        session.syncRequest(graph -> {
            // Retyping replaces the Integer type rather than adding the Long one beside it.
            assertEquals(List.of(made[1]), graph.getPrincipalTypes(made[2]));
            assertNull(LiteralDatatypes.check(graph, made[2]));
            assertNull(LiteralDatatypes.check(graph, made[3]));
            // No candidate datatype reads the whole value
            assertNull(LiteralDatatypes.possibleCorrectDatatype(graph, made[4]));
            assertEquals(Problem.TRAILING_BYTES, LiteralDatatypes.check(graph, made[4]).problem);
            return null;
        });
    }

}
