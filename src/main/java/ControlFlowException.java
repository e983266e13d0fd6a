/**
 * Script exception subtype for signals that transfer control.
 */
class ControlFlowException extends ScriptException {

    ControlFlowException(SymbolTable container) {
    }
}
