package core;

/**
 * Four floats with public fields, a homogeneous point. Operations change this vector and return it.
 */
public final class Vector4
{
    public float x, y, z, w;

    public Vector4 set(float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Vector4 sub(Vector4 v)
    {
        return set(x - v.x, y - v.y, z - v.z, w - v.w);
    }

    /** w grows to at least size. */
    public Vector4 extend(float size)
    {
        if (size > w) w = size;
        return this;
    }

    /** Perspective divide: x, y and z over w, then w is 1. */
    public Vector4 scalar()
    {
        return set(x / w, y / w, z / w, 1.0f);
    }
}
