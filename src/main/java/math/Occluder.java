/*
 * Picks scripted objects under a screen point using plane, sphere or box shapes, and tests bounds
 * against the current view. While drawing, setContext names the current occluder, its script and a
 * tag. A submit with the same tag then copies the world matrix and a render type into a pooled
 * CullEntry and clears the context. findNearest casts a ray through a screen point, tests each
 * pooled entry of the requested type, records every hit in results and returns the nearest script.
 * clearPool empties the pool, and all of this state is static and shared.
 */
package math;

import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.Vector3;

import engine.GsManager;
import engine.RenderContext;

import java.util.Arrays;

public final class Occluder
{
    private static final int TYPE_PLANE  = 0;
    private static final int TYPE_SPHERE = 1;
    private static final int TYPE_BOX    = 2;

    private static Vector3 tmpHit      = new Vector3();
    private static Vector3 tmpPos      = new Vector3();
    private static Vector3 tmpDir      = new Vector3();
    private static Vector3 tmpScale    = new Vector3();
    private static Ray     tmpRay      = new Ray();
    private static Matrix4 viewMatrix  = new Matrix4();
    /**
     * Starts at 64 entries and doubles when a submit finds it full.
     */
    private static CullEntry[] pool    = new CullEntry[64];
    private static int count            = 0;

    /**
     * Selects the branch in testVisibility; for boxes, radius, sizeY and sizeZ serve as half
     * extents along X, Y and Z.
     */
    public int     type;
    public Vector3 position;
    public float   radius;
    public float   sizeY;
    public float   sizeZ;

    /**
     * Filling every slot up front lets submit call setup without null checks.
     */
    static
    {
        for (int i = 0; i < pool.length; i++)
        {
            pool[i] = new CullEntry();
        }
    }

    public Occluder(int type, float posX, float posY, float posZ,
                    float radius, float sizeY, float sizeZ)
    {
        this.type     = type;
        this.position = new Vector3(posX, posY, posZ);
        this.radius   = radius;
        this.sizeY    = sizeY;
        this.sizeZ    = sizeZ;
    }

    // occluder

    private float squaredLength(Vector3 v)
    {
        return v.x * v.x + v.y * v.y + v.z * v.z;
    }

    private float testVisibility(Ray ray, Matrix4 modelMatrix)
    {
        int res = -1;

        // Length of the matrix's Y-axis column, used as one uniform scale. A uniform scale of 2
        // turns a sphere radius of 3 into 6.
        float scaleFactor = (float)Math.sqrt(modelMatrix.m01 * modelMatrix.m01
                                           + modelMatrix.m11 * modelMatrix.m11
                                           + modelMatrix.m21 * modelMatrix.m21);

        switch (type)
        {
            case TYPE_PLANE:
                modelMatrix.transform(tmpPos.set(position));
                // Maps the local up axis through the matrix. With an identity matrix, tmpDir is
                // (0, 1, 0), h is (sizeY + 0 − sizeY) / 2 = 0 and the box height is sizeY.
                modelMatrix.mul(tmpDir.set(0, 1, 0));
                float h = (sizeY * tmpDir.y + sizeZ * tmpDir.z - sizeY * scaleFactor) / 2.0f;
                tmpPos.y += h;
                res = ray.intersectBox(tmpPos, radius * scaleFactor,
                                       sizeY  * tmpDir.y + sizeZ * tmpDir.z,
                                       sizeZ  * scaleFactor, tmpHit);
                break;

            case TYPE_SPHERE:
                modelMatrix.transform(tmpPos.set(position));
                res = ray.intersectSphere(tmpPos, radius * scaleFactor, tmpHit);
                break;

            case TYPE_BOX:
                // The box is tested in its own model space, and the hit is mapped back to world
                // space so the distance below is measured there.
                Ray localRay = computeLocalRay(ray, modelMatrix);
                res = localRay.intersectBox(position, radius, sizeY, sizeZ, tmpHit);
                if (res > 0)
                    modelMatrix.transform(tmpHit);
                break;
        }

        // 0 means a miss. Otherwise this is the squared distance from the ray origin to the hit
        // point, at least the smallest float for a ray starting inside a box, which findNearest
        // compares to pick the nearest entry.
        if (res > 0)
            tmpHit.set(tmpHit.x - ray.origin.x, tmpHit.y - ray.origin.y, tmpHit.z - ray.origin.z);
        return res > 0 ? Math.max(squaredLength(tmpHit), Float.MIN_VALUE) : 0;
    }

    // static

    private static ScriptObj results   = new ScriptObj();
    private static Occluder  owner     = null;
    private static ScriptObj ownerScript = null;
    private static Object    ownerTag  = null;

    public static ScriptObj findNearest(int renderType, int screenX, int screenY)
    {
        // An identity matrix goes in as the second matrix, so the ray comes from the view matrix
        // alone.
        viewMatrix.loadIdentity();
        results.getAry().clear();

        tmpRay.computeRay(RenderContext.getViewMatrix(), viewMatrix,
                          GsManager.getViewport(), screenX, screenY);

        float    minDist = Float.MAX_VALUE;
        ScriptObj result = null;

        // Entries past count are leftovers from earlier frames and are never read.
        for (int i = 0; i < count; i++)
        {
            CullEntry e = pool[i];

            if (e.type != renderType)
                continue;

            float d = e.owner.testVisibility(tmpRay, e.matrix);
            if (d > 0)
            {
                results.append(e.script);
                // Strict less-than keeps the earliest submitted entry when distances are equal,
                // and null comes back when nothing is hit.
                if (d < minDist)
                {
                    minDist = d;
                    result  = e.script;
                }
            }
        }

        return result;
    }

    public static void clearPool()
    {
        for (int i = 0; i < count; i++)
            pool[i].release();

        count = 0;
    }

    public static void submit(Object tag)
    {
        // Tags are compared by identity, and a rejected call leaves the context set.
        if (owner == null || ownerTag != tag
                || !RenderContext.isActive())
            return;

        if (count == pool.length)
        {
            // A full pool doubles, e.g. from 64 to 128, and the new slots are filled before use.
            pool = Arrays.copyOf(pool, count * 2);
            for (int i = count; i < pool.length; i++)
                pool[i] = new CullEntry();
        }
        pool[count++].setup(owner, ownerScript);
        // Clearing the context means one setContext yields at most one entry.
        reset();
    }

    public static void setContext(Occluder o, ScriptObj script, Object tag)
    {
        owner       = o;
        ownerScript = script;
        ownerTag    = tag;
    }

    public static boolean testBounds(NumVector bounds)
    {
        Matrix4 mvMatrix = RenderContext.getModelViewMatrix();
        mvMatrix.getScale(tmpScale);

        // A near-zero scale on any axis means the object is collapsed and counts as not visible.
        if (tmpScale.x < 0.0001f || tmpScale.y < 0.0001f || tmpScale.z < 0.0001f)
            return false;

        // bounds holds a kind at 0 (1 for a sphere) and the center at 1–3, then a radius at 4 or
        // half sizes at 4–6.
        tmpPos.set(bounds.get(1), bounds.get(2), bounds.get(3));
        mvMatrix.transform(tmpPos);

        if (bounds.get(0) == 1)
        {
            // The sphere radius grows by the largest axis scale, so radius 2 with scales (1, 3, 2)
            // becomes 6.
            float maxScale = Math.max(Math.max(tmpScale.x, tmpScale.y), tmpScale.z);
            return RenderContext.isVisibleSphere(tmpPos, bounds.get(4) * maxScale);
        }
        else
        {
            tmpDir.set(bounds.get(4), bounds.get(5), bounds.get(6));
            tmpDir.x *= tmpScale.x;
            tmpDir.y *= tmpScale.y;
            tmpDir.z *= tmpScale.z;
            return RenderContext.isVisibleBox(tmpPos, tmpDir);
        }
    }

    public static ScriptObj getResults()
    {
        return results;
    }

    private static class CullEntry
    {
        public Matrix4 matrix = new Matrix4();
        public Occluder owner;
        public ScriptObj script;
        public int type;

        public CullEntry setup(Occluder o, ScriptObj script)
        {
            this.matrix.fromMatrix(RenderContext.getWorldMatrix());
            this.owner  = o;
            this.script = script;
            // Integer division groups sort keys by hundreds, e.g. 250 gives type 2, which is
            // matched against findNearest's renderType.
            this.type   = RenderContext.getSortKeyValue() / 100;
            return this;
        }

        public void release()
        {
            // Dropping the references stops pooled slots holding occluders and scripts, while the
            // matrix is kept for reuse.
            owner  = null;
            script = null;
        }
    }

    private static Matrix4 tmpInvMatrix = new Matrix4();
    private static Ray     tmpLocalRay  = new Ray();

    private Ray computeLocalRay(Ray ray, Matrix4 modelMatrix)
    {
        // Returns the shared tmpLocalRay, which each call overwrites. The direction is
        // renormalized because the inverse matrix may scale it.
        tmpInvMatrix.fromMatrix(modelMatrix);
        tmpLocalRay.set2(ray);
        tmpInvMatrix.invert();
        tmpInvMatrix.transform(tmpLocalRay.origin);
        tmpInvMatrix.mul(tmpLocalRay.direction);
        tmpLocalRay.direction.normalize();
        return tmpLocalRay;
    }

    public static void reset()
    {
        owner       = null;
        ownerScript = null;
        ownerTag    = null;
    }
}
