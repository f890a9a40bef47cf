package core;

/**
 * Keeps a map from each element to its list node so moveToFirst can find a node without walking
 * the list. Elements are the map keys.
 */
public final class PriorityQueue  extends ObjQueue
{
  private HashMap map;
  
  public PriorityQueue()
  {
    this(256);
  }
  
  public PriorityQueue(int length)
  {
    map = new HashMap(length);
  }
  
  @Override
  protected Node addBefore(Object element, Node node)
  {
    Node head = super.addBefore( element, node );
    map.put( element, head );
    return head;
  }
  
  @Override
  public void clear()
  {
    map.clear();
    super.clear();
  }
  
  /**
   * Returns null when name is not queued. Otherwise the node is moved to just after header and its
   * element is returned.
   */
  public Object moveToFirst( Object name )
  {
    Node head = (Node)map.get( name );
    if (head == null) return null;
    if (head.prev != header) // if it is already first element, then no change is needed
    {
      // remove node from in-line position
      head.prev.next = head.next;
      head.next.prev = head.prev;
      // insert node as first element
      head.next = header.next;
      head.next.prev = head;
      head.prev = header;
      header.next = head;
    }
    return head.obj;
  }
  
  @Override
  protected Object remove(Node head)
  {
    // The map entry is dropped before the node is unlinked so that map and list hold the same
    // elements.
    map.del( head.obj );
    return super.remove(head);
  }
}
