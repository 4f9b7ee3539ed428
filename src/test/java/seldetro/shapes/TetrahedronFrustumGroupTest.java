package seldetro.shapes;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.junit.Test;

public class TetrahedronFrustumGroupTest {

    /** A short X piece from the axis keeps the side slope, so it comes to a point halfway up and stands on the bottom. */
    @Test
    public void shortXPieceFromTheAxisIsAShorterTetrahedronOnTheBottom() {
        TetrahedronFrustumGroup whole = new TetrahedronFrustumGroup(40, 40, 20, 10, Math.PI / 2, "whole");
        PrimitiveGroup piece = whole.split("X", 0, 15, "piece");
        Transform3D xform = new Transform3D();
        piece.getTransform(xform);
        Point3d[] pts = piece.generateVertices();
        xform.transform(pts[0]);
        xform.transform(pts[3]);
        assertEquals(-10.0, pts[0].y, 1e-9);
        // The cut through x 15 parallel to the side from x 40 to x 10 meets the axis at height 10.
        assertEquals(0.0, pts[3].y, 1e-9);
    }
}
