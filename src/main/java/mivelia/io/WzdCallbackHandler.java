package mivelia.io;

import mivelia.Constants;

import java.nio.file.Path;

/**
 * A handler for callbacks that may come out of the WZD I/O classes.
 */
public interface WzdCallbackHandler {
    /**
     * Takes one format argument, the file path.
     */
    static final String MSG_OVERWRITE = "File '%s' already exists.  Replace it?";
    /**
     * Needs four format arguments, in the order the placeholders appear.
     */
    static final String MSG_OVERWRITE_CONTINUE = "You have chosen to not overwrite %s existing %s.  Continue with the other %s %s, or stop?";
    /**
     * Contains "##" separators and <b> markup that the displaying code has to handle. It takes one
     * argument, the file path.
     */
    static final String MSG_IGNORE_E17 = "File '%s' was written, and the encrypted consistency checksums passed verification.  However, the outermost HMAC verification reported failure.##" +
            "This <b>might</b> be an actual problem, or it <b>might</b> be caused by a known third-party bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode." +
            "  In the latter cases, it is safe to ignore as a false positive.  (For more information, see Error 17 in the FAQ.)##You may choose to ignore this, or delete the output file instead.";

    /**
     * Asks the user whether an existing file should be replaced.
     * @param f The file being overwritten
     * @return What the user decided
     */
    public Constants.UserChoice confirmOverwrite(Path f);

    /**
     * Tells the user that the file was decrypted but the outermost HMAC verification failed (error 17),
     * and asks whether to keep the decrypted file.
     * @param f The file decrypted
     * @return The user's decision
     */
    public Constants.UserChoice ignorePossibleE17(Path f);

    /**
     * Poll to see if the operation should be cancelled.
     * @return True if the operation should be cancelled
     */
    public boolean isCancelled();

    /**
     * Asks whether to continue after the user chose not to overwrite some existing files.
     * @param skipped The number of files not overwritten
     * @param remaining The number of other files
     * @return True to continue with processing the rest of the files
     */
    public boolean continueAfterNotOverwrite(int skipped, int remaining);

    /**
     * Warns the user about a file permissions problem.
     * @param msg A note to display to the user explaining what was done
     */
    public void permWarning(String msg);
}
