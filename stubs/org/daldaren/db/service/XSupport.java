/*
 * Stand-in for the graph database, written for this package's callers: installed and immutable content,
 * service mode and snapshots.
 */
package org.daldaren.db.service;

import org.daldaren.db.Resource;
import org.daldaren.utils.datastructures.Pair;

public interface XSupport {

    boolean isInstalled(long resourceId);

    boolean getImmutable(Resource resource);

    /** Whether changes to immutable resources are allowed, and whether new resources are immutable. */
    Pair<Boolean, Boolean> getServiceMode();

    void setServiceMode(boolean allow, boolean createImmutable);

    /** Records that the store as of the head revision is saved. */
    void snapshot();

    /** Setup. */
    void markImmutable(Resource resource);

    /** Setup. */
    void markInstalled(Resource resource);

}
