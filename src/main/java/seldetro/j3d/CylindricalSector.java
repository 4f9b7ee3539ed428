package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.CylinderFactory;

/**
 * Hollow cylindrical wedge between the inner radius and the outer radius, spanning theta.
 */
public class CylindricalSector extends Primitive {

    float radius; // radius of top of shape
    float innerRadius;
    float height; // total height of shape
    float angle;
    float thetaStep;

    int xdivisions; // number of slices going around
    int ydivisions; // number of slices going up

    // faces generated for this shape
    static { faces.put(CylindricalSector.class, new Integer[]{7, 8, 5, 6, 1, 2}); }

    /** Build a low quality cylinder transition segment*/
    static final float MID_REZ_DTHETA = (float)Math.PI / 32.0f;
    static final int MID_REZ_DIV_Y = 1;


    /** Short contructor for CylindricalSector. Required parameters. 
     * default mid-quality settings
     * 
     * @param radius          	: radius
     * @param innerRadius	: radius of inner edge
     * @param height		: height of cylinder slice
     * @param angle		: angluar extent of shape [PI to -PI]
     * @param ap		: Appearance with which to fill the render with.
     */
     public CylindricalSector (float radius, float innerRadius, 
			       float height, float angle, Appearance ap) {
	this( radius, innerRadius, height, angle,
	      3, 
	      MID_REZ_DTHETA, MID_REZ_DIV_Y, ap);
    }


    /** Contructor for CylindricalSector. 
     * @param radius          	: radius
     * @param innerRadius	: radius of inner edge   
     * @param height		: height of cylinder slice
     * @param theta		: angluar extent of shape. 
     * @param primflags		: quality and other flags to add
     * @param thetaStep		: rotation angle for each subdivision Y
     * @param ydiv		: number of subdivisions of Y 
     * @param ap		: Appearance with which to fill the render with.
     */
    public CylindricalSector (float radius, float innerRadius, float height,
			      float theta,
			      int primflags, float thetaStep, int ydiv, 
			      Appearance ap) { 
	this.radius      = radius;
	this.innerRadius = innerRadius;
	this.height      = height;

	this.angle       = theta;

	// calculate thetaStep based on angle and requested divisions
	int xdiv = Math.round(theta/thetaStep);
	// Clamping to 1 avoids a zero slice count when theta is zero, tiny or negative.
	if (xdiv < 1) 
	    xdiv = 1;

	// The snapped step is kept so that a clone rebuilds the same number of slices.
	thetaStep = theta / (float)xdiv;
	this.thetaStep = thetaStep;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// Theta is part of the key, so wedges of different extent never share geometry.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("CylindricalSector", radius, innerRadius, height,
			       theta, xdiv, ydiv);

	if (geomList == null) {
	    CylinderFactory fact = new CylinderFactory(radius, innerRadius,
						       height, 0, theta, 1, 
						       ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("CylindricalSector", geomList, radius, innerRadius,
			    height, theta, xdiv, ydiv);
	}

	generateChildren(geomList, ap);
    }


    public Node cloneNode(boolean forceDuplicate) {
    
	CylindricalSector c = 
	    new CylindricalSector(radius, innerRadius, height, angle, 
				  flags, 
				  thetaStep, ydivisions, getAppearance());
	c.duplicateNode(this, forceDuplicate);
	return (Node) c;
    }

    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
	super.duplicateNode(originalNode, forceDuplicate);
    }


    public float getRadius() { return radius; }
    public float getInnerRadius() { return innerRadius; }
    public float getHeight() { return height; }
    public float getAngle() { return angle; }
    
    public int getXdivisions() { return xdivisions; }
    public int getYdivisions() { return ydivisions; }
}
