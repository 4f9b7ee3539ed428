package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;

import seldetro.j3d.Primitive;
import seldetro.j3d.exactbool.BooleanModeller;
import seldetro.j3d.exactbool.Object3D;
import seldetro.j3d.j3dbool.Solid;
import seldetro.shapes.PrimitiveGroup;
import seldetro.shapes.UniqueShapeGroup;

public class GeometricBoolean {

  // geometry name space node
  public final static String BOOLEANOP_GEOMETRY_NAME = "booleanOp";

  //********************************************************************************************************//
  // Public static methods
  //********************************************************************************************************//
  /**
   * Perform boolean operations for the given assignment statement
   * These include the geometricUnion, geometricDifference, 
   * and the union, intersection and difference statment forms
   * 
   * @param s assignment with boolean operand
   * @param pgm current geomGrammar program
   * @param in input stream
   * @param out output stream
   * @throws PSMRuntimeError
   */
  static void doBoolean(StatementAssign s, RuntimeTarget pgm, InputStream in, PrintWriter out)
    throws PSMRuntimeError {

    VariableSymbol ntA = null, ntB = null;

    // determine operands
    VariableExpression operator, operand;
    // With subType REFERENCE and no argument list, the statement reads "var op operand", so the
    // assigned variable is also the left operand. Otherwise both operands come from the first two
    // argument expressions.
    if ((s.myVar.subType == Variable.REFERENCE) && (s.arrExp == null)) {
      // the assigned variable itself is the left operand
      operator = new VariableExpression(s.myVar);
      operand = (VariableExpression)s.sExp;
    }
    else {
      // both operands come from the argument expressions
      operator = (VariableExpression)s.arrExp.get(0);
      operand = (VariableExpression)s.arrExp.get(1);
    }
    ntA = operator.symbolValue(pgm);
    ntB = operand.symbolValue(pgm);
    // whether the operands' terminals are to be used
    boolean ntATerminals = operator.isTerminalValue(pgm);
    boolean ntBTerminals = operand.isTerminalValue(pgm);

    out.println("Execute boolean operation "
      +"\""+s.booleanOp+"\""+" operands are"+" "
      +"("+operator.stringValue(pgm)+","+operand.stringValue(pgm)+")");

    VariableSymbol result = doBoolean(pgm, out, ntA, ntB, s.booleanOp, 
      s.booleanMode, ntATerminals, ntBTerminals);

    if (s.myVar.subType != Variable.REFERENCE){
      // non-(geomGrammar)terminal shape, inherit the operand attributes
      // from the base operand (operator)
      if(!ntA.isTerminal()){
        if (result != null) {
          result.name = s.myVar.name;
          PrimitiveGroup myPrimitive = ((NonTerminal)result).primitiveGroup;
          myPrimitive.setName(result.name);
          // Rebinding via addVariable below registers the new variable, and addVarParams its
          // parameters.
          result.subType = Variable.SHAPE_NONTERMINAL;
          s.myVar.value = result;
          pgm.addVariable(s.myVar);
          // new variable created; add the operator shape parameters
          HashMap<String,Double> params = myPrimitive.getShapeParams();
          pgm.addVarParams(s.myVar, params);
        }
        else{
          out.println("Warning::Assignment of NULL geometricBoolean() result to a Shape variable in grammar '"+
          pgm.getGrammar().getName()+"' on line number "+s.line);
          s.myVar.value = null;
          pgm.addVariable(s.myVar);
        }
      }
      // SHAPE_TERMINAL binds the left operand itself, not the boolean result.
      if(s.myVar.subType == Variable.SHAPE_TERMINAL){
        // the operator itself is assigned to the variable
        out.println("Warning::Assignment of NULL geometricBoolean() result to a Shape variable in grammar '"+
        pgm.getGrammar().getName()+"' on line number "+s.line);
        s.myVar.value = ntA;
        pgm.addVariable(s.myVar);
      }
    }
    else {
      // operator is the assigned variable, assign operator attributes to result
      Variable v = s.myVar;
      if (!ntA.isTerminal()){
        if (result != null) {
          ((NonTerminal)result).name = v.name;
          ((NonTerminal)result).primitiveGroup.setName(v.name);
          // Only the mode "show" (in any case) makes the result visible; any other mode hides it.
          if (s.booleanMode.equalsIgnoreCase("show")){
            ((NonTerminal)result).primitiveGroup.setVisibility(true);
          }
          else {
            ((NonTerminal)result).primitiveGroup.setVisibility(false);
          }
          // the result is added to the modelCoordinates coordinate system
          PrimitiveGroup methodGroup = pgm.getMethod().myPrimitive;
          // The boolean result comes out in world coordinates. Setting it to the inverse of the
          // method group's local-to-vworld transform lets it keep its world placement once it is
          // added under methodGroup.
          Transform3D t3d = new Transform3D();
          methodGroup.getLocalToVworld(t3d);
          t3d.invert();
          ((NonTerminal)result).primitiveGroup.setTransform(t3d);
          // remove operator from scene graph
          Enumeration<Node> childEnum = methodGroup.getAllChildren();
          // Every child named like the assigned variable is removed, so the old operand shape is
          // replaced by the result rather than left beside it.
          while(childEnum.hasMoreElements()){
            Node childGroup = childEnum.nextElement();
            if(childGroup.getName().equals(v.name)){
              methodGroup.removeChild(childGroup);
            }
          }
          // assign result to output shape
          methodGroup.addChild(((NonTerminal)result).getPrimitive());
          result.subType = Variable.SHAPE_NONTERMINAL;
          pgm.setVariable(v, result);
        }
        else{
          out.println("Warning::Assignment of NULL geometricBoolean() result to a Shape variable in grammar '"+
          pgm.getGrammar().getName()+"' on line number "+s.line);
        }
      }
      else{
        // terminal operator: the variable keeps the operator
        if (result != null) {
          ((NonTerminal)result).name = v.name;
          ((NonTerminal)result).primitiveGroup.setName(v.name);
          result.subType = Variable.SHAPE_TERMINAL;
        }
        out.println("Warning:: Using return values for boolean operations on terminals will generate unstable results"+s.line);
        pgm.setVariable(v, ntA);
      }
    }
  }

  //********************************************************************************************************//

  /**
   * Determine whether two symbols bounding boxes intersect
   * @param pgm Grammar program
   * @param operandA  LHS symbol to check
   * @param operandB  RHS symbol to check
   * @return true if the bounding boxes intersect, false otherwise
   * @throws PSMRuntimeError
   */
  public static boolean intersects(RuntimeTarget pgm, VariableSymbol operandA, VariableSymbol operandB)
    throws PSMRuntimeError {

    Transform3D objTransform = new Transform3D();
    Transform3D myTransform = new Transform3D();

    Bounds boundsA;
    Node nodeA;
    // get the bounds of LHS operand
    if(operandA instanceof NonTerminal){
      // The bounds are transformed in place into world coordinates before the test. Both operands
      // must be in the same space for intersect to be meaningful.
      boundsA = ((NonTerminal)operandA).getPrimitive().getBounds();
      nodeA = ((NonTerminal)operandA).getPrimitive();
    }
    else{
      ((Terminal)operandA).shape.getParent();
      boundsA = ((Terminal)operandA).shape.getBounds();
      nodeA = ((Terminal)operandA).shape;
    }
    // transform bounds to VWorld
    nodeA.getLocalToVworld(objTransform);
    // check if the transform group has a transform
    if (nodeA instanceof PrimitiveGroup)
      ((PrimitiveGroup)nodeA).getTransform(myTransform);
    // For nodeA, myTransform is still the identity it was created with when nodeA is not a
    // PrimitiveGroup, so objTransform stays the plain local-to-vworld transform.
    objTransform.mul(myTransform);
    boundsA.transform(objTransform);

    Bounds boundsB;
    Node nodeB;
    // get the bounds of RHS operand
    if(operandB instanceof NonTerminal){
      boundsB = ((NonTerminal)operandB).getPrimitive().getBounds();
      nodeB = ((NonTerminal)operandB).getPrimitive();
    }
    else{
      ((Terminal)operandB).shape.getParent();
      boundsB = ((Terminal)operandB).shape.getBounds();
      nodeB = ((Terminal)operandB).shape;
    }
    // transform bounds to VWorld
    nodeB.getLocalToVworld(objTransform);
    // check if node is a PrimitiveGroup with transform
    myTransform.setIdentity();
    // myTransform is reset to identity just before this; otherwise a non-PrimitiveGroup nodeB
    // would be multiplied by the transform left over from nodeA.
    if (nodeB instanceof PrimitiveGroup)
      ((PrimitiveGroup)nodeB).getTransform(myTransform);
    objTransform.mul(myTransform);
    boundsB.transform(objTransform);

    return boundsA.intersect(boundsB);

  }

  //********************************************************************************************************//

  /**
   * Perform Solid boolean operations for the given operands
   * These include the geometricUnion, geometricDifference, 
   * and the union, intersection and difference statment forms
   * @param pgm
   * @param symA    Lefthand terminal
   * @param symB    Righthand terminal
   * @param op      The solid operator reference
   * @param mode    specified geometric mode String
   * @return the result of the operation
   * @throws PSMRuntimeError
   */
  public static VariableSymbol doBoolean(RuntimeTarget pgm, PrintWriter out,
   VariableSymbol symA, VariableSymbol symB, String op, String mode,
   boolean ntAGetTerminals, boolean ntBGetTerminals) throws PSMRuntimeError {
  
    VariableSymbol result = null;
    boolean useBspTree = false;
  
    Color3f colorA = new Color3f(1.0f,0f,0f);
    Color3f colorB = new Color3f(0f,1.f,0f);
  
    ArrayList<PrimitiveGroup> argAPGroupList = new ArrayList<PrimitiveGroup>();
    ArrayList<PrimitiveGroup> argBPGroupList = new ArrayList<PrimitiveGroup>();
  
    // get the PrimitiveGroup for the operands
    NonTerminal ntA = (NonTerminal)symA;
    PrimitiveGroup argA = ntA.getPrimitive();
    if (ntAGetTerminals) getTerminals(argA,argAPGroupList);
    else argAPGroupList.add(argA);
    NonTerminal ntB = (NonTerminal)symB;
    PrimitiveGroup argB = ntB.getPrimitive();
    if (ntBGetTerminals) getTerminals(argB,argBPGroupList);
    else argBPGroupList.add(argB);
    out.println("Before Boolean Operation: "+
      "1st variable has "+argAPGroupList.size()+" elements "+
      "2nd variable has "+argBPGroupList.size()+" elements."
    );
  
    Solid solidB = null;
    Object3D solidBB = null;
    Transform3D objTransform = new Transform3D();
    Transform3D myTransform = new Transform3D();
  
    boolean inheritAppearance = false;
    // Only the mode "inherit" (in any case) passes appearance inheritance to the modeller.
    if (mode.equalsIgnoreCase("inherit"))
      inheritAppearance = true;
  
    // loop through list of LHS groups
    for (PrimitiveGroup pgroupA : argAPGroupList) {
      
      // quick test on bounds for LHS PrimitiveGroup
      Primitive shapeA = pgroupA.getPrimitive();
      int numShapesA = shapeA.getShapes().length;
      // get the bounds of this group
      Bounds boundsA = shapeA.getBounds();
      // transform bounds to VWorld
      pgroupA.getLocalToVworld(objTransform);
      // getLocalToVworld and getTransform overwrite both matrices on every pass, so no reset is
      // needed inside the loops.
      pgroupA.getTransform(myTransform);
      objTransform.mul(myTransform);
      boundsA.transform(objTransform);
  
      Solid solidA = null;
      Object3D solidAA = null;

      // do a one on one for each of the b terminals
      for (PrimitiveGroup pgroupB : argBPGroupList) {
  
        Primitive shapeB = pgroupB.getPrimitive();
  
        // quick test on bounds for RHS PrimitiveGroup
        Bounds boundsB = shapeB.getBounds();
        // transform bounds to VWorld
        pgroupB.getLocalToVworld(objTransform);
        pgroupB.getTransform(myTransform);
        objTransform.mul(myTransform);
        boundsB.transform(objTransform);
        // Pairs whose world bounds do not overlap are skipped, except for union ("+"), which must
        // still merge operands that are apart.
        if (!boundsA.intersect(boundsB) && !op.equals("+")) continue;
  
        if (useBspTree) {
          if (solidAA == null) {
            solidAA = constructObject3D(pgroupA, colorA, "solidA.obj");
          }
          solidBB = constructObject3D(pgroupB, colorB, "solidB.obj");
        }
        else {
          if (solidA == null) {
            // convert to a J3D solid
            solidA = constructSolid(pgroupA, colorA, "solidA.obj");
          }
          // construct the solid and perform the intersection
          solidB = constructSolid(pgroupB, colorB, "solidB.obj");
        }
  
        Solid opResult = null;
        Object3D opResultA = null;
  
        // do the operation on the pair
        if(useBspTree){
          if (op.equals("-"))opResultA = BooleanModeller.getDifference(solidAA,solidBB,inheritAppearance);
          else if (op.equals("+"))opResultA = BooleanModeller.getUnion(solidAA,solidBB,inheritAppearance);
          else if (op.equals("&&"))opResultA = BooleanModeller.getIntersection(solidAA,solidBB,inheritAppearance);
  
          // check if valid node created
          solidAA = opResultA;
          // As in the other branch, an empty accumulated result ends the pass over the right-hand
          // groups.
          if (solidAA.isEmpty()) break;
        }
        else{
          seldetro.j3d.j3dbool.BooleanModeller bm =
            new seldetro.j3d.j3dbool.BooleanModeller(solidA,solidB,inheritAppearance);
  
          // do the operation on the LHS and RHS args
          if (op.equals("-"))opResult = bm.getDifference();
          else if (op.equals("+"))opResult = bm.getUnion();
          else if (op.equals("&&"))opResult = bm.getIntersection();
  
          // The pair result becomes the new left operand, so each pgroupA is combined in turn with
          // every overlapping pgroupB. For example, A - B1 - B2 is computed as (A - B1) - B2.
          solidA = opResult;
  
          // check if valid node created
          if (solidA.isEmpty()) break;
        }
        // kill terminal as it will be part of the sub- group
        if (ntAGetTerminals && (op.equals("+") || op.equals("&&")) && ntBGetTerminals) {
          pgroupB.removeAllChildren();
          pgroupB.setVisibility(false);
        }
      }

      // A left terminal that overlaps no right operand has an empty intersection.
      if (ntAGetTerminals && op.equals("&&") && solidA == null && solidAA == null) {
        pgroupA.setVisibility(false);
        pgroupA.removeAllChildren();
      }
  
      if(useBspTree){
        if (solidAA != null) {
          if (ntAGetTerminals) {
            if(!solidAA.isEmpty()){
              // replacement symbol attached below LHS argument
              Transform3D xform = new Transform3D();
              Transform3D xform2 = new Transform3D();
              pgroupA.getLocalToVworld(xform);
              pgroupA.getTransform(xform2);
              xform.mul(xform2);
              // This is the inverse of pgroupA's world transform, so the solid is expressed
              // relative to pgroupA's frame. The copied transform below then puts it back
              // where it was.
              xform.invert();
              solidAA.transform(xform);
    
              // The new group is created from the transformed solid's shapes and takes pgroupA's
              // name.
              NonTerminal replacementSymbol = (NonTerminal)constructSymbol(pgroupA.getName(),solidAA,"bmresult.obj");
              // get the parent of the LHS before removing
              Group parent = (Group)pgroupA.getParent();
              // The parent is fetched before removal, because afterwards pgroupA no longer has
              // one. The replacement goes into the same parent, in place of pgroupA.
              parent.removeChild(pgroupA);
              // add the replacement symbol
              PrimitiveGroup pgNew = replacementSymbol.getPrimitive();
              Transform3D trans = new Transform3D();
              pgroupA.getTransform(trans);
              pgNew.setTransform(trans);
              pgNew.setName(pgroupA.getName());
              // When the left symbol's own group was the terminal that was replaced, the symbol is
              // pointed at the new group so that it does not keep the detached one.
              if (((NonTerminal)symA).primitiveGroup == pgroupA)
                ((NonTerminal)symA).primitiveGroup = pgNew;
              parent.addChild(pgNew);
            }
            else{
              pgroupA.setVisibility(false);
              pgroupA.removeAllChildren();
            }
          }
          else {
            result = constructSymbol(pgroupA.getName(),solidAA,"bmresult.obj");
            PrimitiveGroup pg = ((NonTerminal)result).getPrimitive();
            ((UniqueShapeGroup)pg).setNonTerminal(true);
          }
        }
      }
      else{
        if (solidA != null) {
          if (ntAGetTerminals) {
            if(!solidA.isEmpty()){
              // replacement symbol attached below LHS argument
              Transform3D xform = new Transform3D();
              Transform3D xform2 = new Transform3D();
              pgroupA.getLocalToVworld(xform);
              pgroupA.getTransform(xform2);
              xform.mul(xform2);
              // constructSolid put the solid in world space using localToVworld * transform.
              // Inverting that product brings the result back under pgroupA's own frame, and line
              // 406 then re-applies pgroupA's transform on the new group.
              xform.invert();
              solidA.transform(xform);
    
              NonTerminal replacementSymbol = (NonTerminal)constructSymbol(pgroupA.getName(),solidA,"bmresult.obj");
              // get the parent of the LHS before removing
              Group parent = (Group)pgroupA.getParent();
              if (!useBspTree) {
                parent.removeChild(pgroupA);
                // add the replacement symbol
                PrimitiveGroup pgNew = replacementSymbol.getPrimitive();
                Transform3D trans = new Transform3D();
                pgroupA.getTransform(trans);
                pgNew.setTransform(trans);
                pgNew.setName(pgroupA.getName());
                // This keeps symA referring to the live group when pgroupA was its top-level
                // group.
                if (((NonTerminal)symA).primitiveGroup == pgroupA)
                  ((NonTerminal)symA).primitiveGroup = pgNew;
                parent.addChild(pgNew);
              }
            }
            else{
              pgroupA.setVisibility(false);
              pgroupA.removeAllChildren();
            }
          }
          else {
            // result is only assigned when the left operand is not split into terminals. In that
            // case the list holds exactly argA, so the loop runs once. In terminal mode, result is
            // always returned as null and the scene graph is edited in place.
            result = constructSymbol(pgroupA.getName(),solidA,"bmresult.obj");
            PrimitiveGroup pg = ((NonTerminal)result).getPrimitive();
            ((UniqueShapeGroup)pg).setNonTerminal(true);
          }
        }
      }
    }
    // result is null in terminal mode, when the left operand list is empty, or when no right-hand
    // group overlapped for a non-union operation.
    return result;
  }

  //********************************************************************************************************//
  // fetch the GeomGram descendants (terminals) of the argument PrimitiveGroup
  public static void getTerminals(PrimitiveGroup groupNode, ArrayList<PrimitiveGroup> terminalList) {
    
    // The descent stops at the first group that has a terminal child; deeper PrimitiveGroups below
    // it are not collected. Children that are not PrimitiveGroups are ignored.
    if (groupNode.hasTerminalChild()) {
      terminalList.add(groupNode);
      return;
    }
    Enumeration<Node> nodeEnum = groupNode.getAllChildren();
    while (nodeEnum.hasMoreElements()) {
      Node node = nodeEnum.nextElement();
      if (node instanceof PrimitiveGroup) {
        PrimitiveGroup pgroup = (PrimitiveGroup)node;
        getTerminals(pgroup,terminalList);
      }
    }
  }

  //********************************************************************************************************//

  // construct a Java3D soldid from a single shape PrimtiveGroup
  public static Solid constructSolid(PrimitiveGroup pg, Color3f color, String fileOut) {
    
    Primitive groupPrimitive = pg.getPrimitive();
    Primitive shape = groupPrimitive;
    // convert to a J3D solid
    Solid solid = new Solid();
    Enumeration shapeEnum = shape.getAllChildren();
    while (shapeEnum.hasMoreElements()) {
      Shape3D shapeNode = (Shape3D)shapeEnum.nextElement();
      IndexedGeometryArray igeom = (IndexedGeometryArray)shapeNode.getGeometry();
      Appearance shapeAppearance = shapeNode.getAppearance();
      solid.addShape(igeom,shapeAppearance);
    }
    // create the local to vworld transform of the shape
    Transform3D xform = new Transform3D();
    Transform3D xform2 = new Transform3D();
    pg.getLocalToVworld(xform);
    pg.getTransform(xform2);
    xform.mul(xform2);
    // Both operands are converted into world coordinates, so solids taken from different parts of
    // the scene graph can be combined directly.
    solid.transform(xform);
    return(solid);

  }

  //********************************************************************************************************//

  // construct a symbol from a Java3D solid
  public static VariableSymbol constructSymbol(String name, Solid solid, String fileOut) {
    
    List<Shape3D> shapeList = solid.getShapes();
    // The symbol is named after the group it replaces, and its PrimitiveGroup holds the solid's
    // shapes.
    NonTerminal nt = new NonTerminal(name);
    // create a PrimitiveGroup
    PrimitiveGroup pgroup = new UniqueShapeGroup(name, shapeList);
    nt.setPrimitive(pgroup);
    return(nt);

  }

  //********************************************************************************************************//

  // construct a Java3D solid from a single shape PrimtiveGroup
  public static Object3D constructObject3D(PrimitiveGroup pg, Color3f color, String fileOut) {
    
    Primitive groupPrimitive = pg.getPrimitive();
    Primitive shape = groupPrimitive;
    // convert to a J3D solid
    Object3D solid = new Object3D();
    Enumeration shapeEnum = shape.getAllChildren();
    while (shapeEnum.hasMoreElements()) {
      Shape3D shapeNode = (Shape3D)shapeEnum.nextElement();
      // must clone the geometry
      IndexedGeometryArray sourceGeom = (IndexedGeometryArray)shapeNode.getGeometry();
      // The geometry is deep-cloned so that transforming and combining the Object3D leaves the
      // shapes in the scene untouched.
      IndexedGeometryArray igeom = (IndexedGeometryArray)sourceGeom.cloneNodeComponent(true);
      Appearance shapeAppearance = shapeNode.getAppearance();
      solid.addShape(igeom,shapeAppearance);
    }
    // create the local to vworld transform of the shape
    Transform3D xform = new Transform3D();
    Transform3D xform2 = new Transform3D();
    pg.getLocalToVworld(xform);
    pg.getTransform(xform2);
    xform.mul(xform2);
    solid.transform(xform);
    return(solid);

  }

  //********************************************************************************************************//

  // construct a symbol from a Java3D solid
  public static VariableSymbol constructSymbol(String name, Object3D solid, String fileOut) {
    
    List<Shape3D> shapeList = solid.getShapes();
    NonTerminal nt = new NonTerminal(name);
    // create a PrimitiveGroup
    PrimitiveGroup pgroup = new UniqueShapeGroup(name, shapeList);
    nt.setPrimitive(pgroup);
    return(nt);

  }
}
