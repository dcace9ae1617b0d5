/*
 * Exercises DeadClusterSets: finding the owners of cluster sets that have no statements,
 * collecting them in rounds, and purging afterwards. The helpers build sets on one session through
 * its clustering and X services. One builds a live owner whose set points at a target, the other a
 * dead set whose first resource is marked installed. The collection tests check the report's
 * counts, which resources are moved into live sets rather than freed, and how cancellation and a
 * failing move end. The last test drives the kept computation on plain string nodes.
 */
package org.daldaren.db.layer0.util;

import static org.daldaren.db.layer0.util.Graphs.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.layer0.util.DeadClusterSets.Edge;
import org.daldaren.db.layer0.util.DeadClusterSets.Report;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.junit.jupiter.api.Test;

class DeadClusterSetsTest {

    private final Session session = new Session();
    /**
     * Both services are taken once from the session and shared by the helpers and the tests.
     */
    private final ClusteringSupport cs = session.getService(ClusteringSupport.class);
    private final XSupport xs = session.getService(XSupport.class);

    /**
     * A live owner of a set, and a resource of its set that refers to the target through a
     * relation with an inverse.
     */
    private Resource liveSetReferringTo(WriteGraph graph, Resource target) throws DatabaseException {
        Layer0 L0 = Layer0.getInstance(graph);
        Resource owner = graph.newResource();
        // live goes into a new cluster of the owner's set, and the owner's ConsistsOf keeps the
        // owner from being dead.
        Resource live = graph.newResource(cs.newCluster(owner));
        graph.claim(owner, L0.ConsistsOf, L0.PartOf, live);
        // The target becomes a part of live, which is the reference from live content that the
        // collection follows.
        graph.claim(live, L0.ConsistsOf, L0.PartOf, target);
        return owner;
    }

    /**
     * The owner, with no statement, of a set whose first resource is installed.
     */
    private Resource installedSet(WriteGraph graph) throws DatabaseException {
        Resource owner = Graphs.deadSet(graph);
        // Index 1 in the set's first cluster is the first resource deadSet put there.
        xs.markInstalled(cs.getResourceByIndexAndCluster(1, cs.getClustersOfClusterSet(owner)[0]));
        return owner;
    }

    @Test
    void collectAndPurgePurgesWhenTheCollectionFreedAnything() throws DatabaseException {
        write(session, Graphs::deadSet);
        Report report = DeadClusterSets.collectAndPurge(session, new NullProgressMonitor());
        assertEquals(1, report.sets);
        // Something was freed, so a purge ran and committed.
        assertTrue(report.purge.isCommitted());
        // The collection's own change set is purged too
        assertEquals(session.getHeadRevisionId(), session.getFirstRevisionId());
        // A second run finds no dead set, so it purges nothing and purge stays null.
        assertNull(DeadClusterSets.collectAndPurge(session, new NullProgressMonitor()).purge);
    }

    @Test
    void findDeadListsTheDeadOwnersButNotTheInstalledOnes() throws DatabaseException {
        Resource dead = write(session, Graphs::deadSet);
        write(session, graph -> {
            installedSet(graph);
            return liveSetReferringTo(graph, graph.newResource());
        });
        // Only the statement-less owner is listed: the installed set is left out, and the live
        // owner has statements.
        assertEquals(List.of(dead), DeadClusterSets.findDead(session));
    }

    @Test
    void collectRunsInRoundsKeepsWhatLiveContentRefersToAndCounts() throws DatabaseException {
        // Round trace: first owns a dead set holding second. Freeing it strips second's
        // statements, so second's set, which holds an immutable resource, is dead in the next
        // round. That gives 2 sets, 1 mutable and 1 immutable.
        Resource[] made = write(session, graph -> {
            Layer0 L0 = Layer0.getInstance(graph);
            // A dead set holding the owner of a second set, so the second is dead in the next round
            Resource first = graph.newResource();
            long cluster = cs.newCluster(first);
            Resource second = graph.newResource(cluster);
            // second's only statement points inside the same dead cluster, so freeing that cluster
            // leaves second with no statements.
            graph.claim(second, L0.ConsistsOf, L0.PartOf, graph.newResource(cluster));
            long secondCluster = cs.newCluster(second);
            Resource immutable = graph.newResource(secondCluster);
            graph.claim(immutable, L0.ConsistsOf, L0.PartOf, graph.newResource(secondCluster));
            // Marking it immutable makes second's set count as an immutable set.
            xs.markImmutable(immutable);
            // A resource of the first set that live content refers to
            Resource kept = graph.newResource(cs.newCluster(first));
            Resource live = liveSetReferringTo(graph, kept);
            // A set with installed content
            return new Resource[] { kept, live, installedSet(graph), immutable };
        });
        Report report = DeadClusterSets.collect(session, new NullProgressMonitor());
        assertEquals(2, report.sets);
        assertEquals(1, report.mutableSets);
        assertEquals(1, report.immutableSets);
        assertEquals(1, report.installedKept);
        assertEquals(1, report.kept);
        assertEquals(1, report.moved);
        assertEquals(0, report.failed);
        // kept now belongs to the set of the live owner.
        assertEquals(made[1], cs.getClusterSetOfCluster(made[0]));
        Read<Boolean> keptHasStatement = graph -> graph.hasStatement(made[0], Layer0.getInstance(graph).PartOf);
        // Moving keeps kept's statements, including its PartOf to live.
        assertTrue(session.syncRequest(keptHasStatement));
        // Only the live owner and the installed owner remain, in that order.
        assertEquals(List.of(made[1].getResourceId(), made[2].getResourceId()),
                List.of(cs.getClusterSetOwners()[0], cs.getClusterSetOwners()[1]));
        Read<Boolean> immutableHasStatement = graph -> graph.hasStatement(made[3], Layer0.getInstance(graph).ConsistsOf);
        // The immutable resource went with its set and lost its ConsistsOf.
        assertFalse(session.syncRequest(immutableHasStatement));
    }

    @Test
    void collectStopsWhenCancelledAndCountsAFailure() throws DatabaseException {
        Resource dead = write(session, Graphs::deadSet);
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        // A monitor cancelled up front stops the collection before any set, so nothing is counted
        // and the owner is still dead.
        assertEquals(0, DeadClusterSets.collect(session, cancelled).sets);
        assertEquals(List.of(dead), DeadClusterSets.findDead(session));

        Resource failing = write(session, graph -> {
            Resource owner = graph.newResource();
            Resource kept = graph.newResource(cs.newCluster(owner));
            // The set of the content that keeps the resource takes no new cluster
            cs.setClusterSetDead(liveSetReferringTo(graph, kept), true);
            return owner;
        });
        Report report = DeadClusterSets.collect(session, new NullProgressMonitor());
        // The failing set is counted both as a set and as a failure, and its owner is still listed
        // as dead afterwards.
        assertEquals(1, report.sets);
        assertEquals(1, report.failed);
        assertEquals(List.of(failing), DeadClusterSets.findDead(session));
    }

    @Test
    void keptAnchorsAtLiveContentAndSpreadsOverTheMembers() {
        // a reaches live through a marked edge whose target passes the liveness test, and that
        // anchor spreads along unmarked edges to b and c. d's marked edge goes to dead, which
        // fails the test, and other is not a member, so d stays out.
        Map<String, List<Edge<String>>> edges = Map.of(
                "a", List.of(new Edge<>("b", false), new Edge<>("live", true)),
                "b", List.of(new Edge<>("c", false)),
                "c", List.of(),
                "d", List.of(new Edge<>("other", false), new Edge<>("dead", true)));
        // edges::get supplies each member's edges, and the predicate treats every node except dead
        // as live.
        Map<String, String> kept = DeadClusterSets.kept(List.of("a", "b", "c", "d"), edges::get, r -> !r.equals("dead"));
        assertEquals(Map.of("a", "live", "b", "live", "c", "live"), kept);
    }

}
