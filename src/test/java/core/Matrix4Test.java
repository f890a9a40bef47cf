/*
 * Checks Matrix4 inversion, multiplication and vector transforms, and Quaternion's rotation
 * matrix. Every matrix is built and read back with the same false flag and compared element-wise
 * within 1e-5.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Matrix4Test
{
    /**
     * The same false flag is used in assertRows, so every literal in these tests is written and
     * compared row by row.
     */
    private static Matrix4 rows(float... values)
    {
        return new Matrix4(values, 0, false);
    }

    private static void assertRows(Matrix4 m, float... expected)
    {
        float[] got = new float[16];
        m.toFloatArray(got, 0, false);
        assertArrayEquals(expected, got, 1e-5f);
    }

    @Test
    public void invertGivesTheHandComputedInverse()
    {
        // The upper 2×2 block [[1,2],[3,4]] has determinant −2 and inverse [[−2,1],[1.5,−0.5]].
        // The translation column (5,6) inverts to −(−2·5+6, 1.5·5−0.5·6) = (4, −4.5). The z row
        // (scale 2, offset 1) becomes 0.5 and −0.5.
        Matrix4 m = rows(1, 2, 0, 5,
                         3, 4, 0, 6,
                         0, 0, 2, 1,
                         0, 0, 0, 1);
        // With a null store the inverse comes back as a new matrix, leaving m intact for the
        // product check.
        Matrix4 inv = m.invert(null);
        assertRows(inv, -2, 1, 0, 4,
                        1.5f, -0.5f, 0, -4.5f,
                        0, 0, 0.5f, -0.5f,
                        0, 0, 0, 1);
        // invert() with no store overwrites the matrix itself, and the product is the identity
        assertRows(m.mul(inv, null), 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        m.invert();
        assertRows(m, -2, 1, 0, 4, 1.5f, -0.5f, 0, -4.5f, 0, 0, 0.5f, -0.5f, 0, 0, 0, 1);
    }

    @Test(expected = RuntimeException.class)
    public void singularMatrixIsRefused()
    {
        // The second row of the upper block is twice the first, (2,4) = 2·(1,2), so the
        // determinant is 0 and inversion throws.
        rows(1, 2, 0, 0, 2, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).invert();
    }

    @Test
    public void mulPostMultipliesAndVectorsFollowTheirOwnRules()
    {
        Matrix4 a = rows(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        Matrix4 b = rows(1, 0, 0, 1, 0, 2, 0, 2, 0, 0, 3, 3, 0, 0, 0, 1);
        // a becomes a·b. b scales the first three columns by 1, 2 and 3 and builds the fourth from
        // (1,2,3,1): row one gives 1, 4, 9 and 1+4+9+4 = 18.
        a.mul(b);
        assertRows(a, 1, 4, 9, 18, 5, 12, 21, 46, 9, 20, 33, 74, 13, 28, 45, 102);

        Matrix4 t = new Matrix4();
        // Each call multiplies on the right, so t = T·S and S acts on a point first.
        t.translate(1, 2, 3);
        t.scale(2, 2, 2);
        // a point is scaled then moved; a direction only scaled; a Vector4 takes the full matrix
        Vector3 p = t.transform(new Vector3(1, 1, 1));
        assertEquals(3, p.x, 1e-6f);
        assertEquals(4, p.y, 1e-6f);
        assertEquals(5, p.z, 1e-6f);
        // mul on a Vector3 skips the translation, so z is just 2·1.
        Vector3 d = t.mul(new Vector3(1, 1, 1));
        assertEquals(2, d.z, 1e-6f);
        // (1,1,1,2) becomes (4,6,8,2): scaled to (2,2,2,2), then translation times w = 2 is added.
        // scalar() divides by w to give (2,3,4,1).
        Vector4 h = t.mul(new Vector4().set(1, 1, 1, 2)).scalar();
        assertEquals(2, h.x, 1e-6f);
        assertEquals(4, h.z, 1e-6f);
        assertEquals(1, h.w, 0);
    }

    @Test
    public void quaternionRotationMatrixTurnsXIntoY()
    {
        // A quarter turn about the z axis, so x should map onto y.
        Quaternion q = new Quaternion().fromAngleNormalAxis((float)(Math.PI / 2), 0, 0, 1);
        Matrix4 m = new Matrix4();
        q.toRotationMatrix(m);
        assertRows(m, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        Vector3 v = m.mul(new Vector3(1, 0, 0));
        assertEquals(0, v.x, 1e-6f);
        assertEquals(1, v.y, 1e-6f);

        // a quaternion of norm 4 (not unit) is still a pure rotation
        new Quaternion().set(0, 0, 2 * (float)Math.sqrt(0.5), 2 * (float)Math.sqrt(0.5)).toRotationMatrix(m);
        assertRows(m, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
    }
}
