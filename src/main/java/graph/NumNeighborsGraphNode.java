/*
 * Mesh vertex whose distance grows with how far its edge count lies from four; six edges give 2 ×
 * 0.06125 = 0.1225.
 */
package graph;

public class NumNeighborsGraphNode extends MeshVertex 
{

	public NumNeighborsGraphNode(int index, MeshGraph meshGraph) 
	{
		super(index, meshGraph);
		
	}
	
	
	@Override
	public float getDistance(int index) 
	{
			return Math.abs(getNumDestinations() - 4) * .06125f;
	}
	
	

}
