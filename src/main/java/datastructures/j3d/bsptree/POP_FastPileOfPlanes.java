/*
 * Builds the plane-based form of a triangle mesh. makePolygons turns each edge into a bounding
 * plane tilted by the averaged normal of its two faces. It then turns each index triple into a
 * Polygon whose region is bounded by its three edge planes and whose hyperplane is the triangle's
 * own plane. Neighbouring faces share each edge plane, so a per-edge flip flag fixes its side
 * relative to each face's centroid. ResultCache keys results by an unordered triple of planes
 * through PointOf3Planes, which sorts by idx so any permutation of the same three planes hashes
 * and compares equal.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class POP_FastPileOfPlanes extends POP_PileOfPlanes {

    /**
     * Holds the coordinate index of one point, its location and the orientation stored with it.
     */
    class TestResult {
        int coordIdx;
        Point3f location;
        Plane.Orientation orientation;

        TestResult( int coordIdx, Point3f loc, Plane.Orientation o ) {
            this.coordIdx = coordIdx;
            location = loc;
            orientation = o;
        }

    } //TestResult

    /**
     * Lookup goes in two steps: three planes give a coordinate index, and that index gives the
     * TestResult. Two triples put with the same coordIdx end up reaching whichever result was
     * stored last.
     */
    class ResultCache {
        Map<PointOf3Planes, Integer> plane3ToCoordIdx = new HashMap<PointOf3Planes, Integer>();
        Map<Integer, TestResult> coordIdxToTestResult = new HashMap<Integer, TestResult>();

        void put( Plane2 p1, Plane2 p2, Plane2 p3, int coordIdx, Point3f loc, Plane.Orientation o ) {
            PointOf3Planes planes = new PointOf3Planes( p1, p2, p3);
            TestResult result = new TestResult( coordIdx, loc, o );
            plane3ToCoordIdx.put( planes, coordIdx );
            coordIdxToTestResult.put( coordIdx, result );
        }

        /**
         * Yields null for a triple never stored, because the first map gives null and put never
         * stores a null key in the second map.
         */
        TestResult get( Plane2 p1, Plane2 p2, Plane2 p3 ) {
            Integer coordIdx = plane3ToCoordIdx.get( new PointOf3Planes( p1,p2,p3));
            return coordIdxToTestResult.get( coordIdx );
        }

    } //ResultCache

    class PointOf3Planes {
        int ptIdx;
        Plane2[] sPlanes = {null, null, null};

        /**
         * Summing the idx values makes the hash independent of plane order. Distinct triples with
         * equal sums, such as 1,2,6 and 1,3,5, share a bucket and are told apart by equals.
         */
        public int hashCode() {
            int hash = sPlanes[0].idx + sPlanes[1].idx + sPlanes[2].idx;
            return hash;
        }

        /**
         * Compares slot by slot, which works only because the constructor has sorted both triples
         * by idx.
         */
        public boolean equals(Object obj) {
            return ((obj != null)
                    && (obj instanceof PointOf3Planes)
                    && ((PointOf3Planes)obj).sPlanes[0].equals(sPlanes[0])
                    && ((PointOf3Planes)obj).sPlanes[1].equals(sPlanes[1])
                    && ((PointOf3Planes)obj).sPlanes[2].equals(sPlanes[2]));
        }

        PointOf3Planes( Plane2 p1, Plane2 p2, Plane2 p3 ) {
            // sort planes for unique rep:
            sPlanes[0] = p1;
            sPlanes[1] = p2;
            sPlanes[2] = p3;

            // This is a three-step sorting network on idx. For idx 5, 3, 1, the first swap gives
            // 3, 5, 1, moving 1 down gives 3, 1, 5, and the last swap gives 1, 3, 5.
            if( p1.idx > p2.idx ) {
                sPlanes[0] = p2;
                sPlanes[1] = p1;
            }
            if( sPlanes[1].idx > p3.idx ) {
                sPlanes[2] = sPlanes[1];
                sPlanes[1] = p3;
            }
            if( sPlanes[0].idx > sPlanes[1].idx ) {
                Plane2 tmp = sPlanes[0];
                sPlanes[0] = sPlanes[1];
                sPlanes[1] = tmp;
            }
        }
    } //PointOf3Planes

    class FastPolygonRegion extends PolygonRegion {
        /**
         * Holds the corner offsets passed in; from makePolygons these are vertex index times 3, in
         * index-list order, and the one-argument constructor leaves it null.
         */
        ArrayList<Integer> ptIdxs = null;
        public FastPolygonRegion(Polygon poly) {
            super(poly);
        }

        FastPolygonRegion(Polygon poly, ArrayList<Plane2> pList, ArrayList<Boolean> flipList,
                          ArrayList<Integer> ptIdxs) {
            super(poly, pList, flipList);
            this.ptIdxs = new ArrayList<Integer>();
            this.ptIdxs = ptIdxs;
        }
    } //FastPolygonRegion

    /**
     * Cache of per-point results for this pile, looked up by the three planes that meet at the
     * point.
     */
    ResultCache cache = new ResultCache();

    public POP_FastPileOfPlanes(float[] coords, int[] indices) {
        super(coords, indices);
    }

    // First give each edge a bounding plane through its endpoints, tilted by the
    // averaged normal of its two faces. Then create a Polygon from each 3 indices
    // in the index list, bounded by the planes of its three edges, and add it to
    // the returned list with index number idx / 3.
    ArrayList<POP_PolygonElement> makePolygons(float[] coords,
                                               int[] indices,
                                               Map<Edge, Edge> edgeMap) {
        ArrayList<POP_PolygonElement> polyList = new ArrayList<POP_PolygonElement>();
        // Each edge needs both adjacent face planes. A missing one means an edge with equal
        // endpoints or a non-manifold surface, and the process exits.
        for( Edge edge : edgeMap.keySet() ) {
            Plane2[] faces = edgeMap.get( edge ).polyPlanes;
            if( (faces == null) || (faces[0] == null) || (faces[1] == null) ) {
                System.out.println( "Error: " +
                                   "Edge invalid (endpoints with same index) or " +
                                   "Non-manifold surface! Exiting!...");
                System.exit( 0 );
            }
            Plane p = faces[0].getPlane();
            Vector3f n1 = new Vector3f((float)p.a, (float)p.b, (float)p.c );
            p = faces[1].getPlane();
            Vector3f n2 = new Vector3f((float)p.a, (float)p.b, (float)p.c);
            n1.normalize();
            n2.normalize();

            // Midpoint of the two unit normals, which lies between both faces but is shorter than
            // unit length unless they agree; it is also kept on the edge.
            n1.interpolate( n2, .5f );
            edge.normal = n1;
            Vector3f startPt = new Vector3f( coords[edge.indices[0]],
                                          coords[edge.indices[0] + 1],
                                          coords[edge.indices[0] + 2] );

            Vector3f endPt = new Vector3f( coords[edge.indices[1]],
                                       coords[edge.indices[1] + 1],
                                       coords[edge.indices[1] + 2] );
            // The third point is the start point moved along the averaged normal and quantized to
            // BSPTree.PRECISION, so the plane contains the edge and that direction.
            Vector3f outOfPlaneVert = new Vector3f();
            outOfPlaneVert.add( startPt, n1 );
            float[] outOfPlaneFloats = {outOfPlaneVert.x, outOfPlaneVert.y, outOfPlaneVert.z };
            outOfPlaneFloats =
                BSPTreeSandbox.quantizeCoords( outOfPlaneFloats, BSPTree.PRECISION );
            outOfPlaneVert.x = outOfPlaneFloats[0];
            outOfPlaneVert.y = outOfPlaneFloats[1];
            outOfPlaneVert.z = outOfPlaneFloats[2];

            edge.boundingPlane = new Plane2( startPt, outOfPlaneVert, endPt );
        }
        for (int idx = 0; idx < indices.length; idx += 3) {
            // Vertex indices times 3 give offsets into the flat x,y,z array; for example, vertex 4
            // starts at coords[12].
            int idxA = indices[idx]*3;
            int idxB = indices[idx + 1]*3;
            int idxC = indices[idx + 2]*3;
            Polygon faceOfPlanes = new Polygon();
            // These are fresh keys used only for lookup, since the stored edges in edgeMap carry
            // the planes and polygon slots.
            Edge[] edgeArr = {
                new Edge(idxA, idxB),
                new Edge(idxB, idxC),
                new Edge(idxC, idxA)
            };
            // An edge counts as flipped when its stored first index is not the corner this
            // triangle walks from, so it runs against the triangle's winding.
            boolean[] isFlipped = {
                edgeArr[0].indices[0] != idxA,
                edgeArr[1].indices[0] != idxB,
                edgeArr[2].indices[0] != idxC
            };
            // planeList and negateList are used to create the initial down halfplane
            // region for this polygon from its edges:
            ArrayList<Plane2> planeList = new ArrayList<Plane2>();
            ArrayList<Boolean> negateList = new ArrayList<Boolean>();
            int polyIdx = idx / 3;
            for( int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++ ) {
                Edge edgeVal = edgeMap.get( edgeArr[edgeIdx] );
                if( edgeVal.polygons == null )
                    edgeVal.polygons = new Polygon[] {null, null};
                // A third face on one edge is reported but not stopped, and the slot for this
                // face's side is overwritten.
                if( (edgeVal.polygons[0] != null) && (edgeVal.polygons[1] != null) )
                    System.out.println( "Non-manifold surface detected: 3 Polygons map to one edge!" );
                // Unflipped faces take slot 0 and flipped ones slot 1, so a manifold edge ends
                // with one face in each; negateList keeps the same flag for the region.
                if( isFlipped[edgeIdx] ) {
                    edgeVal.polygons[1] = faceOfPlanes;
                    negateList.add( true );
                } else {
                    edgeVal.polygons[0] = faceOfPlanes;
                    negateList.add( false );
                }

                Plane2 boundingPlane = edgeVal.boundingPlane;
                planeList.add( boundingPlane );
            }
            // The face's supporting plane becomes its hyperplane.
            Vector3f v1 = new Vector3f( coords[idxA], coords[idxA+1], coords[idxA+2] );
            Vector3f v2 = new Vector3f( coords[idxB], coords[idxB+1], coords[idxB+2] );
            Vector3f v3 = new Vector3f( coords[idxC], coords[idxC+1], coords[idxC+2] );
            Plane2 s = new Plane2( v1, v2, v3 );

            faceOfPlanes.setHyperplane( s );

            ArrayList<Integer> pointIdxs = new ArrayList<Integer>();
            pointIdxs.addAll( Arrays.asList(new Integer[] {new Integer(idxA),
                                                           new Integer(idxB),
                                                           new Integer(idxC) }));
            faceOfPlanes.setRegion(
                new FastPolygonRegion( faceOfPlanes, planeList, negateList, pointIdxs)
            );
            faceOfPlanes.index = polyIdx;
            faceOfPlanes.centroid = new Vector3f( v1 );
            faceOfPlanes.centroid.add( v2 );
            faceOfPlanes.centroid.add( v3 );
            // 0.33333334f is the float nearest 1/3, so this is the mean of the three corners.
            faceOfPlanes.centroid.scale( .33333334f );

            //edit planes to both bound the polygon, and to be down-negative:
            for( int idx2 = 0; idx2 < planeList.size(); idx2++ ) {
                // The neighbouring face uses the same bounding plane with the opposite flip flag.
                // Negating when the flipped distance is positive therefore aims to put this
                // centroid on the negative side and the neighbour's centroid on the positive side.
                boolean flipped = negateList.get( idx2 );
                Plane2 p = planeList.get( idx2 );
                double d = p.getPlane().inexactSignedDistance( faceOfPlanes.centroid );
                d = flipped ? -d : d;
                if( d > 0.0 ) p.getPlane().negate();
            }
            {
                // For a plane through the centroid, a step along its own (a,b,c) should give a
                // positive distance. A negative result is corrected by negating the plane and is
                // reported.
                Vector3f ptOutOfPlane = new Vector3f( faceOfPlanes.centroid );
                Plane p =  faceOfPlanes.getHyperplane().getPlane();
                ptOutOfPlane.add( new Vector3f( (float)p.a, (float)p.b, (float)p.c ));
                double d =  faceOfPlanes.getHyperplane().getPlane().inexactSignedDistance( ptOutOfPlane );
                if( d < 0.0 ) {
                     faceOfPlanes.getHyperplane().getPlane().negate();
                    System.out.println( "Unexpected sign for point outside face " +  faceOfPlanes.getHyperplane());
                }
            }

            polyList.add( faceOfPlanes );
        }
        testSignedDistanceValues( polyList );
        return polyList;
    } //makePolygons

} //POP_FastPileOfPlanes
