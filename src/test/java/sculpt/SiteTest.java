package sculpt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SiteTest {

	/** The mean normal of a site follows the mean shape, not the current one. */
	@Test
	public void meanNormalFollowsTheMeanShape() {
		// An octahedron with 10 mm to each corner; its mean shape is turned a quarter about y, so
		// the top corner (site 4) lies on +x there.
		float[][] xyz = { { 10, 0, 0 }, { -10, 0, 0 }, { 0, 10, 0 }, { 0, -10, 0 }, { 0, 0, 10 },
				{ 0, 0, -10 } };
		int[] triangles = { 0, 2, 4, 2, 1, 4, 1, 3, 4, 3, 0, 4, 2, 0, 5, 1, 2, 5, 3, 1, 5, 0, 3, 5 };
		SiteConnectivity c = SiteConnectivityTest.mesh(xyz, triangles);
		for (int i = 0; i < xyz.length; i++) {
			c.sites[i].setConnectivity(c);
			c.sites[i].m.set(xyz[i][2], xyz[i][1], -xyz[i][0]);
		}
		c.estimateAllSiteMeanGeometry();
		Site top = c.sites[4];
		top.findMeanNormal(c);
		assertEquals("mean normal x", 1f, Math.abs(top.meanNormal.x), 1e-5f);
	}
}
