/*
 * Tests the PSM grammar language end to end. Grammar.load parses a .psm file written into a
 * TemporaryFolder, run executes it with a PrintWriter collecting print output, and the
 * PrimitiveGroup tree under getRootPrimitive is searched by name to check the sizes and
 * translations rules produce. Other tests call parser parts directly: ExpressionParser through a
 * LexicalTokenizer, AttributesFileParser on an in-memory stream, and the line and message fields
 * of PSMSyntaxError and PSMRuntimeError. The write and run helpers use the same temporary root, so
 * files a script imports or loads are written beside it.
 */
package seldetro.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seldetro.shapes.PrimitiveGroup;

public class GrammarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are made first so paths such as psm/Roof.psm can be written; the writer is
     * closed before returning so the text is on disk when Grammar.load reads it.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Depth-first walk collecting every PrimitiveGroup with the given name in child order; groups
     * of any type are descended into, so matches nested under other nodes are found.
     */
    private static void find(Node n, String name, ArrayList<PrimitiveGroup> found) {
        if (n instanceof PrimitiveGroup && name.equals(((PrimitiveGroup) n).getName()))
            found.add((PrimitiveGroup) n);
        if (n instanceof Group)
            for (Enumeration e = ((Group) n).getAllChildren(); e.hasMoreElements();)
                find((Node) e.nextElement(), name, found);
    }

    /**
     * Fails unless exactly one group has the name, so a rule applied twice or not at all is caught
     * here.
     */
    private static PrimitiveGroup only(Grammar g, String name) {
        ArrayList<PrimitiveGroup> found = new ArrayList<PrimitiveGroup>();
        find(g.getRootPrimitive(), name, found);
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    @Test
    public void loadsAndRunsScriptBuildingShapesAtTheGivenSizes() throws Exception {
        // Roof.psm is placed in the same psm folder as Demo.psm, whose import of Roof the test
        // expects to resolve.
        write("psm/Roof.psm", "grammar Roof { method Roof(float p) { print(p); } }");
        File f = write("psm/Demo.psm",
                "package psm;\nimport Roof;\n"
              + "grammar Demo {\n"
              + "  float height = 3; String label = \"demo\";\n"
              + "  structure Wall { float width = 4; }\n"
              + "  method column(float r, float h) {\n"
              + "    rules { C : : I(\"Cylinder\", {r, h}) {Shaft}; Shaft : : {j3d.terminal}; }\n"
              + "  }\n"
              + "  method main() {\n"
              + "    attributes facade { window.width = 0.5; }\n"
              + "    print(label + \" \" + height + \" \" + @window.width);  // comment\n"
              + "    float total = 0;\n"
              + "    for (float i = 0; i < 3; i = i + 1) { total = total + i * 2; }\n"
              + "    if (total == 5) { print(\"no\"); } else if (myShape instanceof Shape3D.Box) { print(\"box \" + total); } else { print(\"no\"); }\n"
              + "    /* the building */\n"
              + "    rules {\n"
              + "      Lot : : I(\"Box\", {4, height, 2}) {Mass};\n"
              + "      Mass : : split(\"y\", {1, 2}) {Base, Top};\n"
              + "      Base : : appearance(\"color\", {1, 0, 0}) {j3d.terminal};\n"
              + "      Top : scope.sy > 1 : repeat(\"x\", {2}) {Bay};\n"
              + "      Bay : : T(0, 0.5, 0) S(0.5, 1, 0.5) R(0, 0.5, 0) I(\"Sphere\", {0.5}) {Ball};\n"
              + "      Ball : : {j3d.terminal};\n"
              + "    }\n"
              + "    rules { Site : : T(6, 0, 0) I(\"Box\", {1, 1, 1}) {Post}; Post : : {column(0.25, 1 + 1)}; }\n"
              + "  }\n"
              + "}\n");
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text, true);
        Grammar g = Grammar.load(f.getPath(), out);
        g.run(null, out);

        // label, height and the facade attribute window.width print as demo 3.0 0.5, numbers
        // showing as doubles.
        assertTrue(text.toString(), text.toString().contains("demo 3.0 0.5"));
        // The loop adds 0 + 2 + 4 = 6, so total == 5 is false and the else-if branch prints box
        // 6.0.
        assertTrue(text.toString(), text.toString().contains("box 6.0"));
        PrimitiveGroup mass = only(g, "Mass");
        // Mass takes the Lot box size: sx is 4 and sy is height, 3.
        assertEquals(4.0, mass.getShapeParams().get("sx"), 1e-9);
        assertEquals(3.0, mass.getShapeParams().get("sy"), 1e-9);
        PrimitiveGroup base = only(g, "Base"), top = only(g, "Top");
        // split on y with sizes {1, 2} of a 3-high scope running from −1.5: Base spans −1.5 to
        // −0.5, centred at −1; Top spans −0.5 to 1.5, centred at 0.5.
        assertEquals(1.0, base.getShapeParams().get("sy"), 1e-9);
        assertEquals(-1.0, base.getTranslation().y, 1e-9);
        assertEquals(2.0, top.getShapeParams().get("sy"), 1e-9);
        assertEquals(0.5, top.getTranslation().y, 1e-9);
        ArrayList<PrimitiveGroup> bays = new ArrayList<PrimitiveGroup>();
        find(g.getRootPrimitive(), "Bay", bays);
        assertEquals(2, bays.size());
        // Top is 4 wide and repeat uses 2-wide bays, so there are two, centred at −1 and 1.
        assertEquals(-1.0, bays.get(0).getTranslation().x, 1e-9);
        assertEquals(1.0, bays.get(1).getTranslation().x, 1e-9);
        // T(6, 0, 0) in the second rules block moves Post to x = 6.
        assertEquals(6.0, only(g, "Post").getTranslation().x, 1e-9);
        PrimitiveGroup shaft = only(g, "Shaft");
        // column(0.25, 1 + 1) evaluates its arguments before the call, so Shaft gets r 0.25 and h
        // 2.
        assertEquals(0.25, shaft.getShapeParams().get("r"), 1e-9);
        assertEquals(2.0, shaft.getShapeParams().get("h"), 1e-9);
    }

    @Test
    public void arrayElementsAreAssignedOneByOne() throws Exception {
        // m[i][j] = 10 * i + j fills 0, 1, 10 and 11, so the printed line shows each element kept
        // its own value.
        File f = write("Arr.psm", "grammar Arr {\n  method main() {\n    float[][] m = new float[2][2];\n"
              + "    for (float i = 0; i < 2; i = i + 1) { for (float j = 0; j < 2; j = j + 1) { m[i][j] = 10 * i + j; } }\n"
              + "    print(m[0][0] + \" \" + m[0][1] + \" \" + m[1][0] + \" \" + m[1][1]);\n  }\n}\n");
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text, true);
        Grammar.load(f.getPath(), out).run(null, out);
        assertTrue(text.toString(), text.toString().contains("0.0 1.0 10.0 11.0"));
    }

    @Test
    public void syntaxErrorReportsItsLineWithACaret() throws Exception {
        File f = write("Bad.psm", "grammar Bad {\n  method main() {\n    float x = 3 +* 2;\n  }\n}\n");
        StringWriter text = new StringWriter();
        try {
            Grammar.load(f.getPath(), new PrintWriter(text, true));
            fail();
        } catch (PSMSyntaxError e) {
            assertEquals(3, e.lineno);
        }
        assertTrue(text.toString(), text.toString().contains("3:     float x = 3 +* 2;\n                    ^"));

        f = write("Lex.psm", "grammar Lex {\n  method main() { print(\"open); }\n}\n");
        try {
            Grammar.load(f.getPath(), new PrintWriter(new StringWriter(), true));
            fail();
        } catch (PSMSyntaxError e) {
            assertTrue(e.getMsg(), e.getMsg().contains("Unterminated string"));
            assertEquals(2, e.lineno);
        }
    }

    @Test
    public void runtimeErrorNamesTheStatement() throws Exception {
        // y is never declared, so the script loads and fails only when run; the message must name
        // both the variable and the statement text.
        File f = write("Undef.psm", "grammar Undef {\n  method main() {\n    print(y + 1);\n  }\n}\n");
        Grammar g = Grammar.load(f.getPath(), new PrintWriter(new StringWriter(), true));
        try {
            g.run(null, new PrintWriter(new StringWriter(), true));
            fail();
        } catch (PSMRuntimeError e) {
            assertTrue(e.getMsg(), e.getMsg().contains("Undefined variable 'y'"));
            assertTrue(e.getMsg(), e.getMsg().contains("At line :print(y + 1);"));
        }
    }

    @Test
    public void attributesFileAppliesOnlyTheNamedBlock() throws Exception {
        // Only the floor block is applied: width evaluates 2 * 3 = 6, nested braces make an array,
        // and depth from the wall block is never set, so reading it throws PSMRuntimeError.
        String data = "attributes wall { depth = 1; }\n// floor\nattributes floor { width = 2 * 3; sizes = {1, {2, 3}}; }\n";
        NonTerminal nt = new NonTerminal("x");
        AttributesFileParser.setAttributesFromFile(nt, "floor",
                new ByteArrayInputStream(data.getBytes("UTF-8")), new PrintWriter(new StringWriter(), true));
        assertEquals(6.0, nt.getAttribute("width").doubleValue(), 1e-9);
        assertTrue(nt.getAttribute("sizes").isArray());
        try {
            nt.getAttribute("depth");
            fail();
        } catch (PSMRuntimeError e) {
        }
    }

    private static Object eval(String text) throws Exception {
        // The tokenizer starts empty and is reset with the text; the appended ' ;' lets the next
        // assertion check that parsing stopped at the end of the expression.
        LexicalTokenizer lt = new LexicalTokenizer(new char[0]);
        lt.reset(text + " ;");
        Expression e = ExpressionParser.singleExpression(lt);
        assertTrue(text, lt.nextToken().isSymbol(';'));
        return e.value(new RuntimeTarget());
    }

    @Test
    public void operatorsFollowPrecedenceAndOperandTypes() throws Exception {
        // * binds before + and parentheses override it: 1 + 2 * 3 = 7, (1 + 2) * 3 = 9.
        assertEquals(7.0, eval("1 + 2 * 3"));
        assertEquals(9.0, eval("(1 + 2) * 3"));
        assertEquals(3.0, eval("10 - 4 - 3"));
        // − and the /, % group are evaluated left to right: 10 − 4 − 3 = 3 and 18 / 3 / 2 % 2 = 3
        // % 2 = 1.
        assertEquals(1.0, eval("18 / 3 / 2 % 2"));
        assertEquals(-6.0, eval("-2 * 3"));
        assertEquals(2.0, eval("!0 + 1"));
        // && binds tighter than ||, giving 1 || (0 && 0) = 1; comparisons yield 1.0 or 0.0, so (2
        // == 2) && ((2 < 3) != 0) is 1.
        assertEquals(1.0, eval("1 || 0 && 0"));
        assertEquals(1.0, eval("1 + 1 == 2 && 2 < 3 != 0"));
        assertEquals(0.0, eval("3 >= 4"));
        // Addition runs left to right, so 1 + 2 becomes 3.0 before it meets the string.
        assertEquals("3.0a", eval("1 + 2 + \"a\""));
        assertEquals(1.0, eval("\"abc\" < \"abd\""));
        assertEquals(8.0, eval("max(2, pow(2, 3))"));
        assertEquals(0.5, eval(".5"));
        try {
            // A string times a number and an unknown function name must both raise PSMSyntaxError.
            eval("\"a\" * 2");
            fail();
        } catch (PSMSyntaxError e) {
        }
        try {
            eval("nosuch(1)");
            fail();
        } catch (PSMSyntaxError e) {
        }
    }

    /**
     * Loads and runs a script in one step, sending load and print output to the same writer, and
     * returns the grammar so its primitive tree can be inspected.
     */
    private Grammar run(String path, String text, StringWriter printed) throws Exception {
        PrintWriter out = new PrintWriter(printed, true);
        Grammar g = Grammar.load(write(path, text).getPath(), out);
        g.run(null, out);
        return g;
    }

    @Test
    public void attributeLengthGivesTheArraySize() throws Exception {
        StringWriter text = new StringWriter();
        // @sizes.length() must report the three elements of the attribute array.
        run("Len.psm", "grammar Len {\n  method main() {\n    attributes a { sizes = {1, 2, 3}; }\n"
              + "    print(\"length \" + @sizes.length());\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("length 3"));
    }

    @Test
    public void packageOutsideItsFolderStillLoads() throws Exception {
        StringWriter text = new StringWriter();
        // The file declares package psm but sits at the folder root, not in a psm folder, and must
        // still load and run.
        run("Pkg.psm", "package psm;\ngrammar Pkg {\n  method main() {\n    print(\"loaded\");\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("loaded"));
    }

    @Test
    public void absolutePathInACalledMethodSearchesFromTheRoot() throws Exception {
        StringWriter text = new StringWriter();
        // instances("/Lot") is called inside f(), reached from the second rule tree; the leading
        // slash starts the search at the root, so the Lot of the first block is found.
        run("Abs.psm", "grammar Abs {\n"
              + "  method f() {\n    Shape[] s = instances(\"/Lot\");\n    print(\"found \" + s.length());\n  }\n"
              + "  method main() {\n    rules { Lot : : I(\"Box\", {1, 1, 1}) {L}; L : : {j3d.terminal}; }\n"
              + "    rules { Site : : T(3, 0, 0) I(\"Box\", {1, 1, 1}) {Go}; Go : : {f()}; }\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("found 1"));
    }

    @Test
    public void ruleTransformIsAppliedOnceForTwoTerminals() throws Exception {
        write("m.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        // One rule yields two terminals; Lot must carry T(1, 0, 0) once, so its x is 1, not 2.
        Grammar g = run("Two.psm", "grammar Two {\n  method main() {\n"
              + "    rules { Lot : : T(1, 0, 0) {j3d.terminal, j3d.loadmodel(\"obj\", \"m.obj\")}; }\n  }\n}\n",
                new StringWriter());
        assertEquals(1.0, only(g, "Lot").getTranslation().x, 1e-9);
    }

    @Test
    public void emptyRulesBlockRunsNothing() throws Exception {
        StringWriter text = new StringWriter();
        // An empty rules block must not stop the statements after it from running.
        run("Empty.psm", "grammar Empty {\n  method main() {\n    rules { }\n    print(\"after\");\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("after"));
    }

    @Test
    public void volumeOfAShapeVariable() throws Exception {
        StringWriter text = new StringWriter();
        // The box {1, 2, 3} has volume 1 × 2 × 3 = 6.
        run("Vol.psm", "grammar Vol {\n  method main() {\n"
              + "    rules { Lot : : I(\"Box\", {1, 2, 3}) {L}; L : : {j3d.terminal}; }\n"
              + "    Shape[] s = instances(\"/L\");\n    Shape a = s[0];\n"
              + "    print(\"volume \" + a.volume());\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("volume 6.0"));
    }

    @Test
    public void recursiveSymbolLooksUpAttributesThroughItsOwnParents() throws Exception {
        write("x.att", "attributes x { w = 2; }\n");
        StringWriter text = new StringWriter();
        // Lot on the 4-wide box applies useAttributes and passes through Y to a 1-wide Lot, where
        // scope.sx > 1 fails and show() runs; w from x.att and size from main must both be found
        // through that Lot's parents.
        run("Rec.psm", "grammar Rec {\n  method show() { print(\"w \" + @w + \" size \" + @size); }\n"
              + "  method main() {\n    attributes a { size = 7; }\n    rules {\n"
              + "      Site : : I(\"Box\", {4, 1, 1}) {Lot};\n"
              + "      Lot : scope.sx > 1 : useAttributes(\"x.att\", \"x\") {Y};\n"
              + "      Lot : : {show()};\n      Y : : I(\"Box\", {1, 1, 1}) {Lot};\n    }\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("w 2.0 size 7.0"));
    }

    @Test
    public void shapeInstantiatedForATerminalIsKept() throws Exception {
        StringWriter text = new StringWriter();
        // A shape made for a symbol named j3d.terminal must still be found by instances and keep
        // its T(2, 0, 0).
        Grammar g = run("Term.psm", "grammar Term {\n  method main() {\n"
              + "    rules { Lot : : T(2, 0, 0) I(\"Box\", {1, 2, 3}) {j3d.terminal}; }\n"
              + "    Shape[] s = instances(\"/j3d.terminal\");\n    Shape a = s[0];\n"
              + "    print(\"volume \" + a.volume());\n  }\n}\n", text);
        assertTrue(text.toString(), text.toString().contains("volume 6.0"));
        assertEquals(2.0, only(g, "j3d.terminal").getTranslation().x, 1e-9);
    }

    @Test
    public void clonesOfARecursiveRuleShareTheirParent() throws Exception {
        // clone(2) gives two Half children of one Lot; each Half recurses to a 1-wide Lot, which
        // fails scope.sx > 1 and ends in a terminal.
        Grammar g = run("Clo.psm", "grammar Clo {\n  method main() {\n    rules {\n"
              + "      Site : : I(\"Box\", {4, 1, 1}) {Lot};\n"
              + "      Lot : scope.sx > 1 : clone(2) {Half, Half};\n      Lot : : {j3d.terminal};\n"
              + "      Half : : T(1, 0, 0) I(\"Box\", {1, 1, 1}) {Lot};\n    }\n  }\n}\n", new StringWriter());
        ArrayList<PrimitiveGroup> halves = new ArrayList<PrimitiveGroup>();
        find(g.getRootPrimitive(), "Half", halves);
        assertEquals(2, halves.size());
        // Both halves must hang off the same parent object, not a copy each.
        assertSame(halves.get(0).getParent(), halves.get(1).getParent());
    }

    /** Geometric intersection of terminal shapes that lie apart leaves the left terminal empty. */
    @Test
    public void intersectionOfTerminalsThatLieApartIsEmpty() throws Exception {
        // The 1-wide boxes are 5 apart on x and do not overlap, so intersecting them leaves Ta
        // with no children.
        Grammar g = run("Apart.psm", "grammar Apart {\n  method main() {\n"
              + "    rules { A : : I(\"Box\", {1, 1, 1}) {Ta}; Ta : : {j3d.terminal}; }\n"
              + "    rules { B : : T(5, 0, 0) I(\"Box\", {1, 1, 1}) {Tb}; Tb : : {j3d.terminal}; }\n"
              + "    Shape[] a = terminals(\"/A\");\n    Shape[] b = terminals(\"/B\");\n"
              + "    Shape c = a[0].geometricBoolean(b[0], \"&&\", \"show\");\n  }\n}\n", new StringWriter());
        assertEquals(0, only(g, "Ta").numChildren());
    }

    /** A structure array declared with braces keeps its elements. */
    @Test
    public void structureArrayInitializerKeepsItsElements() throws Exception {
        // A structure array initialised with braces must hold the declared structures themselves.
        Grammar g = run("Walls.psm", "grammar Walls {\n  structure Wall { float width = 4; }\n"
              + "  structure House { structure[] walls = {Wall, Wall}; }\n  method main() { }\n}\n",
                new StringWriter());
        // Structures live in the grammar's vars as ExecutionBlock values; the second element must
        // be the same Wall block object, as assertSame checks.
        Variable walls = ((ExecutionBlock) g.vars.get("House").value).vars.get("walls");
        assertEquals(2, walls.arrayValues.size());
        assertSame(g.vars.get("Wall").value, walls.arrayValues.get(1));
    }
}
