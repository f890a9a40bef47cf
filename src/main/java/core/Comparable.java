package core;

/** Order for ObjVector.mergeSort: true when left sorts after right. */
public interface Comparable
{
    boolean compare(Object left, Object right);
}
