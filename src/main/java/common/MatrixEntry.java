package common;

import engine.GsMMC;
import engine.GsManager;
import engine.ScriptSettings;

/* Cacheable entry keyed by resource name and action index. */
public final class MatrixEntry implements MemoryC {
    /* Frame matrix storage: matrix count x 12 floats per frame */
    private float[/*frame-count*/][/*matrix-count x 12*/] data;
    /* - lookup key derived from resource name and action index */
    private CacheKey key;
    /* - frame tick of the last usage, used for eviction */
    private int lastUsedFrame;
    /* - matrix entry count per frame, derived from skeleton bone count */
    private int matrixCount;
    /* - byte size reserved from the memory pool */
    private int memorySize;
    /* Memory pool shared by all matrix entries */
    private static MemoryBuffer buffer;
    /* Reusable key instance to avoid allocation during lookup */
    private static CacheKey keyBuilder = new CacheKey();

    /**
     * Sizes the entry from the skeleton loaded for modelPath; frame slots start empty and are
     * filled by storeFrame.
     */
    private MatrixEntry(String modelPath, int actionIndex) {
        /* Skeleton provides frame count and bone count for sizing */
        int frameCount;
        Skeleton skeleton = Skeleton.load(modelPath);
        /* Store one extra frame so frame index range is [0, lastFrame] */
        frameCount = skeleton.getFrameCount(actionIndex) + 1;
        matrixCount = skeleton.getBoneCount();
        /* Each matrix is 12 floats of 4 bytes */
        memorySize = (matrixCount * frameCount) * 12 * 4;
        /* Plus 8 bytes per frame */
        memorySize += frameCount * 8;
        // Worked size for 20 bones and 30 frames: frameCount 31, 20*31*48 = 29760 plus 31*8 = 248,
        // total 30008. dispose passes this same value to freeMemory, so it must not change in
        // between.
        GsMMC.applyMemory(memorySize);
        key = new CacheKey(modelPath, actionIndex);
        // Only the outer array is allocated here; a null slot means that frame has not been stored
        // yet.
        data = new float[frameCount][];
    }

    public static void initBuffer() {
        int range, capacity;
        // MatrixMemory is multiplied by 1024, and 0 falls back to 4096, giving 4194304; half of
        // that, 2097152, is the first MemoryBuffer argument.
        range = 1024 * (ScriptSettings.getNum("MatrixMemory") == 0 ?
                4096 : ScriptSettings.getNum("MatrixMemory"));
        capacity = range;
        buffer = new MemoryBuffer("matrix", capacity / 2, capacity);
        GsMMC.appendBuffer(buffer);
    }

    /* Checks the length against its limit: 96 when full3D, else 48 */
    public static boolean isValidSize(int length, boolean full3D) {
        boolean isValid = true;
        // Limits are inclusive: 96 or 48 passes, 97 or 49 fails, and negative lengths pass.
        if (full3D) {
            if (length > 96) isValid = false;
        } else {
            if (length > 48) isValid = false;
        }
        return isValid;
    }

    /* Reads a stored transform and updates its last-used frame */
    public static boolean readMatrix(String resKey, int modelIndex,
                                     int frameIndex, float[] targetData) {
        boolean isSuccess = false;
        // keyBuilder is one shared instance, so each lookup overwrites it and it must not be held
        // after the call.
        MatrixEntry entry = (MatrixEntry) buffer.get(keyBuilder.init(resKey, modelIndex));
        if (entry != null) {
            isSuccess = true;
            // The tick is refreshed even when the frame slot is empty, so a hit on the entry keeps
            // it out of eviction for this tick.
            entry.lastUsedFrame = GsManager.getFrameTick();
            isSuccess = entry.copyFrame(frameIndex, targetData);
        }
        return isSuccess;
    }

    /* Frees all cached entries */
    public static void releaseAll() {
        buffer.freeAll();
    }

    /* Writes a transform snapshot into a new or existing entry */
    public static void writeMatrix(String resKey, int actionIndex,
                                   int frameIndex, float[] sourceData) {
        MatrixEntry entry = (MatrixEntry) buffer.get(keyBuilder.init(resKey, actionIndex));
        if (entry == null) {
            // resKey is used as the model path, so a miss loads the skeleton and reserves memory
            // before the frame is stored.
            entry = new MatrixEntry(resKey, actionIndex);
            buffer.put(entry);
        }
        entry.lastUsedFrame = GsManager.getFrameTick();
        entry.storeFrame(frameIndex, sourceData);
    }

    /* Copies the cached data of this frame into the output array */
    public boolean copyFrame(int frameIndex, float[] targetData) {
        /* Treat a missing frame as a miss, not an exception */
        float[] entryData = this.data[frameIndex];
        // Only a null slot is a miss; a frameIndex outside 0 to frameCount-1 throws.
        if (entryData == null) {
            return false;
        }
        // targetData must hold at least matrixCount * 12 floats.
        System.arraycopy(entryData, 0, targetData, 0, entryData.length);
        return true;
    }

    /* Stores the supplied matrix data for this frame */
    public void storeFrame(int frameIndex, float[] storeData) {
        /* First frame write wins; later writes keep existing data */
        if (this.data[frameIndex] != null) {
            return;
        }
        // The data is copied, so later changes to storeData do not reach the cache; storeData
        // needs at least matrixCount * 12 floats.
        float[] entryData = new float[matrixCount * 12];
        System.arraycopy(storeData, 0, entryData, 0, entryData.length);
        this.data[frameIndex] = entryData;
    }

    @Override
    public void dispose() {
        // After dispose, data and key are null, so copyFrame, storeFrame, equals and hashCode
        // would throw if the entry were used again.
        this.data = null;
        this.key = null;
        GsMMC.freeMemory(memorySize);
        /* Nothing is held after release */
        memorySize = 0;
    }

    @Override
    public boolean equals(Object that) {
        // Accepts a bare CacheKey as well as an entry, so lookups through keyBuilder match stored
        // entries; any other type throws ClassCastException.
        CacheKey otherKey =
                that instanceof MatrixEntry ? ((MatrixEntry) that).key : (CacheKey) that;
        /* Delegates to CacheKey for hash-based equality */
        return this.key.equals(otherKey);
    }

    @Override
    public int getMemory() {
        return memorySize;
    }

    @Override
    public int hashCode() {
        /* Uses the key hash so equal entries map to the same slot */
        return this.key.hashCode();
    }

    /**
     * True once the frame tick has moved past the last read or write.
     */
    @Override
    public boolean isDiscardable() {
        /* Entries unused this frame are safe to evict */
        return (this.lastUsedFrame < GsManager.getFrameTick());
    }

    /*==============
        Cache key
    ==============*/
    private final static class CacheKey {
        /**
         * Packed value from init, for example name hash 3 and index 5 give 3 << 8 = 768, plus 5 =
         * 773. Pairs that pack to the same int count as one key.
         */
        public int hash;

        public CacheKey() {
        }

        public CacheKey(String s, int index) {
            init(s, index);
        }

        /* Packs resource name and action index into a single integer key */
        public CacheKey init(String s, int index) {
            /* Name hash shifted left by 8 bits, plus the action index */
            /* Allows fast slot lookup without storing raw strings */
            hash = (s.hashCode() << 8) + index;
            return this;
        }

        @Override
        public boolean equals(Object that) {
            // Casts without a type check, so a non-CacheKey argument throws.
            CacheKey other = (CacheKey) that;
            boolean isEqual = false;
            /* Equality is based solely on the packed hash value */
            if (this.hash == other.hash) isEqual = true;
            return isEqual;
        }

        @Override
        public int hashCode() {
            /* Returns the packed hash directly */
            return this.hash;
        }
    }
}
