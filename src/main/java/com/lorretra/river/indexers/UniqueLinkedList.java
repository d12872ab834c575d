/*
 * A FIFO queue that refuses an element already present, tracked by a HashSet beside the
 * LinkedList; an element can be offered again once polled. It has no locking of its own, so
 * callers synchronize around it.
 */
package com.lorretra.river.indexers;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class UniqueLinkedList<T> {

    private LinkedList<T> linkedList = new LinkedList<T>();
    private Set<T> set = new HashSet<T>();

    /**
     * Returns false for a duplicate and leaves the order unchanged.
     */
    public boolean offer(T t) {
        if (!set.contains(t)) {
            set.add(t);
            linkedList.offer(t);
            return true;
        }
        return false;
    }

    /**
     * Returns null when empty.
     */
    public T poll() {
        if (!linkedList.isEmpty()) {
            T poll = linkedList.poll();
            set.remove(poll);
            return poll;
        }
        return null;
    }

    public T peek() {
        return linkedList.peek();
    }

    public boolean isEmpty() {
        return linkedList.isEmpty();
    }

}
