/*
 * Builds a closed 320-vertex outline of a 100 x 60 mm rectangle as an indexed line array with
 * coordinate and normal flags, runs smoothCurveOld on it, reads back the colour of every vertex of
 * the returned shape's geometry, and requires each channel to lie in [0, 1].
 */
package algorithms;

import static org.junit.Assert.assertTrue;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.Test;

public class LineAlgorithmsTest {

    /** smoothCurveOld colours a 100 x 60 mm rectangle, whose straight sides and corners have the same curvature at every scale, with finite colours in [0, 1]. */
    @Test
    public void smoothCurveOldColoursARectangleWithFiniteColours() {
        Point3d[] pts = new Point3d[320];
        for (int i = 0; i < 320; i++) {
            // s walks the bottom side (x 0 to 100) and then the right side (y 0 to 59); the second
            // half mirrors these through (50, 30) to give the top and left sides, e.g. i = 170
            // gives s = 10 and the point (90, 60).
            int s = i % 160;
            double x = s < 100 ? s : 100, y = s < 100 ? 0 : s - 100;
            pts[i] = i < 160 ? new Point3d(x, y, 0) : new Point3d(100 - x, 60 - y, 0);
        }
        IndexedLineArray curve = new IndexedLineArray(320, GeometryArray.COORDINATES | GeometryArray.NORMALS, 640);
        curve.setCoordinates(0, pts);
        // Segment i joins vertex i to i + 1, and the last one wraps back to vertex 0, so the
        // outline closes in 320 segments and 640 indices.
        for (int i = 0; i < 320; i++)
            curve.setCoordinateIndices(2 * i, new int[] { i, (i + 1) % 320 });
        // getColors writes into existing Color3f objects, so every slot is allocated before the
        // read.
        Color3f[] colours = new Color3f[320];
        for (int i = 0; i < 320; i++)
            colours[i] = new Color3f();
        ((IndexedGeometryArray) LineAlgorithms.smoothCurveOld(curve).getGeometry()).getColors(0, colours);
        for (Color3f c : colours)
            assertTrue(c.toString(), c.x >= 0 && c.x <= 1 && c.y >= 0 && c.y <= 1 && c.z >= 0 && c.z <= 1);
    }
}
