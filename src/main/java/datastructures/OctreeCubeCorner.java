/*
 * Redeclares toString, hashCode and equals for corner implementations.
 */
package datastructures;

public interface OctreeCubeCorner {
	
	@Override
	public String toString();
    @Override
    public int hashCode();
    @Override
    public boolean equals( Object otherCorner );
    	
}
