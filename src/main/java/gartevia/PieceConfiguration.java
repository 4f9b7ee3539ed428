/*
 * Builds and scores a candidate reassembly of pot sherds from pairwise piece matches. The matches
 * become a graph of pieces whose piece-to-world poses are chained outward from one piece held at
 * the identity. Each piece then gets Gaussian models of its break curves and its axis, which are
 * fused by precision-weighted averaging. createConfiguration runs constructPieceGraph,
 * constructPieceDistributions, computeMLE and computeCost in that order, and each stage reads what
 * the previous one stored on the graph nodes. Merging maps one graph into the other's frame
 * through a shared piece and re-registers the added pieces with PointToSurfaceRegistration, while
 * the MLEcomputed flag gates registration and selects how computeCost measures break cost.
 */
package gartevia;

import algorithms.AxisEstimator;
import algorithms.MeshAlgorithms;
import algorithms.PointToSurfaceRegistration;

import app.Fit2DApplet;

import datastructures.Curve2D;

import graph.Digraph;
import graph.MapDigraph;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;
import math.NonLinearOptimization;
import math.probability.GaussianDistribution;
import math.probability.Tuple3dParameters;

import utils.Java3DUtils;

/**
 * A data structure for storing a set of PieceMatches
 *  
 */
public class PieceConfiguration extends PuzzleFragmentGroup implements Serializable {

  private static final long serialVersionUID = 5632608816800892294L;

  /**
   * Starts at -1 from the no-argument constructor and changes only through setProbability.
   */
  private double probability;
  /** store the costs for each individual piece in the configuration, indexed by sequence number */
  private Map pieceCosts = new HashMap();
  /**
   * Profile-curve cost per piece, keyed by Integer sequence number; computeCost overwrites the
   * entry for every graph node each time it runs.
   */
  private Map pieceSurfaceCosts = new HashMap();
  
  /**
   * Reset and rebuilt by computeCost; the merging constructor divides it by getSize to decide
   * which configuration becomes the base.
   */
  private double costofProfile;
  /**
   * Sum of the weighted per-piece overlap costs from the last computeCost; toString(int) prints
   * it.
   */
  protected double costofOverlap;
  /**
   * Sum of per-piece break costs from the last computeCost.
   */
  private double costofBreakCurves;
  
  /** The implicit polynomial profile curve modeling the pot sherds */
  private ImplicitPolynomial profileCurveIP;
  /**
   * zMin and zMax take rows 1 and 0 of the 2x1 matrix that computeProfileCurveForMatching fills
   * during computeCost.
   */
  private double zMin;
  private double zMax;

  /** the size of the configuration (number of distinct pieces) */
  int size;

  /*
   * Textual description of the connections for coincidentally matching
   * piecelets.
   */
  protected String coincidentalString = new String();
  
  /**
   * Ordered by the inherited highestCostComparator rather than by insertion.
   */
  protected SortedSet concidentalMatchNodes = new TreeSet(highestCostComparator);
  
  /**
   * Sum of the cost fields of all matches, kept current by computeMatchCost, which the
   * constructors call after matchNodes changes.
   */
  private double matchCost;

  /**
   * Weighted maximum overlap returned by computeSurfaceOverlap during the last computeCost;
   * computeMinimizationCost reuses this value without recomputing it.
   */
  private double avgOverlap;

  /**
   * Plot windows shared by every configuration; computeSurfaceOverlap clears and refills them only
   * when asked to show overlap. Static fields are never serialized, so transient changes nothing
   * here.
   */
  static final transient Fit2DApplet surfaceRThetaCurves = new Fit2DApplet();
  static final transient Fit2DApplet surfaceZThetaCurves = new Fit2DApplet();

  /**
   * create an empty configuration
   */
  public PieceConfiguration() {
    // -1 marks probability, cost and size as not yet computed; getSize depends on size being -1 to
    // trigger computeSize.
    probability = -1;
    cost = -1;
    size = -1;
    comparisons = 0;
  }
  
  /**
   * Builds a configuration one match larger than copyme: its matches plus newMatch, then the match
   * cost and the full graph, distribution, MLE and cost pipeline. copyme itself is only read.
   */
  public PieceConfiguration( PieceConfiguration copyme, PieceMatch newMatch )
  {
    this();
    //copy configuration pairs
    PuzzleFragmentPair[] pairs = copyme.getMatches();
    for( int i = 0; i < pairs.length; ++i )
    {
      matchNodes.add( pairs[i] );
    }
    matchNodes.add( newMatch );
    computeMatchCost();
    createConfiguration();
  }

  PieceConfiguration(PieceConfiguration configurationA, PieceConfiguration configurationB) {
    this();
    // The casts require getMatches to return a PieceMatch array at runtime; otherwise the
    // ClassCastException is caught below and the merge ends with pieceGraph null.
    try {
      //copy configuration pairs
      PieceMatch[] pairs = (PieceMatch[])configurationA.getMatches();

      for (int i = 0; i < pairs.length; ++i) {
        matchNodes.add(pairs[i]);
      }

      pairs = (PieceMatch[])configurationB.getMatches();

      for (int i = 0; i < pairs.length; ++i) {
        matchNodes.add(pairs[i]);
      }

      computeMatchCost();

      //compute size here as subconfigurations will have size=-1
      int totalSize = configurationA.getSize() + configurationB.getSize() - 1;
      System.out.println("Size is " + totalSize + " matchCost is " + getMatchCost());
      // Rejects the merge, leaving pieceGraph null for the caller to test, when
      // PuzzleSolver.isDuplicateConfiguration accepts the match cost or
      // isBetterThanWorstConfiguration rejects the size and cost. totalSize assumes the two share
      // exactly one piece, so sizes 3 and 2 give 4. The cost passed is B's cost plus A's cost
      // divided by 2.5.
      if (PuzzleSolver.isDuplicateConfiguration(getMatchCost())
          || !PuzzleSolver.isBetterThanWorstConfiguration(totalSize, configurationB.getCost() + configurationA.getCost() / 2.5)) {
        pieceGraph = null;
        return;
      }
      // The configuration with the lower average profile cost per piece is passed first to
      // mergeGraphs, whose frame and static piece the merged graph keeps; on a tie B is the base.
      // Example: A with 0.6 over 3 pieces (0.2) and B with 0.5 over 2 pieces (0.25) makes A the
      // base.
      if ( configurationB.costofProfile / configurationB.getSize() > configurationA.costofProfile / configurationA.getSize()) {
        mergeGraphs(configurationA, configurationB, true);
      }
      else {
        mergeGraphs(configurationB, configurationA, true);
      }
    }
  
    catch (Exception e) {
      // Any failure is logged and leaves pieceGraph null, as a rejected merge does.
      System.out.println("Caught exception for forming a new configuration from " + configurationA.toString() +
          "\n and " + configurationB.toString());
      e.printStackTrace(System.out);
      pieceGraph = null;
    }
  }

  /**
   * Single-match configuration: the graph and cost are built first, then the configuration cost is
   * written into the match, so computeMatchCost, run last, reads that value and matchCost equals
   * cost.
   */
  PieceConfiguration( PieceMatch pairmatch ) {
    this();
    matchNodes.add( pairmatch );
    createConfiguration();
    pairmatch.setCost(cost);
    computeMatchCost();
  }
  

/**
 * Strips every node's model except the static piece's, whose model keeps only its intrinsic axis
 * distributions, which mergeGraphs and the profile and overlap methods read from the static node.
 * staticPiece indexes the same getNodes order as nodes. Any exception is printed and ignored.
 */
public void finalizeGraph(){
  
PotSherdGraphNode[] nodes =(PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);

  int staticPiece=findStaticPuzzlePiece();
  try{
  for(int i=0; i< nodes.length; i++){
    if(i!=staticPiece){
        nodes[i].pieceModel=null;
    }
    else{
      
      if( nodes[i].pieceModel==null)
        nodes[i].pieceModel=new PieceDistribution();
      
      // After these assignments the intrinsic axis location and direction distributions are the
      // only populated parts of the static model.
      nodes[i].pieceModel.mean=null;
      nodes[i].pieceModel.extrinsicaxisLocationDistributions=null;
      nodes[i].pieceModel.extrinsicaxisDirectionDistributions=null;
      nodes[i].pieceModel.intrinsicbreakDistributions=null;
      nodes[i].pieceModel.intrinsicbreakDistributionKeys=null;
      nodes[i].pieceModel.extrinsicbreakDistributions=null;
      nodes[i].pieceModel.extrinsicbreakDistributionKeys=null;
    }
  }
  }
  catch (Exception e) {
    System.out.println(e);
   }
}

  /**
   * Scans every match's sequence numbers and returns on the first hit, so the time grows with the
   * number of matches instead of using the graph.
   */
  public boolean containsSequenceNumber(int querySequenceNumber){
    Iterator stackPointer = matchNodes.iterator();
    PieceMatch curMatch;
    int[] curSequenceNumber;
    while( stackPointer.hasNext() )
    {
      curMatch = (PieceMatch)stackPointer.next();
      curSequenceNumber = curMatch.getSequenceNumbers();
      
      for(int j=0; j< curSequenceNumber.length; j++)
      if(querySequenceNumber==curSequenceNumber[j])
        return true;
    }
    return false;
  }

  /**
   * Creates graph nodes for the pieces of a new match that are not yet in the graph
   * 
   * @param newMatch
   */
  public void updatePieceGraph(PieceMatch newMatch) {
    int[] seq_nos = newMatch.getSequenceNumbers();

    for (int i = 0; i < seq_nos.length; i++) {
      PotSherdGraphNode node = (PotSherdGraphNode)pieceGraph.getNode(seq_nos[
          i]);
      if (node == null) {
        node = new PotSherdGraphNode(seq_nos[i]);
      }
    }
  }

  /**
   * @return Returns the probability of this configuration being found
   */
  public double getProbability() {
    return probability;
  }

  /**
   * @param probability
   *          The probability of this configuration being found
   */
  public void setProbability(double probability) {
    this.probability = probability;
  }

  /**
   * get cost of match
   */
  @Override
  public double getMatchCost() {
    return matchCost;
  }

  /**
   * compute the match (distance) cost
   */
  public void computeMatchCost() {
    // Sums the cost field of every match, e.g. costs 0.2 and 0.5 give 0.7; an empty match set
    // gives 0.
    boolean optVerbose = false;
    PieceMatch[] matches = (PieceMatch[])matchNodes.toArray(new PieceMatch[0]);
    matchCost = 0.0;

    for (int i = 0; i < matches.length; ++i) {
      matchCost += matches[i].cost;
    }
    if (optVerbose) {
      System.out.println("Match Cost = " + matchCost);
    }
  }

  /**
   * compute the size of the configuration, this is a potentially expensive
   * operation
   */
  public int computeSize() {
    // Counts distinct sequence numbers across all matches and caches the count in size. Example:
    // matches (3,5) and (5,7) yield {3,5,7}, size 3.
    Set pieceSet = new HashSet();
    Iterator stackPointer = matchNodes.iterator();
    PieceMatch curMatch;
    int[] curSequenceNumber;

    while (stackPointer.hasNext()) {
      curMatch = (PieceMatch)stackPointer.next();
      curSequenceNumber = curMatch.getSequenceNumbers();

      for (int j = 0; j < curSequenceNumber.length; ++j) {
        Integer sequenceNum = new Integer(curSequenceNumber[j]);
        pieceSet.add(sequenceNum);
      }
    }

    size = pieceSet.size();
    return size;
  }

  /**
   * return the size of the configuration (number of pieces,pairs, etc)
   */
  @Override
  public int getSize() {
    // Computed once on first use while size is -1; addPieceMatch does not reset it, so later
    // matches are counted only if computeSize is called again.
    if (size == -1) {
      return computeSize();
    }
    return size;
  }

  

  /**
   * compute the cost
   * 
   * MLE transformations should be COMPUTED beforehand.
   */
  public void computeCost() {
    computeCost(false);
  }

  /**
   * Multi-line cost report, rebuilt from an empty string by each computeCost call.
   */
  String configCosts = null;

  /**
   * compute the cost
   * 
   * MLE transformations should be COMPUTED previously
   */
  public void computeCost(boolean showFit) {
    // Rebuilds every cost field from the current poses and models: overlap maps and avgOverlap
    // first, then a profile curve fitted to all pieces around the static piece's axis, then a
    // per-node loop summing break, profile and overlap costs into cost and the three component
    // totals. The static node needs its axis distributions, and while MLEcomputed is false every
    // node needs a pieceModel with a mean.
    boolean optVerbose = false;

    configCosts = new String("");
    configCosts += "Match Cost = " + matchCost + "\n";

    cost = 0;

    boolean includeNormals=true;

    Map rtheta_Overlap=new HashMap();
    Map ztheta_Overlap=new HashMap();
    // Fills both maps with one entry per node's sequence number, which the per-node loop reads
    // back without null checks.
    avgOverlap=computeSurfaceOverlap(rtheta_Overlap,ztheta_Overlap,false);
    
    Matrix zMaxMin=new Matrix(2,1);
    //axis of static piece
    int staticIndex = findStaticPuzzlePiece();
    // The fitted z range is read back as zMax from row 0 and zMin from row 1.
    profileCurveIP=computeProfileCurveForMatching(null, zMaxMin,staticIndex,showFit);
    zMax=zMaxMin.data[0][0];
    zMin=zMaxMin.data[1][0];
    
    //iterate through nodes and compute error
    double numPieces=this.getSize();
    double pieceBreakCost;
    double pieceProfileCost;
    double pieceTotalCost;
    double pieceOverlapCost;
    double pieceAvgOverlap;
    PotSherdGraphNode[] nodes =(PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    costofBreakCurves=0.0;
    costofProfile=0.0;
    costofOverlap=0.0;
    for(int i=0; i< nodes.length; i++){
      // Before registration the break cost is the model's own cost evaluated at its MLE mean.
      if(!MLEcomputed){
        pieceBreakCost= nodes[i].pieceModel.getCost(nodes[i].pieceModel.mean); 
      }
      else{
        // After registration it is the mean squared break mismatch scaled by 1/(2N); with 4 pieces
        // the factor is 1/8.
        pieceBreakCost= (1.0/(2.0*numPieces))*getBreakCost(nodes[i].getSequenceNumber(),includeNormals);
      }
      
      // Mean squared algebraic error of this piece's subsampled surface against the curve fitted
      // to all pieces, used directly as its profile cost.
      double pieceSqAlgebraicError = computeProfileCurveError(nodes[i].getSequenceNumber(),profileCurveIP,false);
      
      pieceProfileCost =pieceSqAlgebraicError;
      // Combines the two overlap fractions with the solver's weights and then scales by
      // surfaceOverlapWeight. Example with weights 1 and 1 and an overlap weight of 2: fractions
      // 0.1 and 0.2 give 0.6.
      pieceAvgOverlap=SherdPuzzleSolver.rthetaOverlapWeight*((Double)rtheta_Overlap.get(new Integer(nodes[i].getSequenceNumber()))).doubleValue() + 
      SherdPuzzleSolver.zthetaOverlapWeight*((Double)ztheta_Overlap.get(new Integer(nodes[i].getSequenceNumber()))).doubleValue();
      pieceOverlapCost= SherdPuzzleSolver.surfaceOverlapWeight * pieceAvgOverlap;
      
      configCosts += nodes[i].toString() + "\n";
      if(!MLEcomputed){
        configCosts += nodes[i].pieceModel.costString();
      }
      else{
        configCosts += "Break cost = " + pieceBreakCost + "\n";
      }
      configCosts += "Profile cost = " + pieceProfileCost + "\n";
      configCosts += "Overlap Percentage (R,theta) = " + ((Double)rtheta_Overlap.get(new Integer(nodes[i].getSequenceNumber()))).doubleValue() + "\n";
      configCosts += "Overlap Percentage (Z,theta) = " + ((Double)ztheta_Overlap.get(new Integer(nodes[i].getSequenceNumber()))).doubleValue() + "\n";
      configCosts += "Overlap cost = " + pieceOverlapCost + "\n";
      configCosts += "\n";
      
      pieceTotalCost=pieceBreakCost+pieceProfileCost + pieceOverlapCost;
      // Both maps are keyed by Integer sequence number, replacing any entry left by an earlier
      // run.
      pieceSurfaceCosts.put(new Integer(nodes[i].getSequenceNumber()),new Double(pieceProfileCost));
      pieceCosts.put(new Integer(nodes[i].getSequenceNumber()),new Double(pieceTotalCost));
      cost+=pieceTotalCost;
      costofBreakCurves+=pieceBreakCost;
      costofProfile+=pieceProfileCost;
      costofOverlap+= pieceOverlapCost;
    }

    configCosts+= "Average Cost due to break curve = "+ costofBreakCurves + "\n";
    configCosts+= "Cost due to profile curve = "+ costofProfile + "\n";
    configCosts+= "Cost due to surface overlap = "+ costofOverlap + "\n";
    configCosts+= "Total Configuration Cost = "+ cost + "\n";
  }

  /**
   * compute the properties of this configuration
   */
  public void createConfiguration() {
    // Each stage depends on the one before: the graph supplies poses and neighbor keys for the
    // distributions, the distributions supply the means and inverse covariances the MLE fuses, and
    // computeCost reads the fused means while MLEcomputed is still false.
    boolean optVerbose = false;

    System.out.println("Making graph.");
    constructPieceGraph();
    System.out.println("Making distribution.");
    constructPieceDistributions();
    System.out.println("Computing configuration MLE.");
    computeMLE(null);
    System.out.println("Computing configuration cost.");
    computeCost();
  }

  /**
   * Mean squared profile error of one piece: its surface samples and normals are moved to world
   * coordinates and evaluated against profileCurve around the static piece's axis. A seqNo not in
   * the graph leaves nodeIndex at -1, and the nodes[-1] access throws
   * ArrayIndexOutOfBoundsException.
   */
  public double computeProfileCurveError(int seqNo, ImplicitPolynomial profileCurve, boolean showfit){
    ArrayList normList = new ArrayList();
    ArrayList ptList = new ArrayList();
    Point3d[] pts = null;
    Vector3f[] normals = null;
    int totalPoints = 0;
    int totalNormals = 0;
    PotSherdGraphNode[] nodes = null;
    nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray( new PotSherdGraphNode[0]);
    int staticIndex = findStaticPuzzlePiece();
    Matrix originM = nodes[staticIndex].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
    Matrix globalAxisDir = nodes[staticIndex].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
    //create the axis endpoints
    Point3d axisMLEPoint1 = new Point3d(originM.data[0][0], originM.data[1][0], originM.data[2][0]);
    Point3d axisMLEPoint2 = new Point3d(globalAxisDir.data[0][0], globalAxisDir.data[1][0], globalAxisDir.data[2][0]);
    // The second axis endpoint is location plus direction: location (1,0,0) and direction (0,0,1)
    // give (1,0,1).
    axisMLEPoint2.add(axisMLEPoint1);
    //find the node with the requested sequence number
    int nodeIndex=-1;
    for(int i=0; i< nodes.length; i++){
      if(nodes[i].getSequenceNumber()==seqNo){
        nodeIndex=i;
        break;
      }
    }
    PotSherd piece = (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[nodeIndex].getIndex());
    Matrix pieceToworld = nodes[nodeIndex].getPieceToWorldTransform();
    Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld); //assumes that pieces are starting location centered at origin
    // Points and normals are requested with the same argument and get the same pose; Transform3D
    // applies only the rotational part to the normals, treating vectors as having a zero fourth
    // component.
    pts = piece.getSurfacePoints(15);
    normals = piece.getSurfaceNormals(15);
    //transform piece into world position
    for (int j = 0; j < pts.length; ++j) {
      originTransform.transform(pts[j]);
    }
    for (int j = 0; j < normals.length; ++j) {
      originTransform.transform(normals[j]);
    }
      
    double error = AxisEstimator.getSumofSquaredErrors(pts, normals, axisMLEPoint1, axisMLEPoint2, profileCurve, showfit, SherdPuzzleSolver.profileCurveDegree, SherdPuzzleSolver.surfaceNormalWeight);
    // Divides by the sample count; a piece with no samples divides by zero.
    return error/pts.length;
  }
  
  /**
   * Fits a profile to every piece around the static axis and discards the z range the fitter
   * writes.
   */
  public ImplicitPolynomial computeProfileCurve(boolean showfit){
    int staticIndex = findStaticPuzzlePiece();
    Matrix zMaxMin=new Matrix(2,1);
    return computeProfileCurveForMatching(null,zMaxMin, staticIndex,showfit);
  }
  
  /**
   * compute the global profile curve for a set of configurations. If
   * nodeExclusionList is null, then the profile will be computed for the
   * entire configuration. Otherwise, the pieces represented by the sequence
   * numbers in nodeExclusionList will not be used in the fitting
   * 
   * @param nodeExclusionList
   *          a set of sequence numbers representing the PotSherds to be
   *          excluded in the profile curve fitting, or null to use all
   *          pieces.
   * @param zMaxMin
   *          populates a 2x1 matrix with the maximum z value on the local
   *          fitting axis. Must be non-null.
   * @return the evaluated profile curve.
   */
  public ImplicitPolynomial computeProfileCurveForMatching(Set nodeExclusionList, Matrix zMaxMin,int staticIndex, boolean showfit)
  {
    ArrayList normList = new ArrayList();
    ArrayList ptList = new ArrayList();
    Point3d[] pts = null;
    Vector3f[] normals = null;
    int totalPoints = 0;
    int totalNormals = 0;

    //empty exclusion list if none is provided
    if (nodeExclusionList == null)
      nodeExclusionList = new HashSet();
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(
        new PotSherdGraphNode[0]);
    // Every fit uses the static piece's intrinsic axis means, so all pieces are measured around
    // one shared axis in world coordinates.
    Matrix origin = nodes[staticIndex].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
    Matrix globalAxisDir = nodes[staticIndex].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
    //create the axis endpoints
    
    Point3d axisMLEPoint1 = new Point3d(origin.data[0][0], origin.data[1][0], origin.data[2][0]);
    Point3d axisMLEPoint2 = new Point3d(globalAxisDir.data[0][0], globalAxisDir.data[1][0], globalAxisDir.data[2][0]);
    axisMLEPoint2.add(axisMLEPoint1);
    // Only pieces not in the exclusion set contribute, each moved from its own frame into world
    // coordinates before its samples join the pooled lists.
    for(int i = 0; i < nodes.length; i++)
    {
      PotSherd piece = (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[i].getIndex());
      if (!nodeExclusionList.contains(new Integer(piece.getSequenceNumber()))) {
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld); //assumes that pieces are starting location centered at origin

        pts = piece.getSurfacePoints();
        normals = piece.getSurfaceNormals();

        //transform piece into world position
        for (int j = 0; j < pts.length; ++j) {
          originTransform.transform(pts[j]);
          ptList.add(pts[j]);
        }
        for (int j = 0; j < normals.length; ++j) {
          originTransform.transform(normals[j]);
          normList.add(normals[j]);
        }
        totalPoints += pts.length;
        totalNormals += normals.length;
      }
    }
    // Points and normals must pair one to one for the fitter; a count mismatch ends the JVM with
    // status 0 instead of throwing.
    if(totalPoints != totalNormals)
    {
      System.exit(0);
    }
    Point3d[] allPoints = (Point3d[])ptList.toArray(new Point3d[0]);
    Vector3f[] allNormals = (Vector3f[]) normList.toArray(new Vector3f[0]);
    
    // The axis is passed as two points, location and location plus direction, built the same way
    // as in computeProfileCurveError.
    Point3d[] axisPts = new Point3d[2];
    axisPts[0]=axisMLEPoint1;
    axisPts[1]=axisMLEPoint2;
    return AxisEstimator.
        fitModelForMatching(allPoints, allNormals, axisPts, zMaxMin,
                            showfit, SherdPuzzleSolver.profileCurveDegree,
                            SherdPuzzleSolver.surfaceNormalWeight);
  }
  
  /**
   * Copies A's nodes in A's frame, then brings B's nodes across through the first piece both
   * graphs share: each B pose is left-multiplied by T_A(link)·inv(T_B(link)), so the link lands on
   * A's pose for it and the rest of B moves rigidly with it. Example: with the link at the
   * identity in B and at T in A, every other B pose P becomes T·P. Only nodes added from B are
   * re-registered when computeMLE is true.
   */
  public void mergeGraphs(PieceConfiguration configurationA,
                          PieceConfiguration configurationB, boolean computeMLE) {
    boolean optVerbose = false;

    //initialize graph
    MapDigraph pieceGraphA = configurationA.pieceGraph;
    MapDigraph pieceGraphB = configurationB.pieceGraph;
    PotSherdGraphNode[] nodesA = (PotSherdGraphNode[])pieceGraphA.getNodes().
        toArray(new PotSherdGraphNode[0]);
    //copy nodes from graph A
    //reset the static piece's model to carry only the global axis
    int staticPieceA = configurationA.findStaticPuzzlePiece();
    PotSherdGraphNode newNode;
    for (int i = 0; i < nodesA.length; ++i) {
      newNode = new PotSherdGraphNode(nodesA[i]);
      // A's static node gets a new model holding only Gaussian means at the current global axis
      // location and direction, which later profile fits and overlap tests read as the shared
      // axis.
      if (i == staticPieceA) {
        Matrix globalAxisLocation = nodesA[staticPieceA].pieceModel.
            intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
        Matrix globalAxisDir = nodesA[staticPieceA].pieceModel.
            intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
        newNode.pieceModel = new PieceDistribution();
        newNode.pieceModel.intrinsicaxisLocationDistribution = new
            GaussianDistribution(3);
        newNode.pieceModel.intrinsicaxisLocationDistribution.setMean(new
            Tuple3dParameters(globalAxisLocation.data[0][0],
                              globalAxisLocation.data[1][0],
                              globalAxisLocation.data[2][0]));

        newNode.pieceModel.intrinsicaxisDirectionDistribution = new
            GaussianDistribution(3);
        newNode.pieceModel.intrinsicaxisDirectionDistribution.setMean(new
            Tuple3dParameters(globalAxisDir.data[0][0], globalAxisDir.data[1][0],
                              globalAxisDir.data[2][0]));
      }
      pieceGraph.addNode(newNode);

    }
    //find node to attach graph A to graph B
    PotSherdGraphNode[] nodesB = (PotSherdGraphNode[])pieceGraphB.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int linkSequenceNum = -1;
    // The link is the first node of B, in B's getNodes order, whose sequence number also appears
    // in A. With no shared piece linkSequenceNum stays -1 and the lookups below are made with -1.
    for (int i = 0; i < nodesB.length; ++i) {
      if (pieceGraphA.getNode(nodesB[i].getSequenceNumber()) != null) {
        linkSequenceNum = nodesB[i].getSequenceNumber();
        break;
      }
    }
    if (optVerbose) {
      System.out.println("The linked piece is " + linkSequenceNum);
    }

    //get the transformation between link piece in A and B
    Matrix linkGraphATransform = ( (PotSherdGraphNode)pieceGraphA.getNode(
        linkSequenceNum)).getPieceToWorldTransform();
    Matrix graphBTransform = ( (PotSherdGraphNode)pieceGraphB.getNode(
        linkSequenceNum)).getPieceToWorldTransform();

    // Maps B's frame into A's: a pose placed by B's link pose is pulled back through its inverse
    // and re-placed by A's link pose.
    Matrix invTransform = graphBTransform.invert();
    Matrix graphBToATransform = Matrix.multiply(linkGraphATransform,
                                                invTransform);

    Vector newSequenceNumbers = new Vector();

    // The link piece is skipped because A's copy of it is already in the merged graph.
    for (int i = 0; i < nodesB.length; ++i) {
      if (nodesB[i].getSequenceNumber() != linkSequenceNum) {
        newNode = new PotSherdGraphNode(nodesB[i]);
        //apply transformations to nodes of graph B
        newNode.setPieceToWorldTransform(Matrix.multiply(graphBToATransform,newNode.getPieceToWorldTransform()));
        pieceGraph.addNode(newNode);
        newSequenceNumbers.add(new Integer(newNode.getSequenceNumber()));
      }
    }

    //update neighbors for the connected nodes so it's bi-directional
    PotSherdGraphNode linkNodeB = ( (PotSherdGraphNode)pieceGraphB.getNode(
        linkSequenceNum));
    PotSherdGraphNode newlinkNode = ( (PotSherdGraphNode)pieceGraph.getNode(
        linkSequenceNum));

    newlinkNode.combineConnections(linkNodeB);
    if (optVerbose) {
      PotSherdGraphNode[] nodesTest = (PotSherdGraphNode[])pieceGraph.getNodes().
          toArray(new PotSherdGraphNode[0]);
      System.out.println("The static piece is " +
                         nodesTest[findStaticPuzzlePiece()].getSequenceNumber());
    }

    // Only the newly added pieces are re-registered. MLEcomputed is cleared before each call so
    // that every new piece is refined.
    if(computeMLE){
      for(int i=0; i< newSequenceNumbers.size(); i++){
        int seqNo= ((Integer)newSequenceNumbers.elementAt(i)).intValue();
        MLEcomputed = false;
        computeMLETransformation(seqNo);
      }
    }

    if (optVerbose) {
      System.out.println("graphA -> " + pieceGraphA);
    }
    if (optVerbose) {
      System.out.println("graphB -> " + pieceGraphB);
    }
    if (optVerbose) {
      System.out.println("graphAB -> " + pieceGraph);
    }
    
    // With the solver's finalizeGraphs flag set, every model except the static piece's axis is
    // dropped once merging is done.
    if(SherdPuzzleSolver.finalizeGraphs)
      finalizeGraph();
  }

  /**
   * construct a graph based on matches
   */
  public void constructPieceGraph() {
    // Seeds the graph with the second piece of the first match at the identity pose, making it the
    // static piece, then sweeps all matches repeatedly, adding a piece whenever its partner in a
    // match is already placed. The sweep stops when the graph holds matches.length + 1 nodes, so
    // the matches must link that many distinct pieces into one tree; otherwise the target is never
    // reached and the sweep repeats without end.
    boolean optVerbose = false;

    //process pair matches
    PieceMatch[] matches = (PieceMatch[])getMatches();

    int[] matchSeqNums = matches[0].getSequenceNumbers();
    int fixedPiece = matchSeqNums[1];

    int[] matchKeys;
    matches[0].getPiecelet(1);
    
    PotSherdGraphNode newNode;
    Transform3D t3d;

    newNode = new PotSherdGraphNode(matchSeqNums[1]);
    newNode.setPieceToWorldTransform(Matrix.Identity(4));
    pieceGraph.addNode(newNode);
    //  Assumes they are unique pairs
    do {
      for (int i = 0; i < matches.length; ++i) {
        matchSeqNums = matches[i].getSequenceNumbers();
        matchKeys = matches[i].getPieceletKeys();
        double matchCost=matches[i].getCost();
        // T_ab maps the first piece of the pair into the second's frame, so world(first) =
        // world(second)·T_ab and world(second) = world(first)·inv(T_ab).
        Matrix T_ab = matches[i].getTransformation(); //returns transformation from A to B

        // j ^ 1 is the other index of the pair, 0 for 1 and 1 for 0; a piece is added only when it
        // is absent and its partner present, so each sweep grows the tree outward from the seed.
        for (int j = 0; j < matchSeqNums.length; ++j) {
          //if the node in question is not present, create it

          if (!pieceGraph.containsNode(matchSeqNums[j]) &&
              pieceGraph.containsNode(matchSeqNums[j ^ 1])) {
            
            if(optVerbose){
              int[] newSeq_Vertex_Segment= Piecelet.decodeKey(matchKeys[j]);
              int newSeq=newSeq_Vertex_Segment[0];
              int newVertex=newSeq_Vertex_Segment[1];
              int newSegment=newSeq_Vertex_Segment[2];
              int[] oldSeq_Vertex_Segment=Piecelet.decodeKey(matchKeys[j^1]);
              int oldSeq=oldSeq_Vertex_Segment[0];
              int oldVertex=oldSeq_Vertex_Segment[1];
              int oldSegment=oldSeq_Vertex_Segment[2];
              
              String pieceletA = new String("{" + newSeq +"," + newVertex + "," + newSegment + "}");
              String pieceletB = new String("{" + oldSeq +"," + oldVertex + "," + oldSegment + "}");
              
              System.out.println("Connecting new piecelet " + pieceletA + " to " + pieceletB );
            }

            //find the transformation
            t3d = Java3DUtils.convertMatrixToTransform3D(T_ab);

            // Inverted when the new piece is the second of the pair, since T_ab goes from the
            // first to the second.
            if (j == 1) {
              t3d.invert();
            }

            T_ab = Java3DUtils.convertTransform3DToMatrix(t3d);

            // The already placed partner supplies the pose to chain from; it records a link from
            // its piecelet key to the new piece's key with the match's break length and cost, and
            // the new node below records the reverse link.
            newNode = (PotSherdGraphNode)pieceGraph.getNode(
                matchSeqNums[j ^ 1]);
            //compute global transformation from link piece
            Matrix pieceToworld = newNode.getPieceToWorldTransform();

            // Chains poses: with the partner at the identity and j = 0, the new piece's pose is
            // T_ab itself.
            Matrix newpieceToworld = Matrix.multiply(pieceToworld, T_ab); //compute transformation
            //update links to node
            newNode.setNeighbor(matchKeys[j ^ 1], matchKeys[j]);
            newNode.setNeighborLength(matchKeys[j ^ 1],
                                      matches[i].breakLength);
            newNode.setDistance(matchKeys[j ^ 1], matchCost);

            //add another node
            newNode = new PotSherdGraphNode(matchSeqNums[j]);
            newNode.setPieceToWorldTransform( newpieceToworld );
            newNode.setNeighbor(matchKeys[j], matchKeys[j ^ 1]);
            newNode.setNeighborLength(matchKeys[j], matches[i].breakLength);
            newNode.setDistance(matchKeys[j], matchCost);
            pieceGraph.addNode(newNode);
          }
        }
      }
    }
    while (pieceGraph.size() != matches.length + 1);

    if (optVerbose) {
      System.out.println(pieceGraph);
    }
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    System.out.println("pieceGraph = " + pieceGraph);
  }

  /**
   * construct the distributions for this configuration
   *  
   */
  public void constructPieceDistributions() {

    // Gives every node a model in two passes. The first builds the node's own break-segment
    // Gaussians, one per connected piecelet, from world-space point clouds with identity
    // covariances, plus its axis Gaussians from the piece's line distribution moved into world
    // coordinates. The second pass, which needs every node's first-pass model, attaches each
    // neighbor's matching break segment and all other nodes' axis distributions as the extrinsic
    // models.
    boolean optVerbose = false;

    ArrayList intrinsicBreakParametersMLE_init = new ArrayList();
    Point3d intrinsicAxisLocationMLE_init = null;
    Vector3d intrinsicAxisDirectionMLE_init = null;

    //store distributions from all connected surfaces
    ArrayList intrinsicBreakSegmentParameters = new ArrayList();
    ArrayList intrinsicBreakSegmentCovariances = new ArrayList();

    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);

    //establish mean of each node
    for (int i = 0; i < nodes.length; ++i) {
      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
      Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
          pieceToworld); //assumes that pieces are starting location centered at origin

      //find the pieces adjacent to node
      int[] pieceletOrigins = nodes[i].getConnections();
      int[] pieceletLengths = nodes[i].getNeighborsLengths();

      // For each connected piecelet, samples as many break points as the neighbor length recorded
      // when the graph was built; the point cloud is generated twice, once for the model
      // parameters and once for the MLE starting values.
      for (int j = 0; j < pieceletOrigins.length; ++j) {
        Piecelet breakSegmentB = ( (Piecelet)PuzzleSolver.
                                  getPuzzleFragmentPart(pieceletOrigins[j]));

        Point3d[] originPoints = breakSegmentB.getBreakSegmentPoints( pieceletLengths[j] );
        Vector3f[] originNorms = breakSegmentB.getBreakSegmentNormals( pieceletLengths[j] );

        Point3d[] originSegment_pts_w_normals = SherdPuzzleSolver.generatePointCloudfromCurveData(
            originPoints, originNorms);
        Point3d[] initialSegment_MLE = SherdPuzzleSolver.generatePointCloudfromCurveData(
            originPoints, originNorms);
        
        Matrix[] originSegment_Covariances = new Matrix[originSegment_pts_w_normals.length];
        if(optVerbose){
          System.out.println("pieceToworld = ["+pieceToworld+"]");
          System.out.println("originTransform = ["+originTransform+"]");
        }
        //initialize the mean values
        for (int k = 0; k < originSegment_pts_w_normals.length; ++k) {
          originTransform.transform(originSegment_pts_w_normals[k]);
          // Each sample gets its own 3x3 identity covariance, giving every point equal weight when
          // break curves are fused.
          originSegment_Covariances[k] = Matrix.Identity(3);
          originTransform.transform(initialSegment_MLE[k]);
        }
        //store segment actual values
        intrinsicBreakSegmentParameters.add(originSegment_pts_w_normals);
        intrinsicBreakSegmentCovariances.add(originSegment_Covariances);
        //store mle data
        intrinsicBreakParametersMLE_init.add(initialSegment_MLE);
      }

      /* start initialization of intrinsic axis model */
      Matrix pieceToWorldRotation = new Matrix(3, 3);
      // Upper-left 3x3 of the pose, its rotation part, used to rotate the axis covariance.
      for (int l = 0; l < 3; ++l) {
        for (int m = 0; m < 3; ++m) {
          pieceToWorldRotation.data[l][m] = pieceToworld.data[l][m];
        }
      }
      // Works on a GaussianDistribution built from the piece's line distribution; its mean is a
      // LineParameters whose axis location and direction are moved into world coordinates.
      GaussianDistribution lineDistributionXformed = new GaussianDistribution(
          ( (PotSherd)PuzzleSolver.getPuzzleFragment(nodes[i].getIndex())).
          lineDistribution);

      LineParameters meanVal = (LineParameters)lineDistributionXformed.getMean();
      originTransform.transform(meanVal.axisLocation);
      originTransform.transform(meanVal.axisDirection);
      
      // The 6x6 covariance splits into the location block, rows and columns 0 to 2, and the
      // direction block, 3 to 5; each block C becomes Rᵀ·C·R with R the pose rotation and is
      // written back in place.
      Matrix cov = lineDistributionXformed.getCovariance();
      Matrix covLocation = new Matrix(3, 3);
      Matrix covDirection = new Matrix(3, 3);
      for (int l = 0; l < 3; ++l) {
        for (int m = 0; m < 3; ++m) {
          covLocation.data[l][m] = cov.data[l][m];
        }
      }

      for (int l = 3; l < 6; ++l) {
        for (int m = 3; m < 6; ++m) {
          covDirection.data[l - 3][m - 3] = cov.data[l][m];
        }
      }

      //transform axis covariance
      covLocation = Matrix.multiply(Matrix.multiply(pieceToWorldRotation.
          transpose(), covLocation), pieceToWorldRotation);
      covDirection = Matrix.multiply(Matrix.multiply(pieceToWorldRotation.
          transpose(), covDirection), pieceToWorldRotation);

      //set covariance;
      for (int l = 0; l < 3; ++l) {
        for (int m = 0; m < 3; ++m) {
          cov.data[l][m] = covLocation.data[l][m];
        }
      }

      for (int l = 3; l < 6; ++l) {
        for (int m = 3; m < 6; ++m) {
          cov.data[l][m] = covDirection.data[l - 3][m - 3];
        }
      }

      intrinsicAxisLocationMLE_init = new Point3d(meanVal.axisLocation);
      intrinsicAxisDirectionMLE_init = new Vector3d(meanVal.axisDirection);
      
      // The model receives these identity-based axis covariances, scaled by fragment index in the
      // switch below.
      Matrix axisLocationCovariance = Matrix.Identity(3);  
      Matrix axisDirectionCovariance = Matrix.Identity(3);

      // Each listed index from 1 to 13 keeps a unit location covariance and gets a direction
      // covariance of 0.001 times the identity; any other index keeps both at the identity.
      switch (nodes[i].getIndex()) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 8:
      case 10:
        axisLocationCovariance.scale(1);
        axisDirectionCovariance.scale(0.001);
        break;

      case 5:
      case 7:
      case 9:
      case 11:
      case 12:
      case 13:
        axisLocationCovariance.scale(1);
        axisDirectionCovariance.scale(0.001);
        break;

      default:
        break;
      }

      PieceDistribution intrinsicDistribution = new PieceDistribution(
          intrinsicBreakSegmentCovariances,
          axisLocationCovariance,
          axisDirectionCovariance, intrinsicBreakSegmentParameters,
          meanVal.axisLocation,
          meanVal.axisDirection,
          pieceletOrigins);

      //create the MLE model for the intrinsic model
      PieceParameters pieceMLE_init = new PieceParameters(
          intrinsicBreakParametersMLE_init,
          intrinsicAxisLocationMLE_init,
          intrinsicAxisDirectionMLE_init);

      nodes[i].pieceModel = intrinsicDistribution;
      // The MLE starting point holds the world-space break clouds and the transformed axis mean,
      // so fusion and the first computeCost start from unfused values.
      nodes[i].pieceModel.mean = pieceMLE_init;
      // Cleared so that the next node's model starts without this node's segments.
      intrinsicBreakSegmentParameters.clear();
      intrinsicBreakSegmentCovariances.clear();
    }

    //now store statistics of other nodes' pieces with respect to node model
    for (int i = 0; i < nodes.length; ++i) {

      //assemble extrinsic surface fragments
      int[] pieceletDestinations = nodes[i].getNeighbors();
      // Each neighbor key decodes to the sequence number of the piece that owns it, and that
      // piece's own break Gaussians for the key become this node's extrinsic entry.
      // computeBreakCurveMLE pairs entry k here with intrinsic entry k, so getNeighbors must list
      // keys in the same order as getConnections.
      for (int j = 0; j < pieceletDestinations.length; ++j) {
        int[] seqNo_VertexNo_SegmentNo = Piecelet.decodeKey(
            pieceletDestinations[j]);
        int sequenceNumber = seqNo_VertexNo_SegmentNo[0];
        PotSherdGraphNode connectedNode = ( (PotSherdGraphNode)
                                           pieceGraph.getNode(
            sequenceNumber));
        GaussianDistribution[] connectedBreakSegment = connectedNode.
            pieceModel.
            findIntrinsicBreakSegment(
            pieceletDestinations[j]);
        if (nodes[i].pieceModel.extrinsicbreakDistributions == null)
          nodes[i].pieceModel.extrinsicbreakDistributions = new ArrayList();
        nodes[i].pieceModel.extrinsicbreakDistributions.
            add(connectedBreakSegment);
      }
      //store other keys
      nodes[i].pieceModel.extrinsicbreakDistributionKeys = pieceletDestinations;
      //initialize axis arrays
      nodes[i].pieceModel.extrinsicaxisLocationDistributions = new
          GaussianDistribution[nodes.length - 1];
      nodes[i].pieceModel.extrinsicaxisDirectionDistributions = new
          GaussianDistribution[nodes.length - 1];
      // The extrinsic axis arrays hold the other N-1 nodes' intrinsic axis distributions in node
      // order; they are the same objects, so in-place changes to a neighbor's axis model are
      // shared.
      int extrinsicIndex = 0;
      //store all other axis models
      for (int j = 0; j < nodes.length; ++j) {
        if (j != i) //own axis model is not extrinsic
        {
          nodes[i].pieceModel.extrinsicaxisLocationDistributions[
              extrinsicIndex] = nodes[j].pieceModel.
                                intrinsicaxisLocationDistribution;
          nodes[i].pieceModel.extrinsicaxisDirectionDistributions[
              extrinsicIndex] = nodes[j].pieceModel.
                                intrinsicaxisDirectionDistribution;
          ++extrinsicIndex;
        }
      }
    }
  }
  /**
   * compute parameter distributions from the piecelet cloud of nodes
   * 
   * @param node the node to use for MLE, or null to compute it for all nodes
   */
  public void computeMLE(PotSherdGraphNode node) {

    // With null every node gets break and axis fusion; with a node only that node's mean is
    // updated, though computeAxisMLE still fuses the axes of all nodes.
    if(node==null){
      PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
  
      for(int i=0; i < nodes.length; ++i){
        computeBreakCurveMLE(nodes[i]);
        computeAxisMLE(nodes[i]);
      }
    }
    else{
      computeBreakCurveMLE(node);
      computeAxisMLE(node);
    }

  }

  /**
   * Fuses each break sample with its counterpart from the neighboring piece: x = (P1 + P2)^-1 (P1
   * x1 + P2 x2), with P the inverse covariances. In one dimension, x1 = 0 with P1 = 1 and x2 = 2
   * with P2 = 3 give (0 + 6) / 4 = 1.5. Intrinsic and extrinsic lists must match in count and in
   * samples per break; the result replaces the mean's break parameters with one Point3d array per
   * break.
   */
  public void computeBreakCurveMLE( PotSherdGraphNode node )
  {
    boolean optVerbose = false;
    GaussianDistribution[] intrinsicbreak;
    GaussianDistribution[] extrinsicbreak;
    Tuple3dParameters breakPt;
    Point3d[] breakPtsMLE;
    int i;
    Matrix covSum;
    Matrix[] breakParameters;
    Matrix[] breakParametersMLE;
    Matrix[] breakCovariances;
    ArrayList breakSegmentMLE = new ArrayList();

      for (int k = 0; k < node.pieceModel.intrinsicbreakDistributions.size();
           ++k) {
        intrinsicbreak = (GaussianDistribution[]) node.pieceModel.
         intrinsicbreakDistributions.get(k);
        extrinsicbreak = ( (GaussianDistribution[]) node.pieceModel.
         extrinsicbreakDistributions.get(k)); //for break k
        breakParametersMLE = new Matrix[intrinsicbreak.length];
        breakPtsMLE = new Point3d[intrinsicbreak.length];
        breakCovariances = new Matrix[2];
        breakParameters = new Matrix[2];

        //fuse points according to the MLE formula
        for (i = 0; i < intrinsicbreak.length; ++i) {
          breakPt = ( (Tuple3dParameters) (intrinsicbreak[i].getMean()));
          breakParameters[0] = breakPt.convertParameterVectorToMatrix();

          breakPt = ((Tuple3dParameters) (extrinsicbreak[i].getMean()));
          breakParameters[1] = breakPt.convertParameterVectorToMatrix();

          breakCovariances[0] = intrinsicbreak[i].inverse_covariance;
          breakCovariances[1] = extrinsicbreak[i].inverse_covariance;
          covSum = new Matrix(3, 3);
          breakParametersMLE[i] = new Matrix(3, 1);
          covSum.clear();
          breakParametersMLE[i].clear();

          for (int j = 0; j < breakCovariances.length; ++j) {
            covSum = Matrix.add(covSum, breakCovariances[j]);
          }
          // The inverted precision sum normalizes the weights so that the matrices multiplying the
          // two samples add up to the identity.
          covSum = covSum.invert();

          for (int j = 0; j < breakParameters.length; ++j) {
            if (optVerbose) {
              System.out.println("breakpt[" + i + "][" + j + "] = [" +
                                 breakParameters[j] + "]");
            }
            breakParametersMLE[i] = Matrix.add(breakParametersMLE[i],
                Matrix.multiply(Matrix.multiply(covSum, breakCovariances[j]),
            breakParameters[j]));

          }

          if (optVerbose) {
            System.out.println("breakptMLE[" + i + "] = [" +
                               breakParametersMLE[i] + "]");
          }

          breakPtsMLE[i] = new Point3d(breakParametersMLE[i].data[0][0],
              breakParametersMLE[i].data[1][0], breakParametersMLE[i].data[2][0]);

        }

        breakSegmentMLE.add(breakPtsMLE);
      }
      node.pieceModel.mean.intrinsicbreakParameters = breakSegmentMLE;
  }
  
  /**
   * Fuses the axis location and direction of every node by the same precision weighting, whatever
   * node is passed; the argument only decides whose mean receives the result, all nodes when null.
   */
  public void computeAxisMLE( PotSherdGraphNode node )
  {
    boolean optVerbose = false;
    int i;
    Matrix[] axisLocations = new Matrix[pieceGraph.size()];
    Matrix[] axisLocationCovariances = new Matrix[pieceGraph.size()];
    Matrix[] axisDirections = new Matrix[pieceGraph.size()];
    Matrix[] axisDirectionCovariances = new Matrix[pieceGraph.size()];

    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
      //fuse axis points according to the MLE formula
      for (i = 0; i < nodes.length; ++i) {
        Tuple3dParameters axisLoc = ((Tuple3dParameters)
                                     (nodes[i].pieceModel.intrinsicaxisLocationDistribution.getMean()));
        axisLocations[i] = axisLoc.convertParameterVectorToMatrix();
        axisLocationCovariances[i] = nodes[i].pieceModel.
            intrinsicaxisLocationDistribution.inverse_covariance;

        Tuple3dParameters axisDir = ((Tuple3dParameters)
               (nodes[i].pieceModel.intrinsicaxisDirectionDistribution.getMean()));
        axisDirections[i] = axisDir.convertParameterVectorToMatrix();

        axisDirectionCovariances[i] = nodes[i].pieceModel.
            intrinsicaxisDirectionDistribution.inverse_covariance;
      }


      Matrix covLocationSum = new Matrix(3, 3);
      Matrix locationMLE = new Matrix(3, 1);
      covLocationSum.clear();
      locationMLE.clear();

      for (int k = 0; k < axisLocations.length; ++k) {
        covLocationSum= Matrix.add(covLocationSum, axisLocationCovariances[k]);
      }
      covLocationSum = covLocationSum.invert();
      for (int k = 0; k < axisLocations.length; ++k) {
        if (optVerbose) {
          System.out.println("location = [" + axisLocations[k] + "]");
        }
        locationMLE= Matrix.add(locationMLE,Matrix.multiply(Matrix.multiply(covLocationSum,
            axisLocationCovariances[k]), axisLocations[k]));
      }
      if (optVerbose)
        System.out.println("locationMLE = [" + locationMLE +
                           "]");
      //determine axis direction here!

      Matrix covDirectionSum = new Matrix(3, 3);
      Matrix directionMLE = new Matrix(3, 1);
      covDirectionSum.clear();
      directionMLE.clear();

      for (int k = 0; k < axisDirections.length; ++k) {
        covDirectionSum=Matrix.add(covDirectionSum, axisDirectionCovariances[k]);
      }
      covDirectionSum = covDirectionSum.invert();
      
      //ensure all axis directions point in the same direction
      for (int k = 0; k < axisDirections.length; ++k) {
        // The 1x1 product is the dot product with node 0's direction. Without the flip, directions
        // d and -d with equal precision would fuse to the zero vector, which normalize cannot turn
        // back into a direction.
        if (Matrix.multiply(axisDirections[0].
                       transpose(), axisDirections[k]).
            data[0][0] < 0)
          axisDirections[k]= axisDirections[k].scale( -1);
      }
      
      for (int k = 0; k < axisDirections.length; ++k) {
        if (optVerbose) {
          System.out.println("direction = [" + axisDirections[k] + "]");
        }
        directionMLE= Matrix.add(directionMLE,Matrix.multiply(Matrix.multiply(covDirectionSum,
            axisDirectionCovariances[k]), axisDirections[k]));
      }

      if (optVerbose)
        System.out.println("directionMLE = [" + directionMLE +
                           "]");
      //update axis with MLE representations
      Point3d axisLocationMLE = new Point3d(locationMLE.data[0][0],
                                            locationMLE.data[1][0],
                                            locationMLE.data[2][0]);
      Vector3d axisDirectionMLE = new Vector3d(directionMLE.data[0][0],
                                               directionMLE.data[1][0],
                                               directionMLE.data[2][0]);
      // Only the direction is normalized; the location keeps its fused value.
      axisDirectionMLE.normalize();

      if(node==null){
        for (i = 0; i < nodes.length; ++i) {
          nodes[i].pieceModel.mean.intrinsicaxisLocation = new Point3d(axisLocationMLE);
          nodes[i].pieceModel.mean.intrinsicaxisDirection = new Vector3d(axisDirectionMLE);
        }

      }
      else{
        node.pieceModel.mean.intrinsicaxisLocation = new Point3d(axisLocationMLE);
        node.pieceModel.mean.intrinsicaxisDirection = new Vector3d(axisDirectionMLE);
      }

      
  }


  /**
   * Measures how much placed pieces overlap in two 2D views around the static piece's axis. Each
   * boundary polygon is moved to world coordinates and expressed in that axis's frame; the
   * cross-section view uses the two components across the axis, and the unrolled view plots a
   * scaled angle against height. Per-piece fractions go into the maps when they are non-null, and
   * the return value weights the largest fraction of each view.
   */
  public double computeSurfaceOverlap(Map rtheta_Overlap, Map ztheta_Overlap, boolean showOverlap) {
    boolean optVerbose = false;
    // Angles are multiplied by 10 in the unrolled view, so one full turn spans 20π horizontally.
    double angleScale = 10;
    
    ArrayList piece3DBoundaries = new ArrayList();
    ArrayList pieceRThetaBoundaries = new ArrayList();
    ArrayList pieceZThetaBoundaries = new ArrayList();
    
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    int staticPiece=findStaticPuzzlePiece();
    if (showOverlap) {
      surfaceRThetaCurves.clear();
      surfaceZThetaCurves.clear();
    }
  //create the axis endpoints
    Matrix originM = nodes[staticPiece].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
    Matrix globalAxisDir = nodes[staticPiece].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
    Point3d origin=new Point3d(originM.data[0][0],originM.data[1][0],originM.data[2][0]);
    Vector3d axisZ=new Vector3d(globalAxisDir.data[0][0],globalAxisDir.data[1][0],globalAxisDir.data[2][0]);
    //iterate through nodes to establish piece polygons in the static piece's coordinate frame
    for(int i=0; i< nodes.length; i++){
      PotSherd piece = ((PotSherd)PuzzleSolver.getPuzzleFragment(
                             nodes[i].getIndex()));
      
      //Obtain piece transformation matrix
      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

      Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
          pieceToworld); //assumes that pieces are starting location centered at origin

      Point3d[] vertices = null;
      vertices = piece.getPolygonalBoundaryApproximation();

      Point3d[] cylindricalPts = new Point3d[vertices.length];
      Point2d[] projectedPts_RTheta = new Point2d[vertices.length];
      Point2d[] projectedPts_ZTheta = new Point2d[vertices.length];
      Point2d[] projectedPts_ZThetaReflected = null;
      double[] vertexAngle = new double[vertices.length];
      // Each boundary vertex is moved into world coordinates in place and then into the static
      // axis frame; its first two components form the cross-section point.
      for (int j = 0; j < vertices.length; ++j) {
        //transform vertex into world coordinate frame
        originTransform.transform(vertices[j]);

        //transform vertex into cylindrical coordinates around the static piece's axis
        cylindricalPts[j] = computeCylindricalCoordinates(origin,axisZ,vertices[j]);

        //project cylindrical point onto the (R,Theta) plane
        projectedPts_RTheta[j] = new Point2d(cylindricalPts[j].x,
                                             cylindricalPts[j].y);
      }

      double theta;
      Point2d xyPoint;
      
      double foldAngle=0.0;
      int nextIndex=0;
      double reflectPolygon=0.0;
      // A polygon that encloses the axis in the cross-section gets no angle unwrapping; its angles
      // stay in the atan2 range.
      boolean containsOrigin = false;
      Point2d intercept;
      Vector2d vecAB;
      Vector2d vecAC;
      double minTheta=Double.MAX_VALUE;
      double maxTheta=Double.MIN_VALUE;
      
      //check if origin is on the interior of piece boundary
      if(polygonContains(projectedPts_RTheta,new Point2d(0,0)))
        containsOrigin = true;
      //convert (R,Theta) -> (Z,Theta), unwrapping the angle where the boundary crosses the negative x axis
      for (int j = 0; j < vertices.length; ++j) {
        if(j < vertices.length - 1)
          nextIndex = j+1;
        else nextIndex = 0;
        
        // atan2 returns angles in (-π, π], so a boundary crossing the negative x axis jumps by
        // about 2π without the fold correction.
        theta = Math.atan2(projectedPts_RTheta[j].y,projectedPts_RTheta[j].x);

        //compute the intersection of line defined by point a->b (vertices[j] -> vertices[nextIndex]) and point cd (0,0)->(-1,0)
        xyPoint = new Point2d(0.0, 0.0);
        // Intersects the edge from vertex j to the next with the x axis line; the on-edge test
        // below accepts the intercept only when it lies from vertex j toward the next vertex and
        // no farther than it.
        intercept = computeLineLineIntersection(
                            projectedPts_RTheta[j], projectedPts_RTheta[
                            nextIndex],
                            xyPoint, new Point2d(xyPoint.x - 1, xyPoint.y));
        vecAB = new Vector2d(projectedPts_RTheta[j]);
        vecAB.sub(projectedPts_RTheta[nextIndex]);

        vecAC = new Vector2d(projectedPts_RTheta[j]);
        vecAC.sub(intercept);

        if (optVerbose && showOverlap) {

          System.out.println("theta = " + theta);
          System.out.println("foldAngle = " + foldAngle);
          System.out.println("ptA = " + projectedPts_RTheta[j]  + " ptB = " +
                             projectedPts_RTheta[nextIndex] + " ptC = " + xyPoint + " ptD = " + new Point2d(xyPoint.x - 1, xyPoint.y));
          System.out.println("intercept = "+intercept);
          System.out.println("vecAC_vecAB_angle = "+vecAC.angle(vecAB));
          System.out.println("lengthAB = "+vecAB.length()+ " lengthAC = " + vecAC.length());
        }
        // The fold accumulated from earlier edges is applied to this vertex before its own edge is
        // checked, so a crossing shifts the vertices after it. Example: a vertex at θ = 3.1
        // followed by one below the axis at θ = -3.1 adds 2π, placing the second at about 3.18.
        projectedPts_ZTheta[j] = new Point2d(angleScale*(theta + foldAngle),cylindricalPts[j].z);
        
        if (projectedPts_ZTheta[j].x < minTheta)
          minTheta = projectedPts_ZTheta[j].x;
        if (projectedPts_ZTheta[j].x > maxTheta)
          maxTheta = projectedPts_ZTheta[j].x;
        
        //check if the edge crosses the negative x axis
        if (intercept.x <= xyPoint.x) {
          // A crossing counts only on the non-positive x half: moving to y < 0 adds a turn and
          // moving to y > 0 removes one.
          if (vecAC.angle(vecAB) < 1e-7 && vecAC.length() <=
              vecAB.length()) {
            if(projectedPts_RTheta[nextIndex].y < 0 && !containsOrigin){
              foldAngle+=2*Math.PI;
            }
            else if(projectedPts_RTheta[nextIndex].y > 0 && !containsOrigin){
              foldAngle-=2*Math.PI;
            }
          }
        }
      }
      
      // If unwrapping pushed the polygon past ±10π, a copy shifted by one full scaled turn, 20π,
      // is made so that overlap across that seam is still seen; when both ends overflow, the
      // downward shift, set second, wins.
      if (minTheta < -angleScale*Math.PI){
        reflectPolygon = 2*angleScale*Math.PI;
      }
      if (maxTheta > angleScale*Math.PI){
        reflectPolygon = -2*angleScale*Math.PI;
      }
      
      if(reflectPolygon != 0.0){
        projectedPts_ZThetaReflected = new Point2d[vertices.length];
        for (int j = 0; j < vertices.length; ++j) {
          projectedPts_ZThetaReflected[j] = new Point2d(projectedPts_ZTheta[j].x,projectedPts_ZTheta[j].y);
          projectedPts_ZThetaReflected[j].x += reflectPolygon;
        }
      }
      
      piece3DBoundaries.add(cylindricalPts);
      
      if (showOverlap) {
        Curve2D newRThetaCurve = new Curve2D();
        newRThetaCurve.setPoints(projectedPts_RTheta);
        newRThetaCurve.setPolygon(true);
        surfaceRThetaCurves.addCurve2D("Piece " + piece.getSequenceNumber() + " (R,Theta)", newRThetaCurve);
        
        Curve2D newZThetaCurve = new Curve2D();
        newZThetaCurve.setPoints(projectedPts_ZTheta);
        newZThetaCurve.setPolygon(true);
        surfaceZThetaCurves.addCurve2D("Piece " + piece.getSequenceNumber() + " (Z,Theta)", newZThetaCurve);
        if(reflectPolygon !=0.0){
        Curve2D newZThetaCurveReflected = new Curve2D();
        newZThetaCurveReflected.setPoints(projectedPts_ZThetaReflected);
        newZThetaCurveReflected.setPolygon(true);
        surfaceZThetaCurves.addCurve2D("Piece " + piece.getSequenceNumber() + " (Z,Theta) reflected", newZThetaCurveReflected);
        }
      }
      
      pieceRThetaBoundaries.add(projectedPts_RTheta);
      pieceZThetaBoundaries.add(projectedPts_ZTheta);
      // Each piece adds two entries to the unrolled list, its polygon and its shifted copy or
      // null, so piece i sits at indices 2i and 2i+1; computePolygonOverlap skips nulls and gives
      // them 0.
      pieceZThetaBoundaries.add(projectedPts_ZThetaReflected);
    }

    double[] overlapRTheta = computePolygonOverlap(pieceRThetaBoundaries,surfaceRThetaCurves, showOverlap);
    double[] overlapZTheta = computePolygonOverlap(pieceZThetaBoundaries,surfaceZThetaCurves, showOverlap);
    double maxRTheta_Overlap = Double.MIN_VALUE;
    double maxZTheta_Overlap = Double.MIN_VALUE;
    // The cross-section list has one entry per node, so index i matches nodes[i].
    for(int i=0;i<nodes.length;i++){
      if (rtheta_Overlap != null)
        rtheta_Overlap.put(new Integer(nodes[i].getSequenceNumber()),new Double(overlapRTheta[i])); 
      if (overlapRTheta[i] > maxRTheta_Overlap)
          maxRTheta_Overlap = overlapRTheta[i];  
    }
    
    double overlapZThetaCombined;
    
    //each piece has a (Z,Theta) polygon followed by its reflected copy
    for(int i=0;i<nodes.length*2;i+=2){
      // A piece's unrolled overlap is the sum for its polygon and its shifted copy.
      overlapZThetaCombined = overlapZTheta[i] + overlapZTheta[i+1];
      if (overlapZThetaCombined > maxZTheta_Overlap)
          maxZTheta_Overlap = overlapZThetaCombined;
      if (ztheta_Overlap != null)
        ztheta_Overlap.put(new Integer(nodes[i/2].getSequenceNumber()),new Double(overlapZThetaCombined));
    }
    if (showOverlap){
      System.out.println("(R,Theta) overlap = "+ maxRTheta_Overlap);
      System.out.println("(Z,Theta) overlap = "+ maxZTheta_Overlap);
    }
    // Weighted sum of the largest overlap in each view, e.g. weights 1 and 1 with maxima 0.1 and
    // 0.2 give 0.3; computeCost stores it as avgOverlap.
    double totalOverlap=SherdPuzzleSolver.rthetaOverlapWeight* maxRTheta_Overlap + SherdPuzzleSolver.zthetaOverlapWeight* maxZTheta_Overlap;
    return totalOverlap;
  }

  /**
   * Gets the bounds for a set of polygons
   * @param polygonList ArrayList A list of Point2ds representing the polygons
   * @param topLeftPt Point2d The top left of the bounding rectangle
   * @param bottomRightPt Point2d The bottom right of the bounding rectangle
   */
  public static void getPolygonListBounds(ArrayList polygonList, Point2d topLeftPt, Point2d bottomRightPt){
    // Seeds the bounds with opposite extremes so the first vertex replaces them; y grows upward,
    // so topLeft holds the largest y and bottomRight the smallest. Null entries are skipped.
    topLeftPt.x =Integer.MAX_VALUE;
    topLeftPt.y=Integer.MIN_VALUE;
    bottomRightPt.x =Integer.MIN_VALUE;
    bottomRightPt.y=Integer.MAX_VALUE;
    for(int index = 0; index < polygonList.size(); index++){
      Point2d[] testPolygon = (Point2d[])polygonList.get( index );
      if( testPolygon != null )
      {
        getPolygonBounds(testPolygon, topLeftPt, bottomRightPt);
      }
    }
  }
  
  /**
   * Computes a bounding rectangle around a polygon
   * @param vertices Point2d[] Vertices of polygon
   * @param topLeftPt Point2d The top left of the bounding rectangle
   * @param bottomRightPt Point2d The bottom right of the bounding rectangle
   */

  public static void getPolygonBounds(Point2d[] vertices, Point2d topLeftPt, Point2d bottomRightPt){
    // Only widens the bounds passed in, so the caller must initialize them, as
    // getPolygonListBounds does.
    for(int i = 0; i < vertices.length; i++){
      if ( vertices[i].x < topLeftPt.x )
        topLeftPt.x = vertices[i].x;
      if ( vertices[i].y > topLeftPt.y )
        topLeftPt.y = vertices[i].y;
      if ( vertices[i].x > bottomRightPt.x)
        bottomRightPt.x = vertices[i].x;
      if ( vertices[i].y < bottomRightPt.y)
        bottomRightPt.y = vertices[i].y;
    }
  }
  /**
   * Computes the overlap for a list of polygons.
   * @param polygonList an ArrayList of Point2ds listing the vertices of each polygon
   * @param plotter Fit2dApplet the plotter to plot on
   * @param plotOn boolean Indicates if results should be plotted
   * @return double[] Returns the percent overlap of each polygon
   */
  public static double[] computePolygonOverlap(ArrayList polygonList, Fit2DApplet plotter, boolean plotOn) {
    // Estimates each polygon's overlap by point sampling. When no two bounding boxes intersect,
    // every fraction is 0 without sampling. Otherwise a 30 by 30 grid of points is laid inside the
    // combined bounds, and a polygon's fraction is the share of its grid points that another
    // polygon also contains. Example: a polygon holding 40 points, 10 of them also inside another,
    // scores 0.25.
    double[] pieceOverlapPercentages = new double[polygonList.size()];
    Point2d topLeftPt = new Point2d();
    Point2d bottomRightPt = new Point2d();

    ArrayList rects= new ArrayList();
    for(int k = 0; k < polygonList.size(); k++){
      if(polygonList.get(k)!=null){
        Rectangle2D.Double bounds=new java.awt.geom.Rectangle2D.Double(0,0,-1,-1);
        Point2d[] points=(Point2d[])polygonList.get(k);
        for(int i=0; i< points.length;i++){
          bounds.add(points[i].x,points[i].y);
        }
        rects.add(bounds);
      }
    }
    
    //See if any rects intersect, if not, then no need to continue and calculate overlap.
    boolean found = false;
    // Pairwise test over the bounding boxes; one intersecting pair is enough to go on to sampling.
    for (int k=0;k<rects.size();k++){
      for (int l=k+1;l<rects.size();l++){
        Area temp = new Area((Rectangle2D.Double)rects.get(k));
        if (temp.intersects((Rectangle2D.Double)rects.get(l)))
          found = true;
      }
    }
    if (!found){
      for(int k = 0; k < polygonList.size(); k++)
        pieceOverlapPercentages[k] = 0;
      return pieceOverlapPercentages;
    }
    
    topLeftPt = new Point2d();
    bottomRightPt = new Point2d();
    getPolygonListBounds(polygonList, topLeftPt, bottomRightPt);
    
    Point2d rangeXY = new Point2d( bottomRightPt.x - topLeftPt.x,
                                  topLeftPt.y - bottomRightPt.y);

    //Sets the numerical integration for estimating the surface overlap
    int numY = 30;
    int numX = 30;
    
    // Spacing divides each range into numX + 1 and numY + 1 steps and samples steps 1 to 30, so
    // points never sit on the outer bounds; a width of 31 gives spacing 1 and x offsets 1 to 30.
    Point2d meshSize = new Point2d(rangeXY.x / (numX + 1),
                                   rangeXY.y / (numY + 1));
    // insideList counts how many polygons contain each grid point; insidePieceList marks which
    // ones, with one layer per list entry, null entries included.
    int[][] insideList = new int[numX][numY];
    int[][][] insidePieceList = new int[polygonList.size()][numX][numY];

    //clear cells
    for (int i = 0; i < numX; ++i)
      for (int j = 0; j < numY; ++j)
        insideList[i][j] = 0;

    for (int i = 0; i < numX; ++i)
      for (int j = 0; j < numY; ++j)
        for (int k = 0; k < polygonList.size(); ++k)
          insidePieceList[k][i][j] = 0;

    Point2d[] testPolygon;
    Point2d xyPt;

    Vector xyInteriorValues=new Vector();
    
    //establish occupancy array 
    for (int ptX = 1; ptX <= numX; ++ptX) {
      for (int ptY = 1; ptY <= numY; ++ptY) {
        xyPt = new Point2d(topLeftPt.x + ptX * meshSize.x,
                           topLeftPt.y - ptY * meshSize.y);

        for (int polygonIndex = 0; polygonIndex < polygonList.size();
             ++polygonIndex) {
          testPolygon = (Point2d[])polygonList.get(polygonIndex);
          if (testPolygon != null) {
          //check if point is contained by current polygon
          if (polygonContains(testPolygon, xyPt)) {
            ++insidePieceList[polygonIndex][ptX-1][ptY-1];
            ++insideList[ptX - 1][ptY - 1];
            // A grid point is recorded for the plot only on its first hit, so shared points appear
            // once.
            if(insideList[ptX - 1][ptY - 1]==1)
              xyInteriorValues.add(xyPt);
          }
        }
        }
      }
    }
    
    if(plotOn){
      Curve2D interiorXYPoints=new Curve2D();
      interiorXYPoints.setPoints(xyInteriorValues);
      plotter.addCurve2D("Configuration (interior) ", interiorXYPoints);
    }
    
    //count overlapping areas
    for (int k = 0; k < polygonList.size(); ++k) {
      int pieceArea = 0; //cells in examined piece
      int pieceOverlap = 0; //overlapping cells in examined piece
      for (int i = 0; i < numX; ++i)
        for (int j = 0; j < numY; ++j) {
          if (insidePieceList[k][i][j] > 0) {
            ++pieceArea;
            //only examine for overlap if cell is interior to current piece being examined
            if (insideList[i][j] > 1)
              ++pieceOverlap;
          }
        }
      // A polygon that contains no grid point gets area 1, so its fraction is 0 instead of 0/0.
      if(pieceArea==0)
        pieceArea=1;
      pieceOverlapPercentages[k] = (double)pieceOverlap / (double)pieceArea;
    }

    return pieceOverlapPercentages;
  }

  /**
   * Computes the intersection point of 2 lines. Vertical lines are
   * approximated with a very large slope.
   * @param L1_A Point2d A point on line1 
   * @param L1_B Point2d Another point on line1
   * @param L2_A Point2d A point on line2
   * @param L2_B Point2d Another point on line2
   * @return The intersection point of the two lines. If lines do not intersect, then infinite or NaN values will be returned.
   */
  public static Point2d computeLineLineIntersection(Point2d L1_A,
                                                    Point2d L1_B, Point2d L2_A,
                                                    Point2d L2_B) {

    // Writes each line as m·x - y + c = 0 and solves the pair by Cramer's rule. Example: the line
    // through (0,0) and (2,2), with m = 1 and c = 0, and the line y = 1, with m = 0 and c = 1,
    // give a determinant of -1 and the point (1,1).
    double x1 = L1_A.x, y1 = L1_A.y, x2 = L1_B.x, y2 = L1_B.y,
               x3 = L2_A.x,
        y3 = L2_A.y, x4 = L2_B.x, y4 = L2_B.y;
    Point2d intersectionPt = null;
    intersectionPt = new Point2d();

    double m1, m2; //slopes

    if ( (x1 - x2) != 0)
      m1 = (y1 - y2) / (x1 - x2);
    else
      m1 = 1e20;

    if ( (x4 - x3) != 0)
      m2 = (y4 - y3) / (x4 - x3);
    else
      m2 = 1e20;

    double a1 = m1;
    double a2 = m2;
    double b1 = -1;
    double b2 = -1;
    double c1 = y1 - m1 * x1;
    double c2 = y3 - m2 * x3;
    // With b1 = b2 = -1 the determinant reduces to m2 - m1, so equal slopes divide by zero.
    double det_inv = 1 / (a1 * b2 - a2 * b1);

    //Obtain x and y coordinates of intersection
    intersectionPt.x = (b1 * c2 - b2 * c1) * det_inv;
    intersectionPt.y = (a2 * c1 - a1 * c2) * det_inv;

    return intersectionPt;
  }

  /**
   * Determines if a polygon contains a given xy point
   * @param polygon Point2d[] The boundary of the polygon
   * @param xyPoint Point2d The point to check
   * @return boolean True if the polygon contains the point otherwise returns false.
   */
  public static boolean polygonContains(Point2d[] polygon, Point2d xyPoint){
    //counts crossings of a ray from xyPoint in the +x direction
    boolean optVerbose = false;
    int nextIndex;
    Point2d intercept;
    int numIntersections = 0;
    Vector2d vecAB;
    Vector2d vecAC;
    // Counts edges that the ray meets at or to the right of the point within the edge; an odd
    // count means inside. Example: for the square with corners (0,0) and (2,2) and the point
    // (1,1), the horizontal edges give infinite or NaN intercepts that fail the tests, the left
    // edge meets at x = 0, and only the right edge counts, so the point is inside.
    for (int i = 0; i < polygon.length; ++i) {
      if (i < polygon.length - 1)
        nextIndex = i + 1;
      else
        nextIndex = 0;
      intercept = computeLineLineIntersection(polygon[i],polygon[nextIndex], xyPoint,
                               new Point2d(xyPoint.x + 1, xyPoint.y));

      vecAB = new Vector2d(polygon[i]);
      vecAB.sub(polygon[nextIndex]);

      vecAC = new Vector2d(polygon[i]);
      vecAC.sub(intercept);
      
      if (optVerbose) {
          System.out.println("ptA = " + polygon[i]  + " ptB = " +
                             polygon[nextIndex] + " ptC = " + xyPoint + " ptD = " + new Point2d(xyPoint.x + 1, xyPoint.y));
          System.out.println("intercept = "+intercept);
          System.out.println("angle = "+vecAC.angle(vecAB));
          System.out.println("lengthAB = "+vecAB.length()+ " lengthAC = " + vecAC.length());
        }
      // The intercept must lie from vertex i toward the next vertex, with the two difference
      // vectors within 1e-7 radians of each other, and no farther from vertex i than the next
      // vertex is.
      if (intercept.x >= xyPoint.x) {
        //intercept must lie on the edge segment
        if (vecAC.angle(vecAB) < 1e-7 && vecAC.length() <=
            vecAB.length()) {
          ++numIntersections;
        }
      }
    }
    //determine if numIntersection is odd, then polygon contains point
    if (numIntersections%2 == 1)
      return true;
    else return false;
  }


  /**
   * Fixed reference direction (0,1,0) from which computeCylindricalCoordinates builds its radial
   * axes; the static block normalizes it once when the class loads.
   */
  public static Vector3d randVec = new Vector3d();
  static
  {
    randVec.x = 0;
    randVec.y = 1;
    randVec.z = 0;
    randVec.normalize();
  }

  /**
   * Computes the cylindrical coordinates of a point around an axis.
   * @param origin A point describing the origin of the coordinate system
   * @param zaxis a Vector3d describing the z-axis
   * @param xyzPt a Point3d describing the xyz location on a model
   * @return a Point3d describing the cylindrical coordinates
   */
  public static Point3d computeCylindricalCoordinates(Point3d origin, Vector3d zaxis, Point3d xyzPt){
    // Builds rVec = randVec × zaxis and aVec = rVec × zaxis before either is normalized, and
    // returns the offset from origin dotted with rVec, with aVec and with the unit z axis. The
    // first two are components across the axis, not a radius and an angle, and r2 carries aVec's
    // length. Example: zaxis (0,0,1) gives rVec (1,0,0) and aVec (0,-1,0), so (2,3,5) maps to
    // (2,-3,5). A zaxis parallel to (0,1,0) makes rVec zero and the result NaN.
    double r, r2, z;
  
    Vector3d rVec = new Vector3d();
    rVec.cross(randVec, zaxis);
    Vector3d zVec = new Vector3d(zaxis);
    Vector3d aVec = new Vector3d();
    aVec.cross(rVec, zVec);
    
    rVec.normalize();
    zVec.normalize();
    
    Vector3d originVec = new Vector3d(xyzPt);
    originVec.sub(origin);
    
    z = zVec.dot(originVec);
    zVec.scale(z);
    r = originVec.dot(rVec);
    
    //only used for debugging
    double angle=originVec.angle(rVec);
    
    r2 = originVec.dot(aVec);

    Point3d cylindricalPt = new Point3d(r, r2, z);

    return cylindricalPt;
  }

  
  /**
   * Computes the transformation to align the 2 axes given radial translation if desired
   */

  public static Transform3D alignAxes(Point3d staticPoint, Vector3d staticDir, Point3d transformedPoint, Vector3d transformedDir, boolean radialTranslation){
    // Rotates about transformedDir × staticDir by the angle between them, turning transformedDir
    // onto staticDir, then translates. Without radialTranslation the rotated transformedPoint
    // lands on staticPoint; with it the target is the point of the static line nearest
    // transformedPoint. Example: static axis through the origin along (0,0,1) and transformed
    // point (1,0,5) on a parallel axis give no rotation, target (0,0,5) and translation (-1,0,0).
    Transform3D alignmentTransform = new Transform3D();
    //Compute rotation axis and angle for alignment
    Vector3d axisofrotation = new Vector3d();
    axisofrotation.cross(transformedDir, staticDir);
    double angle = staticDir.angle(transformedDir);
    AxisAngle4d axisRotation = new AxisAngle4d(axisofrotation, angle);

    alignmentTransform.setRotation(axisRotation);

    //the axis directions are aligned, now compute the translation
    Point3d xformPt = new Point3d(transformedPoint)
;
    alignmentTransform.transform(xformPt);
    Vector3d translation = new Vector3d(staticPoint );

    //align provided staticPoints along their provided axis
    if (radialTranslation) {
      //vector from staticpoint to transformedPoint
      Vector3d hypotenuse = new Vector3d(staticPoint );
      hypotenuse.sub(transformedPoint);
      //dot hypotenuse with staticDir
      double length = hypotenuse.dot(staticDir);

      Vector3d closestPt = new Vector3d(staticPoint );
      // staticDir is scaled in place and then normalized, so the caller's vector comes back unit
      // length and reversed when length is negative; in the example above it becomes (0,0,-1), and
      // a zero length leaves it NaN.
      staticDir.scale(length);
      closestPt.sub(staticDir);

      staticDir.normalize();
      translation.set(closestPt);
    }

    translation.sub(xformPt);
    alignmentTransform.setTranslation(translation);

    return alignmentTransform;
  }

  /**
   * sets the current (MLE) cost of this configuration
   */
  public void setCost(double cost) {
    this.cost = cost;
  }

  /**
   * return the number of matches in the configuration
   */
  public int getNumMatches() {
    return matchNodes.size();
  }

  /**
   * return a particular match in the configuration
   * 
   * @param index the index of the match (0-indexed) to retrieve
   * @return null if there does not exist an index'th match
   */
  public PieceMatch getMatch(int index) {
    Iterator stacklist = matchNodes.iterator();
    int elementNum = 0;

    // An index equal to the size passes this check, as does a negative one; both run through the
    // loop without a hit and return null.
    if (index > matchNodes.size()) {
      System.out.println(
          "PieceConfiguration.getMatch(): Requested index outside of possible range!");
      return (PieceMatch)null;
    }

    while (stacklist.hasNext()) {
      PieceMatch curMatch = (PieceMatch)stacklist.next();
      if (elementNum == index) {
        return curMatch;
      }
      ++elementNum;
    }
    return (PieceMatch)null;
  }

  /**
   * add a piece to the configuration
   * 
   * @param match the match to add to the configuration
   */
  public void addPieceMatch(PieceMatch match) {
    matchNodes.add(match);
  }

  /**
   * determine if the query can be incorporated into the base
   * 
   * Will return true if connected piecelets are not repeated and base
   * contains 2 pieces and query contains one
   * 
   * @param query the set of configuration pair matches to append
   * @return true if the entire query can be added to FOUNDATION
   */
  public boolean compatible(PieceConfiguration query) {
    // Collects the base's pieces and piecelet keys, then counts how many of the query's are
    // already present, removing each on first sight so that repeats in the query count once.
    // Accepts only a two-piece base sharing exactly one piece and no piecelet with the query.
    // Example: base (3,5) and query (5,7) on different piecelets give 1 piece and 0 piecelets, so
    // the result is true.
    Set pieceSet = new HashSet();
    Set pieceletSet = new HashSet();

    Iterator stackPointer = matchNodes.iterator();
    PieceMatch curMatch;
    int[] curSequenceNumber;
    int[] curPieceletKeys;
    while (stackPointer.hasNext()) {
      curMatch = (PieceMatch)stackPointer.next();
      curSequenceNumber = curMatch.getSequenceNumbers();
      curPieceletKeys = curMatch.getPieceletKeys();
      for (int j = 0; j < curSequenceNumber.length; ++j) {
        Integer sequenceNum = new Integer(curSequenceNumber[j]);
        pieceSet.add(sequenceNum);
      }
      for (int j = 0; j < curPieceletKeys.length; ++j) {
        Integer pieceletKey = new Integer(curPieceletKeys[j]);
        pieceletSet.add(pieceletKey);
      }
    }
    int numContainedPieces = 0;
    int numContainedPiecelets = 0;
    int foundationSize = pieceSet.size();
    PieceMatch[] matches = (PieceMatch[])query.getMatches();

    for (int i = 0; i < matches.length; i++) {
      curSequenceNumber = matches[i].getSequenceNumbers();
      curPieceletKeys = matches[i].getPieceletKeys();

      for (int j = 0; j < curSequenceNumber.length; ++j) {
        if (pieceSet.contains(new Integer(curSequenceNumber[j]))) {
          ++numContainedPieces;
          pieceSet.remove(new Integer(curSequenceNumber[j]));
        }
      }
      for (int j = 0; j < curPieceletKeys.length; ++j) {
        if (pieceletSet.contains(new Integer(curPieceletKeys[j]))) {
          ++numContainedPiecelets;
          pieceletSet.remove(new Integer(curPieceletKeys[j]));
        }
      }
    }

    if (numContainedPiecelets == 0 && numContainedPieces == 1 &&
        foundationSize == 2) {
      return true;
    }
    else {
      return false;
    }

  }

  /**
   * find the matches that can be [re]built from this base configuration
   * 
   * Will find all matches whose piece pairs are already in the base
   * configuration as well as matches derived from a different orientation
   * of a previously existing match
   * 
   * @param queryMatch get all matches that can be built from the pairs which
   *          constrain the relative orientation already found in the base
   *          configurations
   * @return matches from querymatches which can be composed with this base
   */
  public Set findBuildableMatches(PieceMatch queryMatch) {
    // Returns the empty set when queryMatch is already in the configuration or when every query
    // piece already appears in it. Otherwise collects base matches that share a query piece but
    // join it at a different vertex index, or at the same vertex with a different break index,
    // leaving out matches that also contain the other query piece.
    Set resultMatches = new HashSet();

    //queryMatch already exists in matchNodes
    if (matchNodes.contains(queryMatch)) {
      return resultMatches;
    }

    int[] querySequenceNumber = queryMatch.getSequenceNumbers();
    int[] queryVertexIndices = queryMatch.getVertexIndices();
    int[] queryBreakIndices = queryMatch.getBreakIndices();

    boolean addMatch = true;

    boolean[] containsPiece = new boolean[querySequenceNumber.length];
    for (int i = 0; i < containsPiece.length; ++i) {
      containsPiece[i] = false;
    }
    for (int i = 0; i < querySequenceNumber.length && !containsPiece[i]; ++i) {
      Iterator stackPointer = matchNodes.iterator();
      PieceMatch curMatch;
      int[] curSequenceNumber;
      while (stackPointer.hasNext()) {
        curMatch = (PieceMatch)stackPointer.next();
        curSequenceNumber = curMatch.getSequenceNumbers();

        //sees if current match contains the same piece
        for (int j = 0; j < curSequenceNumber.length; ++j) {
          if (querySequenceNumber[i] == curSequenceNumber[j]) {
            containsPiece[i] = true;
          }
        }
      }
    }
    int kk = 0;
    // Stops at the first query piece not yet present; kk reaches the length only when all are
    // present.
    for (kk = 0; kk < containsPiece.length && containsPiece[kk]; ++kk) {;
    }
    if (kk == containsPiece.length) {
      return resultMatches;
    }

    Iterator stackPointer = matchNodes.iterator();
    PieceMatch curMatch;
    int[] curSequenceNumber;

    while (stackPointer.hasNext()) {
      curMatch = (PieceMatch)stackPointer.next();
      curSequenceNumber = curMatch.getSequenceNumbers();

      for (int i = 0; i < querySequenceNumber.length; ++i) {
        for (int j = 0; j < curSequenceNumber.length; ++j) {

          //sees if current match contains the same piece
          if (curSequenceNumber[j] == querySequenceNumber[i]) {

            int[] curVertexIndices = curMatch.getVertexIndices();

            //sees if current match's vertex matches queries join piecelet
            // vertex
            if (curVertexIndices[j] != queryVertexIndices[i]) {
              //skip matches that also contain the other query piece
              for (int k = 0; k < curSequenceNumber.length; ++k) {
                // i ^ 1 is the other piece of the query pair, which assumes two sequence numbers
                // per match.
                if (curSequenceNumber[k] == querySequenceNumber[i ^ 1]) {
                  addMatch = false;
                }
              }
              if (addMatch)
                resultMatches.add(curMatch);
            }

            else {
              //get the associated segment index

              int[] curBreakIndices = curMatch.getBreakIndices();
              if (curBreakIndices[j] != queryBreakIndices[i]) {

                //skip matches that also contain the other query piece
                for (int k = 0; k < curSequenceNumber.length; ++k) {
                  if (curSequenceNumber[k] == querySequenceNumber[i ^ 1]) {
                    addMatch = false;
                  }
                }
                if (addMatch)
                  resultMatches.add(curMatch);
              }

            }

            // Reset after each shared piece, so one exclusion does not carry over to the next.
            addMatch = true;
          }

        }
      }
    }
    return resultMatches;
  }

  /**
   * print conditional distribution percentages
   * 
   * @return conditional string representation with percentages
   */
  public String printConditionalDistributions() {
    String str = new String("");
    Iterator stacklist = matchNodes.iterator();

    int elementNum = 1;

    while (stacklist.hasNext()) {
      PieceMatch curMatch = (PieceMatch)stacklist.next();
      double newcost = curMatch.getCost();

      str += "Match " + elementNum + " : Cost = " + newcost + " " +
          curMatch.toString() + "\n";
      ++elementNum;
    }
    return str;
  }

  /**
   * finds the piece whose transformation is the identity
   * 
   * @return return the array index of the piece, or -1 if none is found.
   */
  public int findStaticPuzzlePiece() {
    // Looks for a node whose pose equals the identity within 1e-5 per entry; if several do, the
    // last one wins. The result indexes the array from getNodes, the order every caller also uses
    // for its own nodes array.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int i = 0;

    //assumes that one piece is positioned at zero offset
    int staticPieceIndex = -1;
    for (i = 0; i < nodes.length; ++i) {
      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
      Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
          pieceToworld); //assumes that pieces are starting location centered at origin
      if (originTransform.epsilonEquals(new Transform3D(),
                                       .00001))
        staticPieceIndex = i;
    }

    // Fallback: repeats the search with tolerance 1e-3 while printing each pose, prints a
    // diagnostic whether or not that succeeds, and returns the result; a -1 reaching a caller
    // makes its nodes[-1] access throw.
    if (staticPieceIndex == -1) {
      for (i = 0; i < nodes.length; ++i) {
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
            pieceToworld); //assumes that pieces are starting location centered at origin
        System.out.println(pieceToworld);
        if (originTransform.epsilonEquals(new Transform3D(),
                                          1e-3))
          staticPieceIndex = i;
      }

      System.out.println(
          "Could not find static piece! There are " + nodes.length +
          " nodes in this configuration. Exiting immediately.");

      for (i = 0; i < nodes.length; ++i) {
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        System.out.println("nodes[" + i + "].pieceToworld = [" + pieceToworld +
                           "]");
      }
    }
    return staticPieceIndex;
  }

  /**
   * Computes the cost for how well break curves overlap.
   * @param seqNo is the sequenceNumber of the piece to evaluate. The piece must be in the configuration
   * @param includeNormals If they are to be used
   * @return The cost of how well the break curves overlap
   */

  public double getBreakCost(int seqNo, boolean includeNormals) {
    // Mean squared distance between the node's own break samples and its neighbors' matching
    // samples, both in world coordinates and paired row by row by getBreakPoints; rows are counted
    // as in getNumBreakPoints. A node with no neighbor lengths gives 0/0, which is NaN.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int nodeIndex = -1;
    for (int i = 0; i < nodes.length; ++i) {
      if (nodes[i].getSequenceNumber() == seqNo) {
        nodeIndex = i;
        break;
      }
    }
    // A sequence number not in the graph ends the JVM with status 0.
    if (nodeIndex < 0) {
      System.out.println("PieceConfiguration::getBreakPoints() could not find sequence number "+seqNo+" in graph!");
      System.exit(0);
    }

    //count the break points
    int[] pieceletLengths = nodes[nodeIndex].getNeighborsLengths();
    int numbreakpts = 0;
    for (int j = 0; j < pieceletLengths.length; ++j)
      numbreakpts += pieceletLengths[j];
    if (includeNormals)
      numbreakpts *= 2;

    Matrix intrinsicBreakParameters = new Matrix(numbreakpts, 3);
    Matrix extrinsicBreakParameters = new Matrix(numbreakpts, 3);
    
    getBreakPoints(nodes[nodeIndex].getSequenceNumber(), intrinsicBreakParameters, extrinsicBreakParameters, includeNormals);
    Matrix error = Matrix.sub(intrinsicBreakParameters, extrinsicBreakParameters);
    double sumSqError=0.0;
    for(int i=0; i< numbreakpts; i++){
      for(int j=0; j< 3;j++){
        if(includeNormals && i>numbreakpts/2 )
          sumSqError+=error.data[i][j]* error.data[i][j];
        else
          sumSqError+=error.data[i][j]* error.data[i][j];
        
      }
    }
    return sumSqError/numbreakpts;
  }

  /**
   * Stores all the points associated with a piece in the configuration.
   * @param seqNo is the sequenceNumber of the piece to evaluate. The piece must be in the configuration
   * @param intrinsicBreakParameters a matrix that you KNOW must be large enough to hold the intrinsic break parameters.
   * @param extrinsicBreakParameters a matrix that you KNOW must be large enough to hold the extrinsic break parameters.
   * @param normals If they are to be used
   */
  
  public void getBreakPoints(int seqNo,Matrix intrinsicBreakParameters,Matrix extrinsicBreakParameters, boolean normals) {
    // Fills row k of both matrices with matching samples: intrinsic rows come from the node's own
    // piecelets, from getConnections, under its pose; extrinsic rows come from the partner
    // piecelets, from getNeighbors, under their owners' poses. Both sides are sampled at the same
    // neighbor length, so the rows line up. Any exception is printed and leaves the matrices
    // partly filled.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[]) pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    int nodeIndex=-1;
    try{
    for (int i = 0; i < nodes.length; ++i) {
      if (nodes[i].getSequenceNumber() == seqNo) {
        nodeIndex = i;
        break;
      }
    }
    if (nodeIndex < 0) {
      System.out.println(
          "PieceConfiguration::getBreakPoints() could not find sequence number "+seqNo+" in graph!");
      System.exit(0);
    }

    Matrix pieceToworld = nodes[nodeIndex].getPieceToWorldTransform();
    Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
        pieceToworld); //assumes that pieces are starting location centered at
                       // origin

    int[] pieceletOriginKeys = nodes[nodeIndex].getConnections();
    int[] pieceletDestinationKeys = nodes[nodeIndex].getNeighbors();
    int[] pieceletLengths = nodes[nodeIndex].getNeighborsLengths();

    //count the break points
    int numbreakpts = 0;
    for (int j = 0; j < pieceletLengths.length; ++j)
      numbreakpts += pieceletLengths[j];
    
     if(normals)
      numbreakpts*=2;
    
    
    int ptIndex = 0;
    Point3d[] originalPoints = null;
    Vector3f[] originalNorms = null;
    Point3d[] originalSegment_pts_w_normals = null;
    for (int j = 0; j < pieceletOriginKeys.length; ++j) {
      Piecelet intrinsicbreakSegment = ( (Piecelet)
                                        PuzzleSolver.
                                        getPuzzleFragmentPart(
          pieceletOriginKeys[j]));
      originalPoints = intrinsicbreakSegment.getBreakSegmentPoints(pieceletLengths[j]);
      if(normals){
        originalNorms=intrinsicbreakSegment.getBreakSegmentNormals(pieceletLengths[j]);
        originalSegment_pts_w_normals = SherdPuzzleSolver.
          generatePointCloudfromCurveData(originalPoints,originalNorms,1.0);
      }
      else{
        originalSegment_pts_w_normals = originalPoints;
      }
      //transform the points to world
      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        originTransform.transform(originalSegment_pts_w_normals[k]);
      }

      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        intrinsicBreakParameters.data[ptIndex][0] =
            originalSegment_pts_w_normals[k].x;
        intrinsicBreakParameters.data[ptIndex][1] =
            originalSegment_pts_w_normals[k].y;
        intrinsicBreakParameters.data[ptIndex][2] =
            originalSegment_pts_w_normals[k].z;
        ++ptIndex;
      }

    } //get intrinsic breaks
    ptIndex = 0;
    for (int j = 0; j < pieceletDestinationKeys.length; ++j) {
    Transform3D pieceTransform = null;
      Piecelet extrinsicbreakSegment = ( (Piecelet)
                                        PuzzleSolver.
                                        getPuzzleFragmentPart(
          pieceletDestinationKeys[j]));
      originalPoints = extrinsicbreakSegment.getBreakSegmentPoints(pieceletLengths[j]);
      if(normals){
        originalNorms=extrinsicbreakSegment.getBreakSegmentNormals(pieceletLengths[j]);
        originalSegment_pts_w_normals = SherdPuzzleSolver.generatePointCloudfromCurveData(originalPoints,originalNorms,1.0);
      }
      else
        originalSegment_pts_w_normals = originalPoints;

      //find the destination part transformation
      for (int k = 0; k < nodes.length; ++k) {
        // The owner of a partner piecelet is found by sequence number; a missing owner ends the
        // JVM.
        if (nodes[k].getSequenceNumber() == extrinsicbreakSegment.getSequenceNumber()) {
          Matrix thispieceToworld = nodes[k].getPieceToWorldTransform();
          pieceTransform = Java3DUtils.convertMatrixToTransform3D(thispieceToworld);
        }
      }
      if (pieceTransform == null) {
      System.out.println(
          "Could not find sequence number "+extrinsicbreakSegment.getSequenceNumber()+" in graph!");
      System.exit(0);
    }
    else{
      //transform the points to world
      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        pieceTransform.transform(originalSegment_pts_w_normals[k]);
      }
      
      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        extrinsicBreakParameters.data[ptIndex][0] = originalSegment_pts_w_normals[k].x;
        extrinsicBreakParameters.data[ptIndex][1] = originalSegment_pts_w_normals[k].y;
        extrinsicBreakParameters.data[ptIndex][2] =
            originalSegment_pts_w_normals[k].z;
        ++ptIndex;
      }
    }

    } //get extrinsic breaks
  }catch(Exception e){e.printStackTrace();
  }
  }
  
  
/**
 * Returns the number of points representing a part.
 * @param node PotSherdGraphNode The node representing a piece in the configuration
 * @param includeNormals boolean If normals are to be included in the matrix
 * @return the number of points representing a part or 2x the number of points representing a part if includeNormals is turned on
 */

  public int getNumBreakPoints(PotSherdGraphNode node,boolean includeNormals) {
    // Sums the node's neighbor lengths and doubles the sum when normals are included; lengths 10
    // and 6 give 16, or 32 with normals. Callers size the arrays that getBreakPoints fills with
    // this count.
    int[] pieceletLengths = node.getNeighborsLengths();
    
    int numbreakpts = 0;
    for (int j = 0; j < pieceletLengths.length; ++j)
      numbreakpts += pieceletLengths[j];
    if (includeNormals)
      numbreakpts *= 2;

    return numbreakpts;
    
}
  /**
   * Stores all the points associated with a piece in the configuration.
   * @param seqNo is the sequenceNumber of the piece to evaluate. The piece must be in the configuration
   * @param intrinsicBreakParameters an array that you KNOW must be large enough to hold the intrinsic break parameters.
   * @param extrinsicBreakParameters an array that you KNOW must be large enough to hold the extrinsic break parameters.
   * @param normals If they are to be used
   */

  public void getBreakPoints(int seqNo,Point3d[] intrinsicBreakParameters,Point3d[] extrinsicBreakParameters, boolean normals) {
      
    // Same pairing as the Matrix overload, but each slot receives the transformed Point3d object
    // itself rather than a copy of its coordinates.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[]) pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    int nodeIndex=-1;
    try{
    for (int i = 0; i < nodes.length; ++i) {
      if (nodes[i].getSequenceNumber() == seqNo) {
        nodeIndex = i;
        break;
      }
    }
    if (nodeIndex < 0) {
      System.out.println(
          "PieceConfiguration::getBreakPoints() could not find sequence number "+seqNo+" in graph!");
      System.exit(0);
    }

    Matrix pieceToworld = nodes[nodeIndex].getPieceToWorldTransform();
    Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
        pieceToworld); //assumes that pieces are starting location centered at
                       // origin

    int[] pieceletOriginKeys = nodes[nodeIndex].getConnections();
    int[] pieceletDestinationKeys = nodes[nodeIndex].getNeighbors();
    int[] pieceletLengths = nodes[nodeIndex].getNeighborsLengths();

    //count the break points
    int numbreakpts = 0;
    for (int j = 0; j < pieceletLengths.length; ++j)
      numbreakpts += pieceletLengths[j];
    if (normals)
      numbreakpts *= 2;

    int ptIndex = 0;
    Point3d[] originalPoints = null;
    Vector3f[] originalNorms = null;
    Point3d[] originalSegment_pts_w_normals = null;
    for (int j = 0; j < pieceletOriginKeys.length; ++j) {
      Piecelet intrinsicbreakSegment = ( (Piecelet)
                                        PuzzleSolver.
                                        getPuzzleFragmentPart(
          pieceletOriginKeys[j]));
      originalPoints = intrinsicbreakSegment.getBreakSegmentPoints(
          pieceletLengths[j]);
      if (normals) {
        originalNorms = intrinsicbreakSegment.getBreakSegmentNormals(
            pieceletLengths[j]);
        originalSegment_pts_w_normals =
            SherdPuzzleSolver.generatePointCloudfromCurveData(originalPoints,
            originalNorms, 1.0);
      }
      else
        originalSegment_pts_w_normals = originalPoints;

      //transform the points to world
      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        originTransform.transform(originalSegment_pts_w_normals[k]);
      }

      for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
        intrinsicBreakParameters[ptIndex] =
            originalSegment_pts_w_normals[k];
        ++ptIndex;
      }

    } //get intrinsic breaks
    ptIndex = 0;
    for (int j = 0; j < pieceletDestinationKeys.length; ++j) {
      Transform3D pieceTransform=null;
      Piecelet extrinsicbreakSegment = ( (Piecelet)
                                        PuzzleSolver.
                                        getPuzzleFragmentPart(
          pieceletDestinationKeys[j]));
      originalPoints = extrinsicbreakSegment.getBreakSegmentPoints(
          pieceletLengths[j]);
      if (normals) {
        originalNorms = extrinsicbreakSegment.getBreakSegmentNormals(
            pieceletLengths[j]);
        originalSegment_pts_w_normals =
            SherdPuzzleSolver.generatePointCloudfromCurveData(originalPoints,
            originalNorms, 1.0);
      }
      else
        originalSegment_pts_w_normals = originalPoints;

      //find the destination part transformation
      for (int k = 0; k < nodes.length; ++k) {
        if (nodes[k].getSequenceNumber() ==
            extrinsicbreakSegment.getSequenceNumber()) {
          Matrix thispieceToworld = nodes[k].getPieceToWorldTransform();
          pieceTransform = Java3DUtils.convertMatrixToTransform3D(thispieceToworld);
        }
      }
      if (pieceTransform == null) {
        System.out.println(
            "Could not find sequence number " +
            extrinsicbreakSegment.getSequenceNumber() + " in graph!");
        System.exit(0);
      }
      else {
        //transform the points to world
        for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
          pieceTransform.transform(originalSegment_pts_w_normals[k]);
        }

        for (int k = 0; k < originalSegment_pts_w_normals.length; ++k) {
          extrinsicBreakParameters[ptIndex] =
                originalSegment_pts_w_normals[k];
          ++ptIndex;
        }
      }
    }
      
    } 
    
    //get extrinsic breaks
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Set by the registration methods when they finish; while it is true they return at once, and
   * computeCost takes break cost from registered break points instead of the models. mergeGraphs
   * and recomputeMLETransformations clear it to force another pass.
   */
  boolean MLEcomputed=false;
  /**
   * Computes the MLE transformations only if they haven't been done yet.
   * @return true if they weren't computed beforehand
   */
  
  
  public boolean computeMLETransformationValue(){
    // Returns true only when this call ran the registration.
    if(!MLEcomputed){
      computeMLETransformations();
        return true;
    }
    return false;
  }
  
  /**
   * Flags the MLE for rerunning
   */
  public void recomputeMLETransformations(){
    // Clearing the flag first lets the guard at the top of computeMLETransformations pass.
    MLEcomputed = false;
    computeMLETransformations();
  }
  
  /**
   * Computes the Maximum Likelihood Estimate (MLE) of the configuration
   */
  public void computeMLETransformations() {
    
    // Registers every non-static piece in turn against the pieces already settled: at first only
    // the static piece feeds the global profile curve, and each piece joins the fit once it is
    // registered. With nodes [static, A, B], A is fitted to a curve from the static piece alone
    // and B to one from the static piece and A. Surface-to-profile and break terms both get weight
    // 1. The method ends by setting MLEcomputed and recomputing cost.
    boolean optVerbose = false;
    if (MLEcomputed) {
      return;
    }

    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    System.out.println("Minimizing configuration "+this.toString());
    if (optVerbose) {
      System.out.println("Configuration has initial cost of " + cost + ".");
    }
    
    boolean includeNormals = true;
    double profileWeight;
    Matrix T_new;
    Matrix Rdelta;
    Transform3D Rdelta_T3D;
    Matrix newTransform;
    Matrix intrinsicBreakParameters = null;
    Matrix extrinsicBreakParameters = null;

    int staticPieceIndex;
    staticPieceIndex = findStaticPuzzlePiece();

    //start with every piece but the static piece excluded from the global profile curve
    Set nodeExclusionList = new HashSet();
    for (int i = 0; i < nodes.length; ++i) {
      if (i != staticPieceIndex) {
        nodeExclusionList.add(new Integer(nodes[i].getSequenceNumber()));
        System.out.println("excluding node "+nodes[i].getSequenceNumber());
      }
    }

    for (int i = 0; i < nodes.length; ++i) {
          // The loop runs once; iter2 selects the iteration limit from MAXITERS.
          for(int iter2=0; iter2<1;iter2++){
          Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

          Transform3D originTransform = Java3DUtils.
              convertMatrixToTransform3D(pieceToworld);

          if (i != staticPieceIndex) {
            Matrix T_ab=Java3DUtils.convertTransform3DToMatrix(originTransform);
            Matrix zMaxMin= new Matrix(2,1);
            // The z range starts at Double.MIN_VALUE and Double.MAX_VALUE before the fit fills it
            // for the included pieces.
            zMaxMin.data[0][0]=Double.MIN_VALUE;
            zMaxMin.data[1][0]=Double.MAX_VALUE;
            ImplicitPolynomial globalModel=computeProfileCurveForMatching(nodeExclusionList, zMaxMin,staticPieceIndex,false);
            Matrix origin = new Matrix(3,1);
            Matrix globalAxisDir= new Matrix(3,1);
            origin = nodes[staticPieceIndex].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
            globalAxisDir = nodes[staticPieceIndex].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
            // The static axis direction is negated before it is passed to the registration.
            for (int negDim=0;negDim<3;negDim++)
              globalAxisDir.data[negDim][0]*=-1;

            PotSherd piece = ( (PotSherd)PuzzleSolver.
                             getPuzzleFragment(
                             nodes[i].getIndex()));

            // Surface samples and normals are moved into world coordinates before being copied
            // into the matrices the registration reads.
            Point3d[] pts = piece.getSurfacePoints();
            Vector3f[] normals = piece.getSurfaceNormals();

            //transform surface points and normals to world coordinates
            for (int j = 0; j < pts.length; ++j) {
              originTransform.transform(pts[j]);
            }
            for (int j = 0; j < normals.length; ++j) {
              originTransform.transform(normals[j]);
            }
            int skippts=1;
            int numpts=pts.length/skippts;
            Matrix dataPoints = new Matrix(numpts, 3);
            Matrix dataNormals = new Matrix(numpts, 3);
            int j;
            for (j = 0; j < numpts; j+=skippts) {
              dataPoints.data[j][0] = pts[j].x;
              dataPoints.data[j][1] = pts[j].y;
              dataPoints.data[j][2] = pts[j].z;
            }
            for (j = 0; j < numpts; j+=skippts) {
              dataNormals.data[j][0] = normals[j].x;
              dataNormals.data[j][1] = normals[j].y;
              dataNormals.data[j][2] = normals[j].z;
            }

            // The break matrices are sized from the neighbor lengths before getBreakPoints fills
            // them in world coordinates.
            int numbreakpts = getNumBreakPoints(nodes[i],includeNormals);
            intrinsicBreakParameters = new Matrix(numbreakpts, 3);
            extrinsicBreakParameters = new Matrix(numbreakpts, 3);

            getBreakPoints(nodes[i].getSequenceNumber(), intrinsicBreakParameters,
                    extrinsicBreakParameters, includeNormals);

            PointToSurfaceRegistration minProfile = new PointToSurfaceRegistration();
            int[] MAXITERS={SherdPuzzleSolver.maxAlignmentMinimizationIterations,
                             SherdPuzzleSolver.maxAlignmentMinimizationIterations};
            double breakWeight = 1.0; 
            profileWeight = 1.0;

             //fixes piece i to the global profile curve and axis model
             T_new = minProfile.registerConstrainedSherdBreakPointsANDProfileCurve(dataPoints,
                                                                                   dataNormals, intrinsicBreakParameters,
                                                                                   extrinsicBreakParameters, profileWeight,
                                                                                   breakWeight, origin, globalAxisDir,
                                                                                   zMaxMin.data[0][0], zMaxMin.data[1][0],
                                                                                   globalModel, MAXITERS[iter2]);

            Rdelta = T_new;

             // The returned transform is made rigid, with its rotation orthonormalized and scale
             // set to 1, and is applied on the left as a world-space correction after the current
             // pose.
             Rdelta_T3D = Java3DUtils.convertMatrixToTransform3D(Rdelta);
             Rdelta_T3D.normalize();
             Rdelta_T3D.setScale(1);

             originTransform.mul(Rdelta_T3D,originTransform);
             originTransform.normalize();
             originTransform.setScale(1);

             newTransform = Java3DUtils.convertTransform3DToMatrix(originTransform);
             nodes[i].setPieceToWorldTransform(newTransform);

             //the aligned piece now contributes to the global profile curve
             nodeExclusionList.remove(new Integer(nodes[i].getSequenceNumber()));
             System.out.println("including node "+nodes[i].getSequenceNumber());
             }
          }
        }
    
    // Setting the flag before computeCost makes the break cost use the registered break points.
    MLEcomputed = true;
    computeCost();
    if(optVerbose)
      System.out.println("MLE has a new cost of " + cost + ".");
    
  }
  
  /**
   * Computes the Maximum Likelihood Estimate (MLE) of a single piece within the configuration
   * @param sequenceNumber The number of the piece to compute MLE
   */
  public void computeMLETransformation(int sequenceNumber) {
    
    // Registers only the non-static piece with the given sequence number against a profile curve
    // from every other piece, in the same way as computeMLETransformations. A static or absent
    // sequence number skips registration; either way MLEcomputed ends true and cost is recomputed,
    // which is why mergeGraphs clears the flag before each call.
    boolean optVerbose = false;
    if (MLEcomputed) {
      return;
    }
    
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    System.out.println("Minimizing configuration "+this.toString());
    
    if (optVerbose) {
      System.out.println("Configuration has initial cost of " + cost + ".");
    }
    
    int[] MAXITERS={SherdPuzzleSolver.maxAlignmentMinimizationIterations,
                     SherdPuzzleSolver.maxAlignmentMinimizationIterations};

    boolean includeNormals = true;

    double profileWeight;

    Matrix T_new;

    Matrix newTransform;
    Matrix intrinsicBreakParameters = null;
    Matrix extrinsicBreakParameters = null;

    int staticPieceIndex;
    staticPieceIndex = findStaticPuzzlePiece();
    Set nodeExclusionList;
    for (int i = 0; i < nodes.length; ++i) {
        if (i != staticPieceIndex && nodes[i].getSequenceNumber() == sequenceNumber) {  
          for(int iter2=0; iter2<1;iter2++){
          Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

          Transform3D originTransform = Java3DUtils.
              convertMatrixToTransform3D(pieceToworld);

          if (i != staticPieceIndex) {
            Matrix T_ab=Java3DUtils.convertTransform3DToMatrix(originTransform);
            
            //exclude current node when creating global profile curve
            nodeExclusionList=new HashSet();
            nodeExclusionList.add(new Integer(nodes[i].getSequenceNumber()));
            System.out.println("excluding node "+nodes[i].getSequenceNumber());

            
            Matrix zMaxMin= new Matrix(2,1);
            zMaxMin.data[0][0]=Double.MIN_VALUE;
            zMaxMin.data[1][0]=Double.MAX_VALUE;
            ImplicitPolynomial globalModel=computeProfileCurveForMatching(nodeExclusionList, zMaxMin,staticPieceIndex,false);
            Matrix origin = new Matrix(3,1);
            Matrix globalAxisDir= new Matrix(3,1);
            origin = nodes[staticPieceIndex].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
            globalAxisDir = nodes[staticPieceIndex].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
            for (int negDim=0;negDim<3;negDim++)
              globalAxisDir.data[negDim][0]*=-1;

            PotSherd piece = ( (PotSherd)PuzzleSolver.
                             getPuzzleFragment(
                             nodes[i].getIndex()));

            Point3d[] pts = piece.getSurfacePoints();
            Vector3f[] normals = piece.getSurfaceNormals();

            //transform surface points and normals to world coordinates
            for (int j = 0; j < pts.length; ++j) {
              originTransform.transform(pts[j]);
            }
            for (int j = 0; j < normals.length; ++j) {
              originTransform.transform(normals[j]);
            }
            int skippts=1;
            int numpts=pts.length/skippts;
            Matrix dataPoints = new Matrix(numpts, 3);
            Matrix dataNormals = new Matrix(numpts, 3);
            int j;
            for (j = 0; j < numpts; j+=skippts) {
              dataPoints.data[j][0] = pts[j].x;
              dataPoints.data[j][1] = pts[j].y;
              dataPoints.data[j][2] = pts[j].z;
            }
            for (j = 0; j < numpts; j+=skippts) {
              dataNormals.data[j][0] = normals[j].x;
              dataNormals.data[j][1] = normals[j].y;
              dataNormals.data[j][2] = normals[j].z;
            }

              int numbreakpts = getNumBreakPoints(nodes[i],includeNormals);
              intrinsicBreakParameters = new Matrix(numbreakpts, 3);
              extrinsicBreakParameters = new Matrix(numbreakpts, 3);

              getBreakPoints(nodes[i].getSequenceNumber(), intrinsicBreakParameters,
                      extrinsicBreakParameters, includeNormals);
            
            double breakWeight = 1.0; 
            profileWeight = 1.0;

             PointToSurfaceRegistration minProfile = new PointToSurfaceRegistration();
                
             //fixes piece i to the global profile curve and axis model
             T_new = minProfile.registerConstrainedSherdBreakPointsANDProfileCurve(dataPoints,
                                                                                   dataNormals, intrinsicBreakParameters,
                                                                                   extrinsicBreakParameters, profileWeight,
                                                                                   breakWeight, origin, globalAxisDir,
                                                                                   zMaxMin.data[0][0], zMaxMin.data[1][0],
                                                                                   globalModel, MAXITERS[iter2]);

            Matrix Rdelta = T_new;
            Transform3D Rdelta_T3D = Java3DUtils.convertMatrixToTransform3D(Rdelta);
             Rdelta_T3D.normalize();
             Rdelta_T3D.setScale(1);

             originTransform.mul(Rdelta_T3D,originTransform);
             originTransform.normalize();
             originTransform.setScale(1);

             newTransform = Java3DUtils.convertTransform3DToMatrix(originTransform);
             nodes[i].setPieceToWorldTransform(newTransform);
             }
          }

          }
        }
    
    MLEcomputed = true;
    computeCost();
    if(optVerbose)
      System.out.println("MLE has a new cost of " + cost + ".");
    
  }
    
  /**
   * Packs a pose into six parameters, the rotation vector (unit axis times angle) and the
   * translation. Example: 90° about z with translation (1,2,3) gives (0, 0, π/2, 1, 2, 3); the
   * Matrix overload below reverses it.
   */
  public Matrix getTransformationParameters(Transform3D transformation) {
    Random rand = new Random();
    Quat4d rotation = new Quat4d();
    Vector3d translation = new Vector3d();
    transformation.get(rotation, translation);
    AxisAngle4d axisRotation = new AxisAngle4d();
    axisRotation.set(rotation);

    Matrix parameterVector = new Matrix(6, 1);
    parameterVector.data[0][0] = axisRotation.angle * axisRotation.x;
    parameterVector.data[1][0] = axisRotation.angle * axisRotation.y;
    parameterVector.data[2][0] = axisRotation.angle * axisRotation.z;
    parameterVector.data[3][0] = translation.x;
    parameterVector.data[4][0] = translation.y;
    parameterVector.data[5][0] = translation.z;

    return parameterVector;
  }

  /**
   * The rotation vector's length is the angle and its direction the axis; a zero rotation part
   * gives normalize a zero vector, which produces NaN axis components.
   */
  public Transform3D getTransformationParameters(Matrix parameterVector) {
    Transform3D transformMatrix = new Transform3D();
    Vector3d axis = new Vector3d(parameterVector.data[0][0], parameterVector.data[
                                 1][0],
                                 parameterVector.data[2][0]);
    double angle = axis.length();
    axis.normalize();
    AxisAngle4d rotation = new AxisAngle4d(axis, angle);
    transformMatrix.setRotation(rotation);
    transformMatrix.setTranslation(new Vector3d(parameterVector.data[3][0],
        parameterVector.data[4][0],
        parameterVector.data[5][0]));

    return transformMatrix;
  }
  
  /**
   * Objective for NonLinearOptimization: each evaluation moves the node stored at index 1 of data
   * to the pose encoded by the parameter vector, refits all break and axis MLEs, and returns
   * computeMinimizationCost. The pose change is a side effect, so the node keeps the last
   * evaluated parameters.
   */
  class ModelEstimatorNonLinearSolver extends NonLinearOptimization {
    /**
     * Counts evaluations; computeMLETransformationsOld resets it before each run.
     */
    int globalNonlinearIterationCounter=0;

    @Override
    public double evaluateErrorFunctional(Vector data, Matrix parameterVector) {

      Transform3D interpolant=PieceConfiguration.this.getTransformationParameters(parameterVector);
      //update transformation matrix
      PotSherdGraphNode node=(PotSherdGraphNode)data.elementAt(1);
      Matrix pieceToworld = node.getPieceToWorldTransform();
      
      Transform3D currentTransform=Java3DUtils.convertMatrixToTransform3D(pieceToworld);

      //update Transformation
      Matrix Rprime = Java3DUtils.convertTransform3DToMatrix(interpolant);
      Matrix R = Java3DUtils.convertTransform3DToMatrix(currentTransform);
      
      // Rdelta = R'·R⁻¹, so left-multiplying the current pose by it yields R', up to the
      // orthonormalization and unit scale applied next.
      Matrix Rdelta = Matrix.multiply(Rprime, R.invert());

      Transform3D Rdelta_T3D = Java3DUtils.convertMatrixToTransform3D(Rdelta);
      Rdelta_T3D.normalize();
      Rdelta_T3D.setScale(1);
      Transform3D newT = new Transform3D();
      currentTransform.mul(Rdelta_T3D,currentTransform);
      currentTransform.normalize();
      currentTransform.setScale(1);

      Matrix newTransform = Java3DUtils.convertTransform3DToMatrix(currentTransform);
      node.setPieceToWorldTransform(newTransform);
      
      //compute profile curve and axis for the global model
      PieceConfiguration.this.computeMLE(null);
      double currentCost=PieceConfiguration.this.computeMinimizationCost(true);
      
      ++globalNonlinearIterationCounter;
      return currentCost;
    }
  }

  /**
   * One solver shared by every call on this configuration; the inner class reaches the
   * configuration through its outer instance.
   */
  ModelEstimatorNonLinearSolver solver = new ModelEstimatorNonLinearSolver();

  
  /**
   * Returns size·e² plus surfaceOverlapWeight·avgOverlap², with e the mean profile error from
   * computeProfileCurveCost. Example: 3 pieces with e = 0.1 and avgOverlap 0 give 0.03. avgOverlap
   * is the value from the last computeCost, so this term does not follow pose changes made since
   * then.
   */
  public double computeMinimizationCost(boolean showFit) {
    
    boolean optVerbose = true;
    double pieceCost = 0.0;
    double totalCost = 0.0;
    
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[]) pieceGraph.getNodes().toArray(new PotSherdGraphNode[0]);
    for(int i = 0; i < nodes.length; ++i){
      
      double axisCost = 0.0;
      double breakCost = 0.0;
      
      if (optVerbose)
        System.out.print("Costs for piece " + nodes[i].getSequenceNumber()
                         + " ");

      pieceCost = axisCost + breakCost;

      totalCost += pieceCost;
    }

    double tmp = computeProfileCurveCost(showFit);
    double profileCost = getSize() * (tmp*tmp);
    if (optVerbose)
      System.out.println("Cost due to profile curve = " + profileCost);

    totalCost += profileCost;
    
    double overlapCost = SherdPuzzleSolver.surfaceOverlapWeight * (avgOverlap*avgOverlap);
    if (optVerbose)
      System.out.println("Cost due to surface overlap = " + overlapCost);
    totalCost += overlapCost;

    if (optVerbose)
      System.out.println("Total Configuration Cost = " + totalCost);
    return totalCost;
    
  }
  
  /**
   * Interpolation weight for computeTransformationInterpolation, advanced by 0.1 per call and
   * reset to 0 once past 1, so repeated calls sweep from the current pose toward the axis-aligned
   * one.
   */
  double globalweight = 0;
 
  /**
   * Aligns breaks five times, then moves each non-static piece part of the way toward its
   * axis-aligned pose by globalweight, carrying the piece model and its mean along with the same
   * delta. At weight 0 the interpolant equals the current pose and the delta is the identity.
   */
  public void computeTransformationInterpolation(){
    boolean optVerbose=false;
    
    for(int i=0; i< 5; i++){
      alignPieceBreaks();
    }
    
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int staticPieceIndex;
    staticPieceIndex = findStaticPuzzlePiece();
    for(int i=0; i< nodes.length; ++i){
      if(i!=staticPieceIndex){
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);
        
        //compute the transformation alignAxis which aligns axis to staticPieceMLE
        Transform3D alignAxis = computeAxisAlignmentTransformation(nodes[i]);
        Transform3D compositeTransform = new Transform3D();
        compositeTransform.mul(alignAxis,originTransform);
  
        Transform3D interpolant =  computeTransformationInterpolant(originTransform, compositeTransform, globalweight);
        
        if(optVerbose){
          System.out.println("originTransform = [" + originTransform + "]");
          System.out.println("compositeTransform = [" + compositeTransform + "]");
          System.out.println("interpolantTransform = [" + interpolant + "]");
        }

        //update transformation matrix of piece interpolation
        Matrix Rprime = Java3DUtils.convertTransform3DToMatrix(interpolant);
        Matrix R = Java3DUtils.convertTransform3DToMatrix(originTransform);
        
        Matrix Rdelta = Matrix.multiply(Rprime, R.invert());

        Transform3D Rdelta_T3D = Java3DUtils.convertMatrixToTransform3D(Rdelta);
        Rdelta_T3D.normalize();

        //apply to originTransform
        originTransform.mul(Rdelta_T3D, originTransform);
        
        Matrix newTransform = Java3DUtils.convertTransform3DToMatrix(originTransform);
        nodes[i].setPieceToWorldTransform(newTransform);
        //apply transformation to pieceMLE
        nodes[i].pieceModel.transform(Rdelta_T3D);
        nodes[i].pieceModel.mean.transform(Rdelta_T3D);
          
      }    
    }
      globalweight+=.1;
      if(globalweight>1.)
        globalweight=0.0;
    computeCost();
  } 
      
  public Transform3D computeTransformationInterpolant(Transform3D A, Transform3D B, double weight) {
    return computeTransformationInterpolant(A, B, weight, 0.0);
  }

    /**
     * Blends rotations by quaternion great-circle interpolation and translations linearly; returns
     * null when either input is null. Example: weight 0.25 with translations (0,0,0) and (4,0,0)
     * gives (1,0,0).
     */
    public Transform3D computeTransformationInterpolant(Transform3D A, Transform3D B, double weight, double addNoise) {
    //interpolate around the axis of change/transformation
    boolean optVerbose=false;

    Transform3D interpolant = null;
      
      Random rand =new Random();
    
    if (A != null && B != null) {
      Vector3d translationA = new Vector3d();
      Quat4d rotationA = new Quat4d();
      Vector3d translationB = new Vector3d();
      Quat4d rotationB = new Quat4d();
      Vector3d interpolantTranslation = new Vector3d();
      Quat4d interpolantRotation = new Quat4d();

      
        A.get(rotationA, translationA);
        B.get(rotationB, translationB);
        
        rotationA.normalize();
        rotationB.normalize();
        
        //make both rotation axes point into the same half space
        AxisAngle4d axisRotationA = new AxisAngle4d();
        AxisAngle4d axisRotationB = new AxisAngle4d();
        axisRotationA.set(rotationA);
        axisRotationB.set(rotationB);
        Vector3d axisA = new Vector3d(axisRotationA.x, axisRotationA.y, axisRotationA.z);
        Vector3d axisB = new Vector3d(axisRotationB.x, axisRotationB.y, axisRotationB.z);
        // When the axes point into opposite half spaces, B is rewritten with the negated axis and
        // angle 2π - θ, the same rotation given as the negated quaternion, so both are expressed
        // with axes in the same half space before blending.
        if(axisB.dot(axisA) < 0){
          axisRotationB.x*=-1.;
          axisRotationB.y*=-1.;
          axisRotationB.z*=-1.;
          axisRotationB.angle = 2.*Math.PI - axisRotationB.angle;
          rotationB.set(axisRotationB);
        }
        
        // Translation noise scales each component of B's translation by a random factor: with
        // addNoise 10 each component moves by between -5 and +5 times itself, and a zero component
        // stays zero.
        if(addNoise > 0){
          //perturb transformation
          axisRotationB.x+=addNoise*(rand.nextDouble()-0.5)*axisRotationB.x;
          axisRotationB.y+=addNoise*(rand.nextDouble()-0.5)*axisRotationB.y;
          axisRotationB.z+=addNoise*(rand.nextDouble()-0.5)*axisRotationB.z;
          axisRotationB.angle+=addNoise*(rand.nextDouble()-0.5)*axisRotationB.angle;
          translationB.x+=addNoise*(rand.nextDouble()-0.5)*translationB.x;
          translationB.y+=addNoise*(rand.nextDouble()-0.5)*translationB.y;
          translationB.z+=addNoise*(rand.nextDouble()-0.5)*translationB.z;
        }

        interpolantRotation.interpolate(rotationA, rotationB, weight);
        interpolantTranslation.interpolate(translationA, translationB, weight);
        
        interpolantRotation.normalize();

        if (optVerbose){
          
          System.out.println("TransformA = [" + A + "]");
          System.out.println("TransformB = [" + B + "]");
          
          System.out.println("QuatA = " + rotationA + "" +
                             " QuatB = " + rotationB +
                             " QuatAB = " + interpolantRotation);
          System.out.println("transA = " + translationA +
                         " transB = " + translationB +
                         " transAB = " + interpolantTranslation);
        }          

      // Scale 1 keeps the result rigid.
      interpolant = new Transform3D(interpolantRotation, interpolantTranslation, 1);
    }
    return interpolant;
  }
    
  /**
   * transforms pieces so that their axes align with the MLE model axis
   */
  public void alignPieceAxes() {
    
    // For each non-static piece: refits that piece's break and axis MLE, computes the transform
    // taking its axis onto the fused axis, and applies it on the left of the pose and to the piece
    // model; cost is recomputed at the end.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int staticPieceIndex;
    staticPieceIndex = findStaticPuzzlePiece();
    for(int i=0; i< nodes.length; ++i){
      if(i!=staticPieceIndex){
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);
        //need to compute the MLE axis for the current node!
        computeMLE(nodes[i]);

        //find transformation between static Piece axis and nth piece axis
        Transform3D T_axis = computeAxisAlignmentTransformation(nodes[i]);

        //transform by axis transformation
        originTransform.mul(T_axis,originTransform);
        
        Matrix newTransform = Java3DUtils.convertTransform3DToMatrix(originTransform);
        nodes[i].setPieceToWorldTransform(newTransform);
        //apply transformation to pieceMLE
        nodes[i].pieceModel.transform(T_axis);
          
      }    
    }
    computeCost();
  }
  
  /**
   * Finds the transformation which aligns the axis of a piece with its MLE model axis
   * @param node the node to compute the alignment of the axis
   */
  public Transform3D computeAxisAlignmentTransformation(PotSherdGraphNode node) {
    // Builds a transform that lays the piece's own axis onto its fused MLE axis while keeping its
    // break curves at the same height along the axis. The break centroid comes from the intrinsic
    // break means, alignAxes supplies the rotation and radial translation, and the centroid's
    // displacement along the axis is then removed from the translation.
    Point3d breakParametersMean = null;
    int numBreakParameters = 0;
    for(int j=0; j<node.pieceModel.intrinsicbreakDistributions.size(); j++){
      GaussianDistribution[] intrinsicbreakSegment = ( (GaussianDistribution[])
                                                      node.pieceModel.
                                                      intrinsicbreakDistributions.get(j));
      numBreakParameters += intrinsicbreakSegment.length;
    }
    
    Point3d[] breakParameters = new Point3d[numBreakParameters];
    int currentPt = 0;
    for (int j = 0; j < node.pieceModel.intrinsicbreakDistributions.size(); ++j) {
      GaussianDistribution[] intrinsicbreakSegment = ( (GaussianDistribution[])
                                                      node.pieceModel.
                                                      intrinsicbreakDistributions.get(j));
      for (int k = 0; k < intrinsicbreakSegment.length; ++k) {
        Point3d breakPt = ( (Tuple3dParameters)intrinsicbreakSegment[k].mean).
            value;
        breakParameters[currentPt] = new Point3d(breakPt);
        ++currentPt;
      }
    }
    
    breakParametersMean = Java3DUtils.getDataCenterXYZ(breakParameters);
    
    Point3d staticPoint;
    Vector3d staticDir;
    Point3d transformedPoint;
    Vector3d transformedDir;
    
    Point3d[] extrinsicaxisLocations = new Point3d[node.pieceModel.
        extrinsicaxisLocationDistributions.length];
    Vector3d[] extrinsicaxisDirections = new Vector3d[node.pieceModel.
        extrinsicaxisDirectionDistributions.length];
    
    Matrix axisLoc = node.pieceModel.intrinsicaxisLocationDistribution.
                     getMean().convertParameterVectorToMatrix();
    Matrix axisDir = node.pieceModel.intrinsicaxisDirectionDistribution.
        getMean().convertParameterVectorToMatrix();
    
    Point3d intrinsicAxisPt=new Point3d(axisLoc.data[0][0], axisLoc.data[1][0], axisLoc.data[2][0]);
    Vector3d intrinsicAxisDir=new Vector3d(axisDir.data[0][0], axisDir.data[1][0], axisDir.data[2][0]);

    for (int j = 0; j < node.pieceModel.extrinsicaxisDirectionDistributions.
         length; ++j) {
      axisLoc = node.pieceModel.extrinsicaxisLocationDistributions[j].
          getMean().convertParameterVectorToMatrix();
      axisDir = node.pieceModel.extrinsicaxisDirectionDistributions[j].getMean().
          convertParameterVectorToMatrix();

      Point3d axisPt3d = new Point3d(axisLoc.data[0][0], axisLoc.data[1][0], axisLoc.data[2][0]);
      Vector3d axisDir3d = new Vector3d(axisDir.data[0][0], axisDir.data[1][0], axisDir.data[2][0]);

      if(axisDir3d.dot(intrinsicAxisDir)<0)
        axisDir3d.negate();
      
      extrinsicaxisLocations[j] = axisPt3d;
      extrinsicaxisDirections[j] = axisDir3d;
    }

    //intersect the intrinsic axis with the plane of the MLE axis
    staticPoint = PieceDistribution.computeLineIntersectPlane(intrinsicAxisPt, intrinsicAxisDir,
        node.pieceModel.mean.intrinsicaxisLocation, node.pieceModel.mean.intrinsicaxisDirection);
    staticDir = new Vector3d(node.pieceModel.mean.intrinsicaxisDirection);
    
    // Flipped to agree with the intrinsic direction, so the rotation in alignAxes is at most a
    // quarter turn.
    if(staticDir.dot(intrinsicAxisDir)<0)
      staticDir.negate();
    
    transformedPoint= intrinsicAxisPt;
    transformedDir=intrinsicAxisDir;

    // alignAxes normalizes staticDir in place, which the projection below depends on for an exact
    // axial component.
    Transform3D alignAxis = alignAxes( staticPoint,  staticDir,  transformedPoint,  transformedDir, true);
        
    //now transform the current breakParametersMean by the transform alignAxis
    Point3d breakParametersMeanXformed=new Point3d(breakParametersMean);
    alignAxis.transform(breakParametersMeanXformed);
    
    //project the shift of the break mean onto the axis direction
    Vector3d breakParametersMeanTranslation = new Vector3d(breakParametersMean);
    breakParametersMeanTranslation.sub(breakParametersMeanXformed);
    Vector3d transformTranslation = new Vector3d();
    alignAxis.get(transformTranslation);
    if(staticDir.dot(transformTranslation)<0)
      staticDir.negate();
    // Adds the axial part of the centroid's displacement with opposite sign: a centroid moved 2
    // along axis (0,0,1) adds -2·(0,0,1), so the breaks keep their height. The flip above leaves
    // this term unchanged, since (d·v)d is the same for -d.
    transformTranslation.scaleAdd(1.*staticDir.dot(breakParametersMeanTranslation) , staticDir, transformTranslation);
    alignAxis.setTranslation(transformTranslation);    
    
    return alignAxis;
    
    }
    
  /**
   * transforms pieces by aligning their break parameters
   */
  public void alignPieceBreaks(){
    
    // Moves each non-static piece by the rigid fit of its break samples onto its neighbors'
    // samples, updating the pose and, when present, the model and its mean by the same transform.
    // Pieces are processed in node order, so later pieces see neighbor poses already moved in this
    // pass.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int staticPieceIndex;
    staticPieceIndex = findStaticPuzzlePiece();
    for(int i=0; i< nodes.length; ++i){
      if(i!=staticPieceIndex){
        Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);

        Transform3D alignBreaks=computeBreakAlignmentTransformation(nodes[i]);

        //transform by break alignment transformation
        originTransform.mul(alignBreaks,originTransform);
        
        Matrix newTransform = Java3DUtils.convertTransform3DToMatrix(originTransform);
        nodes[i].setPieceToWorldTransform(newTransform);
        //apply transformation to pieceMLE
        if(nodes[i].pieceModel!=null){
          nodes[i].pieceModel.transform(alignBreaks);
          nodes[i].pieceModel.mean.transform(alignBreaks);
        }
        System.out.println( "t3d(" + i + ") = [" + newTransform + "]");
      }    
    }
  }
  
  /**
   * Stacks the intrinsic break means of all segments into an N×3 matrix, one row per sample in
   * segment order.
   */
  public Matrix getIntrinsicBreakParameters(PotSherdGraphNode node) {
    int numBreakParameters = 0;
    for (int j = 0; j < node.pieceModel.intrinsicbreakDistributions.size(); ++j) {
      GaussianDistribution[] intrinsicbreakSegment = ( (GaussianDistribution[])
          node.pieceModel.intrinsicbreakDistributions.get(j));
      numBreakParameters += intrinsicbreakSegment.length;
    }

    Matrix intrinsicbreakParameters = new Matrix(numBreakParameters, 3);
    Point3d[] breakParametersB = new Point3d[numBreakParameters];
    int currentPt = 0;
    for (int j = 0; j < node.pieceModel.intrinsicbreakDistributions.size(); ++j) {
      GaussianDistribution[] intrinsicbreakSegment = ( (GaussianDistribution[])
          node.pieceModel.intrinsicbreakDistributions.get(j));
      for (int k = 0; k < intrinsicbreakSegment.length; ++k) {
        Point3d breakPt = ( (Tuple3dParameters)intrinsicbreakSegment[k].mean).
            value;

        intrinsicbreakParameters.data[currentPt][0] = breakPt.x;
        intrinsicbreakParameters.data[currentPt][1] = breakPt.y;
        intrinsicbreakParameters.data[currentPt][2] = breakPt.z;

        ++currentPt;
      }
    }
    return intrinsicbreakParameters;
  }

  /**
   * Sized from the intrinsic sample count but filled from the extrinsic lists, so the extrinsic
   * samples must not outnumber the intrinsic ones.
   */
  public Matrix getExtrinsicBreakParameters(PotSherdGraphNode node) {

    int numBreakParameters = 0;
    for (int j = 0; j < node.pieceModel.intrinsicbreakDistributions.size(); ++j) {
      GaussianDistribution[] intrinsicbreakSegment = ( (GaussianDistribution[])
          node.pieceModel.intrinsicbreakDistributions.get(j));
      numBreakParameters += intrinsicbreakSegment.length;
    }

    Matrix extrinsicbreakParameters = new Matrix(numBreakParameters, 3);
    Point3d[] breakParametersB = new Point3d[numBreakParameters];
    int currentPt = 0;

    for (int j = 0; j < node.pieceModel.extrinsicbreakDistributions.size();
         ++j) {
      GaussianDistribution[] extrinsicbreakSegment = ( (GaussianDistribution[])
          node.pieceModel.extrinsicbreakDistributions.get(j));
      for (int k = 0; k < extrinsicbreakSegment.length; ++k) {
        Point3d breakPt = ( (Tuple3dParameters)extrinsicbreakSegment[k].mean).
            value;
        extrinsicbreakParameters.data[currentPt][0] = breakPt.x;
        extrinsicbreakParameters.data[currentPt][1] = breakPt.y;
        extrinsicbreakParameters.data[currentPt][2] = breakPt.z;

        ++currentPt;
      }
    }
    return extrinsicbreakParameters;
  }
 
  /**
   * Computes the rotation + translation which best aligns the breaks
   * @param node
   * @return the transformation aligning the intrinsic break points to the extrinsic ones
   */
      
  public Transform3D computeBreakAlignmentTransformation(PotSherdGraphNode node) {
        
    // Passes paired world-space samples and both centroids to
    // SherdPuzzleSolver.matchBreakSegments; the arrays are sized by getNumBreakPoints with
    // normals, matching the normals flag passed to getBreakPoints.
    Vector3d directionVec = new Vector3d();
    
    int numBreakPoints = getNumBreakPoints(node, true);

    Point3d[] breakParametersA = new Point3d[numBreakPoints];
    Point3d[] breakParametersB = new Point3d[numBreakPoints];
    
    getBreakPoints(node.getSequenceNumber() , breakParametersA, breakParametersB,true);

    Matrix T_ab = SherdPuzzleSolver.matchBreakSegments(breakParametersA,
        breakParametersB, Java3DUtils.getDataCenterXYZ(breakParametersA),
        Java3DUtils.getDataCenterXYZ(breakParametersB),
        false);

    Transform3D alignBreaks = Java3DUtils.convertMatrixToTransform3D(T_ab);
    return alignBreaks;
    
  }

  /**
   * get piece graph
   */
  Digraph getPieceGraph() {
    return pieceGraph;
  }

  /**
   * One line per match with a trailing comma, in matchNodes iteration order.
   */
  @Override
  public String toString() {
    String str = new String("");
    Iterator stacklist = matchNodes.iterator();
    int elementNum = 1;

    while (stacklist.hasNext()) {
      PieceMatch curMatch = (PieceMatch)stacklist.next();
      curMatch.getCost();
      str += curMatch.toString() + " ,\n";
      ++elementNum;
    }
    return str;
  }

  /**
   * Prints the costs and matches to standard output and returns an empty string.
   */
  public String toString(int verbosity) {
    String str = new String("");
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    System.out.println("//////////////////");
    System.out.println("Cost: " + cost);
    System.out.println("Overlap Cost: " + costofOverlap);
    System.out.println(this.toString());
    System.out.println("//////////////////");

    return str;
  }
  
  /**
   * For each non-static piece, builds seven candidate poses: the current pose, the fully
   * axis-aligned pose, and five noisy blends at weights 0.2 to 0.8. Each becomes a six-parameter
   * column, and the 6×7 set goes to the shared solver, whose objective moves the piece and refits
   * the MLEs. Afterwards all axes are fused into every node, MLEcomputed is set, and cost is
   * recomputed.
   */
  public void computeMLETransformationsOld() {
    if (MLEcomputed) {
      return;
    }
    
    boolean optVerbose = false;
    
    int MAXITER = 500;
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    computeCost();
    if (optVerbose) {
      System.out.println("Configuration has initial cost of " + cost + ".");
    }

    double[] current_costs = new double[nodes.length];
    double[] previous_costs = new double[nodes.length];
    double[] weights = new double[nodes.length];
    double[] stepsizes = new double[nodes.length];
    double[] scales = new double[nodes.length];
    for (int i = 0; i < current_costs.length; ++i) {
      weights[i] = 0.0;
      scales[i] = 1.0;
      stepsizes[i] = .05;
    }
    
    int staticPieceIndex = -1;
    staticPieceIndex=findStaticPuzzlePiece();
    
    int iter = 0;
    int i = 0;
    while (i < nodes.length)
    {
      current_costs[i] = 0;
      
      previous_costs[i] = current_costs[i];

      weights[i] += scales[i] * stepsizes[i];

      //do not translate past aligned final position
      if (weights[i] > 1)
        weights[i] = 1;
      if (weights[i] < 0)
        weights[i] = 0;

      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
      Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D
          (pieceToworld);

      // Refits this node's break and axis MLE before its axis alignment is computed, the static
      // piece included.
      computeMLE(nodes[i]);
      
      if(i!=staticPieceIndex){

        Transform3D alignAxis=computeAxisAlignmentTransformation(nodes[i]);
            
        Transform3D compositeTransform = new Transform3D();
        compositeTransform.mul(alignAxis,originTransform);

        Transform3D[] interpolants = new Transform3D[7];
        interpolants[0]=originTransform;
        interpolants[1]=compositeTransform;
        double[] myweights={0.2,.4,.5,.6,.8};
        for(int j=0; j< myweights.length; j++){
        interpolants[j+2]=computeTransformationInterpolant(originTransform, compositeTransform,myweights[j],10.0);
        }

        //initial simplex points, one parameter vector per column
        Matrix initialPoints=new Matrix(6,7);
        // Seven points in a six-parameter space, one per column: a simplex needs one point more
        // than the number of parameters.
        for(int j=0;j<initialPoints.getColumns();j++){
          Matrix parameterVec = getTransformationParameters(interpolants[j]);
          for(int k=0;k<initialPoints.getRows();k++){
            initialPoints.data[k][j] = parameterVec.data[k][0];  
          }
        }

        // data holds the current pose at index 0 and the node at index 1, the slot the objective
        // reads.
        Vector data = new Vector();
        data.add(originTransform);
        data.add(nodes[i]);

        solver.globalNonlinearIterationCounter = 0;
        solver.estimateParameters(data,initialPoints,100);
      
      }
      else{
        previous_costs[i] = current_costs[i];
      }
      
      // current_costs and previous_costs both hold 0 here, so the continue is never taken and each
      // index is processed once.
      if(previous_costs[i] > current_costs[i] && weights[i]!=0&& weights[i]!=1 && stepsizes[i]>.001)
        continue;
      ++i;
    }

      computeCost();
      if (optVerbose) {
        System.out.println("Converged after " + iter +
                           " iterations to a cost of " + cost + ".");
      }

    // Passing null writes the fused axis into every node's mean.
    computeAxisMLE(null);
    MLEcomputed = true;
    computeCost();
    if(optVerbose)
      System.out.println("MLE has a new cost of " + cost + ".");
  }

  /**
   * For each piece, the node-0 MLE axis is moved into the piece's frame and compared with the
   * piece's own axis error. Where the MLE axis fits better, it becomes the piece's axis error and
   * a cylinder is generated. Returns how many pieces were changed. axisMLEPoint1 and axisMLEPoint2
   * are reset to the world frame before they are transformed for each piece.
   */
  public int improvePieceSurfaceModels()
  {
    boolean showFit = false;
    ArrayList normList = new ArrayList();
    ArrayList ptList = new ArrayList();
    Point3d[] pts = null;
    Vector3f[] normals = null;


    // The axis comes from node 0's fused mean, built as location and location plus direction,
    // rather than from the static piece's distribution.
    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);

    //create the axis endpoints
    Point3d axisMLEPoint1 = new Point3d( nodes[0].pieceModel.mean.intrinsicaxisLocation );
    Point3d axisMLEPoint2 = new Point3d( nodes[0].pieceModel.mean.intrinsicaxisDirection );
    axisMLEPoint2.add(axisMLEPoint1);
    Point3d axisWorldPoint1 = new Point3d(axisMLEPoint1);
    Point3d axisWorldPoint2 = new Point3d(axisMLEPoint2);
    
    Point3d axisModelPoint1 = new Point3d();
    Point3d axisModelPoint2 = new Point3d();
    
    int numFixed = 0;
    
    for (int i = 0; i < nodes.length; ++i) {
      ptList.clear();
      normList.clear();
      PotSherd piece = ( (PotSherd)PuzzleSolver.
                        getPuzzleFragment(
                        nodes[i].getIndex()));
      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();
        Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
          pieceToworld);
      //Inverse
      Transform3D pieceTransform = new Transform3D();
      // The inverse pose takes world points into the piece's own frame, where its surface samples
      // are used without transformation.
      pieceTransform.invert(originTransform);
      
      axisMLEPoint1.set(axisWorldPoint1);
      axisMLEPoint2.set(axisWorldPoint2);
      pieceTransform.transform(axisMLEPoint1);
      pieceTransform.transform(axisMLEPoint2);
      
      pts = piece.getSurfacePoints();
      normals = piece.getSurfaceNormals();
      
      nodes[i].pieceModel.getAxisModel(axisModelPoint1,axisModelPoint2);
      pieceTransform.transform(axisModelPoint1);  // transform to piece coordinate frame
      pieceTransform.transform(axisModelPoint2);

      double errorModel = piece.axisError;
      double errorMLE = AxisEstimator.evaluateErrorFunctional(pts,normals,axisMLEPoint1,axisMLEPoint2,SherdPuzzleSolver.profileCurveDegree,SherdPuzzleSolver.surfaceNormalWeight,0,showFit);
      // A strictly smaller MLE error replaces the stored axisError and counts toward the returned
      // total.
      if (errorModel > errorMLE){
        System.out.println("piece " + piece.getSequenceNumber() + " modelError = "+errorModel + " mleError = " + errorMLE);
        
        System.out.println("pieceAxisError = "+piece.axisError);
        piece.axisError = errorMLE;
        Point3d newAxisLocation = new Point3d(axisMLEPoint1);
        Vector3d newAxisDirection = new Vector3d(axisMLEPoint2);
        newAxisDirection.sub(axisMLEPoint1);
        newAxisDirection.normalize();
        
        System.out.println("piece "+ piece.getSequenceNumber());
        System.out.println("originalParameters = "+piece.lineDistribution.getMean());

        errorMLE = AxisEstimator.evaluateErrorFunctional(pts, normals, axisMLEPoint1, axisMLEPoint2,SherdPuzzleSolver.profileCurveDegree, SherdPuzzleSolver.surfaceNormalWeight, 0,true);
        MeshAlgorithms.computeLineIntersectPlane( new Point3d(0,0,0),new Vector3d(0,0,1), newAxisLocation, newAxisDirection) ;
        ++numFixed;
        
        Color3f cylinder_color = new Color3f(0.0f, 1.0f, 0.0f);
        piece.generateCylinder(2.f, 50.f,newAxisLocation, newAxisDirection,cylinder_color);
      }
    }
    return numFixed;
  }
  
  /**
   * Pools every piece's world-space surface samples and normals, evaluates them against the static
   * piece's axis, and returns the error per sample. A mismatch between point and normal counts
   * ends the JVM with status 0.
   */
  public double computeProfileCurveCost(boolean showFit) {
    ArrayList normList = new ArrayList();
    ArrayList ptList = new ArrayList();
    Point3d[] pts = null;
    Vector3f[] normals = null;
    int totalPoints = 0;
    int totalNormals = 0;

    PotSherdGraphNode[] nodes = (PotSherdGraphNode[])pieceGraph.getNodes().
        toArray(new PotSherdGraphNode[0]);
    int staticIndex = findStaticPuzzlePiece();
    Matrix originM = nodes[staticIndex].pieceModel.intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
    Matrix globalAxisDir = nodes[staticIndex].pieceModel.intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
    //create the axis endpoints
    Point3d axisMLEPoint1 = new Point3d(originM.data[0][0], originM.data[1][0], originM.data[2][0]);
    Point3d axisMLEPoint2 = new Point3d(globalAxisDir.data[0][0], globalAxisDir.data[1][0], globalAxisDir.data[2][0]);
    axisMLEPoint2.add(axisMLEPoint1);
    for (int i = 0; i < nodes.length; ++i) {
      PotSherd piece = ( (PotSherd)PuzzleSolver.
                        getPuzzleFragment(
                        nodes[i].getIndex()));
      Matrix pieceToworld = nodes[i].getPieceToWorldTransform();

      Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(
          pieceToworld); //assumes that pieces are starting location centered at origin

      pts = piece.getSurfacePoints();
      normals = piece.getSurfaceNormals();
      //transform piece into world position
      for (int j = 0; j < pts.length; ++j) {
        originTransform.transform(pts[j]);
        ptList.add(pts[j]);
      }
      for (int j = 0; j < normals.length; ++j) {
        originTransform.transform(normals[j]);
        normList.add(normals[j]);
      }
      totalPoints += pts.length;
      totalNormals += normals.length;
    }
    if (totalPoints != totalNormals) {
      System.exit(0);
    }

    Point3d[] allPoints = (Point3d[])ptList.toArray(new Point3d[0]);
    Vector3f[] allNormals = (Vector3f[])normList.toArray(new Vector3f[0]);

    double error = AxisEstimator.evaluateErrorFunctional(allPoints, allNormals,
        axisMLEPoint1, axisMLEPoint2,SherdPuzzleSolver.profileCurveDegree, SherdPuzzleSolver.surfaceNormalWeight, 0,
        showFit);
    return error/allPoints.length;
  }

  
}
