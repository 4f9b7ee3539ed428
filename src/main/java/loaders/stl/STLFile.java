package loaders.stl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Writes Java 3D geometry as binary STL (little-endian). Several geometries written to one stream
 * follow each other as whole STL blocks, which STLFileReader reads back as one shape each.
 */
public class STLFile {

    /**
     * Writes the triangles of one geometry (quads are split in two, degenerate faces skipped) with
     * their face normals, after an 80-byte header naming the shape index and the triangle count.
     */
    public static void saveGeometry(Geometry geom, int index, Transform3D totalXForm, boolean transformed, DataOutputStream dos)
            throws IOException {
        GeometryArray geomArray = (GeometryArray) geom;
        int n = geomArray.getVertexCount();
        Point3f[] coordinates = new Point3f[n];
        for (int j = 0; j < n; j++)
            coordinates[j] = new Point3f();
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
        for (int i = 0; vertsPerFace >= 3 && i + vertsPerFace <= ci.length; i += vertsPerFace) {
            // skip degenerate faces
            if (ci[i] == ci[i + 1] || ci[i + 1] == ci[i + 2] || ci[i] == ci[i + 2]) continue;
            for (int v = 1; v < vertsPerFace - 1; v++)
                triangles.add(new int[] { ci[i], ci[i + v], ci[i + v + 1] });
        }

        ByteBuffer bb = ByteBuffer.allocate(84 + 50 * triangles.size()).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = ("binary STL, shape " + index).getBytes();
        bb.put(header, 0, Math.min(80, header.length));
        bb.position(80);
        bb.putInt(triangles.size());
        Vector3f e1 = new Vector3f();
        Vector3f e2 = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int[] t : triangles) {
            e1.sub(coordinates[t[1]], coordinates[t[0]]);
            e2.sub(coordinates[t[2]], coordinates[t[0]]);
            normal.cross(e1, e2);
            if (normal.length() > 0) normal.normalize();
            bb.putFloat(normal.x).putFloat(normal.y).putFloat(normal.z);
            for (int k = 0; k < 3; k++)
                bb.putFloat(coordinates[t[k]].x).putFloat(coordinates[t[k]].y).putFloat(coordinates[t[k]].z);
            bb.putShort((short) 0);
        }
        dos.write(bb.array());
    }
}
