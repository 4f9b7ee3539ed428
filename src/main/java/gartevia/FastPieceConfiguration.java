/*
 * Builds a puzzle configuration by joining two smaller configurations that share exactly one
 * piece, then scores it. The constructor pools both match sets, computes the match cost, and
 * records three things: the shared piece, the pieces found only in the first configuration, and
 * one piece found only in the second. Later calls to addOverlapCost and addCoincidentalAdjCost add
 * to cost. Each compares only that second-side piece against the first-side pieces, using the
 * angle between their transformed centroids around the global axis. Both calls read the fields set
 * by the two-configuration constructor, so they need that constructor to have run.
 */
package gartevia;

import datastructures.Curve2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import math.Matrix;

import utils.Java3DUtils;

public class FastPieceConfiguration  extends PieceConfiguration {

// the sequence number of the piece shared by the
// two sub-configs
private int intersectionSeqNumber = -1;
// the pieces connected in one subconfig
private TreeSet firstConfSeqNumbers;
// one of the pieces in the second sub-config
private int secondConfSeqNumber; 

/**
 * Filled by computeOverlapCost with one entry per node, keyed by sequence number, mapping to that
 * piece's (R,Theta) overlap.
 */
Map rtheta_Overlap;
Map ztheta_Overlap;

// radian difference between piece matches
private double ANGLE_COINCIDENTAL_THRESHOLD = 0.261799388;

ArrayList angleDiffs = new ArrayList();


/**
 * Overlap cost carried over from the first configuration, added again in addOverlapCost so that
 * earlier overlap is not lost in the merged score.
 */
private double overlapCostFromPrevConf;

    FastPieceConfiguration() {
        super();
    }

    
    
    
    /**
     * Single-match configuration; all setup is delegated to PieceConfiguration.
     */
    FastPieceConfiguration(PieceMatch pieceMatch) {
        super(pieceMatch);
    }
    

// merges the graphs of the first and second configuration while adding edge between them. 
// This configuration will thus have two sub-configurations
FastPieceConfiguration(PieceConfiguration configurationA, PieceConfiguration configurationB) {
    // Runs the no-argument constructor and so the superclass setup, before any inherited
    // collection below is touched.
    this();

    cost = 0.0;
    
    // Coincidental-adjacency state is inherited from configurationA only; anything configurationB
    // had found is not carried over.
    coincidentalString = new String(configurationA.coincidentalString);
    concidentalMatchNodes = new TreeSet(configurationA.concidentalMatchNodes);
    // Saved so addOverlapCost can add configurationA's accumulated overlap on top of the new pair
    // overlaps.
    overlapCostFromPrevConf = configurationA.costofOverlap;
    
    // Each match joins two pieces, so both ends of every match are collected below to get the
    // piece set of each side.
    SortedSet matches1 = configurationA.getMatchSet();
    SortedSet matches2 = configurationB.getMatchSet();

    // get a list of unique sequence numbers in each configuration
    TreeSet sequenceNumbers1 = new TreeSet();
    TreeSet sequenceNumbers2 = new TreeSet();
    Iterator it = matches1.iterator();
    while (it.hasNext()) {
        PieceMatch temp= (PieceMatch)it.next();
        sequenceNumbers1.add(temp.getSequenceNumbers()[0]);
        sequenceNumbers1.add(temp.getSequenceNumbers()[1]);        
    }
    Iterator it2 = matches2.iterator();
    while (it2.hasNext()) {
        PieceMatch temp= (PieceMatch)it2.next();
        sequenceNumbers2.add(temp.getSequenceNumbers()[0]);
        sequenceNumbers2.add(temp.getSequenceNumbers()[1]);        
    }

    // find an intersection in sequence numbers on the two configurations
    TreeSet temp1 = new TreeSet(sequenceNumbers1);
    TreeSet temp2 = new TreeSet(sequenceNumbers2);
    sequenceNumbers1.retainAll(sequenceNumbers2);
    sequenceNumbers2.removeAll(temp1);
    temp1.removeAll(temp2);
    
    // find the graph node pairs with the specified sequence number
    intersectionSeqNumber = ((Integer)sequenceNumbers1.first()).intValue();    
    firstConfSeqNumbers = temp1;
    // Likewise needs B to contribute at least one piece that A lacks, or first() throws.
    secondConfSeqNumber = ((Integer)sequenceNumbers2.first()).intValue();    

    try {

        // Matches from both configurations are pooled into the inherited matchNodes before any
        // cost is computed from them.
        PieceMatch[] matches = (PieceMatch[])configurationA.getMatches();

        for (int i=0; i< matches.length; i++) {
            matchNodes.add(matches[i]);
        }

        matches = (PieceMatch[])configurationB.getMatches();

        for (int i=0; i< matches.length; i++) {
            matchNodes.add(matches[i]);
        }
        
    
        // Runs after both match sets are in matchNodes, so the match cost covers the whole merged
        // configuration.
        computeMatchCost();
        
        mergeGraphs(configurationA, configurationB, false);
    } catch (Exception e) {
        // A failure while pooling or merging is printed and swallowed. The object is still built,
        // and cost is still set from whatever matches were added.
        System.out.println("Caught exception for forming a new configuration from " + configurationA.toString() + "\n and " + configurationB.toString()); 
        e.printStackTrace(System.out);
    }

    // Overwrites the 0.0 set above with the match cost alone; overlap and coincidental terms are
    // added later by separate calls.
    cost = getMatchCost();

}

/**
 * computeOverlapCost adds to costofOverlap and returns the running total. Each call to this method
 * therefore adds that total again, plus the overlap inherited from the first configuration.
 */
public void addOverlapCost() {
    cost+=computeOverlapCost()+overlapCostFromPrevConf;
    System.out.println("This cost: " + cost);
}

/**
 * Costs of the coincidental matches already held, including those copied from configurationA, are
 * summed first. Matches newly found by computeCoincidentalAdjacencies are counted only through its
 * return value, so they are not counted twice.
 */
public void addCoincidentalAdjCost() {
    Iterator iter = concidentalMatchNodes.iterator();
    
    while (iter.hasNext()) {
        cost += ((FastPieceMatch)iter.next()).getCost();
        
    }
    
    // Also appends to concidentalMatchNodes and coincidentalString, which later merged
    // configurations copy.
    cost += computeCoincidentalAdjacencies();
    
    System.out.println("This cost: " + cost);
}
    /**
     * Order matters: the piece graph must exist before distributions are built from it, and both
     * before the cost is computed.
     */
    @Override
    public void createConfiguration() {

        boolean optVerbose = false;
        System.out.println("Making graph.");
        constructPieceGraph();

        System.out.println("Making distribution.");
        constructPieceDistributions();

        System.out.println("Computing configuration cost.");
        computeCost();

        cost = getMatchCost();

    }


    /**
     * Only the match cost; overlap and coincidental costs are added by addOverlapCost and
     * addCoincidentalAdjCost.
     */
    @Override
    public void computeCost() {
        computeMatchCost();
    }



/**
 * Scores overlap across all pieces. Each piece's polygonal boundary is transformed to world space
 * and projected onto the plane around the axis and onto an unrolled (Z,Theta) strip. All-piece
 * polygon overlap is computed for both projections, and the weighted sum of the largest per-piece
 * overlap in each is returned. Per-piece values also go into the two maps when they are non-null.
 */
public double oldSlowMethod(Map rtheta_Overlap, Map ztheta_Overlap, boolean showOverlap) {

    boolean optVerbose = false;

    double angleScale = 10;

    /////////////////////////
    ///  the boundary of all the pieces
    ///  in the 3D puzzle configuration
    /////////////////////////
    ArrayList piece3DBoundaries = new ArrayList();
    
    /////////////////////////
    ///  the projection of the boundary of all pieces to the X-Y (R corresponds to X) plane
    /////////////////////////
    ArrayList pieceRThetaBoundaries = new ArrayList();

    /////////////////////////
    ///  the projection of the boundary of all pieces to the 
    ///  non-cylindric-surface plane
    /////////////////////////
    ArrayList pieceZThetaBoundaries = new ArrayList();

    // The node order fixed here is the order of the boundary lists, and so of the overlap arrays
    // that are indexed by i below.
    PotSherdGraphNode nodes[] = (PotSherdGraphNode [])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);

    /////////////////////////////////////
    // find the static puzzle piece
    /////////////////////////////////////
    findStaticPuzzlePiece();

                                
                                
    // Display canvases are reset only when curves are going to be drawn into them.
    if (showOverlap) {
        surfaceRThetaCurves.clear();
        surfaceZThetaCurves.clear();
    }
    
    Point3d origin = FastPuzzleSolver.globalOrigin;
    Vector3d axisZ = FastPuzzleSolver.globalZAxis;

    for (int i = 0; i < nodes.length; i++) {

        /////////////////////////////////////////////////////
        // get the name of the sherd and transform it.
        /////////////////////////////////////////////////////
        
        // get current piece
        PotSherd piece = (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[i].getIndex());
        // Places the piece in world space; its boundary vertices are moved with this transform.
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);


        /////////////////////////////////////////////////////
        //  compute polygon boundaries  with the following:
        /////////////////////////////////////////////////////
        Point3d[] vertices = piece.getPolygonalBoundaryApproximation();
        Point3d[] cylindricalPts = new Point3d[vertices.length];
        Point2d[] projectedPts_RTheta = new Point2d[vertices.length];
        Point2d[] projectedPts_ZTheta = new Point2d[vertices.length];    // scaled a bit for visibility
        Point2d[] projectedPts_ZThetaReflected=null;    // reflected in case it crosses the critical theta values
        double[] vertexAngle = new double[vertices.length];

        // cylindrical coordinates
        for (int j=0; j < vertices.length; j++) {

            // Transform3D.transform(Point3d) writes the transformed point back into vertices[j].
            originTransform.transform(vertices[j]);

            // The x and y of the result are used as the planar position around the axis (theta is
            // later atan2(y,x)), and z as the height along the axis.
            cylindricalPts[j]  = computeCylindricalCoordinates(origin, axisZ, vertices[j]);


            ////////////////////////
            // save the projected values
            ////////////////////////
            projectedPts_RTheta[j] = new Point2d(cylindricalPts[j].x, cylindricalPts[j].y);
        }        

        // generate the projection of the polygon to the (Z-theta) plane. Theta is cyclic,
        // so edges that cross the negative x axis would be torn apart. To keep the
        // projection continuous, a fold angle of 2pi is added or removed every time
        // an edge crosses that axis (unless the polygon contains the origin).
        // The theta values are scaled by angleScale.
            double foldAngle = 0.0;
            int nextIndex = 0;
            double reflectPolygon = 0.0;    // shift applied when the polygon leaves the [-pi, pi]*angleScale interval
            boolean containsOrigin = false;

            double minTheta = Double.MAX_VALUE;
            double maxTheta = Double.MIN_VALUE;


        // If the planar polygon surrounds the axis, crossing the negative x axis is a normal full
        // turn, so no fold is applied below.
        if (polygonContains(projectedPts_RTheta, new Point2d(0.0,0.0)) )
            containsOrigin = true;
        
            // Walks each edge from vertex j to nextIndex, wrapping the last vertex back to 0.
            for (int j=0; j < vertices.length; j++) {
                if (j < vertices.length - 1) 
                    nextIndex = j+1;
                else
                    nextIndex = 0;
                    
                // atan2 gives theta in (-pi, pi], so it jumps by about 2pi where an edge crosses
                // the negative x axis.
                double theta = Math.atan2(projectedPts_RTheta[j].y, projectedPts_RTheta[j].x);
               
                // find the intersection between the line formed by the edge and the x axis
                Point2d intercept = computeLineLineIntersection(projectedPts_RTheta[j], projectedPts_RTheta[nextIndex], new Point2d(0.0, 0.0), new Point2d(-1.0, 0.0));
               
                // vecAB = A - B and vecAC = A - intercept. The intercept lies on the segment when
                // both point the same way (angle near 0) and AC is no longer than AB.
                Vector2d vecAB = new Vector2d(projectedPts_RTheta[j]);
                vecAB.sub(projectedPts_RTheta[nextIndex]);
                
                Vector2d vecAC = new Vector2d(projectedPts_RTheta[j]);
                vecAC.sub(intercept);
               
                 if (optVerbose && showOverlap) {
                     System.out.println("theta = " + theta);
                     System.out.println("foldAngle = " + foldAngle);
                     System.out.println("ptA = " + projectedPts_RTheta[j] + " ptB = " + projectedPts_RTheta[nextIndex] + " ptC = " + new Point2d(0.0, 0.0) + " ptD = " + new Point2d(-1.0, 0.0));
                     System.out.println("intercept = " + intercept);
                     System.out.println("vecAC_vecAB_angle = " + vecAC.angle(vecAB) );
                     System.out.println("lengthAB = " + vecAB.length() +  " lengthAC = " + vecAC.length());
                 }
                
               
                // Uses the fold accumulated from earlier edges only. A crossing found on this edge
                // shifts the next vertex onward, and theta is stretched by angleScale so angles
                // are comparable with heights.
                projectedPts_ZTheta[j] = new Point2d(angleScale*(theta+foldAngle), cylindricalPts[j].z);

           
           if (projectedPts_ZTheta[j].x < minTheta)
               minTheta = projectedPts_ZTheta[j].x;

           if (projectedPts_ZTheta[j].x > maxTheta)
               maxTheta = projectedPts_ZTheta[j].x;

                // the edge crosses the negative x axis
                if ((intercept.x <=0.0) && ((vecAC.angle(vecAB) < 1e-7) && (vecAC.length() <= vecAB.length()))
                    ) {
                    // push or pull based on "pushing" or "pulling" the boundary
                    if ( (projectedPts_RTheta[nextIndex].y < 0.0) && !containsOrigin)
                        foldAngle += 2.0*Math.PI;
                    else if ((projectedPts_RTheta[nextIndex].y > 0.0) && !containsOrigin)
                        foldAngle -= 2.0*Math.PI;
                   }
        }    

           // A folded polygon can run past -pi*angleScale or pi*angleScale. A copy shifted by a
           // full scaled turn is then made so the wrapped part also lies in range; when both
           // limits are passed, the max check below decides.
           if (minTheta < -angleScale*Math.PI)
               reflectPolygon = 2.0*angleScale*Math.PI;
           
           if (maxTheta > angleScale*Math.PI)
               reflectPolygon = -2.0*angleScale*Math.PI;

           if (reflectPolygon != 0.0) {
                projectedPts_ZThetaReflected = new Point2d[vertices.length];        
                for (int j=0; j < vertices.length; j++) {
                    projectedPts_ZThetaReflected[j] = new Point2d(projectedPts_ZTheta[j].x, projectedPts_ZTheta[j].y);
                    projectedPts_ZThetaReflected[j].x +=reflectPolygon;
                }
           }




        /////////////////////////////////////////
        //  Save the 3D boundaries
        /////////////////////////////////////////
        piece3DBoundaries.add(cylindricalPts);


        /////////////////////////////////////////
        // add the projected curves to the display canvases
        /////////////////////////////////////////
        if (showOverlap) {
            Curve2D newRThetaCurve = new Curve2D();
            newRThetaCurve.setPoints(projectedPts_RTheta);
            newRThetaCurve.setPolygon(true);
            surfaceRThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (R,Theta)", newRThetaCurve);

            Curve2D newZThetaCurve = new Curve2D();
            newZThetaCurve.setPoints(projectedPts_ZTheta);
            newZThetaCurve.setPolygon(true);
            surfaceZThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (Z,Theta)", newZThetaCurve);

            // The shifted copy is drawn as its own curve.
            if (reflectPolygon != 0.0) {
                Curve2D newZThetaCurveReflected = new Curve2D();
                newZThetaCurveReflected.setPoints(projectedPts_ZThetaReflected);
                newZThetaCurveReflected.setPolygon(true);
                surfaceZThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (Z,Theta) reflected", newZThetaCurveReflected);                
                
            }
        
        
        
        
        }
        // Two (Z,Theta) entries are added per piece, the projection and its shifted copy (null
        // when none was made). That is why the overlap loop below steps by 2.
        pieceRThetaBoundaries.add(projectedPts_RTheta);
        pieceZThetaBoundaries.add(projectedPts_ZTheta);
        pieceZThetaBoundaries.add(projectedPts_ZThetaReflected);
        
    } 

    // compute the overlap of of the projections of the polygons onto the (r,theta) coordinate
    // system. The overlaps are stored into {\em overlapRTheta} and {\em overlapZTheta}
    double[] overlapRTheta = computePolygonOverlap(pieceRThetaBoundaries, surfaceRThetaCurves, showOverlap);
    double[] overlapZTheta = computePolygonOverlap(pieceZThetaBoundaries, surfaceZThetaCurves, showOverlap);


    double maxRTheta_Overlap = Double.MIN_VALUE;
    double maxZTheta_Overlap = Double.MIN_VALUE;

    // figure out which one is the overlap area. The one with the the largest value
    for (int i = 0; i < nodes.length; i++) {
        // Map keys are node sequence numbers, while the arrays are indexed in node order.
        if (rtheta_Overlap != null)
            rtheta_Overlap.put(new Integer(nodes[i].getSequenceNumber()), new Double(overlapRTheta[i]));

        if (overlapRTheta[i] > maxRTheta_Overlap)
            maxRTheta_Overlap = overlapRTheta[i];
        }

// each piece has two (Z,Theta) polygons: the projection itself and
// its reflected copy, so their overlaps are combined per piece
    for (int i = 0; i < nodes.length*2; i+=2) {
        // Index i is a piece's own projection and i+1 its shifted copy, so both count toward that
        // piece.
        double overlapZThetaCombined = overlapZTheta[i] + overlapZTheta[i+1];

        if (overlapZThetaCombined > maxZTheta_Overlap)
            maxZTheta_Overlap = overlapZThetaCombined;

        if (ztheta_Overlap != null)
            ztheta_Overlap.put(new Integer(nodes[i/2].getSequenceNumber()), new Double(overlapZThetaCombined));

        }


    if (showOverlap) {

    System.out.println("(R,Theta) overlap = " + maxRTheta_Overlap);
    System.out.println("(Z,Theta) overlap = " + maxZTheta_Overlap);
    }

    // The final score uses only the largest overlap in each projection, weighted by the solver's
    // global weights.
    double totalOverlap =  SherdPuzzleSolver.rthetaOverlapWeight * maxRTheta_Overlap + 
            SherdPuzzleSolver.zthetaOverlapWeight * maxZTheta_Overlap;

    return totalOverlap;

}

        



///////////////////////////////////////////
//  Same as {\em oldSlowMethod} but now taking into account the configuration
//  with the structure the graph now has: only the overlap between the piece
//  of the second sub-configuration and the pieces of the first one is computed.
///////////////////////////////////////////
@Override
public double computeSurfaceOverlap(Map rtheta_Overlap, Map ztheta_Overlap, boolean showOverlap) {

    boolean optVerbose = false;

    double angleScale = 10;

    /////////////////////////
    ///  the boundary of all the pieces
    ///  in the 3D puzzle configuration
    /////////////////////////
    ArrayList pieceRTheta = new ArrayList();
    ArrayList pieceZTheta = new ArrayList();

    // Node order here matches seqNos, pieceRTheta (index i) and pieceZTheta (indices 2i and 2i+1).
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);

    if (showOverlap) {
        surfaceRThetaCurves.clear();
        surfaceZThetaCurves.clear();
    }
    
    Point3d origin = FastPuzzleSolver.globalOrigin;
    Vector3d axisZ = FastPuzzleSolver.globalZAxis;

    ArrayList seqNos = new ArrayList();
    
    
    for (int i = 0; i < nodes.length; i++) {
        // seqNos holds node indices, and the pair test below compares them with the stored
        // sequence numbers.
        seqNos.add(new Integer(nodes[i].getIndex()));
        /////////////////////////////////////////////////////
        // get the name of the sherd and transform it.
        /////////////////////////////////////////////////////
        
        // get current piece
        PotSherd piece = (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[i].getIndex());
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);


        // Break-curve points are moved in place into world space before projecting.
        Point3d[] boundaryPts = piece.getBreakCurvePoints();

        for (int j=0; j<boundaryPts.length; j++)
            originTransform.transform(boundaryPts[j]);
        
        pieceRTheta.add(BreakAlign.computeXYProjection(boundaryPts, axisZ, origin));
        // The list is read below at positions 0 and 1 and addressed per piece as 2i and 2i+1, so
        // two entries per piece are expected, the second possibly null.
        ArrayList tmp = BreakAlign.computeZThetaProjection(boundaryPts, axisZ, origin);
        pieceZTheta.addAll(tmp);           

        /////////////////////////////////////////
        // add the projected curves to the display canvases
        /////////////////////////////////////////
        if (showOverlap) {
            Curve2D newRThetaCurve = new Curve2D();
            newRThetaCurve.setPoints(BreakAlign.computeXYProjection(boundaryPts, axisZ, origin));
            newRThetaCurve.setPolygon(true);
            surfaceRThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (R,Theta)", newRThetaCurve);

            Curve2D newZThetaCurve = new Curve2D();
            newZThetaCurve.setPoints((Point2d[])tmp.get(0));
            newZThetaCurve.setPolygon(true);
            surfaceZThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (Z,Theta)", newZThetaCurve);

            if ((Point2d[])tmp.get(1) != null) {
                Curve2D newZThetaCurveReflected = new Curve2D();
                newZThetaCurveReflected.setPoints((Point2d[])tmp.get(1));
                newZThetaCurveReflected.setPolygon(true);
                surfaceZThetaCurves.addCurve2D("Piece " +  piece.getSequenceNumber() + " (Z,Theta) reflected", newZThetaCurveReflected);                            
            }
        }
    } 

    // compute the overlap of of the projections of the polygons onto the (r,theta) coordinate
    // system. The overlaps are stored into {\em overlapRTheta} and {\em overlapZTheta}
    // since the puzzle is a single-connected tree we just choose
    // the overlap of the radius projection of the two new pieces that are nearby (within threshold)
    // in two x-y projected ((r, theta)-(x, y) isomorphism ) 
    double[] overlapRTheta = new double[nodes.length];
    double[] overlapZTheta = new double[nodes.length];

    

// Only pairs made of the second-side piece and a first-side piece that passes possiblePair are
// compared. Every other entry keeps overlap 0.
if (intersectionSeqNumber != -1) {
        for (int i=0; i<seqNos.size(); i++) {
            if ((((Integer)seqNos.get(i)).intValue() != intersectionSeqNumber) && 
            (((Integer)seqNos.get(i)).intValue() != secondConfSeqNumber) &&
            (firstConfSeqNumbers.contains(((Integer)seqNos.get(i)))) &&
            possiblePair(secondConfSeqNumber, ((Integer)seqNos.get(i)))) {
                // Two-polygon overlap: the first-side piece gets its own value, while the
                // second-side piece adds up its overlaps across all partners.
                ArrayList temp = new ArrayList(2);
                temp.add(pieceRTheta.get(i));
                temp.add(pieceRTheta.get(seqNos.indexOf(new Integer(secondConfSeqNumber))));
                double[] overlapRThetaTemp = computePolygonOverlap(temp, surfaceRThetaCurves, showOverlap);
                overlapRTheta[i] = overlapRThetaTemp[0];
                overlapRTheta[seqNos.indexOf(new Integer(secondConfSeqNumber))] += overlapRThetaTemp[1];
                
                
                // Four polygons: each piece's (Z,Theta) projection and its shifted copy, summed
                // per piece as in oldSlowMethod.
                ArrayList temp2 = new ArrayList(4);
                temp2.add(pieceZTheta.get(2*i));
                temp2.add(pieceZTheta.get(2*i+1));
                temp2.add(pieceZTheta.get(2*seqNos.indexOf(new Integer(secondConfSeqNumber))));
                temp2.add(pieceZTheta.get(2*seqNos.indexOf(new Integer(secondConfSeqNumber))+1));
                double[] overlapZThetaTemp = computePolygonOverlap(temp2, surfaceZThetaCurves, showOverlap);
                overlapZTheta[i] = overlapZThetaTemp[0] + overlapZThetaTemp[1];
                overlapZTheta[seqNos.indexOf(new Integer(secondConfSeqNumber))] += (overlapZThetaTemp[2]+ overlapZThetaTemp[3]);
        }        
    
        
}
}
// figure out which one is the overlap area. The one with the the largest value
    double maxRTheta_Overlap = Double.MIN_VALUE;
    double maxZTheta_Overlap = Double.MIN_VALUE;

    // Results reach callers only through the two maps; the returned value is always 0.
    for (int i = 0; i < nodes.length; i++) {
        if (rtheta_Overlap != null)
            rtheta_Overlap.put(new Integer(nodes[i].getSequenceNumber()), new Double(overlapRTheta[i]));

        if (overlapRTheta[i] > maxRTheta_Overlap)
            maxRTheta_Overlap = overlapRTheta[i];
        }

    for (int i = 0; i < nodes.length; i++) {

        if (overlapZTheta[i] > maxZTheta_Overlap)
            maxZTheta_Overlap = overlapZTheta[i];

        if (ztheta_Overlap != null)
            ztheta_Overlap.put(new Integer(nodes[i].getSequenceNumber()), new Double(overlapZTheta[i]));

        }

    return 0;
}


// save the overlap cost in {\em costofOverlap}
public double computeOverlapCost() {
    // Nodes are read again here to key the sum by sequence number, as the map was filled.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);


    // Fresh maps on each call, so values from an earlier call are not mixed in.
    rtheta_Overlap = new HashMap();
    ztheta_Overlap = new HashMap();
    
    // Passing true clears and redraws the display curve sets on every cost evaluation.
    experimentalComputeSurfaceOverlap(rtheta_Overlap, ztheta_Overlap, true);


    double pieceOverlapCost = 0;
    for (int i=0; i< nodes.length; i++) {
        // Every node has an entry, because the overlap routine puts one per node, 0 where no pair
        // was compared.
        pieceOverlapCost += ((Double)rtheta_Overlap.get(new Integer(nodes[i].getSequenceNumber()))).doubleValue();
    }
    

    // Adds to the stored total rather than replacing it, so repeated calls accumulate.
    costofOverlap+= SherdPuzzleSolver.surfaceOverlapWeight * pieceOverlapCost;
return costofOverlap;
}



/**
 * Estimates pair overlap without intersecting polygons. It takes the angle around the global axis
 * between the transformed centroids of the second-side piece and each eligible first-side piece.
 * That angle is fed to a cached OverlapObject for the pair. Results reach callers only through
 * rtheta_Overlap, and 0.0 is always returned.
 */
private double experimentalComputeSurfaceOverlap(Map rtheta_Overlap, Map ztheta_Overlap, boolean showOverlap) {
    
    boolean optVerbose = false;

    double angleScale = 10;

    /////////////////////////
    ///  the boundary of all the pieces
    ///  in the 3D puzzle configuration
    /////////////////////////
    ArrayList pieceRTheta = new ArrayList();
    ArrayList pieceZTheta = new ArrayList();

    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);

    if (showOverlap) {
        surfaceRThetaCurves.clear();
        surfaceZThetaCurves.clear();
    }
    

    ArrayList seqNos = new ArrayList();

    double[] originalThetas = new double[nodes.length];
    TreeMap transformedThetas = new TreeMap();
    Matrix[] transforms = new Matrix[nodes.length];

    for (int i = 0; i < nodes.length; i++) {
    // The centroid is copied so the transform below does not change the piece's stored centroid.
    Point3d firstCentroid = new Point3d(((PotSherd)FastPuzzleSolver.pieces.get(new Integer(nodes[i].getIndex()))).centroid);
        
        Point3d cylindricalPt = computeCylindricalCoordinates(FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, firstCentroid);
        
        originalThetas[i] = Math.atan2(cylindricalPt.y, cylindricalPt.x);                          
        // get current piece
        seqNos.add(new Integer(nodes[i].getIndex()));
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();        
        
        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);

        transforms[i] = pieceToworld;
        
        // Moves the centroid copy to world space, so the angle reflects the piece's current
        // placement.
        originTransform.transform(firstCentroid);

        cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, firstCentroid);
        
        // Keyed by node index (autoboxed Integer); theta is in (-pi, pi].
        transformedThetas.put(nodes[i].getIndex(), Math.atan2(cylindricalPt.y, cylindricalPt.x));
    }    

    
    Point3d origin = FastPuzzleSolver.globalOrigin;
    Vector3d axisZ = FastPuzzleSolver.globalZAxis;

    

    for (int i = 0; i < nodes.length; i++) {
        
        /////////////////////////////////////////////////////
        // get the name of the sherd and transform it.
        /////////////////////////////////////////////////////
        
        // get current piece
        PotSherd piece = (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[i].getIndex());
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);


        Point3d[] boundaryPts = piece.getBreakCurvePoints();

        for (int j=0; j<boundaryPts.length; j++)
            originTransform.transform(boundaryPts[j]);


        pieceRTheta.add(BreakAlign.computeXYProjection(boundaryPts, axisZ, origin));
        ArrayList tmp = BreakAlign.computeZThetaProjection(boundaryPts, axisZ, origin);
        pieceZTheta.addAll(tmp);           
    } 


    // The second-side piece's sequence number must be a node index key here, or the unboxing of
    // the lookup result fails.
    double meanTheta1 = ((Double)transformedThetas.get(new Integer(secondConfSeqNumber))).doubleValue();    

    // since the puzzle is a single-connected tree we just choose
    // the overlap of the radius projection of the two new pieces that are nearby (within threshold)
    // in two x-y projected ((r, theta)-(x, y) isomorphism ) 
    double[] overlapRTheta = new double[nodes.length];
    double[] overlapZTheta = new double[nodes.length];    
            
    if (intersectionSeqNumber != -1) {        
        for (int i=0; i<seqNos.size(); i++) {
        if ((((Integer)seqNos.get(i)).intValue() != intersectionSeqNumber) && 
        (((Integer)seqNos.get(i)).intValue() != secondConfSeqNumber) &&
        (firstConfSeqNumbers.contains(((Integer)seqNos.get(i)))) &&
        possiblePair(secondConfSeqNumber, ((Integer)seqNos.get(i)))) {
        
    double meanTheta2 = ((Double)transformedThetas.get((Integer)seqNos.get(i))).doubleValue();
        
        // The difference is wrapped into [-pi, pi]. Example: 3.0 - (-3.0) = 6.0 > pi becomes 6.0 -
        // 2pi = -0.283; -6.0 becomes 2pi - 6.0 = 0.283.
        double coinAngle = meanTheta1 - meanTheta2;
        
        if (coinAngle > Math.PI)
            coinAngle = -(2*Math.PI-coinAngle);

        if (coinAngle < -Math.PI)
            coinAngle = 2*Math.PI - Math.abs(coinAngle);
        OverlapObject overlapObject = null;
            // look up the cached overlap for this pair of pieces
        Pair pairObj = new Pair(secondConfSeqNumber, (Integer)seqNos.get(i));
            
             // Keys are scanned linearly and matched with Pair.compareTo, stopping at the first
             // key that compares equal.
             Set keys = FastPuzzleSolver.cachedOverlaps.keySet();

           Iterator iter2 = keys.iterator();
        boolean found=false;
        Pair tmp = null;
           while (iter2 != null && iter2.hasNext() && !found) {
               tmp = (Pair)iter2.next();
               if (tmp.compareTo(pairObj) == 0) {
            found = true;
                overlapObject = (OverlapObject)FastPuzzleSolver.cachedOverlaps.get(tmp);    
           }
        
    }
           
           // With no cached entry both pieces keep overlap 0 for this pair.
           if (found) {
        // The cached object measures angles from its seq1 piece, so the sign is flipped when the
        // second-side piece is not seq1.
        if (overlapObject.seq1 !=secondConfSeqNumber) {
           coinAngle = - coinAngle ;}
    // Index 0 is credited to the cached seq1 piece and index 1 to the other, as the two branches
    // below show.
    double[] estimatedOverlapCost = overlapObject.getOverlapCost(coinAngle);
        
        if (overlapObject.seq1 == secondConfSeqNumber) {        
        overlapRTheta[i] =estimatedOverlapCost[0];
        // The second-side piece adds up its estimates across all first-side partners.
        overlapRTheta[seqNos.indexOf(new Integer(secondConfSeqNumber))] += estimatedOverlapCost[1] ;}
        else {
        overlapRTheta[i] =estimatedOverlapCost[1];
        overlapRTheta[seqNos.indexOf(new Integer(secondConfSeqNumber))] += estimatedOverlapCost[0] ;}        
    }
        }
        }
    }


    // figure out which one is the overlap area. The one with the the largest value
    double maxRTheta_Overlap = Double.MIN_VALUE;
    double maxZTheta_Overlap = Double.MIN_VALUE;


    // Map keys are node sequence numbers; the array is in node order.
    for (int i = 0; i < nodes.length; i++) {
        if (rtheta_Overlap != null)
            rtheta_Overlap.put(new Integer(nodes[i].getSequenceNumber()), new Double(overlapRTheta[i]));

        if (overlapRTheta[i] > maxRTheta_Overlap)
            maxRTheta_Overlap = overlapRTheta[i];
        }
return 0.0;
}


@Override
public String toString(int verbosity) {

String str = new String("");
    System.out.println("//////////////////");
    PotSherdGraphNode nodes[] = (PotSherdGraphNode [])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
        if (nodes.length != 2) {
        Iterator iter = matchNodes.iterator();
        while (iter.hasNext()) {
            System.out.println(((FastPieceMatch)iter.next()).cost);
        }
        System.out.println("Coincidental matches: ");
        iter = concidentalMatchNodes.iterator();
        while (iter.hasNext()) {
            System.out.println(((FastPieceMatch)iter.next()).cost);
        }
        
        System.out.println("Total Cost: " + cost);
        System.out.println("Overlap Cost: " + costofOverlap);
        System.out.println(this.toString());    
        System.out.println(coincidentalString);
    }
    else {
        System.out.println("Cost: " + cost);
        double []originalThetas = new double[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
        
    // Copy of the centroid, so the stored value is not changed by the later transform.
    Point3d firstCentroid = new Point3d(((PotSherd)FastPuzzleSolver.pieces.get(new Integer(nodes[i].getIndex()))).centroid);
        Point3d cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, firstCentroid);
        
        originalThetas[i] = Math.atan2(cylindricalPt.y, cylindricalPt.x);                          
        System.out.println("Seq no: " + nodes[i].getIndex() + " original theta: " + originalThetas[i]);
        // get current piece
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);

        originTransform.transform(cylindricalPt);

        originalThetas[i] = Math.atan2(cylindricalPt.y, cylindricalPt.x); 

        System.out.println("Seq no: " + nodes[i].getIndex() + " transformed theta: " + originalThetas[i]);

    }
    }
       
        System.out.println("//////////////////");
        
        
    return str;
}

/**
 * Looks for coincidental adjacencies, meaning first-side pieces that sit next to the second-side
 * piece at an angle that agrees with a known pairwise match. Found ones are added to
 * concidentalMatchNodes. The return value is the total penalty: 2 x maxPairwiseMatchCost per
 * partner with no pairwise data, 4 x for data with no angle agreement, or the curve match cost
 * when they agree.
 */
public double computeCoincidentalAdjacencies() {
       // With fewer than two matches there is no second side to compare, so the cost is zero.
       if (matchNodes.size() < 2)
        return 0.0;
    
    double coincidentalAdjCost = 0.0;    
    boolean foundCoinAdj = false;
    System.out.println(this.toString());
    PotSherdGraphNode nodes[] = (PotSherdGraphNode [])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    ArrayList seqNos = new ArrayList();

    double []originalThetas = new double[nodes.length];
    TreeMap transformedThetas = new TreeMap();
    Matrix []transforms = new Matrix[nodes.length];
    
    for (int i = 0; i < nodes.length; i++) {
        
        // Centroid angles are computed as in experimentalComputeSurfaceOverlap; transforms are
        // also kept to build the relative transform of any match found.
        Point3d firstCentroid = new Point3d(((PotSherd)FastPuzzleSolver.pieces.get(new Integer(nodes[i].getIndex()))).centroid);
        Point3d cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, firstCentroid);
        
        originalThetas[i] = Math.atan2(cylindricalPt.y, cylindricalPt.x);                          
        // get current piece
        seqNos.add(new Integer(nodes[i].getIndex()));
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();        
        
        // set the transformation of the parent origin
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);

        transforms[i] = pieceToworld;
        
        originTransform.transform(firstCentroid);

        cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, firstCentroid);
        
        transformedThetas.put(nodes[i].getIndex(), Math.atan2(cylindricalPt.y, cylindricalPt.x));
    }

    
    // Needs the second-side piece's sequence number to be a node index key, as above.
    double meanTheta1 = ((Double)transformedThetas.get(new Integer(secondConfSeqNumber))).doubleValue();
    

    // Break curve of the second-side piece, projected onto the plane around the axis, to score its
    // fit against each partner.
    Point3d[] boundaryPts = ((PotSherd)PuzzleSolver.getPuzzleFragment(secondConfSeqNumber)).getBreakCurvePoints();
    Point2d[] fixedBoundary = BreakAlign.computeXYProjection(boundaryPts, FastPuzzleSolver.globalZAxis, FastPuzzleSolver.globalOrigin);
    
    Iterator iter = firstConfSeqNumbers.iterator();
    

    
    while (iter.hasNext()) {
    foundCoinAdj = false;
    // Each first-side piece is tested as a partner of the second-side piece.
    int next = ((Integer)iter.next()).intValue();
    double meanTheta2 = ((Double)transformedThetas.get(new Integer(next))).doubleValue();
        // Wrapped into [-pi, pi] as in the overlap estimate.
        double coinAngle = meanTheta1 - meanTheta2;
        
        
        if (coinAngle > Math.PI)
            coinAngle = -(2*Math.PI-coinAngle);

        if (coinAngle < -Math.PI)
            coinAngle = 2*Math.PI - Math.abs(coinAngle);
        
        
        
        ArrayList<FastPieceMatch> matches = null;
        // look up the pairwise matches between the two pieces
            Pair pairObj = new Pair(secondConfSeqNumber, next);
            
                // Linear scan with Pair.compareTo, as for cachedOverlaps, taking the first equal
                // key.
                Set keys = FastPuzzleSolver.pairwiseThetas.keySet();

           Iterator iter2 = keys.iterator();
        boolean found=false;
        Pair tmp = null;
           while (iter2 != null && iter2.hasNext() && !found) {
               tmp = (Pair)iter2.next();
               if (tmp.compareTo(pairObj) == 0) {
            found = true;
                matches = (ArrayList<FastPieceMatch>)FastPuzzleSolver.pairwiseThetas.get(tmp);    
           }
        
    }

        // No pairwise match data for this pair costs a fixed 2 x maxPairwiseMatchCost, and the
        // pair is skipped.
        if (!found) {
        coincidentalAdjCost += 2*FastPuzzleSolver.maxPairwiseMatchCost;
        continue;
        }
        FastPieceMatch firstMatch = matches.get(0);
        // The pairwise angles are measured from the first match's first piece, so the sign is
        // flipped when that is not the second-side piece.
        if (firstMatch.getSequenceNumbers()[0] != secondConfSeqNumber) {
           coinAngle = - coinAngle ;}

        double[] parameters = null;        

        Point3d[] boundaryPts2 = ((PotSherd)PuzzleSolver.getPuzzleFragment(next)).getBreakCurvePoints();
        Point2d[] fixedBoundary2 = BreakAlign.computeXYProjection(boundaryPts2, FastPuzzleSolver.globalZAxis, FastPuzzleSolver.globalOrigin);        
        // Curve match cost of the two projected break curves, computed once per partner and used
        // only if an angle agrees.
        double adjCost =BreakAlign.computeCurveMatchCost(parameters , fixedBoundary, fixedBoundary2);
        
        // use as a coincidental adjacency only one
        for (int i=0; (i<matches.size()) && (!foundCoinAdj); i++) {
             double alignedTheta = matches.get(i).getAlignedTheta();
             // Angular distance on the circle. Example: coinAngle 3.0 and alignedTheta -3.0 give
             // 6.0, folded to 2pi-6.0=0.283, which is above the 0.2618 threshold, so they do not
             // agree.
             double angleDiff = Math.abs(coinAngle - alignedTheta);
             
             if (angleDiff > Math.PI)
                 angleDiff = 2*Math.PI - angleDiff;
                 
             if (angleDiff < ANGLE_COINCIDENTAL_THRESHOLD) {
                 foundCoinAdj = true;  
                 System.out.println("//");
                 System.out.println(this.toString());
                 System.out.println("Found coincidental adjacency between " + secondConfSeqNumber + " and " + next + "!");
                 // Appends a line beginning with the index i of the agreeing pairwise match.
                 coincidentalString = coincidentalString +  i + " - Found coincidental adjacency between " + secondConfSeqNumber + " and " + next + "!\n";

                 coincidentalAdjCost += adjCost;
                 
                 // New match taking its pieces, vertex indices and break indices from the agreeing
                 // pairwise match, with this configuration's angle and cost.
                 FastPieceMatch coincidentalMatch = new FastPieceMatch(matches.get(i).getSequenceNumbers(), matches.get(i).getVertexIndices(), matches.get(i).getBreakIndices());
                 
                 // make this a coincidental match with no breaking length

                 coincidentalMatch.breakLength = 0;
 
                 coincidentalMatch.setAlignedTheta(coinAngle);
                 coincidentalMatch.setCost(adjCost);
                 // Relative transform: the partner's piece-to-world transform times the inverse of
                 // the second-side piece's.
                 coincidentalMatch.setTransformation(Matrix.multiply(transforms[seqNos.indexOf(new Integer(next))], transforms[seqNos.indexOf(new Integer(secondConfSeqNumber))].invert()));
                 
                 // Stored so addCoincidentalAdjCost and later merged configurations count this
                 // match's cost.
                 concidentalMatchNodes.add(coincidentalMatch);
             }                 
        } 
        // Pairwise data exists but no angle agrees: the largest penalty, 4 x maxPairwiseMatchCost.
        if (!foundCoinAdj)
        coincidentalAdjCost += 4*FastPuzzleSolver.maxPairwiseMatchCost;
        
    }
    

    return coincidentalAdjCost;
}

/**
 * Looks up each piece's ZLimit by sequence number and delegates the decision to the solver.
 */
public static boolean possiblePair(int firstPiece, int secondPiece) {
    FastPuzzleSolver.ZLimit zlim1 = (FastPuzzleSolver.ZLimit)FastPuzzleSolver.zLimits.get(firstPiece);
    FastPuzzleSolver.ZLimit zlim2 = (FastPuzzleSolver.ZLimit)FastPuzzleSolver.zLimits.get(secondPiece);        
    
    return FastPuzzleSolver.possiblePair(zlim1,zlim2);

}
/**
 * Returns an empty string for every configuration.
 */
public String computeKey() {
    String str = "";
    return str;
    
}

}
