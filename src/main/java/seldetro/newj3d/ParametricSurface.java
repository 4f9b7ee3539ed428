package seldetro.newj3d;

import java.util.HashMap;

import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.j3dbool.Vertex;

/**
 * A class to define surfaces whose x,y,z coordinates are parametric functions
 * of 2 parameters (u and v). Surfaces may be cartesian, cylindrical or
 * spherical, specified by setting the {@link SurfaceType} of the instance.
 *
 */
public class ParametricSurface {

    
    /**
     * Enum for Surface types definitions
     */
    public static enum SurfaceType {
        CARTESIAN,
        CYLINDRICAL,
        SPHERICAL
    };
    
    /**
     * Surface type - cartesian, spherical or cylindrical
     */
    private SurfaceType type = SurfaceType.CARTESIAN;

    /**
     * Number of subdivisions in the u parameter direction used in the computation of
     * a triangular mesh of the surface
     */
    private int uSubdivs = 1;
    
    /**
     * Number of subdivisions in the v parameter direction used in the computation of
     * a triangular mesh of the surface
     */
    private int vSubdivs = 1;
    
    /**
     * Determines how s and t texture parameters are mapped from u and v parameters
     * during the computation of a triangular mesh
     */
    private String firstAxis = "u";


    public boolean getFlipNormals() {
        return flipNormals;
    }

    public void setFlipNormals(boolean flipNormals) {
        this.flipNormals = flipNormals;
    }

    /**
     * Should normals be flipped during the computation of a triangular mesh
     */
    private boolean flipNormals;

    /**
     * Is the default mapping of u and v values to texture coordinates used?
     */
    protected  boolean defaultMapping = true;


    
    /**
     * parsed functuion for the x coordinate of the surface
     */
    private ParsedFunction xFunc;

    /**
     * parsed functuion for the y coordinate of the surface
     */
    private ParsedFunction yFunc;

    /**
     * parsed functuion for the z coordinate of the surface
     */
    private ParsedFunction zFunc;

    /**
     * parsed function to compute the low limit of the u parameter 
     */
    private ParsedFunction uLowFunc;

    /**
     * parsed function to compute the high limit of the u parameter 
     */
    private ParsedFunction uHighFunc;

    /**
     * parsed function to compute the low limit of the v parameter 
     */
    private ParsedFunction vLowFunc;

    /**
     * parsed function to compute the high limit of the v parameter 
     */
    private ParsedFunction vHighFunc;

    /**
     * HashMap of the derivative functions with respect to the parameters.  The
     * hashmap key is the parameter name.  The hashmap value is a length 3 array
     * of ParsedFunctions - the derivative functions for the x, y and z coordinate
     * functions.
     */
    private HashMap<String,ParsedFunction[]> derivatives;

     /**
     * Constructor for the surface.
     * @param type  {@link SurfaceType} type of the instance - cartesian, cylindrical or spherical
     * @param xF String rep of function that computes the x coordinate
     * @param yF String rep of function that computes the y coordinate
     * @param zF String rep of function that computes the z coordinate
     */
    public ParametricSurface(SurfaceType type ,String xF,String yF,String zF){
        // The type only chooses how getPoint reads the three functions: cartesian as x,y,z;
        // cylindrical as r,y,theta; spherical as r,theta,phi.
        this.type = type;
        xFunc = new ParsedFunction(xF);
        yFunc = new ParsedFunction(yF);
        zFunc = new ParsedFunction(zF);
    }
    
   
    /**
     * Set a derivative vector for a given parameter.
     * @param name Name of the parameter 
     * @param xFunc string rep of function that computes x coordinate of derivative
     * @param yFunc string rep of function that computes y coordinate of derivative 
     * @param zFunc string rep of function that computes z coordinate of derivative 
     */
    public void setDerivatives(String name,String xFunc,String yFunc,String zFunc){
        if( derivatives==null){
            // Created lazily, so a null map means no derivatives were supplied and getPoint falls
            // back to numeric differentiation.
            derivatives = new HashMap<String,ParsedFunction[]>(3);
        }
        ParsedFunction px = new ParsedFunction(xFunc);
        ParsedFunction py = new ParsedFunction(yFunc);
        ParsedFunction pz = new ParsedFunction(zFunc);
        // Replaces any earlier entry under the same name; getPoint only ever looks up "u" and "v",
        // so both must be set once the map exists.
        derivatives.put(name,new ParsedFunction[]{px,py,pz});

    }
    
    /**
     * Set the low and high limits of the u parameter.  Limits are computed as functions
     * of the v parameter
     * @param low String rep of function that computes low limit in terms of the v parameter
     * @param high String rep of function that computes high limit in terms of the v parameter
     */
    public void setULimits(String low,String high){
        uLowFunc = new ParsedFunction(low);
        uHighFunc = new ParsedFunction(high); 
    }

    /**
     * Set the low and high limits of the v parameter
     * @param low String rep of function that computes low limit in terms of the u parameter
     * @param high String rep of function that computes high limit in terms of the u parameter
     */
    public void setVLimits(String low,String high){
        vLowFunc = new ParsedFunction(low);
        vHighFunc = new ParsedFunction(high); 
    }
    
     /**
     * Calculate the low limit of the u parameter
     * @param v The value of the v parameter
     * @return The low limit of the u parameter as a function of v
     */
    public double getULow(double v){
        // The low limit is a function of v alone, so the u range can vary with v, as in a
        // trapezoid whose width changes with height.
        return uLowFunc.getValue("v", v);
    }

     /**
     * Calculate the high limit of the u parameter
     * @param v The value of the v parameter
     * @return The high limit of the u parameter as a function of v
     */
    public double getUHigh(double v){
        return uHighFunc.getValue("v", v);
    }

     /**
     * Calculate the low limit of the v parameter
     * @param u The value of the u parameter
     * @return The low limit of the v parameter as a function of u
     */
    public double getVLow(double u){
        return vLowFunc.getValue("u", u);
    }

     /**
     * Calculate the high limit of the v parameter
     * @param u The value of the u parameter
     * @return The high limit of the v parameter as a function of u
     */
    public double getVHigh(double u){
        return vHighFunc.getValue("u", u);
    }
    
    /**
     * Define the constants to be used in the parametric expressions.  String arguments 
     * should be the names of the constants to be used in parsing the expressions; double
     * arguments should be the values of the parameters.
     * @param constants list of pairs of (String,double) constants to be used in the parsing.
     */
    public void setConstants(Object... constants){
        // Every limit function is dereferenced here, so setULimits and setVLimits must both be
        // called before this, otherwise the call throws a NullPointerException.
        xFunc.setConstants(constants);
        yFunc.setConstants(constants);
        zFunc.setConstants(constants);
        uLowFunc.setConstants(constants);
        vLowFunc.setConstants(constants);
        uHighFunc.setConstants(constants);
        vHighFunc.setConstants(constants); 
        // Derivatives added after this call do not get these constants; call setDerivatives first.
        if( derivatives != null){
             for (ParsedFunction[] f : derivatives.values()) {
                for(ParsedFunction f1: f){
                    f1.setConstants(constants);
                }
            }
        }
    }

    /**
     * Add another set of constants to be used in the parametric expressions.  String arguments 
     * should be the names of the constants to be used in parsing the expressions; double
     * arguments should be the values of the parameters.
     * @param constants list of pairs of (String,double) constants to be used in the parsing
     */
    public void addConstants(Object... constants){
        // Unlike setConstants, this keeps the existing constants and adds to them, so a shared set
        // can be followed by per-surface extras such as "thick".
        xFunc.addConstants(constants);
        yFunc.addConstants(constants);
        zFunc.addConstants(constants);
        uLowFunc.addConstants(constants);
        vLowFunc.addConstants(constants);
        uHighFunc.addConstants(constants);
        vHighFunc.addConstants(constants);
        if( derivatives != null){
            for (ParsedFunction[] f : derivatives.values()) {
                for(ParsedFunction f1: f){
                    f1.addConstants(constants);
                }              
            }
        }
    }
     
    /**
     * Calculate the point on the surface given values of the u and v parameters.
     * It also calculates surface normals, texture coordinates ans tangent vectors (applied as attributes)
     * @param u The value of the u parameter to use in computation
     * @param v The value of the v parameter to use in computation
     * @return A Vertex containing all the position, normal, texture and attribute information at the specfied projection
     */
    public Vertex getPoint(double u,double v){
            
        double x = 0;
        double y = 0;
        double z = 0;
        double dxu = 0;
        double dyu = 0;
        double dzu = 0;
        double dxv = 0;
        double dyv = 0;
        double dzv = 0;

        // Each branch leaves x,y,z as the Cartesian position and the six d*u/d*v values as
        // Cartesian partial derivatives, whatever the surface type.
        if (type == SurfaceType.CARTESIAN) {
            x = xFunc.getValue("u", u, "v", v);
            y = yFunc.getValue("u", u, "v", v);
            z = zFunc.getValue("u", u, "v", v);
            if (derivatives == null) {
                dxu = xFunc.getNumericDerivative("u","u", u, "v", v);
                dyu = yFunc.getNumericDerivative("u","u", u, "v", v);
                dzu = zFunc.getNumericDerivative("u","u", u, "v", v);
                dxv = xFunc.getNumericDerivative("v","u", u, "v", v);
                dyv = yFunc.getNumericDerivative("v","u", u, "v", v);
                dzv = zFunc.getNumericDerivative("v","u", u, "v", v);
            } else {
                // Once any derivative is set, both "u" and "v" entries must exist, or get returns
                // null and this line throws.
                dxu = derivatives.get("u")[0].getValue("u", u, "v", v);
                dyu = derivatives.get("u")[1].getValue("u", u, "v", v);
                dzu = derivatives.get("u")[2].getValue("u", u, "v", v);
                dxv = derivatives.get("v")[0].getValue("u", u, "v", v);
                dyv = derivatives.get("v")[1].getValue("u", u, "v", v);
                dzv = derivatives.get("v")[2].getValue("u", u, "v", v);
            }
        } else if (type == SurfaceType.CYLINDRICAL) {
            // For cylindrical surfaces the x function gives the radius and the z function the
            // angle in radians about the y axis; y is used as is.
            double r = xFunc.getValue("u", u, "v", v);
            y = yFunc.getValue("u", u, "v", v);
            double theta = zFunc.getValue("u", u, "v", v);
            x = r * Math.cos(theta);
            z = r * Math.sin(theta);
            double dru,drv,dthu,dthv;
            if (derivatives == null) {
                dru = xFunc.getNumericDerivative("u","u", u, "v", v);
                dyu = yFunc.getNumericDerivative("u","u", u, "v", v);
                dthu = zFunc.getNumericDerivative("u","u", u, "v", v);
                drv = xFunc.getNumericDerivative("v","u", u, "v", v);
                dyv = yFunc.getNumericDerivative("v","u", u, "v", v);
                dthv = zFunc.getNumericDerivative("v","u", u, "v", v);

            } else {
                dru = derivatives.get("u")[0].getValue("u", u, "v", v);
                dyu = derivatives.get("u")[1].getValue("u", u, "v", v);
                dthu = derivatives.get("u")[2].getValue("u", u, "v", v);
                drv = derivatives.get("v")[0].getValue("u", u, "v", v);
                dyv = derivatives.get("v")[1].getValue("u", u, "v", v);
                dthv = derivatives.get("v")[2].getValue("u", u, "v", v);
            }
            // Chain rule on x = r cos(theta), z = r sin(theta). For example, with r=2, theta=0,
            // dr/du=1 and dtheta/du=1: dxu = 1 and dzu = 2.
            dxu = dru*Math.cos(theta) - r*Math.sin(theta)*dthu;
            dzu = dru*Math.sin(theta) + r*Math.cos(theta)*dthu;
            
            dxv = drv*Math.cos(theta) - r*Math.sin(theta)*dthv;
            dzv = drv*Math.sin(theta) + r*Math.cos(theta)*dthv;
       } else if (type == SurfaceType.SPHERICAL) {
            double r = xFunc.getValue("u", u, "v", v);
            double theta = yFunc.getValue("u", u, "v", v);
            double phi = zFunc.getValue("u", u, "v", v);
            // Spherical convention here: phi is measured from the +y axis and theta turns in the
            // x-z plane, so phi=0 gives the point (0, r, 0).
            x = r * Math.sin(phi) * Math.cos(theta);
            y = r * Math.cos(phi);
            z = r * Math.sin(phi) * Math.sin(theta);
            double dru,drv,dthu,dthv,dphu,dphv;
            if (derivatives == null) {
                dru = xFunc.getNumericDerivative("u","u", u, "v", v);
                dthu = yFunc.getNumericDerivative("u","u", u, "v", v);
                dphu = zFunc.getNumericDerivative("u","u", u, "v", v);
                drv = xFunc.getNumericDerivative("v","u", u, "v", v);
                dthv = yFunc.getNumericDerivative("v","u", u, "v", v);
                dphv = zFunc.getNumericDerivative("v","u", u, "v", v);


            } else {
                dru = derivatives.get("u")[0].getValue("u", u, "v", v);
                dthu = derivatives.get("u")[1].getValue("u", u, "v", v);
                dphu = derivatives.get("u")[2].getValue("u", u, "v", v);
                drv = derivatives.get("v")[0].getValue("u", u, "v", v);
                dthv = derivatives.get("v")[1].getValue("u", u, "v", v);
                dphv = derivatives.get("v")[2].getValue("u", u, "v", v);
            }
            // Chain rule on x = r sin(phi) cos(theta), and likewise for y and z, using the u
            // partials of r, theta and phi.
            dxu = dru*Math.sin(phi)*Math.cos(theta) + r*(Math.cos(phi)*dphu*Math.cos(theta)-Math.sin(theta)*dthu*Math.sin(phi));
            dyu = dru*Math.cos(phi)-r*Math.sin(phi)*dphu;
            dzu = dru*Math.sin(phi)*Math.sin(theta) + r*(Math.cos(phi)*dphu*Math.sin(theta)+Math.cos(theta)*dthu*Math.sin(phi));
            
            dxv = drv*Math.sin(phi)*Math.cos(theta) + r*(Math.cos(phi)*dphv*Math.cos(theta)-Math.sin(theta)*dthv*Math.sin(phi));
            dyv = drv*Math.cos(phi)-r*Math.sin(phi)*dphv;
            dzv = drv*Math.sin(phi)*Math.sin(theta) + r*(Math.cos(phi)*dphv*Math.sin(theta)+Math.cos(theta)*dthv*Math.sin(phi));
            
        }

        Vertex info = new Vertex(x, y, z,null);
        // The casts to float drop precision before the vectors are normalized; only the directions
        // are used afterwards.
        Vector3d uVec = new Vector3d((float) dxu, (float) dyu, (float) dzu);
        // A zero-length tangent, for example at a pole or where r=0, gives NaN components, and the
        // NaN carries into the normal.
        uVec.normalize();
        Vector3d vVec = new Vector3d((float) dxv, (float) dyv, (float) dzv);
        vVec.normalize();
        Vector3d normal = new Vector3d();
        // The normal is the cross product u x v. Its sign depends on how the surface is
        // parameterized, which is why flipNormals exists.
        normal.cross(uVec, vVec);
        normal.normalize();
        // By default both the normal and the u tangent are reversed, so the tangent frame keeps
        // the same handedness; flipNormals=true leaves the raw u x v orientation.
        if (!flipNormals) {
            normal.negate();
            uVec.negate();
        }


        Vector3f normalf = new Vector3f(normal);
        info.setNormal(normalf);
       
        // The normalized u tangent is stored as the single vertex attribute.
        info.setAttributes(new Object[]{new Vector3f(uVec)});
        // Texture coordinates are the raw u and v values, not rescaled to 0..1, and firstAxis is
        // not taken into account here.
        info.setTexCoord(new TexCoord2f((float) u, (float) v));
        return info;
    }

    /**
     * Is the surface utilizing the default mapping of u and v values for texture u and v 
     * @return true if default mapping
     */
    public boolean getDefaultMapping() {
        return defaultMapping;
    }

    /**
     * Get the number of subdivisions used in the u parameter for the triangular
     * mesh approximation of the surface
     * @return Number of subdivisions
     */
    public int getuSubdivs() {
        return uSubdivs;
    }

    /**
     * Set the number of subdivisions used in the u parameter for the triangular
     * mesh approximation of the surface
     * @param uSubdivs Number of subdivisions
     */
    public void setuSubdivs(int uSubdivs) {
        this.uSubdivs = uSubdivs;
    }

    /**
     * Get the number of subdivisions used in the v parameter for the triangular
     * mesh approximation of the surface
     * @return Number of subdivisions
     */
    public int getvSubdivs() {
        return vSubdivs;
    }

    /**
     * Set the number of subdivisions used in the v parameter for the triangular
     * mesh approximation of the surface
     * @param vSubdivs Number of subdivisions
     */
    public void setvSubdivs(int vSubdivs) {
        this.vSubdivs = vSubdivs;
    }

    /**
     * Which of the parameters (u or v) is used for the s texture parameter
     * @return "u" or "v"
     */
    public String getFirstAxis() {
        return firstAxis;
    }

    /**
     * Set which of the parameters (u or v) is used for the s texture parameter
     * @param firstAxis "u" or "v"
     */
    public void setFirstAxis(String firstAxis) {
        this.firstAxis = firstAxis;
    }

}
