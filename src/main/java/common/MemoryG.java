package common;

import adapter.AdaGL;

/**
 * A GL resource held by VideoMemoryManager. dispose() only gives up its memory account and may
 * run on any thread; dispose(gl) deletes its GL objects on the GL thread.
 */
public interface MemoryG {
    int getMemory();

    boolean isDiscardable();

    void dispose();

    void dispose(AdaGL gl);
}
