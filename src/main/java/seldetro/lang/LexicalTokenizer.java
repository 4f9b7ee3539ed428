/*
 * Scans a character array by index and turns it into tokens, counting lines as it passes newlines.
 * Before scanning, nextToken records where the token starts, so unGetToken can rewind exactly one
 * token and showError can point at it. mark and resetToMark save and restore a separate position
 * for longer lookahead. The first character picks the scanner: names and keywords, numbers,
 * strings, punctuation symbols, @attributes, or operators. Bad input comes back as an ERROR token
 * rather than an exception.
 */
package seldetro.lang;

/**
 * Splits PSM source text into tokens. A token pushed back by unGetToken is scanned again by the
 * next call of nextToken, so identifiers always come back as fresh Variable objects.
 */
class LexicalTokenizer {

    private char[] buf;
    private int pos = 0;        // next character to scan
    private int curLine = 1;    // line of the character at pos
    /**
     * Start offset and line of the most recent token, which unGetToken and showError use.
     */
    private int tokStart = 0;   // start of the last token returned
    private int tokLine = 1;
    /**
     * Only one mark is kept, so a new mark() replaces the earlier one.
     */
    private int markPos = 0, markLine = 1;

    // Line of the last token returned.
    int lineno = 1;

    LexicalTokenizer(char[] data) {
        buf = data;
    }

    void reset(String text) {
        // All positions, including the mark, go back to the start so none of them points into the
        // old text.
        buf = text.toCharArray();
        pos = tokStart = markPos = 0;
        curLine = tokLine = markLine = lineno = 1;
    }

    int getLineNumber() {
        return lineno;
    }

    void unGetToken() {
        // Calling this twice has the same effect as calling it once, because tokStart does not
        // move.
        pos = tokStart;
        curLine = tokLine;
    }

    void mark() {
        markPos = pos;
        markLine = curLine;
    }

    void resetToMark() {
        pos = markPos;
        curLine = markLine;
    }

    boolean hasMoreTokens() {
        // Skipping blanks advances pos, so this consumes white space and comments but never a
        // token.
        skipBlanks();
        return pos < buf.length;
    }

    /**
     * Skips white space and comments; an unterminated block comment runs to the end of input.
     */
    private void skipBlanks() {
        while (pos < buf.length) {
            char c = buf[pos];
            // Newlines must be tested before the general white-space test, because '\n' is also
            // white space and would otherwise pass without being counted.
            if (c == '\n') {
                curLine++;
                pos++;
            } else if (Character.isWhitespace(c) || c == 0) {
                pos++;
            } else if (c == '/' && pos + 1 < buf.length && buf[pos + 1] == '/') {
                // Stops at the newline without consuming it, so the next pass of the loop counts
                // the line.
                while (pos < buf.length && buf[pos] != '\n')
                    pos++;
            } else if (c == '/' && pos + 1 < buf.length && buf[pos + 1] == '*') {
                pos += 2;
                while (pos < buf.length && !(buf[pos] == '*' && pos + 1 < buf.length && buf[pos + 1] == '/')) {
                    if (buf[pos] == '\n')
                        curLine++;
                    pos++;
                }
                pos = Math.min(pos + 2, buf.length);
            } else {
                return;
            }
        }
    }

    private char peek(int ahead) {
        // Past the end this returns 0, which no digit or letter test accepts.
        return (pos + ahead < buf.length) ? buf[pos + ahead] : 0;
    }

    Token nextToken() {
        skipBlanks();
        tokStart = pos;
        // The token's line is taken after blanks are skipped, so it is the line where the token
        // begins.
        tokLine = lineno = curLine;
        // End of input yields an ERROR token, so callers are expected to check hasMoreTokens
        // first.
        if (pos >= buf.length)
            return new Token(Token.ERROR, "Unexpected end of input.");

        char c = buf[pos];
        if (Character.isLetter(c) || c == '_')
            return word();
        // A leading dot starts a number only when a digit follows: ".5" is a number, while "." on
        // its own is a symbol.
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1))))
            return number();
        if (c == '"')
            return string();
        if ("(),.:;[]{}".indexOf(c) >= 0) {
            pos++;
            // The symbol character itself is stored as the token's int value.
            return new Token(Token.SYMBOL, (int) c);
        }
        if (c == '@') {
            // @name refers to an attribute
            pos++;
            // '@' must be followed by a letter or '_', so "@3" is an error.
            if (!(Character.isLetter(peek(0)) || peek(0) == '_'))
                return new Token(Token.ERROR, "Attribute name expected after '@'.");
            return new Token(Token.ATTRIBUTE, name());
        }
        return operator(c);
    }

    // Names may hold '.' and '_', e.g. wall.width or split_index.
    private String name() {
        int start = pos;
        // Dots are part of a name, so "wall.width" is a single token.
        while (pos < buf.length && (Character.isLetterOrDigit(buf[pos]) || buf[pos] == '_' || buf[pos] == '.'))
            pos++;
        return new String(buf, start, pos - start);
    }

    private Token word() {
        String name = name();
        // Matching starts at index 1 for Statement keywords and at index 0 for directives. The
        // matched index becomes the token's number, which StatementParser switches on.
        for (int i = 1; i < Statement.keywords.length; i++)
            if (Statement.keywords[i].equals(name))
                return new Token(Token.KEYWORD, name, i);
        for (int i = 0; i < Directive.keywords.length; i++)
            if (Directive.keywords[i].equals(name))
                return new Token(Token.DIRECTIVE, name, i);
        return new Variable(name);
    }

    private Token number() {
        int start = pos;
        // Trace of "2.5e-3": the digit "2" is read, then ".5" because a digit follows the dot,
        // then "e-3" because a digit follows the sign, giving 0.0025. "1e" stops after "1", and
        // 'e' starts a new name.
        while (Character.isDigit(peek(0)))
            pos++;
        if (peek(0) == '.' && Character.isDigit(peek(1))) {
            pos++;
            while (Character.isDigit(peek(0)))
                pos++;
        }
        if ((peek(0) == 'e' || peek(0) == 'E')
                && (Character.isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2)))))  {
            // Steps over 'e' plus either the sign or the first exponent digit; the loop then reads
            // the remaining digits.
            pos += 2;
            while (Character.isDigit(peek(0)))
                pos++;
        }
        return new Token(Token.CONSTANT, Double.parseDouble(new String(buf, start, pos - start)));
    }

    private Token string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < buf.length && buf[pos] != '"') {
            char c = buf[pos++];
            if (c == '\n')
                return new Token(Token.ERROR, "Unterminated string.");
            // Only \n and \t are translated; any other escaped character is taken as it is, so \"
            // puts a quote into the string without ending it.
            if (c == '\\' && pos < buf.length) {
                c = buf[pos++];
                if (c == 'n')
                    c = '\n';
                else if (c == 't')
                    c = '\t';
            }
            sb.append(c);
        }
        // Input ended before a closing quote.
        if (pos >= buf.length)
            return new Token(Token.ERROR, "Unterminated string.");
        pos++;
        return new Token(Token.STRING, sb.toString());
    }

    private Token operator(char c) {
        char n = peek(1);
        // Two-character operators are tried first, so "<=" is not read as "<" followed by "=". At
        // the end of input n is 0 and matches nothing.
        String two = "" + c + n;
        String[] ops2 = {"==", "!=", "<=", ">=", "&&", "||"};
        int[] codes2 = {Expression.EQ, Expression.NE, Expression.LE, Expression.GE, Expression.AND, Expression.OR};
        for (int i = 0; i < ops2.length; i++) {
            if (ops2[i].equals(two)) {
                pos += 2;
                return new Token(Token.OPERATOR, codes2[i]);
            }
        }
        // idx indexes codes1, which lists the operator codes in the same order as this string.
        int idx = "=<>+-*/%!".indexOf(c);
        if (idx < 0)
            return new Token(Token.ERROR, "Unrecognized character '" + c + "'.");
        int[] codes1 = {Expression.ASSIGN, Expression.LT, Expression.GT, Expression.ADD, Expression.SUB,
                        Expression.MUL, Expression.DIV, Expression.MOD, Expression.NOT};
        pos++;
        return new Token(Token.OPERATOR, codes1[idx]);
    }

    /**
     * Returns the source text of the given line, without its line break.
     */
    String lineText(int line) {
        int start = 0;
        for (int l = 1; l < line && start < buf.length; start++)
            if (buf[start] == '\n')
                l++;
        int end = start;
        // Also stops at '\r', so text with CRLF line breaks comes back without the '\r'.
        while (end < buf.length && buf[end] != '\n' && buf[end] != '\r')
            end++;
        return new String(buf, start, end - start);
    }

    /**
     * The line of the last token read, with a caret under the token's first character.
     */
    String showError() {
        String text = lineText(tokLine);
        int col = tokStart;
        while (col > 0 && buf[col - 1] != '\n')
            col--;
        StringBuilder caret = new StringBuilder();
        for (int i = col; i < tokStart; i++)
            caret.append(buf[i] == '\t' ? '\t' : ' ');
        String prefix = tokLine + ": ";
        // The "12: " prefix becomes the same number of spaces on the caret line, keeping the caret
        // under the token.
        return prefix + text + "\n" + prefix.replaceAll(".", " ") + caret + "^";
    }
}
