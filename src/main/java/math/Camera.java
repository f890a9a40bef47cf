/*
 * Holds a camera's look-at position and target, vertical field of view, clip distances, roll, zoom
 * and four free parameters. load and store map these onto numbered script slots in the same
 * layout, and buildMatrices turns them into projection and model-view matrices. setRoll derives
 * the up vector from the current position and target, so the look-at must be set before roll, as
 * load does. setRoll works through static scratch objects shared by every Camera.
 */
package math;

import common.ScriptObj;

import core.Matrix4;
import core.Vector3;
import drawable.Composite;
import shader.BaseShader;

public final class Camera
{
    private float     fov;
    private float     near;
    private float     far;
    /**
     * Four extra values, kept in script slots 10 to 13.
     */
    private float[]   params     = new float[4];
    private float     roll;
    private float     zoom       = 1.0f;
    private Vector3   position   = new Vector3();
    private Vector3   target     = new Vector3();
    private Vector3   up         = new Vector3();
    /**
     * Only setZoom and copyFrom set this from fov times zoom. It stays 0 after construction and
     * does not follow later setFov calls.
     */
    private float     fovFactor  = 0;

    private static Matrix4 tmpMatrix = new Matrix4();
    private static Vector3 tmpVec    = new Vector3();

    public Camera()
    {
        resetDefaults();
    }

    private void updateFovFactor(float fov)
    {
        // With fov 35 and zoom 1, sin(17.5°) ≈ 0.3007 gives about 0.0003007.
        fovFactor = (float)Math.sin(Math.toRadians(fov / 2.0f)) / 1000.0f;
    }

    public float getFovFactor()
    {
        return fovFactor;
    }

    public float getParam(int index)
    {
        return params[index];
    }

    public Camera load(ScriptObj ref)
    {
        // Slots are 0 fov, 1 near, 2 far, 3–5 position, 6–8 target, 9 roll and 10–13 params. The
        // look-at comes first because setRoll reads position and target.
        setLookAt(ref.getAVal(3).getDec(), ref.getAVal(4).getDec(), ref.getAVal(5).getDec(),
                  ref.getAVal(6).getDec(), ref.getAVal(7).getDec(), ref.getAVal(8).getDec());
        setFov(ref.getAVal(0).getDec());
        setRoll(ref.getAVal(9).getDec());
        setClip(ref.getAVal(1).getDec(), ref.getAVal(2).getDec());
        for (int i = 0; i < params.length; i++)
            setParam(i, ref.getAVal(i + 10).getDec());

        return this;
    }

    public Camera applyTo(Composite composite, boolean keepEntityCamera)
    {
        composite.getComposite().evaluate(this, composite.depth, composite.frame, keepEntityCamera);
        return this;
    }

    public Camera applyNamed(String name, int width, int height, boolean keepEntityCamera)
    {
        engine.Composite.load(name).evaluate(this, width, height, keepEntityCamera);
        return this;
    }

    public void setFov(float fov)
    {
        this.fov = fov;
    }

    public void setClip(float near, float far)
    {
        this.near = near;
        this.far  = far;
    }

    public void setLookAt(float posX, float posY, float posZ,
                          float targetX, float targetY, float targetZ)
    {
        position.set(posX, posY, posZ);
        target.set(targetX, targetY, targetZ);
    }

    public void setParam(int index, float value)
    {
        params[index] = value;
    }

    public void buildMatrices(Matrix4 projMatrix, Matrix4 modelViewMatrix,
                              float screenW, float screenH)
    {
        if (fov > 0)
        {
            // Half height at the near plane. With fov 35, zoom 1 and near 100, tan(17.5°) ≈ 0.3153
            // gives h ≈ 31.5, and an 800×600 screen gives w ≈ 42.0.
            float h = near * (float)Math.tan(
                          Math.toRadians(fov * zoom / 2.0f));
            float w = (screenW / screenH) * h;
            projMatrix.fromFrustum(-w, w, -h, h, near, far, false);
        }
        else
        {
            // A fov of zero or less sizes the volume to half the passed screen size, e.g. ±400 by
            // ±300 for 800×600. This branch passes true as the last argument and ignores zoom.
            float h = screenH / 2.0f;
            float w = screenW / 2.0f;
            projMatrix.fromFrustum(-w, w, -h, h, near, far, true);
        }
        // Roll reaches the view only through the up vector computed in setRoll.
        modelViewMatrix.lookAt(position.x, position.y, position.z,
                               target.x, target.y, target.z,
                               up.x, up.y, up.z);
    }

    public void copyFrom(Camera other)
    {
        for (int i = 0; i < params.length; i++)
            params[i] = other.params[i];

        fovFactor = other.fovFactor;
        zoom      = other.zoom;
        roll      = other.roll;
        // Values are copied into this camera's own vectors, so the two cameras do not share
        // position, target or up.
        position.set(other.position);
        target.set(other.target);
        up.set(other.up);
        fov  = other.fov;
        near = other.near;
        far  = other.far;
    }

    public ScriptObj store(ScriptObj dst)
    {
        // Mirrors load's slot layout; zoom, up and fovFactor are not stored.
        dst.getAVal(0).setDec(fov);
        dst.getAVal(1).setDec(near);
        dst.getAVal(2).setDec(far);
        dst.getAVal(3).setDec(position.x);
        dst.getAVal(4).setDec(position.y);
        dst.getAVal(5).setDec(position.z);
        dst.getAVal(6).setDec(target.x);
        dst.getAVal(7).setDec(target.y);
        dst.getAVal(8).setDec(target.z);
        dst.getAVal(9).setDec(roll);

        for (int i = 0; i < params.length; i++)
            dst.getAVal(10 + i).setDec(params[i]);

        return dst;
    }

    public Vector3 getTarget()
    {
        return target;
    }

    public void setZoom(float zoom)
    {
        this.zoom = zoom;
        // Zoom also scales the perspective extent the next time buildMatrices runs.
        updateFovFactor(fov * zoom);
    }

    public Vector3 getPosition()
    {
        return position;
    }

    public void setRoll(float roll)
    {
        this.roll = roll;
        tmpMatrix.loadIdentity();
        tmpVec.set(target).sub(position);
        // The first rotation turns about the Y axis by the heading toward the target, then roll
        // turns about Z. With roll 0 the Y rotation leaves (0, 1, 0) unchanged, so up stays
        // straight up.
        tmpMatrix.rotate((float)Math.toDegrees(Math.atan2(tmpVec.z, tmpVec.x)) + 90.0f,
                          0, 1, 0);
        tmpMatrix.rotate(roll, 0, 0, 1);
        up.set(0, 1, 0);
        tmpMatrix.transform(up);
        up.normalize();
    }

    public float getFov()
    {
        return fov;
    }

    public float getNear()
    {
        return near;
    }

    public float getFar()
    {
        return far;
    }

    public void applyShaderParams()
    {
        // 1 marks a perspective camera, 0 one using the screen-sized volume.
        float hasFov = (fov > 0) ? 1 : 0;
        BaseShader.setParams(position.x, position.y, position.z, hasFov);
    }

    public void resetDefaults()
    {
        // Roll, zoom, params and fovFactor keep their current values, and up is reset without
        // reapplying roll.
        position.set(0, 0, 10);
        target.set(0, 0, 0);
        up.set(0, 1, 0);
        fov  = 35;
        near = 100;
        far  = 8000;
    }
}
