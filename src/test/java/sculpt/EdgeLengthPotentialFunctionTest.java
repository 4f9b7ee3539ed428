package sculpt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EdgeLengthPotentialFunctionTest {

	/** Edge tension on a site list: each site's summed pull, averaged over its neighbours, joins its gradient. */
	@Test
	public void siteListAddsTheAveragedPullToTheGradient() {
		Site site = new Site(0);
		site.setNeighbors(new Site[] { new Site(1), new Site(2) });
		site.temp.set(2, 0, 0);
		EdgeLengthPotentialFunction edge = new EdgeLengthPotentialFunction();
		edge.setCoefficient(0.5f);
		edge.computePotentialGradients(new Site[] { site });
		assertEquals("gradient x", 0.5f, site.g.x, 1e-6f);
		assertEquals("pull cleared", 0f, site.temp.x, 0f);
	}
}
