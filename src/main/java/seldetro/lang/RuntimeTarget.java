package seldetro.lang;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.Group;
import javax.media.j3d.Node;

import seldetro.shapes.PrimitiveGroup;

public class RuntimeTarget implements AttributedObject {

	/**
	 * The host scope for this target. A scope can be a method or grammar. A null
	 * indicates that this is the top level scope.
	 */
	RuntimeTarget parent = null;

	/**
	 * Provides lookup to variables in the current scope.
	 */
	HashMap<String, Variable> vars = new HashMap<String, Variable>();

	/**
	 * Attributes of the object represented by this runtime target.
	 */
	AttributesEnvironment attr = new AttributesEnvironment();

	/* ===========================================================
	 * SCOPE MANAGEMENT.
	 * ===========================================================
	 */

	/**
	 * Scope lookup for a method. If this scope is a method with the given name it
	 * is returned; otherwise the containing scopes are searched for a method with
	 * that name.
	 * 
	 * @param name the name of the method.
	 * @return the matching method in scope, or null if there is none.
	 */
	Method getMethod(String name) {
		// A method with a different name does not stop the search; the parent scopes are searched
		// for the same name.
		if (this instanceof Method && ((Method) this).myName.equals(name))
			return (Method) this;
		// The top level scope has no enclosing method, so the result is null.
		if (parent == null)
			return null;
		return parent.getMethod(name);
	}

	/**
	 * Returns this scope if it is a method, otherwise the nearest enclosing method, or null at the
	 * top level.
	 */
	Method getMethod() {
		if (this instanceof Method)
			return (Method) this;
		if (parent == null)
			return null;
		return parent.getMethod();
	}

	/**
	 * Scope lookup for the nearest grammar.
	 * <p>
	 * If a scope does not have a nearest grammar, then the result is null.
	 * 
	 * @return the nearest grammar in scope, which may be the current scope.
	 */
	Grammar getGrammar() {
		// Callers that dereference the result, such as the boolean error path in StatementAssign,
		// fail when no grammar encloses the scope.
		if (this instanceof Grammar)
			return (Grammar) this;
		if (parent == null)
			return null;
		return parent.getGrammar();
	}

	/**
	 * Scope lookup to determine the type of the given variable.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return the type of the variable as a String, or null if it is not found.
	 */
	String getType(Variable v) throws PSMRuntimeError {
		// resolve returns null only when the variable is not found locally and its subType is not
		// REFERENCE, so that is the only case reported here as an unknown type.
		Variable vi = resolve(v);
		if (vi == null)
			return null;
		return vi.getTypeAsString();
	}

	/**
	 * Evaluates the index expressions of the given array variable.
	 * <p>
	 * There is no type checking here; the method does not check that the variable
	 * is an array. Each index is evaluated with doubleValue(this) and truncated to
	 * an integer.
	 * 
	 * @param v the variable whose index expressions are evaluated.
	 * @return an array of zero or more integer indices.
	 */
	private int[] getIndices(Variable v) throws PSMRuntimeError {
		// An empty index list gives a zero length array, not null.
		int[] result = new int[v.numExpn()];
		for (int i = 0; i < result.length; i++)
			result[i] = (int) v.expn(i).doubleValue(this);
		return result;
	}

	/**
	 * Scope lookup to determine if the given variable is defined as a String.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return true if the variable is a String; false otherwise.
	 */
	boolean isString(Variable v) throws PSMRuntimeError {
		// vi is null when the name is missing locally and the subType is not REFERENCE, and the
		// call below then fails.
		Variable vi = resolve(v); // may throw PSM Runtime Exception
		return vi.isString();
	}

	/**
	 * Scope lookup to determine if the given variable is defined as a symbol
	 * (Terminal or NonTerminal).
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return true if the variable is a symbol; false otherwise.
	 */
	boolean isSymbol(Variable v) throws PSMRuntimeError {
		Variable vi = resolve(v); // may throw PSM Runtime Exception
		return vi.isSymbol();
	}

	/**
	 * Scope lookup to determine if the given variable is defined as a Terminal
	 * symbol.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return true if the variable is a Terminal; false otherwise.
	 */
	boolean isTerminal(Variable v) throws PSMRuntimeError {
		Variable vi = resolve(v); // may throw PSM Runtime Exception
		// Resolves the variable a second time.
		if (isSymbol(v)) {
			return vi.subType == Variable.SHAPE_TERMINAL || vi.subType == Variable.SHAPE_TERMINAL_ARRAY;
		}
		return false;
	}

	/**
	 * Scope lookup to determine if the given variable is defined as an array type.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return true if the variable is an array; false otherwise.
	 */
	boolean isArray(Variable v) throws PSMRuntimeError {
		Variable vi = resolve(v); // may throw PSM Runtime Exception
		return vi.isArray();
	}

	/**
	 * Scope lookup to determine the signature of a variable which may be an array.
	 * An array may be a simple list of values or a matrix with multiple dimensions.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return a String that represents the actual signature of the variable.
	 */
	String getSignature(Variable v) throws PSMRuntimeError {
		Variable vi = resolve(v); // may throw PSM Runtime Exception
		if (vi.isArray()) {
			// Only the number of index expressions is passed, so for a two-dimensional variable,
			// v[1] gives a different signature than v[1][2].
			int[] ii = getIndices(v);
			return vi.getSignature(ii.length);
		}
		return vi.getSignature();
	}

	/**
	 * Scope lookup to obtain the value of a scope variable. For an array variable
	 * the element selected by the variable's index expressions is returned.
	 * 
	 * @param v the variable to find in the current scope or containing scopes.
	 * @return a value object associated with the variable.
	 */
	Object getVariable(Variable v) throws PSMRuntimeError {
		Variable vi = resolve(v);
		if (!vi.isArray())
			return vi.value;
		int[] ii = getIndices(v);
		return vi.getValue(ii);
	}

	void setVariable(Variable v, Object value) throws PSMRuntimeError {
		Variable vi = resolve(v);
		// Non-array variables take the value directly, and any index expressions on v are not
		// evaluated.
		if (!vi.isArray()) {
			vi.setValue(value);
			return;
		}
		int[] ii = getIndices(v);
		vi.setValue(value, ii);
	}

	/**
	 * Lookup a symbol in the scene graph and return a list of matching symbols
	 * (NonTerminals). The name is a slash separated path; a leading slash starts the
	 * search at the root group, otherwise at the group of the current method.
	 * 
	 * @param v the symbol whose name is searched for.
	 * @return a list of symbols (NonTerminal class) that match the given name.
	 */
	ArrayList<VariableSymbol> resolveSymbol(VariableSymbol v) {
		ArrayList<VariableSymbol> symbolList = new ArrayList<VariableSymbol>();
		// Needs an enclosing method even for absolute paths, because getMethod() is dereferenced
		// before the slash is checked.
		Group initialNode = getMethod().myPrimitive;
		String searchString = v.getName();
		if (v.getName().startsWith("/")) {
			// Start at the root group level
			initialNode = getRoot();
			// Only one leading slash is stripped, so "//a" yields an empty first criterion that
			// matches only an empty name.
			searchString = searchString.substring(1);
		}

		// Convert into node path criteria (cannot start with slash)
		String[] searchCriteria = searchString.split("/");
		// split drops trailing empty strings, so "a/b/" searches the same as "a/b".
		findSymbols(searchCriteria, 0, initialNode, symbolList);

		return symbolList;
	}

	/**
	 * Returns the group of the method found by looking up "main()".
	 * 
	 * @return the root node of the permament scene graph.
	 */
	Group getRoot() {
		// The containing scopes are searched for the method with this exact name.
		Method mainMethod = getMethod("main()");
		return mainMethod.myPrimitive;
	}

	/**
	 * Recursive method traverses the children of the supplied Group node,
	 * searching for those that match the supplied path criteria. Every matching
	 * node is added to the list. Names are compared case-sensitively.
	 * 
	 * @param searchCriteria an array of one or more symbol name criteria to match
	 *                       in the path.
	 * @param criteriaIndex  the index of the seach criteria currently being used to
	 *                       find node values in the scene graph.
	 * @param currentGroup   the current Group being examined by the node matching
	 *                       algorithm.
	 * @param symbolList     a list of NonTerminal symbol values that match the
	 *                       search criteria.
	 */
	void findSymbols(String[] searchCriteria, int criteriaIndex, Group currentGroup, ArrayList symbolList) {
		// Depth-first over the whole subtree; the same node can be reached through different
		// matching paths, so the list may hold duplicates.
		Enumeration<Node> childEnum = currentGroup.getAllChildren();
		while (childEnum.hasMoreElements()) {
			Node childGroup = childEnum.nextElement();
			// Non-group leaf nodes are skipped entirely.
			if (childGroup instanceof Group) {
				if (childGroup instanceof PrimitiveGroup) {
					PrimitiveGroup prim = (PrimitiveGroup) childGroup;

					// Match against the current criteria, if not a match must traverse
					// deeper into the scene graph node tree.
					if (((PrimitiveGroup) childGroup).getName().equals(searchCriteria[criteriaIndex])) {

						// Expand the criteria index and use the new search criteria.
						if (criteriaIndex == searchCriteria.length - 1) {

							// This is the final match.
							// Create new NonTerminal to wrap the node.
							NonTerminal ntVal = new NonTerminal(searchCriteria[criteriaIndex]);
							// The wrapper refers to the existing scene graph node and does not
							// copy it.
							ntVal.primitiveGroup = (PrimitiveGroup) childGroup;
							// A final match is not searched further, so nested nodes of the same
							// name below it are not returned.
							symbolList.add(ntVal);
						} else {

							// We need to traverse deeper to continue matching.
							findSymbols(searchCriteria, criteriaIndex + 1, (Group) childGroup, symbolList);
						}
					} else {

						// Search the children with the same criteria.
						findSymbols(searchCriteria, criteriaIndex, (Group) childGroup, symbolList);
					}
				} else {

					// Not a Primitive Group - search its children with the same criteria.
					findSymbols(searchCriteria, criteriaIndex, (Group) childGroup, symbolList);
				}
			}
		}
	}

	/* ===========================================================
	 * VARIABLE MANAGEMENT.
	 * ===========================================================
	 */

	/**
	 * Scope lookup to find the given variable. The variable is looked up in this
	 * scope first. Only when it is not found and its subType is 5 is the lookup
	 * continued in the containing scopes; in the top level scope this throws an
	 * error for an undefined variable.
	 * 
	 * @param v the variable to look up.
	 * @return the variable found in scope, or null.
	 */
	Variable resolve(Variable v) throws PSMRuntimeError {
		// Variables are keyed by name alone, so an index expression on v does not affect the
		// lookup.
		Variable vi = vars.get(v.name);
		// Only REFERENCE variables search outward; a declaration with any other subType is looked
		// up in this scope alone and may come back null.
		if (vi == null && v.subType == Variable.REFERENCE) {
			if (parent != null)
				vi = parent.resolve(v);
			else if (vi == null)
				throw new PSMRuntimeError("Undefined variable '" + v.name + "'.");
		}
		return vi;
	}

	/**
	 * Declare (or redefine) the specified variable in this scope.
	 * 
	 * @param v the variable to make the assignment.
	 */
	void addVariable(Variable v) {
		// A later declaration with the same name replaces the earlier one in this scope.
		vars.put(v.name, v);
	}

	/**
	 * Removes every variable in the current scope whose name begins with the given
	 * prefix.
	 * 
	 * @param name the name prefix of the variables to remove.
	 */
	void removeVariable(String name) {
		// Copies the keys first so entries can be removed while iterating without a concurrent
		// modification error.
		String[] names = vars.keySet().toArray(new String[0]);
		for (String varName : names) {
			// This is a prefix match: removing "a" also removes "ab" and "a.width".
			if (varName.startsWith(name)) {
				vars.remove(varName);
			}
		}
	}

	/**
	 * Adds symbol parameters to the given variable. Each parameter is declared as a
	 * variable named after the variable followed by a period and the parameter
	 * name.
	 * 
	 * @param v      the variable the parameters belong to.
	 * @param params the calculated size and other parameters associated with this
	 *               variable and value.
	 */
	void addVarParams(Variable v, HashMap<String, Double> params) {
		// For a variable box with a parameter width, this declares box.width in this scope.
		String varName = v.name + ".";
		for (Map.Entry<String, Double> pair : params.entrySet()) {
			Variable sizeVal = new Variable(varName + pair.getKey());
			// Each parameter is declared as a Double value.
			sizeVal.type = Token.VARIABLE;
			sizeVal.subType = Variable.NUMBER;
			sizeVal.value = pair.getValue();
			addVariable(sizeVal);
		}
	}

	/**
	 * Removes symbol parameters associated with a NonTerminal's name.
	 */
	void removeVarParams(Variable v) {
		// Currently does nothing.
	}

	/* ===========================================================
	 * ATTRIBUTES MANAGEMENT.
	 * ===========================================================
	 */

	@Override
	public Attribute getAttribute(String name) throws PSMRuntimeError {
		return attr.getAttribute(name);
	}

	@Override
	public void setAttribute(String name, Attribute a) throws PSMRuntimeError {
		attr.setAttribute(name, a);
	}

	@Override
	public AttributedObject getAttributesParent() {
		return attr.getParent();
	}

	@Override
	public void setAttributesParent(AttributedObject a) {
		attr.setParent(a);
	}

	@Override
	public AttributesEnvironment getAttributesEnvironment() {
		return attr;
	}

	@Override
	public boolean hasAttributes() {
		// Counts only this object's own properties, not those reached through the attributes
		// parent.
		return (attr.properties.size() > 0);
	}
}
