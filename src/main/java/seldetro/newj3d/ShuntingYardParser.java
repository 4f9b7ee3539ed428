package seldetro.newj3d;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * An infix parser using the shunting yard algorithm to create an RPN expression.
 * 
 */
public class ShuntingYardParser {

	/**
	 * Parsed lazily by eval() and cached in postfix, so changing input after the first eval() has
	 * no effect on later eval() calls.
	 */
	private String input;
	private List<String> postfix = null;
	private HashMap<String, Double> vars = new HashMap<String, Double>();
	private HashMap<String, Double> con = new HashMap<String, Double>();
	
	/**
	 * Precedence table: a higher number binds tighter. "!" is the internal unary minus and has the
	 * highest precedence, so -2^2 yields (-2)^2 = 4.
	 */
	private static final HashMap<String, Integer> operators = new HashMap<String, Integer>(4);
	static {
		operators.put("+", 1);
		operators.put("-", 1);
		operators.put("*", 2);
		operators.put("/", 2);
		operators.put("^", 3);
		operators.put("!", 4); // Unary minus operator
	}

	/**
	 * Functions are pushed on the operator stack and emitted when their closing parenthesis is
	 * seen. Every name here also needs a branch in eval(List), or it is silently skipped there.
	 */
	private static final List<String> functions;
	static {
		functions = new ArrayList<String>(13);
		functions.add("cos");
		functions.add("sin");
		functions.add("log");
		functions.add("tan");
		functions.add("sqrt");
		functions.add("floor");
		functions.add("ceil");
		functions.add("round");
		functions.add("exp");
		functions.add("rand");
		functions.add("atan");
		functions.add("abs");
		functions.add("acos");
		functions.add("max");
		functions.add("min");
	}

	/**
	 * Constructor
	 * @param in infix expression
	 */
	public ShuntingYardParser(String in){
		input = in;
	}

	/**
	 * @param operator
	 * @return <code>true</code> if operator is right-associative
	 */
	public boolean isRightAssociative(String operator) {
		// With a right-associative operator, an equal-precedence operator on the stack is not
		// popped, so 2^3^2 becomes 2 3 2 ^ ^ = 512.
		if (operator.equals("^") || operator.equals("!"))
			return true;
		else
			return false;
	}

	/**
	 * Converts the infix expression to an RPN (postfix) expression
	 * using the shunting yard algorithm
	 * @return RPN expression
	 * @throws Exception if mismatched parenthesis or misplaced comma
	 */
	public List<String> convertToPostfix() throws Exception{

		return convertToPostfix(input);

	}
	
	/**
	 * Converts the infix expression to an RPN (postfix) expression 
	 * using the shunting yard algorithm
	 * @param inp infix expression
	 * @return RPN expression
	 * @throws Exception if mismatched parenthesis or misplaced comma
	 */
	public List<String> convertToPostfix(String inp) throws Exception {
		
		// resetSyntax clears the default number parsing. Digits, letters, '.' and '_' then form
		// one word token, so "x1" and "3.5" each arrive as a single word. Every other non-space
		// character becomes its own one-character token.
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(inp));
		tokenizer.resetSyntax();
		// All control characters from '\r' up to space count as whitespace, which covers tabs and
		// newlines.
		tokenizer.whitespaceChars((int)'\r', (int)' ');
		tokenizer.wordChars((int)'a', (int)'z');
		tokenizer.wordChars((int)'A', (int)'Z');
		tokenizer.wordChars((int)'0', (int)'9');
		tokenizer.wordChars((int) '.', (int)'.');
		tokenizer.wordChars((int) '_', (int)'_');
		
		/*
		 * var,num -> output queue
		 * function,operator,( -> operator stack
		 * , -> pop operators into output until (, then discard
		 * ) -> until ( pop into output (if not, mismatched parentheses) and discard
		 * */
		Stack<String> stack = new Stack<String>(); // operator stack
		List<String> output = new ArrayList<String>(); // output array
		String t, tt, lastToken=null;
		
		while (tokenizer.nextToken() != StreamTokenizer.TT_EOF){
			t = null;
			if (tokenizer.ttype == StreamTokenizer.TT_WORD){
				t = tokenizer.sval;
			} else {
				t = Character.toString((char) tokenizer.ttype);
			}
			if (functions.contains(t)){ // function
				stack.push(t);
			} else if (t.equals(",")){  // argument separator
				// A comma flushes the operators of the current argument but keeps the "(" of the
				// enclosing call. For example, max(1+2,3) emits 1 2 + before 3.
				while(!stack.isEmpty() && !stack.peek().equals("(")){
					output.add(stack.pop());
				}
				if (stack.isEmpty()) throw new Exception("Missmatched parenthesis or misplaced comma.");
					
			} else if (operators.containsKey(t)){ // an operator
				// Check to see if unary minus
				if (lastToken == null || operators.containsKey(lastToken) || lastToken.equals("(") || lastToken.equals(",")) {
					if (t.equals("-")) {t = "!";}
					else if (t.equals("(")) {throw new Exception("Invalid use of binary \"-\" operator");}
				}
					
				while(!stack.isEmpty() && operators.containsKey(stack.peek())){
					tt = stack.peek();
					int prec1 = operators.get(t).intValue();
					int prec2 = operators.get(tt).intValue();
					// Left-associative operators pop anything on the stack of equal or higher
					// precedence. Right-associative ones pop only strictly higher precedence.
					if ((!isRightAssociative(t) && prec1 <= prec2)
							|| (isRightAssociative(t) && prec1 < prec2)){
						output.add(stack.pop());
					} else break;
				}
				stack.push(t);
			} else if (t.equals("(")){ // bracket
				stack.push(t);
			} else if (t.equals(")")) { // bracket, function call or function sep
				while (!stack.isEmpty() && !stack.peek().equals("(")){
					output.add(stack.pop());
				}
				if (stack.isEmpty()) throw new Exception("Missmatched parenthesis.");
				// The "(" is discarded and never reaches the output.
				stack.pop(); // opening bracket
				// If the parenthesis belonged to a function call, the function goes to the output
				// right after its arguments, for example sin(x) gives x sin.
				if (!stack.isEmpty() && functions.contains(stack.peek())){
					output.add(stack.pop()); // function
				}
			} else { // number or variable
				// Any unrecognised token is passed through unchanged, and eval decides whether it
				// is a variable, a constant or a number.
				output.add(t); 
			}
			// The unary-minus check reads the rewritten token, so "!" rather than "-" is
			// remembered.
			lastToken = t;
		}
		while(!stack.isEmpty()){
			t = stack.pop();
			// A leftover "(" at the end means it was never closed.
			if (t.equals("(") || t.equals(")")) throw new Exception("Missmatched parenthesis.");
			output.add(t);
		}

		return output;
	}

	/**
	 * Add variables
	 * @param values variables
	 */
	public void addVariable(HashMap<String, Double> values) { vars.putAll(values); }
	
	/**
	 * Add a variable
	 * @param name
	 * @param value
	 */
	public void addVariable(String name, Double value) { vars.put(name, value); }
	
	/**
	 * @param name
	 * @return the variable value
	 */
	public Double getVariable(String name) { return vars.get(name); }
	
	/**
	 * Remove variable
	 * @param name
	 */
	public void removeVariable(String name) { vars.remove(name); }
	
	/**
	 * Add a constant
	 * @param name
	 * @param value
	 */
	public void addConstant(String name, Double value) { con.put(name, value); }
	
	/**
	 * @param name
	 * @return constant value
	 */
	public double getConstant(String name) { return con.get(name).doubleValue(); }
	
	/**
	 * Remove constant
	 * @param name
	 */
	public void removeConstant(String name) { con.remove(name); }
	
	/**
	 * Remove all variables
	 */
	public void clearVariables() { vars.clear(); }
	
	/**
	 * Remove all constants
	 */
	public void clearConstants() { con.clear(); }
	
	/**
	 * Evaluate the expression using the variables and constants
	 * @return the result
	 * @throws Exception
	 */
	public double eval() throws Exception {
		// The postfix form is computed once from input and reused. Variable changes take effect on
		// the next eval without reparsing.
		if (postfix == null) postfix = convertToPostfix();
		return eval(postfix);
	}
	
	/**
	 * Evaluate the expression using the variables and constants
	 * @param output
	 * @return the result
	 * @throws Exception
	 */
	public double eval(List<String> output) throws Exception {
		
		String token;
		Stack<Double> stack = new Stack<Double>();
		double a, b;
		
		for(Iterator<String> item = output.iterator(); item.hasNext(); ){
			
			token = item.next();
			if (!operators.containsKey(token) && !functions.contains(token)){
				// "pi" is matched in any case and takes priority over a variable or constant of
				// the same name. Variables in turn take priority over constants.
				if (token.equalsIgnoreCase("pi")) {
					stack.push(Math.PI);
				} else if (vars.containsKey(token)) {
					stack.push(vars.get(token));
				} else if (con.containsKey(token)){
					stack.push(con.get(token));
				} else {
					// A token that is neither pi, a variable nor a constant must parse as a
					// double, otherwise NumberFormatException is thrown.
					stack.push(new Double(token));
				}
			} else if (token.equals("+")){
				// The right operand is on top of the stack, so it is popped first. For 8 2 / this
				// gives a=8, b=2 and the result 4.
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(a+b);
			} else if (token.equals("-")){
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(a-b);
			} else if (token.equals("*")){
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(a*b);
			} else if (token.equals("/")){
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(a/b);
			} else if (token.equals("^")) {
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(Math.pow(a, b));
			} else if (token.equals("!")) {
				a = stack.pop().doubleValue();
				stack.push(-a);
			} else if (token.equals("cos")){
				a = stack.pop().doubleValue();
				stack.push(Math.cos(a));
			} else if (token.equals("sin")){
				a = stack.pop().doubleValue();
				stack.push(Math.sin(a));
			} else if (token.equals("log")){
				a = stack.pop().doubleValue();
				stack.push(Math.log(a));
			} else if (token.equals("tan")) {
				a = stack.pop().doubleValue();
				stack.push(Math.tan(a));
			} else if (token.equals("sqrt")){
				a = stack.pop().doubleValue();
				stack.push(Math.sqrt(a));
			} else if (token.equals("floor")){
				a = stack.pop().doubleValue();
				stack.push(Math.floor(a));
			} else if (token.equals("ceil")) {
				a = stack.pop().doubleValue();
				stack.push(Math.ceil(a));
			} else if (token.equals("round")){
				a = stack.pop().doubleValue();
				stack.push((double)Math.round(a));
			} else if (token.equals("exp")) {
				a = stack.pop().doubleValue();
				stack.push(Math.exp(a));
			} else if (token.equals("rand")) {
				// rand takes no operand. Its parentheses contribute nothing to the stack.
				stack.push(Math.random());
			} else if (token.equals("atan")) {
				a = stack.pop().doubleValue();
				stack.push(Math.atan(a));
			} else if (token.equals("abs")) {
				a = stack.pop().doubleValue();
				stack.push(Math.abs(a));
			} else if (token.equals("acos")) {
				a = stack.pop().doubleValue();
				stack.push(Math.acos(a));
			} else if (token.equals("max")) {
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(Math.max(a, b));
			} else if (token.equals("min")) {
				b = stack.pop().doubleValue();
				a = stack.pop().doubleValue();
				stack.push(Math.min(a, b));
			}
		}
		
		// The result is the top of the stack. An empty expression makes this pop throw
		// EmptyStackException.
		return stack.pop().doubleValue();
	}
	
	

}
