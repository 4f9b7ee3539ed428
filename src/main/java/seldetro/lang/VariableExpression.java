/*
 * Evaluates a variable reference inside an expression, optionally as one of three built-in queries
 * written as a dotted suffix: .length(), .volume() or .intersects(other). parse cuts the suffix
 * from the variable's name, checks the parentheses and sets one flag. value resolves the name
 * through the RuntimeTarget at run time and checks the flags in the order length, volume,
 * intersects before falling back to the plain value. Array reads return rebuilt copies of the
 * nested lists.
 */
package seldetro.lang;

import java.io.PrintStream;
import java.util.ArrayList;

import seldetro.shapes.PrimitiveGroup;

class VariableExpression extends Expression {

    private Variable v;
    private Variable isectVar;
    boolean getVolume = false;
    boolean getLength = false;
    boolean getIntersects = false;

    VariableExpression(Variable a) {
        v = a;
        // Every wrapped variable is marked REFERENCE, so its declared type is looked up through
        // the RuntimeTarget rather than read from this token.
        v.subType = Variable.REFERENCE;
    }

    String getSignature(RuntimeTarget pgm) throws PSMRuntimeError {
        return pgm.getSignature(v);
    }

    boolean isArray(RuntimeTarget pgm) throws PSMRuntimeError {
        return pgm.isArray(v);
    }


    @Override
    void print(PrintStream p) {
        p.print(v.toString());
    }


    @Override
    public Object value(RuntimeTarget pgm) throws PSMRuntimeError {
        Variable vi = pgm.resolve(v);
        if (vi == null) {
            throw new PSMRuntimeError("Reference to variable " + v.name + " did not resolve to a declared variable.");
        }

        if (getLength) {

            if (vi.isArray()) {
                // Counts only the outermost dimension, so a 3-by-4 array reports 3.
                return vi.arrayValues.size();
            }
            throw new PSMRuntimeError("Error: Invoking the length() function on a non-array.");
        }

        if (getVolume) {
            if (vi.isSymbol()) {
                if (vi.isArray()) {
                    // Sums the volume of each element and treats elements as terminals only when
                    // the array is a terminal shape array.
                    float totalVolume = 0.0f;
                    for (int i = 0; i < vi.arrayValues.size(); i++) {
                        VariableSymbol sym = (VariableSymbol) vi.arrayValues.get(i);
                        totalVolume += getVolume(sym, vi.subType == Variable.SHAPE_TERMINAL_ARRAY);
                    }
                    return new Float(totalVolume);
                }
                // The scalar case reads the value from the resolved vi.
                VariableSymbol sym = (VariableSymbol) vi.value;
                float volume = getVolume(sym, vi.subType == Variable.SHAPE_TERMINAL);
                return volume;

            } else {
                throw new PSMRuntimeError("Error: Invoking the volume() function on a non-symbol.");
            }

        }

        if (getIntersects) {

            // Both operands are fetched by name from the target and cast to VariableSymbol before
            // the subject's type is checked.
            VariableSymbol o1 = (VariableSymbol)pgm.getVariable(v);
            VariableSymbol o2 = (VariableSymbol)pgm.getVariable(isectVar);

            pgm.resolve(isectVar);
            
            if (vi.isSymbol()) {
                boolean value = GeometricBoolean.intersects(pgm, o1, o2);
                // Converts the test to a number: 1.0 when the shapes intersect, 0.0 otherwise.
                return new Float(value ? 1.0f : 0.0f);
            }
            throw new PSMRuntimeError("Error: Invoking the volume() function on a non-symbol.");
        }

        return pgm.getVariable(v);
    }

 //Return the volume of a symbol
    private float getVolume(VariableSymbol sym, boolean isTerminal) {
        // Terminal shapes sum the volumes of all terminal groups collected from the shape's
        // primitive, while other shapes read the volume of their primitive group. Either way, sym
        // is cast to NonTerminal.
        float totalVolume = 0;
        if (isTerminal) {
            ArrayList terminalList = new ArrayList();
            GeometricBoolean.getTerminals(((NonTerminal) sym).getPrimitive(), terminalList);
            for (int termIdx = 0; termIdx < terminalList.size(); termIdx++) {
                PrimitiveGroup pg = (PrimitiveGroup) terminalList.get(termIdx);
                totalVolume += pg.getVolume();
            }

        } else {
            totalVolume = (float) (((NonTerminal) sym).primitiveGroup.getVolume());
        }
        return totalVolume;
    }

    boolean isTerminalValue(RuntimeTarget pgm) throws PSMRuntimeError {
        return pgm.isTerminal(v);
    }

    String getType(RuntimeTarget pgm) throws PSMRuntimeError {
        // Names beginning with myShape report the current method's primitive class without
        // "Group", e.g. a class XGroup gives Shape3D.X. Names beginning with Grammar report the
        // current grammar's name.
        if (v.name.startsWith("myShape")) {
            Method m = pgm.getMethod();
            return "Shape3D." + m.myPrimitive.getClass().getSimpleName().replace("Group", "");
        } else if (v.name.startsWith("Grammar")) {
            Grammar g = pgm.getGrammar();
            return "Grammar." + g.myName;
        }

        return pgm.getType(v);

    }

    /**
     * Rebuilds nested lists recursively. Strings and doubles are copied and VariableSymbol
     * elements are shared. Elements of any other type, including null, are dropped.
     */
    ArrayList copyArray(RuntimeTarget pgm, ArrayList arr) {
        ArrayList newArr = new ArrayList();
        for (int idx = 0; idx < arr.size(); idx++) {
            Object obj = arr.get(idx);
            if (obj instanceof ArrayList) {
                newArr.add(copyArray(pgm, (ArrayList) obj));
            } else if (obj instanceof String) {
                newArr.add(obj.toString());
            } else if (obj instanceof Double) {
                newArr.add(new Double(((Double) obj).doubleValue()));
            } else if (obj instanceof VariableSymbol) {
                newArr.add(obj);
            }
        }
        return newArr;
    }

    @Override
    ArrayList values(RuntimeTarget pgm) throws PSMRuntimeError {
        // The constructor marks every wrapped variable as REFERENCE, so this branch runs unless
        // subType was changed afterwards.
        if (v.subType == Variable.REFERENCE) {
            Variable vi = pgm.resolve(v);
            return copyArray(pgm, vi.arrayValues);
        }
        return null;
    }

    ArrayList stringValues(RuntimeTarget pgm) throws PSMRuntimeError {
        if (v.subType == Variable.REFERENCE) {
            Variable vi = pgm.resolve(v);
            return copyArray(pgm, vi.arrayValues);
        }
        // Otherwise copies the token's own arrayValues.
        return copyArray(pgm, v.arrayValues);
    }

    @Override
    boolean isString() {
        return v.isString();
    }

    static VariableExpression parse(Variable v, LexicalTokenizer lt) throws PSMSyntaxError {
        VariableExpression result = new VariableExpression(v);

        // A symbol token is rejected before any suffix is examined.
        if (v instanceof VariableSymbol) {
            throw new PSMSyntaxError(lt, "expressions including symbols are not supported.");
        }

        // Only the first matching suffix, .length or .volume, is used. The name is cut at that
        // suffix, so "boxes.volume" becomes "boxes", and the next two tokens must be '(' and ')'.
        if (v.name.contains(".length") || v.name.contains(".volume")) {
            if (v.name.contains(".length")) {
                v.name = v.name.substring(0, v.name.indexOf(".length"));
                result.getLength = true;
            } else if (v.name.contains(".volume")) {
                v.name = v.name.substring(0, v.name.indexOf(".volume"));
                result.getVolume = true;
            }
            //Expect '(' ')'
            Token t = lt.nextToken();
            if (!t.isSymbol('(')) {
                throw new PSMSyntaxError(lt, "Found unexpected token expected '('");
            }
            t = lt.nextToken();
            if (!t.isSymbol(')')) {
                throw new PSMSyntaxError(lt, "Found unexpected token expected ')'");
            }



        } else if (v.name.contains(".intersects")) {
            v.name = v.name.substring(0, v.name.indexOf(".intersects"));
            result.getIntersects = true;
            Token t = lt.nextToken();

            if (!t.isSymbol('(')) {
                throw new PSMSyntaxError(lt, "Found unexpected token expected '('");
            }
            t = lt.nextToken();
            // The token after '(' becomes the second operand and is marked as a reference, like
            // the subject variable.
            result.isectVar = (Variable) t;
            result.isectVar.subType = Variable.REFERENCE;

            t = lt.nextToken();
            if (!t.isSymbol(')')) {
                throw new PSMSyntaxError(lt, "Found unexpected token expected ')'");
            }

        }

        return result;

    }

    @Override
    public String toString() {
        return v.toString();
    }

}
