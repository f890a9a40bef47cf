/*
 * A 4x4 float matrix whose field mRC holds row R and column C, with operations that build it (from
 * arrays, frustums, look-at, Euler angles or quaternions), compose it and read it back out.
 * Multiplication computes this times the argument, and translate, rotate and scale all apply their
 * transform on the right in place, so each call acts in the frame the earlier calls left. Rotation
 * by angle and axis goes through the lazily created scratch fields rm and rq, while the
 * no-argument toFloatArray hands back the single static buffer shared by every instance.
 */
package core;

import java.nio.FloatBuffer;

public final class Matrix4
{
    /**
     * Converts degrees to radians (pi / 180); only the angle-and-axis rotation uses it, while the
     * Euler setRotation and getRotation work in radians.
     */
    public static final float Deg_To_Rad = 0.017453292F;

    /**
     * Shared by all instances: each call of toFloatArray(boolean) overwrites it, so a caller must
     * copy or consume the result before any other matrix calls it.
     */
    public static float[] matrixArray = new float[16];

    public float m00;
    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m11;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m22;
    public float m23;
    public float m30;
    public float m31;
    public float m32;
    public float m33;

    /**
     * Scratch rotation matrix reused by every rotate call; it stays null until checkAssist first
     * needs it and holds whatever rotation was applied last.
     */
    public Matrix4 rm;
    /**
     * Scratch quaternion created lazily, either by checkAssist or by setRotation's general-axis
     * branch.
     */
    public Quaternion rq;

    public Matrix4() { loadIdentity(); }

    public Matrix4(Matrix4 matrix4) { fromMatrix(matrix4); }

    public Matrix4(float[] values, int offset, boolean colMajor) { fromArray(values, offset, colMajor); }

    /**
     * Creates rm and rq only when they are first needed, so matrices that never rotate carry no
     * extra objects.
     */
    private void checkAssist()
    {
        if (rm == null) rm = new Matrix4();
        if (rq == null) rq = new Quaternion();
    }

    /**
     * Overwrites the translation column and bottom row with identity values, then fills the 3x3
     * block; the angle is in degrees.
     */
    private void setRotation(float angle, float x, float y, float z)
    {
        m23 = m13 = m03 = 0.0f;
        m32 = m31 = m30 = 0.0f;
        m33 = 1.0f;

        angle *= Deg_To_Rad;
        // Axis-aligned fast paths fire only on exact 0 and 1 components, so (2, 0, 0) or a nearly
        // unit axis takes the quaternion branch. Example: 90 degrees about x gives m12 = -1 and
        // m21 = 1, which turns (0, 1, 0) into about (0, 0, 1).
        if( 1 == x && 0 == y && 0 == z)
        {
            float sinAngle = (float)Math.sin( angle );
            m11 = (float)Math.cos( angle );
            m12 = -sinAngle;
            m21 = sinAngle;
            m22 = m11;
            m00 = 1.0f;
            m10 = m20 = m01 = m02 = 0.0f;
        }
        else if( 0 == x && 1 == y && 0 == z)
        {
            float sinAngle = (float)Math.sin( angle );
            m00 = (float)Math.cos( angle );
            m20 = -sinAngle;
            m02 = sinAngle;
            m22 = m00;
            m11 = 1.0f;
            m10 = m01 = m21 = m12 = 0.0f;
        }
        else if( 0 == x && 0 == y && 1 == z)
        {
            float sinAngle = (float)Math.sin( angle );
            m00 = (float)Math.cos( angle );
            m01 = -sinAngle;
            m10 = sinAngle;
            m11 = m00;
            m22 = 1.0f;
            m20 = m21 = m02 = m12 = 0.0f;
        }
        else
        {
            // The axis is passed on to the quaternion unchanged; entries that toRotationMatrix
            // does not write keep the identity values set above.
            if (rq == null) rq = new Quaternion();
            rq.fromAngleNormalAxis( angle, x, y, z );
            rq.toRotationMatrix( this );
        }
    }

    /**
     * Reads 16 floats starting at offset, so the array needs offset + 16 elements. colMajor true
     * takes consecutive values down each column, which is the OpenGL layout.
     */
    public void fromArray(float[] array, int offset, boolean colMajor)
    {
        if (colMajor)
        {
            m00 = array[offset++];
            m10 = array[offset++];
            m20 = array[offset++];
            m30 = array[offset++];
            m01 = array[offset++];
            m11 = array[offset++];
            m21 = array[offset++];
            m31 = array[offset++];
            m02 = array[offset++];
            m12 = array[offset++];
            m22 = array[offset++];
            m32 = array[offset++];
            m03 = array[offset++];
            m13 = array[offset++];
            m23 = array[offset++];
            m33 = array[offset++];
        }
        else
        {
            m00 = array[offset++];
            m01 = array[offset++];
            m02 = array[offset++];
            m03 = array[offset++];
            m10 = array[offset++];
            m11 = array[offset++];
            m12 = array[offset++];
            m13 = array[offset++];
            m20 = array[offset++];
            m21 = array[offset++];
            m22 = array[offset++];
            m23 = array[offset++];
            m30 = array[offset++];
            m31 = array[offset++];
            m32 = array[offset++];
            m33 = array[offset++];
        }
    }

    // ortho selects an orthographic projection, otherwise a perspective frustum is built
    public void fromFrustum(float left, float right, float bottom, float top, float near, float far, boolean ortho)
    {
        // Starting from identity leaves every entry neither branch writes as 0 off the diagonal.
        loadIdentity();
        final float width  = right - left;
        final float height = top - bottom;
        final float depth  = far - near;
        final float sumX = right + left;
        final float sumY = top + bottom;
        final float sumZ = far + near;
        final float near2 = near * 2.0f;

        if (ortho)
        {
            m00 = 2.0f / width;
            m11 = 2.0f / height;
            m22 = -2.0f / depth;
            m33 = 1.0f;
            m03 = -sumX / width;
            m13 = -sumY / height;
            m23 = -sumZ / depth;
        }
        else
        {
            // Perspective example with left = -1, right = 1, bottom = -1, top = 1, near = 1 and
            // far = 3 gives m00 = m11 = 1, m22 = -2, m23 = -3 and m32 = -1. A point at z = -1 maps
            // to depth -1 after dividing by w, and one at z = -3 maps to +1. A zero width, height
            // or depth yields infinite or NaN entries, not an exception.
            m00 = near2 / width;
            m11 = near2 / height;
            m32 = -1.0f;
            m33 = 0.0f;
            m02 = sumX / width;
            m12 = sumY / height;
            m22 = -sumZ / depth;
            m23 = -near2 / depth * far;
        }
    }

    /**
     * Copies all 16 values; rm and rq are not copied, so each matrix keeps its own scratch
     * objects.
     */
    public void fromMatrix(Matrix4 matrix4)
    {
        m00 = matrix4.m00;
        m01 = matrix4.m01;
        m02 = matrix4.m02;
        m03 = matrix4.m03;
        m10 = matrix4.m10;
        m11 = matrix4.m11;
        m12 = matrix4.m12;
        m13 = matrix4.m13;
        m20 = matrix4.m20;
        m21 = matrix4.m21;
        m22 = matrix4.m22;
        m23 = matrix4.m23;
        m30 = matrix4.m30;
        m31 = matrix4.m31;
        m32 = matrix4.m32;
        m33 = matrix4.m33;
    }

    public Vector3 getRotation() { return getRotation(new Vector3()); }

    /**
     * Normalizes each of the first three columns so per-axis scale drops out, then reads Euler
     * angles in radians matching setRotation(eulerX, eulerY, eulerZ). Example: setRotation(0, 0,
     * pi/2) gives m00 about 0 and m10 = 1, so z = atan2(1, 0) = pi/2. A zero-length column gives
     * an infinite inverse length and NaN results.
     */
    public Vector3 getRotation(Vector3 store)
    {
        float fInvLength = (float)( 1.0 / Math.sqrt( m00 * m00 + m10 * m10 + m20 * m20 ) );

        float vx = m01;
        float vy = m11;
        float vz = m21;
        float fInvLength1 = (float)( 1.0 / Math.sqrt( vx * vx + vy * vy + vz * vz ) );

        vx = m02;
        vy = m12;
        vz = m22;
        float fInvLength2 = (float)( 1.0 / Math.sqrt( vx * vx + vy * vy + vz * vz ) );

        float p[] = new float[] { m00 * fInvLength, m10 * fInvLength, m20 * fInvLength };
        float q[] = new float[] { m01 * fInvLength1, m11 * fInvLength1, m21 * fInvLength1 };
        float r[] = new float[] { m02 * fInvLength2, m12 * fInvLength2, m22 * fInvLength2 };

        store.x = (float)Math.atan2( q[2], r[2] );
        store.y = (float)Math.atan2( -p[2], Math.sqrt(q[2]*q[2]+r[2]*r[2]) );
        store.z = (float)Math.atan2( p[1], p[0] );

        return store;
    }

    public Vector3 getScale() { return getScale(new Vector3()); }

    /**
     * Each component is the length of one basis column, so a mirrored axis still reports a
     * positive scale. On identity after scale(2, 3, 4) the result is (2, 3, 4).
     */
    public Vector3 getScale(Vector3 store)
    {
        float vx = m00;
        float vy = m10;
        float vz = m20;
        store.x = (float)Math.sqrt( vx * vx + vy * vy + vz * vz );

        vx = m01;
        vy = m11;
        vz = m21;
        store.y = (float)Math.sqrt( vx * vx + vy * vy + vz * vz );

        vx = m02;
        vy = m12;
        vz = m22;
        store.z = (float)Math.sqrt( vx * vx + vy * vy + vz * vz );

        return store;
    }

    public Vector3 getTranslation() { return getTranslation(new Vector3()); }

    /**
     * Reads the fourth column, which setTranslation writes and translate accumulates into.
     */
    public Vector3 getTranslation(Vector3 store)
    {
        store.x = m03;
        store.y = m13;
        store.z = m23;
        return store;
    }

    public Matrix4 invert() { return invert(this); }

    /**
     * Uses 2x2 minors of the top two rows (tmp_0 to tmp_5) and the bottom two rows (tmp_6 to
     * tmp_11) to get the determinant and the adjugate, then scales by 1 / det. Example: with 2 on
     * the diagonal, tmp_0 = tmp_11 = 4, det = 16 and inv00 = 2 * 4 = 8, which becomes 0.5.
     * invert() with no argument writes the result into this matrix.
     */
    public Matrix4 invert(Matrix4 store)
    {
        if (store == null) store = new Matrix4();
        float tmp_0  = m00 * m11 - m01 * m10;
        float tmp_1  = m00 * m12 - m02 * m10;
        float tmp_2  = m00 * m13 - m03 * m10;
        float tmp_3  = m01 * m12 - m02 * m11;
        float tmp_4  = m01 * m13 - m03 * m11;
        float tmp_5  = m02 * m13 - m03 * m12;
        float tmp_6  = m20 * m31 - m21 * m30;
        float tmp_7  = m20 * m32 - m22 * m30;
        float tmp_8  = m20 * m33 - m23 * m30;
        float tmp_9  = m21 * m32 - m22 * m31;
        float tmp_10 = m21 * m33 - m23 * m31;
        float tmp_11 = m22 * m33 - m23 * m32;
        float det = ( tmp_0 * tmp_11 - tmp_1 * tmp_10 + tmp_2 * tmp_9 + tmp_3 * tmp_8 - tmp_4 * tmp_7 + tmp_5 * tmp_6 );
        // Only an exactly zero determinant is rejected; a tiny one still passes and produces very
        // large entries.
        if ( Math.abs( det ) <= 0.0f )
            throw new RuntimeException( "This matrix cannot be inverted" );

        // all results are computed before writing, since store may be this matrix
        float inv00 = m11 * tmp_11 - m12 * tmp_10 + m13 * tmp_9;
        float inv10 = -m10 * tmp_11 + m12 * tmp_8 - m13 * tmp_7;
        float inv20 = m10 * tmp_10 - m11 * tmp_8 + m13 * tmp_6;
        float inv30 = -m10 * tmp_9 + m11 * tmp_7 - m12 * tmp_6;
        float inv01 = -m01 * tmp_11 + m02 * tmp_10 - m03 * tmp_9;
        float inv11 = m00 * tmp_11 - m02 * tmp_8 + m03 * tmp_7;
        float inv21 = -m00 * tmp_10 + m01 * tmp_8 - m03 * tmp_6;
        float inv31 = m00 * tmp_9 - m01 * tmp_7 + m02 * tmp_6;
        float inv02 = m31 * tmp_5 - m32 * tmp_4 + m33 * tmp_3;
        float inv12 = -m30 * tmp_5 + m32 * tmp_2 - m33 * tmp_1;
        float inv22 = m30 * tmp_4 - m31 * tmp_2 + m33 * tmp_0;
        float inv32 = -m30 * tmp_3 + m31 * tmp_1 - m32 * tmp_0;
        float inv03 = -m21 * tmp_5 + m22 * tmp_4 - m23 * tmp_3;
        float inv13 = m20 * tmp_5 - m22 * tmp_2 + m23 * tmp_1;
        float inv23 = -m20 * tmp_4 + m21 * tmp_2 - m23 * tmp_0;
        float inv33 = m20 * tmp_3 - m21 * tmp_1 + m22 * tmp_0;

        store.m00 = inv00;
        store.m01 = inv01;
        store.m02 = inv02;
        store.m03 = inv03;
        store.m10 = inv10;
        store.m11 = inv11;
        store.m12 = inv12;
        store.m13 = inv13;
        store.m20 = inv20;
        store.m21 = inv21;
        store.m22 = inv22;
        store.m23 = inv23;
        store.m30 = inv30;
        store.m31 = inv31;
        store.m32 = inv32;
        store.m33 = inv33;
        // The adjugate is written first and divided by the determinant last, so this is where the
        // inverse becomes exact.
        store.mul(1.0f / det);
        return store;
    }

    public void loadIdentity()
    {
        m00 = m11 = m22 = m33 = 1.0f;
        m10 = m20 = m30 = m01 = m21 = m31 = m02 = m12 = m32 = m03 = m13 = m23 = 0.0f;
    }

    /**
     * Builds a view matrix. Row 0 is the normalized forward cross up, row 1 is that side axis
     * crossed with forward, and row 2 is minus forward, so the target lies along -z. Every earlier
     * entry is replaced. Example: eye (0, 0, 5), target at the origin and up (0, 1, 0) give
     * identity rotation rows, and m23 ends at -5.
     */
    public void lookAt(float eyeX, float eyeY, float eyeZ,
                       float tgtX, float tgtY, float tgtZ,
                       float upX, float upY, float upZ)
    {
        float zAxisX = tgtX - eyeX;
        float zAxisY = tgtY - eyeY;
        float zAxisZ = tgtZ - eyeZ;
        float zAxisSc = 1 / (float)Math.sqrt( zAxisX * zAxisX + zAxisY * zAxisY + zAxisZ * zAxisZ );
        zAxisX *= zAxisSc;
        zAxisY *= zAxisSc;
        zAxisZ *= zAxisSc;

        // If up is parallel to the view direction, or eye equals target, a length here is zero and
        // the scale becomes infinite, which fills the matrix with NaN.
        float xAxisX = zAxisY * upZ - zAxisZ * upY;
        float xAxisY = zAxisZ * upX - zAxisX * upZ;
        float xAxisZ = zAxisX * upY - zAxisY * upX;
        float xAxisSc = 1 / (float)Math.sqrt( xAxisX * xAxisX + xAxisY * xAxisY + xAxisZ * xAxisZ );
        xAxisX *= xAxisSc;
        xAxisY *= xAxisSc;
        xAxisZ *= xAxisSc;

        m00 = xAxisX;
        m10 = xAxisY * zAxisZ - xAxisZ * zAxisY;
        m20 = -zAxisX;
        m30 = 0;

        m01 = xAxisY;
        m11 = xAxisZ * zAxisX - xAxisX * zAxisZ;
        m21 = -zAxisY;
        m31 = 0;

        m02 = xAxisZ;
        m12 = xAxisX * zAxisY - xAxisY * zAxisX;
        m22 = -zAxisZ;
        m32 = 0;

        m03 = 0;
        m13 = 0;
        m23 = 0;
        m33 = 1;

        // Post-multiplying by the negated eye sets m03, m13 and m23 to minus the dot product of
        // each rotation row with the eye, so the eye maps to the origin.
        translate( -eyeX, -eyeY, -eyeZ );
    }

    /**
     * Replaces this matrix with this times the argument.
     */
    public Matrix4 mul(Matrix4 matrix4) { return mul( matrix4, this ); }

    /**
     * Element rc is row r of this dotted with column c of the argument; a null store gets a new
     * matrix.
     */
    public Matrix4 mul(Matrix4 matrix4, Matrix4 store)
    {
        if( null == store ) { store = new Matrix4(); }
        // all results are computed before writing, since store may be either operand
        float r00 = m00 * matrix4.m00 + m01 * matrix4.m10 + m02 * matrix4.m20 + m03 * matrix4.m30;
        float r01 = m00 * matrix4.m01 + m01 * matrix4.m11 + m02 * matrix4.m21 + m03 * matrix4.m31;
        float r02 = m00 * matrix4.m02 + m01 * matrix4.m12 + m02 * matrix4.m22 + m03 * matrix4.m32;
        float r03 = m00 * matrix4.m03 + m01 * matrix4.m13 + m02 * matrix4.m23 + m03 * matrix4.m33;

        float r10 = m10 * matrix4.m00 + m11 * matrix4.m10 + m12 * matrix4.m20 + m13 * matrix4.m30;
        float r11 = m10 * matrix4.m01 + m11 * matrix4.m11 + m12 * matrix4.m21 + m13 * matrix4.m31;
        float r12 = m10 * matrix4.m02 + m11 * matrix4.m12 + m12 * matrix4.m22 + m13 * matrix4.m32;
        float r13 = m10 * matrix4.m03 + m11 * matrix4.m13 + m12 * matrix4.m23 + m13 * matrix4.m33;

        float r20 = m20 * matrix4.m00 + m21 * matrix4.m10 + m22 * matrix4.m20 + m23 * matrix4.m30;
        float r21 = m20 * matrix4.m01 + m21 * matrix4.m11 + m22 * matrix4.m21 + m23 * matrix4.m31;
        float r22 = m20 * matrix4.m02 + m21 * matrix4.m12 + m22 * matrix4.m22 + m23 * matrix4.m32;
        float r23 = m20 * matrix4.m03 + m21 * matrix4.m13 + m22 * matrix4.m23 + m23 * matrix4.m33;

        float r30 = m30 * matrix4.m00 + m31 * matrix4.m10 + m32 * matrix4.m20 + m33 * matrix4.m30;
        float r31 = m30 * matrix4.m01 + m31 * matrix4.m11 + m32 * matrix4.m21 + m33 * matrix4.m31;
        float r32 = m30 * matrix4.m02 + m31 * matrix4.m12 + m32 * matrix4.m22 + m33 * matrix4.m32;
        float r33 = m30 * matrix4.m03 + m31 * matrix4.m13 + m32 * matrix4.m23 + m33 * matrix4.m33;

        store.m00 = r00;
        store.m01 = r01;
        store.m02 = r02;
        store.m03 = r03;
        store.m10 = r10;
        store.m11 = r11;
        store.m12 = r12;
        store.m13 = r13;
        store.m20 = r20;
        store.m21 = r21;
        store.m22 = r22;
        store.m23 = r23;
        store.m30 = r30;
        store.m31 = r31;
        store.m32 = r32;
        store.m33 = r33;
        return store;
    }

    public Vector3 mul(Vector3 vector3) { return mul(vector3, vector3); }

    /**
     * Uses only the upper 3x3, so translation is ignored, as for a direction. The components are
     * read first, so store may be the input vector itself.
     */
    public Vector3 mul(Vector3 vector3, Vector3 store)
    {
        if( null == store )
            store = new Vector3();

        float x = vector3.x;
        float y = vector3.y;
        float z = vector3.z;

        store.x = m00 * x + m01 * y + m02 * z;
        store.y = m10 * x + m11 * y + m12 * z;
        store.z = m20 * x + m21 * y + m22 * z;
        return store;
    }

    public Vector4 mul(Vector4 vector4) { return mul(vector4, vector4); }

    /**
     * Full product including w; no perspective division is done.
     */
    public Vector4 mul(Vector4 vector4, Vector4 store)
    {
        if( null == store )
            store = new Vector4();

        float x = vector4.x;
        float y = vector4.y;
        float z = vector4.z;
        float w = vector4.w;

        store.x = m00 * x + m01 * y + m02 * z + m03 * w;
        store.y = m10 * x + m11 * y + m12 * z + m13 * w;
        store.z = m20 * x + m21 * y + m22 * z + m23 * w;
        store.w = m30 * x + m31 * y + m32 * z + m33 * w;
        return store;
    }

    /**
     * Scales all 16 entries including m33, which invert relies on for its final division by the
     * determinant.
     */
    public void mul(float scalar)
    {
        m00 *= scalar;
        m01 *= scalar;
        m02 *= scalar;
        m03 *= scalar;
        m10 *= scalar;
        m11 *= scalar;
        m12 *= scalar;
        m13 *= scalar;
        m20 *= scalar;
        m21 *= scalar;
        m22 *= scalar;
        m23 *= scalar;
        m30 *= scalar;
        m31 *= scalar;
        m32 *= scalar;
        m33 *= scalar;
    }

    /**
     * Builds the rotation in the scratch matrix and right-multiplies, so it turns the local frame
     * produced by the transforms applied so far.
     */
    public void rotate(float angle, float x, float y, float z)
    {
        checkAssist();
        rm.setRotation(angle, x, y, z);
        mul(rm);
    }

    public void rotate(Quaternion q)
    {
        checkAssist();
        q.toRotationMatrix(rm);
        mul(rm);
    }

    /**
     * Multiplies whole columns, which equals right-multiplying by a diagonal scale; a factor of
     * exactly 1 leaves its column untouched.
     */
    public void scale(float scaleX, float scaleY, float scaleZ)
    {
        if( scaleX != 1.0f )
        {
            m00 *= scaleX;
            m10 *= scaleX;
            m20 *= scaleX;
            m30 *= scaleX;
        }

        if( scaleY != 1.0f )
        {
            m01 *= scaleY;
            m11 *= scaleY;
            m21 *= scaleY;
            m31 *= scaleY;
        }

        if( scaleZ != 1.0f )
        {
            m02 *= scaleZ;
            m12 *= scaleZ;
            m22 *= scaleZ;
            m32 *= scaleZ;
        }
    }

    /**
     * Angles are in radians and compose as Rz * Ry * Rx, so x is applied first. Only the 3x3 block
     * is written; translation and the bottom row are kept.
     */
    public void setRotation(float eulerX, float eulerY, float eulerZ)
    {
        float cr = (float)Math.cos(eulerX);
        float sr = (float)Math.sin(eulerX);
        float cp = (float)Math.cos(eulerY);
        float sp = (float)Math.sin(eulerY);
        float cy = (float) Math.cos(eulerZ);
        float sy = (float)Math.sin(eulerZ);

        float srsp = sr*sp;
        float crsp = cr*sp;

        m00 = cp*cy;
        m10 = cp*sy;
        m20 = -sp;

        m01 = srsp*cy-cr*sy;
        m11 = srsp*sy+cr*cy;
        m21 = sr*cp;

        m02 = crsp*cy+sr*sy;
        m12 = crsp*sy-sr*cy;
        m22 = cr*cp;
    }

    public void setRotation(Quaternion q) { q.toRotationMatrix(this); }

    /**
     * index picks the second subscript, and v0 to v3 go to first subscripts 0 to 3, for example
     * index 0 writes m00, m10, m20 and m30. Any index outside 0 to 3 changes nothing.
     */
    public void setRow(int index, float v0, float v1, float v2, float v3)
    {
        switch( index )
        {
            case 0:
            {
                m00 = v0;
                m10 = v1;
                m20 = v2;
                m30 = v3;
                break;
            }

            case 1:
            {
                m01 = v0;
                m11 = v1;
                m21 = v2;
                m31 = v3;
                break;
            }

            case 2:
            {
                m02 = v0;
                m12 = v1;
                m22 = v2;
                m32 = v3;
                break;
            }

            case 3:
            {
                m03 = v0;
                m13 = v1;
                m23 = v2;
                m33 = v3;
                break;
            }
        }
    }

    /**
     * Fills the fourth entry with 0.
     */
    public void setRow(int index, Vector3 v) { setRow( index, v.x, v.y, v.z, 0.0f ); }

    /**
     * Multiplies the existing diagonal entries rather than replacing them, and leaves off-diagonal
     * rotation terms unscaled.
     */
    public void setScale(float sclX, float sclY, float sclZ)
    {
        m00 *= sclX;
        m11 *= sclY;
        m22 *= sclZ;
    }

    /**
     * Replaces the fourth column's top three entries outright, unlike translate, which adds a
     * rotated offset.
     */
    public void setTranslation(float x, float y, float z)
    {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Writes 16 floats from offset, so store needs offset + 16 elements; the ordering mirrors
     * fromArray, so a round trip with the same flag restores the matrix.
     */
    public void toFloatArray(float[] store, int offset, boolean colMajor)
    {
        if (colMajor)
        {
            store[offset++] = m00;
            store[offset++] = m10;
            store[offset++] = m20;
            store[offset++] = m30;
            store[offset++] = m01;
            store[offset++] = m11;
            store[offset++] = m21;
            store[offset++] = m31;
            store[offset++] = m02;
            store[offset++] = m12;
            store[offset++] = m22;
            store[offset++] = m32;
            store[offset++] = m03;
            store[offset++] = m13;
            store[offset++] = m23;
            store[offset++] = m33;
        }
        else
        {
            store[offset++] = m00;
            store[offset++] = m01;
            store[offset++] = m02;
            store[offset++] = m03;
            store[offset++] = m10;
            store[offset++] = m11;
            store[offset++] = m12;
            store[offset++] = m13;
            store[offset++] = m20;
            store[offset++] = m21;
            store[offset++] = m22;
            store[offset++] = m23;
            store[offset++] = m30;
            store[offset++] = m31;
            store[offset++] = m32;
            store[offset++] = m33;
        }
    }

    public float[] toFloatArray(boolean colMajor)
    {
        toFloatArray(matrixArray, 0, colMajor);
        return matrixArray;
    }

    /**
     * Puts 12 floats, advancing the buffer's position by 12, so fewer remaining slots raise a
     * BufferOverflowException. Group k holds column k of the 3x3 block followed by mk3.
     */
    public void toGLArray(FloatBuffer store)
    {
        store.put( m00 );
        store.put( m10 );
        store.put( m20 );
        store.put( m03 );
        store.put( m01 );
        store.put( m11 );
        store.put( m21 );
        store.put( m13 );
        store.put( m02 );
        store.put( m12 );
        store.put( m22 );
        store.put( m23 );
    }

    /**
     * Same 12-value layout as the buffer version, needing offset + 12 elements.
     */
    public void toGLArray(float[] store, int offset)
    {
        store[offset++] = m00;
        store[offset++] = m10;
        store[offset++] = m20;
        store[offset++] = m03;
        store[offset++] = m01;
        store[offset++] = m11;
        store[offset++] = m21;
        store[offset++] = m13;
        store[offset++] = m02;
        store[offset++] = m12;
        store[offset++] = m22;
        store[offset++] = m23;
    }

    @Override
    public String toString()
    {
        // Prints row by row, so each line shows m0c to m3c for one first subscript.
        String s = "Matrix(" + '\n';
        s += String.format( "%f\t%f\t%f\t%f", m00, m01, m02, m03 ) + '\n';
        s += String.format( "%f\t%f\t%f\t%f", m10, m11, m12, m13 ) + '\n';
        s += String.format( "%f\t%f\t%f\t%f", m20, m21, m22, m23 ) + '\n';
        s += String.format( "%f\t%f\t%f\t%f", m30, m31, m32, m33 ) + '\n' + ")";
        return s;
    }

    public Vector3 transform(Vector3 vector3) { return transform(vector3, vector3); }

    /**
     * Treats the vector as a point with w = 1, adding the fourth column without any divide. Inputs
     * are copied first, so in-place use is allowed.
     */
    public Vector3 transform(Vector3 vector3, Vector3 store)
    {
        if( null == store )
            store = new Vector3();

        float x = vector3.x;
        float y = vector3.y;
        float z = vector3.z;

        store.x = m00 * x + m01 * y + m02 * z + m03;
        store.y = m10 * x + m11 * y + m12 * z + m13;
        store.z = m20 * x + m21 * y + m22 * z + m23;

        return store;
    }

    /**
     * Adds the rotated and scaled offset to the fourth column, including m33, which is the same as
     * right-multiplying by a translation matrix. Example: on identity, translate(1, 2, 3) sets m03
     * = 1, m13 = 2 and m23 = 3.
     */
    public void translate(float x, float y, float z)
    {
        m03 += m00*x + m01*y + m02*z;
        m13 += m10*x + m11*y + m12*z;
        m23 += m20*x + m21*y + m22*z;
        m33 += m30*x + m31*y + m32*z;
    }

    /**
     * Swaps the six pairs across the diagonal in place; the diagonal is untouched.
     */
    public void transpose()
    {
        float tmp_1 = m01;
        m01 = m10;
        m10 = tmp_1;

        float tmp_2 = m02;
        m02 = m20;
        m20 = tmp_2;

        float tmp_3 = m03;
        m03 = m30;
        m30 = tmp_3;

        float tmp_6 = m12;
        m12 = m21;
        m21 = tmp_6;

        float tmp_7 = m13;
        m13 = m31;
        m31 = tmp_7;

        float tmp_11 = m23;
        m23 = m32;
        m32 = tmp_11;
    }
}
