/*
 * Builds rolling hashes along a path: push saves the current hash on an int stack and mixes in a
 * key as 31*hash+key, and pop restores the saved value. equals and hashCode compare only the
 * current hash. obtain hands out 64 preallocated instances in a ring, so the 65th call returns the
 * same object as the 1st. A caller must finish with an instance before it comes round again.
 */
package common;

import engine.GsMMC;

public final class StateHasher {

    private static StateHasher[] pool = new StateHasher[64];
    private static int poolIndex = 0;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new StateHasher(16);
        }
        // Reports 4096 to GsMMC: 64 pooled hashers, each with 16 ints of 4 bytes.
        GsMMC.applyMemory(pool.length * (4 * 16));
    }

    private int[] hashes;
    private int depth;
    private int hash;
    private int lastKey;

    public static StateHasher obtain() {
        int idx = poolIndex++;
        if (poolIndex == pool.length) {
            poolIndex = 0;
        }
        return pool[idx];
    }

    public StateHasher(int maxDepth) {
        this.hashes = new int[maxDepth];
        this.depth = 0;
    }

    public StateHasher(StateHasher other) {
        this.hashes = new int[other.hashes.length];
        copyFrom(other);
    }

    /**
     * Example: from hash 0, push(5) gives 5 and push(2) gives 157. pop then returns to 5. Pushing
     * more times than maxDepth overflows the array.
     */
    public StateHasher push(int key) {
        this.hashes[depth++] = this.hash;
        hash = 31 * hash + key;
        this.lastKey = key;
        return this;
    }

    public int getLastKey() {
        return lastKey;
    }

    /**
     * lastKey is not cleared and keeps its old value.
     */
    public StateHasher reset() {
        this.depth = 0;
        this.hash = 0;
        return this;
    }

    public void pop() {
        this.hash = hashes[--depth];
    }

    /**
     * Saves the hash like push, so one pop undoes it. The mixed value is the text hash times 31
     * plus 100*scale+offset.
     */
    public void mixString(String text, int scale, int offset) {
        this.hashes[depth++] = this.hash;
        this.hash = 31 * this.hash + (text.hashCode() * 31 + (100 * scale + offset));
    }

    @Override
    public boolean equals(Object other) {
        // Throws ClassCastException for any other type. Two hashers with different paths but the
        // same hash compare equal.
        StateHasher h = (StateHasher) other;
        return hash == h.hash;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Copies only the depth used entries. this.hashes must be at least that long.
     */
    public StateHasher copyFrom(StateHasher other) {
        for (int i = 0; i < other.depth; i++) {
            this.hashes[i] = other.hashes[i];
        }
        this.lastKey = other.lastKey;
        this.depth = other.depth;
        this.hash = other.hash;
        return this;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer().append("[");
        for (int i = 0; i < depth; i++) {
            sb.append(hashes[i]);
            if (i < depth - 1) {
                sb.append(',');
            }
        }
        return sb.append(']').toString();
    }
}
