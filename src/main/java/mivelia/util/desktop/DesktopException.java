package mivelia.util.desktop;

/**
 * A failure of the platform's desktop support.  Unchecked, since DesktopProvider.getInstance
 * passes it on to callers that don't declare it.
 */
public class DesktopException extends RuntimeException {
    public DesktopException(String msg) {
        super(msg);
    }

    public DesktopException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** The message is String.format(format, args). */
    public DesktopException(String format, Object... args) {
        // A call with one Throwable argument binds to the cause constructor instead. A literal '%'
        // must be doubled.
        super(String.format(format, args));
    }
}
