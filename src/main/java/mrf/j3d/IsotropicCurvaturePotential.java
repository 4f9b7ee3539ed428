/*
 * Computes a smoothing gradient for the first site of a clique. The gradient points from that site
 * toward the average position of every site in the clique, including the site itself. Its length
 * is scaled by the coefficient times the absolute mean curvature at the site, capped at 0.5. No
 * potential value is provided.
 */
package mrf.j3d;

import graph.MRFMeshGraphNode;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Pulls a site towards the average of its clique, weighted by the
 * (clamped) absolute mean curvature at the site.
 */
public class IsotropicCurvaturePotential implements CliquePotential {

    public static String name = "IsotropicCurvaturePotential";

    public static final float COEFF_INIT_MIN =  0.0f;
    public static final float COEFF_INIT_VAL =  0.02f;
    public static final float COEFF_INIT_MAX =   .1f;

    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1.0f;

    public Object computePotentialGradient(Clique c) {
	MRFMeshGraphNode site = (MRFMeshGraphNode)c.sites.get(0);
	Point3f sitePt = (Point3f)site.getVariables();
	Vector3f grad = new Vector3f(0.0f,0.0f,0.0f);
	
	Point3f neighborAvg =  new Point3f(0.0f,0.0f,0.0f);
	// The loop starts at 0, so the site's own position is part of the average.
	for (int i=0; i<c.sites.size(); i++) {
	    MRFMeshGraphNode neighbor = (MRFMeshGraphNode)c.sites.get(i);
	    Point3f neighborPt =  (Point3f)neighbor.getVariables();
	    neighborAvg.add(neighborPt);
	}
	neighborAvg.x /= c.sites.size();
	neighborAvg.y /= c.sites.size();
	neighborAvg.z /= c.sites.size();
	
	grad.set(neighborAvg);
	grad.sub(sitePt);

	float meanCurvature = Math.abs(site.getMeanCurvature());
	// Example: for a site at (0,0,0) with neighbors (3,0,0) and (0,3,0), the average is (1,1,0). A
	// curvature of 0.8 clamps to 0.5, so with coefficient 0.02 the gradient is (0.01,0.01,0).
	if (meanCurvature > 0.5f) meanCurvature = 0.5f; 
	grad.scale(potentialCoefficient * meanCurvature); 
	return grad;
    }
    
    public Object computePotentialValue(Clique c, int labelNum) {
	return null;
    }
    
    public boolean requiresCurvature () { return true; }
    public int getCliqueType() { return 2; }

    public float getCoefficient() { return potentialCoefficient; }
    public void setCoefficient(float value) { potentialCoefficient = value; }
    public float getScale() { return scale; }
    public void setScale(float value) { scale = value; }
    
    public String getName() {return name;}
    public String toString() { return new String(name); }
}
