package engine;

import adapter.AdaGL;

import common.MemoryG;
import common.Toolkit;

import core.ObjVector;
import core.PriorityQueue;

import java.nio.ByteBuffer;

/**
 * Video memory manager with LRU texture cache. Tracks GPU memory budget,
 * caches textures, and evicts discardable entries when budget is exceeded.
 */
public final class VideoMemoryManager {

	/** Shared pixel transfer buffer for uploads. */
	public static ByteBuffer sharedBuffer;
	/** Max VRAM budget in bytes. */
	private static int videoMemoryBudget;
	/** Currently tracked usage in bytes. */
	private static int videoMemoryUsed;
	/** LRU cache: textures are promoted on access, evicted from the tail. */
	private static PriorityQueue cachedImages = new PriorityQueue(16384);
	/** Pending-release list: textures wait here until GL thread can destroy them. */
	private static ObjVector discardedImages = new ObjVector();

	/** Look up cached texture by id, promoting to LRU front. */
	public static MemoryG getCached(Object key) {
		return (MemoryG) cachedImages.moveToFirst(key);
	}

	/** Allocate the shared pixel buffer and read the video memory budget from settings. */
	public static void initVideoMemory() {
		// Settings are in KB, so VideoMemory 65536 gives a 64 MB budget. Values of 2097152 or more
		// shift to a non-positive budget and throw.
		int size = ScriptSettings.getNum("OS") == 0 ? 16385 : 4112;
		sharedBuffer = Toolkit.getNativeBuffer(size << 10);
		videoMemoryBudget = ScriptSettings.getNum("VideoMemory") << 10;
		if (videoMemoryBudget < 1)
			throw new ShaderException("Video Memory must be define");
		GsMMC.applyMemory(sharedBuffer.limit());
	}

	/**
	 * Reserve VRAM for a new texture. Evicts discardable cached entries
	 * if budget would be exceeded.
	 */
	public static void allocate(int size) {
		int free = getFreeMemory();
		if (size > free) {
			// Each eviction pass targets at least an eighth of the budget. Since the budget is at
			// least 1024 bytes, target / 100 is never zero in the message.
			int target = Math.max(size - free, videoMemoryBudget / 8);
			int freed = freeDiscardable(target);
			System.out.println("Video buffer free " + freed / (target / 100) + "%");
		}
		free = getFreeMemory();
		if (size > free)
			throw new ShaderException("Video buffer overflow " + size + ":" + free);
		videoMemoryUsed += size;
	}

	/** Actually dispose GL resources for all textures queued for removal. */
	public static void flushDiscarded(AdaGL gl) {
		// The lock guards against discardImage appending while the list is disposed.
		synchronized (discardedImages) {
			for (int i = 0; i < discardedImages.size(); i++) {
				MemoryG direct = (MemoryG) discardedImages.get(i);
				direct.dispose(gl);
			}
			discardedImages.clear();
		}
	}

	/** Track a new memory-consuming resource and add it to the LRU cache. */
	public static void register(MemoryG mg) {
		// Reserving first means an overflow exception leaves the cache untouched.
		allocate(mg.getMemory());
		cachedImages.appendFirst(mg);
	}

	/** Clear entire cache. */
	public static void discardAll() {
		for (int i = 0; i < cachedImages.size(); i++) {
			MemoryG tex = (MemoryG) cachedImages.get(i);
			discardImage(tex);
		}
		cachedImages.clear();
	}

	/** Release externally tracked memory. No cache removal. */
	public static void releaseMemory(int size) {
		videoMemoryUsed -= size;
	}

	/** Full teardown: discard all + flush. */
	public static void releaseAll(AdaGL gl) {
		discardAll();
		flushDiscarded(gl);
	}

	/** Remove texture and defer GL disposal to flushDiscarded(). */
	private static void discardImage(MemoryG tex) {
		// The size must be read before dispose(), which for ImageSprite zeroes memoryBytes.
		int size = tex.getMemory();
		tex.dispose();
		videoMemoryUsed -= size;
		synchronized (discardedImages) {
			discardedImages.append(tex);
		}
	}

	/** Discard specific cached texture. */
	public static void discard(Object key) {
		// Promoting the match to index 0 lets it be removed by position.
		MemoryG tex = (MemoryG) cachedImages.moveToFirst(key);
		if (tex != null) {
			cachedImages.remove(0);
			discardImage(tex);
		}
	}

	/** Remaining VRAM in bytes. */
	public static int getFreeMemory() {
		return videoMemoryBudget - videoMemoryUsed;
	}

	/** Walk cache tail-to-head, discarding discardable textures until target freed. */
	private static int freeDiscardable(int required) {
		int freed = 0;
		// Tail entries are least recently used. Removing at i leaves the unvisited lower indexes
		// unchanged.
		for (int i = cachedImages.size() - 1; i >= 0; i--) {
			MemoryG  image = (MemoryG ) cachedImages.get(i);
			if (!image.isDiscardable()) continue;
			int size = image.getMemory();
			// Zero-size entries free nothing, so they stay cached.
			if (size == 0) continue;
			cachedImages.remove(i);
			discardImage(image);
			freed += size;
			if (freed >= required) break;
		}
		return freed;
	}

}
