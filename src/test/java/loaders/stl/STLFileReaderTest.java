/*
 * Reads an ASCII STL of a unit square made of two triangles and checks that corners shared by the
 * facets become one vertex each.
 */
package loaders.stl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;

import org.junit.Test;

public class STLFileReaderTest {

    @Test
    public void readsAsciiSolidSharingCornerVertices() throws Exception {
        // Both facets contain the corners (0,0,0) and (1,1,0), six corners in all.
        String stl = "solid sq\n facet normal 0 0 1\n  outer loop\n   vertex 0 0 0\n   vertex 1 0 0\n   vertex 1 1 0\n"
                + "  endloop\n endfacet\n facet normal 0 0 1\n  outer loop\n   vertex 0 0 0\n   vertex 1 1 0\n"
                + "   vertex 0 1 0\n  endloop\n endfacet\nendsolid sq\n";
        BranchGroup bg = STLFileReader.STLReadScene(new ByteArrayInputStream(stl.getBytes()));
        assertEquals(1, bg.numChildren());
        IndexedTriangleArray g = (IndexedTriangleArray) ((Shape3D) bg.getChild(0)).getGeometry();
        // The six corners collapse to four distinct vertices.
        assertEquals(4, g.getVertexCount());
        int[] idx = new int[6];
        g.getCoordinateIndices(0, idx);
        // Index 0 and index 3 are both corner (0,0,0).
        assertEquals(idx[0], idx[3]);
        // Index 2 and index 4 are both corner (1,1,0).
        assertEquals(idx[2], idx[4]);
    }
}
