package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.CylinderFactory;

/**
 * Cylinder built by CylinderFactory and cached under the "cylinder" tag.
 */
public class Cylinder extends Primitive {

    float radius; // radius of shape
    float height; // total height of shape

    int xdivisions; // number of slices going around
    int ydivisions; // number os slices going up

    // faces generated for this shape
    static { faces.put(Cylinder.class, new Integer[]{7, 5, 6}); }

    /** Build a low quality cylinder */
    static final int MID_REZ_DIV_X = 64;
    /**
     * Cylinders default to 5 vertical divisions, unlike the other shapes here, which use 1.
     */
    static final int MID_REZ_DIV_Y = 5;

    /** Build a Cylinder of radius 1.0 and height 2.0 with highest qualities
     * generating normals and texture coordinates. */
    public Cylinder () {
	// Defaults give radius 1.0, height 2.0, and 64 by 5 divisions.
	this(1.0f, 2.0f, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** create a Cylinder with highest quality 
     * @param radius : radius of the base
     * @param height : height of the Cylinder
     */
    public Cylinder (float radius, float height) {
	this(radius, height, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** Generate a Cylinder with normals and texture coordinates
     * @param radius : radius of the base
     * @param height : height of the Cylinder
     * @param ap : Appearance to render shape
     */
    public Cylinder (float radius, float height, Appearance ap) {
	this(radius, height, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }

    /** Generate a Cylinder with provided settings, sane divisions.
     * @param radius sets the radius value.
     * @param height sets the height of the cylinder.
     * @param primflags quality flags to use
     * @param ap Appearance with which to fill the render with.
     */
    public Cylinder (float radius, float height, int primflags, Appearance ap){
	this(radius, height, primflags, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }


    /** Generate a Cylinder with provided settings.
     * @param radius sets the radius value.
     * @param height sets the height of the cylinder.
     * @param primflags quality flags to use
     * @param xdiv number of divisions for X axis
     * @param ydiv number of divisions for Y axis
     * @param ap Appearance with which to fill the render with.
     */
    public Cylinder (float radius, float height, int primflags, int xdiv,
		     int ydiv, Appearance ap) {
 	super();
	this.radius  = radius;
	this.height  = height;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// The key includes ydiv, so changing the vertical divisions produces new geometry rather than
	// reusing a cached entry.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("cylinder", radius, height, xdiv, ydiv);

	if (geomList == null) {
	    // The inner radius is 0 and the sweep is a full turn; the argument 3 differs from the 1
	    // that the sibling shapes pass.
	    CylinderFactory fact = new CylinderFactory(radius, 0, height, 0,  
						       Math.PI*2.0f, 
						       3, 
						       ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("cylinder", geomList, radius, height, xdiv, ydiv);
	}

	generateChildren(geomList, ap);
    }


    /**
     * The clone reuses the original's divisions and appearance, so it maps to the same cache
     * entry.
     */
    public Node cloneNode(boolean forceDuplicate) {
    
	Cylinder c = 
	    new Cylinder(radius, height, flags, 
			 xdivisions, ydivisions, getAppearance());
	c.duplicateNode(this, forceDuplicate);
	return (Node) c;
    }

    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
	super.duplicateNode(originalNode, forceDuplicate);
    }

    public float getRadius() { return radius; }
    public float getHeight() { return height; }
    
    public int getXdivisions() { return xdivisions; }
    public int getYdivisions() { return ydivisions; }
}
