package datastructures.j3d.bsptree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class POP_NodeTest {

    /** A 10 mm cube from the origin, its twelve triangles wound outward, as a tree of planes. */
    static POP_RootNode cube() {
        float[] coords = {0, 0, 0, 10, 0, 0, 10, 10, 0, 0, 10, 0, 0, 0, 10, 10, 0, 10, 10, 10, 10, 0, 10, 10};
        int[] indices = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4,
            3, 7, 6, 3, 6, 2, 0, 4, 7, 0, 7, 3, 1, 2, 6, 1, 6, 5};
        POP_PileOfPlanes pile = new POP_PileOfPlanes(coords, indices);
        POP_RootNode root = (POP_RootNode) pile.buildFromFaceList(pile.polys, null, true);
        root.computeSubHyperplanes(new BoundingBox(new Point3d(-10, -10, -10), new Point3d(20, 20, 20)));
        return root;
    }

    /** Whether the leaf that p falls in is solid, found by walking down the planes. */
    static boolean solidAt(POP_Node node, Vector3f p) {
        while (!node.isCell())
            node = node.h.getPlane().orientation(p) == Plane.Orientation.INSIDE ? node.inside : node.outside;
        return node.isInsideCell();
    }

    /** Complementing a solid for a difference turns its inside empty and its outside solid. */
    @Test
    public void complementSwapsSolidAndEmptyEverywhere() {
        POP_RootNode cube = cube();
        Vector3f centre = new Vector3f(5, 5, 5);
        Vector3f above = new Vector3f(5, 5, 20);
        assertTrue(solidAt(cube, centre));
        assertFalse(solidAt(cube, above));

        POP_Node complement = POP_Node.recurseComplement(cube);
        assertFalse(solidAt(complement, centre));
        assertTrue(solidAt(complement, above));
    }

    /** Complementing a complement, whose nodes carry no sub-hyperplane, gives the solid back. */
    @Test
    public void complementOfComplementRestoresSolid() {
        POP_Node twice = POP_Node.recurseComplement(POP_Node.recurseComplement(cube()));
        assertTrue(solidAt(twice, new Vector3f(5, 5, 5)));
        assertFalse(solidAt(twice, new Vector3f(5, 5, 20)));
    }
}
