/*
 * Concrete octree level whose factory methods let the inherited addElement and getCube build and
 * look up cubes and corners as DynamicOctreeCube and DynamicOctreeCubeCorner objects from grid
 * indices.
 */
package datastructures.j3d.volume;

import datastructures.OctreeCube;
import datastructures.OctreeCubeCorner;

import java.util.ArrayList;

public class DynamicPlaneOctreeLevel extends DynamicOctreeLevel
{

  public DynamicPlaneOctreeLevel (ArrayList octreeDataSets, 
                                  DynamicOctree.OctreeBounds bounds)
  {
    super (octreeDataSets, bounds);
  }

  public OctreeCube makeOctreeCube (int i, int j, int k)
  {
    return new DynamicOctreeCube (i, j, k);
  }

  public OctreeCubeCorner makeOctreeCubeCorner (int i, int j, int k)
  {
    return new DynamicOctreeCubeCorner (i, j, k);
  }
}
