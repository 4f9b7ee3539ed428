/*
 * Two TetrahedronSector instances that differ only in their fifth argument, 2 versus 4, must not
 * share one Geometry object for shape 0.
 */
package seldetro.j3d;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class TetrahedronSectorTest {

    @Test
    public void sectorsDifferingOnlyInSplitLengthGetOwnGeometry() {
        float theta = (float) (Math.PI / 2);
        TetrahedronSector a = new TetrahedronSector(10f, 10f, 10f, 5f, 2f, theta, null);
        TetrahedronSector b = new TetrahedronSector(10f, 10f, 10f, 5f, 4f, theta, null);
        assertNotSame(a.getShape(0).getGeometry(), b.getShape(0).getGeometry());
    }
}
