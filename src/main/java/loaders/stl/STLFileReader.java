/*
 * Reads a whole STL stream into one BranchGroup. Text is taken as ASCII when its first 512 bytes
 * start with "solid" and contain "facet" or "endsolid"; any other input is read as little-endian
 * binary. Both paths gather triangle corners in a shared list, hand it to addShape at each solid
 * or block end, and then clear it. addShape turns the list into an indexed triangle shape with
 * computed normals.
 */
package loaders.stl;

import datastructures.j3d.surface.DynamicShape3D;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Reads ASCII and binary STL. Each solid (ASCII) or header-and-count block (binary) becomes one
 * DynamicShape3D with an IndexedTriangleArray; corners at the same position share one vertex.
 */
public class STLFileReader {

    public static BranchGroup STLReadScene(InputStream stream) throws IOException {
        byte[] data = stream.readAllBytes();
        BranchGroup bg = new BranchGroup();
        Java3DUtils.setStandardPermissions(bg);
        ArrayList<Point3f> corners = new ArrayList<Point3f>();

        // Only this prefix is tested, so the whole file need not be decoded to choose a path.
        String head = new String(data, 0, Math.min(data.length, 512), "US-ASCII").trim();
        if (head.startsWith("solid") && (head.contains("facet") || head.contains("endsolid"))) {
            String[] tok = new String(data, "US-ASCII").trim().split("\\s+");
            for (int i = 0; i < tok.length; i++) {
                if (tok[i].equals("vertex")) {
                    corners.add(new Point3f(Float.parseFloat(tok[i + 1]), Float.parseFloat(tok[i + 2]), Float.parseFloat(tok[i + 3])));
                    // Skips the three coordinate tokens just read, so a number never gets tested
                    // as a keyword.
                    i += 3;
                } else if (tok[i].equals("endsolid")) {
                    addShape(bg, corners);
                    // Clearing here keeps the next solid's corners apart from this one's.
                    corners.clear();
                }
            }
        } else {
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // A block needs at least 84 bytes: an 80-byte header plus a 4-byte triangle count.
            // Each triangle then takes 50 bytes, so count 2 ends the block at 184 bytes.
            while (bb.remaining() >= 84) {
                bb.position(bb.position() + 80);
                int count = bb.getInt();
                for (int t = 0; t < count; t++) {
                    bb.position(bb.position() + 12); // face normal, recomputed from the vertices
                    for (int k = 0; k < 3; k++)
                        corners.add(new Point3f(bb.getFloat(), bb.getFloat(), bb.getFloat()));
                    // Skips the 2-byte attribute field that ends each triangle.
                    bb.getShort();
                }
                addShape(bg, corners);
                corners.clear();
            }
        }
        // Flushes ASCII corners not followed by endsolid. After a flush the list is empty, and the
        // guard in addShape ignores it.
        addShape(bg, corners);
        return bg;
    }

    private static void addShape(BranchGroup bg, ArrayList<Point3f> corners) {
        // Fewer than three corners cannot form a triangle.
        if (corners.size() < 3) return;
        HashMap<Point3f, Integer> vertexIndex = new HashMap<Point3f, Integer>();
        ArrayList<Point3f> vertexList = new ArrayList<Point3f>();
        // Drops a trailing partial triangle: 7 corners give 6 indices.
        int[] indices = new int[corners.size() - corners.size() % 3];
        for (int j = 0; j < indices.length; j++) {
            // Point3f compares by value, so only exactly equal coordinates merge.
            Integer idx = vertexIndex.get(corners.get(j));
            if (idx == null) {
                idx = vertexList.size();
                vertexIndex.put(corners.get(j), idx);
                vertexList.add(corners.get(j));
            }
            indices[j] = idx;
        }
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY,
                vertexList.size(), indices.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
        igeom.setCoordinates(0, vertexList.toArray(new Point3f[0]));
        igeom.setCoordinateIndices(0, indices);
        // STL normals are never read, so normals are derived here from the indexed triangles.
        igeom = Java3DGeometryUtils.generateIndexedNormals(igeom);

        DynamicShape3D shape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(shape);
        Appearance a = Java3DGeometryUtils.defaultAppearance();
        Java3DUtils.setStandardPermissions(a);
        shape.setAppearance(a);
        shape.setGeometry(igeom);
        bg.addChild(shape);
    }
}
