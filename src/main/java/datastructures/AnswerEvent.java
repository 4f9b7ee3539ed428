package datastructures;

import java.util.EventObject;

/**
 * The answer given in a dialog: id 0 for yes, 1 for no, 2 for cancel, and the index of the
 * chosen item where the dialog offers a choice (-1 when nothing is selected).
 */
public class AnswerEvent extends EventObject {

  /**
   * 0 is yes, 1 is no and 2 is cancel.
   */
  protected int id;
  protected int selection;

  public AnswerEvent (Object source, int id) {
    // -1 means no item is selected.
    this (source, id, -1);
  }

  public AnswerEvent (Object source, int id, int selection) {
    super (source);
    this.id = id;
    this.selection = selection;
  }

  public int getID () { return id;}

  public int getSelection () { return selection;}
}
