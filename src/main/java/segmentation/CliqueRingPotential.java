/*
 * Scores a ring clique in which site 0 is the center and the remaining sites are its neighbors,
 * based on how many neighbors share the center's current label. Gradients are not supported, and
 * the coefficient and scale are only stored.
 */
package segmentation;

import graph.MRFCurvatureSegmentationGraphNode;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Potential of a ring clique, lowered for each neighbor whose label differs from the center site's label
 */
public class CliqueRingPotential implements CliquePotential {

	
	public static String name = "DisplacementPotential";
	
	public static final float COEFF_INIT_MIN = 0.0f;
	public static final float COEFF_INIT_VAL = 0.05f;
	public static final float COEFF_INIT_MAX = 0.1f;
	
	float potentialCoefficient = COEFF_INIT_VAL;
	float scale;
	
	
	public CliqueRingPotential() {
		scale = 1.0f;
	}

	public Object computePotentialGradient(Clique c) {
		return null;
	}

	/**
	 * labelNum is not read; only the current labels of the clique's sites matter.
	 */
	public Object computePotentialValue(Clique c, int labelNum) {


		MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) c.sites.get(0);

		int nodeLabel = site.getCurrentLabel();

		float weight = 0.6f;
		// Starting at 0.6 per neighbor and subtracting 0.6 for each mismatch leaves 0.6 times the
		// number of matching neighbors. For example, 4 neighbors with 1 mismatch give 2.4 - 0.6 =
		// 1.8. A clique holding only the center gives 0.
		float potential = weight*(c.sites.size()-1);
		
		for(int i=1;i<c.sites.size();i++){
			MRFCurvatureSegmentationGraphNode neighbor = (MRFCurvatureSegmentationGraphNode) c.sites.get(i);
			int neighborLabel = neighbor.getCurrentLabel();
			if (nodeLabel != neighborLabel) {
				potential-=weight;
			}
		}

		return potential;
	}


	public boolean requiresCurvature() {
		return false;
	}


	public int getCliqueType() {
		// Type 2 differs from the 0 reported by the edge and points potentials.
		return 2;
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
