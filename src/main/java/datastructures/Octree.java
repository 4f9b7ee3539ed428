package datastructures;

import java.util.Collection;
import java.util.SortedMap;

/**
 * Sparse cube grid by level, addressed by grid indices.
 */
public interface Octree {

    //Define what kinds of cube neighbors exist
    public static final int L = 0;
    public static final int R = 1;
    public static final int B = 2;
    public static final int T = 3;
    public static final int N = 4;
    public static final int F = 5;
    
    //Define indices for looking up a specific corner value in a neighbor's CornerArray
    public static final int LBN = 0;
    public static final int LBF = 1;
    public static final int LTN = 2;
    public static final int LTF = 3;
    public static final int RBN = 4;
    public static final int RBF = 5;
    public static final int RTN = 6;
    public static final int RTF = 7;

	public float getCubesize(int level);
	
	public void setRootLevelCubesize(float cubesize);

	//Should return Collection of OctreeCubes
	public Collection getCubes(int level);
	
	//Can be used for equality check using hashCode (if defined and based on gridIndices)
	public OctreeCube remove(int level, OctreeCube cube);
	
	//Can be used for equality check using hashCode (if defined and based on gridIndices)
	public OctreeCube get(int level, OctreeCube cube);
	
	//Can be used for equality check using hashCode (if defined and based on gridIndices)
	public OctreeCube add(int level, OctreeCube cube);
	
	/**
	 * neighbor is one of the face constants L to F.
	 */
	public OctreeCube getNeighbor(int level, OctreeCube cube, int neighbor);

	//Find closest N items to a specific location (i.e. similar to hashed Octtree)
	public SortedMap getClosestNPoints(float[] point, int n);
	
	//Find all elements in sphere
	public SortedMap getPointsInSphere( float[] center, float radius );
	
	//Initialize 1 closest N points at the root level of the octtree and walk back in the tree until N points are found
	public SortedMap getClosestNPointsInSphere( float[] center, float radius, int n );
	
	public SortedMap getClosestNPointsInSphere( int[] gridIndices, float[] center, float radius, int n );
	
	public SortedMap getClosestNPointsInSphere( int[] gridIndices, float[] center, float radius, int n, Collection excluded );

}
