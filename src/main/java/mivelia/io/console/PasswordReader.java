/*
 * Reads a password from a Reader one character at a time while a background thread keeps writing a
 * backspace followed by the echo character, so that whatever the terminal echoes is overwritten.
 * getPasswordImpl starts the Masking runnable on its own thread, reads until end of line or end of
 * stream, and then stops it through the shared volatile running flag. stopMasking has to be called
 * on every exit path, or the masking thread keeps writing. Characters are collected in a growable
 * buffer that is blanked once copied, and the caller gets an exact-length array or null.
 */
package mivelia.io.console;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;

/**
 * Tries to coax a JVM into doing password masking for us.
 */

public class PasswordReader {

    /**
     * Gets a password from the given Reader, masking it (hopefully)
     * after each character is typed.  The characters read up to the end of
     * the line are returned, or null if nothing was read or reading failed.
     */

    public static final char[] getPassword(Reader rin, Writer output, char echoChar) {
        return getPasswordImpl(rin, output, echoChar);
    }

    private static final char[] getPasswordImpl(Reader rin, Writer woutput, char echoChar) {

        Masking masking = new Masking(woutput, echoChar);
        IOException caught_e = null;

        // Growable char buffer. Each append decrements amt_left, and the 129th append drives it to
        // -1. That append moves the data to an array of index+128 = 256 slots, sets amt_left to
        // 256-128-1 = 127 to count the slot being filled now, and blanks the old array.
        class Bufferer {
            private char[] arr;
            private int index = 0;
            private int amt_left;

            {
                arr = new char[128];
                amt_left = arr.length;
            }

            void append(char c) {
                if (--amt_left < 0) {
                    char[] old_arr = arr;
                    arr = new char[index + 128];
                    amt_left = arr.length - index - 1;
                    System.arraycopy(old_arr, 0, arr, 0, index);
                    Arrays.fill(old_arr, ' ');
                }
                arr[index++] = c;
            }

        }

        Bufferer bufferer = new Bufferer();

        // The masking thread starts before the first read, so the earliest typed characters are
        // already covered.
        new Thread(masking).start();

        read_loop:
        while (true) {
            try {
                int b = rin.read();
                switch (b) {
                    case -1:
                    case '\n':
                        break read_loop;
                    // A lone '\r' or "\r\n" ends the line. Any other following character is pushed
                    // back, and the '\r' itself is stored.
                    case '\r':
                        int next = rin.read();
                        if (next == '\n' || next == -1) {
                            break read_loop;
                        }
                        // rin is reassigned, so every later read goes through the wrapper and
                        // returns the pushed-back character first.
                        if (!(rin instanceof PushbackReader)) {
                            rin = new PushbackReader(rin);
                        }
                        ((PushbackReader) rin).unread(next);
                        break;
                    default:
                        break;
                }
                bufferer.append((char)b);
            } catch (IOException ioe) {
                caught_e = ioe;
                break;
            } catch (Throwable t) {
                // Stops masking before rethrowing, or the masking thread would keep looping.
                masking.stopMasking();
                throw t;
            }
        }
        masking.stopMasking();

        if (caught_e != null) {
            System.err.println("Error reading password:  " + caught_e.getMessage());
            return null;
        }
        // An empty line yields null, not an empty array.
        if (bufferer.index == 0) {
            return null;
        }
        char[] rslt = new char[bufferer.index];
        System.arraycopy(bufferer.arr, 0, rslt, 0, bufferer.index);
        // Blanks the working buffer so only the exact-length copy keeps the password.
        Arrays.fill(bufferer.arr, ' ');
        return rslt;
    }

    //////////

    static class Masking implements Runnable {

        /*
         * VOLATILE is IMPORTANT !!!!!            <---- ! ! ! ! ! !
         */
        private volatile boolean running;

        private final char[] bs_echo_chars;

        private final Writer woutput;

        public Masking(Writer woutput, char echoChar) {
            running = true;
            this.woutput = woutput;
            // Backspace then echo character: each write replaces the last echoed character with
            // the mask.
            bs_echo_chars = new char[] {'\b', echoChar};
        }

        @Override
        public void run() {
            int priority = Thread.currentThread().getPriority();
            // The raised priority lets masking keep pace with echoing. The old priority is
            // restored in finally.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                while (running) {
                    try {
                        woutput.write(bs_echo_chars);
                        woutput.flush();
                        // The one-millisecond sleep bounds the write rate. An interrupt here ends
                        // masking and restores the interrupt flag.
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        running = false;
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException ioe) {
                        System.err.println("I/O error while masking: " + ioe.getMessage());
                        running = false;
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                Thread.currentThread().setPriority(priority);
            }
        }

		public void stopMasking() {
            running = false;
        }
    }

}
