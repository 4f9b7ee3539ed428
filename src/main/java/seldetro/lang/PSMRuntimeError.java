/*
 * Runtime error that takes its line number from the statement when given, and prefixes "Runtime
 * Error : "; toString returns the same text.
 */
package seldetro.lang;

public class PSMRuntimeError extends PSMError
  {
  int lineno = -1;

  public PSMRuntimeError(String msg)
    {
    super(msg);
    }

  PSMRuntimeError(Statement s,String msg)
    {
    super(s,msg);
    lineno = s.line;
    }

  public String getMsg()
    {
    if(lineno < 0)
      return "Runtime Error : " + super.getMsg();
    else
      return "Runtime Error : " + super.getMsg() + " : reported on line " + lineno;
    }

  public String toString()
    {
    return getMsg();
    }
  }
