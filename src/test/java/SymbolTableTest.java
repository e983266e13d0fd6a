/*
 * Runs scripts end to end through load and run on an Interpreter, checking returned values and
 * ScriptException messages for expressions, arrays, branches, loops, functions, return and exit.
 * Recorder answers external calls and logs them so a test can inspect them.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Scripts run through Interpreter.load and run, as the MIDlet runs them.
 */
public class SymbolTableTest {

    // Records each external call as its name and arguments, and answers with the argument count.
    static class Recorder extends Interpreter {
        Vector calls = new Vector();

        protected Object callExternal(String name, Vector parameters) {
            // Vector's text form lists the arguments in brackets, giving entries such as draw[1,
            // 2.5, a].
            calls.addElement(name + parameters);
            return new Integer(parameters.size());
        }
    }

    static Object run(Interpreter interpreter, String source) {
        interpreter.load(source.toCharArray());
        return interpreter.run();
    }

    static Object run(String source) {
        return run(new Interpreter(), source);
    }

    // The message of the ScriptException that the script ends with.
    static String fault(Interpreter interpreter, String source) {
        try {
            run(interpreter, source);
        } catch (ScriptException ex) {
            return ex.getMessage();
        }
        fail("no ScriptException");
        return null;
    }

    @Test
    public void declarationsAndExpressions() {
        assertNull(run(""));
        // Integer division: 1 + 6 - 4 / 3 is 1 + 6 - 1, which is 6.
        assertEquals(new Integer(6), run("return 1 + 2 * 3 - 4 / 3\n"));
        // Unary minus applies to the parenthesized 3, giving -3, then times 3.
        assertEquals(new Integer(-9), run("return -(1 + 2) * 3\n"));
        assertEquals(new Double(4.5), run("return 7 / 2.0 + 1\n"));
        // Joining goes left to right, so "x=" + 3 gives "x=3" and then 1.5 is appended, not added.
        assertEquals("x=31.5", run("return \"x=\" + 3 + 1.5\n"));
        // Declarations without a value hold the defaults 0.0, 0 and the empty text.
        assertEquals("0.0|3|", run("double d\nint i = 3\nstring s\nreturn d + \"|\" + i + \"|\" + s\n"));
        assertEquals(new Integer(1), run("return 1 + 1 == 2 && \"a\" < \"b\"\n"));
        assertEquals("Division by zero: /", fault(new Interpreter(), "return 1 / 0\n"));
        assertEquals("Incompatible types: <", fault(new Interpreter(), "return \"a\" < 1\n"));
    }

    @Test
    public void arrays() {
        // a[0] keeps the default 0, so the sum is 7.
        assertEquals(new Integer(7), run("int a[3]\na[1] = 7\nreturn a[1] + a[0]\n"));
        assertTrue(fault(new Interpreter(), "int a[3]\na[3] = 1\n")
                .startsWith("ARRAY a[3] : java.lang.ArrayIndexOutOfBoundsException"));
        assertEquals("ARRAY a[1] : java.lang.Exception: Incompatible types",
                fault(new Interpreter(), "string a[2]\na[1] = 1\n"));
    }

    @Test
    public void ifElseifElse() {
        // pick(1), pick(3) and pick(9) take the if, elseif and else branches; the second if is
        // false for each and leaves s alone.
        assertEquals("abc", run("function pick(x)\nstring s\nif x < 2 then\ns = \"a\"\n"
                + "elseif x < 4 then\ns = \"b\"\nelse\ns = \"c\"\nendif\n"
                + "if x == 0 then\ns = \"none\"\nendif\nreturn s\nendfunc\n"
                + "return pick(1) + pick(3) + pick(9)\n"));
    }

    @Test
    public void whileLoops() {
        // Declaring j inside the outer loop resets it to 0 each pass, so the inner body runs 3
        // times 3.
        assertEquals(new Integer(9), run("int n = 0\nint i = 0\nwhile i < 3\nint j = 0\n"
                + "while j < 3\nn = n + 1\nj = j + 1\nendwhile\ni = i + 1\nendwhile\nreturn n\n"));
    }

    @Test
    public void functions() {
        // fact is called on a line before its definition.
        String facts = "return fact(5)\nfunction fact(n)\nif n <= 1 then\nreturn 1\nendif\n"
                + "return n * fact(n - 1)\nendfunc\n";
        assertEquals(new Integer(120), run(facts));
        String add = "int g = 1\nfunction add(a, b)\nint c = a + b\ng = g + c\nendfunc\nadd(2, 3)\n";
        // add(2, 3) raises global g to 6; add(0, 0) returns no value, which joins as null.
        assertEquals("6null", run(add + "return \"\" + g + add(0, 0)\n"));
        // c belongs to add's call only.
        assertEquals("Unknown variable: c", fault(new Interpreter(), add + "return c\n"));
        assertEquals("Wrong number of arguments: add",
                fault(new Interpreter(), "function add(a, b)\nendfunc\nadd(1)\n"));
    }

    @Test
    public void returnAndExit() {
        assertEquals(new Integer(5), run("return 5\nreturn 6\n"));
        assertNull(run("exit\nreturn 6\n"));
        // exit inside stop ends the otherwise endless loop and the whole script; the expected
        // result is the 42 that f returned, not 6.
        assertEquals(new Integer(42), run("function f()\nreturn 42\nendfunc\n"
                + "function stop()\nexit\nendfunc\nf()\nwhile 1\nstop()\nendwhile\nreturn 6\n"));
    }

    @Test
    public void faults() {
        Interpreter interpreter = new Interpreter();
        assertEquals("Unknown variable: y", fault(interpreter, "int x = y\n"));
        // An int may not take a Double.
        assertEquals("Incompatible types: x", fault(interpreter, "int x\nx = 1.5\n"));
        assertEquals("Incompatible types: x", fault(interpreter, "int x = \"1\"\n"));
        assertEquals("Unexpected token: endwhile", fault(interpreter, "endwhile\n"));
        // The extra token is named by its value.
        assertEquals("Line goes on after its statement: 2", fault(interpreter, "int x = 1 2\n"));
        assertEquals("Missing end of block: if", fault(interpreter, "if 0 then\n"));
        // The loop is entered but no endwhile closes it.
        assertEquals("Missing end of block: while", fault(interpreter, "while 1\n"));
    }

    @Test
    public void externalRoutines() {
        Recorder recorder = new Recorder();
        assertEquals(new Integer(3), run(recorder, "return draw(1, 2.5, \"a\")\n"));
        assertEquals("draw[1, 2.5, a]", recorder.calls.elementAt(0));
        // A plain Interpreter knows no external routine.
        assertEquals("Unrecognized External: draw", fault(new Interpreter(), "draw()\n"));
    }
}
