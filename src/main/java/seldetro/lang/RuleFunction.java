/*
 * Abstract base for rule function statements; the name table and index constants match by
 * position, so functions[SPLIT] is "split", and the owning rule is kept in the inherited nxt link,
 * which getRule casts back.
 */
package seldetro.lang;

abstract public class RuleFunction extends Statement
  {

  static final String functions[] =
    {
    "I",
    "T",
    "S",
    "R",
    "map",
    "useAttributes",
    "split",
    "repeat",
    "appearance",
    "void",
    "clone"
    };

  /**
   * Each constant is one more than the last, so these must stay in the same order as the functions
   * table.
   */
  static final int INSTANTIATE = 0;
  static final int TRANSLATE = INSTANTIATE + 1;
  static final int SCALE = TRANSLATE + 1;
  static final int ROTATE = SCALE + 1;
  static final int REMAP_AXES = ROTATE + 1;
  static final int USEATTRIBUTES = REMAP_AXES + 1;
  static final int SPLIT = USEATTRIBUTES + 1;
  static final int REPEAT = SPLIT + 1;
  static final int APPEARANCE = REPEAT + 1;
  static final int VOID = APPEARANCE + 1;
  static final int CLONE = VOID + 1;


  protected RuleFunction(int key)
    {
    super(key);
    }

  StatementRule getRule()
    {
    return (StatementRule) nxt;
    }

  void setRule(StatementRule rule)
    {
    nxt = rule;
    }

  public String toString()
    {
    StringBuilder sb = new StringBuilder();
    sb.append("PSM RuleFunction :");
    return sb.toString();
    }
  }
