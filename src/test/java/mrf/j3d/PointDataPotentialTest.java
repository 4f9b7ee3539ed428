/*
 * Builds a one-triangle MRFMeshGraph, maps one point datum to all three of its sites, and checks
 * the gradient scale that PointDataPotential.updateDistribution gives each site. A datum sitting
 * exactly on a vertex must give that vertex the whole weight and the other two nothing.
 */
package mrf.j3d;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import graph.MRFMeshGraph;
import graph.MRFMeshGraphNode;

public class PointDataPotentialTest {

    /** A 10 mm right triangle in the z = 0 plane, its first vertex at the origin. */
    static MRFMeshGraph triangle() {
        // Three vertices with coordinates and normals, and one triangle of 3 indices.
        IndexedTriangleArray t = new IndexedTriangleArray(3, GeometryArray.COORDINATES | GeometryArray.NORMALS, 3);
        t.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        // Every vertex gets the +z normal of the triangle's plane.
        t.setNormals(0, new Vector3f[] { new Vector3f(0, 0, 1), new Vector3f(0, 0, 1), new Vector3f(0, 0, 1) });
        t.setCoordinateIndices(0, new int[] { 0, 1, 2 });
        return new MRFMeshGraph(t);
    }

    @Test
    public void datumOnASiteGivesThatSiteTheWholeWeight() {
        // The datum sits exactly on the triangle's first vertex.
        MRFMeshGraph graph = triangle();
        // The datum sits on vertex 0.
        GeometryArrayDatum datum = new GeometryArrayDatum(new Point3f(0, 0, 0));
        PointDataPotential potential = new PointDataPotential("fit", null);
        // The same datum, under index 0, is mapped to each of the three sites.
        for (int i = 0; i < 3; i++)
            potential.addMapping(datum, 0, (MRFMeshGraphNode) graph.getNode(i));
        // Computes each mapped site's share of the datum from the mappings added above.
        potential.updateDistribution(datum, 0);
        for (int i = 0; i < 3; i++) {
            // The first, and here only, data element each site has.
            PointDataPotential.SiteToDataElement term = (PointDataPotential.SiteToDataElement)
                    potential.getSiteToDataElements((MRFMeshGraphNode) graph.getNode(i)).nextElement();
            // The tolerance is zero: vertex 0 must get exactly 1 and the others exactly 0.
            assertEquals(i == 0 ? 1f : 0f, term.gradientScale, 0f);
        }
    }
}
