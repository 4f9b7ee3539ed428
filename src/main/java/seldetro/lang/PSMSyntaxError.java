/*
 * Syntax error whose line number comes from the tokenizer; the statement constructor leaves it at
 * -1, so only tokenizer-built errors get the "reported on line" suffix.
 */
package seldetro.lang;

public class PSMSyntaxError extends PSMError
  {
  int lineno = -1;

  public PSMSyntaxError(String msg)
    {
      super(msg);
    }

  public PSMSyntaxError(LexicalTokenizer lt,String msg)
    {
      super(msg);
      lineno = lt.getLineNumber();
    }

  PSMSyntaxError(Statement s,String msg)
    {
      super(s,msg);
    }

  public String getMsg()
    {
      if(lineno < 0)
        return "Syntax Error : " + super.getMsg();
      else
        return "Syntax Error : " + super.getMsg() + " : reported on line " + lineno;
    }

  public String toString()
  {
    return getMsg();
  }
}
