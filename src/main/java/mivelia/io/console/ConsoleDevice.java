package mivelia.io.console;

import java.io.Console;
import java.io.IOError;
import java.io.PrintWriter;

/**
 * A TextDevice over the JVM's console, which turns echo off for passwords.
 */
final class ConsoleDevice extends TextDevice {
    private final Console console;

    ConsoleDevice(Console console) {
        this.console = console;
    }

    @Override
    public TextDevice printf(String fmt, Object... params) {
        console.format(fmt, params);
        return this;
    }

    @Override
    public String readLine() {
        try {
            // Console.readLine returns null at end of input. An IOError is rethrown as
            // ConsoleException, so callers handle a single type.
            return console.readLine();
        } catch (IOError e) {
            throw new ConsoleException(e);
        }
    }

    @Override
    public char[] readPassword(String prompt) {
        try {
            // The prompt is passed as an argument so a '%' in it is printed as is.
            return console.readPassword("%s", prompt);
        } catch (IOError e) {
            throw new ConsoleException(e);
        }
    }

    @Override
    public PrintWriter writer() {
        return console.writer();
    }
}
