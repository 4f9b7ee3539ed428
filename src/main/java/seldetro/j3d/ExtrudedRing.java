package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.CylinderFactory;

/**
 * Hollow full-turn ring between the inner radius and the outer radius, built by CylinderFactory.
 */
public class ExtrudedRing extends Primitive {

    float radius; // radius of shape
    float innerRadius; // radius of inner ring for hollow cyclinder
    float height;      // height of shape

    int xdivisions; // number of slices going around
    int ydivisions; // number os slices going up

    // faces generated for this shape
    static { faces.put(ExtrudedRing.class, new Integer[]{7, 8, 5, 6}); }

    /** Build a low quality cylinder */
    static final int MID_REZ_DIV_X = 64;
    static final int MID_REZ_DIV_Y = 1;

    /** Generate a ExtrudedRing with normals and texture coordinates
     * @param radius 		: radius of the base
     * @param innerRadius 	: radius of inner wall for hollow cylinder
     * @param height 		: height of the Cylinder
     * @param ap 		: Appearance to render shape
     */
    public ExtrudedRing (float radius, float innerRadius, 
			 float height , Appearance ap) {
	// Defaults to 64 slices around and 1 slice up.
	this( radius, innerRadius, height, 3, 
	      MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }


    /** Contructor for ExtrudedRing 
     * @param radius 		: radius
     * @param innerRadius	: inner radius
     * @param height		: height of extruded object
     * @param primflags		: quality and other flags to add
     * @param xdiv		: x distribution of vertexes
     * @param ydiv		: y distribution of vertexes 
     * @param ap		: Appearance with which to fill the render with.
     */
    public ExtrudedRing (float radius, float innerRadius, float height,
			 int primflags, int xdiv, int ydiv, Appearance ap) { 
	this.radius      = radius;
	this.innerRadius = innerRadius;
	this.height      = height;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// Both radii are in the key, so rings differing only in wall thickness are kept apart.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("ExtrudedRing", radius, innerRadius, height, xdiv,
			       ydiv);

	if (geomList == null) {
	    // Sweeps a full turn of PI*2, so the ring has no open ends.
	    CylinderFactory fact = new CylinderFactory (radius, innerRadius,
							height, 0, 
							Math.PI*2.0f, 1, ydiv, 
							xdiv);
	    geomList = fact.generateShape();

	    CacheManager.storeShapes("ExtrudedRing", geomList, 
				     radius, innerRadius, height, xdiv, ydiv);
	}

	generateChildren(geomList, ap);
    }


    public Node cloneNode(boolean forceDuplicate) {
    
	// The clone passes the same parameters back, so its geometry comes from the cache.
	ExtrudedRing c = 
	    new ExtrudedRing(radius, innerRadius, height, 
			     flags, 
			     xdivisions, ydivisions, getAppearance());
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
