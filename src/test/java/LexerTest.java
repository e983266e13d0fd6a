import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Comments and the operators ! != % && || in scripts.
 */
public class LexerTest {

    @Test(timeout = 10000)
    public void comments() {
        assertEquals(new Integer(7), SymbolTableTest.run("# a comment line\nint x = 7 # after a statement\n"
                + "return x\n"));
    }

    @Test(timeout = 10000)
    public void operators() {
        assertEquals("1 1 3 0 1", SymbolTableTest.run("int x = 7\nstring s\n"
                + "if x != 2 then\ns = \"1\"\nendif\nif !(x == 2) then\ns = s + \" 1\"\nendif\n"
                + "return s + \" \" + x % 4 + \" \" + (1 && 0) + \" \" + (0 || 2)\n"));
    }
}
