package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.vecmath.Vector3d;

import seldetro.shapes.PrimitiveGroup;

/**
 * Creates a primitive shape by name, attaches it under the predecessor's primitive group, and runs
 * the next symbol as a new NonTerminal rooted at that shape.
 */
public class RuleFunctionInstantiate extends RuleFunction {
	// This is an array of possible function names and
	// signatures which can be instantiated as an alternative
	// shape in a rule:
	static final String functionNamesAndSignatures[][] = {
		{"Box", "()","(N)" ,"(N,N,N)"},
		{"Cylinder", "()", "(N,N)"},
		{"Cone", "()", "(N,N)"},
		{"ConicFrustum", "()", "(N,N)"},       
                {"Sphere", "()", "(N)"},
                {"Ramp", "()","(N,N,N)"},
		{"Tetrahedron", "()", "(N,N,N,N)"},
 		{"ParallelPiped", "()","(N,N,N,N)"},
                {"Unshape", "()"},
	};
	// Indicates which of the preceding initializing functions
	// was supplied for this RuleFunctionInstantiate object:
	int functionIdx = -1;

	// Initializing expressions parameterize how to initialize
	// the shape. This array of expressions is built up during
	// calls to the parse method:
	ArrayList arguments = null;

	// Constructor is called by RuleFunctionParser.doParse and
	// parses the argument list of the function.
	protected RuleFunctionInstantiate(LexicalTokenizer lt, int key) throws PSMSyntaxError {
		super(key);
                parse(this, lt);
                
	}

	private static void parse(RuleFunctionInstantiate rfunc, LexicalTokenizer lt) 
							throws PSMSyntaxError {
		Token t;
		rfunc.line = lt.lineno;
		rfunc.arguments = new ArrayList();
		t = lt.nextToken();
		if(t.isSymbol('(')) {
			t = lt.nextToken();
			while(!t.isSymbol(')')) {
				lt.unGetToken();
                                if(t.isSymbol('{')) {
                                    rfunc.arguments.add(ExpressionParser.expressionArray(lt));
                                } else {
                                    rfunc.arguments.add(ExpressionParser.singleExpression(lt));
                                }
				t = lt.nextToken();
				if(t.isSymbol(',')) {
                    t = lt.nextToken();
                    if(t.isSymbol(')')) {
                        throw new PSMSyntaxError(lt, "Function missing parameter value.");
                    }
                }
                else {
                    if(!t.isSymbol(')')) {
                        throw new PSMSyntaxError(lt, "Function missing closing )");
                    } 
				}
			}
		}
		else {
			throw new PSMSyntaxError(lt, "Function called without opening (");
		}
	}

	Statement doit(RuntimeTarget pgm,  InputStream in, PrintWriter out) 
							throws PSMRuntimeError {
		PrimitiveGroup shape = null;
		StatementRule rule = getRule();
                // Evaluate the primitive type
                
                String primitiveName = ((Expression)arguments.get(0)).stringValue(pgm);
		// Evaluate 0 or more numeric parameters of the primitive
                
                double[] shapeParams = new double[0];
                // Shape parameters come either from an array variable holding Numbers, or from an
                // inline list of expressions.
                if(arguments.size() > 1) {
                    ArrayList shapeParamArray = null;
                    //variable pass can be of array type
                    if (arguments.get(1) instanceof VariableExpression) {
                        VariableExpression varExp = (VariableExpression) arguments.get(1);

                        if (varExp.isArray(pgm))
                            shapeParamArray = varExp.values(pgm);
                        else
                            throw new PSMRuntimeError(rule, "non-array VariableExpression passed as array parameter");

                        shapeParams = new double[shapeParamArray.size()];

                        for(int lengthIdx = 0; lengthIdx < shapeParamArray.size(); lengthIdx++) {
                            shapeParams[lengthIdx] = ((Number)shapeParamArray.get(lengthIdx)).doubleValue();
                        }
                    }else{
                        shapeParamArray = (ArrayList) arguments.get(1);

                        shapeParams = new double[shapeParamArray.size()];

			for(int lengthIdx = 0; lengthIdx < shapeParamArray.size(); lengthIdx++) {
                            try {
				shapeParams[lengthIdx] = ((Expression)shapeParamArray.get(lengthIdx)).
									doubleValue(pgm);
                            } catch (Exception ex) {
                                // An element that fails to evaluate is left at 0.0 and the shape
                                // is still built.
                                ex.printStackTrace();
                            }
                            
			}
                    }
		}
		// Instantiate new shape object and make it a child of the current
        VariableSymbol sym = null;
        
        try{
            // The symbol that follows this rule names the shape and, if it is a NonTerminal, it is
            // executed for the new shape.
            sym = rule.nextSymbol(pgm);
            
        }catch(PSMRuntimeError e){
            throw new PSMRuntimeError(rule, "Symbol reference problem ");
        }
        
        // The name becomes a shapes class name. For example, "conicfrustum" becomes
        // "ConicfrustumGroup" and then "ConicFrustumGroup". The first match of its first letter is
        // upper-cased by regex. An empty name throws StringIndexOutOfBoundsException here.
        String primName = primitiveName.toLowerCase();
        
        char c = primName.charAt(0);
        // Capitalise the first letter
        primName = primName.replaceFirst("" + c, "" + Character.toUpperCase(c));
        primName = primName.replace("frustum", "Frustum");
        primName = primName.replace("sector", "Sector");
        primName = primName.replace("ring", "Ring");
        primName = primName.replace("fan", "Fan");
        
        primName = primName + "Group";
        
        try{
        
            // The constructor is chosen by the number of numeric arguments, each a double,
            // followed by the symbol name. For example, Box(1,2,3) looks up
            // BoxGroup(double,double,double,String).
            Class primitiveClass = Class.forName("seldetro.shapes." + primName);
            
            //load constructor with param types:
            //numeric parameters as doubles, followed by the symbol name
            Class[] paramClasses = new Class[shapeParams.length +  1];
            Object[] params = new Object[paramClasses.length];
            
            for (int i = 0; i < shapeParams.length; i++){
                paramClasses[i] = double.class;
                params[i] = shapeParams[i];
            }
            
            paramClasses[paramClasses.length - 1] = String.class;
            params[params.length - 1] = sym.getName();
            
            Constructor constructor = primitiveClass.getConstructor(paramClasses);
        
        
            //instantiate new one    
            shape = (PrimitiveGroup) constructor.newInstance(params);
            
        }catch(ClassNotFoundException ex){
            // The specified primitive type does not exist.
            System.err.println("The specified primitive type does not exist");
            // Reflection failures are only logged. The shape stays null, so nothing is attached
            // and the rule's transform is not reset.
            ex.printStackTrace(System.err);
            
        }catch(NoSuchMethodException ex){
            // The specified primitive type does not have this constructor
            System.err.println("The specified primitive type does not have this constructor");
            ex.printStackTrace(System.err);
            
        }catch(Exception ex){
            ex.printStackTrace(System.err);
        }
        
        if (shape != null){
                shape.setScale(rule.getCurrentScale());
                                
                shape.setTransform(rule.getCurrentRotation(), rule.getCurrentTranslation(), 1.0);
                
                        // Add the new shape to the parent. Use a BranchGroup if the parent
                        // is already attached to the root (live). Do not use a BranchGroup
                        // if the parent is not yet attached to the root:
                        if (rule.predecessor.primitiveGroup.isLive()) {
                            // On a live parent, new children can only be added inside a
                            // BranchGroup. ALLOW_CHILDREN_EXTEND is set on the shape before it is
                            // attached.
                            shape.setCapability(Group.ALLOW_CHILDREN_EXTEND);
                            
                            BranchGroup bg = new BranchGroup();
                            bg.addChild(shape);
                            rule.predecessor.primitiveGroup.addChild(bg);
                        } else {
                            rule.predecessor.primitiveGroup.addChild(shape);
                        }

                        NonTerminal nt;
                        if (sym instanceof NonTerminal) {
                            nt = (NonTerminal) sym;

                            // Create a new execution "thread" with the new NonTerminal as root:
                            final NonTerminal m = nt.clone();
                            m.primitiveGroup = shape;
                            m.setAttributesParent(rule.predecessor);

                            // Runs immediately, so the child's whole subtree is built before this
                            // rule continues.
                            m.execute(pgm, in, out);
                       }
                       
                       // Reset the transform groups to their default states:
                       rule.scale = new Vector3d(1.0, 1.0, 1.0);
                       rule.translation = new Vector3d(0.0, 0.0, 0.0);
                       rule.rotation.setIdentity();
                       
		}

		return null;
	}	
}
