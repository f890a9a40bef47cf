/*
 * Tracks one global budget for registered memory buffers. Callers charge it with applyMemory and
 * refund it with freeMemory. When a charge would use up the budget, reclaimMemory asks the buffer
 * with the most discardable memory to release some, repeating until enough is free.
 */
package engine;

import common.MemoryBuffer;

import core.ObjVector;

public final class GsMMC {

    private static ObjVector buffers = new ObjVector();
    private static int freeMemory = -1;

    public static void initialize() {
        // The settings are scaled by 1024; for example, 64 total and 16 kept gives 49152. Before
        // this runs the budget is -1, and the `>= 0` test in applyMemory then never triggers
        // reclaiming.
        freeMemory = (ScriptSettings.getNum("TotalMemory") - ScriptSettings.getNum("KeepMemory")) * 1024;
    }

    public static void appendBuffer(MemoryBuffer mb) {
        if (buffers.indexOf(mb) >= 0) return;
        buffers.append(mb);
    }

    public static void freeMemory(int size) {
        freeMemory += size;
    }

    public static void applyMemory(int size) {
        if (freeMemory <= size && freeMemory >= 0)
            reclaimMemory(size, true);
        freeMemory -= size;
    }

    // Frees discardable memory from the largest buffers until enough is available
    private static void reclaimMemory(int required, boolean doThrow) {
        while(true) {
            MemoryBuffer best = null;
            // Only buffers with more than 65536 discardable are chosen. When none qualify, the
            // loop ends and, with doThrow, a ShaderException is thrown.
            int maxDiscardable = 65536;
            for (int i = 0; i < buffers.size(); i++) {
                final MemoryBuffer mb = (MemoryBuffer)buffers.get(i);
                final int discardable = mb.getDiscardableMemory();
                if (discardable > maxDiscardable) {
                    best = mb;
                    maxDiscardable = discardable;
                }
            }

            if (best == null)
                break;

            best.freeMemory(Math.min(required, maxDiscardable));

            if (freeMemory > required)
                return;
        }

        if (doThrow) {
            String msg = "System memory overflow " + required + ":" + freeMemory;
            throw new ShaderException(msg);
        }
    }

    public static int getFreeMemory() {
        return freeMemory;
    }

}
