package seldetro.lang;

import app.RenderFrame;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.shapes.PrimitiveGroup;

/**
 * Grammar
 * Grammar statements contain the top-level declarations in a PSM section, which
 * is also read on its own as the contents of the grammar file.
 * It contains zero or more statements, which can be
 * MethodStatements, Assign statements, or Structure blocks.
 * Directives may precede the grammar declaration.
 * 
 *      <program> ::=  <directive>* grammar ID "{" <statement>* "}"
 */
public class Grammar extends RuntimeTarget implements Runnable {

  /** conventional signature for "main()" method, the top-level grammar method */
  static final String MAINPROGRAM_SIGNATURE = "main()";

  /** list of directive instances that were loaded at the top of a grammar file */
  private ArrayList<Directive> directives = new ArrayList<Directive>();

  /** Table of method statements, mapped by method signature */
  private Map<String,StatementMethod> methods = new HashMap<String,StatementMethod>();
  
  /** list of all the assignment statements in the grammar, to be evaluated first */
  private ArrayList<StatementAssign> variableDecs = new ArrayList<StatementAssign>();
  
  /** list of all the attribute declarations in the grammar, predefined structures */
  private ArrayList<StatementStructureBlock> structureDecs = new ArrayList<StatementStructureBlock>();
  
  /** list of all the Grammar files loaded when resolving imports */
  private Map<String, Grammar> loadedGrammars = new HashMap<String, Grammar>();
  
  String myName;
  String myFileName;
  String myPackage = "default";
  String myPackagePath = "";
  String baseURL = "";
  
  /** 
   * Attributes provider reference
   * 
   * #NOTE: variable defines only one AttributesProvider, but could be scaled up
   *        to a list if needed 
   */
  private AttributesProvider mAp = null;

  //attributes provider which allows the user to set values prior to running
  private AttributesProvider mSimpleAtts = null;
  
  //Some utilities
  public Grammar() {
    parent = null;
    myName = null;
  }
  
  public String getName() {
    return myName;
  }
  
  /**
   * Add a statement -- called by the statement parser when assembling a 
   * grammar object from a file
   * @param statement 
   */
  void addStatement(Statement statement) {
    if (statement instanceof StatementMethod) {
      // Methods are keyed by signature such as "main()". A later method with the same signature
      // replaces the earlier one.
      methods.put(((StatementMethod)statement).myProgram.getSignature(), 
                  ((StatementMethod) statement));
    }
    else if (statement instanceof StatementAssign) {
      variableDecs.add((StatementAssign) statement);
    }
    else if (statement instanceof StatementStructureBlock) {
      structureDecs.add((StatementStructureBlock) statement);
    }
  }
  void addGrammar(Grammar grammar) {
    // Imported grammars are keyed by their declared name. Loading another grammar with the same
    // name replaces the earlier entry.
    loadedGrammars.put(grammar.getName(), grammar);
  }

  /**
   * load a grammar file from a URL
   * @param url the url to read from
   * @throws IOException Error reading file
   * @throws PSMSyntaxError Error parsing file
   * @return new grammar object
   */
  public static Grammar loadURL(URL url, PrintWriter out) throws IOException, PSMSyntaxError {
    Grammar grammar = new Grammar();
    String[] urlParts = RenderFrame.stripPathChars(url);
    grammar.baseURL = urlParts[0];
    grammar.myFileName = urlParts[1];
    InputStream is = url.openStream();
    grammar.load(is, out);
    return grammar;  
  }

  /**
   * load a grammar from a parsing stream
   * takes an InputStream from which to read data
   * 
   * the grammar can be the combination of a reader data stream and a lexical tokenizer
   *    where the reader just assembles text and the tokenizer retrieves tokens from the data,
   *    and the only persistent data kept between parsing blocks is the variable table and the
   *    accumulated grammar objects
   * @param source Data stream for reading
   * @throws IOException Error reading file
   * @throws PSMSyntaxError Error parsing file
   */
  public void load (InputStream source, PrintWriter out) throws IOException, PSMSyntaxError {
    char [] data = new char[256];
    LexicalTokenizer tokenizer = new LexicalTokenizer(data);
    
    String grammarData = null;
    
    try {
      grammarData = convertStreamToString(source);
    } catch (Exception e) {
      e.printStackTrace(out);
    }
    // An unreadable or empty stream leaves the grammar empty and returns without reporting a
    // syntax error.
    if (grammarData == null || grammarData.length() == 0) {
      return;
    }
    tokenizer.reset(grammarData);

    ArrayList<Directive> directiveList = new ArrayList<Directive>();
    Directive directive;
    // Directives are parsed and run one after another until the parser returns null. A failing
    // directive is reported together with the tokenizer position, and loading goes on.
    do {
      //Parse directives (allowing any number)
      directive = DirectiveParser.directive(tokenizer);
      //run the directive
      if (directive != null) {
        try {
          directive.doit(this, source, out);
        } catch (PSMRuntimeError e) {
          out.println("Directive error: " + e.getMsg());
          out.println(tokenizer.showError());
        }
      }
    } while (directive != null);
    
    //process grammar
    try {
      grammar(this, tokenizer);
    } catch (PSMSyntaxError error) {
      // The message and position are printed here, and the error is still rethrown so the caller
      // learns that loading failed.
      out.println("Syntax error: " + error.getMsg());
      out.println(tokenizer.showError());
      throw error;
    }

    directives.addAll(directiveList);
  }
  
  /**
   * register an AttributesProvider
   * 
   * there is only support in this version for one AttributesProvider
   * 
   * @param ap AttributesProvider to register
   */
  public void setAttributesProvider ( AttributesProvider ap) {
    mAp = ap;
  }
  
  /**
   * returns true if an attributes provider is registered
   * @return true if mAp controller is registered, otherwise false
   */
  public boolean hasAttributesProvider() {
    return (mAp != null);
  }
  
  /**
   * get attributes provider
   * @return reference to attribute provider that is registered or null.
   */
  public AttributesProvider getAttributesProvider() {
    return mAp;
  }
  
  public void clearAttributesProvider( ) {
    mAp = null;
  }
  /**
   * Return simple attributes provider respecting user set attributes
   * @return attribute provider
   */
  public AttributesProvider getSimpleAttributesProvider() { 
    return mSimpleAtts;
  }

  /**
   * Set user setting of simple attributes provider.
   * @param atts 
   */
  public void setSimpleAttributesProvider(AttributesProvider atts) {
    mSimpleAtts = atts;
  }
  
  public boolean hasSimpleAttributesProvider() {
    return mSimpleAtts != null;
  }
  
  /**
   * Converts an InputStream to a String. Used to load a Grammar from an InputStream.
   * @param is
   * @return
   * @throws IOException 
   */
  public static String convertStreamToString(java.io.InputStream is) throws IOException {
    if (is != null) {
        StringBuilder builder = new StringBuilder();

        char[] buffer = new char[8192];
        // Input is always decoded as UTF-8, whatever the platform default encoding is.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        int n;
        // A read returns -1 at end of stream, and a read that asks for at least one character
        // returns at least one, so stopping at zero or less ends exactly at end of input.
        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, n);
        }
        return builder.toString();
    } else {
        return "";
    }
  }
  
  public static Grammar load(String source, PrintWriter out) throws IOException, PSMSyntaxError {
    // The path is converted to a URI so that local files and URLs both go through loadURL, which
    // also records the base URL and the file name.
    URI grammarURI = RenderFrame.convertToURI(source);
    Grammar grammar = loadURL(grammarURI.toURL(), out);
    return grammar;
  }
  
  public void save(OutputStream out) throws IOException {
    PrintStream printStream = new PrintStream(out);
    list(printStream);
  }
  
  public void save(String output) throws IOException {
    FileOutputStream fos = new FileOutputStream(output);
    save(fos);
    // The stream is flushed and closed after the listing is written.
    fos.flush();
    fos.close();
  }
   
  void start() {
    // The grammar runs on its own thread through run(), which uses System.in and System.out.
    Thread thread = new Thread(this);
    if (myName != null) {
      thread.setName(myName + " execution.");
    }
    thread.start();
  }
  void setRandom(long seed) {
  }
 
  @Override
  Method getMethod(String name) {
    Method method = null;
    StatementMethod statement = methods.get(name);
    if (statement != null) {
      method = statement.myProgram;
    }
    return method;
  }

  Grammar checkImportsForGrammar(String name, InputStream in, PrintWriter out) {
    Grammar importGrammar = loadedGrammars.get(name);
    if (importGrammar == null) return null;
    //Execute the imported grammar's variable declarations
    Iterator it = importGrammar.variableDecs.iterator();
    Statement statement;
    while (it.hasNext()) {
      statement = (StatementAssign) it.next();
      try {
        statement.execute(importGrammar, in, out);
      } catch (PSMRuntimeError ex) {
        // A failing declaration is logged and the remaining declarations still run; the grammar is
        // returned either way.
        Logger.getLogger(Grammar.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    
    return importGrammar;
  }
  
  StatementStructureBlock checkImportsForStructure(String dottedStructureName) {
    
    // The name must have the form "grammar.structure" with at least one dot. Any parts after the
    // second are ignored.
    String[] grammarPathStrArr = dottedStructureName.split("\\.");
    String grammarName = grammarPathStrArr[0];
    //if the first part names this grammar, use it; otherwise look among the loaded grammars
    Grammar parentGrammar = null;
    // A first part equal to this grammar's own name resolves locally, so a grammar can refer to
    // its own structures by qualified name.
    if (grammarName.equals(getName()))
      parentGrammar = this;
    else parentGrammar = loadedGrammars.get(grammarName);
    
    if (parentGrammar == null)
      //Grammar not loaded, return.
      return null;
    
    String structureName = grammarPathStrArr[1];
    for (StatementStructureBlock statement : parentGrammar.structureDecs) {
      // The first structure block with a matching name is returned.
      if (statement.vi.name.equals(structureName)) {
        return statement; 
      }
    }
    
    return null;
  }
  //these methods are available, but not doing anything now
  void list(int start, int end, PrintStream printStream) {
  }

  void dump(PrintStream printStream) {
    for (Variable v : vars.values()) {
      printStream.println(v.unparse() + " = " + (v.isString() ? "\"" + v.stringValue() + "\"" : "" + v.numValue()));
    }
  }
  void list(int start, PrintStream printStream) {
    list(start, Integer.MAX_VALUE, printStream);
  }
  void list(PrintStream printStream) {
    list(0, printStream);
  }
  void list() {
    list(System.out);
  }
  
  /** 
   * Returns the primitive group of the main() method
   */
  public PrimitiveGroup getRootPrimitive() {
    // This assumes a main() method exists; without one, getMethod returns null and the dereference
    // throws.
    Method mainPgm = getMethod(MAINPROGRAM_SIGNATURE);
    return mainPgm.myPrimitive;
  }
  
  /**
   * Run the main( ) method of the grammar
   * @param in input stream
   * @throws PSMRuntimeError Error executing script
   */
  public void run(InputStream in, PrintWriter out) throws PSMRuntimeError {
    // A grammar without main() cannot run, and the failure is raised before any scene node is
    // detached.
    Method mainPgm = getMethod(MAINPROGRAM_SIGNATURE);
    if (mainPgm == null) {
      throw new PSMRuntimeError("no main() method declared in grammar.");
    }
    
    // detach the root before generating, and re-add it when done generating the scene.
    BranchGroup rootBG = null;
    BranchGroup rootParent = null;
    if (mainPgm.myPrimitive != null) {
      // walk up the parents to the nearest BranchGroup
      Node node;
      // Starting at the main primitive, this walks up through the parents until it reaches a
      // BranchGroup or runs out of parents.
      for (node = mainPgm.myPrimitive;
           node != null && !(node instanceof BranchGroup);
           node = node.getParent()) {
        ;
      }
      if (node != null && node instanceof BranchGroup) {
        rootBG = (BranchGroup) node;
        
        // get parent and detach
        rootParent = (BranchGroup) rootBG.getParent();
        rootBG.detach();
      }
    }
    
    try {
    // Execute VARIABLE DECLARATIONS
    Grammar grammar = (Grammar) mainPgm.parent;
    Iterator i = grammar.variableDecs.iterator();
    
    // Variables are assigned before structure blocks and before main() runs, so structures and
    // methods can read those values.
    while ( i.hasNext() ) {
      ((StatementAssign) i.next()).execute(this, in, out);
    }
    // Execute ATTRIBUTE DECLARATIONS
    i = grammar.structureDecs.iterator();
    
    while ( i.hasNext()) {
      ((StatementStructureBlock) i.next()).execute(this, in, out);
    }
    
    // Run REST OF PROGRAM
    mainPgm.run(in, out);         // run the main(...) program
    } finally {
    // clear the registry in CacheManager
    CacheManager.clearCache();
    
    if (rootParent != null)
      rootParent.addChild(rootBG);
    }
  }
  void run(Statement statement, InputStream in, OutputStream out) throws PSMRuntimeError {
  }
  
  // runnable version of run (for threading purposes)
  public void run() {
    try {
      // The PrintWriter auto-flushes on println, so output appears while the program runs. A
      // runtime error is printed rather than propagated, because Runnable.run cannot throw checked
      // exceptions.
      run(System.in, new PrintWriter(System.out, true));
    } catch (PSMRuntimeError e) {
      System.out.println("Error Running program: " + e.getMsg());
    }
  }
  
  /*
   * Resume the main loop (not doing anything now)
   * @param in Inputstream for data
   * @param pout printwriter for output data
   * @throws PSMRuntimeError Error executing script
   */
  void resume(InputStream in, PrintStream pout) throws PSMRuntimeError {
  }
  
  public static void main(String[] args) {
    String path = "D:/jdoe/Dropbox/ShapeGenerator/resources/grammar/psm/CoffeeMug/CoffeeMug.psm";
    PrintWriter writer = new PrintWriter(System.out, true);
    Grammar grammar;
    
    try {
      String attr = "attributes floor {" +
            "    wall.width = 1;" +
            "    window.width = 1;" +
            "}";
      
      grammar = Grammar.load(path, writer);
      AttributesProvider atts = new AttributesProvider();
      // The user attributes provider is registered before the first run. Changing one of its
      // values and running again regenerates the model with the new value.
      grammar.setSimpleAttributesProvider(atts);
      grammar.run(System.in, writer);
      atts.setAttributeValue("coffeemug", "vessel.radius", 3.0);
      grammar.run(System.in, writer);
   
      RenderFrame frame = RenderFrame.initialize();
      frame.addInNewBranchGroup(grammar.getRootPrimitive());
    
    }
    catch (Exception ex) {
      ex.printStackTrace(writer);
    }    
  }
  
  /**
   * parse the grammar declaration and its body into the given grammar
   *    grammar ID "{" <statement>* "}"
   * Only method, assignment and structure statements are allowed in the body.
   */
  public static void grammar(Grammar grammar, LexicalTokenizer tokenizer) throws IOException, PSMSyntaxError {
    Statement statement;
    Method method = null;
    Token token;
    
    // optional 'grammar' keyword
    token = tokenizer.nextToken();
    if (token.typeNum() == Token.KEYWORD && (int) token.numValue() == Statement.GRAMMAR) {
    }
    
    //Interpret the next ID as the grammar name.
    token = tokenizer.nextToken();
    if (token.typeNum() == Token.VARIABLE) {
      grammar.myName = ((Variable)token).name;
      
      //Check that the name of the grammar we just read equals the filename (else exception).
      if (!grammar.myName.equals(grammar.myFileName.substring(0, grammar.myFileName.length() - 4))) {
        throw new PSMSyntaxError(tokenizer, "Grammar filename " + grammar.myFileName + 
                " does not match Grammar declaration " + grammar.myName + ".");
      }
    }
    else {
      throw new PSMSyntaxError(tokenizer, "No grammar name defined");
    }
    token = tokenizer.nextToken();
    if (!token.isSymbol('{')) {
      throw new PSMSyntaxError(tokenizer, "Grammar declared with no opening \"{\"");
    }
    statement = null;
    
    // read next token, and unget it if it wasn't the next one 
    token = tokenizer.nextToken();
    while (!token.isSymbol('}')) {
      //Handle 'close brace' case as end of while block
      tokenizer.unGetToken();
      statement = StatementParser.statement(tokenizer, grammar);
      if (statement != null) {
        //Add methods, Variable declarations, and Structure declarations
        if ((statement instanceof StatementMethod) || 
            (statement instanceof StatementAssign) ||
            (statement instanceof StatementStructureBlock)) {
          grammar.addStatement(statement);
        }
        else {
          String statementClassName = statement.getClass().getSimpleName();
          throw new PSMSyntaxError(tokenizer, "Statement of type " + statementClassName + " not allowed in grammar body.");
        }
       
      }
      // read next token
      token = tokenizer.nextToken();
    }   // end while
    
  }    // end grammar
    
  public String getMyPackage() {
      return myPackage;
  }

  public String getMyPackagePath() {
      return myPackagePath;
  }

  public String getBaseURL () {
    return baseURL;
  }

}   // end Grammar class
