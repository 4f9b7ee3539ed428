/*
 * Listens to a SwingWorker's property changes and mirrors its "progress" value, 0 to 100, into a
 * Swing progress dialog with a "Completed N%." note. It beeps once the dialog is cancelled or the
 * task is done. Cancelling the dialog cancels the task with interruption, and these checks run
 * only when a progress event arrives.
 */
package alignment;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public class AlignmentProgressMonitor implements PropertyChangeListener {
    private ProgressMonitor progressMonitor;
    private SwingWorker alignmentTask;
    
    public AlignmentProgressMonitor(SwingWorker task, String taskString) {
        this.progressMonitor = new ProgressMonitor(null, taskString, "", 0, 100);
        this.progressMonitor.setProgress(0);
        this.alignmentTask = task;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().matches("progress")) {
            int progress = (Integer)evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%%.\n", progress);
            progressMonitor.setNote(message);
            if(progressMonitor.isCanceled() || alignmentTask.isDone()) {
                Toolkit.getDefaultToolkit().beep();
                if(progressMonitor.isCanceled()) {
                    alignmentTask.cancel(true);
                }
            }
        }
    }
}
