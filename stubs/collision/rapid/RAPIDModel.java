package collision.rapid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Vector3d;

import utils.Java3DGeometryUtils;

/*
 * Part of a small working replacement for the RAPID collision-detection library (not
 * available from any registry): the triangles of a model, in its own coordinates, and a
 * tree of boxes over them (one triangle per leaf), built by EndModel().
 */
public class RAPIDModel {

    /** a box of the tree: center, half sizes along the model axes, children or a triangle */
    static class Box {
        double[] c = new double[3];
        double[] h = new double[3];
        Box a, b;
        int tri = -1;
    }

    ArrayList<double[]> triList = new ArrayList<double[]>();
    ArrayList<Integer> idList = new ArrayList<Integer>();
    /** the triangles (9 coordinates each) and their ids, fixed by EndModel() */
    double[][] tris = new double[0][];
    int[] ids = new int[0];
    Box root = null;

    public RAPIDModel() {
    }

    /** A model of the triangles of itris; each one's id is its face number. */
    public RAPIDModel(IndexedTriangleArray itris) {
        float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itris);
        int[] indices = Java3DGeometryUtils.getIndices("coordinates", itris);
        int numIndices = itris.getValidIndexCount();

        BeginModel();
        for (int i = 0; i + 2 < numIndices; i += 3) {
            AddTri(vertex(coords, indices[i]), vertex(coords, indices[i + 1]),
                    vertex(coords, indices[i + 2]), i / 3);
        }
        EndModel();
    }

    private static Vector3d vertex(float[] coords, int index) {
        return new Vector3d(coords[3 * index], coords[3 * index + 1], coords[3 * index + 2]);
    }

    public void BeginModel() {
        triList.clear();
        idList.clear();
        root = null;
    }

    public void AddTri(Vector3d p1, Vector3d p2, Vector3d p3, int id) {
        triList.add(new double[] { p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z });
        idList.add(id);
    }

    public void EndModel() {
        tris = triList.toArray(new double[triList.size()][]);
        ids = new int[idList.size()];
        Integer[] order = new Integer[tris.length];
        for (int i = 0; i < tris.length; i++) {
            ids[i] = idList.get(i);
            order[i] = i;
        }
        root = (tris.length == 0) ? null : build(order, 0, tris.length);
    }

    /** Box over the triangles order[lo..hi), split at the median along its longest side. */
    private Box build(Integer[] order, int lo, int hi) {
        Box box = new Box();
        double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
        double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int i = lo; i < hi; i++) {
            double[] t = tris[order[i]];
            for (int k = 0; k < 9; k++) {
                min[k % 3] = Math.min(min[k % 3], t[k]);
                max[k % 3] = Math.max(max[k % 3], t[k]);
            }
        }
        int axis = 0;
        for (int k = 0; k < 3; k++) {
            box.c[k] = (min[k] + max[k]) / 2;
            box.h[k] = (max[k] - min[k]) / 2;
            if (box.h[k] > box.h[axis]) {
                axis = k;
            }
        }
        if (hi - lo == 1) {
            box.tri = order[lo];
            return box;
        }
        final int ax = axis;
        Arrays.sort(order, lo, hi, new Comparator<Integer>() {
            public int compare(Integer t1, Integer t2) {
                double[] a = tris[t1], b = tris[t2];
                return Double.compare(a[ax] + a[ax + 3] + a[ax + 6], b[ax] + b[ax + 3] + b[ax + 6]);
            }
        });
        int mid = (lo + hi) / 2;
        box.a = build(order, lo, mid);
        box.b = build(order, mid, hi);
        return box;
    }
}
