package org.daldaren.db.layer0.util;

import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.Statement;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteResultRequest;
import org.daldaren.db.common.utils.CommonDBUtils;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.PurgeOutcome;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.utils.datastructures.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the dead cluster sets - sets whose owner has no statement and no value - and removes
 * their garbage.
 *
 * <p>
 * A resource of a dead set that {@linkplain DeadClusterSets#kept live content refers to} is kept,
 * and its cluster moves to the set of the content that keeps it. The rest of the set's resources
 * lose their statements and values, and the set is removed.
 *
 * <p>
 * The collection runs in rounds: a collected set may leave the sets it referred to dead, and the
 * next round finds them.
 *
 * <p>
 * A set whose owner looks dead but whose clusters hold {@linkplain XSupport#isInstalled installed}
 * content is not collected.
 */
public final class DeadClusterSets {

    /**
     * The inverse flag is set when the statement's predicate has an inverse. The type is generic
     * so kept() works on any member type.
     */
    public static record Edge<R>(R object, boolean inverse) {}

    private static final Logger LOGGER = LoggerFactory.getLogger(DeadClusterSets.class);

    /**
     * The number of rounds the collection runs at the most.
     */
    private static final int MAX_ROUNDS = 5;

    private DeadClusterSets() {
    }

    public static final class Report {

        public int sets;
        public int clusters;
        public int resources;
        public int statements;
        public int kept;

        /** The clusters moved to another set because live content keeps resources in them. */
        public int moved;

        /** The sets whose collection failed. */
        public int failed;
        public int immutableSets;
        public int mutableSets;

        /**
         * The sets with installed content whose owner looked dead and that were left uncollected.
         */
        public int installedKept;

        /** The collected sets that turned out to hold installed content. */
        public int installedCollected;
        public PurgeOutcome purge;

        /**
         * Kept installed sets and failures alone do not make a purge worth running.
         */
        public boolean reclaimable() {
            return sets > 0 || resources > 0;
        }

        @Override
        public String toString() {
            return sets + " dead cluster sets collected (" + immutableSets + " immutable, " + mutableSets + " mutable; " + clusters
                    + " clusters): " + resources + " resources, " + statements + " statements removed; " + kept
                    + " resources kept for live content, " + moved + " clusters moved to their set; " + failed + " failed; "
                    + installedKept + " installed sets kept, " + installedCollected + " collected"
                    + (purge != null ? "; " + purge : "");
        }
    }

    /**
     * Collect the dead cluster sets and then purge the database of the garbage they held.
     */
    public static Report collectAndPurge(Session session, IProgressMonitor monitor) throws DatabaseException {
        SubMonitor mon = SubMonitor.convert(monitor, "Collecting dead cluster sets", 10);
        Report report = collect(session, mon.split(5));
        // Unlike the maintenance run, this path has no history threshold and no deadline: it
        // purges whenever anything was freed.
        if (report.reclaimable()) {
            session.getService(XSupport.class).snapshot();
            report.purge = Layer0Utils.purgeDatabase(mon.split(5), session, Layer0Utils.headRevision(session));
        }
        return report;
    }

    public static Report collect(Session session, IProgressMonitor monitor) throws DatabaseException {
        return collect(session, monitor, null, new HashSet<>(), new Report());
    }

    /**
     * The owners of the dead cluster sets to collect: those with no statement and no value,
     * except the ones whose set holds installed content.
     */
    public static List<Resource> findDead(Session session) throws DatabaseException {
        return findDead(session, new HashSet<>(), new Report());
    }

    /**
     * @param tried the owners the collection has already tried, mutated in place
     * @param report counts the installed sets that are kept
     */
    static List<Resource> findDead(Session session, Set<Resource> tried, Report report) throws DatabaseException {
        ClusteringSupport cs = session.getService(ClusteringSupport.class);
        SerialisationSupport ss = session.getService(SerialisationSupport.class);
        XSupport xs = session.getService(XSupport.class);
        return session.syncRequest(new Read<List<Resource>>() {
            @Override
            public List<Resource> perform(ReadGraph graph) throws DatabaseException {
                List<Resource> result = new ArrayList<>();
                for (long id : cs.getClusterSetOwners()) {
                    Resource owner;
                    try {
                        owner = ss.getResource(id);
                    } catch (DatabaseException e) {
                        LOGGER.warn("Cluster set owner " + id + " cannot be had: not collected", e);
                        continue;
                    }
                    // Owners already collected, failed, skipped or kept as installed in an earlier
                    // round are not looked at again in this run.
                    if (tried.contains(owner))
                        continue;
                    if (!isDead(graph, owner))
                        continue;
                    // A set holding installed content is not collected even when its owner looks dead
                    if (holds(cs, xs, owner, true)) {
                        // Marking it tried keeps later rounds from counting the same set in
                        // installedKept again.
                        tried.add(owner);
                        report.installedKept++;
                        LOGGER.warn("The owner {} of an installed cluster set has no statement and no value: the set is not collected", owner);
                        continue;
                    }
                    result.add(owner);
                }
                return result;
            }
        });
    }

    /**
     * Whether the first resource of some non-empty cluster of the owner's set is installed, or
     * immutable.
     *
     * @param installed {@code true} to look for installed content, {@code false} for
     *                  {@linkplain XSupport#getImmutable immutable} content
     */
    private static boolean holds(ClusteringSupport cs, XSupport xs, Resource owner, boolean installed) throws DatabaseException {
        // Only a failure to list the set's clusters propagates; a failure on a single cluster is
        // swallowed below.
        for (long cluster : cs.getClustersOfClusterSet(owner)) {
            try {
                if (cs.getNumberOfResources(cluster) == 0)
                    continue;
                // Resource indices in a cluster start at 1, so this is the cluster's first
                // resource.
                Resource first = cs.getResourceByIndexAndCluster(1, cluster);
                if (installed ? xs.isInstalled(first.getResourceId()) : xs.getImmutable(first))
                    return true;
            } catch (DatabaseException e) {
                // An unreadable cluster does not count
            }
        }
        return false;
    }

    /**
     * Collect the given dead cluster sets, or, when none are given, find them first, in rounds
     * until a round finds no dead set. At most {@link #MAX_ROUNDS} rounds.
     *
     * @param firstRound the dead sets of the first round, <code>null</code> to find them by
     * {@link #findDead}
     * @param tried the owners the collection has already tried, mutated in place
     * @param report the report the collection adds to
     */
    static Report collect(Session session, IProgressMonitor monitor, List<Resource> firstRound, Set<Resource> tried, Report report)
            throws DatabaseException {
        ClusteringSupport cs = session.getService(ClusteringSupport.class);
        // Sets still dead after the last round stay for the next run.
        for (int round = 0; round < MAX_ROUNDS; round++) {
            List<Resource> dead = round == 0 && firstRound != null ? firstRound : findDead(session, tried, report);
            if (dead.isEmpty())
                break;
            // Added before collecting, so a set whose collection fails or finds content is not
            // retried in a later round.
            tried.addAll(dead);

            // The clusters of every set in this round. A reference coming only from another set
            // dead in the same round does not keep a resource.
            TLongHashSet deadClusters = new TLongHashSet();
            for (Resource owner : dead)
                deadClusters.addAll(cs.getClustersOfClusterSet(owner));

            SubMonitor mon = SubMonitor.convert(monitor, "Collecting dead cluster sets", dead.size());
            for (Resource owner : dead) {
                // A cancelled run returns what is done so far, without the summary log line.
                if (mon.isCanceled())
                    return report;
                mon.subTask(owner.toString());
                collect(session, cs, owner, deadClusters, report);
                mon.worked(1);
            }
            // A collected set may leave the sets it referred to dead: the next round finds them
        }
        LOGGER.info(report.toString());
        return report;
    }

    /**
     * Whether the owner's cluster set is dead: the owner has no statement and no value.
     */
    static boolean isDead(ReadGraph graph, Resource owner) throws DatabaseException {
        return CommonDBUtils.directStatements(graph, owner, true).size() == 0 && !graph.hasValue(owner);
    }

    /**
     * What the collection of one set did, carried out of the write and acted on after it.
     */
    private static final class Outcome {
        final Map<Long, Resource> moves = new HashMap<>();
        int resources;
        int statements;
        int kept;
        int clusters;

        /**
         * The clusters the collected set owned, for the audit of installed content.
         */
        long[] clusterIds = new long[0];
    }

    /**
     * Collects one dead cluster set: in one service-mode write it marks the set dead and removes
     * its garbage, then moves the clusters of kept resources and removes the set.
     */
    private static void collect(Session session, ClusteringSupport cs, Resource owner, TLongHashSet deadClusters, Report report) {

        // Read before the set is marked
        XSupport xs = session.getService(XSupport.class);
        boolean immutable;
        try {
            // A failure here counts the set as failed before anything is marked.
            immutable = holds(cs, xs, owner, false);
        } catch (DatabaseException e) {
            report.failed++;
            LOGGER.error("The dead cluster set of " + owner + " was not collected: its clusters cannot be read", e);
            return;
        }

        // The caller's service mode is restored in the finally block, also when the write throws.
        Pair<Boolean, Boolean> mode = xs.getServiceMode();
        Outcome outcome;
        try {
            xs.setServiceMode(true, false);
            outcome = session.syncRequest(new WriteResultRequest<Outcome>() {
                @Override
                public Outcome perform(WriteGraph graph) throws DatabaseException {
                    // Checked again inside the write because statements may have been added since
                    // the read in findDead.
                    if (!isDead(graph, owner))
                        return null; // Some content joined the owner: it is not garbage any more
                    graph.markUndoPoint();
                    cs.setClusterSetDead(owner, true);
                    return removeGarbage(graph, cs, owner, deadClusters);
                }
            });
        } catch (DatabaseException e) {
            // The dead mark is taken back on every path that does not remove the set: failure, no
            // outcome, or a failed move or removal.
            takeBackMark(cs, owner);
            report.failed++;
            LOGGER.error("The dead cluster set of " + owner + " was not collected", e);
            return;
        } finally {
            xs.setServiceMode(mode.first, mode.second);
        }

        if (outcome == null) {
            // Nothing was collected
            takeBackMark(cs, owner);
            return;
        }

        // The moves and the removal run after the write has committed. If one fails, the
        // statements already denied and the clusters already moved stay that way; only the mark is
        // taken back.
        try {
            for (Map.Entry<Long, Resource> move : outcome.moves.entrySet()) {
                cs.moveClusterToClusterSet(move.getKey(), move.getValue());
                report.moved++;
            }
            cs.removeClusterSet(owner);
        } catch (DatabaseException e) {
            takeBackMark(cs, owner);
            report.failed++;
            LOGGER.error("The dead cluster set of " + owner + " was emptied but stays registered", e);
            return;
        }
        // Sets are counted only once removed, and so are their clusters, resources and statements
        // below.
        report.sets++;
        if (immutable)
            report.immutableSets++;
        else
            report.mutableSets++;

        // Audit: a collected set should hold no installed content
        try {
            // Any read failure ends the audit, which is logged at info level only. The totals
            // below are added either way.
            boolean installed = false;
            for (long cluster: outcome.clusterIds) {
                if (cs.getNumberOfResources(cluster) == 0)
                    continue;
                Resource first = cs.getResourceByIndexAndCluster(1, cluster);
                installed |= xs.isInstalled(first.getResourceId());
            }
            if (installed) {
                report.installedCollected++;
                LOGGER.error("The dead cluster set of {} that was collected holds installed content", owner);
            }
        } catch (DatabaseException e) {
            LOGGER.info("The audit could not read a cluster of the collected set of {} ({})", owner, e.getMessage());
        }

        report.clusters += outcome.clusters;
        report.resources += outcome.resources;
        report.statements += outcome.statements;
        report.kept += outcome.kept;
        LOGGER.info("Collected the dead cluster set of {}: {} clusters, {} resources and {} statements removed, {} resources kept, {} clusters moved",
                owner, outcome.clusters, outcome.resources, outcome.statements, outcome.kept, outcome.moves.size());
    }

    private static void takeBackMark(ClusteringSupport cs, Resource owner) {
        try {
            cs.setClusterSetDead(owner, false);
        } catch (DatabaseException e) {
            LOGGER.error("The dead mark of the cluster set of " + owner + " stays", e);
        }
    }

    /**
     * The members kept by live content. A member with an inverse edge to a resource that is
     * neither a member nor inside the dead sets is anchored to that resource, and the anchor
     * spreads over the edges from kept members to other members.
     *
     * @param edges the edges of a member
     * @param outsideDeadSets whether a resource is outside the dead sets
     * @return each kept member mapped to the anchor that keeps it
     */
    public static <R> Map<R, R> kept(List<R> members, Function<R, List<Edge<R>>> edges, Predicate<R> outsideDeadSets) {
        Set<R> memberSet = new HashSet<>(members);
        // Insertion order: the seeded members in list order first, then the rest in the order the
        // spreading reaches them.
        Map<R, R> anchor = new LinkedHashMap<>();
        ArrayDeque<R> work = new ArrayDeque<>();
        for (R r : members) {
            for (Edge<R> e: edges.apply(r)) {
                // Only the first qualifying inverse edge of a member picks its anchor. The outside
                // test is applied to non-members only.
                if (e.inverse() && !memberSet.contains(e.object()) && outsideDeadSets.test(e.object())) {
                    anchor.put(r, e.object());
                    work.add(r);
                    break;
                }
            }
        }
        while (!work.isEmpty()) {
            R r = work.poll();
            for (Edge<R> e: edges.apply(r)) {
                R o = e.object();
                // Spreading follows any edge, with or without an inverse, and the first kept
                // member to reach a member decides its anchor. Example: a has an inverse edge to
                // outside x, a has an edge to b, b to c: all three map to x.
                if (memberSet.contains(o) && !anchor.containsKey(o)) {
                    anchor.put(o, anchor.get(r));
                    work.add(o);
                }
            }
        }
        return anchor;
    }

    /**
     * Removes the statements and values of the owner's members that live content does not keep,
     * and notes where the clusters of the kept ones move.
     */
    private static Outcome removeGarbage(WriteGraph graph, ClusteringSupport cs, Resource owner, TLongHashSet deadClusters)
            throws DatabaseException {
        Outcome outcome = new Outcome();
        long[] clusters = cs.getClustersOfClusterSet(owner);
        outcome.clusters = clusters.length;
        outcome.clusterIds = clusters;

        List<Resource> members = new ArrayList<>();
        Map<Resource, List<Statement>> statements = new HashMap<>();
        for (long cluster : clusters) {
            int count;
            try {
                count = cs.getNumberOfResources(cluster);
            } catch (DatabaseException e) {
                // The resources of a skipped cluster are neither denied nor kept, yet the cluster
                // still counts in clusters and clusterIds.
                LOGGER.info("Cluster {} of the dead cluster set of {} cannot be read: skipped ({})", cluster, owner, e.getMessage());
                continue;
            }
            for (int index = 1; index <= count; index++) {
                Resource r = cs.getResourceByIndexAndCluster(index, cluster);
                members.add(r);
                // Read once, before any deny, so the loops below work on the statements as they
                // were.
                statements.put(r, CommonDBUtils.directStatements(graph, r, true));
            }
        }

        Map<Resource, Resource> inverses = new HashMap<>();
        Map<Resource, List<Edge<Resource>>> memberEdges = new HashMap<>();
        for (Resource r : members) {
            List<Edge<Resource>> edges = new ArrayList<>();
            for (Statement s : statements.get(r))
                edges.add(new Edge<>(s.getObject(), inverseOf(graph, inverses, s.getPredicate()) != null));
            memberEdges.put(r, edges);
        }

        XSupport xs = graph.getService(XSupport.class);
        Map<Resource, Resource> anchor = kept(members, memberEdges::get,
                c -> !deadClusters.contains(cs.getCluster(c)) && !xs.isInstalled(c.getResourceId()));

        // A statement with an inverse to a resource already removed went with that resource's
        // deny of the inverse statement
        Set<Resource> dropped = new HashSet<>();
        for (Resource r : members) {
            if (anchor.containsKey(r))
                continue;
            boolean any = false;
            for (Statement s : statements.get(r)) {
                Resource p = s.getPredicate();
                Resource o = s.getObject();
                Resource inverse = inverseOf(graph, inverses, p);
                // A skipped statement is not counted, so a statement pair that mirror each other
                // through an inverse counts as one.
                if (inverse != null && dropped.contains(o))
                    continue;
                graph.deny(r, p, inverse, o);
                outcome.statements++;
                any = true;
            }
            if (graph.hasValue(r)) {
                graph.denyValue(r);
                any = true;
            }
            dropped.add(r);
            // A member with no statement and no value is dropped without being counted.
            if (any)
                outcome.resources++;
        }

        // The cluster of a kept resource moves to the set of its anchor; the first kept resource
        // of a cluster decides
        TLongHashSet decided = new TLongHashSet();
        for (Resource r : members) {
            Resource tie = anchor.get(r);
            if (tie == null)
                continue;
            outcome.kept++;
            long cluster = cs.getCluster(r);
            // TLongHashSet.add returns false when the cluster is already decided.
            if (!decided.add(cluster))
                continue;
            Resource set = cs.getClusterSetOfCluster(tie);
            // With no set for the anchor, or the anchor inside the owner's own set, the resource
            // still counts as kept but nothing moves.
            if (set != null && !set.equals(owner))
                outcome.moves.put(cluster, set);
            LOGGER.warn("The dead cluster set of {} holds {}, which live content keeps through {}: its cluster {} moves to the set of {}",
                    owner, r, tie, cluster, set);
        }
        return outcome;
    }

    /**
     * The possible inverse of a predicate, read once per predicate.
     */
    private static Resource inverseOf(ReadGraph graph, Map<Resource, Resource> memo, Resource predicate) throws DatabaseException {
        Resource inverse = memo.get(predicate);
        // A null inverse is memoised as well, and containsKey tells "no inverse" apart from "not
        // read yet".
        if (inverse == null && !memo.containsKey(predicate)) {
            inverse = graph.getPossibleInverse(predicate);
            memo.put(predicate, inverse);
        }
        return inverse;
    }

}
