/*
 * Checks that Curve2D's estimated normals on a horizontal profile have no x component, including
 * when one point is repeated.
 */
package datastructures;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.junit.Test;

public class Curve2DTest {

    static Curve2D curve(double[][] pts) {
        Curve2D c = new Curve2D();
        for (double[] p : pts)
            c.addPoint(new Point2d(p[0], p[1]));
        c.estimateNormals();
        return c;
    }

    @Test
    public void normalsOfAStraightProfileAreUpright() {
        // four points on y = 10 mm, and the same line with one point scanned twice
        for (double[][] pts : new double[][][] {
                { { 0, 10 }, { 10, 10 }, { 20, 10 }, { 30, 10 } },
                { { 0, 10 }, { 10, 10 }, { 20, 10 }, { 20, 10 }, { 30, 10 } } }) {
            Curve2D c = curve(pts);
            // One normal per added point, the duplicate included.
            assertEquals(pts.length, c.getNormals().size());
            // An x of 0 means the normal is vertical; the zero-length step at the duplicate must
            // not tilt it.
            for (Object n : c.getNormals())
                assertEquals(0, ((Vector2d) n).x, 1e-9);
        }
    }
}
