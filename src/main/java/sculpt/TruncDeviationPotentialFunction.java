/*
 * Adds a weighted pull along each site's deviation vector, but only for sites whose deviation is
 * shorter than a user threshold. The Site[] overload wraps every site in a one-site clique and
 * passes them to the clique version.
 */
package sculpt;

import gui.FancyParamJPanel;

class TruncDeviationPotentialFunction extends PotentialFunction 
{
	public SculptingParameter thresh = new SculptingParameter("Trunc Thresh", FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR);

	public TruncDeviationPotentialFunction()
	{
		addParameter(thresh);
	}
	
	public void computePotentialGradients(Clique cliques[][])
	{
		// A zero coefficient skips the loop entirely.
		if(this.coefficient != (float)0.0)
		{
			for (int i=0; i < cliques[0].length; i++)
			{
				Site site = cliques[0][i].getSite();
				// Sites at or above the threshold get no contribution.
				if(site.deviation.length() < thresh.getFloat())
					site.g.scaleAdd(coefficient, site.deviation, site.g);
			}
		}
	}
	
	public void
	computePotentialGradients(Site sites[])
	{
		Clique cliques[][] =  new Clique[1][];
		cliques[0] =  new Clique[sites.length];
		
		for(int i=0;i<sites.length;i++)
		{
			// Every clique takes its graph data from sites[0], and index i.
			cliques[0][i] = new Clique(sites[0].mrf, sites[0].vertI, 0, i);
			cliques[0][i].addSite(sites[i]);
		}
		
		computePotentialGradients(cliques);
	}
	
	public String
	getDescription()
	{
		return new String("Truncated Mean Shape Strength");
	}
}
