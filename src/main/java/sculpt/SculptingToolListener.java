package sculpt;

import java.util.EventListener;

/**
 * An interface that must be implemented to receive SculptingEvents.
 */
 public interface SculptingToolListener extends EventListener
 {
	 /**
	  * Runs during the fire loop; the event object is shared and refilled on later fires.
	  */
	 public void sculptingEvent(SculptingEvent event);
 }
