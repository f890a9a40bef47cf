/*
 * A ray with an origin and a direction, built from a screen point by unprojection and tested
 * against axis-aligned boxes, spheres and triangles. Each test writes its hit point into the
 * caller's vector. The sphere test treats direction as unit length, which computeRay and
 * Occluder's local ray provide by normalizing. Scratch vectors and matrices are static and shared
 * by every Ray.
 */
package math;

import core.Matrix4;
import core.Vector3;
import core.Vector4;

public final class Ray
{
    public Vector3 direction = new Vector3(0.0f, 0.0f, 1.0f);
    public Vector3 origin    = new Vector3();

    /**
     * intersectBox and intersectSphere use slot 0; intersectTriangle uses all five.
     */
    private static Vector3[] scratchVectors = new Vector3[5];
    private static Vector4[] scratchVec4   = new Vector4[2];

    private static Matrix4 tmpMatrixA = new Matrix4();
    private static Matrix4 tmpMatrixB = new Matrix4();
    private static Matrix4 invMatrix   = new Matrix4();
    private static int[]   tmpInts     = new int[4];
    private static float[] tmpFloats   = new float[2];

    static
    {
        for (int i = 0; i < scratchVectors.length; i++)
        {
            scratchVectors[i] = new Vector3();
        }
        for (int i = 0; i < scratchVec4.length; i++)
        {
            scratchVec4[i] = new Vector4();
        }
    }

    /**
     * tv holds the entry and exit parameters. A positive denominator raises entry, a negative one
     * lowers exit, and the ray misses when they cross. A zero denominator means the ray runs
     * parallel to the plane and passes only when numer ≤ 0, meaning its origin is on the inner
     * side.
     */
    private boolean clipSlab(float denom, float numer, float[] tv)
    {
        float t = numer / denom;
        if (denom > 0.0f)
        {
            if (t > tv[1]) return false;
            if (t > tv[0]) tv[0] = t;
            return true;
        }
        if (denom < 0.0f)
        {
            if (t < tv[0]) return false;
            if (t < tv[1]) tv[1] = t;
            return true;
        }
        return numer <= 0.0f;
    }

    /** AABB 相交检测，返回 0=miss, 1=进入点, 2=进入+离开点 */
    public int intersectBox(Vector3 center, float halfW, float halfH, float halfD, Vector3 outIntersect)
    {
        Vector3 v3 = scratchVectors[0];
        v3.set(origin).sub(center);
        tmpFloats[1] = Float.POSITIVE_INFINITY;
        // Entry starts at 0, so parts of the box behind the origin are ignored; exit starts
        // unbounded.
        tmpFloats[0] = 0;
        float orig0 = tmpFloats[0];
        float orig1 = tmpFloats[1];
        if (!clipSlab(direction.x, -v3.x - halfW, tmpFloats)) return 0;
        if (!clipSlab(-direction.x, v3.x - halfW, tmpFloats)) return 0;
        if (!clipSlab(direction.y, -v3.y - halfH, tmpFloats)) return 0;
        if (!clipSlab(-direction.y, v3.y - halfH, tmpFloats)) return 0;
        if (!clipSlab(direction.z, -v3.z - halfD, tmpFloats)) return 0;
        if (!clipSlab(-direction.z, v3.z - halfD, tmpFloats)) return 0;
        // Both bounds stay unchanged with a zero direction, which is reported as a miss.
        if (tmpFloats[0] == orig0 && tmpFloats[1] == orig1) return 0;
        Vector3 intersect = outIntersect;
        // The hit lies at the entry parameter. An origin inside the box keeps entry at 0, so the
        // hit is the origin itself.
        intersect.set(direction).mul(tmpFloats[0]).add(origin);
        // Exit equal to entry means the ray only grazes an edge or corner.
        if (tmpFloats[1] > tmpFloats[0]) return 2;
        return 1;
    }

    /** 球体相交检测，返回 0=miss, 1=起点在球内或相切, 2=从外部进入 */
    public int intersectSphere(Vector3 center, float radius, Vector3 outIntersect)
    {
        Vector3 v3 = scratchVectors[0];
        v3.set(origin).sub(center);
        // a ≤ 0 means the origin is inside or on the sphere, and then t = √(b² − a) − b is the
        // exit distance. For example, an origin at the center with radius 5 gives t = 5.
        float a = v3.dot(v3) - radius * radius;
        if (a <= 0.0f)
        {
            float a2 = direction.dot(v3);
            float disc = a2 * a2 - a;
            float t = (float)Math.sqrt(disc) - a2;
            Vector3 intersect = outIntersect;
            intersect.set(direction).mul(t).add(origin);
            return 1;
        }
        float b = direction.dot(v3);
        // With the origin outside, b ≥ 0 means the center is not ahead, so there is no hit.
        if (b >= 0.0f) return 0;
        float disc = b * b - a;
        if (disc < 0.0f) return 0;
        // From origin (0, 0, -10) along +Z toward a radius-2 sphere at the origin: a = 96, b =
        // -10, disc = 4 and t1 = 8, giving hit (0, 0, -2).
        if (disc >= 0.0001f)
        {
            float sqrtDisc = (float)Math.sqrt(disc);
            float t1 = -b - sqrtDisc;
            Vector3 intersect = outIntersect;
            intersect.set(direction).mul(t1).add(origin);
            return 2;
        }
        // A discriminant under 0.0001 counts as tangent, so the point of closest approach at t =
        // −b is returned.
        Vector3 intersect = outIntersect;
        intersect.set(direction).mul(-b).add(origin);
        return 1;
    }

    /** 从屏幕坐标构造射线 */
    public void computeRay(Matrix4 viewMatrix, Matrix4 perspMatrix, int[] vp, float screenX, float screenY)
    {
        Matrix4 matrix = invMatrix;
        viewMatrix.mul(perspMatrix, matrix);
        matrix.invert();
        // Screen Y is flipped against the viewport height, then both axes map to -1..1. Viewport
        // (0, 0, 800, 600) and point (400, 300) give (0, 0).
        float lastY = vp[3] - screenY;
        Vector4[] scratch = scratchVec4;
        scratch[0].x = (screenX - vp[0]) * 2.0f / vp[2] - 1.0f;
        scratch[0].y = (lastY - vp[1]) * 2.0f / vp[3] - 1.0f;
        // Points at depth -1 and 1 are unprojected. Their difference gives the direction, and the
        // origin sits on the first.
        scratch[0].z = -1.0f;
        scratch[0].w = 1.0f;
        scratch[1].x = scratch[0].x;
        scratch[1].y = scratch[0].y;
        scratch[1].z = 1.0f;
        scratch[1].w = 1.0f;
        matrix.mul(scratch[0]);
        scratch[0].scalar();
        matrix.mul(scratch[1]);
        scratch[1].scalar();
        scratch[1].sub(scratch[0]);
        origin.set(scratch[0].x, scratch[0].y, scratch[0].z);
        direction.set(scratch[1].x, scratch[1].y, scratch[1].z);
        direction.normalize();
    }

    /** 从另一个射线复制 */
    public void set2(Ray other)
    {
        direction.set(other.direction);
        origin.set(other.origin);
    }

    /** Moller-Trumbore 射线-三角形相交 */
    public boolean intersectTriangle(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 outIntersect)
    {
        Vector3[] sv = scratchVectors;
        Vector3 edge1 = sv[0].set(v1).sub(v0);
        Vector3 edge2 = sv[1].set(v2).sub(v0);
        Vector3 pVec = sv[2].set(edge1).cross(edge2);
        Vector3 tVec = sv[3].set(origin).sub(v0);
        float det = direction.dot(pVec);
        float dirFlag = 1.0f;
        // Determinants within ±1.1920929E-7 (2^-23) count as parallel to the triangle and miss.
        if (det > 1.1920929E-7f)
            ;
        else if (det < -1.1920929E-7f)
        {
            // Making det positive lets u, v and t be compared with det directly, dividing only
            // once when a hit is found.
            det = -det;
            dirFlag = -1.0f;
        }
        else
            return false;
        Vector3 qVec = sv[4].set(tVec).cross(edge2);
        float u = direction.dot(qVec) * dirFlag;
        if (u < 0.0f) return false;
        float v = direction.dot(edge1.cross(tVec)) * dirFlag;
        if (v < 0.0f) return false;
        if (u + v > det) return false;
        float t = -(dirFlag) * tVec.dot(pVec);
        if (t >= 0.0f)
        {
            // outIntersect may be null when only the yes-or-no answer is needed.
            if (outIntersect != null)
            {
                outIntersect.set(direction).mul(t / det).add(origin);
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("Origin:").append(origin).append(',')
                                .append("Direction:").append(direction).toString();
    }
}
