/*
 * Two-site potential that smooths displacement between neighbors: it compares how far each of the
 * first two clique sites has moved from its mean and returns the coefficient times the difference
 * of those displacements. Both sites must be MRFMeshGraphNode objects holding Point3f variables
 * and means; index 0 is read as the site and index 1 as its neighbor.
 */
package mrf.j3d;

import graph.MRFMeshGraphNode;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

public class DisplacementSmoothingPotential implements CliquePotential {
    
    public static String name = "DisplacementSmoothingPotential";
    public static final float COEFF_INIT_MIN = 0.0f;
    public static final float COEFF_INIT_VAL = 0.02f;
    public static final float COEFF_INIT_MAX = 0.1f;
    
    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1.0f;
    
    public Object computePotentialGradient (Clique c) {
        
        /* Current feature point location. */
        Point3f sitePt = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getVariables();
        Point3f sitePt_0 = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getMean();
        
        Point3f neighborPt = (Point3f)((MRFMeshGraphNode)c.sites.get(1)).getVariables();
        Point3f neighborPt_0 = (Point3f)((MRFMeshGraphNode)c.sites.get(1)).getMean();
        
        Vector3f grad = new Vector3f (sitePt_0);
        grad.sub (sitePt);
        
        Vector3f neighborGrad = new Vector3f (neighborPt_0);
        neighborGrad.sub (neighborPt);
        
        // Result is coefficient × ((mean0−cur0) − (mean1−cur1)); e.g. site offset (1,0,0),
        // neighbor offset (0.5,0,0) and coefficient 0.02 give (0.01,0,0), and it is zero when both
        // move alike.
        grad.sub (neighborGrad);
        grad.scale (potentialCoefficient);
        
        return grad;
    }
    
    public Object computePotentialValue (Clique c, int labelNum) {
        return null;
    }
    
    public boolean requiresCurvature() { return false; }
    /* Two-site clique. */
    public int getCliqueType() { return 1; }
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
