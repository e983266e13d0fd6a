/**
 * Signal that run catches to end a script early.
 */
final class ProgramEndException extends ControlFlowException {

    ProgramEndException(SymbolTable container) {
        super(container);
    }
}
