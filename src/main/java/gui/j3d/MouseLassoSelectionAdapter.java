package gui.j3d;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;

import javax.media.j3d.BoundingPolytope;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickBounds;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import shapes.ColorPolytope;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * This class makes use of the Java2D overlay feature of Java3D to draw 2D annotations
 * into the 3D-rendered Canvas3D.<br><br>
 * 
 * Each time the mouse button is pressed and dragged, a series of points
 * is recorded (the "loopPolygon" field).  These points are filled each time as a
 * translucent Java2D Polygon.<br><br>
 * 
 * On the mouse release event, the contents of the polygon-lasso are selected:
 * the vertices of the picked DynamicShape3D whose screen projection lies inside
 * the lasso are stored in <b>selectedIndices</b>.
 */
public class MouseLassoSelectionAdapter extends MouseSelectionAdapter
{
	BranchGroup scenegraphSubtreeBG;
	// This is the Java2D graphics context
	J3DGraphics2D j3dg2d = null;
	    
	// Depending on whether we are in selectThrough mode or not, the
	// boolean for if we want to access the parent shape (if applicable):
	// ignores any other shapes that might be in the way in direction of
	// viewing.
    boolean selectThrough = true;
    boolean selectParent = true;
    
    // This is the polygon points array that describes the lasso selection.
    Polygon loopPolygon = new Polygon();
    
	public MouseLassoSelectionAdapter(BranchGroup scenegraphSubtreeBG, Renderer canvas3D)
	{
		super(scenegraphSubtreeBG,canvas3D);
		j3dg2d = canvas3D.getGraphics2D();
		this.scenegraphSubtreeBG = scenegraphSubtreeBG;
	}
	
	public void setSelectThrough(boolean selectThroughVal)
	{
		selectThrough = selectThroughVal;
	}
	
	public boolean getSelectThrough()
	{
		return selectThrough;
	}
	
	public void setSelectParent(boolean selectParentVal)
	{
		selectParent = selectParentVal;
	}
	
	public boolean getSelectParent()
	{
		return selectParent;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		if(e.getButton() == MouseEvent.BUTTON1)
		{
			// A new Polygon replaces the old one rather than resetting it, so each left press
			// begins a new lasso at the press point.
			loopPolygon = new Polygon();
			loopPolygon.addPoint(e.getX(),e.getY());
			drawStuff();
		}
		else if(e.getButton() == MouseEvent.BUTTON3)
		{
			// Clear the lasso
			hideSelection();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		// selectedIndices is cleared inside doSelection, so listeners are notified only when this
		// release selected at least one vertex.
		doSelection(selectThrough,selectParent);
		
		if(selectedIndices.size() > 0)
			fireChangeEvent();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{
		loopPolygon.addPoint(e.getX(),e.getY());
		drawStuff();
		// Flushing after each drag point makes the growing translucent lasso visible while the
		// mouse moves; fill alone only queues the drawing.
		j3dg2d.flush(true);
	}
	
	/**
	 * This is the method that draws the lasso motion.  It draws in Java2D,
	 * which is also known as the "Java 3D Overlay"
	 *
	 */
    public void drawStuff()
    {
    	// Do the stuff in Java 2D
		j3dg2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		j3dg2d.setPaint(Color.blue);
		j3dg2d.fill(loopPolygon);
    }
    
    /**
     * Clears out the drawn 2D lasso polygon through Java3D to make
     * it invisible.
     */
    void hideSelection()
    {
    	// After reset, npoints is 0, so the following fill draws nothing and the flush shows the
    	// canvas without the overlay.
    	loopPolygon.reset();
    	drawStuff();
    	j3dg2d.flush(true);
    }
    
    /**
     * This method is the method that does the particular type of selection.
     * In this case it does a lasso selection.
     *
     */
    void doSelection(boolean selectThrough, boolean selectParent)
    {
		// As we populate these below, make sure we first clear them
		selectedIndices.clear();
		selectedShape = null;
		selectedBG = null;
		selectedGeometry = null;
		intersectionPoint = null;

		
		boolean showSelectionBox = false;
		
		boolean hideOnRelease = true;
		
		Point3d eyePos = new Point3d();
		Point3d segStartVertex3D = new Point3d();
		Point segStartVertex2D = new Point();
		
    	// Get the things we need:
	    // Get the information we need out of the lassoed polygon
	    // (which is in 2D) and construct 3D rays from the eye out
	    // through the selected pixels.
	    int numPickShapes = loopPolygon.npoints;
	    // One entry per lasso vertex; each gets a world-space image-plate point, a ray origin and
	    // a viewing direction at the same index, so the three arrays stay parallel.
	    int offset = 0;
	    // Here are the variables that I need to keep around for
	    // constructing the pick bounds polytope.
	    Point3d[] eyePositions = new Point3d[numPickShapes];
	    Point3d[] imagePlatePositions = new Point3d[numPickShapes];
	    Vector3d[] viewingDirections = new Vector3d[numPickShapes];
	    Transform3D projTransform = new Transform3D();
	    canvas.getVworldToImagePlate(projTransform);
	    
	    float[] segmentData = new float[6];
	    PathIterator pathIter = loopPolygon.getPathIterator(null);
	    while(offset < numPickShapes)
	    {
	        // Polygon's path iterator emits one segment per vertex (MOVETO then LINETO), so
	        // reading segmentData[0..1] once per step yields the vertices in drawn order; the loop
	        // stops at npoints and never consumes the closing segment.
	        pathIter.currentSegment(segmentData);
	        // Get the mouse coords
	        segStartVertex2D.x = (int)segmentData[0];
	        segStartVertex2D.y = (int)segmentData[1];
	        
			// Get the eye position:
			canvas.getCenterEyeInImagePlate(eyePos);
			
			
			// Get the mouse pick position
			canvas.getPixelLocationInImagePlate(segStartVertex2D.x, 
				segStartVertex2D.y, segStartVertex3D);
			// Convert both of these to vworld coords
			Transform3D transform3D = new Transform3D();
			canvas.getImagePlateToVworld(transform3D);
			transform3D.transform(eyePos);
			transform3D.transform(segStartVertex3D);
	    	
	    	// Create rays with the ray origin being the eyePos and the direction being:
	    	// (pixelPos - eyePos).
			Point3d imagePlatePos = new Point3d(segStartVertex3D);
			
			Point3d eyeLocation = null;
	    	if (canvas.getVirtualUniverse().getView().getProjectionPolicy() == View.PARALLEL_PROJECTION)
	    	{
	    		// For parallel projection, put the ray origin directly in front of the
	    		// pixel position
	    		eyeLocation = new Point3d(imagePlatePos);
	            // In parallel projection every ray shares one direction, so the origin is shifted
	            // one unit along z from the pixel; the direction then comes out as (0,0,-1) in
	            // that frame before any scaling.
	            eyeLocation.z = eyeLocation.z + 1.0;
	    	}
	    	else
	    	{
	    		eyeLocation = new Point3d((float)eyePos.x,(float)eyePos.y,(float)eyePos.z);
	    	}
			
			
			Vector3d viewDir = new Vector3d((float)imagePlatePos.x,(float)imagePlatePos.y,
				(float)imagePlatePos.z);
			// The direction is pixel minus origin and is left unnormalized, so its length is the
			// eye-to-image-plate distance; callers that scale it by 6000 depend on that length.
			viewDir.sub(eyeLocation);
			
			viewingDirections[offset] = viewDir;
			eyePositions[offset] = eyeLocation;
			imagePlatePositions[offset] = imagePlatePos;
			
			offset++;
			
			pathIter.next();
		}
	    
		// Get the eye position in vworld coords
		canvas.getCenterEyeInImagePlate(eyePos);
		Transform3D transform3D = new Transform3D();
		canvas.getImagePlateToVworld(transform3D);
		transform3D.transform(eyePos);
	    	
		// Optionally show the selection polytope shape3D in the 3D canvas.
	    if(showSelectionBox && loopPolygon.npoints > 3)
	    	constructSelectionPolytopeShape3D(imagePlatePositions,viewingDirections);

	    // Selection needs at least five lasso vertices; a click or a very short drag selects
	    // nothing but still clears the overlay below.
	    if(loopPolygon.npoints > 4)
	    	surfaceSelection(eyePos,loopPolygon,viewingDirections,imagePlatePositions,selectThrough,selectParent);
	    
	    // Clearing after selection resets the polygon, so the next press always starts a fresh
	    // lasso.
	    if(hideOnRelease)
			hideSelection();
    }
    
    /**
	 * Uses Java3D's "canvas.getPixelLocationFromImagePlate(pnt)" type
	 * of function calls to convert a pnt in the 3D world to a 2D
	 * projection on the canvas.
	 *
	 */
	Point2d projectPoint3d(Canvas3D myCanvas, Transform3D shapeToVworld,
			Point3d myPoint)
	{
		Point2d canvasPt = null;

		// Create a point 2d to hold the result
		canvasPt = new Point2d();

		// First, convert the point to vworld coordinates
		Point3d vworldPoint = new Point3d(myPoint);
		shapeToVworld.transform(vworldPoint);

		// Next take the vworld point and convert it to image plate coordinates
		Transform3D vworldToImagePlate = new Transform3D();
		myCanvas.getImagePlateToVworld(vworldToImagePlate);
		// Inverting the image-plate-to-vworld transform gives vworld-to-image-plate, which
		// getPixelLocationFromImagePlate needs as input.
		vworldToImagePlate.invert();
		// Put the vworld point into image plate coordinates
		Point3d imagePlatePt = new Point3d(vworldPoint);
		vworldToImagePlate.transform(imagePlatePt);
		
		// Then use a method of Canvas3D to get the pixel location from the
		// above obtained image plate point.
		myCanvas.getPixelLocationFromImagePlate(imagePlatePt, canvasPt);

		return canvasPt;
	}
	
	/**
	 * @param eyePos
	 * @param localPolygon
	 * @param viewingDirections
	 * @param imagePlatePositions
	 * @param selectThrough
	 * @param selectParent
	 */
	void surfaceSelection(Point3d eyePos, Polygon localPolygon, Vector3d[] viewingDirections,
			Point3d[] imagePlatePositions,
			boolean selectThrough, boolean selectParent)
	{
	    
	    /* This is the polytope that contains all the clip
	     * planes associated with the pixel ray pick bounds.
	     * */
	    boolean usePolytope = false;
	    BoundingPolytope boundingPolytope = null;
	    PickBounds polytopePickBounds = null;
	    double TOLERANCE = 0.1;
	    if(usePolytope)
	    {
	    	 boundingPolytope =
	    		constructSelectionPolytopePickBounds(imagePlatePositions,viewingDirections);
	    	 polytopePickBounds = new PickBounds(boundingPolytope);
	    }
	    
	    /* Only the ray through the first lasso vertex is cast to find
	     * the picked shape.
	     * */
	    PickRay pickRay = new PickRay();
        // The shape is picked with the ray through the first lasso vertex only, starting at that
        // vertex's ray origin; a lasso whose first point misses every shape selects nothing.
        Point3d rayOrigin = new Point3d(imagePlatePositions[0]);
        rayOrigin.sub(viewingDirections[0]);
        pickRay.set(rayOrigin,new Vector3d(viewingDirections[0]));
        
        int pickMode = PickInfo.PICK_GEOMETRY;
        int pickFlags = PickInfo.SCENEGRAPHPATH 
        	| PickInfo.NODE 
            | PickInfo.LOCAL_TO_VWORLD;
        PickInfo[] pickResultArray = null;
        PickInfo pickResult = null;
       
    	Point3d closestIntersect = new Point3d();
    	try
    	{
    		pickResultArray = scenegraphSubtreeBG.pickAllSorted(
    				pickMode, pickFlags, pickRay);
    	}
    	catch(CapabilityNotSetException cns)
    	{
    		System.err.println("Attempting to get pickAllSorted error");
    		cns.printStackTrace();
    	}

		/* Note that the closestIntersect point will be produced in real-world
    	 * coordinates and the non-intersect point will be produced in the coordinates
    	 * of whatever shape they're selecting.  To compare them, the names would
    	 * imply that you have to covert one of the two coordinate systems.
    	 */
    	if(pickResultArray != null)
    	{    	
    		// With two or more hits, the nearer two are compared by index count; selectParent
    		// picks the one with more indices, otherwise the one with fewer. Equal counts,
    		// including both 0 when either is not a DynamicShape3D, go to the second pick when
    		// selectParent is set.
    		if(pickResultArray.length > 1)
    		{
    			PickInfo firstPick = pickResultArray[0];
    			PickInfo secondPick = pickResultArray[1];
    			
    			// Index counts stay 0 unless both picks are DynamicShape3Ds.
    			int firstIndexCount = 0;
    			int secondIndexCount = 0;
    			if((firstPick.getNode() instanceof DynamicShape3D) &&
    	    			(secondPick.getNode() instanceof DynamicShape3D))
    	    		{
    	    			firstIndexCount = ((IndexedGeometryArray)((DynamicShape3D)
    	    					firstPick.getNode()).getGeometry()).getIndexCount();
    	    			secondIndexCount = ((IndexedGeometryArray)((DynamicShape3D)
    	    	    			secondPick.getNode()).getGeometry()).getIndexCount();
    	    		}
    			else
    				System.out.println("No DynamicShape3D clicked!");
    			
    			if(firstIndexCount > secondIndexCount)
    			{
    				// Select the first pick unless we're not supposed to
    				if(selectParent)
    					pickResult = firstPick;
    				else
    					pickResult = secondPick;
    			}
    			else
    			{
    				// Select the second pick unless we're not supposed to
        			if(selectParent)
        				pickResult = secondPick;
        			else
        				pickResult = firstPick;
    			}
    		}
    		else
    		{
				pickResult = pickResultArray[0];
    		}
		
			if(pickResult != null)
			{
				Node j3dNode = pickResult.getNode();
				if(j3dNode instanceof DynamicShape3D)
				{
					selectedShape = (Shape3D)j3dNode;
					selectedBG = MouseSelectionAdapter.getBranchGroupFromSceneGraphPath(
							pickResult.getSceneGraphPath());
					selectedGeometry = (IndexedGeometryArray)((DynamicShape3D)j3dNode).getGeometry();       
					
					Transform3D shapeXform = new Transform3D();
					// Take the local to virtual world transform of the shape.
					((DynamicShape3D)j3dNode).getLocalToVworld(shapeXform);
			
					Transform3D invShapeXform = new Transform3D();
					invShapeXform.set(shapeXform);
					invShapeXform.invert();
					if(usePolytope)
						boundingPolytope.transform(invShapeXform);
					
					/* Project every vertex of the shape onto the 2D screen
					 * and keep those that fall inside the lasso polygon.
					 * */

					// Get the 3D points of the geometry into an array
					Geometry geom = (Geometry)selectedGeometry;
					
					// Vertex, normal and color arrays are filled with fresh objects first because
					// universalGetCoordinates writes into the given array elements.
					Point3d[] coordinates = new Point3d[((GeometryArray)geom).getVertexCount()];
					for (int k = 0; k<((GeometryArray)geom).getVertexCount(); k++)
					{
					coordinates[k] = new Point3d();
					}
					Vector3f[] normals = new Vector3f[((GeometryArray)geom).getVertexCount()];
					for (int k = 0; k<((GeometryArray)geom).getVertexCount(); k++)
					{
					normals[k] = new Vector3f();
					}
					Color3f[] colors = new Color3f[((GeometryArray)geom).getVertexCount()];
					for (int k = 0; k<((GeometryArray)geom).getVertexCount(); k++)
					{
					colors[k] = new Color3f();
					}
					Java3DGeometryUtils.universalGetCoordinates(coordinates,normals,colors,
							(GeometryArray)geom);

					int[] coordIndices = new int[((IndexedGeometryArray)geom).getIndexCount()];
					((IndexedGeometryArray)geom).getCoordinateIndices(0,coordIndices);
					
					for (int ptIdx= 0; ptIdx < coordinates.length; ptIdx++)
					{
						// Each vertex is taken to world coordinates with the shape's
						// local-to-vworld transform and then projected to pixels; fractions are
						// truncated before the polygon containment test.
						Point2d projPt = projectPoint3d(canvas, shapeXform,coordinates[ptIdx]);
						
						// Note that contains(point) loops through all of the
						// segments of the polygon and checks for a 
						// crossing.  It might be faster to write a filtering
						// algorithm for this!
					    if(localPolygon.contains(new Point((int)projPt.x,(int)projPt.y)))
						{
					    	// Without select-through, a vertex counts only when a ray from the eye
					    	// toward it first hits a point within TOLERANCE (0.1) of the vertex.
					    	// The hit comes back in world space while ptOrig stays in local space,
					    	// so the test agrees only when the shape's transform is close to
					    	// identity.
					    	if(!selectThrough)
					    	{

					    		// Pick again to test for occlusion
								Point3d ptVal = new Point3d(coordinates[ptIdx]);
								Point3d ptOrig = new Point3d(coordinates[ptIdx]);
								shapeXform.transform(ptVal);
								// Create a pick ray for each ('valid') point
								Vector3d pickLineDir = new Vector3d(ptVal);
								pickLineDir.sub(eyePos);
								Point3d endpt = new Point3d(eyePos);
								endpt.add(pickLineDir);
								
								// Create a ray from the eye along the ray direction to the surface
								PickRay pointPickRay = new PickRay(eyePos,pickLineDir);
								pickFlags = PickInfo.CLOSEST_INTERSECTION_POINT;
		
								pickResultArray = scenegraphSubtreeBG.pickAllSorted(
									pickMode, pickFlags, pointPickRay);
								if(pickResultArray != null)
								{
									closestIntersect = pickResultArray[0].getClosestIntersectionPoint();
									if(closestIntersect != null)
									{
										if(closestIntersect.distance(ptOrig) < TOLERANCE)
											selectedIndices.add(ptIdx);
									}
								}
					    	}
					    	else
								selectedIndices.add(ptIdx);
						}
					}
					if (geom != null)
					{
						// The coordinates are written back unchanged after the scan.
						Java3DGeometryUtils.universalSetCoordinates(coordinates,normals,
							colors,(GeometryArray)geom);
					}
				}
			}
    	}
    }
	
	void constructSelectionPolytopeShape3D(Point3d[] imagePlatePositions,
			Vector3d[] viewingDirections)
	{
		Point3f[] polyVerts = new Point3f[loopPolygon.npoints*2];
		for(int i=0;i<polyVerts.length;i++)
			polyVerts[i] = new Point3f();
		for(int i=0;i<imagePlatePositions.length;i++)
			polyVerts[i].set(imagePlatePositions[i]);
		for(int i=0;i<viewingDirections.length;i++)
		{
			// The first half of polyVerts holds the near image-plate points; the second half holds
			// the same points before each first-half point is pushed 6000 view-direction lengths
			// along its ray.
			polyVerts[imagePlatePositions.length+i].set(imagePlatePositions[i]);
    		Vector3f vec = new Vector3f(viewingDirections[i]);
    		vec.scale(6000.0f);
    		polyVerts[i].add(vec);
		}
		BranchGroup parentNode = new BranchGroup();
    	ColorPolytope selectionBox = new ColorPolytope(polyVerts);
    	Java3DUtils.setStandardPermissions(selectionBox);
    	Geometry selectionGeom = selectionBox.getGeometry();
        selectionGeom.setCapability(Geometry.ALLOW_INTERSECT);
        selectionGeom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
        selectionGeom.setCapability(GeometryArray.ALLOW_COUNT_READ);
        
        selectionGeom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
        selectionGeom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
        selectionGeom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
        selectionBox.setGeometry(selectionGeom);
        parentNode.addChild(selectionBox);
    	
    	String selectionLabel = new String("selectionBox");
	    Java3DUtils.setStandardPermissions(parentNode);
	    canvas.objRoot.addChild(parentNode);
	}

	BoundingPolytope constructSelectionPolytopePickBounds(Point3d[] imagePlatePositions,
			Vector3d[] viewingDirections)
	{
		Vector4d[] polyTopePlanes =
    		computeBoundingPlanesFromVerticesAndEdgeVectors(imagePlatePositions,viewingDirections);  
		
		// I need to add a "backing" plane that uses the last
		// edgeverts, takes their vertices and uses the camera's
		// look direction as the normal
		Vector4d[] polytopePlanes = new Vector4d[polyTopePlanes.length+1];
		System.arraycopy(polyTopePlanes, 0, polytopePlanes, 0, polyTopePlanes.length);
		
		Vector4d planeCoeffs = new Vector4d();
		planeCoeffs.x = viewingDirections[0].x;
		planeCoeffs.y = viewingDirections[0].y;
		planeCoeffs.z = viewingDirections[0].z;
		planeCoeffs.w =
			-viewingDirections[0].dot(new Vector3d());
		
		// The far plane is placed through vertex 2 pushed 6000 direction lengths out, so this
		// needs at least three lasso vertices.
		Point3d pickBottomRightCorner = 
			new Point3d(imagePlatePositions[2].x,imagePlatePositions[2].y,
				imagePlatePositions[2].z);
		Vector3d viewDir3d = 
			new Vector3d(viewingDirections[2].x,viewingDirections[2].y,viewingDirections[2].z);
		viewDir3d.scale(6000.0);
		pickBottomRightCorner.add(viewDir3d);
		planeCoeffs.w =
			-viewingDirections[0].dot(new Vector3d((float)pickBottomRightCorner.x,
					(float)pickBottomRightCorner.y,(float)pickBottomRightCorner.z));
		
		polytopePlanes[polytopePlanes.length-1] = planeCoeffs;
		
		// The polytope is built from the side planes only; the far plane stored in polytopePlanes
		// is not passed in.
		BoundingPolytope boundingPolytope =
			new BoundingPolytope(polyTopePlanes);
		
		return boundingPolytope;
	}
	
	Vector4d[] computeBoundingPlanesFromVerticesAndEdgeVectors(
			Point3d[] imagePlatePositions, Vector3d[] viewingDirections)
	{
		int numPlanes = imagePlatePositions.length;
		/* Arguably -- the last vertex can be ignored because
		 *  we actually have enough information to use that
		 *  vertex as just a "between" space and add vertex 1
		 *  and 0 to it and get the same last plane without
		 *  having to do that empty plane bit.  There might
		 *  be a case for "many thin, many fat" planes though
		 */
		Vector4d[] planeCoefficients = new Vector4d[numPlanes];
		
		int planeIdx;
		for(planeIdx=0;planeIdx<planeCoefficients.length;planeIdx++)
		{
			int vertexIdx = planeIdx;
			// The modulo closes the loop: with 4 vertices, plane 3 uses the edge from vertex 3
			// back to vertex 0.
			int nextVertexIdx = (vertexIdx + 1) % planeCoefficients.length;
			
			//computeEdgeVector
			Vector3d polyEdge = new Vector3d(imagePlatePositions[nextVertexIdx]);
			polyEdge.sub(imagePlatePositions[vertexIdx]);
			// The normal will be the cross of that with the ray
			polyEdge.cross(polyEdge, viewingDirections[vertexIdx]);
			polyEdge.normalize();
			
			// The plane's abc are the normalized normal; d is minus the
			// normal projected onto the edge's start vertex.
			
			planeCoefficients[planeIdx] = new Vector4d();
			planeCoefficients[planeIdx].x = polyEdge.x;
			planeCoefficients[planeIdx].y = polyEdge.y;
			planeCoefficients[planeIdx].z = polyEdge.z;
			
			// w = -n·p0 places the plane through the edge's start vertex, so n·x + w = 0 for
			// points on that side face.
			planeCoefficients[planeIdx].w =
				-polyEdge.dot(new Vector3d(imagePlatePositions[vertexIdx].x,
					imagePlatePositions[vertexIdx].y,imagePlatePositions[vertexIdx].z));
		}
		
		return planeCoefficients;
	}

}
