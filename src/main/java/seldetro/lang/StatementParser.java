/*
 * Reads one statement. It marks the position, reads the first token, and chooses the Statement
 * class from it. Keyword statements are built with the keyword already consumed. For a name, and
 * for "structure" followed by a name, one more token is peeked and the tokenizer is reset to the
 * mark before the statement is built. Each statement gets the trimmed source text of its first
 * line.
 */
package seldetro.lang;

/**
 * Reads one statement, choosing the Statement class by the statement's first token (and, for a
 * name, by the token after it).
 */
class StatementParser {

    static Statement statement(LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {
        // The mark lets the name branch rewind to before the name.
        lt.mark();
        Token t = lt.nextToken();
        // The line is taken before any constructor reads further, so addText gets the statement's
        // first line.
        int line = lt.lineno;
        Statement s = null;

        if (t.typeNum() == Token.ERROR)
            throw new PSMSyntaxError(lt, t.stringValue());
        // A lone ';' is an empty statement and returns null, so callers must allow for null.
        if (t.isSymbol(';'))
            return null;

        if (t.typeNum() == Token.KEYWORD) {
            int key = (int) t.numValue();
            switch (key) {
                case Statement.PRINT:
                    s = new StatementPrint(lt);
                    break;
                case Statement.FLOAT:
                case Statement.STRING:
                case Statement.SHAPE:
                    // The keyword is passed on as the declared type.
                    s = new StatementAssign(lt, key);
                    break;
                case Statement.METHOD:
                    s = new StatementMethod(lt, parent, true);
                    break;
                case Statement.RULES:
                    s = new StatementRuleBlock(lt);
                    break;
                case Statement.IF:
                    s = new StatementIf(lt, parent);
                    break;
                case Statement.FOR:
                    s = new StatementFor(lt, parent);
                    break;
                case Statement.ATTRIBUTES:
                    s = new StatementAttributesBlock(lt);
                    break;
                case Statement.STRUCTURE:
                    // "structure Name { ... }" is a block, anything else a declaration
                    lt.mark();
                    Token name = lt.nextToken();
                    Token next = lt.nextToken();
                    lt.resetToMark();
                    if (name.typeNum() == Token.VARIABLE && next.isSymbol('{'))
                        s = new StatementStructureBlock(lt, parent);
                    else
                        s = new StatementAssign(lt, key);
                    break;
                default:
                    throw new PSMSyntaxError(lt, "Statement cannot begin with keyword " + Statement.keywords[key] + ".");
            }
        } else if (t.typeNum() == Token.VARIABLE) {
            // name( ... ) is a call, anything else an assignment
            Token next = lt.nextToken();
            // Rewinds to before the name, so the chosen constructor reads the name itself.
            lt.resetToMark();
            if (next.isSymbol('('))
                s = new StatementMethod(lt);
            else
                s = new StatementAssign(lt);
        } else {
            throw new PSMSyntaxError(lt, "Unrecognized statement.");
        }
        // Only the statement's first line is attached, even when the statement spans several
        // lines.
        s.addText(lt.lineText(line).trim());
        return s;
    }
}
