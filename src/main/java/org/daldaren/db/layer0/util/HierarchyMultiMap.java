/*
 * Maps keys to values and, on lookup, merges a key's own values with those inherited recursively
 * from the immediate superelements that a subclass supplies. Merged lists are cached per key, and
 * every put drops the whole cache. Subclasses may override sort to order merged lists.
 */
package org.daldaren.db.layer0.util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

// This class does not preserve insertion order?
public abstract class HierarchyMultiMap<A, B> {
    
    /**
     * Holds only the values put directly for each key, in insertion order.
     */
    THashMap<A, List<B>> map = new THashMap<A, List<B>>();
    /**
     * Holds the merged lists. It is null after any put and is rebuilt lazily by get.
     */
    THashMap<A, List<B>> cache;
    
    public synchronized void put(A a, B b) {
        List<B> bs = map.get(a);
        if(bs == null) {
            bs = new ArrayList<B>(2);
            map.put(a, bs);
        }
        bs.add(b);
        // Any key's merged list may include this value through inheritance, so all cached lists
        // are dropped.
        cache = null;
    }
    
    public void append(HierarchyMultiMap<A,B> from) {
        from.appendTo(this);
    }
    
    public synchronized void appendTo(HierarchyMultiMap<A,B> to) {
        // Values are copied through the target's put, which also clears the target's cache.
        map.forEachEntry((key,values) -> {
            values.forEach((b) -> to.put(key, b));
            return true;
        });
    }
    
    protected abstract Collection<A> getImmediateSuperelements(ReadGraph g, A a) throws DatabaseException;
    
    protected void sort(List<B> values) {
    }

    public synchronized List<B> get(ReadGraph g, A a) throws DatabaseException {
        
        if(cache == null)
            cache = new THashMap<A, List<B>>();

        List<B> bs = cache.get(a);
        if(bs == null) {
            
            List<B> base = map.get(a);
            Collection<A> supers = getImmediateSuperelements(g, a);
            if(base == null) {
                if(supers.isEmpty()) {
                    bs = Collections.emptyList();
                } else if(supers.size() != 1) {
                    THashSet<B> temp = new THashSet<B>();
                    for(A s : supers) {
                        temp.addAll(get(g, s));
                    }
                    bs = new ArrayList<B>(temp);
                    sort(bs);
                } else {
                    // A single super's merged list is reused as the same object and is not sorted
                    // again.
                    bs = get(g, supers.iterator().next());
                }
            } else {
                if(supers.isEmpty()) {
                    bs = new ArrayList<B>(base);
                    sort(bs);
                } else {
                    // Own values come first, then unseen inherited ones. For example, base [a,b]
                    // with super [b,c] gives [a,b,c] before sort.
                    bs = new ArrayList<B>(base);
                    THashSet<B> filter = new THashSet<B>(base);
                    for(A s : supers) {
                        for(B b : get(g, s)) {
                            if(filter.add(b))
                                bs.add(b);
                        }
                    }
                    sort(bs);
                }
            }
            
            cache.put(a, bs);
        
        }
        return bs;
        
    }
    
}
