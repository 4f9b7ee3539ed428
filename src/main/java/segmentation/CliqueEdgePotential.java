/*
 * Scores an edge between two sites by comparing their maximum curvatures and current labels.
 * Gradients are not supported, and the coefficient and scale are only stored.
 */
package segmentation;

import graph.MRFCurvatureSegmentationGraphNode;

import mrf.Clique;
import mrf.CliquePotential;

/**
 * Penalizes differing labels across an edge with a large curvature difference
 */
public class CliqueEdgePotential implements CliquePotential {

	
	public static String name = "DisplacementPotential";
	
	public static final float COEFF_INIT_MIN = 0.0f;
	public static final float COEFF_INIT_VAL = 0.05f;
	public static final float COEFF_INIT_MAX = 0.1f;
	
	float potentialCoefficient = COEFF_INIT_VAL;
	float scale;
	
	
	public CliqueEdgePotential() {
		scale = 1.0f;
	}

	public Object computePotentialGradient(Clique c) {
		return null;
	}

	/**
	 * The labelNum argument is not read; only the two sites' current labels and curvatures decide
	 * the value, which is returned as a boxed Float.
	 */
	public Object computePotentialValue(Clique c, int labelNum) {


		MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) c.sites.get(0);
		MRFCurvatureSegmentationGraphNode neighbor = (MRFCurvatureSegmentationGraphNode) c.sites.get(1);

		int nodeLabel = site.getCurrentLabel();
		int neighborLabel = neighbor.getCurrentLabel();

		float nodeCurvature = site.getMaxCurvature();
		float neighborCurvature = neighbor.getMaxCurvature();

		float potential = 0.0f;

		// The test is one-sided: curvatures 2.5 and 1.0 with different labels give 0.3, but 1.0
		// and 2.5 give 0 because the difference is -1.5. Equal labels always give 0.
		if ((nodeCurvature - neighborCurvature > 1.0f)  & (nodeLabel != neighborLabel)){
			// if there is a large difference in curvature across an edge
			potential = 0.3f;
		}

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
