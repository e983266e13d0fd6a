/*
 * Turns source text into per-line token arrays stored in ProgramCode and runs them through the
 * SymbolTable. The constructor attaches the code and lexer to the symbol table, so load must fill
 * them before run executes. Array helpers read and write arrays stored as script variables.
 */
import java.util.Vector;

public class Interpreter {

    private SymbolTable symbolTable;
    private ProgramCode programCode;
    private Lexer lexer;
    private int linesCount = 0;

    public Interpreter() {
        symbolTable = new SymbolTable(this);
        programCode = new ProgramCode();
        lexer = new Lexer();
        symbolTable.attach(programCode, lexer);
    }

    final public void load(char[] source) {
        Vector allInstructionTypes = new Vector(20);
        Vector allInstructionData = new Vector(20);

        // setup the source code in the lexer
        lexer.setSource(source);

        int tokenType;
        Vector tokenTypes = new Vector(20);
        Vector tokenValues = new Vector(20);

        // Each token is buffered; when a newline arrives, the line is kept only if it holds more
        // than that newline, so blank and comment-only lines are dropped.
        while ((tokenType = lexer.nextToken()) != Lexer.TOKEN_EOF) {
            tokenTypes.addElement(new Integer(tokenType));
            // Lexer.tokenValue is static and is overwritten by the next call, so it is captured
            // immediately; it is null for keywords and operators.
            tokenValues.addElement(Lexer.tokenValue);
            if (tokenType == Lexer.TOKEN_NEWLINE) {
                if (tokenTypes.size() > 1) {
                    allInstructionTypes.addElement(tokenTypes);
                    allInstructionData.addElement(tokenValues);
                }
                tokenTypes = new Vector(20);
                tokenValues = new Vector(20);
            }
        }

        // Counts stored instructions, not source lines, because blank lines were dropped.
        linesCount = allInstructionTypes.size();

        programCode.opcodes = new int[linesCount][];
        programCode.operands = new Object[linesCount][];

        // A failure while copying is printed, not thrown, and the loop stops there.
        try {
            for (int i = 0; i < linesCount; ++i) {
                Object[] data;

                data = new Object[((Vector) allInstructionTypes.elementAt(i)).size()];
                ((Vector) allInstructionTypes.elementAt(i)).copyInto(data);
                programCode.opcodes[i] = new int[data.length];
                for (int j = 0; j < data.length; ++j) {
                    programCode.opcodes[i][j] = ((Integer) data[j]).intValue();
                }

                programCode.operands[i] = new Object[((Vector) allInstructionData.elementAt(i)).size()];
                ((Vector) allInstructionData.elementAt(i)).copyInto(programCode.operands[i]);
            }

        } catch (Exception ex) {
            System.out.print("addLines " + ex + "\n");
        }
    }

    final public Object run() {
        Object result = null;
        try {
            symbolTable.reset();
            // Executes instructions 0 through linesCount - 1 inclusive, after reset clears the
            // previous run's state.
            result = symbolTable.execute(0, linesCount - 1);
        } catch (ProgramEndException ex) {
            // An early end is not an error: the value comes from the symbol table.
            result = symbolTable.getReturnValue();
        }
        return result;
    }

    final protected Object getArrayValue(String name, Object index) throws ScriptException {
        // The index must be an Integer; this cast happens before the try, so a wrong type is not
        // wrapped.
        int nIndex = ((Integer) index).intValue();
        try {
            // The variable must hold an Object[]; any failure in lookup, cast or indexing becomes
            // a ScriptException naming the array and index.
            Object[] array = (Object[]) symbolTable.getVariable(name);
            return array[nIndex];
        } catch (Exception ex) {
            throw new ScriptException("ARRAY "
                    + name + "[" + nIndex + "] : " + ex);
        }

    }

    final protected void setArrayValue(String name,
            Object index,
            Object newValue) {
        int nIndex = ((Integer) index).intValue();
        try {
            Object[] array;
            Object item;
            array = (Object[]) symbolTable.getVariable(name);
            item = array[nIndex];

            // same types ??
            if (item.getClass() != newValue.getClass()) {
                throw new Exception("Incompatible types");
            }
            array[nIndex] = newValue;
        } catch (Exception ex) {
            throw new ScriptException("ARRAY "
                    + name + "[" + nIndex + "] : " + ex);
        }
    }

    /**
     * The base class rejects every name; subclasses supply the real functions.
     */
    protected Object callExternal(String name, Vector parameters)  {
        throw (new ScriptException("Unrecognized External: " + name));
    }
}
