package datastructures.listenable;

import java.util.TreeSet;

/**
 * An TreeSet-changed event
 *
 */
public class TreeSetEvent
{	
	int numElements;
	TreeSet theSet;
	
	/**
	 * Constructor
	 *
	 */
	TreeSetEvent(ListenableTreeSet set)
	{
		this.theSet = set;
		// The size is captured when the event is built, so later changes to the set do not alter
		// it.
		this.numElements = set.size();
	}
	
	/**
	 * Getter for the tree
	 *
	 */
	public TreeSet getTreeSet()
	{
		return this.theSet;
	}
}
