/*
 * Listens for Swing change events; stateChanged throws UnsupportedOperationException for every
 * event.
 */
package assemble;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlignmentUI implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
