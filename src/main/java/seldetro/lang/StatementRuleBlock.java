/*
 * Parses a RULES block, with an optional source variable in parentheses, and runs it as a shape
 * grammar starting from its first rule. On each run the rules are relinked: one shared NonTerminal
 * is built per predecessor name, and successor symbols are swapped for those NonTerminals or for
 * new Terminal objects. The axiom's predecessor then receives a PrimitiveGroup to grow from: a
 * clone of the current method's group, or a box sized to each shape the source variable holds.
 * That group is attached under the method's group and the predecessor is executed. Every return
 * from doit gives null.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import seldetro.shapes.BoxGroup;
import seldetro.shapes.PrimitiveGroup;
import seldetro.shapes.UniqueShapeGroup;

import utils.Java3DGeometryUtils;

class StatementRuleBlock extends Statement {

	/**
	 * Rules in source order; the first one parsed is flagged as the axiom.
	 */
	ArrayList<StatementRule> rules = new ArrayList<StatementRule>();
	/**
	 * Rebuilt by compileAndLink on each doit and keyed by exact symbol name.
	 */
	Map<String, NonTerminal> nonTerminalMap = null;
	Map<String, Terminal> terminalMap = null;
	/**
	 * Set only for the RULES(<var>) form and resolved through the runtime on each run.
	 */
	Variable sourceSymbol = null;

	StatementRuleBlock(LexicalTokenizer lt) throws PSMSyntaxError {
		super(7);
		parse(this, lt);
	}

	Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
		// The symbols are relinked on every run. An empty block has no axiom and runs nothing.
		StatementRule axiomRule = findAxiomProductionRule(rules);
		if (axiomRule == null)
			return null;

		//TODO add support for non-axiom objects to be read from other object

		Method method = pgm.getMethod();
		// With a source variable the axiom grows from boxes matching that variable's shapes;
		// without one it grows from a clone of the method's own group.
		if(sourceSymbol != null) {
			Variable v = pgm.resolve(sourceSymbol);
			if (v == null)
				throw new PSMRuntimeError(this, "Variable having name '" + sourceSymbol.getName() + "' not found");
			
			// Other subtypes do nothing. A null single value ends the block without running anything.
			if(v.subType == Variable.SHAPE_NONTERMINAL) {
				Object symObj = v.value; 
				if(v.value == null)
					return null;
			
				BoundingBox b = null;
				Transform3D objPose = new Transform3D();
						
				NonTerminal nt = (NonTerminal) symObj;
				// Only the held shape's bounding box is used; its dimensions size the replacement
				// BoxGroup.
				b = (BoundingBox) nt.getPrimitive().getPrimitive().getBounds();
				double[] dims = Java3DGeometryUtils.getBoundingBoxDims(b);
	
				PrimitiveGroup methodGroup = pgm.getMethod().myPrimitive;
				
				// A UniqueShapeGroup source places the box only by translating it to the bounds
				// center, with no world transform involved.
				if(nt.getPrimitive() instanceof UniqueShapeGroup) {
				Vector3d center = Java3DGeometryUtils.getBoundingBoxCenter(b);
			
					objPose.setTranslation(center);		
					
					axiomRule.predecessor.primitiveGroup = new BoxGroup(dims[0], dims[1], dims[2], v.getName());
					axiomRule.predecessor.primitiveGroup.setTransform(objPose);
				} else {
					//Place the box relative to the method group using the symbol's world transform
				
					Transform3D t3d = new Transform3D();	
					// The inverse of the method group's local-to-world transform, times the
					// shape's local-to-world and its own transform, gives the shape's pose in the
					// method group's frame; that pose becomes the box's transform.
					methodGroup.getLocalToVworld(t3d);				
					t3d.invert();
					
					Transform3D symbolT3d = new Transform3D();	
					nt.getPrimitive().getLocalToVworld(symbolT3d);	
					
					Transform3D thisT3d = new Transform3D();
					nt.getPrimitive().getTransform(thisT3d);
					symbolT3d.mul(thisT3d);
					
					t3d.mul(symbolT3d);
					symbolT3d.mul(t3d);
					axiomRule.predecessor.primitiveGroup = new BoxGroup(dims[0], dims[1], dims[2], v.getName());
					axiomRule.predecessor.primitiveGroup.setTransform(t3d);
				}
	
				// Renamed after the axiom's predecessor, replacing the source variable's name
				// given to the BoxGroup.
				axiomRule.predecessor.primitiveGroup.setName(axiomRule.predecessor.getName());
	
				pgm.getMethod().myPrimitive.addChild(axiomRule.predecessor.primitiveGroup);
				// The attributes parent here is the runtime itself, whereas expanded child symbols
				// in StatementRule take the predecessor as parent.
				axiomRule.predecessor.setAttributesParent(pgm);
					
				axiomRule.predecessor.execute(pgm, in, out);
			} else if(v.subType == Variable.SHAPE_NONTERMINAL_ARRAY) {
				// Every element uses the world-transform placement, with no UniqueShapeGroup case.
				// The axiom runs once per box, and its predecessor's primitiveGroup is overwritten
				// each time, so after the loop it refers to the last box.
				for(Object symObj : v.arrayValues) {
					//Choose to place them all in the same location for now where the method is at
						
					BoundingBox b = null;
					Transform3D objPose = new Transform3D();
							
					NonTerminal nt = (NonTerminal) symObj;
					b = (BoundingBox) nt.getPrimitive().getPrimitive().getBounds();
					double[] dims = Java3DGeometryUtils.getBoundingBoxDims(b);
		
					PrimitiveGroup methodGroup = pgm.getMethod().myPrimitive;
					
						Transform3D t3d = new Transform3D();	
						methodGroup.getLocalToVworld(t3d);				
						t3d.invert();
						
						Transform3D symbolT3d = new Transform3D();	
						nt.getPrimitive().getLocalToVworld(symbolT3d);	
						
						Transform3D thisT3d = new Transform3D();
						nt.getPrimitive().getTransform(thisT3d);
						symbolT3d.mul(thisT3d);
						
						t3d.mul(symbolT3d);
						symbolT3d.mul(t3d);
					
						axiomRule.predecessor.primitiveGroup = new BoxGroup(dims[0], dims[1], dims[2], v.getName());
						axiomRule.predecessor.primitiveGroup.setTransform(t3d);
						axiomRule.predecessor.primitiveGroup.setName(axiomRule.predecessor.getName());
					pgm.getMethod().myPrimitive.addChild(axiomRule.predecessor.primitiveGroup);
					axiomRule.predecessor.setAttributesParent(pgm);
					axiomRule.predecessor.execute(pgm, in, out);
					
				}
			}
		} else {
			// Without a source variable a parent method is required, since its group is cloned as
			// the starting shape.
			if (method == null)
				throw new PSMRuntimeError("Executing statements that have no parent method!");
			
			//Execute The Base axiom rule with the new Primitive group
			axiomRule.predecessor.primitiveGroup = pgm.getMethod().myPrimitive.clone();
			axiomRule.predecessor.primitiveGroup.setName(axiomRule.predecessor.getName());
			pgm.getMethod().myPrimitive.addChild(axiomRule.predecessor.primitiveGroup);
			axiomRule.predecessor.setAttributesParent(pgm);
			
			axiomRule.predecessor.execute(pgm, in, out);
		}
	
		return null;
	}

	
	/**
	 * Non-terminals must be computed first: computeNonTerminals swaps matching successor names for
	 * NonTerminals, and computeTerminals then skips those and wraps only the remaining terminal
	 * names.
	 */
	void compileAndLink(ArrayList<StatementRule> productionRules) {
		nonTerminalMap = computeNonTerminals(productionRules);
		terminalMap = computeTerminals(productionRules);
	}

	/**
	 * Relinks the block's own rules list, whatever list is passed in, then returns the first rule
	 * flagged isAxiom, or null if none is.
	 */
	StatementRule findAxiomProductionRule(ArrayList productionRules) {
		compileAndLink(rules);
		
		for (int ruleIdx = 0; ruleIdx < productionRules.size(); ruleIdx++) {
			StatementRule rule = (StatementRule) productionRules.get(ruleIdx);
			if (rule.isAxiom)
				return rule;
		}

		return null;
	}

	/**
	 * Replaces each successor symbol by name from the given maps, checking terminals before
	 * non-terminals; names in neither map are left as they are.
	 */
	void linkSymbols(ArrayList productions, Map<String, Terminal> terminalMap,
			Map<String, NonTerminal> nonTerminalMap) {
		StatementRule[] productionRuleArray = (StatementRule[]) (productions
				.toArray(new StatementRule[0]));
		for (int i = 0; i < productionRuleArray.length; i++) {
			ArrayList<VariableSymbol> symbolArray = productionRuleArray[i].symbolArray;
			for (int j = 0; j < symbolArray.size(); j++) {
				VariableSymbol querySymbol = symbolArray.get(j);
				if (terminalMap.containsKey(querySymbol.getName())) {
					Terminal t = terminalMap.get(querySymbol.getName());
					symbolArray.set(j, t);
				} else if (nonTerminalMap.containsKey(querySymbol.getName())) {
					NonTerminal nt = nonTerminalMap.get(querySymbol.getName());
					symbolArray.set(j, nt);
				}
			}
		}
	}

	/**
	 * Builds a new Terminal for each successor reporting isTerminal, carrying over its argument
	 * expressions. With duplicate names the map keeps the last one, though each symbol slot still
	 * gets its own Terminal. NonTerminals are skipped, and any other symbol is only reported on
	 * standard output.
	 */
	Map<String, Terminal> computeTerminals(ArrayList productions) {

		Map<String, Terminal> newTerminalMap = new HashMap<String, Terminal>();
		StatementRule[] productionRuleArray = (StatementRule[]) (productions
				.toArray(new StatementRule[0]));
		for (int i = 0; i < productionRuleArray.length; i++) {
			ArrayList<VariableSymbol> symbolArray = productionRuleArray[i].symbolArray;
			for (int j = 0; j < symbolArray.size(); j++) {
				VariableSymbol querySymbol = symbolArray.get(j);
				if (querySymbol instanceof NonTerminal)
					continue;
				else if (querySymbol.isTerminal()) {
					Terminal newTerminal = new Terminal(querySymbol.getName());
					if (querySymbol.expns != null)
						newTerminal.expns = querySymbol.expns;

					newTerminalMap.put(newTerminal.getName(), newTerminal);
					symbolArray.set(j, newTerminal);
				} else {
					System.out.println("ERROR! RuleBlock::computeTerminals() no rule found for Symbol "
							+ querySymbol);
				}
			}
		}

		return newTerminalMap;
	}

	/**
	 * Pass one builds one NonTerminal per distinct predecessor name and registers each rule with
	 * it, replacing the rule's predecessor with that shared object. Pass two swaps each successor
	 * whose name matches a predecessor. For A : : {B}; and B : : {terminal}; the B in A's list
	 * becomes the NonTerminal holding the B rule. A scripted NonTerminal whose name matches a
	 * predecessor is replaced too.
	 */
	Map<String, NonTerminal> computeNonTerminals(ArrayList<StatementRule> productions) {
		Map<String, NonTerminal> newNonTerminalMap = new HashMap<String, NonTerminal>();

		//First add all predecessor symbols for each rule
		for (StatementRule rule : productions) {
			VariableSymbol predecessor = rule.predecessor;
			NonTerminal ntPredecessor = newNonTerminalMap.get(predecessor.getName());
			if (ntPredecessor == null) {
				ntPredecessor = new NonTerminal(predecessor.getName());
				newNonTerminalMap.put(ntPredecessor.getName(), ntPredecessor);
			}
			ntPredecessor.addRule(rule);
			rule.predecessor = ntPredecessor;
		}
		
		//Next find all symbols that are defined as predecessors that should be re-written to NonTerminals in the symbol
		for(StatementRule rule : productions) {
			for(int symbolIdx = 0; symbolIdx < rule.symbolArray.size(); symbolIdx++) {
				VariableSymbol sym = rule.symbolArray.get(symbolIdx);
				NonTerminal nt = newNonTerminalMap.get(sym.getName());
				if(nt != null)
					rule.symbolArray.set(symbolIdx, nt);
			}
		}
		

		return newNonTerminalMap;
	}

	/**
	 * Matches names ignoring case and skips the rule being scanned, so a successor naming its own
	 * rule's predecessor is linked only to other rules of that name; each match adds that rule to
	 * the symbol's NonTerminal.
	 */
	Map<String, NonTerminal> computeNonTerminalsOld(ArrayList productions) {

		Map<String, NonTerminal> newNonTerminalMap = new HashMap<String, NonTerminal>();
		//Find the rules that have the string name symbols
		StatementRule[] productionRuleArray = (StatementRule[]) (productions
				.toArray(new StatementRule[0]));
		for (int i = 0; i < productionRuleArray.length; i++) {
			StatementRule queryRule = productionRuleArray[i];
			ArrayList<VariableSymbol> symbolArray = queryRule.symbolArray;
			for (int j = 0; j < symbolArray.size(); j++) {
				VariableSymbol querySymbol = symbolArray.get(j);
				for (int k = 0; k < productionRuleArray.length; k++) {
					StatementRule testRule = productionRuleArray[k];
					if (k != i) {
						VariableSymbol testSymbol = testRule.predecessor;
						if (testSymbol.getName().equalsIgnoreCase(querySymbol.getName())) {
							if (querySymbol instanceof NonTerminal)
								((NonTerminal) querySymbol).addRule(testRule);
							else {
								NonTerminal newQuerySymbol = new NonTerminal(querySymbol.getName());
								newNonTerminalMap.put(newQuerySymbol.getName(), newQuerySymbol);
								symbolArray.set(j, newQuerySymbol);
								querySymbol = newQuerySymbol;
								((NonTerminal) querySymbol).addRule(testRule);
							}
						}

					}
				}
			}
		}

		return newNonTerminalMap;
	}

	private static void parse(StatementRuleBlock s, LexicalTokenizer lt) throws PSMSyntaxError {
		s.line = lt.lineno;
		Token t = lt.nextToken();
		
		
		// The optional (<var>) part names the source variable; without it the first token must
		// already be '{'.
		if(t.isSymbol('(')) {
			t = lt.nextToken();
			
			if (t.type != Token.VARIABLE)
				throw new PSMSyntaxError(lt, "RULES (<var>) syntax error: argument is not a variable.");
			s.sourceSymbol = (Variable) t;
			// REFERENCE is set on the parsed source variable before it is resolved at run time.
			s.sourceSymbol.subType = Variable.REFERENCE;
			
			t = lt.nextToken();
			if (!t.isSymbol(')'))
				throw new PSMSyntaxError(lt, "RULES(<var>) statement syntax error: no closing ) .");
		
			t = lt.nextToken();
		}
		
		if (!t.isSymbol('{'))
			throw new PSMSyntaxError(lt, "RULES statement syntax error: missing '{'.");

		Statement ruleStatement = null;

		t = lt.nextToken();
		// Each rule is parsed from its predecessor token through its ';'; the loop ends at the
		// block's closing '}', and an empty block parses with no rules.
		while (!t.isSymbol('}')) {
			// Puts the peeked token back because StatementRule parsing reads the predecessor
			// itself.
			lt.unGetToken();
			ruleStatement = new StatementRule(lt);
			if (ruleStatement != null) {
				if (ruleStatement instanceof StatementRule) {
					// The first rule of the block is the axiom
					if (s.rules.isEmpty())
						((StatementRule) ruleStatement).isAxiom = true;
					s.rules.add((StatementRule) ruleStatement);
				}
			}

			t = lt.nextToken();
		}
	}
}
