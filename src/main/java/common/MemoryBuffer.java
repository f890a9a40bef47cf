/*
 * Size-bounded cache of MemoryC blocks kept in a PriorityQueue, where new or looked-up blocks go
 * to the front. usedMemory is the running sum of block sizes. put adds to it and, once past the
 * high-water capacity, frees discardable blocks starting from the back. releaseBlock is the one
 * place that subtracts sizes and disposes blocks. Eviction can stop early once usage falls under
 * the low-water mark.
 */
package common;

import core.ObjQueue;
import core.PriorityQueue;

import engine.ShaderException;

public final class MemoryBuffer {
	private int lowWater;
	private int capacity;
	private String name;
	private PriorityQueue queue;
	private int usedMemory;

	public MemoryBuffer(int lowWaterMark, int highWaterMark) {
		this("", lowWaterMark, highWaterMark, 2048);
	}

	public MemoryBuffer(int lowWaterMark, int highWaterMark, int queueSize) {
		this("", lowWaterMark, highWaterMark, queueSize);
	}

	public MemoryBuffer(String name, int lowWaterMark, int highWaterMark) {
		this(name, lowWaterMark, highWaterMark, 2048);
	}

	public MemoryBuffer(String name, int lowWaterMark, int highWaterMark, int queueSize) {
		this.lowWater = lowWaterMark;
		this.capacity = highWaterMark;
		this.queue = new PriorityQueue(queueSize);
		this.name = name;
	}

	private void releaseBlock(MemoryC block) {
		usedMemory -= block.getMemory();
		block.dispose();
	}

	public void del(Object key) {
		// moveToFirst puts the found block at index 0, which is why index 0 is the one removed
		// next.
		MemoryC memory = (MemoryC) queue.moveToFirst(key);
		if (memory != null) {
			queue.remove(0);
			releaseBlock(memory);
		}
	}

	public void freeAll() {
		for (int i = 0; i < queue.size(); i++) {
			releaseBlock((MemoryC) queue.get(i));
		}
		queue.clear();
	}

	public int freeMemory(int memory) {
		int n = queue.size();
		int result = 0;
		// Walks from the back toward the front and stops before index 0, so the front block is
		// never freed here. Blocks of size 0 are skipped.
		for (int i = n - 1; i > 0; i--) {
			MemoryC block = (MemoryC) queue.get(i);
			if (block.isDiscardable()) {
				int size = block.getMemory();
				if (size != 0) {
					queue.remove(i);
					releaseBlock(block);
					// Eviction stops once usage is under lowWater, as long as lowWater is below
					// capacity, even if less than requested was freed.
					boolean byPassing = usedMemory < lowWater && lowWater < capacity;
					result += size;
					if (result >= memory || byPassing) {
						break;
					}
				}
			}
		}
		return result;
	}

	public MemoryC get(Object key) {
		return (MemoryC) queue.moveToFirst(key);
	}

	public int getDiscardableMemory() {
		// When the two marks are equal, nothing counts as discardable.
		if (lowWater == capacity) return 0;
		int result = 0;
		for (int i = queue.size() - 1; i >= 0; i--) {
			MemoryC block = (MemoryC) queue.get(i);
			if (block.isDiscardable()) {
				int size = block.getMemory();
				result += size;
				// Stops before the block that would take usage under lowWater. With used 100,
				// lowWater 60 and discardable sizes 30 then 20 from the back, the result is 30,
				// since 100 - 50 falls below 60.
				if (usedMemory - result < lowWater) {
					return result - size;
				}
			}
		}
		return result;
	}

	public ObjQueue getElements() {
		return queue;
	}

	public void put(MemoryC block) {
		int delta = block.getMemory();
		usedMemory += delta;
		if (usedMemory > capacity) {
			// Frees at least an eighth of capacity: capacity 800 and usage 820 asks for 100, not
			// 20. request is always at least 1 here, so the percentage never divides by zero.
			int request = usedMemory - capacity;
			int minimal = capacity / 8;
			if (request < minimal) request = minimal;
			int result = freeMemory(request);
			int percent = result * 100 / request;
			System.out.println("Memory buffer " + name + " free " + percent + "%");
		}
		queue.appendFirst(block);
		// The block is already in the queue and counted when this throws.
		if (usedMemory > capacity) {
			String signal = "Memory buffer " + name + " overflow " + usedMemory + ":" + capacity;
			throw new ShaderException(signal);
		}
	}
}
