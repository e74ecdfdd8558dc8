package mivelia.io.console;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Does something like a JVM's Console.
 * This is a provider for the singleton default device or a stream device,
 * much like the kind of device you'd get from System.in and System.out.
 */

public final class TextDevices {

    private TextDevices() {
        // empty
    }

    /**
     * Chosen once when the class loads. When there is no interactive console, for example because
     * input or output is redirected, plain System.in and System.out are used instead.
     */
    private static TextDevice
        DEFAULT = System.console() == null
            ? streamDevice(System.in, System.out)
            : new ConsoleDevice(System.console())
    ;

    public static TextDevice defaultTextDevice() {
        return DEFAULT;
    }

    /**
     * Uses the specified streams in place of the streams used in the
     * default device.
     */
    public static TextDevice streamDevice(InputStream inputStream, OutputStream outputStream) {
        // The PrintWriter is created with auto-flush on, so println output appears at once.
        // InputStreamReader decodes input with the platform's default charset.
        return new CharacterDevice(new BufferedReader(new InputStreamReader(inputStream)),
            new PrintWriter(outputStream, true));
    }

    public static TextDevice characterDevice(BufferedReader in, PrintWriter out) {
        return new CharacterDevice(in, out);
    }
}
