/*
 * Builds a chain of cubic Bezier sections in the plane from control points stored in pairs, each
 * with a handle offset and its absolute handle end, and samples them into a polyline. The add,
 * update and rotate methods edit the shared lists and the selection fields in place, then call
 * calcPoints. calcPoints rebuilds the samples, the cumulative arc lengths, the straight-line
 * distances from the first sample and the bounding box size. The getCoords queries interpolate
 * linearly between neighbouring samples, so they reflect the state after the last calcPoints call.
 */
package datastructures;

import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class Spline2D {
  Point2d splineDimensions = new Point2d();  //The dimension of the bounding box of the spline
  /**
   * Section i uses entries 2i and 2i+1; with concatenation, a section's start entry is the same
   * Point2d object as the previous section's end.
   */
  Vector controlPoints = new Vector(10,10);
  /**
   * Handle offsets relative to the control point at the same index; handleEnds holds the matching
   * absolute positions (point plus handle), and the three lists stay index-aligned.
   */
  Vector handles = new Vector(20,20);
  Vector handleEnds = new Vector(20,20);
  Vector points = new Vector(100,100);
  Point2d pointsArray[];
  float arcLengths[] = new float[100];           //The arc length at each "points" entry
  float pointDistances[] = new float[100];           //The distance from the first point at each "points" entry
  double samplingPeriod = 0.05;
  int order = 3;
  /**
   * Counts complete sections; raised each time controlPoints reaches an even size.
   */
  int numSplines = 0;
  /**
   * When false and concatenation is on, editing a handle mirrors the partner handle across the
   * shared point, keeping the joint smooth.
   */
  boolean createCusps = false; 
  boolean concatenate = true;
  /**
   * Index of the selection in the parallel lists; odd means a section end and even a section
   * start, which the update methods use to find the partner entry.
   */
  int selectedIndex = 0;
  
  Vector2d selectedHandle;
  Point2d selectedHandleEnd;
  Point2d selectedPoint;

  // Insert a new (initially corner) control point
  public void addPointHandlePair(Point2d point, Vector2d handle) {
   Point2d handlePoint = new Point2d();
   // The handle end is stored absolute: point plus the handle offset.
   handlePoint.add(handle,point);
   
   // Add a duplicate point/handle (mirrored) to concatenate
   if(concatenate &&  splineComplete()) {          
       // Adds the very same Point2d object, not a copy, so the new section starts where the last
       // ended. Example: last handle (1,2) at point (5,5) gives a start handle (-1,-2) with end
       // (4,3).
       controlPoints.add(controlPoints.elementAt(controlPoints.size()-1));      
       Vector2d newHandle = new Vector2d((Vector2d)handles.elementAt(handles.size()-1));
       Point2d newHandlePoint = new Point2d();
       newHandle.scale(-1.0);
       newHandlePoint.add(newHandle, (Point2d)controlPoints.elementAt(controlPoints.size()-1));
       handleEnds.add(newHandlePoint);
       handles.add(newHandle);
   }
      
   // Add the new point 
   controlPoints.add(point);
   handleEnds.add(handlePoint);
   handles.add(handle);
   
   selectedHandle = handle;
   selectedHandleEnd = handlePoint;
   selectedPoint = point;
   selectedIndex = handles.size()-1;
   
   // Entries go in pairs: the first call gives size 1 and no section, the second size 2 and one
   // section; later calls add a duplicate and then this point, so the count becomes even again.
   if (controlPoints.size()%2==0) { numSplines++; }
   calcPoints();  
  }
    
  // Insert a new (initially corner) control point
  public void addPointHandlePair(Point2d point, Point2d handlePoint) {
   Vector2d handle = new Vector2d();
   handle.sub(handlePoint,point);
   
   // Add a duplicate point/handle (mirrored) to concatenate
   if(concatenate &&  splineComplete()) {          
       controlPoints.add(controlPoints.elementAt(controlPoints.size()-1));      
       Vector2d newHandle = new Vector2d((Vector2d)handles.elementAt(handles.size()-1));
       Point2d newHandlePoint = new Point2d();
       newHandle.scale(-1.0);
       newHandlePoint.add(newHandle, (Point2d)controlPoints.elementAt(controlPoints.size()-1));
       handleEnds.add(newHandlePoint);
       handles.add(newHandle);
   }
      
   // Add the new point 
   controlPoints.add(point);
   handleEnds.add(handlePoint);
   handles.add(handle);
   
   selectedHandle = handle;
   selectedHandleEnd = handlePoint;
   selectedPoint = point;
   selectedIndex = handles.size()-1;
   
   if (controlPoints.size()%2==0) { numSplines++; }
   calcPoints();  
  }
    
  /**
   * Returns the first index whose handle end lies strictly closer than epsilon and selects that
   * entry with its control point and handle; returns -1 and leaves the selection unchanged if none
   * does.
   */
  public int selectHandle(Point2d point, double epsilon) {
  for (int i = 0;i < handleEnds.size();i++) {

    if (point.distance((Point2d)handleEnds.elementAt(i)) < epsilon) {
      selectedPoint = (Point2d)controlPoints.elementAt(i);     // select the control point too
      selectedHandle = (Vector2d)handles.elementAt(i);
      selectedHandleEnd = (Point2d)handleEnds.elementAt(i);
      selectedIndex = i;
      return i;
    }
    
  }
  return -1;
}
 
 
  /**
   * Same search over control points; a shared junction point matches first at the odd end index of
   * the earlier section.
   */
  public int selectPoint(Point2d point, double epsilon) {
  for (int i = 0;i < controlPoints.size();i++) {
    if (point.distance((Point2d)controlPoints.elementAt(i)) < epsilon) {
      selectedPoint = (Point2d)controlPoints.elementAt(i);     // select the control point too
      selectedHandle = (Vector2d)handles.elementAt(i);
      selectedHandleEnd = (Point2d)handleEnds.elementAt(i);
      selectedIndex = i;
      return i;
    }
  }
  return -1;
}
  
     
  /**
   * True when at least one point exists and the count is even, so the last section has both ends
   * and the next add starts a new one.
   */
  public boolean splineComplete() {
  if (controlPoints.size()==0 || controlPoints.size()%2==1) {
    return false; }
  else { return true; }
}
  
 // Set position of the handle end point - update points
  public void updateSelectedHandle(Point2d newHandlePoint) {
      
    // selectedHandle is the stored object, so this updates the handles list in place.
    selectedHandle.sub(newHandlePoint,selectedPoint);
    selectedHandleEnd.set(newHandlePoint);
    Point2d point = selectedPoint;
    
    // Adjust position of the opposite control
    if (!createCusps && concatenate) {
        // An odd index ends a section; if a following section exists, its start handle at index+1
        // shares this point. That handle is pointed opposite the edited one but keeps its own
        // length, e.g. edited handle (2,0) and partner length 3 give (-3,0).
        if (selectedIndex%2 == 1 && selectedIndex < handles.size()-1) {
            Vector2d nextHandle = (Vector2d)handles.elementAt(selectedIndex+1);
            Point2d nextHandleEnd = (Point2d)handleEnds.elementAt(selectedIndex+1);
            double nextMag = nextHandle.length();
            nextHandle.scale(-1.0, selectedHandle);
            nextHandle.normalize();
            nextHandle.scale(nextMag);
            nextHandleEnd.add(point,nextHandle); 
        }
        
        // An even index above zero starts a section; the partner is the previous section's end
        // handle at index-1.
        if (selectedIndex%2 == 0  && selectedIndex > 0) {
            Vector2d nextHandle = (Vector2d)handles.elementAt(selectedIndex-1);
            Point2d nextHandleEnd = (Point2d)handleEnds.elementAt(selectedIndex-1);
            double nextMag = nextHandle.length();
            nextHandle.scale(-1.0, selectedHandle);
            nextHandle.normalize();
            nextHandle.scale(nextMag);
            nextHandleEnd.add(point,nextHandle);
        }
    }
    
    
    // Recalculate the curve
    calcPoints();   
}

   // Set position of a control point - maintain handle positions
  public void updateSelectedPoint(Point2d newPoint) {
      
    Vector2d delta = new Vector2d();
    delta.sub(newPoint,selectedPoint);
    
    // Handles are offsets, so only the absolute ends need shifting by the same delta to keep each
    // handle's shape.
    selectedHandleEnd.add(delta);
    selectedPoint.set(newPoint);
    
    if (concatenate) {
        // When the partner point was added by concatenation it is the same object, already moved,
        // so only its handle end still needs the delta.
        if (selectedIndex%2 == 1 && selectedIndex < handles.size()-1) {
            Point2d nextHandleEnd = (Point2d)handleEnds.elementAt(selectedIndex +1);
            Point2d nextPoint = (Point2d)controlPoints.elementAt(selectedIndex+1);
            nextHandleEnd.add(delta);
            nextPoint.set(newPoint);
        }
        
        if (selectedIndex%2 == 0  && selectedIndex > 0) {
            Point2d nextHandleEnd = (Point2d)handleEnds.elementAt(selectedIndex -1);
            Point2d nextPoint = (Point2d)controlPoints.elementAt(selectedIndex-1);
            nextHandleEnd.add(delta);
            nextPoint.set(newPoint);
        }
    }
    
    // Recalculate the curve
    calcPoints();   
}
  
  public Vector getPoints() {
  return points;
}
  
   public Vector getControlPoints() {
  return controlPoints;
}
  
  public Vector getHandleEnds() {
  return handleEnds;
}
  
  public void allowCreateCusps() {
 createCusps = true;
}
  
   public void disableCreateCusps() {
 createCusps = false;
}
   
   public Point2d getDimensions() { 
       return splineDimensions;
   }
   
  // Sample each cubic Bezier section, then update arc lengths, distances and bounding box
  public synchronized Vector calcPoints() {
    double t=0;
    Point2d X0 = new Point2d();
    Point2d X1 = new Point2d();
    Point2d H0 = new Point2d();
    Point2d H1 = new Point2d();
    
    points.removeAllElements();
    for(int i=0;i<numSplines;i++) {
      X0 = (Point2d)controlPoints.elementAt(2*i);
      X1 = (Point2d)controlPoints.elementAt(2*i+1);
      H0 = (Point2d)handleEnds.elementAt(2*i);
      H1 = (Point2d)handleEnds.elementAt(2*i+1);        
    
    // t runs from 1 down to 0, so each section starts at X0 and ends at X1; a period of 0.05 gives
    // 21 samples per section, and neighbouring sections both emit their shared joint.
    for(int T=0;T<=1/samplingPeriod;T++) {          
      t = 1.0-(T*samplingPeriod);
      Point2d splineSample = new Point2d();
      // Cubic Bernstein weights of X0, H0, H1 and X1, summing to 1; at t=0.5 each end gets 0.125
      // and each handle end 0.375.
      splineSample.scaleAdd(t*t*t, X0, splineSample);
      splineSample.scaleAdd(3*(1-t)*t*t, H0, splineSample);
      splineSample.scaleAdd(3*t*(1-t)*(1-t), H1, splineSample);
      splineSample.scaleAdd((1-t)*(1-t)*(1-t),X1,splineSample);
      points.add(splineSample);
    }        
  }  
    // arcLengths[i] is the polyline length up to sample i, with index 0 left at 0; both arrays are
    // sized to the sample count.
    arcLengths = new float[points.size()];
    pointDistances = new float[points.size()];
    float accum = 0;
    // Array snapshot read by the getCoords queries.
    pointsArray = (Point2d[])(points.toArray(new Point2d[0]));
    for (int i=1;i<pointsArray.length;i++) {
        accum += pointsArray[i].distance(pointsArray[i-1]); 
        arcLengths[i]=accum;          
    }
    
    // Extremes start at the opposite bounds so the first sample sets both.
    Point2d min = new Point2d(Double.MAX_VALUE,Double.MAX_VALUE);
    Point2d max = new Point2d(-Double.MAX_VALUE,-Double.MAX_VALUE);
    
    for (int i=0;i<pointsArray.length;i++) {
        // Straight-line distance to the first sample, which, unlike arcLengths, need not grow
        // along the curve.
        pointDistances[i]=(float)(pointsArray[i].distance(pointsArray[0])); 
        if (pointsArray[i].x > max.x) max.x = pointsArray[i].x;
        if (pointsArray[i].y > max.y) max.y = pointsArray[i].y;
        if (pointsArray[i].x < min.x) min.x = pointsArray[i].x;
        if (pointsArray[i].y < min.y) min.y = pointsArray[i].y;
    }
    
    splineDimensions.sub(max,min);
    
    System.out.println("Spline2D: calculated. Dimensions: "+splineDimensions);
    return points;    
  }
  
  /**
   * Rotates by theta radians about the origin, as a rotation about the z axis of a 3D transform
   * applied with z set to 0.
   */
  public void rotate(double theta) {
    Vector3d v3D = new Vector3d();
    Vector2d v2D = new Vector2d();
    Point2d p2D = new Point2d();
    
    Vector3d roteuler2d = new Vector3d(0.0,0.0,theta);  
    Transform3D EulerXform = new Transform3D();  
    EulerXform.setEuler(roteuler2d);
  
    // Rotation is about the origin; handle ends are rebuilt from the rotated points and handles,
    // and calcPoints below reads them.
    for(int i=0;i < points.size();i++) {
      p2D = (Point2d)points.elementAt(i);
      v3D.set(p2D.x,p2D.y,0.0);
      EulerXform.transform(v3D);
      p2D.set(v3D.x,v3D.y);
    }
    for(int i=0;i < controlPoints.size();i++) {
      // A point shared by two sections appears twice as the same object; skipping the repeat keeps
      // it from being rotated twice.
      if (i > 0 && controlPoints.elementAt(i) == controlPoints.elementAt(i-1)) continue;
      p2D = (Point2d)controlPoints.elementAt(i);
      v3D.set(p2D.x,p2D.y,0.0);
      EulerXform.transform(v3D);
      p2D.set(v3D.x,v3D.y);
    }
    for(int i=0;i < handles.size();i++) {
      v2D = (Vector2d)handles.elementAt(i);
      v3D.set(v2D.x,v2D.y,0.0);
      EulerXform.transform(v3D);
      v2D.set(v3D.x,v3D.y);
      ((Point2d)handleEnds.elementAt(i)).add((Point2d)controlPoints.elementAt(i), v2D);
    }
    
    // Recalculate the curve
    calcPoints();   
  }
  
   public float[] getPointDistances() {
 return pointDistances;
}
  
   /**
    * Total polyline length, the last cumulative entry; needs at least one sample.
    */
   public float getArcLength() {
 return arcLengths[arcLengths.length-1];
}
   
  /**
   * Finds the first sample whose cumulative length reaches the target and interpolates from the
   * one before. Example: lengths 0, 2, 5 with target 3 give interp 1/3 between samples 1 and 2. A
   * target beyond the total leaves (0,0).
   */
  public synchronized Point2d getCoordsAtArcLength(float arcLength) {
  Point2d coord = new Point2d();
  float interp = 0.0f;
  
  for (int i=1; i<arcLengths.length; i++) {
    if (arcLengths[i]>=arcLength) {           
        interp = (arcLength-arcLengths[i-1])/(arcLengths[i]-arcLengths[i-1]);          
        coord.set(pointsArray[i-1]);
        coord.interpolate(pointsArray[i],interp);        
        break;
    } 
  }

  return coord;
}
   
  /**
   * Same search over distances from the first sample, so it stops at the first sample that reaches
   * the distance even if the curve comes back within it later.
   */
  public synchronized Point2d getCoordsAtDistance(float distance) {
  Point2d coord = new Point2d();
  float interp = 0.0f;
  
  for (int i=1; i<pointDistances.length; i++) {
    if (pointDistances[i]>=distance) {           
        interp = (distance-pointDistances[i-1])/(pointDistances[i]-pointDistances[i-1]);          
        coord.set(pointsArray[i-1]);
        coord.interpolate(pointsArray[i],interp);        
        break;
    } 
  }

  return coord;
}
  

  
/**
 * The argument is an x coordinate: finds the first sample with x at or beyond it and interpolates
 * from the previous sample; if no sample reaches it, the last sample is returned.
 */
public synchronized Point2d getCoordsAtX(float distance) {

  Point2d coord = new Point2d();
  float interp = 0.0f;
  
  for (int i=1; i<pointsArray.length; i++) {
    if (pointsArray[i].x>=distance) {           
        interp = (float)(distance-pointsArray[i-1].x)/(float)(pointsArray[i].x-pointsArray[i-1].x);          
        coord.set(pointsArray[i-1]);
        coord.interpolate(pointsArray[i],interp);     
        break;
    }
    
    if (i==pointsArray.length-1) coord.set(pointsArray[i]); 
  }

  return coord; 
} 
  
  public void print() {  // Convienience function
  System.out.println("This spline has "+numSplines+" sections, "+controlPoints.size()+" control points, "+points.size()+" points, "+controlPoints);
}

}
