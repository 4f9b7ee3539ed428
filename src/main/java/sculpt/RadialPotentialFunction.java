/*
 * Pushes each unselected site along its own normal by the difference between how far its first
 * spatial neighbor and the site itself have moved off their means along their normals. The
 * constructor computes spatial neighbors for every site, so that spatialN is ready before any
 * gradient call. The clique overload only forwards row 0 to the site overload.
 */
package sculpt;

import javax.vecmath.Vector3f;

class RadialPotentialFunction extends PotentialFunction
{
	public RadialPotentialFunction(Site S[][])
	{
		super();
		coefficient = .5f;
		setActiveRegion(DESELECTED_SITES);

		for(int i=0; i<S.length; i++)
		{
			for(int j=0; j<S[i].length; j++)
			{ S[i][j].findSpatialNeighbors(); }
		}
	}
	/**
	 * Only row 0 of the clique array is read, and each clique's sites are handed to the site
	 * overload.
	 */
	public synchronized void computePotentialGradients(Clique cliques[][])
	{
		for(int i=0; i<cliques[0].length; i++)
		{
			computePotentialGradients(cliques[0][i].getSites());
		}
	}
	public void computePotentialGradients(Site S[])
	{
		if (coefficient == 0) return;

		Vector3f neighborDeviation;
		Vector3f deviation;
		Vector3f neighborNormalDeviation;
		Vector3f normalDeviation;

		for (int i = 0; i < S.length; i++) {
			if (S[i].selected)
				continue;
			// Sites with no spatial neighbors get no contribution, and only the first neighbor,
			// spatialN[0], is used.
			if ((S[i].spatialN == null) || (S[i].spatialN.length <= 0)) {
				continue;
			}
			neighborDeviation = new Vector3f(S[i].spatialN[0].getF());
			deviation = new Vector3f(S[i].getF());
			neighborNormalDeviation = new Vector3f(S[i].spatialN[0].normal);
			normalDeviation = new Vector3f(S[i].normal);
			deviation.sub(S[i].m);
			neighborDeviation.sub(S[i].spatialN[0].m);
			// Projects the offset F - m onto the normal; with normal (0,0,1) and offset (1,0,2)
			// this gives (0,0,2), of length 2.
			normalDeviation.scale(S[i].normal.dot(deviation));
			neighborNormalDeviation.scale(S[i].spatialN[0].normal.dot(neighborDeviation));
			Vector3f pot = new Vector3f();
			pot.set(S[i].normal);
			// Lengths drop the sign of each projection; with a neighbor length of 3, an own length
			// of 2 and a coefficient of 0.5, g gains -0.5 times the normal.
			pot.scale(-1.0f * coefficient * (neighborNormalDeviation.length() - normalDeviation.length()));
			S[i].g.add(pot);
			System.out.println(" deviationis " + deviation);
			System.out.println("neighborDeviation is " + neighborDeviation);
			System.out.println("normalDeviation is " + normalDeviation);
			System.out.println(" neighborNormalDeviationis " + neighborNormalDeviation);
			System.out.println("pot is " + pot);
			System.out.println("getCoef() is " + coefficient);
		}
	}
	
	public String getDescription(){ return new String("Radial Behavior");}

	
}
