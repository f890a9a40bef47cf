package core;

/**
 * A mutable boxed int, equal to and hashed as its value, so one instance can serve as a reusable
 * lookup key.
 */
public final class NumObj
{
    public int value;

    public NumObj(int value)
    {
        this.value = value;
    }

    public NumObj setValue(int value)
    {
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NumObj && ((NumObj)o).value == value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }
}
