/*
 * Two-site potential that pulls the edge between the first two clique sites toward the length it
 * has between their mean positions. It measures the current and mean edge vectors, takes the
 * length difference, and returns the current edge direction scaled by the coefficient times that
 * difference, so the result points along site minus neighbor. Both sites must be MRFMeshGraphNode
 * objects with Point3f variables and means.
 */
package mrf.j3d;

import graph.MRFMeshGraphNode;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

public class EdgeLengthPotential implements CliquePotential {
    
    public static String name = "EdgeLengthPotential";
    
    public static final float COEFF_INIT_MIN = 0.0f;
    public static final float COEFF_INIT_VAL = 0.01f;
    public static final float COEFF_INIT_MAX = 0.1f;
    
    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1.0f;
    
    public Object computePotentialGradient (Clique c) {
        
        Point3f sitePt = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getVariables();
        Point3f neighborPt = (Point3f)((MRFMeshGraphNode)c.sites.get(1)).getVariables();
        
        Point3f sitePt_0 = (Point3f)((MRFMeshGraphNode)c.sites.get(0)).getMean();
        Point3f neighborPt_0 =
            (Point3f)((MRFMeshGraphNode)c.sites.get(1)).getMean();
        
        Vector3f grad = new Vector3f (sitePt);
        grad.sub (neighborPt);
        
        Vector3f grad_0 = new Vector3f (sitePt_0);
        grad_0.sub (neighborPt_0);
        
        float edgeLength_actual = grad.length();
        float edgeLength_target = grad_0.length();
        // Example: current edge length 2, mean edge length 3, coefficient 0.01 give magnitude 1,
        // and the edge vector is later scaled by 0.01×1/2, a result of length 0.01 along site
        // minus neighbor; a zero current length makes that scale factor non-finite.
        float magnitude = edgeLength_target - edgeLength_actual;
        
        // A non-finite difference is only printed for diagnosis; the computation continues with
        // it.
        if (Float.isNaN(magnitude) || (magnitude == Float.NEGATIVE_INFINITY) ||
            (magnitude == Float.POSITIVE_INFINITY)) {
            System.out.println (name + "::magnitude = " + magnitude);
            System.out.println ("sitePt = " + sitePt + " sitePt_0 = " +
                                sitePt_0 + " neighborPt = " + neighborPt +
                                " neighborPt_0 = " + neighborPt_0 + " grad = " +
                                grad);
        }
        
        /* Pull the edge toward its target length along its current direction. */
        grad.scale (potentialCoefficient * magnitude / edgeLength_actual);
        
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
