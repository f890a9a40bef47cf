/*
 * A mutable 3D float vector used as a chainable scratch value. set is the only write path, so add,
 * sub, mul, normalize and cross each compute from the current fields and overwrite them in place,
 * while dot and distance only read.
 */
package core;

/**
 * Three floats with public fields. Every operation changes this vector and returns it, so calls
 * chain.
 */
public final class Vector3
{
    public float x, y, z;

    public Vector3()
    {
    }

    public Vector3(float x, float y, float z)
    {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 v)
    {
        return set(v.x, v.y, v.z);
    }

    public Vector3 add(Vector3 v)
    {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 sub(Vector3 v)
    {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 mul(float scalar)
    {
        return set(x * scalar, y * scalar, z * scalar);
    }

    /** A zero vector gives NaN components. */
    public Vector3 normalize()
    {
        // Scales by one over the length, computed in double, so (3, 4, 0) becomes (0.6, 0.8, 0).
        return mul((float)(1.0 / Math.sqrt(dot(this))));
    }

    /** this = this x v */
    public Vector3 cross(Vector3 v)
    {
        // All three arguments are evaluated from the old components before set overwrites any of
        // them, so the result is never mixed. For example, (1, 0, 0) cross (0, 1, 0) gives (0, 0,
        // 1).
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public float dot(Vector3 v)
    {
        return x * v.x + y * v.y + z * v.z;
    }

    public float distance(Vector3 v)
    {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
