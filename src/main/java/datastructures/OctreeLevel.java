package datastructures;

import java.util.Collection;
import java.util.SortedMap;

/**
 * One level of an Octree, with a single cube size.
 */
public interface OctreeLevel {

	//Accessors for the values of various properties of the level
	public float getCubesize();

	//Should return Collection of OctreeCubes
	public Collection getCubes();
	
	public int numCubes();
	
	public OctreeCube remove(OctreeCube cube);
	
	public OctreeCube get(OctreeCube cube);
	
	public OctreeCube add(OctreeCube cube);
	
	public OctreeCube getNeighbor(OctreeCube cube, int neighbor);

	//Directly access cube in which a given point falls
	public OctreeCube getCube(float[] point);

	//Find closest N items to a specific location (i.e. similar to hashed Octtree)
	public SortedMap getClosestNPoints(float[] point, int n);

	//Find all elements in sphere
	public SortedMap getPointsInSphere( float[] center, float radius );
	
	//Initialize 1 closest N points at the root level of the octtree and walk back in the tree until N points are found
	public SortedMap getClosestNPointsInSphere( float[] center, float radius, int n );
	
	public SortedMap getClosestNPointsInSphere( int[] gridIndices, float[] center, float radius, int n );
	
	public SortedMap getClosestNPointsInSphere( int[] gridIndices, float[] center, float radius, int n, Collection excluded );
	
}
