/*
 * Builds a tetrahedron's pile of planes, takes the first face and its three bounding planes, and
 * checks that a region's trim accepts two line lists of unequal length, two lines against one,
 * returning without an exception.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class POP_PileOfPlanesTest {

    @Test
    public void trimTakesListsOfDifferentLengths() {
        // A tetrahedron with 10 mm legs, faces wound outward.
        float[] coords = {0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 10};
        int[] indices = {0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3};
        POP_PileOfPlanes pile = new POP_PileOfPlanes(coords, indices);
        POP_PolygonElement face = pile.polys.get(0);
        ArrayList<POP_PileOfPlanes.Plane2> b = face.getRegion().bounds;
        // Both lines use the same face and planes, with the order of the three planes rotated by
        // one.
        POP_PileOfPlanes.Line edge0 = new POP_PileOfPlanes.Line(face, b.get(2), b.get(0), b.get(1));
        POP_PileOfPlanes.Line edge1 = new POP_PileOfPlanes.Line(face, b.get(0), b.get(1), b.get(2));

        edge0.region.trim(new ArrayList<POP_LineElement>(Arrays.asList(edge0, edge1)),
                new ArrayList<POP_LineElement>(Arrays.asList(edge1)));
    }
}
