/**
 * Holds a typed value together with references to other cells.
 */
final class ValueCell {

    public static int NUMBER_TYPE = 0;
    public static int STRING_TYPE = 1;
    public  int type;
    public Object value;
    public ValueCell parent;
    public ValueCell next;
    public ValueCell child;

    /**
     * The type prints as its number, e.g. Type=1 Value=abc.
     */
    public final String toString() {
        return "Type=" + type + " Value=" + value;
    }
}
