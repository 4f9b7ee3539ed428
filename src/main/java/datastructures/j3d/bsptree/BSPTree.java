/*
 * Builds a binary space partitioning tree over 3D polygons from an indexed triangle mesh and
 * queries it. makePolygons turns each non-degenerate triangle into a PolygonOfPlanes and records
 * every edge with the two triangles that share it, then checks each shared edge. buildFromFaceList
 * removes the first face, uses its plane to split the remaining faces into inside, outside and
 * coincident lists, and recurses on each side, closing an empty side with an inside or outside
 * cell. The other methods walk this tree recursively to gather faces, sub-hyperplanes, boundary
 * polygons or a point's orientation, and testClassify renders a colored grid of classified sample
 * points for Java 3D.
 */
package datastructures.j3d.bsptree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Internal nodes carry a splitting plane with inside and outside children, and leaves are cells
 * (isCell); every recursive walk below stops at cells.
 */
public class BSPTree
{
     public static int PRECISION = 9;
     
     /**
      * Stays null for an empty tree; isEmpty tests this, while the traversal methods dereference
      * it directly.
      */
     public BSPNode root;
     
     public BSPTree()
     {
         this.root = null;
     }
       
     // Constructors.
     // -----------------------------------------------------------------------
    public BSPTree(BSPNode root)
    {
        this.root = root;
    }
    
    /**
     * The tree is built by recursive splitting; the caller's list loses its first face, which
     * chooseFace removes, and an empty list throws because that removal fails.
     */
    public BSPTree(ArrayList<PolygonOfPlanes> faceList)
    {
        this();
        BSPNode node = buildFromFaceList(faceList, null);
        boolean splitEdges = false;
        if(splitEdges)
        {
            // Split all parent edges; to verify correctness of parent splitting.
            ArrayList<BSPNode> cellList = new ArrayList<BSPNode>();
            node.getCells(cellList, true);
            //for every cell, use it's planes to split the parent edges
            for(BSPNode cell : cellList)
                cell.parent.splitParentEdges(null, null, null);
        }
        // The root is assigned only after the whole subtree is built, so the tree is never
        // observed half-built from this constructor.
        this.root = node;
    }
    
    /*
    Assums all inputs are correct.
    */
    public BSPTree(float[] coords, int[] indices) 
    {
        // Initialize PolygonOfPlanes array.
        this(makePolygons(coords, indices));
        // Set BoundingBox of input geometry
        setBoundingBox(coords);
    }
    // -----------------------------------------------------------------------
    // - End constructors.
    
    // -----------------------------------------------------------------------
    static class Edge
    {
        //should be immutable
        int[] indices = new int[]{-1,-1};
        /**
         * Slot 0 holds the triangle that walks the edge from lower to higher offset, slot 1 the
         * one walking it the other way, as filled by computeEdgeMap.
         */
        PolygonOfPoints[] polyPoints;
        PolygonOfPlanes[] polyPlanes;
        Vector3f normal; // A single normal direction. 
        Plane boundingPlane; // A Plane perpendicular to the polygon plane, bounding the edge.
        /**
         * The stored values are coordinate-array offsets (vertex index times 3) when built by
         * computeEdgeMap, not raw vertex indices.
         */
        Edge(int i, int j)
        {
            // Store the indices in ascending order.
            if(i > j)
            {
                indices[0] = j; indices[1] = i;
            }else{
                indices[0] = i; indices[1] = j;
            }
        }
        @Override
        public int hashCode()
        {
            int hash= 5;    // Constant hash; all edges share one bucket.
            //TODO: A better hash function is required.
            return hash;
        }
        @Override
        public boolean equals(Object obj)
        {
            // Because both index pairs are sorted, edges (i,j) and (j,i) compare equal, which lets
            // the two triangles on either side of an edge find the same map entry.
            if(obj instanceof Edge)
                return ((Edge)obj).indices[0] == indices[0] && ((Edge)obj).indices[1] == indices[1];
            return false;
        }
        
        @Override
        public String toString()
        {
            return "{" + indices[0] + "," + indices[1] + "}";
        }
    }
    
    // Angle tolerance for edge splitting.
    private static double ANGLE_TOL = 1e-5;
    
    /**
     * BUILD MAP - Compute edge map.
     * @param coords
     * @param indices
     * @param polyPlaneList receives a PolygonOfPlanes for each non-degenerate triangle
     * @return map of each edge to itself, holding the two polygons that share it
     */
    static HashMap<Edge, Edge> computeEdgeMap(float[] coords, int[] indices, ArrayList<PolygonOfPlanes> polyPlaneList)
    {
        // Each edge maps to itself so that a freshly built lookup key returns the first stored
        // instance, whose polygon slots accumulate across triangles.
        HashMap<Edge, Edge> edgeMap = new HashMap<Edge, Edge>();
        // Reads indices three at a time, one triangle per step, so the array length is expected to
        // be a multiple of 3.
        for(int idx = 0; idx < indices.length; idx += 3)
        {
            // Vertex coordinate indices.
            int idxA = indices[idx]*3;
            int idxB = indices[idx+1]*3;
            int idxC = indices[idx+2]*3;
            // Degeneracy is judged only by equal vertex indices; two distinct indices with
            // identical coordinates still produce a triangle here.
            if(idxA != idxB && idxA != idxC && idxB != idxC) // Not a degenerate triangle; keep it!
            {
                float[] v1 = new float[]{coords[idxA+0],coords[idxA+1],coords[idxA+2]};
                float[] v2 = new float[]{coords[idxB+0],coords[idxB+1],coords[idxB+2]};
                float[] v3 = new float[]{coords[idxC+0],coords[idxC+1],coords[idxC+2]};
                PolygonOfPoints facePoints = new PolygonOfPoints(v1, v2, v3);
                PolygonOfPlanes facePlanes = new PolygonOfPlanes(facePoints);
                polyPlaneList.add(facePlanes);
                
                // An edge is flipped when the constructor swapped its ends. For example, triangle
                // indices (0,1,2) give offsets 0,3,6, so edges {0,3} and {3,6} keep their order
                // and edge (6,0) is flipped. A neighbour (2,1,3) with offsets 6,3,9 then reaches
                // {3,6} as flipped and fills slot 1.
                Edge[] edgeArr = new Edge[] {new Edge(idxA, idxB), new Edge(idxB, idxC), new Edge(idxC, idxA)};
                // isFlipped: Determine which edges were flipped.
                boolean[] isFlipped = new boolean[]{edgeArr[0].indices[0] != idxA, edgeArr[1].indices[0] != idxB,  edgeArr[2].indices[0] != idxC};
                for(int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++)
                {
                    // The first triangle to reach an edge installs it with empty slots; the second
                    // triangle gets the same instance back.
                    Edge e = edgeMap.get(edgeArr[edgeIdx]);
                    if(e == null)
                    {
                        e = edgeArr[edgeIdx];
                        e.polyPoints = new PolygonOfPoints[]{null, null};
                        e.polyPlanes = new PolygonOfPlanes[]{null, null};
                        edgeMap.put(e, e);
                    } 
                    
                    // A correctly oriented closed mesh uses each edge once in each direction, so
                    // each triangle fills a different slot of the shared edge.
                    if(isFlipped[edgeIdx] && e.polyPoints[1] == null) // Set polygonPt[1] to the reversed edge polygon
                    {
                        e.polyPoints[1] = facePoints;
                        e.polyPlanes[1] = facePlanes;
                    }else if(!isFlipped[edgeIdx] && e.polyPoints[0] == null) // Set polygonPt[0] to the forward edge polygon.
                    {
                        e.polyPoints[0] = facePoints;
                        e.polyPlanes[0] = facePlanes;
                    }else
                    {
                            // A third use of an edge, or two uses in the same direction, lands
                            // here and raises an exception to the caller.
                            System.out.println("Error: Edge invalid (endpoints with same index) or Non-manifold surface! Exiting!...");
                            System.out.println("Tried adding polygon "+facePoints+" to edge "+edgeArr[edgeIdx]+" found pre-existing edge "+e+".");
                            System.out.println("Edge "+e+" has  polygonPt[0] = " + e.polyPoints[0] + " polygonPt[1] = " + e.polyPoints[1]);
                            throw new IllegalArgumentException("Non-manifold surface at edge " + e + ".");
                    }
                }
            }else
            {
                System.out.println("Degenerate triangle detected with indices ("+idxA+","+idxB+","+idxC+") skipping this triangle.");
            }
        }
        return edgeMap;
    }
    
    /**
     * POLYGON CREATION 
     * Create polygons given triangular (indexed) polygon geometry input.
     * The following conditions are checked on the data input:
     * - Degenerate triangles are skipped.
     * - Edges shared by co-planar polygons are reported.
     * - Shared edges are tested for consistency.
     * @param coords
     * @param indices
     * @return A list of the PolygonOfPlanes built from the triangles.
     */
    public static ArrayList<PolygonOfPlanes> makePolygons(float[] coords, int[] indices)
    {
        // The list is filled as a side effect of computeEdgeMap, in triangle order, and is the
        // result of this method.
        ArrayList<PolygonOfPlanes> polyPlaneList = new ArrayList<PolygonOfPlanes>();
        
        //CREATE MAP 
        HashMap<Edge, Edge> edgeMap = computeEdgeMap(coords, indices, polyPlaneList);
        
        //Debug - Print polygons that are co-planar.
        for(Edge edge : edgeMap.keySet())
        {
            PolygonOfPlanes[] polyOfPlanesArr = edgeMap.get(edge).polyPlanes;
            // Faces whose two supporting planes are equal by Plane.equals are only printed; they
            // stay in the returned list.
            if(polyOfPlanesArr[0].s.equals(polyOfPlanesArr[1].s))
            {
                System.out.println("Edge "+edge+" has two co-planar polygons: {" + polyOfPlanesArr[0].s+ ", " + polyOfPlanesArr[1].s + "}");
            }
        }
        Plane[] polyPlaneArr = new Plane[]{null,null};
        //TEST SHARED EDGES
        testSharedEdges(edgeMap);
        return polyPlaneList;
    }
    
    /**
     * Checks each edge geometrically: the two triangles sharing it must agree on its endpoints. A
     * failure ends the whole JVM with System.exit(1) instead of throwing.
     */
    private static void testSharedEdges(HashMap<Edge, Edge> edgeMap)
    {
        boolean optVerbose = false;
        
        for(Edge edge : edgeMap.keySet())
        {
            
            PolygonOfPlanes[] polyOfPlanesArr = edgeMap.get(edge).polyPlanes;
            if(polyOfPlanesArr[0] == null || polyOfPlanesArr[1] == null)
            {
                System.out.println("Non-manifold geometry detected. Edge "+edge+" does not have two polygons.");
            }
            // Only the first triangle's bounds are tested against the second triangle's supporting
            // plane.
            PolygonOfPlanes faceOfPlanes = polyOfPlanesArr[0];
            
            int zeroCount = 0;
            int nonZeroCount = 0;
            
            //i: bound index
            for(int i = 0; i < 3; i++)
            {
                // Bound i, the next bound and the face plane r intersect at one triangle vertex,
                // and the 4x4 determinant of the plane coefficients is zero exactly when plane s
                // also passes through that point.
                Plane p = faceOfPlanes.bounds.get(i);
                Plane r = faceOfPlanes.s;
                Plane q = faceOfPlanes.bounds.get((i+1)%3); // Adjacent edge bound.
                Plane s = polyOfPlanesArr[1].s;
                double[][] m = new double[][]{
                    {p.a,p.b,p.c,p.d},
                    {q.a,q.b,q.c,q.d},
                    {r.a,r.b,r.c,r.d},
                    {s.a,s.b,s.c,s.d}
                };
                // The determinant comes back as a BigDecimal, so the comparison with zero below is
                // exact, with no tolerance.
                BigDecimal detB = Plane.determinant4x4(m);
                if(optVerbose)
                {
                    System.out.println("detB["+i+"] = "+detB);
                }
                
                if(detB.compareTo(BigDecimal.ZERO) == 0)
                {
                    zeroCount++;
                }else
                {
                    nonZeroCount++;
                }
            }
            // The two vertices of the shared edge lie on both planes, so at least two of the three
            // vertex tests must give zero; fewer means the triangles disagree about the edge.
            if(zeroCount < 2)
            {
                System.out.println("ERROR:: testSharedEdges() FAILED.");
                System.exit(1);
            }
        }
        System.out.println("testSharedEdges() - test PASSED.");
    }
    
    
    
    
    
    /**
     * Truncates a double to nbits fraction bits by clearing the low 52-nbits bits of its IEEE 754
     * significand while keeping sign and exponent, then prints both bit patterns and returns the
     * result as a float.
     */
    static float makePrecision(double data, int nbits)
    {
        // Bit 63 is the sign, bits 52 to 62 the 11-bit exponent and the low 52 bits the fraction.
        long bits = Double.doubleToLongBits(data);
        int sign = bits >> 63 == 0 ? 1 : -1;
        int exp = (int)((bits >> 52) & 0x7ffL);
        // Normal numbers get their implicit leading 1 bit added; for exponent 0 (subnormal) the
        // fraction is shifted left by one instead.
        long significand = exp==0 ? (bits & 0xfffffffffffffL) << 1 : (bits & 0xfffffffffffffL) | 0x10000000000000L;
        // Shifting right then left zeroes the discarded bits, which rounds the magnitude toward
        // zero. With nbits 9, 1/3 (1.0101010101...b times 2^-2) keeps fraction 010101010b = 170,
        // giving (1+170/512)/4 = 0.3330078125.
        long newsignificand = (significand >> (52-nbits)) << (52-nbits);
        long newbits = 0;
        newbits |= sign==-1 ? Long.MIN_VALUE : 0L;
        newbits |= (long)exp <<  52;
        // The mask drops the implicit bit again so only the 52 stored fraction bits are written
        // back.
        newbits |= (newsignificand & 0xfffffffffffffL);
        double newdata = Double.longBitsToDouble(newbits);
        
        String origValue = ""+ data;
        String origBitStr = String.format("%64s", Long.toBinaryString(bits)).replace(' ', '0');
        String newValue = ""+ newdata;
        String newBitStr = String.format("%64s", Long.toBinaryString(newbits)).replace(' ', '0');
        System.out.println("data_In = "+ origValue + " bits = " + origBitStr);
        System.out.println("dataOut = "+ newValue + " bits = " + newBitStr);
        float retData = (float) newdata;
        return (float) newdata;
    }

    // Attributes.
    // -----------------------------------------------------------------------

    boolean isEmpty()
    {
        return this.root == null;
    }
    
    
    ArrayList<PolygonOfPlanes> getFaces()
    {
        return getFaces(this.root);
    }

    /**
     * Walks the tree in pre-order: a node's own faces come first, then the whole inside subtree,
     * then the outside subtree; cells add nothing.
     */
    private ArrayList<PolygonOfPlanes> getFaces(BSPNode node)
    {
        ArrayList<PolygonOfPlanes> faces = new ArrayList<PolygonOfPlanes>();
        // NOTE: When this is called on a tree with a single cell, it is assumed that it is an empty tree
        // and therefore no faces exist.
        if(!node.isCell())
        {
            faces.addAll(node.opposite); // Opposite faces are added before same faces.
            faces.addAll(node.same);
            faces.addAll(getFaces(node.inside));
            faces.addAll(getFaces(node.outside));
        }
        return faces;
    }


    // Member functions.
    // -----------------------------------------------------------------------
    
    /**
     * Merges two BSP trees; not implemented, always returns null.
     * @param bspTreeA
     * @param bspTreeB
     */
    private static BSPTree mergeBSPTrees(BSPTree bspTreeA, BSPTree bspTreeB)
    {
        return null;
    }
    
    
    /**
     * Returns the smallest box holding every input box by taking the per-axis maximum of uppers
     * and minimum of lowers, or null for an empty array. For example, boxes [0,1] and [-2,0.5] on
     * x merge to [-2,1].
     */
    private BoundingBox outerBoundingBox(BoundingBox[] bbs)
    {
        BoundingBox bb = null;
        Point3d upper = new Point3d(), lower = new Point3d(),
                tupper = new Point3d(), tlower = new Point3d();
        // The first box seeds the extremes, so the loop compares from index 1 onward.
        if(bbs.length > 0)
        {
            bbs[0].getUpper(upper);
            bbs[0].getLower(lower);
            for(int bbIdx = 1; bbIdx < bbs.length; bbIdx++)
            {
                bbs[bbIdx].getUpper(tupper);
                bbs[bbIdx].getLower(tlower);
                if(tupper.x > upper.x) upper.x = tupper.x;
                if(tupper.y > upper.y) upper.y = tupper.y;
                if(tupper.z > upper.z) upper.z = tupper.z;
                if(tlower.x < lower.x) lower.x = tlower.x;
                if(tlower.y < lower.y) lower.y = tlower.y;
                if(tlower.z < lower.z) lower.z = tlower.z;
            }
            bb = new BoundingBox(lower, upper);
        }
        return bb;
    }
    
    
    
    public BSPTree merge(BSPTree tree, BoundingBox boundingBox)
    {
        return null;
    }
    
    
    public ArrayList<PolygonOfPlanes> generateSubHyperplanes(BoundingBox bbox)
    {
        ArrayList<PolygonOfPlanes> subHPList = new ArrayList<PolygonOfPlanes>();
        this.generateSubHyperplanes(root, bbox, subHPList);
        return subHPList;
    }
    
    
    /**
     * Collects in pre-order (node, inside, outside), appending one sub-hyperplane per splitting
     * node into the shared list.
     */
    void generateSubHyperplanes(BSPNode node, BoundingBox bbox, ArrayList<PolygonOfPlanes> subHPList)
    {
        if(!node.isCell())
        {
            // Sub-hyperplanes are generated once and cached on the node, so a later call with a
            // different bbox reuses the earlier polygon for that node.
            if(node.subHyperplane == null)
                node.generateSubHyperplane(bbox);
            subHPList.add(node.subHyperplane);
            generateSubHyperplanes(node.inside, bbox, subHPList);
            generateSubHyperplanes(node.outside, bbox, subHPList);
        }
    }
    
    
    /**
     * Feeds every face of the other tree into this tree's root first, then hands over the other
     * tree's root node; the tree passed in is only read here.
     */
    void insert(BSPTree tree)
    {

        ArrayList<PolygonOfPlanes> faceList = tree.getFaces();
        for(PolygonOfPlanes face : faceList)
        {
            root.insert(face);

        }
        root.insert(tree.root);
        
    }

    ArrayList<PolygonOfPoints> reconstructSubHyperplanes(BoundingBox bb)
    {
        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<PolygonOfPoints>();
        return reconstructSubHyperplanes(this.root, bRepFaces, bb);
    }
    
    /**
     * Both the inside and outside branches are visited, so splitting planes in either subtree add
     * faces.
     */
    ArrayList<PolygonOfPoints> reconstructSubHyperplanes(BSPNode node, ArrayList<PolygonOfPoints> bRepFaces, BoundingBox boundingBox)
    {
        // Cells carry no splitting plane, so only internal nodes add polygons.
        if(!node.isCell())
        {
            PolygonOfPlanes face = node.getSubHyperplane(boundingBox);
            PolygonOfPoints[] polys = face.getBRep();
            // A face with no boundary representation (null) adds nothing, but its subtrees are
            // still visited.
            if(polys != null)
                bRepFaces.addAll(Arrays.asList(polys));

            if(node.inside != null)
                reconstructSubHyperplanes(node.inside, bRepFaces, boundingBox);
            if(node.outside != null)
            {
                reconstructSubHyperplanes(node.outside, bRepFaces, boundingBox);
            }
        }
            

        return bRepFaces;
    }
    
    
    
    ArrayList<PolygonOfPoints> reconstructBRep()
    {
        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<PolygonOfPoints>();
        return reconstructBRep(root, bRepFaces);
    }
    
    /**
     * Collects each internal node's own reconstructed polygons in pre-order into the one
     * accumulating list, which is also returned.
     */
    private ArrayList<PolygonOfPoints> reconstructBRep(BSPNode node, ArrayList<PolygonOfPoints> bRepFaces)
    {
        if(!node.isCell())
        {
            bRepFaces.addAll(node.reconstructBRep());
            reconstructBRep(node.inside, bRepFaces);
            reconstructBRep(node.outside, bRepFaces);
        }
            
        return bRepFaces;
    }
    
    
    /**
     * Always picks the first face and removes it from the given list, so an empty list throws
     * IndexOutOfBoundsException.
     */
    static PolygonOfPlanes chooseFace(ArrayList<PolygonOfPlanes> faceList)
    {
        return faceList.remove(0);
    }
    
    
    
    /**
     * Returns the orientation of a point with respect to the BSP tree.
     * @param p
     * @return 
     */
    Plane.Orientation orientation(Vector3f p)
    {
        // Classification is delegated entirely to the root node, so calling this on an empty tree
        // fails on the null root.
        return root.orientation(p);
    }
    
    
    
    /**
     * Splits each face against plane p. A face coplanar with p goes only to the coincident list;
     * otherwise its inside piece and its outside piece, either of which may be absent, go to their
     * lists. The result is keyed by each orientation's integer value.
     */
    static Map<Integer,ArrayList<PolygonOfPlanes>> partitionFaces(BSPNode node, Plane p, ArrayList<PolygonOfPlanes> faceList)
    {
        
        Map<Integer,ArrayList<PolygonOfPlanes>> faceListMap = new HashMap<Integer,ArrayList<PolygonOfPlanes>>();
        ArrayList<PolygonOfPlanes> insideList = new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> outsideList = new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> coincidentList = new ArrayList<PolygonOfPlanes>();
        
        ArrayList<EdgeOfPlanes> boundaryEdgeList = new ArrayList<EdgeOfPlanes>();
        for (PolygonOfPlanes face : faceList)
        {
            // The returned array is indexed 0 for the inside piece, 1 for the outside piece and 2
            // for the coplanar piece.
            PolygonOfPlanes[] in_out_on = face.split(p, boundaryEdgeList);
            if((in_out_on[0] != null && in_out_on[1] != null))
            {
                EdgeOfPlanes boundaryEdge = boundaryEdgeList.get(0);
            }

            if(in_out_on[2] != null) // Is co-planar
            {                        
                // Each piece keeps a link to the face it was first cut from, so pieces split many
                // times still trace back to one input face.
                in_out_on[2].originalFace = face.originalFace;
                coincidentList.add(in_out_on[2]);
            }
            else        // Is not co-planar to p
            {
                 // Push the face with inside edges onto inside list
                if(in_out_on[0] != null)
                {
                    in_out_on[0].originalFace = face.originalFace;
                    insideList.add(in_out_on[0]);
                }
                // Push the face with outside eges onto outside list
                if(in_out_on[1] != null)
                {
                    in_out_on[1].originalFace = face.originalFace;
                    outsideList.add(in_out_on[1]);
                }
            }
        }
        // Fresh lists are returned, so the input faceList itself is never modified here.
        faceListMap.put(Plane.Orientation.INSIDE.getValue(), insideList);    // Mutable
        faceListMap.put(Plane.Orientation.OUTSIDE.getValue(), outsideList);  // Mutable
        faceListMap.put(Plane.Orientation.COINCIDENT.getValue(), coincidentList);
        
        return faceListMap;        
    }
    
    /**
     * Builds a subtree recursively. Each call turns the first face's plane into a node, keeps the
     * coplanar faces on that node, and recurses on the non-empty sides. A single input face gives
     * one node with an outside cell and an inside cell.
     */
    static BSPNode buildFromFaceList(ArrayList<PolygonOfPlanes> faceList, BSPNode parent)
    {
        PolygonOfPlanes splitFace = chooseFace(faceList); // Remove one of our faces to create another node.
        Plane clipPlane = splitFace.getHyperplane();
        // The node copies the plane's four coefficients a, b, c, d rather than referencing the
        // face plane object.
        BSPNode node = new BSPNode(clipPlane.a, clipPlane.b, clipPlane.c, clipPlane.d);
        node.parent = parent;
        node.addFace(splitFace);
        // The split uses the chosen face's supporting plane s, and the remaining faces have
        // already lost the chosen one.
        Map<Integer,ArrayList<PolygonOfPlanes>> partitionedFaces = partitionFaces(node, splitFace.s, faceList);
        ArrayList<PolygonOfPlanes> coincidentFaces = partitionedFaces.get(Plane.Orientation.COINCIDENT.getValue());
        for (PolygonOfPlanes face : coincidentFaces) // Add co-planar faces
        {
            node.addFace(face);
        }
        
        // Recursively create left and right branches.
        ArrayList<PolygonOfPlanes> outsideFaces = partitionedFaces.get(Plane.Orientation.OUTSIDE.getValue());
        ArrayList<PolygonOfPlanes> insideFaces = partitionedFaces.get(Plane.Orientation.INSIDE.getValue());
        
        // Recursing only on non-empty lists guarantees each recursive call gets at least one face
        // for chooseFace.
        if(!outsideFaces.isEmpty())
            node.outside = buildFromFaceList(outsideFaces, node); 
        else
        {
            // New cells do not know their parent, so the link is set here; recursive children get
            // it through the parent argument.
            node.outside = BSPNode.newOutsideCell();
            node.outside.parent = node;
        }
        if(!insideFaces.isEmpty())
            node.inside = buildFromFaceList(insideFaces, node);
        else
        {
            node.inside = BSPNode.newInsideCell();
            node.inside.parent = node;
        }
        return node;
    }
    
    
    /**
     * Samples a 30 by 30 by 30 grid of points around the shape's bounds, classifies each point
     * with the tree, and returns a BranchGroup holding one colored point cloud for display.
     */
    public static BranchGroup testClassify(Shape3D bspShape, BSPTree tree)
    {
        int numSamples = 30;
        double margin = 1.5; // Sample margin beyond bounding box.
        BoundingBox bb = (BoundingBox)bspShape.getBounds();
        
        Point3d upperXYZ = new Point3d(), lowerXYZ = new Point3d();
        bb.getUpper(upperXYZ);
        bb.getLower(lowerXYZ);
        Point3d center = new Point3d();
        center.add(upperXYZ, lowerXYZ);

        Vector3d diagVec = new Vector3d();
        diagVec.sub(upperXYZ,lowerXYZ);
        diagVec.length();
        // Each corner moves outward by half the box diagonal, doubling the box per axis. For
        // example, bounds 0..1 become -0.5..1.5.
        diagVec.scale(margin-1);
        upperXYZ.add(diagVec); // Extend upper and lower point for sample margin.
        lowerXYZ.sub(diagVec);
        Vector3f stepSize = new Vector3f((float)upperXYZ.x, (float)upperXYZ.y, (float)upperXYZ.z);
        stepSize.sub(new Vector3f((float)lowerXYZ.x, (float)lowerXYZ.y, (float)lowerXYZ.z));
        // Spacing is the widened extent divided by 29, giving 30 samples per axis; on -0.5..1.5
        // that is about 0.069.
        stepSize.scale(1.0f/(numSamples - 1));
        // Raising the upper limit by half a step lets float accumulation in the loops still reach
        // the last sample despite rounding.
        upperXYZ.add(new Point3d(stepSize.x/2, stepSize.y/2, stepSize.z/2));
        // Arrays are sized for the full 27000 points, three floats each; only the ptIdx points
        // actually produced are passed to the geometry.
        float[] points = new float[numSamples*numSamples*numSamples*3];
        float[] normals = new float[numSamples*numSamples*numSamples*3];
        float[] colors = new float[numSamples*numSamples*numSamples*3];
        int ptIdx = 0;
        for(float x = (float)lowerXYZ.x; x <= (float)upperXYZ.x; x += stepSize.x)
        {
            for(float y = (float)lowerXYZ.y; y <= (float)upperXYZ.y; y += stepSize.y)
            {
                for(float z = (float)lowerXYZ.z; z <= (float)upperXYZ.z; z += stepSize.z)
                {
                    int ptOffset = ptIdx*3;
                    
                    points[ptOffset] = x;
                    points[ptOffset+1] = y;
                    points[ptOffset+2] = z;
                    // Every point gets the same +z normal, because the geometry format below
                    // includes normals.
                    normals[ptOffset] = 0;
                    normals[ptOffset+1] = 0;
                    normals[ptOffset+2] = 1;
                    //Classify the point against the tree.
                    switch(tree.orientation(new Vector3f(x,y,z)))
                    {
                        case INSIDE:
                            colors[ptOffset] = 1;
                            colors[ptOffset+1] = 1;
                            colors[ptOffset+2] = 0;     // YELLOW
                            break;
                        case OUTSIDE:
                            colors[ptOffset] = 0;
                            colors[ptOffset+1] = 1;
                            colors[ptOffset+2] = 0;     // GREEN
                            break;
                        case COINCIDENT:
                            colors[ptOffset] = 0;
                            colors[ptOffset+1] = 0;
                            colors[ptOffset+2] = 1;     // BLUE
                            break;
                        default:  // ERROR
                            colors[ptOffset] = 1;
                            colors[ptOffset+1] = 0;
                            colors[ptOffset+2] = 0;     // RED
                            break;
                    }
                    ptIdx++;
                }
            }
        }
        // The vertex count is ptIdx, the number of points the loops actually produced, not the
        // array capacity.
        PointArray ptsOutput = (PointArray)
                Java3DGeometryUtils.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY, ptIdx, 
                GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3);
        Java3DGeometryUtils.setFloatData("coordinates", points, ptsOutput);
        Java3DGeometryUtils.setFloatData("normals", normals, ptsOutput);
        Java3DGeometryUtils.setFloatData("colors", colors, ptsOutput);
        Shape3D ptShape = new Shape3D();
        Java3DUtils.setStandardPermissions(ptShape);
        Appearance appearance = new Appearance();
        PointAttributes pta = new PointAttributes();
        pta.setPointSize(2.0f);
        // Java 3D capability bits allow the point size to be read and changed after the scene
        // graph is live or compiled.
        pta.setCapability(PointAttributes.ALLOW_SIZE_READ); pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
        appearance.setPointAttributes(pta);
        appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ); appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
        Java3DUtils.setStandardPermissions(appearance);
        ptShape.setAppearance(appearance);
        ptShape.setGeometry(ptsOutput);
        BranchGroup ptSetBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(ptSetBG);
        ptSetBG.addChild(ptShape);
        
        return ptSetBG;
    }
    
    
    /**
     * Computes a box 1.5 times the size of the coordinate extent, centered on it, from a flat
     * x,y,z array.
     */
    final void setBoundingBox(float[] coords)
    {
        double margin = 1.5;
        // Extremes start at the opposite limits so the first vertex replaces all six values.
        Point3d upperXYZ = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        Point3d lowerXYZ = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        
        // Steps three floats at a time, one vertex per step, so the array length is expected to be
        // a multiple of 3.
        for(int cIdx = 0; cIdx < coords.length; cIdx+=3)
        {
            if(coords[cIdx] < lowerXYZ.x) lowerXYZ.x = coords[cIdx];
            if(coords[cIdx+1] < lowerXYZ.y) lowerXYZ.y = coords[cIdx+1];
            if(coords[cIdx+2] < lowerXYZ.z) lowerXYZ.z = coords[cIdx+2];
            if(coords[cIdx] > upperXYZ.x) upperXYZ.x = coords[cIdx];
            if(coords[cIdx+1] > upperXYZ.y) upperXYZ.y = coords[cIdx+1];
            if(coords[cIdx+2] > upperXYZ.z) upperXYZ.z = coords[cIdx+2];
        }
        Point3d center = new Point3d();
        center.add(upperXYZ, lowerXYZ);
        center.scale(0.5);
        Vector3d diagVec = new Vector3d();
        diagVec.sub(upperXYZ,lowerXYZ);
        // Scaling the full diagonal by margin/2 gives 0.75 of it on each side of the center. For
        // example, x from 0 to 2 has center 1 and half-width 1.5, giving -0.5 to 2.5.
        diagVec.scale(margin/2);
        upperXYZ.add(center, diagVec); // Extend upper and lower point for sample margin.
        lowerXYZ.sub(center, diagVec);
    }
}
