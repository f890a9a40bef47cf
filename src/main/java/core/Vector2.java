package core;

/**
 * Two floats with public fields. Every operation changes this vector and returns it, so calls
 * chain.
 */
public final class Vector2
{
    public float x, y;

    public Vector2()
    {
    }

    public Vector2(float x, float y)
    {
        set(x, y);
    }

    public Vector2 set(float x, float y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 set(Vector2 v)
    {
        return set(v.x, v.y);
    }

    public Vector2 add(Vector2 v)
    {
        return set(x + v.x, y + v.y);
    }

    public Vector2 sub(Vector2 v)
    {
        return set(x - v.x, y - v.y);
    }

    public Vector2 mul(float scalar)
    {
        return set(x * scalar, y * scalar);
    }

    /** A zero vector gives NaN components. */
    public Vector2 normalize()
    {
        return mul((float)(1.0 / Math.sqrt(dot(this))));
    }

    public float dot(Vector2 v)
    {
        return x * v.x + y * v.y;
    }

    public float distance(Vector2 v)
    {
        float dx = x - v.x, dy = y - v.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
}
