/*
 * Top node of a POP_Node tree that also keeps the POP_PileOfPlanes it belongs to. Its constructors
 * pass through to POP_Node's and add only that pile reference.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class POP_RootNode extends POP_Node {

    POP_PileOfPlanes pile;

    public POP_RootNode(POP_PileOfPlanes pile, Boolean isInside ) {
        super( isInside );
        this.pile = pile;
    }

    public POP_RootNode(POP_PileOfPlanes pile, POP_PileOfPlanes.Plane2 p ) {
        super( p );
        this.pile = pile;
    }

    public POP_RootNode(POP_PileOfPlanes pile, POP_PileOfPlanes.Plane2 myH, POP_Node outside, POP_Node inside, ArrayList same) {
        super( myH, outside, inside, same );
        this.pile = pile;
    }

    ArrayList<POP_PolygonElement> getFaces() {
        return getFaces( this );
    }

    /**
     * Collecting into a HashSet keeps each Polygon once, however often the traversal reaches it.
     */
    Set<POP_PileOfPlanes.Polygon> getPolygons() {
        Set<POP_PileOfPlanes.Polygon> polygons = new HashSet<POP_PileOfPlanes.Polygon>();
        getPolygons( polygons );
        return polygons;
    }

}
