/*
 * Holds one grammar method: its argument expressions, compiled statements and block, a random
 * source, trace settings, a statement stack and a data queue, plus the 3D group its statements
 * build into. A call is matched by a signature made from the name and the runtime types of its
 * argument values. Running nests a clone of the current group and then runs the block, so
 * myPrimitive must already be set, either by the constructor for "main" or by NonTerminal.execute.
 * The stack lets a stopped run continue or resume later.
 */
package seldetro.lang;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import javax.media.j3d.Group;
import javax.vecmath.Vector3d;

import seldetro.shapes.BoxGroup;
import seldetro.shapes.PrimitiveGroup;

public class Method extends RuntimeTarget implements Runnable
  {
    // various compiled representions of the way that this
    // method has been defined.
  ArrayList<StatementAssign> arguments = new ArrayList<>();
  ArrayList statements =  new ArrayList();
  StatementBlock stmtBlock = null;
  PrimitiveGroup myPrimitive;

  String signature;
  private Stack stmtStack = new Stack();
  ArrayList dataStore = new ArrayList();
  int dataPtr = 0;

  /**
   * Seeded with zero, so every run draws the same sequence until randomize is called.
   */
  Random r = new Random(0L);
  
  java.util.ArrayList args = null;

  String myName;
  boolean traceState = false;
  PrintStream traceFile = null;

  // 2 types of method object can exist,
  // a definition, that is a method declared in the grammar
  // and a reference, that is a method called via a production
  public static int METHOD_DECLARATION = 1;
  public static int METHOD_REFERENCE = 2;
  public int type = METHOD_DECLARATION;
  
  Method(Grammar grammar,String newName,int typeVal)
    {
    parent = grammar;
    myName = newName;
    type = typeVal;

    // Only "main" gets a root group here, marked as a method node with ALLOW_CHILDREN_EXTEND,
    // the same capability a NonTerminal clone gets when its group is live.
    if (myName.equals("main"))
      {
      myPrimitive = new BoxGroup(grammar.myName);
      myPrimitive.setMethodFlag(true);
      myPrimitive.setCapability(Group.ALLOW_CHILDREN_EXTEND);
      }

    }

  void setSignature(String signature) {
    this.signature = signature;
  }

  String getSignature() {
    return signature;
  }

  /**
   * For a method box with two arguments this gives "box(" + first signature + ", " + second
   * signature + ")", the key NonTerminal.execute uses to find the declaration in a grammar.
   */
  String constructSignatureFromArguments( RuntimeTarget pgm ) throws PSMRuntimeError {
    return myName + "(" + getArgumentsSignature(pgm) + ")";
  }

  /**
   * Descends through the first element of each nested list, counting one dimension per level, then
   * takes the type from the first leaf's value, so a list of lists gives that type plus "[][]".
   * Every nested list needs at least one element.
   */
  private String getArrayListSignature( ArrayList constExpList, RuntimeTarget pgm ) throws PSMRuntimeError {
    int dims = 0;
    Object arrElem = constExpList;
    do {
      arrElem = ((ArrayList) arrElem).get(0);
      dims++;
    } while(arrElem instanceof ArrayList);
    // find array's subtype from its first element.
    Object objVal = ((Expression) arrElem).value(pgm);
    String sig = Variable.getSignature(objVal);
    for (int i=0; i < dims; i++) {
      sig += "[]";
    }
    return sig;
  }

  /**
   * Arguments are evaluated against pgm on each call, so the signature follows their current
   * values; nested lists go through getArrayListSignature.
   */
  String getArgumentsSignature( RuntimeTarget pgm ) throws PSMRuntimeError {
    Iterator argExpIter = arguments.iterator();
    String sig = "";
    while (argExpIter.hasNext()) {
      Object argumentExp = argExpIter.next();
      if (argumentExp instanceof ArrayList) {
        sig += getArrayListSignature( (ArrayList) argumentExp, pgm );
      } else if (argumentExp instanceof VariableExpression) {
        sig += ((VariableExpression)argumentExp).getSignature( pgm );
      } else {
        Object expValue = ((Expression)argumentExp).value( pgm );
        sig += Variable.getSignature( expValue );
      }
      if (argExpIter.hasNext()) sig += ", ";
    }
    return sig;
  }

  void trace(boolean val)
    {
    traceState = val;
    }

  /**
   * The file is opened only on the first call, and later names are ignored. If opening fails,
   * tracing is still set to val, just without a file.
   */
  void trace(boolean val, String traceFileName)
    {
    if (traceFile == null)
      {
      try
        {
        traceFile = new PrintStream(new FileOutputStream(traceFileName));
        }
      catch (IOException io)
        {
        System.out.println("Couldn't open trace file.");
        traceFile = null;
        }
      }
    trace(val);
    }

  Random getRandom()
    {
    return r;
    }

  void randomize(double seed)
    {
    // The seed is truncated, so 3.9 gives the same sequence as 3.
    r = new Random((long) seed);
    }

  void randomize()
    {
    r = new Random();
    }

  /**
   * Publishes the group's translation as myShape.tx, ty and tz, and each public shape parameter as
   * myShape.<name>, all as number variables on pgm; removePrimitiveVariables takes the same names
   * away.
   */
  void addPrimitiveVariables(RuntimeTarget pgm) {
    Vector3d t = myPrimitive.getTranslation();

    String tnames[] =
      {
      "tx", "ty", "tz"
      };

    double dparams[] =
      {
      t.x, t.y, t.z
      };

    for(int varIdx = 0;varIdx < tnames.length; varIdx++) {
      Variable sizeVal = new Variable("myShape." + tnames[varIdx]);
      
      sizeVal.type = Token.VARIABLE;
      sizeVal.subType = Variable.NUMBER;
      sizeVal.value = new Double(dparams[varIdx]);    

      pgm.addVariable(sizeVal);
    }

    // add shape's public parameters
    for (Map.Entry<String, Double> pair : myPrimitive.getShapeParams().entrySet()) {
      Variable sizeVal = new Variable("myShape." + pair.getKey());

      sizeVal.type = Token.VARIABLE;
      sizeVal.subType = Variable.NUMBER;
      sizeVal.value = pair.getValue();

      pgm.addVariable(sizeVal);
    }
  }

  void removePrimitiveVariables(RuntimeTarget pgm) {
    String tnames[] =
      {
      "tx", "ty", "tz"
      };

    // Translation names are removed even with no group, but parameter names need the group to list
    // them.
    for(int varIdx = 0;varIdx < tnames.length; varIdx++) {
      pgm.removeVariable("myShape." + tnames[varIdx]);
    }

    // remove shape's public parameters
    if (myPrimitive != null) {
      for (String name : myPrimitive.getShapeParams().keySet()) {
        pgm.removeVariable("myShape." + name);
      }
    }
  }

  public void save(OutputStream out) throws IOException
    {
    PrintStream p = new PrintStream(out);
    list(p);
    }

  public void save(String output) throws IOException
    {
    FileOutputStream fos = new FileOutputStream(output);
    save(fos);
    fos.flush();
    fos.close();
    }

  /**
   * The thread enters run(), reading System.in and writing System.out.
   */
  void start()
    {
    Thread t = new Thread(this);
    if (myName != null)
      {
      t.setName(myName + " execution.");
      }
    t.start();
    }

  boolean add(int line, Statement s)
    {
    new Integer(line);
    return true;
    }

  boolean del(int line)
    {
    return true;
    }

  void setRandom(long seed)
    {

    }

  Statement nextStatement(Statement s)
    {
    if (s == null)
      {
      return null;
      }
    if (s.nxt != null)
      {
      return s.nxt;
      }
    return null;

    }

  Statement getStatement(int line)
    {
    Statement s = (Statement) statements.get(new Integer(line));
    return s;
    }

  void list(int start, int end, java.io.PrintStream p)
    {
    //
    // list all lines in range start to end
    //
    java.util.Iterator e = statements.iterator();
    while (e.hasNext())
      {
      Statement s = (Statement) e.next();
      // Both bounds are inclusive, so list(5, 5, p) prints only line-5 statements, in list order.
      if (s.lineNo() >= start && s.lineNo() <= end)
        {
        p.print(s.asString());
        p.print("\r");
        p.println();
        }
      }
    }

  void dump(java.io.PrintStream p)
  {
    for(Variable v:this.vars.values()) {
      p.println(v.unparse() + " = " + (v.isString() ? "\"" + v.stringValue() + "\"" : "" + v.numValue()));
    }
  }

  void list(int start, java.io.PrintStream p)
    {
    //
    // list the method, from start line to bottom
    //
    list(start, Integer.MAX_VALUE, p);

    }

  void list(java.io.PrintStream p)
    {
    //
    // list method from first element
    //
    list(0, p);
    }

  void list()
    {
    list(System.out);
    }

  public void run(InputStream in,PrintWriter out) throws PSMRuntimeError  {

    // The clone becomes a child of the current group and then the current group itself, so the
    // block builds under a fresh node named after this method, one level deeper per call.
    PrimitiveGroup methodNode = myPrimitive.clone();
    methodNode.setMethodFlag(true);
    methodNode.setName(myName);
    
    myPrimitive.addChild( methodNode );
    myPrimitive = methodNode;

    stmtBlock.doit( this, in, out );
}

  /**
   *
   * @param s  - the statement to start executing from.
   * @param in - input stream
   * @param out - output stream
   * @throws PSMRuntimeError
   */
  void run(Statement s,InputStream in,PrintWriter out) throws PSMRuntimeError  
    {
    java.util.Iterator e = statements.iterator();
    if (!e.hasNext())
      {
      return;
      }
    while (true)
      {
      // Each execute returns the next statement, and null ends the run; nothing runs when
      // statements is empty.
      s = s.execute(this, in, out);
      if (s == null)
        {
        break;
        }
      }
    }

  public void run()
    {
    try
      {
      // Runtime errors are printed rather than thrown, since a thread's run cannot throw them.
      run(System.in, new PrintWriter(System.out, true));
      }
    catch (PSMRuntimeError e)
      {
      System.out.println("Error Running program: " + e.getMsg());
      }
    }

  void resume(InputStream in, PrintWriter pout) throws PSMRuntimeError
    {
    // Continues after the statement saved at the last stop, not with it.
    Statement s = pop();
    s = nextStatement(s);
    while (true)
      {
      s = s.execute(this, in, pout);
      if (s == null)
        {
        break;
        }
      }
    }

  void cont(InputStream in, PrintWriter pout) throws PSMRuntimeError
    {
    Statement s = pop();
    while (true)
      {
      int avail;
      try
        {
        // An IOException counts as no waiting input, so execution carries on.
        avail = in.available();
        }
      catch (IOException io)
        {
        avail = 0;
        }
      if (avail != 0)
        {
        pout.println("Stopped at :" + s);
        // The statement is saved unrun, so cont restarts with it while resume skips it.
        push(s);
        return;
        }
      // Ends when input is waiting or when execution reaches a null statement.
      if (s == null)
        {
        break;
        }
      s = s.execute(this, in, pout);
      }
    }

  void push(Statement s)
    {
    stmtStack.push(s);
    }

  Statement pop()
    {
    if (stmtStack.isEmpty())
      {
      return null;
      }
    return (Statement) stmtStack.pop();
    }

  void pushData(Token t)
    {
    dataStore.add(t);
    }

  Token popData()
    {
    // Reads forward without removing; after three pushData calls, three popData calls return them
    // in order and a fourth returns null until resetData rewinds.
    if (dataPtr > dataStore.size() - 1)
      {
      return null;
      }
    return (Token) dataStore.get(dataPtr++);
    }

  void resetData()
    {
    dataPtr = 0;
    }

  }
