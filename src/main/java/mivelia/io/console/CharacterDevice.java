package mivelia.io.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A TextDevice over a reader and writer, for when there is no console (e.g. input is a pipe).
 * Passwords are read through {@link PasswordReader}, which blanks the typed characters as well as
 * it can.
 */
final class CharacterDevice extends TextDevice {
    private final BufferedReader reader;
    private final PrintWriter writer;

    CharacterDevice(BufferedReader reader, PrintWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    @Override
    public TextDevice printf(String fmt, Object... params) {
        writer.printf(fmt, params);
        // The flush makes the text appear even when the writer is buffered and input is read next.
        writer.flush();
        return this;
    }

    @Override
    public String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new ConsoleException(e);
        }
    }

    @Override
    public char[] readPassword(String prompt) {
        // The prompt is flushed before reading begins, so it is visible while PasswordReader takes
        // input.
        writer.print(prompt);
        writer.flush();
        // A space as the mask keeps the prompt's trailing space looking unchanged.
        return PasswordReader.getPassword(reader, writer, ' ');
    }

    @Override
    public PrintWriter writer() {
        return writer;
    }
}
