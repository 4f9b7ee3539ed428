/*
 * Checked exception holding a message and, optionally, the statement where it arose; getMsg
 * appends that statement's text when one is set.
 */
package seldetro.lang;

public class PSMError extends Exception
  {
  String msg = "None.";
  Statement s = null;

  public PSMError(String msg)
    {
      super(msg);
      this.msg = msg;
    }

  PSMError(Statement s,String msg)
    {
      super(msg);
      this.msg = msg;
      this.s= s;
    }

  public String getMsg()
    {
      if(s != null)
      {
      return msg+"\n At line :"+s.asString();
      }
      else
      {
      return msg;
      }
    }
  }
