/*
 * Checks routines that scripts call by name on a BuiltinFunctions interpreter: printing, drawing
 * on the started MIDlet's canvas, random numbers and trigonometry, and how faults and unknown
 * names come back.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * BuiltinFunctions' routines called from scripts, on the canvas of the started MIDlet.
 */
public class BuiltinFunctionsTest {

    @BeforeClass
    public static void startCanvas() {
        // Starts the MIDlet once, so the canvas and its screen size exist before any drawing test
        // reads a pixel.
        MainTest.start();
    }

    @Test
    public void printlnJoinsItsArguments() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output in a buffer; the finally block restores it even when the script
        // fails.
        System.setOut(new PrintStream(printed, true));
        try {
            SymbolTableTest.run(new BuiltinFunctions(), "println(\"x=\", 3)\n");
        } finally {
            System.setOut(out);
        }
        assertEquals("x=3", printed.toString().trim());
    }

    @Test
    public void drawing() {
        // After a red fill, a blue line runs along y 20.9 to the full width; the asserts expect it
        // on row 20 up to the last column, with row 21 still red.
        Object height = SymbolTableTest.run(new BuiltinFunctions(), "setColor(255, 0, 0)\nCLS()\n"
                + "setColor(0, 0, 255)\ndrawLine(0.0, 20.9, 0.0 + getWidth(), 20.9)\nreturn getHeight()\n");
        assertEquals(new Integer(GameCanvas.getScreenHeight()), height);
        int x = GameCanvas.getScreenWidth() - 1;
        assertEquals(0x0000ff, MainTest.pixel(x, 20));
        assertEquals(0xff0000, MainTest.pixel(x, 21));
    }

    @Test
    public void math() {
        BuiltinFunctions functions = new BuiltinFunctions();
        functions.load("return RND(3)\n".toCharArray());
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 200; i++) {
            // Each result is used as an index, so a value outside 0 to 2 fails the test.
            seen[((Integer) functions.run()).intValue()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(Math.sin(0.5) + Math.cos(0.5),
                ((Double) SymbolTableTest.run(functions, "return SIN(0.5) + COS(0.5)\n")).doubleValue(), 1e-12);
    }

    @Test
    public void errors() {
        assertTrue(SymbolTableTest.fault(new BuiltinFunctions(), "return SIN(1)\n")
                .startsWith("ERROR SIN : java.lang.ClassCastException"));
        assertEquals(new Integer(0), SymbolTableTest.run(new BuiltinFunctions(), "return nothing(1)\n"));
    }
}
