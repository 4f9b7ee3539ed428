/*
 * Accumulates translation, scale and rotation into the enclosing rule, whose values the class
 * comment says are applied to the shape when the rule's next symbol runs. The constructor parses
 * the argument list. By keyword, doit evaluates the argument expressions and adds a translation
 * vector, multiplies per-axis scale factors, or right-multiplies a rotation built from three
 * angles. The cur fields act as scratch values for these steps.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/** RuleFunctionTransform models a rule geometry transformation function
    which affects the rotation, scale and translation applied to the 
    primitive shape when the next symbol in the rule is called. 
*/
public class RuleFunctionTransform extends RuleFunction {
    /**
     * Each row pairs a function name with its signature; the three-argument forms match the x, y,
     * z expressions that doit reads by index.
     */
    final static String functionNamesAndSignatures[][] = 
       { { "R", "(N,N,N)" },
            { "S", "(N,N,N)" },
            { "T", "(N,N,N)" },
            { "remapAxis", "(S,S)" } };

    /**
     * doit overwrites these vector and matrix working values before folding them into the rule, so
     * nothing carries over between calls through them.
     */
    Vector3d curTranslation = new Vector3d(0, 0, 0);
    Vector3d curScale = new Vector3d(1, 1, 1);
    Matrix3d curRotation = new Matrix3d();
    Transform3D curTransform = new Transform3D();
    ArrayList arguments = null;

    /** Create the RuleFunctionTransform for the given keyword using parsed
	data from LexicalTokenizer lt to create the parameters. */
    protected RuleFunctionTransform(LexicalTokenizer lt,
				    int key) throws PSMSyntaxError {
	super(key);
	parse(this, lt);
    }

    Statement doit(RuntimeTarget pgm, 
		   InputStream in,
		   PrintWriter out) 
	throws PSMRuntimeError {
	StatementRule rule = getRule();

	if (keyword == 1) {
	    // Translation
	    curTranslation.x = 
		((Expression)arguments.get(0)).doubleValue(pgm);
	    curTranslation.y = 
		((Expression)arguments.get(1)).doubleValue(pgm);
	    curTranslation.z = 
		((Expression)arguments.get(2)).doubleValue(pgm);
	    // Translations add up: T(1,0,0) followed by T(0,2,0) leaves the rule translated by
	    // (1,2,0).
	    rule.translation.add(curTranslation);
	} else if (keyword == 2) {
	    // Scale
	    curScale.x = 
		((Expression)arguments.get(0)).doubleValue(pgm);
	    curScale.y = 
		((Expression)arguments.get(1)).doubleValue(pgm);
	    curScale.z = 
		((Expression)arguments.get(2)).doubleValue(pgm);
	    // Scale multiplies per axis, so S(2,1,1) applied twice gives an x scale of 4.
	    rule.scale.x *= curScale.x;
	    rule.scale.y *= curScale.y;
	    rule.scale.z *= curScale.z;
	} else if (keyword == 3) {
	    // Rotation
	    double rx = 
		((Expression)arguments.get(0)).doubleValue(pgm);
	    double ry = 
		((Expression)arguments.get(1)).doubleValue(pgm);
	    double rz = 
		((Expression)arguments.get(2)).doubleValue(pgm);
	    // Angles are radians, since Math.cos and Math.sin take radians.
	    curRotation.setIdentity();

	    // X Rotation
	    curRotation.m00 = 1;
	    curRotation.m11 = Math.cos(rx);
	    curRotation.m12 = -Math.sin(rx);
	    curRotation.m21 = Math.sin(rx);
	    curRotation.m22 = Math.cos(rx);

	    // A new vecmath Matrix3d is all zeros, so the five entries set below make up the whole
	    // rotation about y.
	    Matrix3d temp = new Matrix3d();

	    // Y Rotation
	    temp.m11 = 1;
	    temp.m00 = Math.cos(ry);
	    temp.m20 = -Math.sin(ry);
	    temp.m02 = Math.sin(ry);
	    temp.m22 = Math.cos(ry);

	    curRotation.mul(temp);

	    temp = new Matrix3d();

	    // Z Rotation
	    temp.m22 = 1;
	    temp.m00 = Math.cos(rz);
	    temp.m01 = -Math.sin(rz);
	    temp.m10 = Math.sin(rz);
	    temp.m11 = Math.cos(rz);

	    curRotation.mul(temp);

	    // Right-multiplying composes this rotation after whatever rotation the rule already holds.
	    rule.rotation.mul(curRotation);
	} else if (keyword == 4) {
	    // Remap Axis
	    String axisName = ((Expression)arguments.get(0)).
		stringValue(pgm).toLowerCase();
	    double angle = ((Expression)arguments.get(1)).doubleValue(pgm);
	    // Assume that they are rotating the axis in 90 degree increments
	    int numQuarters = 
		(int)Math.round(angle / (Math.PI / 2.0));
	    double modifiedAngle = numQuarters * Math.PI / 2.0;
	    boolean switchDims = (numQuarters % 2) != 0;
	    Transform3D temp = new Transform3D();
	    if (axisName.equals("x")) {
		temp.rotX(modifiedAngle);
	    }
	}

	return null;
    }

    /**
     * Same grammar as the other rule functions: an empty list, single expressions or braced arrays
     * separated by commas.
     */
    private static void parse(RuleFunctionTransform rfunc, 
			      LexicalTokenizer lt) throws PSMSyntaxError {
        // First check syntax
        Token t;
        rfunc.line = lt.lineno;
   	rfunc.arguments = new ArrayList();
        t = lt.nextToken();
	// expect an opening parenthesis, then comma-separated arguments
	if (! t.isSymbol('(') )
	    throw new PSMSyntaxError(lt, "Function called without opening (");
        t = lt.nextToken();
	while (!t.isSymbol(')')) {
	    lt.unGetToken();
	    if (t.isSymbol('{')) {
		rfunc.arguments.add(ExpressionParser.expressionArray(lt));
	    } else {
		rfunc.arguments.add(ExpressionParser.singleExpression(lt));
	    }
	    t = lt.nextToken();
	    if (t.isSymbol(',')) {
		t = lt.nextToken();
		if (t.isSymbol(')'))
		    throw new PSMSyntaxError(lt, "Function missing parameter value.");
	    } else if (!t.isSymbol(')')) {
		throw new PSMSyntaxError(lt, "Function missing closing )");
	    }
	}
    }
}
