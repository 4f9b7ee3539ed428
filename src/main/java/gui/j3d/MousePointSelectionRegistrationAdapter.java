package gui.j3d;

import app.Renderer;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This MouseInputAdapter class can be used to react upon mouse interaction.
 * A left press selects a point, a middle press selects a point to remove and
 * a right press requests an alignment. Registered ChangeListeners are
 * notified of these events.
 */
public class MousePointSelectionRegistrationAdapter extends MousePointSelectionAdapter {
	/** This is the ChangeEvent that is fired in doSelection. */
	private ChangeEvent ce = new ChangeEvent(this);

	/** This is a List of all ChangeListeners that are registered on this
	 *  Adapter.
	 */
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/**
	 * getMode reports these values, so listeners can tell which button produced the event.
	 */
	public final static int SELECTION_MODE = 1;
	public final static int REMOVE_MODE = 2;
	public final static int ALIGNMENT_MODE = 3;

	private int registration_mode = SELECTION_MODE; 
	/**
	 * Constructor for a MousePointSelectionRegistrationAdapter.
	 * 
	 * @param bg the BranchGroup to pick from.
	 * @param canvas the canvas the mouse interacts with.
	 */
	public MousePointSelectionRegistrationAdapter(BranchGroup bg,Renderer canvas) {
		super(bg, canvas);
	}

	public void mousePressed(MouseEvent event) {
		// Left is checked first, then right, then middle. If several mask bits are set, the first
		// match wins.
		int button_pressed = event.getModifiers();

		if ((button_pressed & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) {
			// The mode is set before listeners are notified, so during a left-press callback
			// getMode returns SELECTION_MODE.
			registration_mode = SELECTION_MODE;
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));


			int x = event.getX();
			int y = event.getY();
			
			doSelection(x,y);

			if( selectedIndices.size() > 0 )
				fireChangeEvent();
		}
		else if ((button_pressed & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
			System.out.println("Do alignment!!!");
			registration_mode = ALIGNMENT_MODE;
			// A right press notifies listeners unconditionally and leaves the current selection
			// untouched.
			fireChangeEvent();
		}
		else if ((button_pressed & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK) {
			System.out.println("Remove a selection");
			// The mode is set before picking and notification, so listeners see REMOVE_MODE
			// together with the vertex nearest the click.
			registration_mode = REMOVE_MODE;
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));


			int x = event.getX();
			int y = event.getY();
			
			doSelection(x,y);

			if( selectedIndices.size() > 0 )
				fireChangeEvent();

		}
	}

	public void mouseReleased(MouseEvent e) {
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Adds a ChangeListener to this Adapter.
	 * 
	 * @param l a ChangeListener.
	 */	
	public void addListener(ChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Removes a ChangeListener from this Adapter.
	 * 
	 * @param l a ChangeListener.
	 */
	public void removeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * This method fires a ChangeEvent to all registered ChangeListeners.
	 */
	public void fireChangeEvent() {		
		// Overrides the parent so that this adapter's own listeners are notified instead of the
		// canvas's selection listeners.
		if( listeners != null ) {
			// The listeners are copied into an array first, so a listener may add or remove
			// listeners during notification without disturbing the loop.
			ChangeListener[] listener = listeners.toArray(new ChangeListener[listeners.size()]);
			for (int i = 0; i < listener.length; i++) {
				if (listener[i] != null)
					listener[i].stateChanged(ce);
			}
		}
	}
	
	public int getMode(){
		return registration_mode;
	}
	
	public void setMode(int mode){
		 registration_mode = mode;
	}
}
