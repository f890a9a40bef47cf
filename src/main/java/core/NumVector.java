/*
 * A growable array of ints. size counts the used slots, and the backing array grows by half plus
 * one whenever an append or insert needs room. get, set and swap check only the backing array's
 * bounds, not size.
 */
package core;

public final class NumVector {

    public static final int DefaultCapacity = 16;

    private int size;
    private int[] data;

    // --------------------------------------------------------------------------------------

    public NumVector() {
        this(DefaultCapacity);
    }

    public NumVector(int capacity) {
        if (capacity < 0) {
            throw new RuntimeException("Capacity cannot be negative");
        }
        this.data = new int[capacity];
    }

    public void append(int num) {
        // Grows only when the backing array is full.
        setCapacity(this.size + 1);
        this.data[this.size++] = num;
    }

    public void clear() {
        this.size = 0;
    }

    public int get(int index) {
        return this.data[index];
    }

    public int indexOf(int num) {
        for (int i = 0; i < this.size; i++) {
            if (num == this.data[i]) {
                return i;
            }
        }
        return -1;
    }

    public void insert(int index, int num) {
        // An index at or past size becomes an append, so no gap is left. insert(99, x) on 3
        // elements puts x at 3.
        if (index >= this.size) {
            append(num);
            return;
        }
        setCapacity(this.size + 1);

        int moveCount = this.size - index;
        if (moveCount > 0) {
            System.arraycopy(this.data, index, this.data, index + 1, moveCount);
        }

        this.data[index] = num;
        this.size++;
    }

    public int remove(int index) {
        int result = this.data[index];
        int numMoved = this.size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(this.data, index + 1, this.data, index, numMoved);
        }
        // The freed last slot is zeroed after the shift left.
        this.data[--this.size] = 0;
        return result;
    }

    public void set(int index, int num) {
        this.data[index] = num;
    }

    public void setCapacity(int capacity) {
        int length = this.data.length;
        if (capacity <= length) {
            return;
        }

        // Example: 16 slots grow to 25. If that is still short, the requested capacity is used, so
        // an empty array grows to 1 slot.
        int expanded = length * 3 / 2 + 1;
        if (expanded < capacity) {
            expanded = capacity;
        }

        int[] newData = new int[expanded];
        System.arraycopy(this.data, 0, newData, 0, this.size);
        this.data = newData;
    }

    public int size() {
        return size;
    }

    public void swap(int index1, int index2) {
        int num1 = this.data[index1];
        int num2 = this.data[index2];
        this.data[index1] = num2;
        this.data[index2] = num1;
    }
}
