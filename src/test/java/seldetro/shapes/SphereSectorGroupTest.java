package seldetro.shapes;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.junit.Test;

public class SphereSectorGroupTest {

    @Test
    public void phiSplitPositionsAreOffsetsFromPhiStart() {
        SphereSectorGroup sector = new SphereSectorGroup(10, 5, 0, Math.PI / 2, Math.PI / 4, Math.PI / 2, "sector");
        HashMap<String, Double> piece = sector.split("Phi", 0, Math.PI / 8, "piece").getShapeParams();
        assertEquals(Math.PI / 4, piece.get("phiStart"), 1e-9);
        assertEquals(3 * Math.PI / 8, piece.get("phiEnd"), 1e-9);
    }

    /** A phi split of a quarter sphere keeps the lower piece inside the quarter it was cut from. */
    @Test
    public void phiSplitPieceStaysInTheThetaRangeOfTheSector() {
        SphereSectorGroup sector = new SphereSectorGroup(1, 0, 0, Math.PI / 2, 0, Math.PI, "sector");
        PrimitiveGroup piece = sector.split("Phi", Math.PI / 2, Math.PI, "piece");
        // The point at theta PI/4, phi 3PI/4 of the piece, as the spherical surface places it.
        Point3d p = new Point3d(0.5, -Math.sqrt(0.5), 0.5);
        Transform3D t = new Transform3D();
        piece.getTransform(t);
        t.transform(p);
        assertEquals(0.5, p.x, 1e-9);
        assertEquals(0.5, p.z, 1e-9);
    }
}
