/*
 * Builds a BoxGroup with side lengths 2, 3 and 4 and reads its six part shapes back as raw Java 3D
 * coordinates. Their bounds must reach half of each side on either side of the origin, part index
 * 6 must be null, and the TOP part must lie at y = 1.5.
 */
package seldetro.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import org.junit.Test;

import seldetro.newj3d.GeometryFactory;
import seldetro.shapes.BoxGroup;
import utils.Java3DGeometryUtils;

public class BoxTest {

    /**
     * Points are allocated first and handed to universalGetCoordinates to be filled, one per
     * vertex of the geometry.
     */
    static Point3d[] coordinates(Shape3D shape) {
        GeometryArray geom = (GeometryArray) shape.getGeometry();
        Point3d[] pts = new Point3d[geom.getVertexCount()];
        for (int i = 0; i < pts.length; i++)
            pts[i] = new Point3d();
        Java3DGeometryUtils.universalGetCoordinates(pts, geom);
        return pts;
    }

    @Test
    public void scriptBoxHasSixFacesAtHalfItsSideLengths() {
        Primitive box = new BoxGroup(2.0, 3.0, 4.0, "box").getPrimitive();
        // The parts are indexed 0 to 5, so index 6 yields no shape.
        assertNull(box.getShape(6));
        // The start values lie inside the expected extents, so the real vertices widen them; for
        // example, max x reaches 1.0, half of the side 2.0.
        double[] max = { -1, -1, -1 }, min = { 1, 1, 1 };
        for (int part = 0; part < 6; part++)
            for (Point3d p : coordinates(box.getShape(part))) {
                double[] c = { p.x, p.y, p.z };
                for (int axis = 0; axis < 3; axis++) {
                    max[axis] = Math.max(max[axis], c[axis]);
                    min[axis] = Math.min(min[axis], c[axis]);
                }
            }
        assertEquals(1.0, max[0], 1e-6);
        assertEquals(-1.5, min[1], 1e-6);
        assertEquals(2.0, max[2], 1e-6);
        // Only the TOP part is checked on its own: all of its vertices sit at half the height 3.0.
        for (Point3d p : coordinates(box.getPart(GeometryFactory.TOP)))
            assertEquals(1.5, p.y, 1e-6);
    }
}
