package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import javax.media.j3d.Group;

import seldetro.shapes.PrimitiveGroup;

public class NonTerminal extends VariableSymbol implements AttributedObject
{

  AttributesEnvironment attr = new AttributesEnvironment();
  
  PrimitiveGroup primitiveGroup=null;
  ArrayList<StatementRule> rules = new ArrayList<StatementRule>();
  
  StatementMethod myMethod = null;
  
  public NonTerminal(String name)
    {
    super(name);
    }

  void setMethod(StatementMethod method) {
    myMethod = method;
  }

  void addRule(StatementRule rule)
    {
    rules.add(rule);
    }

  public PrimitiveGroup getPrimitive()
    {
    return primitiveGroup;
    }

  public void setPrimitive(PrimitiveGroup pg)
    {
    primitiveGroup = pg;
    }

  /**
   * we have a few cases here:
   *  (1) the NonTerminal has no method definition: each rule is executed in turn
   *      and the first one that returns a statement ends the selection. This 'or like'
   *      rule selection use can be convenient but may make debugging more difficult.
   *  (2) the NonTerminal has an attached method definition, and so rule selection is carried out in
   *      that method.
   */
  void execute(RuntimeTarget pgm,InputStream in, PrintWriter out) throws PSMRuntimeError
    {
    // With no method, rules are tried in order and the first non-null result stops the loop. If
    // every rule returns null, nothing is selected and no error is raised.
    if(myMethod==null) {
      for (int ruleIdx = 0;ruleIdx < rules.size(); ruleIdx++)
        {
        StatementRule nextRule = rules.get(ruleIdx);

        //  Implictly pass via parameter this object to the rule as the predecessor. During
        // excution the rule may use the predecessor as an implicit parent for calls into other rule parts.
        // The rule is shared by all clones; a nested run of it must not leave its predecessor behind.
        NonTerminal outerPredecessor = nextRule.predecessor;
        nextRule.predecessor = this;
        Statement returnVal = null;
        returnVal = nextRule.execute(pgm, in, out);
        nextRule.predecessor = outerPredecessor;
        if (returnVal != null)
          {
          return;
          }
        }
    } else {

      Grammar grammar = pgm.getGrammar();
      // The call signature is built from the evaluated argument types, so overloads are resolved
      // at run time.
      String argumentsSignature = myMethod.myProgram.constructSignatureFromArguments(pgm);
      Method methodDec = grammar.getMethod(argumentsSignature);
      if (methodDec == null) {
          // not declared in this grammar, search the imported grammars
          Grammar importGrammar = grammar.checkImportsForGrammar(name, in, out);
          if (importGrammar == null) {
              throw new PSMRuntimeError("Grammar having name " + name + " not found!");
          }
          methodDec = importGrammar.getMethod(argumentsSignature);
          if (methodDec == null) {
            throw new PSMRuntimeError("Method having name " + name + " and call signature " + argumentsSignature + " not found!");
          }
          // The primitive and attribute parent must be set on the declaration before doit, since
          // the declaration runs against them.
          methodDec.myPrimitive = primitiveGroup;
          methodDec.setAttributesParent(this);
          myMethod.doit(pgm, importGrammar, in, out);
      } else {
          methodDec.myPrimitive = primitiveGroup;
          methodDec.setAttributesParent(this);
          myMethod.doit(pgm, in, out);
      }
    }

    }
  
  public NonTerminal clone()
    {
    NonTerminal clone = new NonTerminal(getName());
    // Rules, attribute values and the method are shared between clones, not copied. Only the
    // primitive group is cloned, so a change to one clone's rules affects all of them.
    clone.rules = rules;
    clone.attr = new AttributesEnvironment();
    clone.attr.setProperties(this.attr.properties);  // attributes are same across all clones -- but the parent may be set differently
    clone.attr.setParent(this.attr.getParent());
    clone.myMethod = myMethod;  // method declaration is the same across all clones
    if(this.primitiveGroup!=null) {
      clone.primitiveGroup = this.primitiveGroup.clone();

      // make this group extendable
      if (this.primitiveGroup.isLive())
        {
        clone.primitiveGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        }
      }
    return clone;
    }

  public String toString()
    {
    StringBuilder sb = new StringBuilder();
    sb.append("NT[").append(getName()).append("]").append('@');
    sb.append(Integer.toHexString(java.util.Objects.hashCode(primitiveGroup)));
    return sb.toString();
    }

  // AttributedObject interface
  @Override
  public seldetro.lang.Attribute getAttribute(String name) throws PSMRuntimeError
    {
    return attr.getAttribute(name);
    }

  @Override
  public void setAttribute(String name,seldetro.lang.Attribute value) throws PSMRuntimeError
    {
    attr.setAttribute(name, value);
    }

  /**
   * Set's the parent for attribute look ups in a new attributed object.
   *   However, if the attributedObject does not itself have any attributes
   * then it will set our parent to be its parent if it has one.
   *
   * @param attributedObject Attributed object is to be the attributes parent of this object.
   */
  @Override
  public void setAttributesParent(AttributedObject attributedObject)
    {
    // Objects without attributes of their own are skipped, so lookups go straight to the nearest
    // ancestor that has some.
    if(!attributedObject.hasAttributes()&&attributedObject.getAttributesParent()!=null) {
      setAttributesParent(attributedObject.getAttributesParent());
    } else {
      attr.setParent(attributedObject);
    }
    }

  @Override
  public boolean hasAttributes() {
    return attr.properties.size()>0;
  }

  @Override
  public AttributedObject getAttributesParent()
    {
    return attr.getParent();
    }

  public AttributesEnvironment getAttributesEnvironment() {
    return attr;
  }

}
