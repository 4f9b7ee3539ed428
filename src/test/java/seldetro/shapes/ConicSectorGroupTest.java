/*
 * Builds a ConicSectorGroup whose first and third arguments are both 5, and checks that every face
 * index is below the number of generated vertices.
 */
package seldetro.shapes;

import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3i;

import org.junit.Test;

public class ConicSectorGroupTest {

    @Test
    public void sectorAsThickAsItsTopRadiusIndexesOnlyItsVertices() {
        ConicSectorGroup sector = new ConicSectorGroup(5, 10, 5, 10, Math.PI / 2, "sector");
        int n = sector.generateVertices().length;
        for (Point3i t : sector.generateFaces())
            assertTrue(t.x < n && t.y < n && t.z < n);
    }
}
