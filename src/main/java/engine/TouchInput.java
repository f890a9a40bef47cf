/*
 * Buffers pointer events for two slots and turns them into per-slot press states. recordEvent
 * queues [type, x, y] triples in a per-slot ring, and processEvents takes up to one triple per
 * slot per call, updating last position, state and phase, which the getters then read.
 * getSlotState(-1) and releaseSlot share pendingSlot, so releaseSlot must follow a
 * getSlotState(-1) call that found a slot.
 */
package engine;

public final class TouchInput {
    private static int activeSlot;
    private static boolean[] slotUsed = new boolean[286];
    /**
     * Offsets wrap modulo 123, a multiple of 3, so a triple never straddles the end and 41 triples
     * fit.
     */
    private static int[][] eventRings = new int[2][126];
    private static int[] slotStates = new int[2];
    /**
     * Both indexes only grow by 3, so their difference is three times the number of queued
     * triples.
     */
    private static int[] readIndex = new int[2];
    private static int[] writeIndex = new int[2];
    private static int[] lastX = new int[2];
    private static int[] lastY = new int[2];
    private static int[] downX = new int[2];
    private static int[] downY = new int[2];
    private static int[] slotPhase = new int[2];
    private static int pendingSlot = -1;

    public static void reset() {
        resetSlot(-1);
    }

    public static synchronized void resetSlot(int slot) {
        for (int i = 0; i < 2; i++) {
            if (slot != -1 && slot != i) continue;
            slotPhase[i] = 0;
            slotStates[i] = 0;
            readIndex[i] = 0;
            writeIndex[i] = 0;
        }
        // Even a single-slot reset clears pendingSlot, every slotUsed flag and activeSlot.
        pendingSlot = -1;
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        activeSlot = 0;
    }

    public static synchronized void recordEvent(int slot, int x, int y, int eventType) {
        if (slot >= 2) return;
        int[] ring = eventRings[slot];
        // Replace the last queued event if it has the same type
        if (readIndex[slot] < writeIndex[slot]) {
            // writeIndex - 3 is the newest triple; for example, writeIndex 126 gives 123 % 123 =
            // 0, the first offset reused after a wrap.
            int lastOffset = (writeIndex[slot] - 3) % (ring.length - 3);
            if (ring[lastOffset] == eventType) {
                ring[lastOffset + 1] = x;
                ring[lastOffset + 2] = y;
                return;
            }
        }
        int offset = writeIndex[slot] % (ring.length - 3);
        writeIndex[slot] += 3;
        ring[offset]   = eventType;
        ring[offset+1] = x;
        ring[offset+2] = y;
    }

    public static synchronized void setSlotActive(int slot, boolean active) {
        activeSlot = active ? slot : -1;
        slotUsed[slot] = active;
    }

    public static int findActiveSlot() {
        // After setSlotActive(false) stores -1, this rescans and picks the lowest used slot, or 0
        // when none is used.
        if (activeSlot != -1) return activeSlot;
        activeSlot = 0;
        for (int i = 0; i < slotUsed.length; i++) {
            if (slotUsed[i]) { activeSlot = i; break; }
        }
        return activeSlot;
    }

    public static boolean isSlotActive(int slot) {
        return slotUsed[slot];
    }

    public static int getSlotState(int slot) {
        // A negative slot means the first slot in phase 1, cached in pendingSlot until it is
        // released or an up event clears it.
        if (slot < 0 && pendingSlot < 0) {
            pendingSlot = findSlot(1);
            if (pendingSlot < 0) return 0;
        }
        return slot < 0 ? slotStates[pendingSlot] : slotStates[slot];
    }

    public static synchronized void processEvents() {
        for (int i = 0; i < 2; i++) {
            if (readIndex[i] < writeIndex[i]) {
                int[] ring = eventRings[i];
                int offset = readIndex[i] % (ring.length - 3);
                readIndex[i] += 3;
                int eventType = ring[offset];
                int x = ring[offset + 1];
                int y = ring[offset + 2];
                lastX[i] = x;
                lastY[i] = y;
                if (eventType == 2 && slotStates[i] == 1) {
                    // A press becomes state 2 after moving 15 or more on either axis; for example,
                    // down at (100,100) then a move to (110,116) differs by 16.
                    if (Math.abs(downX[i] - x) >= 15 ||
                        Math.abs(downY[i] - y) >= 15) {
                        slotStates[i] = 2;
                    }
                } else if (eventType == 0 && slotStates[i] != 0) {
                    slotStates[i] = 0;
                    if (pendingSlot == i) pendingSlot = -1;
                    slotPhase[i] = 0;
                } else if (eventType == 1 && slotStates[i] == 0) {
                    slotPhase[i] = 1;
                    slotStates[i] = 1;
                    downX[i] = x;
                    downY[i] = y;
                }
            }
        }
    }

    public static int getPrimaryState() {
        // While any slot is in phase 2, the primary state reads as 0.
        if (findSlot(2) >= 0) return 0;
        return slotStates[0];
    }

    public static int getLastX(int slot) {
        return lastX[slot];
    }

    public static int releaseSlot() {
        int slot = pendingSlot;
        pendingSlot = -1;
        // Phase 2 lasts until this slot's next type 0 event or a reset.
        slotPhase[slot] = 2;
        return slot;
    }

    public static int getLastY(int slot) {
        return lastY[slot];
    }

    public static int getPrimaryX() {
        return lastX[0];
    }

    private static int findSlot(int phase) {
        for (int i = 0; i < slotPhase.length; i++) {
            if (slotPhase[i] == phase) return i;
        }
        return -1;
    }

    public static int getPrimaryY() {
        return lastY[0];
    }
}
