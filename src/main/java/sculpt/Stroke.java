/*
 * Keeps an ordered list of Datum points and mirrors their positions into a growable Java3D point
 * geometry under strokeBG. strokeBG has two child groups: spreadBG for each datum's spread shape
 * and dataPointsBG for the shared point shape. Points come in through addDatum or the makeStroke
 * methods, which clear first and then recompute the centre; the data array is rebuilt from
 * dataVector after changes. findGeometricParameters derives a unit direction from the first to the
 * last datum and two end planes, which containsPoint tests against. Visibility is one static mode
 * for all strokes, applied by attaching or detaching the child groups.
 */
package sculpt;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import utils.Java3DUtils;

/**
 *Defines data points as a list, with 3D spatial coordinates and scale info
 */
public class Stroke {
	/**
	 * Modes read by updateVisibility: hide everything, show everything, or show points without
	 * spread shapes.
	 */
	public static final int INVISIBLE = 0;
	public static final int VISIBLE = 1;
	public static final int SPREAD_INVISIBLE = 2;	
	/**
	 * Holds the Datum objects; data is an array copy of it, and the loops index data while using
	 * dataVector.size() as the bound, so both must agree.
	 */
	public Vector dataVector;
	public Datum [] data;
	public float trans;
	public BranchGroup strokeBG;
	public BranchGroup spreadBG;
	public BranchGroup dataPointsBG;
	public Vector3f avgDirection;
	public boolean hasDirection = false;
	/**
	 * Two planes stored as (x, y, z, w), each with normal avgDirection, through the first and the
	 * last datum; they are set only when there is more than one datum.
	 */
	public Vector4f [] boundingPlanes;
	public Vector siteVector;
	public float expSum;
	public boolean selected = false;
	public Point3f dataCenter = new Point3f();
	public Transform3D initialOrientation = new Transform3D();
	public Transform3D initialTranslation = new Transform3D();
	public float spreadScale = 1.0f;
	public float weightScale = 1.0f;
    public float distThreshold = 0.0f;
    public float distThresholdSquared = 0.0f;
    public PointArray dataGeometry;
    public Shape3D pointShape;
    /**
     * Static, so one value is shared by every stroke; Stroke(int) changes it for all strokes, not
     * only the new one.
     */
    public static int visibility = VISIBLE;
 
	public Stroke(){

		avgDirection = new Vector3f();
		dataVector = new Vector(50,50);
		siteVector = new Vector(500,500);
    	trans = 0.0f;
		strokeBG = new BranchGroup();
        spreadBG = new BranchGroup();
        dataPointsBG = new BranchGroup();
		// Starts empty because updateDataArray leaves the array alone while dataVector is empty.
		data = new Datum[0];
        updateDataArray();
		
		// Room for 256 vertices at first; addDatum doubles the capacity when it is full, and a
		// valid count of zero means nothing is drawn.
		dataGeometry = new PointArray(256,GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		dataGeometry.setValidVertexCount(0);
		Java3DUtils.setStandardPermissions(dataGeometry);
		// removeDatum reads colours and addDatum writes them, which needs these capabilities.
		dataGeometry.setCapability(GeometryArray.ALLOW_COLOR_READ);
		dataGeometry.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
		pointShape = new DynamicShape3D( dataGeometry, Datum.datumPointAppearance );
		Java3DUtils.setStandardPermissions(pointShape);
		
		Java3DUtils.setStandardPermissions(strokeBG);
		Java3DUtils.setStandardPermissions(spreadBG);
        Java3DUtils.setStandardPermissions(dataPointsBG);
		
		dataPointsBG.addChild(pointShape);
		strokeBG.addChild(spreadBG);
		strokeBG.addChild(dataPointsBG);
        // Applies the current static mode; in Stroke(int) this runs inside this() before the new
        // mode is stored, so the new stroke still shows the previous mode.
        updateVisibility();
	}
	
	public Stroke(int vis){
	    this();
	    visibility = vis;
	}
	
	/**
	 * When the vector is empty the old array is kept, so after clear() data can still hold
	 * detached datums; loops stay safe only by bounding on dataVector.size().
	 */
	public void updateDataArray(){
		if (dataVector.size() > 0){
		    data = (Datum []) dataVector.toArray(new Datum[0]);
		}		
	}
	
	public void select(){
	    selected = true;
	}
	
	public void deselect(){
	    selected = false;
	}
	
	public void addSite(Site site){
	    siteVector.add(site);
	}
	
	public void removeSite(Site site){
	    siteVector.remove(site);
	}
	
	/**
	 * Uses only the endpoints, not every segment: first (0,0,0) and last (0,0,2) give (0,0,1);
	 * with one datum or none, both avgDirection and hasDirection keep their old values.
	 */
	public void findAvgDirection(){
		if (dataVector.size() > 1){
			avgDirection.sub(data[dataVector.size()-1].coordinates,data[0].coordinates);
			hasDirection = true;
			avgDirection.normalize();
		}		
	}
	
    public Vector3f getAvgDirection(){
    	return avgDirection;
    }    
	
    public void findGeometricParameters(){
    	findAvgDirection();
    	if (dataVector.size() > 1){
			Vector3f pv = new Vector3f();
    		boundingPlanes = new Vector4f[2];
			for (int i=0; i<2; i++){
				//find point on plane
				pv.set(data[i*(dataVector.size()-1)].coordinates);
				// w = -p·d, so for a unit d, x·d + w is the signed distance of x past the end
				// point along the stroke direction.
				boundingPlanes[i] = new Vector4f(avgDirection.x,avgDirection.y,avgDirection.z,-1.0f * pv.dot(avgDirection));
			}				
    	}
    	getDataCenter();
    }
    
    /**
     * With direction (0,0,1) and ends at z=0 and z=2, w0=0 and w1=-2; a point at z=1 gives 1>0 and
     * -1<0, so it is inside, while points exactly on a plane fail the strict tests.
     */
    public boolean containsPoint(Point3f point){
    	if (hasDirection){
	    	Vector3f pv = new Vector3f(point);
	    	//keep point in plane 0's half-space and in plane1's other half-space
	    	if ((pv.dot(avgDirection) + boundingPlanes[0].w > 0.0f)
	    			&& (pv.dot(avgDirection) + boundingPlanes[1].w < 0.0f)){
	    		return true;
	    	}
    	}
    	return false;
    }
	
	//Basic stroke methods follow    
    public Vector getDataVector(){
		return dataVector;
	}
    
    public void setDataVector(Vector points){
		dataVector = points;
	}
	    	
    public BranchGroup getBG(){
		return strokeBG;
	}
	
	/**
	 * Detaches each datum before emptying the list and hides all vertices; the data array itself
	 * is not rebuilt.
	 */
	public void clear(){
		for (int i = 0; i<dataVector.size(); i++){
			data[i].detach();
		}
		dataVector.removeAllElements();
		dataGeometry.setValidVertexCount(0);
	}

	
	public void makeStrokeFromPoints(Vector pointVector){
		clear();
		for (int i = 0; i<pointVector.size(); i++){
			addDatum((Point3f)pointVector.elementAt(i));
		}
		getDataCenter();
		System.out.println("Stroke: Made stroke from points");
	}
	
	/**
	 * Each 2D point is placed at z=0 and then moved by xform before being added.
	 */
	public void makeStrokeFrom2DPoints(Vector pointVector, Transform3D xform){
		clear();
		for (int i = 0; i<pointVector.size(); i++){
			Point2d newpt = (Point2d)pointVector.elementAt(i);
			Point3f newpt3 = new Point3f((float)newpt.x,(float)newpt.y,0);
			xform.transform(newpt3);
			addDatum(newpt3);
		}
		getDataCenter();
		System.out.println("Stroke: Made stroke from 2d points");
		
	}
	
	/**
	 * Shifts the datum coordinates in place by the stored dataCenter, so getDataCenter must have
	 * run first; the point geometry is not changed.
	 */
	public void removeDataCenterFromData(){
		for (int i = 0; i<dataVector.size(); i++){
			data[i].coordinates.sub(this.dataCenter);
		}
	}
	
	public void SetDatumTransform(TransformGroup dTG, Point3f datum){
		Vector3d goTo = new Vector3d(datum);
		Transform3D t = new Transform3D();
		t.set(goTo);
		dTG.setTransform(t);		
	}
	
	/**
	 * Pushes the new scale to the existing datums; addDatum gives later datums the stored value.
	 */
	public synchronized void setSpreadScale(float nSpread){
		spreadScale = nSpread;
		for (int i = 0; i<dataVector.size(); i++){
			data[i].setSpreadScale(spreadScale);
		}
		System.out.println("Stroke: updatedSpreadScale: " + nSpread);
	}
	
	public synchronized void setWeightScale(float nWeight){
		weightScale = nWeight;
		for (int i = 0; i<dataVector.size(); i++){
			data[i].setWeightScale(weightScale);
		}
		System.out.println("Stroke: updatedWeightScale: " + nWeight);
	}
	
	public synchronized void setDistanceThreshold(float distance){
		distThreshold = distance;
		distThresholdSquared = distance*distance;
		for (int i = 0; i<dataVector.size(); i++){
			data[i].setDistanceThreshold(distance);
		}
	}
	
	public void updateDataShapes(){
		for (int i = 0; i<dataVector.size(); i++){
			data[i].updateShapes();
		}
	}
	
	public void addDatum(Point3f datumPoint){
		addDatum(datumPoint, 1.0f, 1.0f);
	}
	
	public void addDatum(Point3f datumPoint, float weight, float spread){
		// grow the point geometry when it is full
		if (dataGeometry.getValidVertexCount() == dataGeometry.getVertexCount()){
			PointArray newGeom = new PointArray(dataGeometry.getVertexCount()*2,GeometryArray.COORDINATES | GeometryArray.COLOR_3);
	 		Point3f []coords = new Point3f [dataGeometry.getVertexCount()];
	 		for(int i = 0; i < coords.length; i++)
	 			coords[i] = new Point3f();
	 		dataGeometry.getCoordinates(0, coords);
	 		newGeom.setCoordinates(0, coords);
	 		Color3f []colors = new Color3f [dataGeometry.getVertexCount()];
	 		for(int i = 0; i < colors.length; i++)
	 			colors[i] = new Color3f();
	 		dataGeometry.getColors(0, colors);
	 		newGeom.setColors(0, colors);
			// The old geometry was full, so its whole capacity is valid.
			newGeom.setValidVertexCount(dataGeometry.getVertexCount());
			Java3DUtils.setStandardPermissions(newGeom);
			newGeom.setCapability(GeometryArray.ALLOW_COLOR_READ);
			newGeom.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			dataGeometry = newGeom;
			// The shape must point at the new array, or the added vertices would never be drawn.
			pointShape.setGeometry(dataGeometry);
		}
		dataGeometry.setValidVertexCount(dataGeometry.getValidVertexCount()+1);
		dataGeometry.setCoordinate(dataGeometry.getValidVertexCount() - 1, datumPoint);
		dataGeometry.setColor(dataGeometry.getValidVertexCount() - 1, Datum.datumColor); 
		// The new datum's index is its position in dataVector before it is added.
		Datum datum = new Datum(datumPoint, weight, spread, this, dataVector.size());
		dataVector.add(datum);
        // The spread shape is attached only if the mode is VISIBLE at the moment of adding.
        if (visibility == VISIBLE){
            spreadBG.addChild(datum.getSpreadShape());
        }
        updateDataArray();
        datum.setSpreadScale(spreadScale);
		datum.setWeightScale(weightScale);
	}
		
	/**
	 * Splits xform into a rotation-only part and its translation, then moves each datum to the
	 * data centre, undoes the previously applied orientation and applies the new rotation and
	 * translation, so the stroke is re-oriented about its centre and placed at xform's
	 * translation. The point geometry is not updated here.
	 */
	public synchronized void transform(Transform3D xform, Transform3D modelTransformInv){
		Transform3D orientation = new Transform3D(xform);
		Transform3D translation = new Transform3D(xform);
		Vector3f transVector = new Vector3f();
		Transform3D pointTrans = new Transform3D();
		Transform3D fullTransform = new Transform3D();
		Transform3D invTransform = new Transform3D();
		
		xform.get(transVector);
		orientation.setTranslation(new Vector3f());
		translation.set(transVector);
		    invTransform.setIdentity();
		    invTransform.mulInverse(initialOrientation);
		    fullTransform.set(orientation);
		    fullTransform.setTranslation(transVector);
		    removeDataCenterFromData();
		    for (int i = 0; i<dataVector.size(); i++){
		        invTransform.transform(data[i].coordinates);
		        fullTransform.transform(data[i].coordinates);
		        pointTrans.set(new Vector3f(data[i].coordinates));
		    }
		    findGeometricParameters();
		    // Stored so that the next call can undo this orientation.
		    initialOrientation.set(orientation);
	}

	/**
	 * Averages all coordinates; an empty stroke yields the origin. initialTranslation is set to
	 * the result as a side effect.
	 */
	public synchronized Point3f getDataCenter(){
		dataCenter.set(new Point3f());
		for (int i = 0; i<dataVector.size(); i++){
			dataCenter.add(data[i].coordinates);
		}
		if (dataVector.size() > 0){
		    dataCenter.scale(1.0f/dataVector.size());		
		}
		initialTranslation.set(new Vector3f(dataCenter));
		return dataCenter;
	}
	
	public static void setAllStrokeVisibility(int vis){
	    visibility = vis;
	}
	
	public void updateVisibility(){
	    updateVisibility(visibility);
	}
	
	/**
	 * Values other than the three modes do nothing.
	 */
	public void updateVisibility(int vis){
	    switch (vis){
	    case INVISIBLE:
	        hideData();
	        hideSpreads();
	        break;
	    case VISIBLE:
	        showData();
	        showSpreads();
	        break;
	    case SPREAD_INVISIBLE:
	        showData();
	        hideSpreads();
	        break;
	    }	    
	}
	
	public void showSpreads(){
	    // Adds the group back only when it is both not live and without a parent, so it is never
	    // added twice.
	    if (!spreadBG.isLive() && spreadBG.getParent() == null){
	        strokeBG.addChild(spreadBG);
	    }
	}
	
	public void hideSpreads(){
	    if (spreadBG.isLive() || spreadBG.getParent() != null){
	        spreadBG.detach();
	    }
	}
	
	public void showData(){
	    if (!dataPointsBG.isLive() && dataPointsBG.getParent() == null){
	        strokeBG.addChild(dataPointsBG);
	    }
	}
	
	public void hideData(){
	    if (dataPointsBG.isLive() || dataPointsBG.getParent() != null){
	        dataPointsBG.detach();
	    }
	}
	
	/**
	 * Shifts each later datum's index down by the number removed so far: if the datum at position
	 * 1 is removed, the one at 2 gets index 1. The i-- step revisits the slot that the next
	 * element moved into.
	 */
	public synchronized void removeSelectedDatum(){
	    Vector deletedDatumVector = new Vector();
	    Datum [] deletedDatum;
	    Datum thisPoint;
	    int numRemoved = 0;
	    for (int i = 0; i < dataVector.size(); i++){
	        thisPoint = (Datum) dataVector.elementAt(i);
	        thisPoint.index -= numRemoved;
	        if (thisPoint.isSelected()){
	            dataVector.removeElementAt(i);
	            deletedDatumVector.add(thisPoint);
	            thisPoint.datumSpreadGroup.detach();
	            i--;	
	            numRemoved++;
	        }            
	    }
	    updateDataArray();
	    deletedDatum = (Datum []) deletedDatumVector.toArray(new Datum[0]);
	    removeDatum(deletedDatum);
	}
	
	/**
	 * Compacts the point geometry by matching coordinates, so every vertex equal to a deleted
	 * coordinate goes, including other datums at the same position. Survivors keep their order:
	 * with 4 valid vertices and vertex 1 deleted, vertices 0, 2 and 3 move to 0, 1 and 2.
	 */
	public synchronized void removeDatum(Datum [] deletedDatum){
	    int numPoints = dataGeometry.getValidVertexCount();
	    Point3f [] deletedCoords = new Point3f[deletedDatum.length];
	    for (int i = 0; i < deletedCoords.length; i++){
	        deletedCoords[i] = deletedDatum[i].coordinates;
	    }
	    Point3f [] coords = new Point3f[dataGeometry.getVertexCount()];
	    for (int i = 0; i < coords.length; i++)
	        coords[i] = new Point3f();
	    dataGeometry.getCoordinates(0, coords);
	    Color3f [] colors = new Color3f[dataGeometry.getVertexCount()];
	    for (int i = 0; i < colors.length; i++)
	        colors[i] = new Color3f();
	    dataGeometry.getColors(0, colors);
		int num_removed = 0;
	    for (int i = 0; i < numPoints; i++){
	        boolean removeFlag = false;
	        for (int j = 0; j < deletedCoords.length; j++){
	            if (coords[i].equals(deletedCoords[j])){
	                removeFlag = true;
	                break;
	            }
	        }
	        if (removeFlag){
				num_removed++;
			}
	        else {
	            coords[i - num_removed] = new Point3f(coords[i]);
	            colors[i - num_removed] = new Color3f(colors[i]);
	        }
	    }
		// Entries past the new valid count keep old values but are not drawn.
		dataGeometry.setValidVertexCount(dataGeometry.getValidVertexCount() - num_removed);
	    dataGeometry.setCoordinates(0, coords);
	    dataGeometry.setColors(0, colors);
	}
	
}
