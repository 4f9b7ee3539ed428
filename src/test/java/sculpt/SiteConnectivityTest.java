/*
 * Builds a SiteConnectivity from a point list and triangle indices, with one clique per site, one
 * per edge and one symmetry clique without sites. It checks that remeshing splits no edge unless
 * both of the edge's ends are selected.
 */
package sculpt;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3f;

import org.junit.Test;

public class SiteConnectivityTest {

    /** A mesh of points in mm (z 0 if left out), its site and edge cliques, one free symmetry clique. */
    static SiteConnectivity mesh(float[][] xyz, int[] triangles) {
        // Site i is made from row i of xyz.
        Site[] sites = new Site[xyz.length];
        for (int i = 0; i < xyz.length; i++) {
            sites[i] = new Site(i);
            // A row of two values puts the point in the z = 0 plane.
            sites[i].f.set(xyz[i][0], xyz[i][1], xyz[i].length > 2 ? xyz[i][2] : 0);
            // Each site's m starts out as a copy of its f.
            sites[i].m.set(sites[i].f);
            sites[i].activate();
        }
        SiteConnectivity c = new SiteConnectivity(triangles, sites);
        // Clique groups are indexed by the third constructor argument: 0 for sites, 1 for edges, 2
        // for the single symmetry clique.
        Clique[][] cliques = { new Clique[c.vertexCount], new Clique[c.edgeCount],
                { new Clique(null, 0, 2, 0) } };
        for (int i = 0; i < c.vertexCount; i++) {
            cliques[0][i] = new Clique(null, 0, 0, i);
            cliques[0][i].addSite(c.sites[i]);
        }
        for (int e = 0; e < c.edgeCount; e++) {
            cliques[1][e] = new Clique(null, 0, 1, e);
            // Edge e's two site indices sit at 2e and 2e + 1 in c.edges.
            cliques[1][e].addSite(c.sites[c.edges[2 * e]]);
            cliques[1][e].addSite(c.sites[c.edges[2 * e + 1]]);
        }
        c.setCliques(cliques);
        return c;
    }

    @Test
    public void remeshingSplitsNoEdgeWithAnUnselectedEnd() {
        // An octahedron with 10 mm to each corner and only its +x corner selected.
        float[][] xyz = { { 10, 0, 0 }, { -10, 0, 0 }, { 0, 10, 0 }, { 0, -10, 0 }, { 0, 0, 10 },
                { 0, 0, -10 } };
        // Eight triangles, each four of them around the corner at +z (site 4) or at -z (site 5).
        int[] triangles = { 0, 2, 4, 2, 1, 4, 1, 3, 4, 3, 0, 4, 2, 0, 5, 1, 2, 5, 3, 1, 5, 0, 3, 5 };
        SiteConnectivity c = mesh(xyz, triangles);
        // Site 0's neighbours, sites 2, 3, 4 and 5, stay unselected, so every edge has at least
        // one unselected end.
        c.sites[0].select();
        c.remesh(1, 5);
        // The octahedron keeps its 6 sites and 8 faces, so no edge was split.
        assertEquals("sites", 6, c.validSiteCount);
        assertEquals("faces", 8, c.validFaceCount);
    }
}
