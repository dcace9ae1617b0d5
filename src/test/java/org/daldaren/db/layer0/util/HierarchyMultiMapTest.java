/*
 * Checks HierarchyMultiMap through a subclass whose superelements come from a fixed map. A get
 * returns a key's own values in put order, then those of its superelements. append copies another
 * map's own values after the receiver's. Each get runs inside a read request, since the map needs
 * a ReadGraph.
 */
package org.daldaren.db.layer0.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.junit.jupiter.api.Test;

class HierarchyMultiMapTest {

    /**
     * A caller's map whose keys inherit from the superelements given to it.
     */
    private static final class Inherited extends HierarchyMultiMap<String, String> {
        private final Map<String, List<String>> supers;

        Inherited(Map<String, List<String>> supers) {
            this.supers = supers;
        }

        @Override
        protected Collection<String> getImmediateSuperelements(ReadGraph g, String a) {
            // A key absent from the map has no superelements, so its get gives only its own
            // values.
            return supers.getOrDefault(a, List.of());
        }
    }

    private final Session session = new Session();

    private List<String> get(Inherited map, String key) throws DatabaseException {
        return session.syncRequest(graph -> map.get(graph, key));
    }

    @Test
    void getGivesOwnValuesThenInheritedOnesUntilTheNextPut() throws DatabaseException {
        Inherited map = new Inherited(Map.of("child", List.of("parent")));
        map.put("parent", "y");
        map.put("parent", "z");
        map.put("child", "x");
        map.put("child", "y");
        // y is put under both keys but shows once: child's own x and y, then parent's z.
        assertEquals(List.of("x", "y", "z"), get(map, "child"));
        map.put("parent", "w");
        // A put after a get shows up in the next get, so the earlier result is not served again.
        assertEquals(List.of("x", "y", "z", "w"), get(map, "child"));
    }

    @Test
    void appendCopiesTheOwnValues() throws DatabaseException {
        Inherited from = new Inherited(Map.of("child", List.of("parent")));
        from.put("parent", "y");
        from.put("child", "x");
        Inherited to = new Inherited(Map.of());
        to.put("child", "w");
        to.append(from);
        // to has no superelements, so child's x comes from copying from's own values after to's
        // own w, and parent's y arrives the same way.
        assertEquals(List.of("w", "x"), get(to, "child"));
        assertEquals(List.of("y"), get(to, "parent"));
    }

}
