import java.util.Vector;

/*
 ProgramCode holds the tokenized source code, one token stream per line,
 and supplies the tokens of the current line in order.
 */
final class ProgramCode {

    boolean pendingSkip; // when set, the next call returns the previous token again
    public int[][] opcodes; // token types per line, set by the interpreter
    public Object[][] operands; // token values per line, set by the interpreter
    private Vector lines = new Vector(20);
    private int currentLine = 0;
    int tokenIndex; // number of tokens read from the current instruction

    public ProgramCode() {
    }

    // sets the position to line, restricts it to the range of instructions
    public final void setLine(int line) {
        if (line >= opcodes.length) {
            line = opcodes.length - 1;
        } else if (line < 0) {
            line = 0;
        }
        currentLine = line;
        // Reading restarts at the first token of the chosen line.
        tokenIndex = 0;
    }

    // returns the current line
    public final int getLine() {
        return currentLine;
    }

    // returns the text of the current line; doesn't work, hasn't been implemented
    public final String getCurrentLineText() {
        return (String) lines.elementAt(currentLine);
    }

    public final String getLineText(int index) {
        // Any index outside the stored line texts gives an empty string.
        if (index < 0 || index >= lines.size()) {
            return "";
        } else {
            return (String) lines.elementAt(index);
        }
    }

    // returns the next token of the current line
    public final int nextToken() {
        // With pendingSkip set, the last token is returned again: the Lexer fields still hold it
        // and tokenIndex does not move.
        if (!pendingSkip) {
            // Results go through the static Lexer fields, so callers read Lexer.tokenValue after
            // this call; reading past a line's last token throws ArrayIndexOutOfBoundsException.
            Lexer.tokenType = opcodes[currentLine][tokenIndex];
            Lexer.tokenValue = operands[currentLine][tokenIndex];
            tokenIndex++;
        } else {
            pendingSkip = false;
        }
        return (Lexer.tokenType);
    }
}
