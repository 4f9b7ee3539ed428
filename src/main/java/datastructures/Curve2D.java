/*
 * Holds a 2D point cloud with matching lists of normals and optional colors, its bounding box, and
 * lists of implicit polynomials and splines fitted to it. Points enter through addPoint or the
 * setPoints overloads. addPoint widens the bounds through checknewMaxMin, while setPoints and
 * centerData recompute them from scratch. estimateNormals fills in normals for every point past
 * the existing normals prefix, and addConstraintNormal reuses it to estimate a normal for a single
 * extra point. The polynomial list can be rotated or truncated, and computeCurvatureExtrema
 * appends a derived polynomial to it.
 */
package datastructures;

import algorithms.PolynomialFit;

import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import math.IPMatrix;
import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;

public class Curve2D {
  //Raw 2D Point Clouds
  private Vector points;
  /**
   * Entry i is the normal of point i. estimateNormals treats the first normals.size() points as
   * already having fixed normals.
   */
  private Vector normals;
  /**
   * Null until setColors is called; clear sets it back to null.
   */
  private Vector colors;
  //Implicit Polynomial Approximation Data Structures
  private Vector polynomials;
  private Vector splines;
  
  //Point Cloud Boundaries
  private Point2d min;
  /**
   * Both bounds start at the opposite Integer extremes, so the first point checked sets both of
   * them. With no points they stay at these sentinels.
   */
  private Point2d max;
  
  //Line-segments or Connect the Dots
  boolean isPolygon = false;
  //Connected Line-segments or Top of Connect the Dots
  boolean isCurve   = false;
  
  //Approximation Flags
  public static final int POLYNOMIAL  = 1;
  /**
   * The flags are separate bits, so setApproximationType can combine them, giving
   * POLYNOMIAL|SPLINE = 3.
   */
  public static final int SPLINE      = 2;
  /**
   * centerData compares this value with ==, so the combined value 3 matches neither branch.
   */
  private int approximationType = POLYNOMIAL;
  /**
   * Created on first use. addConstraintPoint and addConstraintNormal each append to this list and
   * constrainedNormals together, so the two stay the same length.
   */
  private Vector constrainedPoints  = null;
  private Vector constrainedNormals = null;
  private Vector constrainedPointNormals = null;
  
  
  public Curve2D() {
    points       = new Vector();
    normals      = new Vector();
    colors       = null;
    polynomials  = new Vector();
    this.splines = new Vector();
    min = new Point2d(Integer.MAX_VALUE, Integer.MAX_VALUE);
    max = new Point2d(Integer.MIN_VALUE, Integer.MIN_VALUE);
  }
  
  /**
   * Only the point is stored, so the normals list can fall behind the points list until normals
   * are added or estimated.
   */
  public void addPoint(Point2d point) {
    points.addElement(point);
    checknewMaxMin(point);
  }
  
  /**
   * Pairs the point with a zero vector in constrainedNormals, which keeps both lists
   * index-aligned. The point is not added to the cloud.
   */
  public void addConstraintPoint(Point2d point) {
    if(constrainedPoints == null)
      constrainedPoints  = new Vector();
    if(constrainedNormals == null)
      constrainedNormals = new Vector();
    constrainedPoints.addElement(point);
    constrainedNormals.addElement(new Vector2d(0, 0));
  }
  
  public void setPolygon(boolean value) {
    isPolygon = value;
  }
  
  public boolean isPolygon() {
    return isPolygon;
  }
  
  public void setCurve(boolean value) {
    isCurve = value;
  }
  
  public boolean isCurve() {
    return isCurve;
  }
  
  /**
   * Appends the point for a moment and lets estimateNormals orient its normal from the nearby
   * existing points and normals, then undoes the append. estimateNormals needs at least 4 points
   * after the append, so at least 3 existing points. It also needs to find fewer normals than
   * points.
   */
  public void addConstraintNormal(Point2d point) {
    if(constrainedPoints == null)
      constrainedPoints  = new Vector();
    if(constrainedNormals == null)
      constrainedNormals = new Vector();
    // A copy is required because estimateNormals empties the current normals vector before it
    // swaps in its result.
    Vector oldNormals = new Vector(normals);
    // addPoint may widen the bounds, so they are saved here and restored afterwards.
    Point2d oldMin = new Point2d(min);
    Point2d oldMax = new Point2d(max);
    addPoint(point);
    estimateNormals();
    // The normals list only grows if estimation really ran. When it returned early, nothing is
    // recorded in the constraint lists.
    if(normals.size() > oldNormals.size()) {
      constrainedPoints.addElement(point);
      constrainedNormals.addElement(normals.elementAt(normals.size()-1));
    }
    // Removing the temporary point and restoring the saved normals and bounds leaves the curve as
    // it was, with the pair kept only in the constraint lists.
    points.removeElementAt(points.size()-1);
    normals = oldNormals;
    min.set(oldMin);
    max.set(oldMax);
  }
  
  /**
   * Only widens the bounds; removing a point never shrinks them here.
   */
  public void checknewMaxMin(Point2d pt) {
    if(pt.x > max.x) max.x = pt.x;
    if(pt.y > max.y) max.y = pt.y;
    
    if(pt.x < min.x) min.x = pt.x;
    if(pt.y < min.y) min.y = pt.y;
  }
  
  public void addNormal(Vector2d normal) {
    normals.addElement(normal);
  }
  
  public void addImplicitPolynomial2D(ImplicitPolynomial2D IP)
  {polynomials.addElement(IP);}
  
  public void addSpline2D(Spline2D spline)
  {splines.addElement(spline);}
  
  /**
   * Adopts the caller's vector itself instead of a copy. The old vector is emptied unless it is
   * the same object, since clearing would then erase the new data. Normals are left alone and may
   * no longer match the points.
   */
  public void setPoints(Vector newpoints) {
    if(points != newpoints) points.removeAllElements();
    points = newpoints;
    computeMax();
    computeMin();
  }
  
  /**
   * Each point is copied, so later changes to the array do not reach the curve.
   */
  public void setPoints(Point2d[] newpoints) {
    points.removeAllElements();
    for(int i = 0; i < newpoints.length; i++)
      points.addElement(new Point2d(newpoints[i]));
    computeMax();
    computeMin();
  }
  
  /**
   * Reads columns 0 and 1 of each row as x and y.
   */
  public void setPoints(Matrix newpoints) {
    points.removeAllElements();
    for(int i = 0; i < newpoints.getRows(); i++)
      points.addElement(new Point2d(newpoints.data[i][0],newpoints.data[i][1]));
    computeMax();
    computeMin();
  }
  
  public void setColors(Vector colors){
    this.colors = colors;
  }
  
  /**
   * Sets or clears only the given bits. Starting from 1, set(SPLINE, true) gives 3, then
   * set(POLYNOMIAL, false) gives 2.
   */
  public void setApproximationType(int type, boolean state) {
    if(state) this.approximationType |= type;
    if(!state) this.approximationType &= ~type;
  }
  /**
   * True if any bit of type is set in the current flags.
   */
  public boolean getApproximationType(int type) {
    return((this.approximationType & type) > 0);
  }
  public int getApproximationType() {
    return(this.approximationType);
  }
  
  public Vector getPoints()
  {return points;}
  
  public Vector getNormals()
  {return normals;}
  
  public Vector getConstrainedPoints()
  {return constrainedPoints;}
  
  public Vector getConstrainedNormals()
  {return constrainedNormals;}
  
  public Vector getColors(){
    return this.colors;
  }
  
  
  /**
   * Returns null for an index at or past the end of the normals list. A negative index throws from
   * elementAt.
   */
  public Vector2d getNormal(int index) {
    if(index < normals.size())
    { return (Vector2d) normals.elementAt(index);}
    else
    { return (Vector2d) null;}
  }
  
  /**
   * The previous vector is emptied before the new one is adopted, so any caller still holding it
   * sees it empty.
   */
  public void setNormals(Vector newnormals)
  {normals.removeAllElements(); //just to make sure....
  normals = newnormals;}
  
  public void setNormals(Vector2d[] newnormals) {
    normals.removeAllElements();
    for(int i = 0; i < newnormals.length; i++)
      normals.addElement(new Vector2d(newnormals[i]));
  }
  
  public void setNormals(Matrix newnormals) {
    normals.removeAllElements();
    for(int i = 0; i < newnormals.getRows(); i++)
      normals.addElement(new Vector2d(newnormals.data[i][0], newnormals.data[i][1]));
  }
  
  public Vector getPolynomials()
  {return polynomials;}
  
  public Vector getSplines()
  {return splines;}
  
  /**
   * Prints a message and returns null when the index is at or past the end. A negative index
   * throws from elementAt.
   */
  public double[] getCoefficients(int polyindex) {
    ImplicitPolynomial2D IP;
    if((polyindex >= polynomials.size()) || (polynomials.size() == 0))
    {
      System.out.println("Polynomial index outside of possible range.");
      return null;
    }
    IP = (ImplicitPolynomial2D) polynomials.elementAt(polyindex);
    return IP.getCoefficients();
  }
  
  /**
   * Each polynomial is cleared of zeros and then replaced in place by the object that rotate
   * returns.
   */
  public void rotateImplicitPolynomials(double degrees) {
    ImplicitPolynomial2D IP;
    for(int IPindex = 0; IPindex < polynomials.size(); IPindex++) {
      IP = (ImplicitPolynomial2D) polynomials.elementAt(IPindex);
      IP.clearZeros();
      IP = IP.rotate(degrees);
      polynomials.setElementAt(IP, IPindex);
    }
  }
  
  /**
   * Splines are rotated in place; the list entries are not replaced.
   */
  public void rotateSplines(double degrees) {
    Spline2D S;
    for(int Sindex = 0; Sindex < splines.size(); Sindex++){
      S = (Spline2D)splines.elementAt(Sindex);
      S.rotate(degrees);
    }
  }
  
  /**
   * Truncated copies are appended and the originals are kept. The bound is read once, so appended
   * copies are not visited again. With degrees 4 and 2 and truncdegree 3, one copy is appended and
   * the list grows to 3.
   */
  public void truncateImplicitPolynomials(int truncdegree) {
    ImplicitPolynomial2D IP, truncated_IP;
    int numpolys = polynomials.size();
    for(int IPindex = 0; IPindex < numpolys; IPindex++) {
      IP = (ImplicitPolynomial2D) polynomials.elementAt(IPindex);
      if(IP.getDegree() > truncdegree) {
        truncated_IP = IP.truncate(truncdegree);
        polynomials.add(truncated_IP);
      }
    }
  }
  
  /**
   * Returns the center index followed by up to N other indices in order of rising squared
   * distance; skipping the square root keeps the same order. The parameter hides the points field.
   */
  public int[] N_nearest_neighbors_indices(Vector points, int centerpt_idx, int N) {
    double distance[];
    Point2d pt, centerpt;
    boolean[] checked;
    int[] neighbor_indices;
    int i, j;
    distance = new double[points.size()];
    checked  = new boolean[points.size()];
    // The array holds N+1 entries only when there are more than N points. With 4 points and N = 4
    // it has length 4, and slot i = 4 is never filled because of the check at 274.
    if(points.size() > N) neighbor_indices = new int[N+1];
    else                  neighbor_indices = new int[points.size()];
    //first neighbor is by default the center point
    neighbor_indices[0] = centerpt_idx;
    //need to compute distances & sort them
    centerpt = (Point2d) points.elementAt(centerpt_idx);
    for(j = 0; j < points.size(); j++) {
      pt = (Point2d) points.elementAt(j);
      // Only the center itself is marked checked; a duplicate of it is a neighbour at distance 0.
      if(j == centerpt_idx)
        checked[j] = true;
      else {
        distance[j] = (centerpt.x-pt.x)*(centerpt.x-pt.x) + (centerpt.y-pt.y)*(centerpt.y-pt.y);
        checked[j] = false;
      }
    }
    //Find the N nearest neighbors (not including current point)
    for(i = 1; i < N+1; i++) {
      if(i < points.size()) {
        // Only the center is pre-checked, so an unchecked entry always remains for findMinDistance.
        j = findMinDistance(points.size(), distance, checked);
        checked[j] = true;
        neighbor_indices[i] = j;
      }
    }
    return neighbor_indices;
  }
  
  /**
   * Seeds min_index with the first unchecked entry, then scans for a smaller distance. The strict
   * < keeps the lowest index on ties. At least one entry must be unchecked, or the first loop runs
   * off the array.
   */
  public int findMinDistance(int numpoints, double[] distance, boolean[] checked) {
    int i, min_index;
    i = 0;
    while(checked[i] == true)
      i++;
    min_index = i;
    for(; i < numpoints; i++) {
      if(!checked[i]) {
        if(distance[i] < distance[min_index])
          min_index = i;
      }
    }
    return min_index;
  }
  
  public Vector computeCurvature(ImplicitPolynomial2D normIP, Vector locations) {
    IPMatrix IPGrad, IPGrad_perpendicular;
    IPMatrix norm_IPGrad_MAX;
    IPMatrix Hessian, curveMAX;
    ImplicitPolynomial2D norm_IPGrad;
    ImplicitPolynomial2D curvature_top;
    PolynomialFit Fitter;
    //obtain implicit polynomial from curve
    IPGrad = new IPMatrix(2,1);
    IPGrad_perpendicular = new IPMatrix(2,1);
    Hessian = new IPMatrix(2,2);
    Fitter = new PolynomialFit();
    //Obtain gradients
    IPGrad.data[0][0] = normIP.ComputeXorYGradient2D(true);
    IPGrad.data[1][0] = normIP.ComputeXorYGradient2D(false);
    //now use the gradients to obtain coordinates along the perpendicular of the curve
    IPGrad_perpendicular.data[0][0] = (ImplicitPolynomial2D) IPGrad.data[1][0].scale(-1.0);
    IPGrad_perpendicular.data[1][0] = (ImplicitPolynomial2D) IPGrad.data[0][0].copy();
    //Hessian
    Hessian.data[0][0] = ((ImplicitPolynomial2D)IPGrad.data[0][0]).ComputeXorYGradient2D(true);
    Hessian.data[0][1] = ((ImplicitPolynomial2D)IPGrad.data[0][0]).ComputeXorYGradient2D(false);
    Hessian.data[1][0] = ((ImplicitPolynomial2D)IPGrad.data[1][0]).ComputeXorYGradient2D(true);
    Hessian.data[1][1] = ((ImplicitPolynomial2D)IPGrad.data[1][0]).ComputeXorYGradient2D(false);
    
    IPMatrix tmp = IPMatrix.multiply(IPGrad_perpendicular.transpose(), Hessian);
    curveMAX = IPMatrix.multiply(tmp, IPGrad_perpendicular);
    curvature_top = (ImplicitPolynomial2D)curveMAX.data[0][0];
    
    norm_IPGrad_MAX = IPMatrix.multiply(IPGrad.transpose(), IPGrad);
    norm_IPGrad = (ImplicitPolynomial2D) norm_IPGrad_MAX.data[0][0];
    
    double curvature_MAX = Double.MIN_VALUE;
    double curvature_MIN = Double.MAX_VALUE;
    
    return null;
  }
  
  //computes the symbolic curvature extremum expression and stores it as a new polynomial
  public ImplicitPolynomial2D computeCurvatureExtrema(int IPindex) {
    IPMatrix IPGrad, IPGrad_perpendicular;
    IPMatrix norm_IPGrad;
    IPMatrix Hessian, curveMAX, del_curvature_top, del_curvature, term1, term2;
    IPMatrix curvature_extremumMAX;
    ImplicitPolynomial curvature_top;
    ImplicitPolynomial2D outIP, curvature_extremum_IP;
    ImplicitPolynomial normIP;
    PolynomialFit Fitter;
    //obtain implicit polynomial from curve
    IPGrad = new IPMatrix(2,1);
    IPGrad_perpendicular = new IPMatrix(2,1);
    Hessian = new IPMatrix(2,2);
    Fitter = new PolynomialFit();
    // IPindex must address an existing polynomial.
    normIP = (ImplicitPolynomial) polynomials.elementAt(IPindex);
    //Obtain gradients
    IPGrad.data[0][0] = normIP.computeSymbolicDerivative(0);
    IPGrad.data[1][0] = normIP.computeSymbolicDerivative(1);
    System.out.println("ImplicitCurve Gradient\n" + IPGrad);
    //now use the gradients to obtain coordinates along the perpendicular of the curve
    IPGrad_perpendicular.data[0][0] = IPGrad.data[1][0].scale(-1.0);
    IPGrad_perpendicular.data[1][0] = IPGrad.data[0][0].copy();
    System.out.println("ImplicitCurve Gradient Perpendicular\n" + IPGrad_perpendicular);
    //Hessian
    Hessian.data[0][0] = IPGrad.data[0][0].computeSymbolicDerivative(0);
    Hessian.data[0][1] = IPGrad.data[0][0].computeSymbolicDerivative(1);
    Hessian.data[1][0] = IPGrad.data[1][0].computeSymbolicDerivative(0);
    Hessian.data[1][1] = IPGrad.data[1][0].computeSymbolicDerivative(1);
    
    // tᵀHt is a 1×1 matrix. Up to sign, it is the numerator N of the implicit-curve curvature
    // N/|∇f|³.
    IPMatrix tmp = IPMatrix.multiply(IPGrad_perpendicular.transpose(), Hessian);
    curveMAX = IPMatrix.multiply(tmp, IPGrad_perpendicular);
    curvature_top = curveMAX.data[0][0];
    
    // Row vector holding the gradient of N, so that multiplying by t gives the derivative of N
    // along the curve.
    del_curvature_top = new IPMatrix(1,2);
    
    del_curvature_top.data[0][0] = curvature_top.computeSymbolicDerivative(0);
    del_curvature_top.data[0][1] = curvature_top.computeSymbolicDerivative(1);
    
    // 1×1 matrix holding |∇f|².
    norm_IPGrad = IPMatrix.multiply(IPGrad.transpose(), IPGrad);
    
    // part1 = (IPGrad.T * IPGrad) * del_curvature_top * IPGrad_perpendicular
    term1 = IPMatrix.multiply(norm_IPGrad, del_curvature_top);
    term1 = IPMatrix.multiply(term1, IPGrad_perpendicular);
    
    // part2 = (-3 * Hessian * IPGrad * curveMAX).T * IPGrad_perpendicular
    term2 = Hessian.scale(-3.0);
    term2 = IPMatrix.multiply(term2, IPGrad);
    term2 = IPMatrix.multiply(term2, curveMAX);
    term2 = IPMatrix.multiply(term2.transpose(), IPGrad_perpendicular);
    
    //del_curvature = (IPGrad.T * IPGrad) * (del_curvature_top * IPGrad_perpendicular) +
    //(-3 * Hessian * IPGrad * curveMAX).T * IPGrad_perpendicular
    del_curvature = IPMatrix.add(term1, term2);
    curvature_extremumMAX = del_curvature;
    //should check whether max or minimum curvature
    curvature_extremum_IP = new ImplicitPolynomial2D(curvature_extremumMAX.data[0][0]);
    System.out.println("Extremum IP");
    System.out.println(curvature_extremum_IP);
    // A fresh copy is appended, so each call adds one polynomial to the list and returns that same
    // object.
    outIP = new ImplicitPolynomial2D(curvature_extremum_IP);
    polynomials.add(outIP);
    return outIP;
  }
  
  public void estimateNormals() {
    Vector2d[] anormals;
    Vector newnormals;
    Matrix neighborMatrix;
    PolynomialFit pfitter;
    Point2d pt;
    Vector2d dir;
    Vector2d ground_truth = null;
    double dotprod;
    int centerpt_idx;
    int prev_centerpt_idx;
    int[] neighbor_indices;
    int i,j,k,iter;
    boolean newptFound;
    // Each normal comes from a line fit through the center and its 4 nearest neighbours, up to 5
    // rows in all.
    int num_neighbors = 4;
    
    anormals     = new Vector2d[points.size()];
    newnormals   = new Vector();
    neighborMatrix  = new Matrix(num_neighbors+1, 2);
    pfitter      = new PolynomialFit();
    boolean[] checked = new boolean[points.size()];
    
    if(points.size() < num_neighbors) {
      System.out.println("Not enough points to estimate normals!");
      return;
    }
    // Estimation runs only when some points still lack normals.
    if(points.size() == normals.size()){
      System.out.println("Estimation not done - a set of normals already exists.");
      return;
    }
    
    for(i = 0; i < points.size(); i++) {
      anormals[i]      = new Vector2d();
    }
    // Points that already have normals count as visited and keep those normals.
    for(i = 0; i < normals.size(); i++) {
      checked[i] = true;
    }
    
    centerpt_idx = 0;
    // Starts at the first point with no normal. This assumes the existing normals cover a prefix
    // of the points.
    if(normals.size() > 0) centerpt_idx = normals.size();
    // i only counts the steps, one per point without a normal. The point actually handled is
    // centerpt_idx, which each step moves to a new unvisited point.
    for(i = centerpt_idx; i < points.size(); i++) {
      //collect X nearest neighbor points
      neighbor_indices = N_nearest_neighbors_indices(points, centerpt_idx, num_neighbors);
      neighborMatrix  = new Matrix(neighbor_indices.length, 2);
      prev_centerpt_idx = centerpt_idx;
      checked[centerpt_idx] = true;
      newptFound = false;
      for(j = 0; j < neighbor_indices.length; j++) {
        pt = (Point2d) points.elementAt(neighbor_indices[j]);
        neighborMatrix.data[j][0] = pt.x;
        neighborMatrix.data[j][1] = pt.y;
        // The last unvisited neighbour in the list becomes the next center, because later matches
        // overwrite earlier ones.
        if(!checked[neighbor_indices[j]]) {
          centerpt_idx = neighbor_indices[j];
          newptFound = true;
        }
        else if(checked[neighbor_indices[j]] && ground_truth == null) {
          if(neighbor_indices[j] < normals.size())
            ground_truth = (Vector2d) normals.elementAt(neighbor_indices[j]);
        }
      }
      
      //estimate normal
      dir = pfitter.eigen_linefit2D(neighborMatrix);
      if(ground_truth != null){
        dotprod = dir.x*ground_truth.x + dir.y*ground_truth.y;
        // Flips the direction to agree with the reference. For example, dir (0,-1) against
        // reference (0.1,0.9) gives a dot product of -0.9, so dir becomes (0,1).
        if(dotprod < 0) {dir.x *= -1.0;dir.y *= -1.0;}
        // The oriented normal becomes the reference for the next center, which carries a
        // consistent orientation along the walk.
        ground_truth = dir;
      }
      else
        ground_truth = dir;
      anormals[prev_centerpt_idx].x = dir.x;
      anormals[prev_centerpt_idx].y = dir.y;
      //repeat if needed, widening the neighborhood of already visited points
      int num_neighbors1 = num_neighbors;
      iter = 0;
      while((iter < 3) && (!newptFound)) {
        j = 0;
        while((j < points.size()) && (!newptFound)) {
          if(checked[j] == true) {
            neighbor_indices = N_nearest_neighbors_indices(points, j, num_neighbors1);
            for(k = 0; k < neighbor_indices.length; k++) {
              if(!checked[neighbor_indices[k]]){
                centerpt_idx = neighbor_indices[k];
                newptFound = true;
                ground_truth = anormals[j];
              }
            }
          }
          j++;
        }
        num_neighbors1 += 4;
        iter++;
      }
      // As a last resort, the highest-index unvisited point is picked and the reference is
      // dropped, so its orientation starts fresh.
      if(newptFound == false) {
        for(j = 0; j < points.size(); j++) {
          if(!checked[j]) {
            centerpt_idx = j;
            newptFound = true;
          }
          ground_truth = null;
        }
      }
    }
    
    // Existing normals keep their slots, and the estimates fill the remaining ones.
    for(i = 0; i < points.size(); i++) {
      if(i < normals.size())
        newnormals.addElement(normals.elementAt(i));
      else
        newnormals.addElement(anormals[i]);
    }
    
    if( (newnormals != null) && (newnormals.size()==points.size()) ) {
      // The old vector object is emptied before it is replaced. addConstraintNormal relies on this
      // by copying it beforehand.
      normals.removeAllElements(); //just to make sure...
      normals = newnormals;
    }
  }
  
  
  /**
   * Moves data so its mean sits at the origin and returns the mean that was subtracted. The
   * Point2d objects are changed in place, so anyone holding them sees the shift.
   */
  public Point2d centerData() {
    Point2d mean, pt;
    Spline2D spline;
    
    if(approximationType == POLYNOMIAL) {
      mean = new Point2d(0,0);
      for(int i = 0; i < points.size(); i++) {
        pt = (Point2d) points.elementAt(i);
        mean.x += pt.x;
        mean.y += pt.y;
      }
      // With no points this is 0/0, so the returned mean is NaN.
      mean.x /= points.size();
      mean.y /= points.size();
      for(int i = 0; i < points.size(); i++) {
        pt = (Point2d) points.elementAt(i);
        pt.x -= mean.x;
        pt.y -= mean.y;
      }
      computeMax();
      computeMin();
      return mean;
    }
    else if(approximationType == SPLINE) {
      mean = new Point2d(0,0);
      for(int i = 0; i < splines.size(); i++) {
        spline = (Spline2D) splines.elementAt(i);
        // The mean is reset for each spline. The returned value is the last spline's mean, or
        // (0,0) when there are no splines.
        mean = new Point2d(0,0);
        for(int j = 0; j < spline.controlPoints.size(); j++) {
          pt = (Point2d) spline.controlPoints.elementAt(j);
          mean.x += pt.x;
          mean.y += pt.y;
        }
        // The mean is reset per spline, so each spline is centered on its own mean.
        mean.x /= (double)spline.controlPoints.size();
        mean.y /= (double)spline.controlPoints.size();
        for(int j = 0; j < spline.controlPoints.size(); j++) {
          pt = (Point2d) spline.controlPoints.elementAt(j);
          pt.x -= mean.x;
          pt.y -= mean.y;
        }
      }
      // The bounds are rebuilt from the point cloud, which this branch does not move.
      computeMax();
      computeMin();
      return mean;
    }
    else
      return new Point2d();
  }
  
  /**
   * Resets the bound and rescans every point, so it also shrinks. With no points, the sentinel
   * stays in place.
   */
  public void computeMax() {
    Point2d pt;
    max.x = Integer.MIN_VALUE;
    max.y = Integer.MIN_VALUE;
    for(int i = 0; i < points.size(); i++) {
      pt = (Point2d) points.elementAt(i);
      if(pt.x > max.x)  max.x = pt.x;
      if(pt.y > max.y)  max.y = pt.y;
    }
  }
  
  public void computeMin() {
    Point2d pt;
    min.x = Integer.MAX_VALUE;
    min.y = Integer.MAX_VALUE;
    for(int i = 0; i < points.size(); i++) {
      pt = (Point2d) points.elementAt(i);
      if(pt.x < min.x)  min.x = pt.x;
      if(pt.y < min.y)  min.y = pt.y;
    }
  }
  
  /**
   * Returns the live bound object, so a caller's change to it alters the curve's bounds.
   */
  public Point2d getDataMin() {
    return min;
  }
  
  public Point2d getDataMax() {
    return max;
  }
  
  /**
   * Empties the point, normal, polynomial, color and spline lists in place and resets the bounds.
   * The constraint lists, flags and approximation type are left alone.
   */
  public void clear() {
    if(points != null)
      points.removeAllElements();
    if(normals != null)
      normals.removeAllElements();
    if(polynomials != null)
      polynomials.removeAllElements();
    if(colors !=null)
      this.colors.removeAllElements();
    this.colors=null;
    if(splines != null)
      splines.removeAllElements();
    min.x = Integer.MAX_VALUE;
    min.y = Integer.MAX_VALUE;
    max.x = Integer.MIN_VALUE;
    max.y = Integer.MIN_VALUE;
  }
  public void clearIP() {
    this.polynomials.removeAllElements();
  }
  
  public void clearSplines() {
    this.splines.removeAllElements();
  }
  
  public void print() {
    Point2d pt;
    Vector2d dir;
    Spline2D S;
    ImplicitPolynomial2D IP;
    for(int i = 0; i < points.size(); i++) {
      pt = (Point2d) points.elementAt(i);
      System.out.println("Point **** " + pt);
      // A normal is printed only for points that have one.
      if(i < normals.size()) {
        dir = (Vector2d) normals.elementAt(i);
        System.out.println("Normal **** " + dir);
      }
    }
    for(int i = 0; i < polynomials.size(); i++) {
      IP = (ImplicitPolynomial2D) polynomials.elementAt(i);
      IP.print();
    }
    for(int i = 0; i < splines.size(); i++) {
      S = (Spline2D) splines.elementAt(i);
      S.print();
    }
  }
  
}
