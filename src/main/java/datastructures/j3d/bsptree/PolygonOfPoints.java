package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

import datastructures.j3d.bsptree.Plane.Orientation;

/**
 * Convex polygon held as float vertices, plus the plane built from its first three vertices when
 * it is created.
 */
public class PolygonOfPoints {

    //Vertices of the convex polygon
    Vector3f v[];
    //The orientations the polygon has to the plane it comes from
    Orientation vorientations[];

    //the polygon lies on this plane when created
    Plane p;

    PolygonOfPoints(Vector3D vlist[]){
        v = new Vector3f[vlist.length];
        for(int i=0;i<vlist.length;i++){
            v[i] = new Vector3f((float)vlist[i].getX(),(float)vlist[i].getY(),(float)vlist[i].getZ());
        }
        // Needs at least three vertices or this throws; the plane comes from v[0], v[1], v[2]
        // only, so later vertices are assumed to lie on it.
        p = new Plane(v[0],v[1],v[2]);
    }
    public PolygonOfPoints(Tuple3d vlist3d[]){
        v = new Vector3f[vlist3d.length];
        for(int i=0;i<vlist3d.length;i++){
            v[i] = new Vector3f((float)vlist3d[i].getX(),(float)vlist3d[i].getY(),(float)vlist3d[i].getZ());
        }
        p = new Plane(v[0],v[1],v[2]);
    }
    public PolygonOfPoints(Tuple3f vlist3f[]){
        v = new Vector3f[vlist3f.length];
        for(int i=0;i<vlist3f.length;i++){
            // Each vertex is copied, so later changes to the caller's tuples do not move this
            // polygon.
            v[i] = new Vector3f(vlist3f[i]);
        }
        p = new Plane(v[0],v[1],v[2]);
    }
    /**
     * Triangle from three float arrays; each array must hold at least x, y, z.
     */
    public PolygonOfPoints(float v1data[], float v2data[], float v3data[]){
        v = new Vector3f[3];
        v[0] = new Vector3f(v1data[0],v1data[1],v1data[2]);
        v[1] = new Vector3f(v2data[0],v2data[1],v2data[2]);
        v[2] = new Vector3f(v3data[0],v3data[1],v3data[2]);
        p = new Plane(v[0],v[1],v[2]);
    }

    void flip(){
        //swap
        int lastIdx = v.length-1;
        // Reverses the vertex order in place by swapping v[i] with v[lastIdx-i] down to the
        // middle. With 4 vertices (lastIdx 3) it swaps 3<->0 and 2<->1; with 3 it swaps only
        // 2<->0, leaving the middle one in place. The plane p is then rebuilt from the new order.
        for(int i=lastIdx;i>lastIdx/2;i--){
            Vector3f tmp=v[i];
            v[i]=v[lastIdx-i];
            v[lastIdx-i]=tmp;
        }
        p = new Plane(v[0],v[1],v[2]);

        //TODO TODO TODO
        //update orientations too.
    }

    ArrayList<PolygonOfPoints> split(Vector3f p){
        //algorithm is that for all line-segments of the polygon, check of the plane intersects it.
        //If so, form a triangle and add it to the triangle list.  Right now this code is naive to lines intersecting vertices.
        Vector3f vecToP = new Vector3f();
        int numVerts = v.length;
        ArrayList<PolygonOfPoints> splitTris = new ArrayList<PolygonOfPoints>();
        for(int i=0;i<numVerts;i++){
            vecToP.set(p);
            vecToP.sub(v[i]);
            Vector3f edgeVec = new Vector3f(v[(i+1)%numVerts]);
            edgeVec.sub(v[i]);
            double edgeLengthSq = edgeVec.lengthSquared();
            // Dot product of the edge with the vector to the point; a value strictly between 0 and
            // the edge length squared means the point projects inside the edge. The angle between
            // them must also be near 0 (within float rounding), so the point lies on the edge.
            double posOnEdgeLine = edgeVec.dot(vecToP);
            double angle = edgeVec.angle(vecToP);
            //TODO: deal with pathological cases and problematic arithmetic
            if(angle < 1e-3 && posOnEdgeLine > 0 && posOnEdgeLine < edgeLengthSq){
                //Line intersects edge. Split.
                PolygonOfPoints t1 = new PolygonOfPoints(new Vector3f[]{v[i],p,v[(i+2)%numVerts]});
                // Each split makes two triangles from v[i], p, v[i+1] and v[i+2], so only three
                // vertices of the polygon are used per split.
                PolygonOfPoints t2 = new PolygonOfPoints(new Vector3f[]{p,v[(i+1)%numVerts],v[(i+2)%numVerts]});
                splitTris.add(t1);
                splitTris.add(t2);
            }
            //what about exactly 90 degrees?  Zero length edge.  Infinitely long edge...
        }
        return splitTris;
    }
    float getArea(){
        //Determinant of finite differences matrix
        float area = 0.5f*(-v[1].x*v[0].y + v[2].x*v[0].y + v[0].x*v[1].y -v[2].x*v[1].y -v[0].x*v[2].y + v[1].x*v[2].y);
        return area;
    }

    public Vector3f getNormal(){
        Vector3f edge01 = new Vector3f(v[1]);
        edge01.sub(v[0]);

        Vector3f edge02 = new Vector3f(v[2]);
        edge02.sub(v[0]);

        Vector3f normal = new Vector3f();
        normal.cross(edge01,edge02);
        // Collinear first three vertices give a zero cross product, and normalizing it yields NaN
        // components.
        normal.normalize();
        return normal;
    }

    /**
     * Sutherland-Hodgman polygon clipping algorithm
     * @param clipPlane the plane to clip against
     * @return clipped polygon or null if polygon is empty after clipping.
     */
    PolygonOfPoints clipSutherlandHodgman(Plane clipPlane){
        //If the planes match, then return myself or null.
        //NOTE - Although it it clear that the numerical conditions behind this check are somewhat unstable.
        if(Plane.coincident(this.p, clipPlane)){
            // A coincident plane keeps the whole polygon when both face the same way and drops it
            // when they face opposite ways.
            if(Plane.coincidentOrientation(this.p, clipPlane))
                return this;
            else
                return null;
        }

        ArrayList<Vector3f> newVertexList = new ArrayList<Vector3f>();
        List<Vector3f> vertexList = Arrays.asList(getVertices());
        for(int i =0; i < vertexList.size();i++){
            //neighbour indices wrap around the ends of the vertex list
            Vector3f vi_m1;
            // For i = 0 the previous neighbour is the last vertex; for the last i the next
            // neighbour is vertex 0.
            if(i-1 < 0)
                vi_m1 = vertexList.get(vertexList.size()+i-1);
            else
                vi_m1 = vertexList.get(i-1);
            Vector3f vi_p1;
            if(i+1 >= vertexList.size())
                vi_p1 = vertexList.get(i+1-vertexList.size());
            else
                vi_p1 = vertexList.get(i+1);
            Vector3f vi = vertexList.get(i);
            // Each vertex contributes zero, one or two output points depending on where it and its
            // neighbours lie relative to the clip plane.
            Vector3f output[] = lookupTable(clipPlane,vi_m1,vi,vi_p1);
            if(output != null)
                newVertexList.addAll(Arrays.asList(output));
        }
        if(newVertexList.isEmpty())
            return null;
        // The clipped result must have at least three points, or building its plane fails.
        PolygonOfPoints clippedPoly = new PolygonOfPoints(newVertexList.toArray(new Vector3f[]{}));
        return clippedPoly;
    }
    //Lookup table of the clipping cases.
    //This mimicks the cases and clearly isn't the most effectient implementation.
    //A more concern is the use of null values to denote either nil-afirmatory cases.

    //Uses point orientation tests, and computeIntersection only for the points where an edge crosses the plane.
    Vector3f[] lookupTable(Plane p, Vector3f vi_m1, Vector3f vi, Vector3f vi_p1){
        //null case is for TBD

        Orientation vi_m1Status = p.orientation(vi_m1);
        Orientation viStatus = p.orientation(vi);
        Orientation vi_p1Status = p.orientation(vi_p1);

        //h is where the edge from vi to vi_p1 crosses the plane.
        Vector3f h = computeIntersection(vi,vi_p1,p);
        // Outside vertices are kept as they are, followed by h when the next vertex is inside; the
        // checks run in this order, so the later branches see only INSIDE or COINCIDENT vertices.
        if(viStatus == Orientation.OUTSIDE){
            if(vi_p1Status == Orientation.INSIDE)
                return new Vector3f[]{vi,h};
            return new Vector3f[]{vi};
        }else if(viStatus == Orientation.COINCIDENT && vi_p1Status != Orientation.OUTSIDE){
            // A vertex on the plane right after an outside vertex is where the kept part meets it.
            return (vi_m1Status == Orientation.OUTSIDE) ? new Vector3f[]{vi} : null;
        }else if((viStatus == Orientation.INSIDE) && vi_p1Status != Orientation.OUTSIDE){
            return null;
        }else if(viStatus == Orientation.INSIDE && vi_p1Status == Orientation.OUTSIDE){
            return new Vector3f[]{h};
        }else if(vi_m1Status == Orientation.OUTSIDE && viStatus == Orientation.COINCIDENT && vi_p1Status == Orientation.OUTSIDE){
            return new Vector3f[]{vi};
        }else if((vi_m1Status == Orientation.INSIDE || vi_m1Status == Orientation.COINCIDENT) && viStatus == Orientation.COINCIDENT && vi_p1Status == Orientation.OUTSIDE){
            return new Vector3f[]{vi};
        }else
            return null;
    }


    /**
     * @return an array with just this polygon in it.
     */
    public PolygonOfPoints[] getBRep(){
        return new PolygonOfPoints[]{this};
    }

    Vector3f computeIntersection(Vector3f s, Vector3f e, Plane p){
        //The point on segment s-e where the signed distance to p is zero.
        double ds = p.inexactSignedDistance(s);
        double de = p.inexactSignedDistance(e);
        Vector3f x = new Vector3f();
        x.interpolate(s,e,(float)(ds/(ds-de)));
        return x;
    }

    public Vector3f[] getVertices(){
        // Returns the internal array itself, so changes made through it alter this polygon.
        return v;
    }
    public Plane getPlane(){ return p;}

    @Override
    public String toString(){
        // Prints only the first three vertices and fails with fewer than three.
        return "v[0] = " + v[0] + " v[1] = " + v[1] + " v[2] = " + v[2] + " p = " + p;
    }

}
