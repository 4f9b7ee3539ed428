package datastructures.listenable;

import java.util.TreeMap;

/**
 * An TreeMap-changed event
 *
 */
public class TreeMapEvent
{	
	int numElements;
	TreeMap theMap;
	
	/**
	 * Constructor
	 *
	 */
	TreeMapEvent(ListenableTreeMap map)
	{
		this.theMap = map;
		// The size is captured when the event is built, so later changes to the map do not alter
		// it.
		this.numElements = map.size();
	}
	
	/**
	 * Getter for the tree
	 *
	 */
	public TreeMap getTreeMap()
	{
		return this.theMap;
	}
}
