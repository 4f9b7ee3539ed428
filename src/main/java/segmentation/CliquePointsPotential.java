/*
 * Scores a single site by whether its current label still equals its initial label. Gradients are
 * not supported, and the coefficient and scale are only stored.
 */
package segmentation;

import graph.MRFCurvatureSegmentationGraphNode;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Penalizes a site whose current label differs from its initial label
 */
public class CliquePointsPotential implements CliquePotential {

	
	public static String name = "DisplacementPotential";
	
	public static final float COEFF_INIT_MIN = 0.0f;
	public static final float COEFF_INIT_VAL = 0.05f;
	public static final float COEFF_INIT_MAX = 0.1f;
	
	float potentialCoefficient = COEFF_INIT_VAL;
	float scale;
	
	
	public CliquePointsPotential() {
		scale = 1.0f;
	}

	public Object computePotentialGradient(Clique c) {
		return null;
	}

	/**
	 * labelNum is not read. The result depends only on the first site of the clique and is
	 * returned as a boxed Float.
	 */
	public Object computePotentialValue(Clique c, int labelNum) {


		MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) c.getSites().get(0);

		float potential;
		// The result is 0 when the label is unchanged and 0.1 otherwise.
		if(site.getCurrentLabel() == site.getInitialLabel())
			potential = 0.0f;
		else
			potential = 0.1f;

		return potential;
	}


	public boolean requiresCurvature() {
		return false;
	}


	public int getCliqueType() {
		return 0;
	}

	public float getCoefficient() {
		return potentialCoefficient;
	}


	public void setCoefficient(float value) {
		potentialCoefficient = value;
	}

	public float getScale() {
		return scale;
	}


	public void setScale(float value) {
		this.scale = value;
	}
	
	public String getName() { return name; }
	
	public String toString() {
		String result = new String(name);
		return result;
	}
}
