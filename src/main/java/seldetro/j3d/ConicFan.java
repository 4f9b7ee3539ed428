package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.ConeFactory;

/** Cone segment of small height. */
public class ConicFan extends Primitive  {

    float radius; // radius of shape
    float height; // total height of shape

    float angle; // angle used to generate
    int xdivisions; // number of slices going around
    int ydivisions; // number os slices going up


    // faces generated for this shape
    static { faces.put(ConicFan.class, new Integer[]{7, 6, 1, 2}); }
    
    /** Build a low quality cone */
    static final float MID_REZ_DTHETA = (float)Math.PI / 32.0f;
    static final int MID_REZ_DIV_Y = 1;

    /** Builds a simple default cone segment.  Sets a single vertex positioned at the apex
     * of a cone with a radius of 1.0, a height of 2.0 and an
     * angular extent of PI/2.  Generates normals and then texture
     * coordinates.  Renders to a default appearance with one sided
     * CW vertex ordering and back face culling.  */
    public ConicFan () {
	// Defaults: radius 1.0, height 2.0, a quarter turn of angle, and PI/32 per slice, giving 16
	// slices.
	this( 1.0f, 2.0f, (float)Math.PI/2.0f, 3, 
	     MID_REZ_DTHETA, MID_REZ_DIV_Y, null);
    }


    /** Short contructor for ConicFan. Required parameters. 
     * 
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape [PI to -PI]
     */
    public ConicFan (float radius, float height, float angle) { 
	this( radius, height, angle, 3, 
	     MID_REZ_DTHETA, MID_REZ_DIV_Y, null);    }


    /** Short contructor for ConicFan. Required parameters. 
     * addes a default appearance
     * 
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape [PI to -PI]
     * @param ap		: Appearance with which to fill the render with.
     */
    public ConicFan (float radius, float height, float angle, Appearance ap) { 
	this( radius, height, angle, 3, 
	     MID_REZ_DTHETA, MID_REZ_DIV_Y, ap);
    }

    /** Short contructor for ConicFan. Required parameters. 
     * addes default segments value
     * 
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape [PI to -PI]
     * @param primflags		: quality and other flags to add
     * @param ap		: Appearance with which to fill the render with.
     */
    public ConicFan (float radius, float height, float angle, int primflags, 
		     Appearance ap) { 
	this( radius, height, angle, primflags, 
	     MID_REZ_DTHETA, MID_REZ_DIV_Y, ap);
    }



    /** Contructor for ConicFan. 
     * @param radius 		: radius value.
     * @param height 		: height value.
     * @param angle		: angluar extent of shape 
     * @param primflags		: quality and other flags to add
     * @param dtheta		: rotation angle for each subdivision Y
     * @param ydiv		: number of subdivisions of Y 
     * @param ap		: Appearance with which to fill the render with.
     */
    public ConicFan (float radius, float height, float angle, int primflags,
		     float dtheta, int ydiv,
		     Appearance ap) { 
	this.radius      = radius;
	this.height      = height;

	this.angle       = angle;

	// calculate rotation degree based on worse case scenario
	int xdiv = Math.round(angle/dtheta);
	// Tiny, zero or negative angles round below 1; clamping keeps at least one slice and prevents
	// a division by zero below.
	if (xdiv < 1) 
	    xdiv = 1;
	// The step is recomputed so that the slices exactly cover the angle; e.g. an angle of 1.0 with
	// a step of PI/32 gives 10 slices of 0.1 each.
	dtheta = angle/(float)xdiv;

	this.xdivisions   = xdiv;
	this.ydivisions   = ydiv;
	
	// The angle is part of the key, so fans that differ only in extent do not share geometry.
	ArrayList<Geometry> geomList = CacheManager.
	    getShapeComponents("conicFan", radius, height, angle, xdiv, ydiv);

	if (geomList == null) {
	    ConeFactory fact = new ConeFactory (0, radius, height, 0, angle, 1, 
						ydiv, xdiv);
	    geomList = fact.generateShape();

	    CacheManager.
		storeShapes("conicFan", geomList, radius, height, angle, 
			    xdiv, ydiv);
	}

	generateChildren(geomList, ap);

    }


    public Node cloneNode(boolean forceDuplicate) {
    
	// Passing angle divided by xdivisions as the step makes the rounding reproduce the same
	// xdivisions in the copy.
	ConicFan c = 
	    new ConicFan(radius, height, angle, flags, 
			      angle / (float)xdivisions, ydivisions, 
			      getAppearance());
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
