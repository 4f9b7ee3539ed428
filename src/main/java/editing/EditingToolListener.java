package editing;

import java.util.EventListener;

/**
 * Editing tool event listener
 *
 */
public interface EditingToolListener extends EventListener
{
	/**
	 * Editing event callback
	 *
	 */
	public void editingToolEvent(EditingToolEvent event);
}
