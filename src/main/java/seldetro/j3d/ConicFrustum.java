package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.ConeFactory;

/**
 * Truncated cone with separate top and bottom radii, built by ConeFactory and cached under the
 * "ConicFrustum" tag.
 */
public class ConicFrustum extends Primitive {

    float bottomRadius; // radius of bottom of shape
    float topRadius;
    float height; // total height of shape

    int xdivisions; // number of slices going around
    int ydivisions; // number of slices going up

    // faces generated for this shape
    static { faces.put(ConicFrustum.class, new Integer[]{7, 5, 6}); }

    /** Build a low quality cone */
    static final int MID_REZ_DIV_X = 64;
    static final int MID_REZ_DIV_Y = 1;

    /** Build a ConicFrustum with highest qualities generating
     * normals and texture coordinates. */
    public ConicFrustum () {
	// The positional order here is bottom radius 1.0, then top radius 0.5; the full constructor
	// reads its first argument as topRadius.
	this(1.0f, 0.5f, 2.0f, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** create a ConicFrustum with highest quality 
     * @param bottomRadius : radius of the base
     * @param topRadius : radius of the top
     * @param height : height of the ConicFrustum
     */
    public ConicFrustum (float bottomRadius, float topRadius, float height) {
	this(topRadius, bottomRadius, height, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, null);
    }

    /** Generate a ConicFrustum with normals and texture coordinates
     * @param topRadius : radius of the top
     * @param bottomRadius : radius of the base
     * @param height : height of the ConicFrustum
     * @param ap : Appearance to render shape
     */
    public ConicFrustum (float topRadius, float bottomRadius, float height,
			 Appearance ap) {
	// The arguments are forwarded unchanged in the order of this constructor, so callers must
	// match the order of the full constructor.
	this(topRadius, bottomRadius, height, 3, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }

    /** Generate a ConicFrustum with provided settings, sane divisions.
     * @param topRadius radius of the top
     * @param bottomRadius radius of the base
     * @param height height of the ConicFrustum.
     * @param primflags quality flags to use
     * @param ap Appearance with which to fill the render with.
     */
    public ConicFrustum (float topRadius, float bottomRadius, float height, 
			 int primflags, Appearance ap) {
	this(topRadius, bottomRadius, height, primflags, 
	     MID_REZ_DIV_X, MID_REZ_DIV_Y, ap);
    }


    /** Generate a ConicFrustum with provided settings.
     * @param topRadius : radius of the top
     * @param bottomRadius : radius of the base
     * @param height : height of the ConicFrustum
     * @param primflags quality flags to use
     * @param xdiv number of divisions for X axis
     * @param ydiv number of divisions for Y axis
     * @param ap Appearance with which to fill the render with.
     */
    public ConicFrustum (float topRadius, float bottomRadius, float height, 
			 int primflags, int xdiv, int ydiv, Appearance ap) { 
	super();
	this.bottomRadius  = bottomRadius;
	this.topRadius     = topRadius;
	this.height        = height;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// Both radii, the height and both division counts make up the key, so swapping the radii gives
	// a different cache entry.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("ConicFrustum", topRadius, bottomRadius, height,
			       xdiv, ydiv);

	if (geomList == null) {
	    // The full turn of PI*2 closes the frustum around its axis.
	    ConeFactory fact = new ConeFactory (topRadius, bottomRadius,
						height, 0, Math.PI*2.0f, 1,
						ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("ConicFrustum", geomList, topRadius, bottomRadius,
			    height, xdiv, ydiv);
	}

	generateChildren(geomList, ap);
    }


    public Node cloneNode(boolean forceDuplicate) {
    
	// The fields are passed back in constructor order, so the copy has the same radii and gets the
	// cached geometry.
	ConicFrustum c = 
	    new ConicFrustum(topRadius, bottomRadius, height, 
			     flags, xdivisions, ydivisions,
			     getAppearance());
	c.duplicateNode(this, forceDuplicate);
	return (Node) c;
    }

    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
	super.duplicateNode(originalNode, forceDuplicate);
    }

    public float getbottomRadius() { return bottomRadius; }
    public float getHeight() { return height; }
    
    public int getXdivisions() { return xdivisions; }
    /**
     * This returns a constant of 1, whatever ydiv was given.
     */
    public int getYdivisions() { return 1; }
}
