/*
 * Runs small scripts to check what the lexer accepts: comments, less common operators and letters
 * above 127 in names, and the faults for characters it rejects.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Comments, the operators ! != % && || and chars outside the language in scripts.
 */
public class LexerTest {

    @Test(timeout = 10000)
    public void comments() {
        assertEquals(new Integer(7), SymbolTableTest.run("# a comment line\nint x = 7 # after a statement\n"
                + "return x\n"));
    }

    @Test(timeout = 10000)
    public void operators() {
        // Parentheses are needed since + binds tighter than && and ||; traced, s is "1 1", 7 % 4
        // is 3, 1 && 0 is 0 and 0 || 2 is 1.
        assertEquals("1 1 3 0 1", SymbolTableTest.run("int x = 7\nstring s\n"
                + "if x != 2 then\ns = \"1\"\nendif\nif !(x == 2) then\ns = s + \" 1\"\nendif\n"
                + "return s + \" \" + x % 4 + \" \" + (1 && 0) + \" \" + (0 || 2)\n"));
    }

    @Test(timeout = 10000)
    public void charsOutsideTheLanguage() {
        // letters above 127 belong to names, also right after an operator
        assertEquals(new Integer(6), SymbolTableTest.run("int gr\u00f6\u00dfe = 5\nreturn 1+gr\u00f6\u00dfe\n"));
        assertEquals("Unexpected character: ;", SymbolTableTest.fault(new Interpreter(), "int x = 1;\n"));
        assertEquals("Unexpected character: \u007f", SymbolTableTest.fault(new Interpreter(), "int x\u007f\n"));
        // An unclosed quote is reported with the rest of the line, newline included.
        assertEquals("Missing closing quote: \"ab)\n", SymbolTableTest.fault(new Interpreter(), "println(\"ab)\n"));
    }
}
