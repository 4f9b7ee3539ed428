/*
 * A line piece of a PPT_PolygonElement that names one of the polygon's division planes by index as
 * its clip plane. It hands splitting, boundary output, orientation tests and plane queries to a
 * PPT_LineRegion built from the start and end values.
 */
package datastructures.j3d.bsptree;

import javax.vecmath.Vector3f;

public class PPT_Line implements PPT_LineElement {
    PPT_PolygonElement poly;
    int boundsIdx = -1;
    PPT_LineRegion region;

    PPT_Line( PPT_PolygonElement poly, int start, int lineIdx, int end ) {
        this.poly = poly;
        this.boundsIdx = lineIdx;
        region = new PPT_LineRegion( this, start, end );
    }

    public PPT_PolygonElement getPolygonElement() { return poly; }
    public PPT_Line getLine() { return this; }

    public Plane getClipPlane() {
        return poly.getPolygon().divisions.get( boundsIdx );
    }

    public PPT_LineElement[] split(Plane p) {
        return region.split( p );
    }

    public Vector3f[] getBRep() {
        return region.getBRep();
    }

    public Plane.Orientation orientation( Plane p ) {
        return region.orientation( p );
    }

    public Plane[] getPlanes() {
        return region.getPlanes();
    }
}
