package loaders.stl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Writes Java 3D geometry as ASCII STL. Several geometries written to one stream follow each other
 * as whole solids, which STLFileReader reads back as one shape each.
 */
public class STLFile {

    /**
     * Writes the triangles of one geometry (quads are split in two, degenerate faces skipped) with
     * their face normals, as one solid named after the shape index.
     */
    public static void saveGeometry(Geometry geom, int index, Transform3D totalXForm, boolean transformed, DataOutputStream dos)
            throws IOException {
        GeometryArray geomArray = (GeometryArray) geom;
        int n = geomArray.getVertexCount();
        Point3f[] coordinates = new Point3f[n];
        for (int j = 0; j < n; j++)
            coordinates[j] = new Point3f();
        // Coordinates are transformed before triangles are built, so face normals follow the
        // transformed positions.
        Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArray);
        if (transformed) {
            for (int j = 0; j < n; j++)
                totalXForm.transform(coordinates[j]);
        }

        int[] ci;
        if (geom instanceof IndexedGeometryArray) {
            ci = new int[((IndexedGeometryArray) geom).getValidIndexCount()];
            ((IndexedGeometryArray) geom).getCoordinateIndices(0, ci);
        } else {
            ci = new int[n];
            for (int j = 0; j < n; j++)
                ci[j] = j;
        }
        int vertsPerFace = Java3DGeometryUtils.getVerticesPerFace(geomArray);
        ArrayList<int[]> triangles = new ArrayList<int[]>();
        // Faces are fanned like OBJ polygons: a quad gives two triangles, and points and lines
        // give none. The degenerate test looks only at the first three corners.
        for (int i = 0; vertsPerFace >= 3 && i + vertsPerFace <= ci.length; i += vertsPerFace) {
            // skip degenerate faces
            if (ci[i] == ci[i + 1] || ci[i + 1] == ci[i + 2] || ci[i] == ci[i + 2]) continue;
            for (int v = 1; v < vertsPerFace - 1; v++)
                triangles.add(new int[] { ci[i], ci[i + v], ci[i + v + 1] });
        }

        // Each geometry is its own solid named by its index, so it reads back as a separate shape.
        StringBuilder sb = new StringBuilder("solid shape" + index + "\n");
        Vector3f e1 = new Vector3f();
        Vector3f e2 = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int[] t : triangles) {
            e1.sub(coordinates[t[1]], coordinates[t[0]]);
            e2.sub(coordinates[t[2]], coordinates[t[0]]);
            normal.cross(e1, e2);
            // A zero-area triangle keeps a zero normal instead of being normalized to NaN.
            if (normal.length() > 0) normal.normalize();
            sb.append(" facet normal " + normal.x + " " + normal.y + " " + normal.z + "\n  outer loop\n");
            for (int k = 0; k < 3; k++)
                sb.append("   vertex " + coordinates[t[k]].x + " " + coordinates[t[k]].y + " " + coordinates[t[k]].z + "\n");
            sb.append("  endloop\n endfacet\n");
        }
        sb.append("endsolid shape" + index + "\n");
        // Numbers and keywords are plain ASCII, so US-ASCII encodes the text exactly.
        dos.write(sb.toString().getBytes("US-ASCII"));
    }
}
