package mivelia.io;

/**
 * Thrown by Diag when a file's structure is wrong.  Not an IOException, so Diag.main can tell a
 * bad file from a failed read.
 */
public class DiagException extends Exception {
    /**
     * Carries only a message, with no cause, since the fault lies in the file's content.
     */
    public DiagException(String msg) {
        super(msg);
    }
}
