/*
 * Builds picking rays from window points on an 800 by 600 viewport, using a 4:3 frustum and the
 * shared view from (0, 0, 10) toward the origin, and checks where each ray meets boxes, spheres
 * and triangles. Each intersect call writes the nearest hit into the vector it is given. As
 * asserted here, box and sphere calls return 2 when the ray passes through and 0 on a miss, and
 * triangle calls return a boolean.
 */
package math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Matrix4;
import core.Vector3;
import org.junit.Test;

public class RayTest
{
    private static final int[] VIEWPORT = {0, 0, 800, 600};

    /** A ray through a screen point, as Occluder builds it: projection first, then view. */
    private static Ray rayAt(float x, float y)
    {
        Matrix4 proj = new Matrix4();
        // Left and right at ±4/3 with top and bottom at ±1 match the viewport's 800/600 aspect.
        proj.fromFrustum(-4 / 3f, 4 / 3f, -1, 1, 1, 100, false);
        Ray ray = new Ray();
        ray.computeRay(proj, FrustumCullerTest.view(), VIEWPORT, x, y);
        return ray;
    }

    private static void assertPoint(float x, float y, float z, Vector3 v)
    {
        assertEquals(x, v.x, 1e-3f);
        assertEquals(y, v.y, 1e-3f);
        assertEquals(z, v.z, 1e-3f);
    }

    @Test
    public void screenCentreRayHitsBoxSphereAndTriangle()
    {
        Ray ray = rayAt(400, 300);
        // The origin lies on the near plane, 1 unit from the eye at z = 10 along the view
        // direction -z.
        assertPoint(0, 0, 9, ray.origin);
        assertPoint(0, 0, -1, ray.direction);

        Vector3 hit = new Vector3();
        // The ray enters the box of extent 1 around the origin through its +z face, at z = 1.
        assertEquals(2, ray.intersectBox(new Vector3(), 1, 1, 1, hit));
        assertPoint(0, 0, 1, hit);
        assertEquals(2, ray.intersectSphere(new Vector3(), 2, hit));
        assertPoint(0, 0, 2, hit);
        assertTrue(ray.intersectTriangle(new Vector3(-1, -1, 0), new Vector3(1, -1, 0), new Vector3(0, 1, 0), hit));
        assertPoint(0, 0, 0, hit);
        // the other winding hits too
        assertTrue(ray.intersectTriangle(new Vector3(0, 1, -3), new Vector3(1, -1, -3), new Vector3(-1, -1, -3), hit));
        assertPoint(0, 0, -3, hit);
    }

    @Test
    public void offCentreRayFollowsThePerspectiveAndMisses()
    {
        // half way to the right edge: at depth 10 that is x = 0.5 * 4/3 * 10; window y grows down
        Ray ray = rayAt(600, 150);
        Vector3 hit = new Vector3();
        assertTrue(ray.intersectTriangle(new Vector3(5, 3, 0), new Vector3(9, 3, 0), new Vector3(7, 8, 0), hit));
        // y follows the same rule: 150 is half way from the centre row 300 to the top row 0, so y
        // = 0.5 * 1 * 10 = 5.
        assertPoint(20 / 3f, 5, 0, hit);
        assertEquals(2, ray.intersectSphere(new Vector3(20 / 3f, 5, 0), 0.5f, hit));

        // Aimed up and to the right, the ray now misses the shapes the centre ray hit.
        assertEquals(0, ray.intersectBox(new Vector3(), 1, 1, 1, hit));
        assertEquals(0, ray.intersectSphere(new Vector3(), 2, hit));
        assertFalse(ray.intersectTriangle(new Vector3(-1, -1, 0), new Vector3(1, -1, 0), new Vector3(0, 1, 0), hit));
        // a sphere behind the origin is not hit
        assertEquals(0, rayAt(400, 300).intersectSphere(new Vector3(0, 0, 20), 1, hit));
    }
}
