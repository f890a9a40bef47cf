/*
 * A circular doubly linked list of objects. header is a sentinel whose next is the first node and
 * whose prev is the last, so an empty queue has header linked to itself. Every insertion goes
 * through addBefore and every removal through remove(Node). This keeps size and the links
 * consistent. node finds an index by walking from whichever end is nearer.
 */
package core;

public class ObjQueue {

    protected Node header;
    protected int size;

    public ObjQueue() {
        this.header = new Node(null, null, null);
        this.size = 0;
        this.header.prev = this.header;
        this.header.next = this.header;
    }

    /**
     * Links a new node between entry.prev and entry. Passing header appends at the end, and
     * passing header.next puts it in front.
     */
    protected Node addBefore(Object obj, Node entry) {
        Node newEntry = new Node(obj, entry, entry.prev);
        newEntry.prev.next = newEntry;
        newEntry.next.prev = newEntry;
        this.size++;
        return newEntry;
    }

    public void appendFirst(Object obj) {
        addBefore(obj, this.header.next);
    }

    public void appendLast(Object obj) {
        addBefore(obj, this.header);
    }

    /**
     * Clears the links and values of every node, not only the header's links.
     */
    public void clear() {
        Node entry = this.header.next;
        while (entry != this.header) {
            Node next = entry.next;
            entry.prev = null;
            entry.next = null;
            entry.obj = null;
            entry = next;
        }
        this.header.next = this.header;
        this.header.prev = this.header;
        this.size = 0;
    }

    public Object get(int index) {
        Node entry = node(index);
        return entry.obj;
    }

    /**
     * Calls equals on the stored elements, so a null stored element before a match throws. The
     * stored element is returned, not obj.
     */
    public Object get(Object obj) {
        Node entry = this.header;
        do {
            entry = entry.next;
            if (entry == this.header) {
                return null;
            }
        } while (!entry.obj.equals(obj));
        return entry.obj;
    }

    public Object getFirst() {
        return this.header.next.obj;
    }

    public Object getLast() {
        return this.header.prev.obj;
    }

    public int indexOf(Object obj) {
        Node entry = this.header.next;
        int i = 0;
        while (entry != this.header) {
            if (entry.obj.equals(obj)) {
                return i;
            }
            entry = entry.next;
            i++;
        }
        return -1;
    }

    public void insert(int index, Object obj) {
        Node entry = node(index);
        addBefore(obj, entry);
    }

    protected Node node(int index) {
        Node entry = this.header;
        // Indices in the upper half are reached backward from the tail. With size 10, index 7
        // takes three prev steps, and index 2 takes three next steps from the head. index == size
        // returns header, so insert(size, x) appends.
        if (index >= this.size >> 1) {
            int i = this.size;
            while (i > index) {
                entry = entry.prev;
                i--;
            }
        } else {
            int i = 0;
            while (i <= index) {
                entry = entry.next;
                i++;
            }
        }
        return entry;
    }

    public Object remove(int index) {
        Node entry = node(index);
        return remove(entry);
    }

    protected Object remove(Node entry) {
        // Reaching header means there was nothing to remove, so removeFirst and removeLast on an
        // empty queue throw.
        if (entry == this.header) {
            throw new RuntimeException("The queue is empty");
        }
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
        this.size--;
        return entry.obj;
    }

    public Object remove(Object obj) {
        Node entry = this.header;
        do {
            entry = entry.next;
            if (entry == this.header) {
                return null;
            }
        } while (!entry.obj.equals(obj));
        return remove(entry);
    }

    public Object removeFirst() {
        return remove(this.header.next);
    }

    public Object removeLast() {
        return remove(this.header.prev);
    }

    public Object set(int index, Object obj) {
        Node entry = node(index);
        Object old = entry.obj;
        entry.obj = obj;
        return old;
    }

    public int size() {
        return this.size;
    }

    protected final class Node {

        public Node next;
        public Node prev;
        public Object obj;

        public Node(Object obj, Node next, Node prev) {
            this.obj = obj;
            this.next = next;
            this.prev = prev;
        }
    }
}
