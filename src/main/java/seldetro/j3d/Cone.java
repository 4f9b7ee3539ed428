package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.ConeFactory;

/**
 * Cone primitive whose triangle geometry comes from ConeFactory and is shared through CacheManager
 * between cones with the same cache key.
 */
public class Cone extends Primitive {

    float radius; // radius of shape
    float height; // total height of shape

    int xdivisions; // number of slices going around
    int ydivisions; // number of slices going up

    // faces generated for this shape
    static { faces.put(Cone.class, new Integer[]{7, 6}); }

    /** Build a low quality cone */
    static int MID_REZ_DIV_X = 18;
    static int MID_REZ_DIV_Y = 1;

    /** Build a cone of radius 1.0 and height 2.0 with highest qualities
     * generating normals and texture coordinates.
     */
    public Cone () {
	// Defaults give a cone of radius 1.0 and height 2.0, with 18 slices around and 1 slice up.
	this(1.0f, 2.0f, 3, MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** create a cone with highest quality 
     * @param radius : radius of the base
     * @param height : height of the cone
     */
    public Cone (float radius, float height) {
	this(radius, height, 3, MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** Generate a cone with normals and texture coordinates
     * @param radius : radius of the base
     * @param height : height of the cone
     * @param ap : Appearance to render shape
     */
    public Cone (float radius, float height, Appearance ap) {
	this(radius, height, 3, 18, 1, ap);
    }

    /** Generate a Cone with provided settings, sane divisions.
     * @param radius sets the radius value.
     * @param height sets the height of the cone.
     * @param primflags quality flags to use
     * @param ap Appearance with which to fill the render with.
     */
    public Cone (float radius, float height, int primflags, Appearance ap) {
	this(radius, height, primflags, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }


    /** Generate a Cone with provided settings.
     * @param radius sets the radius value.
     * @param height sets the height of the cone.
     * @param primflags quality flags to use
     * @param xdiv number of divisions for X axis
     * @param ydiv number of divisions for Y axis
     * @param ap Appearance with which to fill the render with.
     */
    public Cone (float radius, float height, int primflags, int xdiv, int ydiv,
		 Appearance ap) { 
	super();
	this.radius  = radius;
	this.height  = height;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// The cache key is the "cone" tag plus radius, height, xdiv and the literal 5; ydiv is not
	// part of it.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("cone", radius, height, xdiv, 5);

	// A null result means no cached geometry, so the shape is built once here and stored for later
	// cones.
	if (geomList == null) {
	    ConeFactory fact = new ConeFactory (0, radius, height, 0, 
						Math.PI*2.0f, 1, 5, xdiv);
	    geomList = fact.generateShape();

	    // The store arguments must match the lookup arguments exactly, or later lookups will miss
	    // this entry.
	    CacheManager.
		storeShapes("cone", geomList, radius, height, xdiv, 5);
	}

	generateChildren(geomList, ap);

    }


    public Node cloneNode(boolean forceDuplicate) {
    
	// The copy is rebuilt from the stored parameters, so it gets its geometry from the cache
	// rather than generating it again.
	Cone c = 
	    new Cone(radius, height, flags, 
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
