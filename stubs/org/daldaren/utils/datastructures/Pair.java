/*
 * Stand-in for the graph database, written for this package's callers: two values.
 */
package org.daldaren.utils.datastructures;

public final class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

}
