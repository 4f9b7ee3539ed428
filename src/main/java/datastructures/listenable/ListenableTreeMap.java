package datastructures.listenable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;

/**
 * An extension of the TreeMap data structure that allows for listeners to
 * set and modification events.
 *
 */
public class ListenableTreeMap extends TreeMap implements Serializable
{

	private static final long serialVersionUID = -3395205107301211322L;
	
	/**
	 * A list to keep track of listeners
	 */
	EventListenerList listenerList = new EventListenerList();
	
	/**
	 * The constructor passes the comparator to the super constructor 
	 */
	public ListenableTreeMap(Comparator comp)
	{
		super(comp);
	}
	
	/**
	 * We override this method so that we can notify change listeners
	 * of modifications to the map
	 */
	public Object put(Object key, Object value) 
	{
		Object result = super.put(key, value);
		// Listeners are told on every put, even when it only replaces the value of an existing key
		// and the size stays the same; the size argument is not used.
		fireMapChangedEvent(this.size()); 
		
		return result;
	}

	/**
	 * Adds a listener to the map-changed event listener list
	 */
	public void addListener(TreeMapListener l)
	{
		listenerList.add(TreeMapListener.class, l);
	}
	
	/**
	 * Removes a listener from the map-changed event listener list
	 */
	public void removeListener(TreeMapListener l)
	{
		listenerList.remove(TreeMapListener.class, l);
	}
	
	/**
	 * Notifies the map-changed listeners of a new modified map event
	 */
	public void fireMapChangedEvent(int setsize)
	{
		TreeMapEvent mapEvent = null;
		Object[] listeners = listenerList.getListenerList();

		// The list stores class and listener in pairs, so stepping back by two walks listeners
		// newest first.
		for (int i = listeners.length-2; i >= 0; i-=2)
		{
			if (listeners[i]==TreeMapListener.class)
			{
				// The event is created only when there is at least one listener, and that single
				// instance is shared by all of them.
				if (mapEvent == null)
		 		{
					mapEvent = new TreeMapEvent(this);
		 		}

				((TreeMapListener)listeners[i+1]).mapChangedEvent(mapEvent);
		     }
		}
	}
}
