/*
 * Stand-in for the graph database, written for this package's callers: the clusters that hold the
 * resources, and the cluster sets, each owned by a resource, that hold the clusters.
 */
package org.daldaren.db.service;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

public interface ClusteringSupport {

    /** The resource ids of the owners of the cluster sets. */
    long[] getClusterSetOwners();

    long[] getClustersOfClusterSet(Resource owner) throws DatabaseException;

    int getNumberOfResources(long cluster) throws DatabaseException;

    /** Indices start at 1. */
    Resource getResourceByIndexAndCluster(int index, long cluster) throws DatabaseException;

    long getCluster(Resource resource);

    /** The owner of the set that holds the resource's cluster, null when none does. */
    Resource getClusterSetOfCluster(Resource resource);

    /** A set marked dead takes no new cluster. */
    void setClusterSetDead(Resource owner, boolean dead) throws DatabaseException;

    void moveClusterToClusterSet(long cluster, Resource owner) throws DatabaseException;

    /** The set's clusters stay, in no set. */
    void removeClusterSet(Resource owner) throws DatabaseException;

    /** Setup: a new cluster in the owner's set, the set made when the owner has none. */
    long newCluster(Resource owner) throws DatabaseException;

}
