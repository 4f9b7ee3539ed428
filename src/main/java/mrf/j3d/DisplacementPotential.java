/*
 * Single-site potential that pulls a mesh node back toward its mean position: the gradient is the
 * vector from the node's current point to its mean, scaled by the coefficient. It expects the
 * clique's first site to be an MRFMeshGraphNode whose variables and mean are Point3f values.
 */
package mrf.j3d;

import graph.MRFMeshGraphNode;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

public class DisplacementPotential implements CliquePotential {
    
    public static String name = "DisplacementPotential";
    public static final float COEFF_INIT_MIN = 0.0f;
    public static final float COEFF_INIT_VAL = 0.05f;
    public static final float COEFF_INIT_MAX = 0.1f;
    
    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1.0f;
    
    public Object computePotentialGradient (Clique c) {
        
        /* Current feature point location. */
        Point3f sitePt = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getVariables();
        
        /* Target (meanPt) feature point location. */
        Point3f sitePt_0 = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getMean();
        
        // Example: mean (1,0,0), current (0,0,0) and coefficient 0.05 give (0.05,0,0); the scale
        // field is not applied here.
        Vector3f grad = new Vector3f (sitePt_0);
        grad.sub (sitePt);
        grad.scale (potentialCoefficient);
        
        return grad;
    }
    
    public Object computePotentialValue (Clique c, int labelNum) {
        // No value is defined for this potential; callers get null.
        return null;
    }
    
    public boolean requiresCurvature() { return false; }
    /* Single-site clique. */
    public int getCliqueType() { return 0; }
    public float getCoefficient() { return potentialCoefficient; }
    public void setCoefficient (float value) { potentialCoefficient = value; }
    public float getScale() { return scale; }
    public void setScale (float value) { scale = value; }
    public String getName() { return name; }
    
    public String toString() {
        String str = new String (name);
        return str;
    }
}
