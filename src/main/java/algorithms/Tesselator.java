package algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;
import math.ScalarField;

/**
 * Marching cubes: samples a function on a grid of cubes and builds the triangles of the surface
 * where it crosses an iso value. Each cube is marched as six tetrahedra around its main diagonal,
 * so neighbouring cubes meet without cracks and a surface inside the grid comes out closed.
 */
public class Tesselator {

    /**
     * A scalar function of a point. march calls it once for every grid corner.
     */
    interface Function3D {
        double evaluate(double x, double y, double z);
    }

    /**
     * The surface where field equals isoValue, within the field's bounds.
     */
    public IndexedTriangleArray TesselateScalarField(double cubeSize, double isoValue, final ScalarField field) {
        // The grid starts at the field's minimum bound. Corners where the field is below isoValue
        // count as inside.
        Surface surface = march(field.getBoundMin(), field.getBoundMax(), cubeSize, isoValue, field::evaluate);
        return surface.toGeometry(null);
    }

    /**
     * The zero set of the implicit polynomial of the given degree in x, y, z. The box min to max
     * is widened on each side by tolerance times its extent. With oneSurface only the connected
     * surface nearest center is kept.
     */
    public IndexedTriangleArray Tesselate(int degree, double[] coeffs, double cubeSize, Point3d min, Point3d max,
            Point3d center, double tolerance, boolean oneSurface) {
        final ImplicitPolynomial ip = new ImplicitPolynomial(coeffs, 3, degree);
        // One matrix is shared by every call of the lambda below and overwritten each time, so
        // evaluations must not run concurrently.
        final Matrix pt = new Matrix(3, 1);
        // Worked example: min 0, max 10 and tolerance 0.1 give a margin of 1, so the box marched
        // is -1 to 11 on that axis.
        Vector3d margin = new Vector3d();
        margin.sub(max, min);
        margin.scale(tolerance);
        Point3d lo = new Point3d(min);
        Point3d hi = new Point3d(max);
        lo.sub(margin);
        hi.add(margin);

        Surface surface = march(lo, hi, cubeSize, 0.0, (x, y, z) -> {
            pt.data[0][0] = x;
            pt.data[1][0] = y;
            pt.data[2][0] = z;
            return ip.evaluate(pt);
        });
        // nearestVertex reads vertex 0, so the empty surface is returned before it is reached.
        if (!oneSurface || surface.numVertices() == 0)
            return surface.toGeometry(null);

        // triangleComponents builds the union-find roots that vertexComponent reads, so it must
        // run first.
        int[] components = surface.triangleComponents();
        int nearest = surface.vertexComponent(surface.nearestVertex(center));
        boolean[] keep = new boolean[components.length];
        for (int t = 0; t < components.length; t++)
            keep[t] = (components[t] == nearest);
        return surface.toGeometry(keep);
    }

    static Surface march(Point3d lo, Point3d hi, double cubeSize, double isoValue, Function3D f) {
        // Corners per axis are the cubes plus one. Extent 10 with cubeSize 3 gives ceil(3.33) = 4
        // cubes and 5 corners, so the last corner lies at 12 and the grid can pass hi by up to one
        // cube.
        int nx = (int) Math.ceil((hi.x - lo.x) / cubeSize) + 1;
        int ny = (int) Math.ceil((hi.y - lo.y) / cubeSize) + 1;
        int nz = (int) Math.ceil((hi.z - lo.z) / cubeSize) + 1;
        // Corner (i,j,k) is stored at (i*ny + j)*nz + k, with k varying fastest.
        double[] values = new double[nx * ny * nz];
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                for (int k = 0; k < nz; k++)
                    values[(i * ny + j) * nz + k] = f.evaluate(lo.x + i * cubeSize, lo.y + j * cubeSize, lo.z + k * cubeSize);

        Surface surface = new Surface(lo, cubeSize);
        double[] cube = new double[8];
        // There is one cube fewer than corners on each axis.
        for (int i = 0; i < nx - 1; i++)
            for (int j = 0; j < ny - 1; j++)
                for (int k = 0; k < nz - 1; k++) {
                    // Corner n takes its i offset from bit 2, j from bit 1 and k from bit 0.
                    for (int n = 0; n < 8; n++)
                        cube[n] = values[((i + ((n >> 2) & 1)) * ny + j + ((n >> 1) & 1)) * nz + k + (n & 1)];
                    surface.marchCube(i, j, k, cube, isoValue);
                }
        return surface;
    }

    /**
     * Triangles built cube by cube on a grid with corner (i,j,k) at origin + (i,j,k) * cubeSize.
     * Each vertex lies on a grid segment and is shared by every triangle that crosses it.
     */
    static class Surface {
        // The six tetrahedra of a cube, each a path 0 -> one axis -> two axes -> 7.
        static final int[][] TETRAHEDRA = { { 0, 4, 6, 7 }, { 0, 4, 5, 7 }, { 0, 2, 6, 7 },
                                            { 0, 2, 3, 7 }, { 0, 1, 5, 7 }, { 0, 1, 3, 7 } };
        /**
         * The grid's corner (0,0,0). Vertex positions are computed in cube units and then mapped
         * through origin and cubeSize.
         */
        Point3d origin;
        double cubeSize;
        /**
         * Maps a segment key (see vertex) to its vertex index, so the vertex is created once and
         * reused by every triangle crossing that segment.
         */
        HashMap<Long, Integer> segmentVertices = new HashMap<Long, Integer>();
        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        /**
         * Triangles as index triples. Only the first numIndices entries are used, and that count
         * is always a multiple of 3.
         */
        int[] indices = new int[3 * 1024];
        int numIndices = 0;

        Surface(Point3d origin, double cubeSize) {
            this.origin = new Point3d(origin);
            this.cubeSize = cubeSize;
        }

        int numVertices() {
            return coords.size();
        }

        /**
         * Adds the triangles of cube (i,j,k) whose corner values are given in the corner order
         * above; values below isoValue are inside. Triangles face the outside.
         */
        void marchCube(int i, int j, int k, double[] values, double isoValue) {
            // A value equal to isoValue counts as outside, here and in the tetrahedron split.
            int numInside = 0;
            for (int n = 0; n < 8; n++)
                if (values[n] < isoValue)
                    numInside++;
            // A cube whose corners all lie on one side holds no surface.
            if (numInside == 0 || numInside == 8)
                return;
            // Reused for every tetrahedron. Only the first nIn and nOut entries are valid.
            int[] in = new int[4];
            int[] out = new int[4];
            for (int[] tet : TETRAHEDRA) {
                int nIn = 0, nOut = 0;
                for (int c : tet) {
                    if (values[c] < isoValue)
                        in[nIn++] = c;
                    else
                        out[nOut++] = c;
                }
                if (nIn == 0 || nOut == 0)
                    continue;
                // Centroid of the outside corners minus centroid of the inside corners, in cube
                // units. Only its direction is used, to turn triangles outward.
                Vector3d outward = new Vector3d();
                for (int c = 0; c < nOut; c++)
                    outward.add(cornerOffset(out[c]));
                outward.scale(1.0 / nOut);
                Vector3d inCenter = new Vector3d();
                for (int c = 0; c < nIn; c++)
                    inCenter.add(cornerOffset(in[c]));
                inCenter.scale(1.0 / nIn);
                outward.sub(inCenter);

                // With one corner alone on its side, its three edges are cut and give one
                // triangle.
                if (nIn == 1 || nOut == 1) {
                    int lone = (nIn == 1) ? in[0] : out[0];
                    int[] others = (nIn == 1) ? out : in;
                    addTriangle(vertex(i, j, k, lone, others[0], values, isoValue),
                                vertex(i, j, k, lone, others[1], values, isoValue),
                                vertex(i, j, k, lone, others[2], values, isoValue), outward);
                } else {
                    // In the two-two split, consecutive crossings a-b-c-d share a corner, so they
                    // go round the quad, which is split along a-c.
                    int a = vertex(i, j, k, in[0], out[0], values, isoValue);
                    int b = vertex(i, j, k, in[0], out[1], values, isoValue);
                    int c = vertex(i, j, k, in[1], out[1], values, isoValue);
                    int d = vertex(i, j, k, in[1], out[0], values, isoValue);
                    addTriangle(a, b, c, outward);
                    addTriangle(a, c, d, outward);
                }
            }
        }

        /**
         * Bit 2 gives x, bit 1 gives y and bit 0 gives z. For example, corner 6 is at (1,1,0).
         */
        static Vector3d cornerOffset(int n) {
            return new Vector3d((n >> 2) & 1, (n >> 1) & 1, n & 1);
        }

        /**
         * The vertex where the iso value crosses the segment between corners n1 and n2 of cube
         * (i,j,k), interpolated linearly. The segment is keyed by its lower corner and direction.
         */
        int vertex(int i, int j, int k, int n1, int n2, double[] values, double isoValue) {
            // The fraction of the way from n1 to n2. One corner is below isoValue and the other is
            // not, so the divisor is never zero.
            double t = (isoValue - values[n1]) / (values[n2] - values[n1]);
            // A crossing at (or within rounding of) a corner is keyed by the corner, so the
            // segments meeting there share it and the triangles it would flatten are dropped.
            if (t < 1e-6 || t > 1 - 1e-6)
                n1 = n2 = (t < 0.5) ? n1 : n2;
            // Ordering the corners makes the key the same whichever way round the segment is
            // passed.
            int lower = Math.min(n1, n2);
            int upper = Math.max(n1, n2);
            // Each tetrahedron edge runs from a corner to one holding more bits, so lower^upper
            // gives the axes the segment spans. It is 0 for a corner point. The lower corner's
            // grid index takes 20 bits per axis. Example: corners 2 and 3 of cube (1,0,0) give
            // grid corner (1,1,0) and direction 1, the z axis.
            long key = ((((long) (i + ((lower >> 2) & 1)) << 40) | ((long) (j + ((lower >> 1) & 1)) << 20)
                    | (k + (lower & 1))) << 3) | (lower ^ upper);
            Integer index = segmentVertices.get(key);
            if (index != null)
                return index;
            // A crossing snapped onto a corner sits exactly at it.
            if (n1 == n2)
                t = 0;
            Vector3d p1 = cornerOffset(n1);
            Vector3d p2 = cornerOffset(n2);
            Point3d p = new Point3d(i + p1.x + t * (p2.x - p1.x), j + p1.y + t * (p2.y - p1.y), k + p1.z + t * (p2.z - p1.z));
            p.scale(cubeSize);
            p.add(origin);
            coords.add(p);
            segmentVertices.put(key, coords.size() - 1);
            return coords.size() - 1;
        }

        void addTriangle(int a, int b, int c, Vector3d outward) {
            // Degenerate when two crossings snapped onto the same corner.
            if (a == b || b == c || a == c)
                return;
            Vector3d normal = faceNormal(a, b, c);
            // Swapping b and c reverses the winding, so that the cross product of b-a and c-a
            // points along outward.
            if (normal.dot(outward) < 0) {
                int swap = b;
                b = c;
                c = swap;
            }
            // Capacity doubles when full, starting at 1024 triangles.
            if (numIndices + 3 > indices.length)
                indices = Arrays.copyOf(indices, 2 * indices.length);
            indices[numIndices++] = a;
            indices[numIndices++] = b;
            indices[numIndices++] = c;
        }

        Vector3d faceNormal(int a, int b, int c) {
            Vector3d e1 = new Vector3d();
            Vector3d e2 = new Vector3d();
            e1.sub(coords.get(b), coords.get(a));
            e2.sub(coords.get(c), coords.get(a));
            Vector3d normal = new Vector3d();
            normal.cross(e1, e2);
            return normal;
        }

        int[] vertexRoots;

        /**
         * Union-find lookup with path halving. It needs vertexRoots, which triangleComponents sets
         * up.
         */
        int root(int v) {
            while (vertexRoots[v] != v)
                v = vertexRoots[v] = vertexRoots[vertexRoots[v]];
            return v;
        }

        /**
         * For each triangle, an id of the connected piece of surface it belongs to.
         */
        int[] triangleComponents() {
            vertexRoots = new int[coords.size()];
            for (int v = 0; v < vertexRoots.length; v++)
                vertexRoots[v] = v;
            // Joins each vertex with the first vertex of its triangle (n - n%3; for example, n = 7
            // gives 6). Ids are root vertex indices, not 0..k.
            for (int n = 0; n < numIndices; n++)
                vertexRoots[root(indices[n])] = root(indices[n - n % 3]);
            int[] components = new int[numIndices / 3];
            for (int t = 0; t < components.length; t++)
                components[t] = root(indices[3 * t]);
            return components;
        }

        int vertexComponent(int v) {
            return root(v);
        }

        /**
         * Needs at least one vertex. On ties, the lowest index is kept.
         */
        int nearestVertex(Point3d p) {
            int nearest = 0;
            for (int v = 1; v < coords.size(); v++)
                if (coords.get(v).distanceSquared(p) < coords.get(nearest).distanceSquared(p))
                    nearest = v;
            return nearest;
        }

        /**
         * The kept triangles (all when keep is null) with their own vertices and normals averaged
         * from the faces around each vertex.
         */
        IndexedTriangleArray toGeometry(boolean[] keep) {
            // -1 marks a vertex not yet used. Vertices are renumbered in order of first use, so
            // those outside the kept triangles are dropped.
            int[] newIndex = new int[coords.size()];
            Arrays.fill(newIndex, -1);
            ArrayList<Point3d> newCoords = new ArrayList<Point3d>();
            int[] newIndices = new int[numIndices];
            int count = 0;
            for (int n = 0; n < numIndices; n++) {
                if (keep != null && !keep[n / 3])
                    continue;
                int v = indices[n];
                if (newIndex[v] < 0) {
                    newIndex[v] = newCoords.size();
                    newCoords.add(coords.get(v));
                }
                newIndices[count++] = newIndex[v];
            }
            Vector3f[] normals = new Vector3f[newCoords.size()];
            for (int v = 0; v < normals.length; v++)
                normals[v] = new Vector3f();
            Vector3d e1 = new Vector3d(), e2 = new Vector3d(), normal = new Vector3d();
            // The cross product is left unnormalised, so each face weighs by its area in the
            // vertex normals.
            for (int n = 0; n < count; n += 3) {
                e1.sub(newCoords.get(newIndices[n + 1]), newCoords.get(newIndices[n]));
                e2.sub(newCoords.get(newIndices[n + 2]), newCoords.get(newIndices[n]));
                normal.cross(e1, e2);
                for (int c = 0; c < 3; c++)
                    normals[newIndices[n + c]].add(new Vector3f(normal));
            }
            // A vertex whose faces all have zero area keeps a zero normal, since normalising it
            // would divide by zero.
            for (Vector3f nrm : normals)
                if (nrm.lengthSquared() > 0)
                    nrm.normalize();

            IndexedTriangleArray itris = new IndexedTriangleArray(newCoords.size(),
                    IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, count);
            itris.setCoordinates(0, newCoords.toArray(new Point3d[0]));
            itris.setNormals(0, normals);
            // newIndices was sized for all triangles, so it is cut to the kept count.
            itris.setCoordinateIndices(0, Arrays.copyOf(newIndices, count));
            itris.setNormalIndices(0, Arrays.copyOf(newIndices, count));
            return itris;
        }
    }
}
