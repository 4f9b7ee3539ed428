package algorithms;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class LevelsetGeneratorTest {

    /** An 8x8 scan patch on the plane z = 0, 2 mm apart: every normal lies along z. */
    @Test(timeout = 60000)
    public void aFlatPatchGetsNormalsAlongZ() {
        Point3d[] pts = new Point3d[64];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                pts[i * 8 + j] = new Point3d(2 * i, 2 * j, 0);
        Vector3f[] normals = new LevelsetGenerator().getNormals(pts);
        for (Vector3f n : normals)
            assertEquals(1.0, Math.abs(n.z), 1e-4);
    }
}
