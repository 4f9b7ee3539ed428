package seldetro.shapes;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class SphereSectorGroupTest {

    @Test
    public void phiSplitPositionsAreOffsetsFromPhiStart() {
        SphereSectorGroup sector = new SphereSectorGroup(10, 5, 0, Math.PI / 2, Math.PI / 4, Math.PI / 2, "sector");
        // Offsets 0 and pi/8 are added to phiStart pi/4, so the piece runs from pi/4 to 3 pi/8.
        HashMap<String, Double> piece = sector.split("Phi", 0, Math.PI / 8, "piece").getShapeParams();
        assertEquals(Math.PI / 4, piece.get("phiStart"), 1e-9);
        assertEquals(3 * Math.PI / 8, piece.get("phiEnd"), 1e-9);
    }
}
