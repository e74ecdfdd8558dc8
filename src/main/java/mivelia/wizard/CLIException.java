package mivelia.wizard;

/**
 * An unrecoverable error in command-line mode, caught by CommandLineMode.startCLI.  One without a
 * message means the user declined a choice, and the run ends as cancelled.
 */
public class CLIException extends RuntimeException {
    public CLIException() {
        // getMessage() is null here; that is what marks a cancel.
        super();
    }

    public CLIException(String msg) {
        super(msg);
    }

    public CLIException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** The message is String.format(format, args). */
    public CLIException(String format, Object... args) {
        // A call with one Throwable argument binds to the cause constructor instead. A literal '%'
        // must be doubled.
        super(String.format(format, args));
    }
}
