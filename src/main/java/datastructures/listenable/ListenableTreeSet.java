package datastructures.listenable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

/**
 * An extension of the TreeSet data structure that allows for listeners to
 * set and modification events.
 *
 */
public class ListenableTreeSet extends TreeSet implements Serializable
{
	private static final long serialVersionUID = 471134667612272274L;

	/**
	 * A list to keep track of listeners
	 */
	EventListenerList listenerList = new EventListenerList();
	
	/**
	 * The constructor passes the comparator to the super constructor 
	 */
	public ListenableTreeSet(Comparator comp)
	{
		super(comp);
	}
	
	/**
	 * We override this method so that we can notify change listeners
	 * of modifications to the set
	 */
	public boolean add(Object object)
	{
		boolean result = super.add(object);
		// Listeners are told even when the object was already present and the add returned false;
		// the size argument is not used.
		fireSetChangedEvent(this.size()); 
		
		return result;
	}

	/**
	 * Adds a listener to the set-changed event listener list
	 */
	public void addListener(TreeSetListener l)
	{
		listenerList.add(TreeSetListener.class, l);
	}
	
	/**
	 * Removes a listener from the set-changed event listener list
	 */
	public void removeListener(TreeSetListener l)
	{
		listenerList.remove(TreeSetListener.class, l);
	}
	
	/**
	 * Notifies the set-changed listeners of a new modified set event
	 */
	public void fireSetChangedEvent(int setsize)
	{
		TreeSetEvent setEvent = null;
		Object[] listeners = listenerList.getListenerList();

		// Class and listener sit in pairs, so stepping back by two notifies the newest listener
		// first.
		for (int i = listeners.length-2; i >= 0; i-=2)
		{
			if (listeners[i]==TreeSetListener.class)
			{
				// The event is built lazily and shared across all listeners of one notification.
				if (setEvent == null)
		 		{
					setEvent = new TreeSetEvent(this);
		 		}

				((TreeSetListener)listeners[i+1]).setChangedEvent(setEvent);
		     }
		}
	}
}
