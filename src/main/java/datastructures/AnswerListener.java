package datastructures;

import java.util.EventListener;

/**
 * Listener for the yes, no and cancel answers of a dialog.
 */
public interface AnswerListener extends EventListener {

  /**
   * Each answer has its own method, carrying its event.
   */
  public void yes (AnswerEvent e);

  public void no (AnswerEvent e);

  public void cancel (AnswerEvent e);
}
