package mivelia.io.console;

/**
 * A TextDevice failed to read.  Unchecked, so prompting code needs no try blocks; the command-line
 * mode catches it at the top.
 */
public class ConsoleException extends RuntimeException {
    public ConsoleException(Throwable cause) {
        // The cause is kept so that the underlying I/O failure shows in the message and the stack
        // trace.
        super(cause);
    }
}
