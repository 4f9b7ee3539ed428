package datastructures.listenable;

import java.util.EventListener;

/**
 * Change listener for a listenable tree set
 *
 */
public interface TreeSetListener extends EventListener
{
	/**
	 * Change callback 
	 *
	 */
	public void setChangedEvent(TreeSetEvent event);
}
