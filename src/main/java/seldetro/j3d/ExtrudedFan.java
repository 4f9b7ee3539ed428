package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.CylinderFactory;

/**
 * Solid pie-slice prism with inner radius 0 and extent angle, built by CylinderFactory.
 */
public class ExtrudedFan extends Primitive {

    float radius; // radius of shape
    float height; // total height of shape
    float angle; // theta;

    float thetaStep; // amount of rotation to use dTheta < 2.0*PI

    int xdivisions; // number of slices going around
    int ydivisions; // number os slices going up

    // faces generated for this shape
    static { faces.put(ExtrudedFan.class, new Integer[]{7, 5, 6, 1, 2}); }

    /** Default rotation angle for each subdivision */
    static final float MID_REZ_DTHETA = (float)Math.PI / 32.0f;
    static final int MID_REZ_DIV_Y = 1;

    /** Generate a ExtrudedFan with normals and texture coordinates
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape [PI to -PI]
     * @param ap		: Appearance with which to fill the render with.
     */
     public ExtrudedFan (float radius, float height , float angle, 
			 Appearance ap) {
	this( radius, height, angle, 3, 
	      MID_REZ_DTHETA, MID_REZ_DIV_Y, ap);
    }


    /** Contructor for ExtrudedFan. 
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape [PI to -PI]
     * @param primflags		: quality and other flags to add
     * @param thetaStep		: rotation angle for each subdivision
     * @param ydiv		: number of subdivisions of Y 
     * @param ap		: Appearance with which to fill the render with.
     */
    public ExtrudedFan (float radius, float height , float angle, 
			int primflags, float thetaStep, int ydiv, 
			Appearance ap) { 
	this.radius      = radius;
	this.height      = height;
	this.angle       = angle;

	// calculate steping rotation based on worse case scenario
	int xdiv = Math.round(angle/thetaStep);
	// Guards against zero slices when the angle is below half a step or is negative.
	if (xdiv < 1) 
	    xdiv = 1;
	this.xdivisions   = xdiv;

	// The stored step divides the angle evenly, so cloneNode reproduces xdivisions.
	thetaStep = angle/(float)xdiv;
	this.thetaStep = thetaStep;

	this.ydivisions   = ydiv;
	
	// The cache key includes the angle and both division counts.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("ExtrudedFan", radius, height, angle, xdiv, ydiv);

	if (geomList == null) {
	    CylinderFactory fact = new CylinderFactory (radius, 0, height, 0, 
							angle, 1, ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("ExtrudedFan", geomList, radius, height, angle, 
			    xdiv, ydiv);
	}

	generateChildren(geomList, ap);

    }


    public Node cloneNode(boolean forceDuplicate) {
    
	ExtrudedFan c = 
	    new ExtrudedFan(radius, height, angle, flags, 
			    thetaStep, ydivisions, getAppearance());
	c.duplicateNode(this, forceDuplicate);
	return (Node) c;
    }


    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
	super.duplicateNode(originalNode, forceDuplicate);
    }


    public float getRadius() { return radius; }
    public float getHeight() { return height; }
    public float getAngle() { return angle; }
    public int getXdivisions() { return xdivisions; }
    public int getYdivisions() { return ydivisions; }
}
