package datastructures.j3d.volume;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3f;

import org.junit.Test;

import datastructures.OctreeElement;

public class DynamicOctreeTest {

    @Test
    public void addedDataSetMovesItsOutsidePointsWhileWalkingItsTable() {
        Point3f[] base = new Point3f[27];
        for (int i = 0; i < base.length; i++)
            base[i] = new Point3f(i % 3, (i / 3) % 3, i / 9);
        DynamicOctree octree = new DynamicOctree(base);
        octree.setRootLevelCubesize(1f);
        octree.computeOctree(0);

        // Every other point lies far outside the octree's bounds.
        Point3f[] added = new Point3f[40];
        for (int i = 0; i < added.length; i++)
            added[i] = (i % 2 == 0) ? new Point3f(1, 1, 1) : new Point3f(1000 + i, 0, 0);
        int index = octree.addDataSet(added);

        assertEquals(20, octree.getDataSet(index).outsideElements.size());
        assertEquals(20, octree.getDataSet(index).getPointSet().length);
        assertEquals(20, ((java.util.ArrayList) octree.getCube(0, 21, 21, 21).getContents(index)).size());
    }

    /** A 3x3x3 grid of points 1 mm apart, shifted by d along x. */
    static Point3f[] grid(float d) {
        Point3f[] pts = new Point3f[27];
        for (int i = 0; i < pts.length; i++)
            pts[i] = new Point3f(i % 3 + d, (i / 3) % 3, i / 9);
        return pts;
    }

    @Test
    public void dataSetAddedBeforeComputingIsSearchedWithTheBase() {
        DynamicOctree octree = new DynamicOctree(grid(0));
        octree.addDataSet(grid(0.5f));
        octree.setRootLevelCubesize(1f);
        octree.computeOctree(0);
        assertEquals(54, octree.getPointsInSphere(new float[] { 1, 1, 1 }, 10f).size());
    }

    @Test
    public void searchFromABorderCubeFindsEachPointOnce() {
        DynamicOctree octree = new DynamicOctree(grid(0));
        octree.setRootLevelCubesize(1f);
        octree.computeOctree(0);
        // The bounds reach 20.5 mm below the grid, so this point lies in the lowest x cubes.
        octree.addDataSet(new Point3f[] { new Point3f(-20.3f, 1, 1) });
        assertEquals(28, octree.getPointsInSphere(new float[] { -20.3f, 1, 1 }, 50f).size());
    }

    /** With only a finer level computed, a point added to the scan is found as the nearest one. */
    @Test
    public void nearestPointIsFoundWhenOnlyAFinerLevelIsComputed() {
        DynamicOctree octree = new DynamicOctree(grid(0));
        octree.setRootLevelCubesize(1f);
        octree.computeOctree(2);
        octree.addPoint(0, new Point3f(1.2f, 1, 1));
        assertEquals(27, ((OctreeElement) octree.getClosestNPoints(new float[] { 1.2f, 1, 1 }, 1).values().iterator().next()).getIndex());
    }
}
