/*
 * Receives events carrying the MeshGraph whose geometry has changed.
 */
package graph;

import java.util.EventListener;

public interface MeshGraphListener extends EventListener {

	public void graphChangedEvent(MeshGraphEvent event);
}
