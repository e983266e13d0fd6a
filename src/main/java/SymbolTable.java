import java.util.Hashtable;
import java.util.Vector;

/**
 * Executes the instructions that Interpreter.load stored in ProgramCode, one statement a line:
 * declarations, assignments, calls, if/elseif/else/endif, while/endwhile, functions, return and
 * exit. Calls of names that the script does not define as functions go to the interpreter's
 * callExternal.
 */
final class SymbolTable {

    // Expression operators by precedence, loosest first; unary - and ! bind tighter than all.
    private static final int[][] operatorLevels = {
        {Lexer.TOKEN_ORSIGN},
        {Lexer.TOKEN_ANDSIGN},
        {Lexer.TOKEN_EQUIVALENCE, Lexer.TOKEN_NOT_EQUAL, Lexer.TOKEN_LESSTHAN,
            Lexer.TOKEN_GREATERTHAN, Lexer.TOKEN_LESSOREQUAL, Lexer.TOKEN_GREATEROREQUAL},
        {Lexer.TOKEN_PLUS, Lexer.TOKEN_MINUS},
        {Lexer.TOKEN_TIMES, Lexer.TOKEN_DIVIDE, Lexer.TOKEN_MODULUS}
    };
    private Interpreter interpreter;
    private ProgramCode code;
    // function name -> Integer index of the line that defines it
    private Hashtable functions;
    // the running code's line, call depth, open blocks (Integer lines of their if or while) and
    // variables
    private ExecutionState state;
    // the top-level variables, which functions see beside their own
    private Hashtable globals;
    private Object returnValue;

    public SymbolTable(Interpreter interpreter) {
        this.interpreter = interpreter;
        reset();
    }

    /**
     * Tokens are read from programCode; their values arrive through the static Lexer fields.
     */
    public final void attach(ProgramCode programCode, Lexer lexer) {
        code = programCode;
    }

    /**
     * Forgets the variables, functions and return value of an earlier run.
     */
    public final void reset() {
        state = new ExecutionState(this);
        globals = state.variables;
        functions = new Hashtable();
        returnValue = null;
    }

    /**
     * Runs instructions first to last; returns the value of a return met there, else null.
     */
    public final Object execute(int first, int last) {
        // Functions can be called from anywhere, also before the line that defines them.
        for (int line = first; line <= last; line++) {
            if (firstToken(line) == Lexer.TOKEN_FUNCTION) {
                expect(Lexer.TOKEN_CALL);
                functions.put(Lexer.tokenValue, new Integer(line));
                findEnd(line, Lexer.TOKEN_END_FUNCTION, false);
            }
        }
        try {
            runLines(first, last);
        } catch (ProgramEndException ex) {
            throw ex;
        } catch (ControlFlowException ex) {
            return returnValue;
        }
        return null;
    }

    /**
     * The value of the last return, or null.
     */
    public final Object getReturnValue() {
        return returnValue;
    }

    /**
     * A variable of the running function, else a top-level one.
     */
    public final Object getVariable(String name) {
        Object value = state.variables.get(name);
        if (value == null) {
            value = globals.get(name);
        }
        if (value == null) {
            throw new ScriptException("Unknown variable: " + name);
        }
        return value;
    }

    // Runs statements from line first while the position stays up to last, or until endfunc.
    private void runLines(int first, int last) {
        state.position = first;
        while (state.position <= last && statement()) {
        }
        if (!state.stack.isEmpty()) {
            throw new ScriptException("Missing end of block: "
                    + keyword(firstToken(((Integer) state.stack.lastElement()).intValue())));
        }
    }

    // Runs the statement at the position and moves the position on; false at endfunc.
    private boolean statement() {
        int line = state.position++;
        int type = firstToken(line);
        Object name = Lexer.tokenValue;
        switch (type) {
            case Lexer.TOKEN_INT:
            case Lexer.TOKEN_DOUBLE:
            case Lexer.TOKEN_STRING_TYPE:
                declare(type);
                return true;
            case Lexer.TOKEN_EXTERNAL: {
                expect(Lexer.TOKEN_EQUAL);
                Object value = expression();
                expect(Lexer.TOKEN_NEWLINE);
                Hashtable scope = state.variables.containsKey(name) ? state.variables : globals;
                scope.put(name, same(getVariable((String) name), value, name));
                return true;
            }
            case Lexer.TOKEN_ARRAY: {
                Object index = index();
                expect(Lexer.TOKEN_EQUAL);
                Object value = expression();
                expect(Lexer.TOKEN_NEWLINE);
                interpreter.setArrayValue((String) name, index, value);
                return true;
            }
            case Lexer.TOKEN_CALL:
                call((String) name);
                expect(Lexer.TOKEN_NEWLINE);
                return true;
            case Lexer.TOKEN_IF:
                enterBranch(line);
                return true;
            case Lexer.TOKEN_ELSE_IF:
            case Lexer.TOKEN_ELSE:
                // The branch that ran is done: go on after endif.
                close(type, Lexer.TOKEN_IF);
                state.position = findEnd(line, Lexer.TOKEN_ENDIF, false) + 1;
                return true;
            case Lexer.TOKEN_ENDIF:
                close(type, Lexer.TOKEN_IF);
                return true;
            case Lexer.TOKEN_WHILE:
                if (condition(false)) {
                    state.stack.addElement(new Integer(line));
                } else {
                    state.position = findEnd(line, Lexer.TOKEN_END_WHILE, false) + 1;
                }
                return true;
            case Lexer.TOKEN_END_WHILE:
                state.position = close(type, Lexer.TOKEN_WHILE);
                return true;
            case Lexer.TOKEN_FUNCTION:
                state.position = findEnd(line, Lexer.TOKEN_END_FUNCTION, false) + 1;
                return true;
            case Lexer.TOKEN_END_FUNCTION:
                if (state.depth == 0) {
                    throw unexpected("Unexpected token", type);
                }
                expect(Lexer.TOKEN_NEWLINE);
                return false;
            case Lexer.TOKEN_RETURN:
                returnValue = null;
                if (!accept(Lexer.TOKEN_NEWLINE)) {
                    returnValue = expression();
                    expect(Lexer.TOKEN_NEWLINE);
                }
                throw new ControlFlowException(this);
            case Lexer.TOKEN_EXIT:
                expect(Lexer.TOKEN_NEWLINE);
                throw new ProgramEndException(this);
        }
        throw unexpected("Unexpected token", type);
    }

    // Declares a variable or an array of the type, holding the type's default or the given value.
    private void declare(int type) {
        Object initial = type == Lexer.TOKEN_INT ? (Object) new Integer(0)
                : type == Lexer.TOKEN_DOUBLE ? (Object) new Double(0) : "";
        int kind = next();
        Object name = Lexer.tokenValue;
        Object value = initial;
        if (kind == Lexer.TOKEN_ARRAY) {
            Object[] array = new Object[((Integer) index()).intValue()];
            for (int i = 0; i < array.length; i++) {
                array[i] = initial;
            }
            value = array;
        } else if (kind != Lexer.TOKEN_EXTERNAL) {
            throw unexpected("Unexpected token", kind);
        } else if (accept(Lexer.TOKEN_EQUAL)) {
            value = same(initial, expression(), name);
        }
        expect(Lexer.TOKEN_NEWLINE);
        state.variables.put(name, value);
    }

    // A value may only replace one of its own class.
    private static Object same(Object old, Object value, Object name) {
        if (value == null || value.getClass() != old.getClass()) {
            throw new ScriptException("Incompatible types: " + name);
        }
        return value;
    }

    // Goes on at the first branch, from the if on line, whose condition holds, else at the
    // else branch, else after endif.
    private void enterBranch(int line) {
        int branch = line;
        int type = Lexer.TOKEN_IF;
        while (type != Lexer.TOKEN_ELSE && type != Lexer.TOKEN_ENDIF && !condition(true)) {
            branch = findEnd(branch, Lexer.TOKEN_ENDIF, true);
            type = firstToken(branch);
        }
        if (type == Lexer.TOKEN_ELSE || type == Lexer.TOKEN_ENDIF) {
            expect(Lexer.TOKEN_NEWLINE);
        }
        if (type != Lexer.TOKEN_ENDIF) {
            state.stack.addElement(new Integer(line));
        }
        state.position = branch + 1;
    }

    // Reads the condition of an if, elseif (then == true) or while to the end of its line.
    private boolean condition(boolean then) {
        Object value = expression();
        if (then) {
            expect(Lexer.TOKEN_THEN);
        }
        expect(Lexer.TOKEN_NEWLINE);
        return holds(value);
    }

    // Closes the innermost open block, which the opener keyword must have opened; returns the
    // line of that keyword.
    private int close(int closer, int opener) {
        if (closer != Lexer.TOKEN_ELSE_IF) {
            expect(Lexer.TOKEN_NEWLINE);
        }
        int size = state.stack.size();
        int line = size == 0 ? -1 : ((Integer) state.stack.lastElement()).intValue();
        if (line < 0 || firstToken(line) != opener) {
            throw new ScriptException("Unexpected token: " + keyword(closer));
        }
        state.stack.removeElementAt(size - 1);
        return line;
    }

    // Finds the line after line whose first token is closer (or, with branches, elseif or
    // else) outside any block nested in between.
    private int findEnd(int line, int closer, boolean branches) {
        int nesting = 0;
        for (int i = line + 1; i < code.opcodes.length; i++) {
            int type = firstToken(i);
            if (nesting == 0 && (type == closer || branches
                    && (type == Lexer.TOKEN_ELSE_IF || type == Lexer.TOKEN_ELSE))) {
                return i;
            }
            if (type == Lexer.TOKEN_IF || type == Lexer.TOKEN_WHILE || type == Lexer.TOKEN_FUNCTION) {
                nesting++;
            } else if (type == Lexer.TOKEN_ENDIF || type == Lexer.TOKEN_END_WHILE
                    || type == Lexer.TOKEN_END_FUNCTION) {
                nesting--;
            }
        }
        throw new ScriptException("Missing end of block: " + keyword(firstToken(line)));
    }

    // Evaluates the operators of the given precedence level and tighter ones.
    private Object expression(int level) {
        if (level == operatorLevels.length) {
            if (accept(Lexer.TOKEN_MINUS)) {
                return apply(Lexer.TOKEN_MINUS, new Integer(0), expression(level));
            }
            if (accept(Lexer.TOKEN_NOT)) {
                return truth(!holds(expression(level)));
            }
            return operand();
        }
        Object left = expression(level + 1);
        for (int operator = next(); ; operator = next()) {
            int i = operatorLevels[level].length - 1;
            while (i >= 0 && operatorLevels[level][i] != operator) {
                i--;
            }
            if (i < 0) {
                code.pendingSkip = true;
                return left;
            }
            left = apply(operator, left, expression(level + 1));
        }
    }

    private Object expression() {
        return expression(0);
    }

    // A literal, variable, array element, call or parenthesized expression.
    private Object operand() {
        int type = next();
        Object value = Lexer.tokenValue;
        switch (type) {
            case Lexer.TOKEN_INTEGER_LITERAL:
            case Lexer.TOKEN_DOUBLE_LITERAL:
            case Lexer.TOKEN_STRING:
                return value;
            case Lexer.TOKEN_EXTERNAL:
                return getVariable((String) value);
            case Lexer.TOKEN_ARRAY:
                return interpreter.getArrayValue((String) value, index());
            case Lexer.TOKEN_CALL:
                return call((String) value);
            case Lexer.TOKEN_LEFTROUND:
                value = expression();
                expect(Lexer.TOKEN_RIGHTROUND);
                return value;
        }
        throw unexpected("Unexpected token", type);
    }

    // Applies a binary operator: Integers give an Integer, a Double on either side a Double, +
    // with a String joins texts, and comparisons give 1 or 0.
    private static Object apply(int operator, Object left, Object right) {
        if (operator == Lexer.TOKEN_ORSIGN) {
            return truth(holds(left) || holds(right));
        } else if (operator == Lexer.TOKEN_ANDSIGN) {
            return truth(holds(left) && holds(right));
        } else if (operator == Lexer.TOKEN_PLUS
                && (left instanceof String || right instanceof String)) {
            return "" + left + right;
        } else if (left instanceof String && right instanceof String) {
            return compared(operator, ((String) left).compareTo((String) right));
        } else if (!isNumber(left) || !isNumber(right)) {
            throw new ScriptException("Incompatible types: " + keyword(operator));
        } else if (left instanceof Integer && right instanceof Integer) {
            int l = ((Integer) left).intValue();
            int r = ((Integer) right).intValue();
            switch (operator) {
                case Lexer.TOKEN_PLUS:
                    return new Integer(l + r);
                case Lexer.TOKEN_MINUS:
                    return new Integer(l - r);
                case Lexer.TOKEN_TIMES:
                    return new Integer(l * r);
                case Lexer.TOKEN_DIVIDE:
                case Lexer.TOKEN_MODULUS:
                    if (r == 0) {
                        throw new ScriptException("Division by zero: " + keyword(operator));
                    }
                    return new Integer(operator == Lexer.TOKEN_DIVIDE ? l / r : l % r);
            }
            return compared(operator, l < r ? -1 : (l > r ? 1 : 0));
        }
        double l = number(left);
        double r = number(right);
        switch (operator) {
            case Lexer.TOKEN_PLUS:
                return new Double(l + r);
            case Lexer.TOKEN_MINUS:
                return new Double(l - r);
            case Lexer.TOKEN_TIMES:
                return new Double(l * r);
            case Lexer.TOKEN_DIVIDE:
                return new Double(l / r);
            case Lexer.TOKEN_MODULUS:
                return new Double(l % r);
        }
        return compared(operator, l < r ? -1 : (l > r ? 1 : 0));
    }

    // The result of a comparison operator, given the sign of left against right.
    private static Object compared(int operator, int sign) {
        switch (operator) {
            case Lexer.TOKEN_EQUIVALENCE:
                return truth(sign == 0);
            case Lexer.TOKEN_NOT_EQUAL:
                return truth(sign != 0);
            case Lexer.TOKEN_LESSTHAN:
                return truth(sign < 0);
            case Lexer.TOKEN_GREATERTHAN:
                return truth(sign > 0);
            case Lexer.TOKEN_LESSOREQUAL:
                return truth(sign <= 0);
            case Lexer.TOKEN_GREATEROREQUAL:
                return truth(sign >= 0);
        }
        throw new ScriptException("Incompatible types: " + keyword(operator));
    }

    private static boolean isNumber(Object value) {
        return value instanceof Integer || value instanceof Double;
    }

    private static double number(Object value) {
        return value instanceof Integer ? ((Integer) value).intValue() : ((Double) value).doubleValue();
    }

    // A condition holds when it is a number other than 0.
    private static boolean holds(Object value) {
        return isNumber(value) && number(value) != 0;
    }

    private static Object truth(boolean value) {
        return new Integer(value ? 1 : 0);
    }

    // Reads [EXPR] after an array name.
    private Object index() {
        expect(Lexer.TOKEN_LEFTSQUARE);
        Object index = expression();
        expect(Lexer.TOKEN_RIGHTSQUARE);
        return index;
    }

    // Calls the script's function name, else the interpreter's external routine.
    private Object call(String name) {
        Vector arguments = list(false);
        Integer start = (Integer) functions.get(name);
        if (start == null) {
            return interpreter.callExternal(name, arguments);
        }
        int line = code.getLine();
        int read = code.tokenIndex;
        ExecutionState caller = state;
        state = new ExecutionState(this);
        state.depth = caller.depth + 1;
        try {
            firstToken(start.intValue());
            next();
            Vector parameters = list(true);
            expect(Lexer.TOKEN_NEWLINE);
            if (parameters.size() != arguments.size()) {
                throw new ScriptException("Wrong number of arguments: " + name);
            }
            for (int i = 0; i < parameters.size(); i++) {
                state.variables.put(parameters.elementAt(i), arguments.elementAt(i));
            }
            runLines(start.intValue() + 1, code.opcodes.length - 1);
            return null;
        } catch (ProgramEndException ex) {
            throw ex;
        } catch (ControlFlowException ex) {
            return returnValue;
        } finally {
            // The caller's line is read again up to where the call stood.
            state = caller;
            firstToken(line);
            while (code.tokenIndex < read) {
                next();
            }
        }
    }

    // Reads (a, b, ...): parameter names, or else the values of argument expressions.
    private Vector list(boolean names) {
        Vector items = new Vector();
        expect(Lexer.TOKEN_LEFTROUND);
        if (!accept(Lexer.TOKEN_RIGHTROUND)) {
            do {
                if (names) {
                    expect(Lexer.TOKEN_EXTERNAL);
                    items.addElement(Lexer.tokenValue);
                } else {
                    items.addElement(expression());
                }
            } while (accept(Lexer.TOKEN_COMMA));
            expect(Lexer.TOKEN_RIGHTROUND);
        }
        return items;
    }

    // Moves to line and reads its first token.
    private int firstToken(int line) {
        code.setLine(line);
        code.pendingSkip = false;
        return next();
    }

    private int next() {
        return code.nextToken();
    }

    // Reads the next token if it has the type; otherwise leaves it to be read again.
    private boolean accept(int type) {
        if (next() == type) {
            return true;
        }
        code.pendingSkip = true;
        return false;
    }

    private void expect(int type) {
        int found = next();
        if (found != type) {
            throw unexpected(type == Lexer.TOKEN_NEWLINE
                    ? "Line goes on after its statement" : "Unexpected token", found);
        }
    }

    // A fault at the token just read, named by its value if it has one.
    private static ScriptException unexpected(String fault, int type) {
        return new ScriptException(fault + ": "
                + (Lexer.tokenValue != null ? Lexer.tokenValue : keyword(type)));
    }

    // The text of a keyword, operator or punctuation token.
    private static String keyword(int type) {
        if (type == Lexer.TOKEN_NEWLINE) {
            return "end of line";
        }
        return Lexer.tokenNames[type] != null ? Lexer.tokenNames[type] : String.valueOf((char) type);
    }
}
