/*
 * Holds an execution position, nesting depth, a value stack and variables, and prints them on one
 * line; the constructor does not use its argument.
 */
import java.util.Hashtable;
import java.util.Vector;

final class ExecutionState {
    
    int position = 0;
    int depth = 0;
    Vector stack = new Vector(4);
    Hashtable variables = new Hashtable();

    public ExecutionState (SymbolTable symtab) {}

    /**
     * Fields are joined in declaration order, separated by spaces.
     */
    public final String toString () {
        String representation = new String();
        representation += position + " ";
        representation += depth + " ";
        representation += stack + " ";
        representation += variables;
        return representation;
    }
}
