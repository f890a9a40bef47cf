package common;

/**
 * A block held in a MemoryBuffer cache. Implementations also match their lookup key in equals and
 * hashCode.
 */
public interface MemoryC {
    int getMemory();

    boolean isDiscardable();

    void dispose();
}
