/*
 * Derives six clipping planes from a combined matrix and tests spheres and boxes against them.
 * extractPlanes must run before the tests, and the planes it stores hold until the next call. Each
 * plane is kept as a unit normal and a distance, so n·p + d is a signed distance and negative
 * values count as outside.
 */
package math;

import core.Matrix4;
import core.Vector3;

public final class FrustumCuller
{
    private Vector3[] planeNormals = new Vector3[6];
    /**
     * Plane offsets, paired index by index with planeNormals.
     */
    private float[]   planeDists   = new float[6];
    private Vector3   tmp          = new Vector3();

    public FrustumCuller()
    {
        for (int i = 0; i < 6; i++)
        {
            planeNormals[i] = new Vector3();
        }
    }

    private void normalizePlane(int idx)
    {
        Vector3 n = planeNormals[idx];
        // Dividing normal and distance by the normal's length turns n·p + d into a true distance,
        // which the sphere test compares with the radius. For example, normal (0, 0, 2) with d 4
        // becomes (0, 0, 1) with d 2.
        float invLen = (float)(1.0f / Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z));
        n.x *= invLen;
        n.y *= invLen;
        n.z *= invLen;
        planeDists[idx] *= invLen;
    }

    // six clip planes taken from the combined matrix, each normalized
    public void extractPlanes(Matrix4 mat)
    {
        // Planes 0 and 1 add and subtract the m2x entries to the m3x entries, and planes 2 and 3
        // do the same with the m0x entries. Planes 4 and 5 use the m1x entries with the signs
        // reversed.
        planeNormals[0].x = mat.m30 + mat.m20;
        planeNormals[0].y = mat.m31 + mat.m21;
        planeNormals[0].z = mat.m32 + mat.m22;
        planeDists[0]     = mat.m33 + mat.m23;
        normalizePlane(0);

        planeNormals[1].x = mat.m30 - mat.m20;
        planeNormals[1].y = mat.m31 - mat.m21;
        planeNormals[1].z = mat.m32 - mat.m22;
        planeDists[1]     = mat.m33 - mat.m23;
        normalizePlane(1);

        planeNormals[2].x = mat.m30 + mat.m00;
        planeNormals[2].y = mat.m31 + mat.m01;
        planeNormals[2].z = mat.m32 + mat.m02;
        planeDists[2]     = mat.m33 + mat.m03;
        normalizePlane(2);

        planeNormals[3].x = mat.m30 - mat.m00;
        planeNormals[3].y = mat.m31 - mat.m01;
        planeNormals[3].z = mat.m32 - mat.m02;
        planeDists[3]     = mat.m33 - mat.m03;
        normalizePlane(3);

        planeNormals[4].x = mat.m30 - mat.m10;
        planeNormals[4].y = mat.m31 - mat.m11;
        planeNormals[4].z = mat.m32 - mat.m12;
        planeDists[4]     = mat.m33 - mat.m13;
        normalizePlane(4);

        planeNormals[5].x = mat.m30 + mat.m10;
        planeNormals[5].y = mat.m31 + mat.m11;
        planeNormals[5].z = mat.m32 + mat.m12;
        planeDists[5]     = mat.m33 + mat.m13;
        normalizePlane(5);
    }

    public boolean isSphereVisible(Vector3 center, float radius)
    {
        for (int i = 0; i < 6; i++)
        {
            float dist = planeNormals[i].dot(center) + planeDists[i];
            // A sphere is culled only when it lies wholly beyond one plane. With radius 2, a
            // center distance of -3 rejects it and -1.5 keeps it.
            if (dist < -radius)
                return false;
        }
        return true;
    }

    public boolean isBoxVisible(Vector3 center, Vector3 halfSize)
    {
        float maxX = center.x + halfSize.x;
        float maxY = center.y + halfSize.y;
        float maxZ = center.z + halfSize.z;

        float minX = center.x - halfSize.x;
        float minY = center.y - halfSize.y;
        float minZ = center.z - halfSize.z;

        // Corners are written into the per-instance scratch vector rather than into new objects.
        Vector3 check = tmp;

        for (int i = 0; i < 6; i++)
        {
            // Any corner with positive distance lets the box pass this plane, so the box is
            // rejected only when all eight corners lie on or behind one plane. A box outside the
            // frustum but not wholly behind any single plane therefore still passes.
            check.set(maxX, maxY, maxZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(maxX, maxY, minZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(maxX, minY, maxZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(maxX, minY, minZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(minX, maxY, maxZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(minX, maxY, minZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(minX, minY, maxZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;
            check.set(minX, minY, minZ);
            if (planeNormals[i].dot(check) + planeDists[i] > 0) continue;

            return false;
        }
        return true;
    }
}
