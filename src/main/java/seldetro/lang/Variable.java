/*
 * Represents a named program variable as a VARIABLE token with a subType for number, string,
 * shape, reference or structure, scalar or array. Scalars keep their value in the inherited value
 * field. Arrays keep their elements in nested ArrayLists, one level per dimension, which are built
 * at declaration and read or written by walking an index vector level by level. Signatures map a
 * subtype or a runtime value to a one-letter code plus one "[]" per uncovered dimension.
 */
package seldetro.lang;

import java.util.ArrayList;

public class Variable extends Token  {

 /* The following are subTypes of variables */


    static final int NUMBER         =   0,
                     STRING         =   1,
                     NUMBER_ARRAY   =   2,
                     STRING_ARRAY   =   4,
                     REFERENCE      =   5,
                     SHAPE_NONTERMINAL = 6,
                     SHAPE_TERMINAL      = 7,
                     SHAPE_NONTERMINAL_ARRAY = 8,
                     SHAPE_TERMINAL_ARRAY = 9,
                     STRUCTURE      = 10,
                     STRUCTURE_ARRAY = 11;

    /**
     * One-letter signature codes: N for numbers, S for strings, G for shapes and references.
     */
    static final String SIGNATURE_NUMBER = "N",
                    SIGNATURE_STRING = "S",
                    SIGNATURE_SYMBOL = "G";

    String name;
    int subType; //real type

    /**
     * Number of array dimensions; zero for scalars.
     */
    int dims;
    /**
     * Nested element lists; null unless the array constructor built them.
     */
    ArrayList arrayValues=null;
    /**
     * Expressions given to the name-and-expressions constructor, counted by numExpn and read by
     * expn.
     */
    Expression[] expns=null;

    Variable(String someName, Expression[] ee) {
        this(someName);
        expns = ee;
    }

    Variable(String someName) {
        type = VARIABLE;
        name = someName;
        dims = 0;
    }

    String getName() {
        return name;
    }

   
    String unparse() {
        if (!isArray()) {
            return name;

        }

        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("( ");
        return sb.toString();
    }

    Variable(String someName, int someSubType, int[] arrDims) {
         type = VARIABLE;
         name = someName;
         subType = someSubType;
         dims = arrDims.length;
         arrayValues = makeArrays(arrDims, 0);
    }

    /**
     * Recurses one level per dimension: for dims {2,3} it builds a list of two lists, each holding
     * three default elements. Leaves hold 0.0 for number arrays, an empty string for string arrays
     * and null for shape arrays. Other subtypes get empty leaf lists.
     */
    private ArrayList makeArrays(int[] dims, int dim) {
         ArrayList arrVals = new ArrayList();
         if ((dim +1) < dims.length) {
             for (int idx = 0; idx < dims[dim]; idx++) {
                arrVals.add(idx, makeArrays(dims,dim+1));
             }
         } else {
             for (int idx = 0; idx < dims[dim]; idx++) {
               if (subType == NUMBER_ARRAY) arrVals.add(new Double(0.0));
                else if (subType == STRING_ARRAY) arrVals.add("");
                else if ((subType == SHAPE_TERMINAL_ARRAY) || (subType == SHAPE_NONTERMINAL_ARRAY)) arrVals.add(null);
             }
         }
         return arrVals;
    }

    String getSignature() {
        return getSignature(0);
    }

    /**
     * Appends one "[]" for each dimension not covered by explicit indices, so a 2-D number array
     * with one index gives "N[]". Structure and unknown subtypes give null.
     */
    String getSignature(int explicitDims) {
        String signature = "";

        switch (subType) {
            case Variable.NUMBER:
            case Variable.NUMBER_ARRAY:
                signature = SIGNATURE_NUMBER;
                break;

            case Variable.STRING:
            case Variable.STRING_ARRAY:
                signature = SIGNATURE_STRING;
                break;

            case Variable.REFERENCE:
            case Variable.SHAPE_NONTERMINAL:
            case Variable.SHAPE_NONTERMINAL_ARRAY:
            case Variable.SHAPE_TERMINAL:
            case Variable.SHAPE_TERMINAL_ARRAY:
                signature = SIGNATURE_SYMBOL;
                break;
            default:
                return null;
        }
        for(int i=0;i<(dims-explicitDims) ; i++) {
            signature += "[]";
        }

        return signature;
    }

    /**
     * Classifies a runtime value rather than a declared subtype, so no "[]" is ever added; any
     * other kind of value is a runtime error.
     */
    public static String getSignature(Object value) throws PSMRuntimeError {
        String signature = "";
        if (value instanceof String) {
            signature += SIGNATURE_STRING;
        } else if (value instanceof Number) {
            signature += SIGNATURE_NUMBER;
        } else if (value instanceof VariableSymbol) {
            signature += SIGNATURE_SYMBOL;
        } else {
            throw new PSMRuntimeError("getArgumentsSignature():: Expression has unexpected value!");
        }
        return signature;
    }


    /**
     * Returns dims only for subtypes that isArray accepts; all others give 0.
     */
    int numIndex() { if (!isArray()) return 0; return dims; }
   
    Object getValue(ArrayList arr, int[] ii, int dim) {
        // Descends one list per index until the last index, which selects the element; e.g.
        // indices {1,2} return arr.get(1).get(2). An index out of range throws
        // IndexOutOfBoundsException.
        return (dim < ii.length-1) ?  getValue((ArrayList)arr.get(ii[dim]),ii, dim+1):(arr.get(ii[dim]));
    }

    Object getValue(int[] ii) throws PSMRuntimeError {
        return getValue(arrayValues, ii, 0);
    }

   

    void setValue(Object v) {
        value = v;
    }

    /**
     * Follows the same path as getValue and replaces the element at the last index, so list sizes
     * never change.
     */
    private void setValue(Object value, ArrayList arr, int[] ii, int dim) {
        if (dim < ii.length - 1) {
            setValue(value, (ArrayList) arr.get(ii[dim]), ii, dim + 1);
        } else {
            arr.set(ii[dim], value);
        }
    }

    void setValue(Object obj, int[] ii) throws PSMRuntimeError {
        
        setValue(obj, arrayValues, ii, 0);
    }

    boolean isString() {
        return (subType == STRING) || (subType == STRING_ARRAY);
    }

    boolean isSymbol() {
        return subType == SHAPE_NONTERMINAL || subType== SHAPE_NONTERMINAL_ARRAY ||
               subType == SHAPE_TERMINAL || subType == SHAPE_TERMINAL_ARRAY;
    }

    /**
     * Only the number, string and shape array subtypes count as arrays.
     */
    boolean isArray() {
        return subType == NUMBER_ARRAY || subType == STRING_ARRAY ||
               subType == SHAPE_NONTERMINAL_ARRAY || subType == SHAPE_TERMINAL_ARRAY;
    }

    int numExpn() { if (expns == null) return 0;return expns.length; }

    Expression expn(int i) { return expns[i]; } 

     String getTypeAsString() throws PSMRuntimeError {
        // REFERENCE and structure subtypes fall to the default case and raise a runtime error.
        switch(subType) {
            case NUMBER: return "float";
            case STRING: return "String";
            case NUMBER_ARRAY: return "float array";
            case STRING_ARRAY: return "String array";
          
            case SHAPE_NONTERMINAL: return "NonTerminal Shape";
            case SHAPE_TERMINAL: return "Terminal Shape";
            case SHAPE_NONTERMINAL_ARRAY: return "NonTerminal Shape array ";
            case SHAPE_TERMINAL_ARRAY: return "Terminal Shape array";
            default: throw new PSMRuntimeError("Unrecognized type");
        }
    }


    @Override
    public String toString() {
        return    "Variable TOKEN : type = " + subType + ", name = " + name;
    }
}
