package datastructures;

/**
 * A voxel of an Octree that holds elements and is keyed by its grid indices.
 */
public interface OctreeCube {
	
	//Set/Get data contained in this voxel
	public void setContents(Object contents);
	public Object getContents();
	public void addContents( int index, OctreeElement element );
	public void removeContents( int index, OctreeElement element );	
	public Object getContents( int index );
	
	//Accessors for the values of various properties of the cube
	public int[] getGridIndices();
		
	public void setCorner(int cornerID, OctreeCubeCorner corner);
	public OctreeCubeCorner[] getCorners();
		
	@Override
	public String toString();
	
    /**
     * Must match equals so cube lookups in an Octree find the stored instance.
     */
    @Override
    public int hashCode();
    
    @Override
    public boolean equals( Object elem );

	
}
