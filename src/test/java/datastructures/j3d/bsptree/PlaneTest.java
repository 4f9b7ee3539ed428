/*
 * Checks Plane.orientation against a 20 mm square in z = 0, given by its own plane and four
 * bounding planes.
 */
package datastructures.j3d.bsptree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaneTest {

    @Test
    public void classifiesAPolygonOfPlanesBySide() {
        // 20 mm square in z = 0, bounded by x = -10, y = -10, x = 10 and y = 10.
        PolygonOfPlanes square = new PolygonOfPlanes(new Plane(0, 0, 1, 0), new Plane[]{
            new Plane(-1, 0, 0, -10), new Plane(0, -1, 0, -10), new Plane(1, 0, 0, -10), new Plane(0, 1, 0, -10)});

        // The square's x runs from -10 to 10, so x - 20 is negative over all of it and gives
        // INSIDE. The plane x = -20 gives the opposite side, OUTSIDE.
        assertEquals(Plane.Orientation.INSIDE, new Plane(1, 0, 0, -20).orientation(square));
        assertEquals(Plane.Orientation.OUTSIDE, new Plane(1, 0, 0, 20).orientation(square));
        assertEquals(Plane.Orientation.COINCIDENT, new Plane(0, 0, 1, 0).orientation(square));
    }
}
