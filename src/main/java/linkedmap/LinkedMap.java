/*
 * Keeps key-value pairs in insertion order on a doubly linked list of Entry nodes, tracking head,
 * tail and a separate count. Lookups scan linearly, keys are unique, and existing values are never
 * replaced. Every iterator it hands out registers in a weak map. remove notifies each registered
 * iterator before unlinking the node, so iterators can step off the removed entry and keep going.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {

    // Live iterators, notified when an entry is removed so they can step past it.
    private WeakHashMap iterators = new WeakHashMap();

    Entry head;

    private int count = 0;

    private Entry tail;

    /**
     * Walks forward from head, reading head only on its first step, so entries added before that
     * step are seen. If its current entry is removed, it steps back to the predecessor, so the
     * next call yields the removed entry's successor. If there was no predecessor, it resets to
     * the start and begins at the new head.
     */
    private class SafeIterator implements Iterator, RemovalListener {

        private boolean atStart = true;

        private Entry current;

        SafeIterator() {
        }

        public void onEntryRemoved(Entry removed) {
            if (removed == this.current) {
                this.current = this.current.prev;
                this.atStart = this.current == null;
            }
        }

        public Map.Entry next() {
            if (this.atStart) {
                this.atStart = false;
                this.current = LinkedMap.this.head;
            } else {
                this.current = this.current != null ? this.current.next : null;
            }
            return this.current;
        }

        public boolean hasNext() {
            if (this.atStart) {
                return LinkedMap.this.head != null;
            }
            // Past the start, a next element exists only if current links to one; once current
            // falls off the end, the iterator stays exhausted.
            return (this.current == null || this.current.next == null) ? false : true;
        }
    }

    /**
     * next is the entry the following next() call returns, and end is the last entry to visit.
     * Subclasses supply the direction through stepForward and stepBack.
     */
    private static abstract class LinkedIterator implements Iterator, RemovalListener {

        Entry end;

        Entry next;

        abstract Entry stepBack(Entry entry);

        abstract Entry stepForward(Entry entry);

        LinkedIterator(Entry next, Entry end) {
            this.end = end;
            this.next = next;
        }

        /**
         * Reaching end, or having no end at all, stops the walk by returning null, which makes
         * hasNext false.
         */
        private Entry advance() {
            if (this.next == this.end || this.end == null) {
                return null;
            }
            return stepForward(this.next);
        }

        /**
         * Keeps the range valid when a node vanishes. If the removed node is both next and end,
         * both bounds clear; a removed end moves back one step; a removed next moves ahead.
         * Example: going forward over A, B, C with next at B, removing B sets next to C.
         */
        public void onEntryRemoved(Entry removed) {
            if (this.end == removed && removed == this.next) {
                this.next = null;
                this.end = null;
            }
            if (this.end == removed) {
                this.end = stepBack(this.end);
            }
            if (this.next == removed) {
                this.next = advance();
            }
        }

        public Map.Entry next() {
            Entry result = this.next;
            this.next = advance();
            return result;
        }

        public boolean hasNext() {
            return this.next != null;
        }
    }

    static class ForwardIterator extends LinkedIterator {

        ForwardIterator(Entry start, Entry end) {
            super(start, end);
        }

        Entry stepBack(Entry entry) {
            return entry.prev;
        }

        Entry stepForward(Entry entry) {
            return entry.next;
        }

    }

    /**
     * Swaps the two directions, so with start at tail and end at head it walks prev links from
     * last to first.
     */
    private static class BackwardIterator extends LinkedIterator {

        BackwardIterator(Entry start, Entry end) {
            super(start, end);
        }

        Entry stepBack(Entry entry) {
            return entry.next;
        }

        Entry stepForward(Entry entry) {
            return entry.prev;
        }
    }

    static class Entry implements Map.Entry {

        Entry next;

        Entry prev;

        final Object key;

        final Object value;

        Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Two entries match when their keys and values are equal, and hashCode XORs the two hashes
         * to match the Map.Entry contract.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) obj;
            return this.key.equals(other.key) && this.value.equals(other.value);
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    interface RemovalListener {

        void onEntryRemoved(Entry entry);
    }

    public Map.Entry first() {
        return this.head;
    }

    /**
     * Linear scan from head using equals; returns null when no key matches.
     */
    protected Entry findEntry(Object key) {
        Entry lookup = this.head;
        while (lookup != null && !lookup.key.equals(key)) {
            lookup = lookup.next;
        }
        return lookup;
    }

    public SafeIterator safeIterator() {
        final SafeIterator safeIterator = new SafeIterator();
        // Registered like the other iterators so that remove can notify it; the weak map lets
        // iterators nobody references drop out once they are collected.
        this.iterators.put(safeIterator, Boolean.valueOf(false));
        return safeIterator;
    }

    public Map.Entry last() {
        return this.tail;
    }

    public Iterator reverseIterator() {
        Iterator reverseIterator = new BackwardIterator(this.tail, this.head);
        this.iterators.put(reverseIterator, false);
        return reverseIterator;
    }

    /**
     * Equal maps have the same size and equal entries in the same order, so insertion order
     * matters here even though hashCode ignores it.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LinkedMap)) {
            return false;
        }
        LinkedMap rhs = (LinkedMap) other;
        if (size() != rhs.size()) {
            return false;
        }
        Iterator this$iterator = iterator();
        Iterator rhs$iterator = rhs.iterator();
        while (this$iterator.hasNext() && rhs$iterator.hasNext()) {
            Map.Entry next = (Map.Entry) this$iterator.next();
            Object rhsNext = rhs$iterator.next();
            if ((next == null && rhsNext != null) || !(next == null || next.equals(rhsNext))) {
                return false;
            }
        }
        if (this$iterator.hasNext() || rhs$iterator.hasNext()) {
            return false;
        }
        return true;
    }

    protected Entry addEntry(Object key, Object value) {
        Entry newEntry = new Entry(key, value);
        this.count++;
        if (this.tail == null) {
            this.head = newEntry;
        } else {
            this.tail.next = newEntry;
            newEntry.prev = this.tail;
        }
        this.tail = newEntry;
        return newEntry;
    }

    /**
     * Keys are unique. If the key exists, its current value is returned and the stored value stays
     * unchanged; otherwise the pair is appended and null is returned. Example: put(k,1) then
     * put(k,2) returns 1, and k still maps to 1.
     */
    public Object put(Object key, Object value) {
        Entry entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        addEntry(key, value);
        return null;
    }

    public Object remove(Object key) {
        Entry toRemove = findEntry(key);
        if (toRemove == null) {
            return null;
        }
        this.count--;
        // Listeners run before unlinking because they read the removed node's prev and next links,
        // which are cleared below.
        if (!this.iterators.isEmpty()) {
            for (RemovalListener iter : (Set<RemovalListener>) this.iterators.keySet()) {
                iter.onEntryRemoved(toRemove);
            }
        }
        Entry prev = toRemove.prev;
        Entry next = toRemove.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (toRemove.next != null) {
            toRemove.next.prev = prev;
        } else {
            this.tail = prev;
        }
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    public int hashCode() {
        Iterator iter = iterator();
        int h = 0;
        while (iter.hasNext()) {
            h += ((Entry) iter.next()).hashCode();
        }
        return h;
    }

    public Iterator iterator() {
        Iterator iterator = new ForwardIterator(this.head, this.tail);
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iter = iterator();
        while (iter.hasNext()) {
            sb.append(((Entry) iter.next()).toString());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
