/*
 * A growable array of objects with list and queue style access, plus an in-place bottom-up merge
 * sort. mergeSort merges through one static 4096-slot buffer shared by every ObjVector, so a
 * single merge can hold at most 4096 elements from its two runs. Capacity grows by half plus one,
 * as in NumVector.
 */
package core;

public final class ObjVector {

    public static final int DefaultCapacity = 8;

    private static Object[] sort = new Object[4096];

    private Object[] data;
    private int size;

    // --------------------------------------------------------------

    public ObjVector() {
        this(DefaultCapacity);
    }

    public ObjVector(int capacity) {
        this.data = new Object[capacity];
    }

    public void append(Object obj) {
        setCapacity(this.size + 1);
        this.data[this.size++] = obj;
    }

    public void appendFirst(Object obj) {
        insert(0, obj);
    }

    public void appendLast(Object obj) {
        append(obj);
    }

    public void clear() {
        for (int i = 0; i < this.size; i++) {
            this.data[i] = null;
        }
        this.size = 0;
    }

    public Object get(int index) {
        return this.data[index];
    }

    public Object get(Object obj) {
        int index = indexOf(obj);
        return index >= 0 ? get(index) : null;
    }

    public Object getFirst() {
        return get(0);
    }

    /**
     * On an empty vector this reads index -1 and throws.
     */
    public Object getLast() {
        return get(this.size - 1);
    }

    /**
     * Calls equals on each stored element, so a null element before a match throws.
     */
    public int indexOf(Object obj) {
        for (int i = 0; i < this.size; i++) {
            if (this.data[i].equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    public void insert(int index, Object obj) {
        // Indices at or past size append, so no gap is ever left.
        if (index >= this.size) {
            append(obj);
            return;
        }
        setCapacity(this.size + 1);

        int moveCount = this.size - index;
        if (moveCount > 0) {
            System.arraycopy(this.data, index, this.data, index + 1, moveCount);
        }

        this.data[index] = obj;
        this.size++;
    }

    /**
     * Sorts data[left..right) by merging runs of width 1, 2, 4 and so on. compare returning true
     * takes the right element first, so an element that returns false on a tie stays ahead.
     * Example with [3,1], if compare(3,1) is true: 1 goes to the buffer, the right run is used up,
     * 3 moves to slot 1, and the buffer refills slot 0, giving [1,3].
     */
    public void mergeSort(int left, int right, Comparable comparator) {
        int total = right - left;
        for (int width = 1; width < total; width *= 2) {
            int nextIndex;
            for (int i = left; i < right - width; i = nextIndex) {
                int mid = i + width;

                nextIndex = mid + width;
                if (nextIndex > right) {
                    nextIndex = right;
                }

                int k = 0;
                int leftIndex = i;
                int rightIndex = mid;
                // The loop stops once either run is used up. Any elements left in the right run
                // are already in their final slots at the end of the range.
                if (leftIndex < mid) {
                    int rightLimit = nextIndex;
                    if (rightIndex < rightLimit) {
                        while (true) {
                            boolean chooseRight = comparator.compare(this.data[leftIndex], this.data[rightIndex]);
                            if (chooseRight) {
                                sort[k++] = this.data[rightIndex++];
                            } else {
                                sort[k++] = this.data[leftIndex++];
                            }
                            if (leftIndex >= mid || rightIndex >= rightLimit) {
                                break;
                            }
                        }
                    }

                    // Left elements that are still unmerged shift to the end of the range, from
                    // the back.
                    while (leftIndex < mid) {
                        rightIndex--;
                        mid--;
                        this.data[rightIndex] = this.data[mid];
                    }
                }

                // The merged prefix in the buffer is copied back from the back, into the slots
                // just before rightIndex.
                while (k > 0) {
                    rightIndex--;
                    k--;
                    this.data[rightIndex] = sort[k];
                }
            }
        }
    }

    public Object remove(int index) {
        int moveCount = this.size - index - 1;
        // Both branches read the element at index, because moveCount is 0 only when index is the
        // last slot.
        Object oldValue = moveCount > 0
                ? this.data[index]
                : this.data[this.size - 1];

        if (moveCount > 0) {
            System.arraycopy(this.data, index + 1, this.data, index, moveCount);
        }
        // The freed slot is nulled so the vector does not keep a reference to the removed object.
        this.data[--this.size] = null;
        return oldValue;
    }

    public Object remove(Object obj) {
        int index = indexOf(obj);
        return index >= 0 ? remove(index) : null;
    }

    public Object removeFirst() {
        return remove(0);
    }

    public Object removeLast() {
        return remove(this.size - 1);
    }

    public void set(int index, Object obj) {
        this.data[index] = obj;
    }

    public void setCapacity(int capacity) {
        int length = this.data.length;
        if (capacity <= length) {
            return;
        }

        // Example: 8 slots grow to 13, and a request larger than that is used as is.
        int expanded = length * 3 / 2 + 1;
        if (expanded < capacity) {
            expanded = capacity;
        }

        Object[] newData = new Object[expanded];
        System.arraycopy(this.data, 0, newData, 0, this.size);
        this.data = newData;
    }

    public int size() {
        return this.size;
    }

    public void swap(int index1, int index2) {
        Object temp = this.data[index1];
        this.data[index1] = this.data[index2];
        this.data[index2] = temp;
    }
}
