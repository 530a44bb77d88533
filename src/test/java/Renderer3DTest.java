/*
 * Checks Renderer3D's projection and mesh cache on a 176 by 220 view. setUp makes each test start
 * from a camera at z 100 looking along -z with +y up, so points on that axis land at the centre,
 * (88, 110). getMesh looks meshes up by id in resource 100, which holds mesh 7 and lacks mesh 8.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Renderer3D on the JSR 184 stand-in (stubs/) and the .m3g resource 100; needs no display. */
public class Renderer3DTest {
    @Before
    public void setUp() {
        Renderer3D.init(0, 176, 220);
        Renderer3D.lookAt(0, 0, 100, 0, 0, -1, 0, 1, 0); // eye, direction, up
    }

    private static float[] project(float x, float y, float z) {
        float[] p = {x, y, z, 1};
        Renderer3D.project(p);
        return p;
    }

    private static void assertCentre(float[] p) {
        assertEquals("x", 88, p[0], 0.01f); // 176 / 2
        assertEquals("y", 110, p[1], 0.01f); // 220 / 2
    }

    @Test
    public void pointStraightAheadLandsAtCentre() {
        assertCentre(project(0, 0, 0));
        assertCentre(project(0, 0, -500));
        // A second camera checks that the centre follows the eye and the direction, not the
        // origin.
        Renderer3D.lookAt(20, -30, 0, 1, 0, 0, 0, 1, 0); // elsewhere, looking along +x
        assertCentre(project(120, -30, 0));
        assertTrue("right of this camera is +z", project(120, -30, 10)[0] > 88);
    }

    @Test
    public void offAxisPointsLandOffCentre() {
        float[] right = project(10, 0, 0), above = project(0, 10, 0);
        assertTrue(right[0] > 88);
        assertEquals(110, right[1], 0.01f);
        assertEquals(88, above[0], 0.01f);
        // Screen y grows downward, so a point above the camera has a smaller y.
        assertTrue(above[1] < 110);
        // z 50 is nearer the eye at z 100, so the same 10 units sideways land farther from the
        // centre.
        assertTrue("nearer is farther out", project(10, 0, 50)[0] > right[0]);
    }

    @Test
    public void getMeshCachesByMeshId() {
        // With the flag false, getMesh only looks in its cache and loads nothing.
        assertNull("not loaded yet", Renderer3D.getMesh(7, 100, false));
        MeshNode mesh = Renderer3D.getMesh(7, 100, true);
        assertNotNull(mesh);
        assertSame(mesh, Renderer3D.getMesh(7, 100, true));
        assertSame(mesh, Renderer3D.getMesh(7, 100, false));
    }

    @Test
    public void meshTheFileLacksGivesNull() {
        // Asking to load a mesh that resource 100 lacks still gives null.
        assertNull(Renderer3D.getMesh(8, 100, true));
        assertNull(Renderer3D.getMesh(8, 100, false));
    }
}
