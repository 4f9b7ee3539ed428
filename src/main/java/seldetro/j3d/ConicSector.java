package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.ConeFactory;

/**
 * Partial conical shell with a thickness, spanning an angle, built by ConeFactory.
 */
public class ConicSector extends Primitive {

    float radius; // radius of top of shape
    float innerRadius; // radius of bottom of shape
    float thickness; // thickness of conical slice
    float height; // total height of shape
    float angle;  // angle of shape
    float dTheta;

    int xdivisions; // number of slices going around
    int ydivisions; // number os slices going up

    // faces generated for this shape
    static { faces.put(ConicSector.class, new Integer[]{7, 8, 5, 6, 1, 2}); }

    /** Build a low quality cone */
    static final float MID_REZ_DTHETA = (float)Math.PI / 32.0f;
    static final int MID_REZ_DIV_Y = 1;


    /** Short contructor for ConicSector. Required parameters. 
     * default mid-quality settings
     * 
     * @param topRadius          : radius of top edge
     * @param bottomRadius	: radius of bottom edge
     * @param thickness		: thickness of conical slice
     * @param angle		: angluar extent of shape
     * @param ap		: Appearance with which to fill the render with.
     */
    public ConicSector (float topRadius, float bottomRadius, 
			float thickness, float height, float angle, Appearance ap)
    { 
	// Uses a step of PI/32 per slice and one vertical division.
	this( topRadius, bottomRadius, thickness, height, angle,
	      3, 
	      MID_REZ_DTHETA, MID_REZ_DIV_Y, ap);
    }


    /** Contructor for ConicSector. 
     * @param topRadius          : radius of top edge
     * @param bottomRadius	: radius of bottom edge
     * @param thickness		: thickness of conical slice
     * @param angle		: angluar extent of shape 
     * @param primflags		: quality and other flags to add
     * @param dtheta		: rotation angle for each subdivision Y
     * @param ydiv		: number of subdivisions 
     * @param ap		: Appearance with which to fill the render with.
     */
    public ConicSector (float topRadius, float bottomRadius, 
			float thickness, float height, float angle,
			int primflags, float dtheta, int ydiv, 
			Appearance ap) { 
	this.radius      = topRadius;
	this.innerRadius = bottomRadius;
	this.thickness   = thickness;
	this.height      = height;

	this.angle       = angle;

	// calculate rotation degree based on worst case scenario
	int xdiv = Math.round(angle/dtheta);
	// Keeps at least one slice when the angle is smaller than half a step, or is negative.
	if (xdiv < 1) 
	    xdiv = 1;
	dtheta = angle/(float)xdiv;
	// The adjusted step is stored so that cloneNode recomputes the same slice count.
	this.dTheta = dtheta;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// Thickness and angle are part of the key, so shells that differ only in thickness are kept
	// apart.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("ConicSector", topRadius, bottomRadius, 
			       thickness, height, angle, xdiv, ydiv);

	if (geomList == null) {
	    ConeFactory fact = new ConeFactory (topRadius, bottomRadius,
						height, 0, angle, thickness, 
						1, ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("ConicSector", geomList, topRadius, bottomRadius,
			    thickness, height, angle, xdiv, ydiv);
	}

	generateChildren(geomList, ap);
    }
    


    public Node cloneNode(boolean forceDuplicate) {
    
	ConicSector c = 
	    new ConicSector(radius, innerRadius, thickness, height, angle, 
			    flags, 
			    dTheta, ydivisions, getAppearance());
	c.duplicateNode(this, forceDuplicate);
	return (Node) c;
    }

    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
	super.duplicateNode(originalNode, forceDuplicate);
    }


    public float getRadius() { return radius; }
    public float getInnerRadius() { return innerRadius; }
    public float getHeight() { return height; }
    
    public int getXdivisions() { return xdivisions; }
    public int getYdivisions() { return ydivisions; }
}
