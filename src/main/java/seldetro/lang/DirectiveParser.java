package seldetro.lang;

/**
 * Reads an import or package directive; any other token is pushed back.
 */
class DirectiveParser {

    static Directive directive(LexicalTokenizer lt) throws PSMSyntaxError {
        Token t = lt.nextToken();
        // Returns null when there is no directive; the token is given back for the caller to read.
        if (t.typeNum() != Token.DIRECTIVE) {
            lt.unGetToken();
            return null;
        }
        if ((int) t.numValue() == Directive.IMPORT)
            return new DirectiveImport(lt);
        return new DirectivePackage(lt);
    }
}
