/*
 * A chained hash table whose table length is always a power of two, so indexFor can mask instead
 * of dividing. Key hashes are spread by hash() before masking, and each entry keeps its spread
 * hash so resize never calls hashCode again. The table doubles once the number of entries passes
 * the threshold, which is capacity times factor percent. keys and values each hand back one
 * Iterator per map, reset on every call, so two loops over the same map at once share its
 * position.
 */
package core;

public final class HashMap {

    public static final int DefaultCapacity = 16;
    /**
     * The load factor is a percent: 75 means 0.75.
     */
    public static final int DefaultFactor = 75;

    private int factor;
    private int size;
    private int threshold;

    private Entry[] table;
    private Iterator keys;
    private Iterator values;

    // --------------------------------------------------------------------------------------------

    public HashMap() {
        this(DefaultCapacity, DefaultFactor);
    }

    public HashMap(int capacity) {
        this(capacity, DefaultFactor);
    }

    public HashMap(int capacity, int factor) {
        this.factor = factor;

        // Rounds the capacity up to a power of two: 10 gives 16, with threshold 16*75/100 = 12. A
        // capacity of 0 or less gives 1.
        int cap = 1;
        while (cap < capacity) {
            cap <<= 1;
        }
        threshold = (cap * factor) / 100;
        table = new Entry[cap];
    }

    // --------------------------------------------------------------------------------------------

    private void appendEntry(int hash, Object key, Object obj, int index) {
        // The new entry becomes the head of its bucket's chain. The test reads size before the
        // increment, so with threshold 12 the 13th insertion doubles 16 to 32 and sets the
        // threshold to 24.
        this.table[index] = new Entry(hash, key, obj, this.table[index]);
        if (size++ >= threshold) {
            int n = (this.table.length * 2);
            resize(n);
        }
    }

    private Entry getEntry(Object key) {
        int hash = hash(key.hashCode());
        int index = indexFor(hash, this.table.length);
        for (Entry e = this.table[index]; e != null; e = e.next) {
            // The stored hash is compared first, and equals runs only for matching hashes. An
            // identical reference matches without calling equals.
            if (e.hash == hash) {
                Object eKey = e.key;
                if (eKey == key || eKey.equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    private static int hash(int hash) {
        // Folds the high bits down so that the low bits used by indexFor depend on the whole
        // hashCode.
        hash ^= (hash >>> 20) ^ (hash >>> 12);
        return hash ^ (hash >>> 7) ^ (hash >>> 4);
    }

    private static int indexFor(int h, int length) {
        return h & (length - 1);
    }

    /**
     * Unlinks the matching entry from its chain and returns it. When no key matches, the loop ends
     * with e null, so null is returned.
     */
    private Entry removeEntry(Object key) {
        int hash = hash(key.hashCode());
        int index = indexFor(hash, this.table.length);
        Entry e = this.table[index];
        Entry prev = e;
        for (; e != null;) {
            Entry next = e.next;
            if (e.hash == hash) {
                Object eKey = e.key;
                if (eKey == key || eKey.equals(key)) {
                    if (prev != e) {
                        prev.next = next;
                    } else {
                        this.table[index] = next;
                    }
                    size--;
                    return e;
                }
            }
            prev = e;
            e = next;
        }
        return e;
    }

    private void resize(int resizeInto) {
        Entry[] newTable = new Entry[resizeInto];
        transfer(newTable);
        table = newTable;
        threshold = (resizeInto * factor) / 100;
    }

    /**
     * Moves entries into the new table by their stored hash and empties the old buckets on the
     * way. Each chain is rebuilt head-first, so entries landing in the same bucket come out in
     * reverse order.
     */
    private void transfer(Entry[] newTable) {
        int newCapacity = newTable.length;
        for (int j = 0; j < table.length; j++) {
            Entry e = table[j];
            if (e != null) {
                table[j] = null;
                do {
                    Entry next = e.next;
                    int i = indexFor(e.hash, newCapacity);
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    public void clear() {
        // Only the buckets are cleared. The table keeps its grown length.
        for (int j = 0; j < this.table.length; j++) {
            this.table[j] = null;
        }
        size = 0;
    }

    public boolean containsKey(Object key) {
        return getEntry(key) != null;
    }

    public Object del(Object key) {
        Entry e = removeEntry(key);
        return e == null ? null : e.obj;
    }

    public Object get(Object key) {
        Entry e = getEntry(key);
        return e == null ? null : e.obj;
    }

    public Iterator keys() {
        if (keys == null) {
            keys = new Iterator(true);
        }
        keys.reset();
        return keys;
    }

    public Object put(Object key, Object obj) {
        // Null keys and values are rejected. This lets get and del use a null return to mean
        // "absent".
        if (key == null || obj == null) {
            throw new RuntimeException(
                    "Key and value can not be null");
        }

        int hash = hash(key.hashCode());
        int index = indexFor(hash, this.table.length);
        for (Entry e = this.table[index]; e != null; e = e.next) {
            if (e.hash == hash) {
                Object eKey = e.key;
                // An existing key keeps its entry and gets the new value. The old value is
                // returned and size does not change.
                if (eKey == key || eKey.equals(key)) {
                    Object oldObj = e.obj;
                    e.obj = obj;
                    return oldObj;
                }
            }
        }
        appendEntry(hash, key, obj, index);
        return null;
    }

    public int size() {
        return size;
    }

    public Iterator values() {
        if (values == null) {
            values = new Iterator(false);
        }
        values.reset();
        return values;
    }

    // --------------------------------------------------------------------------------------------

    private final class Entry {

        public final int hash;
        public final Object key;
        public Object obj;
        public Entry next;

        Entry(int hash, Object key, Object value, Entry next) {
            this.hash = hash;
            this.key = key;
            this.obj = value;
            this.next = next;
        }
    }

    public final class Iterator {

        private boolean returnKey;
        private Entry current;
        private Entry next;
        private int index;

        public Iterator(boolean returnKey) {
            this.returnKey = returnKey;
        }

        public boolean hasNext() {
            return next != null;
        }

        /**
         * Must follow a true hasNext, or next is null. When the current chain ends, it scans the
         * following buckets for the next non-empty one.
         */
        public Object next() {
            Object result = returnKey ? next.key : next.obj;

            Entry e = next;
            current = e;
            next = e.next;

            if (next == null) {
                Entry[] table = HashMap.this.table;
                while (index < table.length) {
                    next = table[index++];
                    if (next != null) {
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Removes the entry last returned by next, looked up again by its key. next already points
         * past it, so iteration can go on. A second call before next fails, because current is
         * cleared.
         */
        public void remove() {
            Object key = current.key;
            current = null;
            removeEntry(key);
        }

        /**
         * Finds the first non-empty bucket. An empty map leaves hasNext false without scanning.
         */
        public void reset() {
            next = null;
            index = 0;

            if (HashMap.this.size > 0) {
                Entry[] table = HashMap.this.table;
                while (index < table.length) {
                    next = table[index++];
                    if (next != null) {
                        break;
                    }
                }
            }
        }
    }
}
