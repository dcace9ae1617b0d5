/*
 * Stand-in for the graph database, written for this package's callers: an in-memory store of statements,
 * values and types, with its clusters and cluster sets, its revisions, and the listeners of its
 * reads. It serves all its services itself.
 */
package org.daldaren.db;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.daldaren.db.common.request.WriteResultRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.Listener;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.db.service.PurgeOutcome;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.TransferableGraphSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.daldaren.operation.Layer0X;
import org.daldaren.utils.datastructures.Pair;

public class Session implements ManagementSupport, XSupport, ClusteringSupport, SerialisationSupport, TransferableGraphSupport {

    final Map<Long, Resource> resources = new HashMap<>();
    /** The own statements of each subject. */
    Map<Resource, List<Statement>> statements = new HashMap<>();
    /** The statements that each type asserts, with the type as their subject. */
    Map<Resource, List<Statement>> assertions = new HashMap<>();
    Map<Resource, byte[]> values = new HashMap<>();

    private final Map<Long, List<Resource>> clusters = new HashMap<>();
    /** The clusters of each set, by its owner. */
    private final Map<Resource, List<Long>> sets = new LinkedHashMap<>();
    private final Map<Long, Resource> setOfCluster = new HashMap<>();
    private final Set<Resource> deadSets = new HashSet<>();
    private final Set<Long> installed = new HashSet<>();
    private final Set<Resource> immutable = new HashSet<>();
    private Pair<Boolean, Boolean> serviceMode = new Pair<>(false, false);
    private long head;
    private long first;
    private long snapshot = -1;
    private long nextId = 1;
    private long nextCluster = 1;
    /** The cluster of no set that newResource() fills. */
    final long defaultCluster = newCluster();
    final Resource root;

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Listening<?>> listeners = new ArrayList<>();

    /**
     * Opens an empty store with the Layer0 and Layer0X resources installed, and a root library.
     */
    public Session() {
        for (Class<?> c : List.of(ManagementSupport.class, XSupport.class, ClusteringSupport.class, SerialisationSupport.class,
                TransferableGraphSupport.class))
            services.put(c, this);
        try {
            WriteGraph graph = new WriteGraph(this);
            services.put(Layer0.class, new Layer0(graph));
            services.put(Layer0X.class, new Layer0X(graph));
            root = graph.newResource();
        } catch (DatabaseException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T getService(Class<T> c) {
        return c.cast(services.get(c));
    }

    public synchronized <T> T syncRequest(Read<T> request) throws DatabaseException {
        return request.perform(new ReadGraph(this));
    }

    /**
     * A write that throws leaves statements, values and types as they were. A write that changed
     * anything commits one change set, and the listeners get what it changed in their reads.
     */
    public synchronized <T> T syncRequest(WriteResultRequest<T> request) throws DatabaseException {
        Map<Resource, List<Statement>> oldStatements = copy(statements);
        Map<Resource, List<Statement>> oldAssertions = copy(assertions);
        Map<Resource, byte[]> oldValues = new HashMap<>(values);
        WriteGraph graph = new WriteGraph(this);
        T result;
        try {
            result = request.perform(graph);
        } catch (DatabaseException | RuntimeException e) {
            statements = oldStatements;
            assertions = oldAssertions;
            values = oldValues;
            throw e;
        }
        if (graph.changed) {
            head++;
            for (Listening<?> l : new ArrayList<>(listeners)) {
                if (!l.listener.isDisposed())
                    l.deliver();
            }
            listeners.removeIf(l -> l.listener.isDisposed());
        }
        return result;
    }

    /**
     * Performs the read at once and delivers it, then again after each write that changes its
     * result, until the listener is disposed.
     */
    public synchronized <T> void asyncRequest(Read<T> request, Listener<T> listener) {
        Listening<T> l = new Listening<>(request, listener);
        l.deliver();
        if (!listener.isDisposed())
            listeners.add(l);
    }

    private static Map<Resource, List<Statement>> copy(Map<Resource, List<Statement>> map) {
        Map<Resource, List<Statement>> copy = new HashMap<>();
        map.forEach((r, list) -> copy.put(r, new ArrayList<>(list)));
        return copy;
    }

    private final class Listening<T> {
        final Read<T> read;
        final Listener<T> listener;
        /** The last result delivered; the listening itself before the first. */
        Object last = this;

        Listening(Read<T> read, Listener<T> listener) {
            this.read = read;
            this.listener = listener;
        }

        void deliver() {
            T result;
            try {
                result = read.perform(new ReadGraph(Session.this));
            } catch (DatabaseException | RuntimeException e) {
                listener.exception(e);
                return;
            }
            if (!Objects.equals(result, last)) {
                last = result;
                listener.execute(result);
            }
        }
    }

    Resource newResource(long cluster) throws DatabaseException {
        Resource r = new Resource(this, nextId++, cluster);
        cluster(cluster).add(r);
        resources.put(r.getResourceId(), r);
        return r;
    }

    void checkMutable(Resource r) throws DatabaseException {
        if (immutable.contains(r) && !serviceMode.first)
            throw new DatabaseException(r + " is immutable");
    }

    // ManagementSupport

    @Override
    public long getHeadRevisionId() {
        return head;
    }

    @Override
    public long getFirstRevisionId() {
        return first;
    }

    @Override
    public synchronized PurgeOutcome purge(long head) {
        long before = first;
        boolean commit = snapshot >= head && first < head;
        if (commit)
            first = head;
        return new PurgeOutcome(commit, head < this.head, this.head, before, first);
    }

    // XSupport

    @Override
    public boolean isInstalled(long resourceId) {
        return installed.contains(resourceId);
    }

    @Override
    public boolean getImmutable(Resource resource) {
        return immutable.contains(resource);
    }

    @Override
    public Pair<Boolean, Boolean> getServiceMode() {
        return serviceMode;
    }

    @Override
    public void setServiceMode(boolean allow, boolean createImmutable) {
        serviceMode = new Pair<>(allow, createImmutable);
    }

    @Override
    public synchronized void snapshot() {
        snapshot = head;
    }

    @Override
    public void markImmutable(Resource resource) {
        immutable.add(resource);
    }

    @Override
    public void markInstalled(Resource resource) {
        installed.add(resource.getResourceId());
    }

    // ClusteringSupport

    @Override
    public long[] getClusterSetOwners() {
        return sets.keySet().stream().mapToLong(Resource::getResourceId).toArray();
    }

    @Override
    public long[] getClustersOfClusterSet(Resource owner) throws DatabaseException {
        return set(owner).stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    public int getNumberOfResources(long cluster) throws DatabaseException {
        return cluster(cluster).size();
    }

    @Override
    public Resource getResourceByIndexAndCluster(int index, long cluster) throws DatabaseException {
        List<Resource> members = cluster(cluster);
        if (index < 1 || index > members.size())
            throw new DatabaseException("No resource " + index + " in cluster " + cluster);
        return members.get(index - 1);
    }

    @Override
    public long getCluster(Resource resource) {
        return resource.cluster;
    }

    @Override
    public Resource getClusterSetOfCluster(Resource resource) {
        return setOfCluster.get(resource.cluster);
    }

    @Override
    public void setClusterSetDead(Resource owner, boolean dead) throws DatabaseException {
        set(owner);
        if (dead)
            deadSets.add(owner);
        else
            deadSets.remove(owner);
    }

    @Override
    public void moveClusterToClusterSet(long cluster, Resource owner) throws DatabaseException {
        cluster(cluster);
        List<Long> to = liveSet(owner);
        Resource from = setOfCluster.put(cluster, owner);
        if (from != null)
            sets.get(from).remove(Long.valueOf(cluster));
        to.add(cluster);
    }

    @Override
    public void removeClusterSet(Resource owner) throws DatabaseException {
        for (long cluster : set(owner))
            setOfCluster.remove(cluster);
        sets.remove(owner);
        deadSets.remove(owner);
    }

    @Override
    public long newCluster(Resource owner) throws DatabaseException {
        List<Long> set = sets.containsKey(owner) ? liveSet(owner) : new ArrayList<>();
        sets.put(owner, set);
        long cluster = newCluster();
        set.add(cluster);
        setOfCluster.put(cluster, owner);
        return cluster;
    }

    private long newCluster() {
        clusters.put(nextCluster, new ArrayList<>());
        return nextCluster++;
    }

    private List<Resource> cluster(long cluster) throws DatabaseException {
        List<Resource> members = clusters.get(cluster);
        if (members == null)
            throw new DatabaseException("No cluster " + cluster);
        return members;
    }

    private List<Long> set(Resource owner) throws DatabaseException {
        List<Long> set = sets.get(owner);
        if (set == null)
            throw new DatabaseException("No cluster set of " + owner);
        return set;
    }

    private List<Long> liveSet(Resource owner) throws DatabaseException {
        List<Long> set = set(owner);
        if (deadSets.contains(owner))
            throw new DatabaseException("The cluster set of " + owner + " is marked dead: it takes no new cluster");
        return set;
    }

    // SerialisationSupport

    @Override
    public Resource getResource(long id) throws DatabaseException {
        Resource r = resources.get(id);
        if (r == null)
            throw new DatabaseException("No resource " + id);
        return r;
    }

    // TransferableGraphSupport

    @Override
    public InputStream getValueStream(ReadGraph graph, Resource resource) {
        byte[] bytes = values.get(resource);
        return bytes != null ? new ByteArrayInputStream(bytes) : null;
    }

}
