package org.daldaren.db.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.binding.Binding;
import org.daldaren.databoard.type.Datatype;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Statement;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.StandardStatement;
import org.daldaren.db.common.utils.NameUtils;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.TransferableGraphSupport;
import org.daldaren.layer0.Layer0;
import org.daldaren.operation.Layer0X;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for detecting and repairing literal nodes whose value and declared
 * datatype no longer match.
 */
public class LiteralDatatypes {

    public enum Problem {
        /** The value bytes are present but no readable datatype is declared. */
        NO_DATATYPE,
        /** The value bytes cannot be read with the declared datatype. */
        UNREADABLE,
        /** The declared datatype reads fewer bytes than the value stream holds. */
        TRAILING_BYTES
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LiteralDatatypes.class);
    /**
     * Binding used both to read datatype literals and to write the repaired one.
     */
    private static final Binding DATATYPE = Bindings.getBindingUnchecked(Datatype.class);

    /**
     * Result of check. The datatype is non-null for UNREADABLE and TRAILING_BYTES, and
     * readableBytes is 0 for NO_DATATYPE.
     */
    public static class BrokenLiteral {
        public final Resource literal;
        public final Problem problem;
        /** Null if no datatype could be read. */
        public final Datatype datatype;
        /**
         * Total length of the value stream in bytes, or 0 when no stream could be opened.
         */
        public final long valueSize;
        /** Bytes consumed when reading the value with the datatype. */
        public final long readableBytes;
        public final String reason;

        BrokenLiteral(Resource literal, Problem problem, Datatype datatype, long valueSize, long readableBytes, String reason) {
            this.literal = literal;
            this.problem = problem;
            this.datatype = datatype;
            this.valueSize = valueSize;
            this.readableBytes = readableBytes;
            this.reason = reason;
        }

        public String describe(ReadGraph graph) throws DatabaseException {
            StringBuilder sb = new StringBuilder();
            sb.append(NameUtils.getURIOrSafeNameInternal(graph, literal));
            sb.append(" [").append(literal).append("] ");
            // For TRAILING_BYTES, a datatype that consumes 4 bytes of a 12 byte value is reported
            // as accounting for 4 of 12.
            switch (problem) {
            case NO_DATATYPE:
                sb.append("has a ").append(valueSize).append(" byte value but ");
                // The reason is set only when reading the datatype threw.
                sb.append(reason == null ? "declares no datatype" : "its datatype cannot be read (" + reason + ")");
                break;
            case UNREADABLE:
                sb.append("declares datatype ").append(datatype.toSingleLineString());
                sb.append(" but only ").append(readableBytes).append(" of its ").append(valueSize);
                sb.append(" value bytes match it (").append(reason).append(')');
                break;
            case TRAILING_BYTES:
                sb.append("declares datatype ").append(datatype.toSingleLineString());
                sb.append(" which accounts for ").append(readableBytes).append(" of its ");
                sb.append(valueSize).append(" value bytes");
                break;
            default:
            }
            return sb.toString();
        }
    }

    /**
     * Checks a single literal node.
     * 
     * @return the broken literal or null if the literal is valid or has no value
     * @throws DatabaseException
     *             if the database cannot be read
     */
    public static BrokenLiteral check(ReadGraph graph, Resource literal) throws DatabaseException {
        // A node without a value is not reported.
        if (!graph.hasValue(literal))
            return null;
        Datatype datatype = null;
        String datatypeProblem = null;
        try {
            datatype = possibleDatatype(graph, literal);
        } catch (DatabaseException | RuntimeException e) {
            // A failure to read the datatype is reported as NO_DATATYPE with the exception text
            // instead of being propagated.
            datatypeProblem = String.valueOf(e);
            LOGGER.debug("Could not read the datatype of {}", literal, e);
        }
        if (datatype == null)
            return new BrokenLiteral(literal, Problem.NO_DATATYPE, null, valueSize(graph, literal), 0L, datatypeProblem);
        // A literal with no value stream is not reported.
        CountingInputStream value = possibleValueStream(graph, literal);
        if (value == null)
            return null;
        try {
            // Skipping walks the value with the declared datatype, and the counting stream records
            // how many bytes it consumed.
            Bindings.getSerializerUnchecked(Bindings.getBinding(datatype)).skip(value);
        } catch (IOException | RuntimeException e) {
            // These are the bytes consumed before the failure. Draining then reads the rest, so
            // valueSize is the full length.
            long read = value.count;
            return new BrokenLiteral(literal, Problem.UNREADABLE, datatype, value.drain(), read, String.valueOf(e));
        }
        long read = value.count;
        // Draining continues from the current position and returns the overall count, so size is
        // never below read.
        long size = value.drain();
        // A value consumed exactly by its datatype is valid.
        if (size == read)
            return null;
        // The declared datatype accounts for only a prefix of the value.
        return new BrokenLiteral(literal, Problem.TRAILING_BYTES, datatype, size, read, null);
    }

    /**
     * @return all broken literals under (the root included) the given root
     * 
     * @see #check(ReadGraph, Resource)
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static List<BrokenLiteral> findBrokenLiterals(ReadGraph graph, Resource root) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        List<BrokenLiteral> result = new ArrayList<BrokenLiteral>();
        // The visited set stops cycles and resources reachable along several paths from being
        // checked twice.
        Set<Resource> visited = new HashSet<Resource>();
        Deque<Resource> fringe = new ArrayDeque<Resource>();
        fringe.add(root);
        while (!fringe.isEmpty()) {
            Resource resource = fringe.remove();
            // A resource may be queued more than once before its first visit, and the duplicates
            // are dropped here. A skipped transient or immutable resource is not descended into
            // either.
            if (!visited.add(resource))
                continue;
            // Transient and immutable resources are skipped.
            if (!resource.isPersistent() || graph.isImmutable(resource))
                continue;
            BrokenLiteral broken = check(graph, resource);
            if (broken != null)
                result.add(broken);
            // All parts are queued. Each is checked when it is taken from the queue.
            for (Resource child : graph.getObjects(resource, L0.ConsistsOf))
                fringe.add(child);
            for (Statement stm : graph.getStatements(resource, L0.IsWeaklyRelatedTo)) {
                Resource object = stm.getObject();
                // Weak references are not followed to resources that have a PartOf statement and a
                // URI, so the walk does not spread into resources reachable by URI.
                if (!visited.contains(object) && !isExternal(graph, object))
                    fringe.add(object);
            }
        }
        return result;
    }

    /**
     * @return the broken literal nodes under (the root included) the given root
     * 
     * @see #check(ReadGraph, Resource)
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static List<Resource> brokenLiterals(ReadGraph graph, Resource root) throws DatabaseException {
        List<BrokenLiteral> broken = findBrokenLiterals(graph, root);
        // A shared immutable empty list is returned when nothing is broken.
        if (broken.isEmpty())
            return Collections.emptyList();
        List<Resource> result = new ArrayList<Resource>(broken.size());
        for (BrokenLiteral b : broken)
            result.add(b.literal);
        return result;
    }

    /**
     * @return a one line description of the problem in the given literal or an
     *         empty string if it is not broken
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static String describeBrokenLiteral(ReadGraph graph, Resource literal) throws DatabaseException {
        BrokenLiteral broken = check(graph, literal);
        return broken != null ? broken.describe(graph) : "";
    }

    /**
     * @return a textual report of all broken literals under the given root
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static String brokenLiteralReport(ReadGraph graph, Resource root) throws DatabaseException {
        List<BrokenLiteral> broken = findBrokenLiterals(graph, root);
        if (broken.isEmpty())
            return "No broken literals under " + NameUtils.getURIOrSafeNameInternal(graph, root) + ".";
        StringBuilder sb = new StringBuilder();
        sb.append(broken.size()).append(" broken literal(s) under ");
        sb.append(NameUtils.getURIOrSafeNameInternal(graph, root)).append(':');
        for (BrokenLiteral b : broken)
            sb.append('\n').append(b.describe(graph));
        return sb.toString();
    }

    /**
     * @return the first known datatype, in the order of candidates, which fully
     *         describes the value of the literal or null if none of the known
     *         datatypes match
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static Datatype possibleCorrectDatatype(ReadGraph graph, Resource literal) throws DatabaseException {
        // The first candidate that matches wins, so the order built by candidates decides the
        // repair.
        for (Datatype candidate : candidates(graph, literal)) {
            if (matches(graph, literal, candidate))
                return candidate;
        }
        return null;
    }

    /**
     * Repairs the literal by setting its datatype, or its literal type, to a
     * known datatype which fully describes its value. If the literal has no
     * datatype of its own and the literal type of its owning predicate asserts
     * the correct datatype, the type of the literal is changed to that literal
     * type; otherwise the datatype is set directly on the literal.
     * 
     * @return a short description of the change or null if no repair was made
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static String repair(WriteGraph graph, Resource literal) throws DatabaseException {
        BrokenLiteral broken = check(graph, literal);
        // Valid literals and literals without a value are left unchanged.
        if (broken == null)
            return null;
        Datatype correct = possibleCorrectDatatype(graph, literal);
        // The literal is logged and skipped when no candidate consumes its value exactly.
        if (correct == null) {
            LOGGER.warn("Could not find a datatype matching the value of {}", broken.describe(graph));
            return null;
        }
        Layer0 L0 = Layer0.getInstance(graph);
        String action = null;
        // Changing the type only helps when the datatype arrives by assertion. A literal with a
        // datatype statement of its own would keep it, so it gets the datatype set directly
        // instead.
        if (!hasOwnDatatype(graph, literal)) {
            Resource literalType = possibleLiteralType(graph, literal, correct);
            if (literalType != null) {
                // Value-derived types are removed so that the new literal type is the only one
                // asserting a datatype.
                for (Resource type : graph.getObjects(literal, L0.InstanceOf)) {
                    if (graph.isInheritedFrom(type, L0.Value))
                        graph.deny(literal, L0.InstanceOf, null, type);
                }
                graph.claim(literal, L0.InstanceOf, null, literalType);
                action = "type changed to " + NameUtils.getSafeName(graph, literalType);
            }
        }
        if (action == null) {
            // Replace the datatype of the literal with the correct one.
            graph.deny(literal, L0.HasDataType);
            graph.claimLiteral(literal, L0.HasDataType, L0.HasDataType_Inverse, L0.DataType, correct, DATATYPE);
            action = "datatype set to " + correct.toSingleLineString();
        }
        // The problem text is taken from the check made before the change.
        String description = broken.describe(graph) + ", " + action;
        LOGGER.info("Repaired literal: {}", description);
        return description;
    }

    /**
     * Repairs every broken literal under (the root included) the given root.
     * 
     * @return the descriptions of the performed changes
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    public static List<String> repairBrokenLiterals(WriteGraph graph, Resource root) throws DatabaseException {
        List<String> result = new ArrayList<String>();
        // All broken literals are gathered before any write, so repairs do not affect the walk.
        // Each repair checks its literal again, and literals that cannot be repaired are left out
        // of the result.
        for (BrokenLiteral broken : findBrokenLiterals(graph, root)) {
            String description = repair(graph, broken.literal);
            if (description != null)
                result.add(description);
        }
        return result;
    }

    private static Datatype possibleDatatype(ReadGraph graph, Resource literal) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        return graph.getPossibleRelatedValue(literal, L0.HasDataType, DATATYPE);
    }

    private static boolean hasOwnDatatype(ReadGraph graph, Resource literal) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Statement stm = graph.getPossibleStatement(literal, L0.HasDataType);
        // A datatype asserted through a type does not count as the literal's own.
        if (stm != null && !stm.isAsserted(literal))
            return true;
        return false;
    }

    private static boolean isExternal(ReadGraph graph, Resource resource) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        // A resource counts as external when it has a PartOf statement and resolves to a URI.
        if (graph.hasStatement(resource, L0.PartOf) && graph.getPossibleURI(resource) != null)
            return true;
        return false;
    }

    private static boolean matches(ReadGraph graph, Resource literal, Datatype datatype) throws DatabaseException {
        // A fresh stream is opened for every candidate, because the previous one is already
        // consumed.
        CountingInputStream value = possibleValueStream(graph, literal);
        if (value == null)
            return false;
        try {
            // A candidate matches only when skipping consumes the whole value, no more and no
            // less.
            Bindings.getSerializerUnchecked(Bindings.getBinding(datatype)).skip(value);
            // Negative read means that the stream is depleted.
            return value.read() < 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the known datatypes which could describe the value of the literal,
     *         in order of preference
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    private static Collection<Datatype> candidates(ReadGraph graph, Resource literal) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Layer0X L0X = Layer0X.getInstance(graph);
        // Candidates are collected in order of preference. The literal's own role comes first,
        // then its owning predicate, then its principal types.
        List<Datatype> result = new ArrayList<Datatype>(3);
        // A literal that is itself a datatype is read with the datatype of datatypes.
        if (graph.isInstanceOf(literal, L0.DataType))
            result.add(DATATYPE.type());
        Statement owner = possibleOwnerStatement(graph, literal);
        if (owner != null) {
            Resource predicate = owner.getPredicate();
            // Values under these predicates are datatypes themselves.
            if (L0X.RequiresDataType.equals(predicate) || L0.HasDataType.equals(predicate)) {
                result.add(DATATYPE.type());
            } else {
                // For other predicates the datatype the predicate requires comes first, followed
                // by those asserted by its literal type.
                Datatype required = graph.getPossibleRelatedValue(predicate, L0X.RequiresDataType, DATATYPE);
                if (required != null)
                    result.add(required);
                Resource literalType = Layer0Utils.getPossibleLiteralType(graph, predicate);
                if (literalType != null)
                    addAssertedDatatypes(graph, literalType, result);
            }
        }
        // Datatypes asserted by the principal types of the literal.
        for (Resource type : graph.getPrincipalTypes(literal))
            addAssertedDatatypes(graph, type, result);
        return result;
    }

    /**
     * Adds the datatypes that the type asserts for HasDataType, skipping unreadable ones and ones
     * already listed.
     */
    private static void addAssertedDatatypes(ReadGraph graph, Resource type, List<Datatype> result) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        for (Resource asserted : graph.getAssertedObjects(type, L0.HasDataType)) {
            Datatype datatype = graph.getPossibleValue(asserted, DATATYPE);
            if (datatype != null && !result.contains(datatype))
                result.add(datatype);
        }
    }

    private static Resource possibleLiteralType(ReadGraph graph, Resource literal, Datatype datatype) throws DatabaseException {
        Statement owner = possibleOwnerStatement(graph, literal);
        if (owner == null)
            return null;
        Resource literalType = Layer0Utils.getPossibleLiteralType(graph, owner.getPredicate());
        if (literalType == null)
            return null;
        // The literal type must itself assert the datatype.
        List<Datatype> asserted = new ArrayList<Datatype>(1);
        // Changing the literal's type to this literal type only yields the correct datatype if the
        // type asserts it.
        addAssertedDatatypes(graph, literalType, asserted);
        return asserted.contains(datatype) ? literalType : null;
    }

    /**
     * @return the statement from the owner of the literal to the literal, built
     *         from a non-asserted <code>PropertyOf</code> statement, or null
     * 
     * @throws DatabaseException
     *             when a database error occurs
     */
    private static Statement possibleOwnerStatement(ReadGraph graph, Resource literal) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        for (Statement stm : graph.getStatements(literal, L0.PropertyOf)) {
            if (stm.isAsserted(literal))
                continue;
            // The owning predicate is the inverse of the PropertyOf predicate, and the statement
            // is rebuilt in the owner-to-literal direction. Only the first non-asserted statement
            // whose predicate has an inverse is used.
            Resource predicate = graph.getPossibleObject(stm.getPredicate(), L0.InverseOf);
            if (predicate != null)
                return new StandardStatement(stm.getObject(), predicate, literal);
        }
        return null;
    }

    private static CountingInputStream possibleValueStream(ReadGraph graph, Resource literal) throws DatabaseException {
        InputStream stream = graph.getService(TransferableGraphSupport.class).getValueStream(graph, literal);
        // Returns null when the literal has no value stream.
        return stream != null ? new CountingInputStream(stream) : null;
    }

    private static long valueSize(ReadGraph graph, Resource literal) throws DatabaseException {
        CountingInputStream stream = possibleValueStream(graph, literal);
        // Returns 0 when there is no value stream.
        return stream != null ? stream.drain() : 0L;
    }

    /**
     * Counts the bytes read through it, so the prefix consumed by a datatype and the total value
     * size can be told apart.
     */
    private final static class CountingInputStream extends InputStream {

        private final InputStream source;
        long count;

        CountingInputStream(InputStream source) {
            this.source = source;
        }

        @Override
        public int read() throws IOException {
            int value = source.read();
            // The end-of-stream marker -1 is not counted.
            if (value >= 0)
                ++count;
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = source.read(b, off, len);
            // Only positive reads add to the count, so -1 at the end and zero-length reads leave
            // it unchanged.
            if (read > 0)
                count += read;
            return read;
        }

        /**
         * Reads the rest of the stream.
         * 
         * @return the total number of bytes read including those read directly
         *         by the caller
         */
        long drain() {
            try {
                byte[] buffer = new byte[8192];
                // The loop stops at the end of the stream and also on a zero-byte read.
                while (read(buffer, 0, buffer.length) > 0) {
                }
            } catch (IOException e) {
                // The count read so far is returned
            }
            return count;
        }

    }

}
