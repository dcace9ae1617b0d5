/*
 * Stand-in for the graph database, written for this package's callers: a resource of the store.
 */
package org.daldaren.db;

public final class Resource {

    private final Session session;
    private final long id;
    final long cluster;

    Resource(Session session, long id, long cluster) {
        this.session = session;
        this.id = id;
        this.cluster = cluster;
    }

    public long getResourceId() {
        return id;
    }

    /** Whether the store holds this resource. */
    public boolean isPersistent() {
        return session.resources.get(id) == this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Resource && ((Resource) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "#" + id;
    }

}
