package graph;

/**
 * 
 * This class stores the reference to the MeshGraph whose geometry changed.
 * A listener receiving the graphChangedEvent retrieves the MeshGraph
 * and reads the updated geometry from it.
 */ 
public class MeshGraphEvent {
	MeshGraph graph;
	/**
	 * Package-private, so only classes in graph can create events.
	 */
	MeshGraphEvent(MeshGraph graph1) {
		graph = graph1;
	}

	public MeshGraph getDynamicGeometry() {
		return graph;
	}
}
