package datastructures.listenable;

import java.util.EventListener;

/**
 * Change listener for a listenable tree map
 *
 */
public interface TreeMapListener extends EventListener
{
	/**
	 * Change callback 
	 *
	 */
	public void mapChangedEvent(TreeMapEvent event);
}
