/**
 * A fault in a script or in an external routine. It is unchecked, so routines and the
 * interpreter throw it with no throws clause.
 */
public class ScriptException extends RuntimeException {

    public ScriptException() {
    }

    public ScriptException(String message) {
        super(message);
    }
}
