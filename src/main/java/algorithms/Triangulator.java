package algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import datastructures.OctreeElement;
import datastructures.j3d.volume.DynamicOctree;
import datastructures.j3d.volume.DynamicOctreeCube;
import datastructures.j3d.volume.DynamicOctreeCubeCorner;
import datastructures.j3d.volume.DynamicOctreeLevel;
import math.Matrix;
import utils.Java3DUtils;

/**
 * Surface reconstruction from a point set on an octree. Each cube of the chosen level gets the
 * plane fitted to the points of it and its neighbours, unless it holds too few points or the fit
 * is too poor. The planes are oriented alike from cube to cube, each cube corner takes the mean
 * signed distance to the planes of the cubes around it, and the cubes are marched where that
 * distance changes sign.
 */
public class Triangulator {
    /**
     * Used for the centre that the first plane of each group faces away from.
     */
    Point3f[] points;
    DynamicOctree octree;

    /**
     * @param points the point set
     * @param cubeSize the cube size of the root level; each further level halves it
     */
    public Triangulator(Point3f[] points, float cubeSize) {
        this.points = points;
        octree = new DynamicOctree(points);
        octree.setRootLevelCubesize(cubeSize);
    }

    /**
     * The surface reconstructed on the cubes of level numLevels-1, without the connected pieces of
     * fewer than numTrisThresh triangles.
     *
     * @param ptsInCubeThresh least number of points in a cube for a plane to be fitted to it
     * @param errThresh largest RMS distance of the points from a fitted plane, in cube sizes
     * @param tolerance margin of the octree bounds, as a fraction of the point set's extent
     * @param relaxIterations passes of smoothing, each moving every vertex to the mean of its
     *        neighbours
     */
    public IndexedTriangleArray triangulate(int ptsInCubeThresh, int errThresh, float tolerance, int relaxIterations,
            int numTrisThresh, int numLevels) {
        Tesselator.Surface surface = reconstruct(ptsInCubeThresh, errThresh, tolerance, relaxIterations, numLevels);
        int[] components = surface.triangleComponents();
        HashMap<Integer, Integer> sizes = componentSizes(components);
        boolean[] keep = new boolean[components.length];
        for (int t = 0; t < components.length; t++)
            keep[t] = sizes.get(components[t]) >= numTrisThresh;
        return surface.toGeometry(keep);
    }

    /**
     * As triangulate, with one triangle array per connected piece of the surface.
     */
    public IndexedTriangleArray[] segmentedTriangulation(int ptsInCubeThresh, int errThresh, float tolerance,
            int relaxIterations, int numTrisThresh, int numLevels) {
        Tesselator.Surface surface = reconstruct(ptsInCubeThresh, errThresh, tolerance, relaxIterations, numLevels);
        int[] components = surface.triangleComponents();
        HashMap<Integer, Integer> sizes = componentSizes(components);
        ArrayList<IndexedTriangleArray> pieces = new ArrayList<IndexedTriangleArray>();
        // Each piece is a full pass over all triangles and gets its own renumbered vertices. The
        // order of the pieces follows HashMap order, not size.
        for (Integer component : sizes.keySet()) {
            if (sizes.get(component) < numTrisThresh)
                continue;
            boolean[] keep = new boolean[components.length];
            for (int t = 0; t < components.length; t++)
                keep[t] = (components[t] == component);
            pieces.add(surface.toGeometry(keep));
        }
        return pieces.toArray(new IndexedTriangleArray[0]);
    }

    /**
     * The centres of the cubes of the given level.
     */
    public Vector3f[] getCubeCenters(int level) {
        // A level is built on first use and reused afterwards, whichever call built it.
        if (octree.getOctreeLevel(level) == null)
            octree.computeOctree(level);
        Collection cubes = octree.getCubes(level);
        Vector3f[] centers = new Vector3f[cubes.size()];
        int n = 0;
        for (Iterator cubeIter = cubes.iterator(); cubeIter.hasNext(); ) {
            DynamicOctreeCube cube = (DynamicOctreeCube) cubeIter.next();
            centers[n++] = octree.getCubeCenter(level, cube.i, cube.j, cube.k);
        }
        return centers;
    }

    static HashMap<Integer, Integer> componentSizes(int[] components) {
        HashMap<Integer, Integer> sizes = new HashMap<Integer, Integer>();
        for (int component : components)
            sizes.put(component, sizes.containsKey(component) ? sizes.get(component) + 1 : 1);
        return sizes;
    }

    Tesselator.Surface reconstruct(int ptsInCubeThresh, int errThresh, float tolerance, int relaxIterations, int numLevels) {
        octree.setTolerance(tolerance);
        // For example, numLevels 3 marches level 2.
        int level = numLevels - 1;
        // ptsInCubeThresh is used only when the level is built here. fitPlanes applies it again
        // either way.
        if (octree.getOctreeLevel(level) == null)
            octree.computeOctree(level, ptsInCubeThresh);
        DynamicOctreeLevel octreeLevel = (DynamicOctreeLevel) octree.getOctreeLevel(level);
        // Planes are refitted on every call, which clears those of earlier calls.
        fitPlanes(octreeLevel, ptsInCubeThresh, errThresh);
        ArrayList<DynamicOctreeCube> fitted = new ArrayList<DynamicOctreeCube>();
        for (Iterator cubeIter = octree.getCubes(level).iterator(); cubeIter.hasNext(); ) {
            DynamicOctreeCube cube = (DynamicOctreeCube) cubeIter.next();
            if (cube.coeffs != null)
                fitted.add(cube);
        }
        // Orientation must come before the corner sums, since a flip changes the sign of every
        // distance to that plane.
        orientPlanes(octreeLevel, fitted);

        // Mean signed distance of every corner to the planes of the fitted cubes around it: the
        // corners of a fitted cube and of the cubes next to it take its plane.
        HashMap<DynamicOctreeCubeCorner, float[]> cornerSums = new HashMap<DynamicOctreeCubeCorner, float[]>();
        for (DynamicOctreeCube cube : fitted) {
            // A cube's own corners lie at offsets 0 and 1. Its neighbours' corners reach -1 and 2,
            // giving 4 x 4 x 4 = 64 corners per fitted cube.
            for (int di = -1; di <= 2; di++)
                for (int dj = -1; dj <= 2; dj++)
                    for (int dk = -1; dk <= 2; dk++) {
                        DynamicOctreeCubeCorner corner = new DynamicOctreeCubeCorner(cube.i + di, cube.j + dj, cube.k + dk);
                        Point3f p = octreeLevel.getPoint3f(corner.i, corner.j, corner.k);
                        float[] sum = cornerSums.get(corner);
                        if (sum == null)
                            cornerSums.put(corner, sum = new float[2]);
                        sum[0] += cube.evaluatePolynomial(p.x, p.y, p.z);
                        // The count is kept as a float beside the sum so the mean needs no cast.
                        sum[1]++;
                    }
        }
        // Every cube (keyed here by its lowest corner) whose eight corners have a value is
        // marched, so cubes left without a plane between fitted ones are filled in.
        Tesselator.Surface surface = new Tesselator.Surface(new Point3d(octreeLevel.getPoint3f(0, 0, 0)),
                octreeLevel.getCubesize());
        HashSet<DynamicOctreeCubeCorner> marched = new HashSet<DynamicOctreeCubeCorner>();
        double[] values = new double[8];
        for (DynamicOctreeCubeCorner corner : cornerSums.keySet()) {
            // The corner is corner m of the cube at its position minus offset m, so every cube
            // touching a valued corner is tried once, through marched.
            for (int m = 0; m < 8; m++) {
                DynamicOctreeCubeCorner cube = new DynamicOctreeCubeCorner(corner.i - ((m >> 2) & 1),
                        corner.j - ((m >> 1) & 1), corner.k - (m & 1));
                if (!marched.add(cube))
                    continue;
                int n = 0;
                for (; n < 8; n++) {
                    float[] sum = cornerSums.get(new DynamicOctreeCubeCorner(cube.i + ((n >> 2) & 1),
                            cube.j + ((n >> 1) & 1), cube.k + (n & 1)));
                    if (sum == null)
                        break;
                    values[n] = sum[0] / sum[1];
                }
                // A cube with any corner lacking a value is skipped.
                if (n == 8)
                    surface.marchCube(cube.i, cube.j, cube.k, values, 0.0);
            }
        }
        // Smoothing moves positions only. Triangles and shared vertices stay, so the components
        // are unchanged.
        relax(surface, relaxIterations);
        return surface;
    }

    /**
     * Fits the plane of each cube of the level holding at least ptsInCubeThresh points, by
     * principal components of the points in the cube and its 26 neighbours. coeffs holds (d, nx, ny, nz) with a unit normal, so evaluating the
     * cube's polynomial gives the signed distance to the plane.
     */
    static void fitPlanes(DynamicOctreeLevel octreeLevel, int ptsInCubeThresh, int errThresh) {
        for (Iterator cubeIter = octreeLevel.getCubes().iterator(); cubeIter.hasNext(); ) {
            DynamicOctreeCube cube = (DynamicOctreeCube) cubeIter.next();
            // A copy, so adding the neighbours' points leaves the cube's own list as it is.
            // numPoints counts only the cube's own points.
            ArrayList<OctreeElement> neighbourhood = new ArrayList<OctreeElement>((ArrayList) cube.getContents(0));
            cube.numPoints = neighbourhood.size();
            for (int side = 0; side < 26; side++) {
                DynamicOctreeCube neighbour = (DynamicOctreeCube) octreeLevel.getNeighbor(cube, side);
                if (neighbour != null)
                    neighbourhood.addAll((ArrayList) neighbour.getContents(0));
            }
            // Only cubes that pass both tests below end up with a plane.
            cube.coeffs = null;
            // A plane needs at least three points.
            if (cube.numPoints >= ptsInCubeThresh && neighbourhood.size() >= 3) {
                Point3f[] pts = new Point3f[neighbourhood.size()];
                for (int n = 0; n < pts.length; n++)
                    pts[n] = neighbourhood.get(n).getLocation();
                Point3f center = Java3DUtils.getDataCenterXYZ(pts);
                // The covariance of the neighbourhood about its centroid.
                Matrix scatter = new Matrix(3, 3);
                for (Point3f p : pts) {
                    double[] d = { p.x - center.x, p.y - center.y, p.z - center.z };
                    for (int r = 0; r < 3; r++)
                        for (int c = 0; c < 3; c++)
                            scatter.data[r][c] += d[r] * d[c] / pts.length;
                }
                // Eigenvalues come sorted by decreasing magnitude: the last is across the plane.
                Matrix[] eigen = scatter.getSymmetricEigenValuesandVectors();
                // The smallest eigenvalue is the mean squared distance across the plane. abs keeps
                // a rounding-negative value out of sqrt. Example: 0.04 gives a residual of 0.2.
                double across = Math.abs(eigen[0].data[0][2]);
                float residual = (float) Math.sqrt(across);
                // errThresh is an int, so the limit is a whole number of cube sizes.
                if (residual <= errThresh * octreeLevel.getCubesize()) {
                    // Column 2 of the eigenvector matrix belongs to the smallest eigenvalue: the
                    // normal.
                    Vector3f normal = new Vector3f((float) eigen[1].data[0][2], (float) eigen[1].data[1][2],
                            (float) eigen[1].data[2][2]);
                    normal.normalize();
                    cube.setPlaneNormal(normal);
                    // d = -(n . centroid), so the plane passes through the centroid and n . p + d
                    // is the signed distance.
                    cube.coeffs[0] = -(normal.x * center.x + normal.y * center.y + normal.z * center.z);
                    cube.residual = residual;
                    // The share of the total variance that lies across the plane. It is 0 for
                    // perfectly flat points, which makes the cube an early seed.
                    cube.variance = (float) (across / (Math.abs(eigen[0].data[0][0]) + Math.abs(eigen[0].data[0][1]) + across));
                }
            }
        }
    }

    /**
     * Makes neighbouring planes face the same way, spreading from the flattest cube of each
     * connected group along the smallest angles between planes. Each group's first plane faces
     * away from the centre of the point set.
     */
    void orientPlanes(DynamicOctreeLevel octreeLevel, ArrayList<DynamicOctreeCube> fitted) {
        Point3f dataCenter = Java3DUtils.getDataCenterXYZ(points);
        HashSet<DynamicOctreeCube> oriented = new HashSet<DynamicOctreeCube>();
        ArrayList<DynamicOctreeCube> seeds = new ArrayList<DynamicOctreeCube>(fitted);
        // Ascending variance puts the flattest cubes first.
        seeds.sort((a, b) -> Float.compare(a.variance, b.variance));
        for (DynamicOctreeCube seed : seeds) {
            // Cubes reached from an earlier seed keep the orientation they got there.
            if (oriented.contains(seed))
                continue;
            Vector3f outward = octreeLevel.getCubeCenter(seed.i, seed.j, seed.k);
            outward.sub(new Vector3f(dataCenter));
            if (outward.dot(seed.getPlaneNormal()) < 0)
                seed.flipPlane();
            oriented.add(seed);
            // Entries are {angle, from, to}, smallest angle first.
            PriorityQueue<Object[]> front = new PriorityQueue<Object[]>(11,
                    (a, b) -> Float.compare((Float) a[0], (Float) b[0]));
            addNeighbours(octreeLevel, seed, oriented, front);
            while (!front.isEmpty()) {
                Object[] step = front.poll();
                DynamicOctreeCube to = (DynamicOctreeCube) step[2];
                // A cube can be queued from several neighbours. Only its first pop, at the
                // smallest angle, orients it.
                if (oriented.contains(to))
                    continue;
                if (!DynamicOctreeCube.hasConsistentNormals((DynamicOctreeCube) step[1], to))
                    to.flipPlane();
                oriented.add(to);
                addNeighbours(octreeLevel, to, oriented, front);
            }
        }
    }

    static void addNeighbours(DynamicOctreeLevel octreeLevel, DynamicOctreeCube cube, HashSet<DynamicOctreeCube> oriented,
            PriorityQueue<Object[]> front) {
        for (int side = 0; side < 26; side++) {
            DynamicOctreeCube neighbour = (DynamicOctreeCube) octreeLevel.getNeighbor(cube, side);
            // Only fitted cubes take part. Cubes already oriented are not queued again.
            if (neighbour != null && neighbour.coeffs != null && !oriented.contains(neighbour))
                front.add(new Object[] { DynamicOctreeCube.planeAngle(cube, neighbour), cube, neighbour });
        }
    }

    static void relax(Tesselator.Surface surface, int iterations) {
        for (int iter = 0; iter < iterations; iter++) {
            // All sums are read from the positions before the pass and written after it, so every
            // vertex moves together.
            Point3d[] sums = new Point3d[surface.coords.size()];
            int[] counts = new int[sums.length];
            for (int v = 0; v < sums.length; v++)
                sums[v] = new Point3d();
            for (int n = 0; n < surface.numIndices; n++) {
                int v = surface.indices[n];
                int first = n - n % 3;
                for (int c = first; c < first + 3; c++) {
                    // A neighbour counts once per shared triangle, so one on two triangles weighs
                    // double.
                    if (c != n) {
                        sums[v].add(surface.coords.get(surface.indices[c]));
                        counts[v]++;
                    }
                }
            }
            for (int v = 0; v < sums.length; v++) {
                // A vertex in no triangle keeps its position.
                if (counts[v] > 0) {
                    sums[v].scale(1.0 / counts[v]);
                    surface.coords.get(v).set(sums[v]);
                }
            }
        }
    }
}
