/*
 * Contract for a line piece that can be split by, or oriented against, a plane and traced to its
 * PPT_Line.
 */
package datastructures.j3d.bsptree;

import javax.vecmath.Vector3f;

public interface PPT_LineElement {
    PPT_LineElement[] split( Plane p );
    Vector3f[] getBRep();
    Plane getClipPlane();
    Plane[] getPlanes();
    PPT_Line getLine();
    PPT_PolygonElement getPolygonElement();
    Plane.Orientation orientation( Plane p );
}
