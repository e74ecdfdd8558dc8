package mivelia.io.console;

import java.io.PrintWriter;

/**
 * A text terminal for prompting and printing.  See {@link TextDevices} for instances.  Read
 * failures are thrown as {@link ConsoleException}.
 */
public abstract class TextDevice {

    /** Formats like {@link String#format(String, Object...)} and flushes. */
    public abstract TextDevice printf(String fmt, Object... params);

    /** @return the line without its terminator, or null at end of input */
    public abstract String readLine();

    /**
     * Shows the prompt and reads a line without showing it.
     *
     * @return the characters typed, which the caller should clear after use, or null at end of
     * input (a CharacterDevice also gives null for an empty line)
     */
    public abstract char[] readPassword(String prompt);

    /**
     * This gives direct access to the output. Unlike printf, writes through it are not flushed
     * here.
     */
    public abstract PrintWriter writer();
}
