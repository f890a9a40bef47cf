package math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Matrix4;
import core.Vector3;
import org.junit.Test;

public class FrustumCullerTest
{
    /** 90 degree perspective, near 1, far 100, eye at (0, 0, 10) looking at the origin. */
    static Matrix4 projection()
    {
        Matrix4 proj = new Matrix4();
        proj.fromFrustum(-1, 1, -1, 1, 1, 100, false);
        return proj;
    }

    static Matrix4 view()
    {
        Matrix4 view = new Matrix4();
        view.lookAt(0, 0, 10, 0, 0, 0, 0, 1, 0);
        return view;
    }

    @Test
    public void cullsWhatLiesOutsideTheProjectionTimesView()
    {
        FrustumCuller culler = new FrustumCuller();
        culler.extractPlanes(projection().mul(view(), null));

        assertTrue(culler.isBoxVisible(new Vector3(0, 0, 0), new Vector3(1, 1, 1)));
        assertTrue(culler.isSphereVisible(new Vector3(0, 0, -5), 1));
        // at depth 10 the frustum is 10 wide each way
        assertFalse(culler.isBoxVisible(new Vector3(50, 0, 0), new Vector3(1, 1, 1)));
        assertFalse(culler.isSphereVisible(new Vector3(0, 30, 0), 2));
        // straddling the right plane, and a sphere touching it from outside
        assertTrue(culler.isBoxVisible(new Vector3(10, 0, 0), new Vector3(2, 2, 2)));
        assertTrue(culler.isSphereVisible(new Vector3(11, 0, 0), 1));
        // behind the eye, and beyond the far plane
        assertFalse(culler.isSphereVisible(new Vector3(0, 0, 20), 1));
        assertFalse(culler.isBoxVisible(new Vector3(0, 0, -200), new Vector3(5, 5, 5)));
    }
}
