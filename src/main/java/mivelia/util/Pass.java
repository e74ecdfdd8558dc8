package mivelia.util;

import mivelia.Log;
import mivelia.crypto.Hut8;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;

import org.slf4j.Logger;

/**
 * Passphrase holder, with optional background key stretching.
 */
public abstract class Pass {
    private static final Logger LOGGER = Log.getFor(Pass.class);

    private static final String ERR_NULL = "null passwords not allowed";
    private static final String ERR_EMPTY = "empty passwords not allowed";
    public static final Pass[] EMPTYARRAY = new Pass[0];

    /**
     * Null until startStretching(); after that it holds one job per stretch, indexed from 0.
     */
    private Job<SecretKey>[] stretching = null;
    /**
     * The whole array and the stretch index are passed to each stretch call, and entries start
     * null. getUsedSalt() called before startStretching() throws NullPointerException.
     */
    private byte[][] saltForSanity = null;
    /**
     * This count is used until startStretching() replaces it with the bundle's count.
     */
    private int numberOfStretchIterations = 2048;

    /**
     * Construct a String based Pass.
     *
     * @param input Initial value
     * @return SS backed Pass
     */
    public static Pass mkpass(String input) {
        Objects.requireNonNull(input, ERR_NULL);
        if (input.length() == 0)
            throw new IllegalArgumentException(ERR_EMPTY);
        return new SS(input);
    }

    /**
     * Construct a Pass from character data.
     *
     * @param input Initial value
     * @return An SS backed Pass
     */
    public static Pass mkpass(char[] input) {
        if (Objects.requireNonNull(input, ERR_NULL).length == 0)
            throw new IllegalArgumentException(ERR_EMPTY);
        return new SS(input);
    }

    /**
     * Zero out a password array.
     *
     * @param array Data to zap
     */
    public static void zap(char[] array) {
        if (array == null)
            return;
        // A null array is ignored.
        Arrays.fill(array, (char) 0);
    }

    /**
     * How long is the passphrase?
     *
     * @return Passphrase character count
     */
    public abstract int length();

    /**
     * Get passphrase data as characters. The char[] backed variant returns its internal array.
     *
     * @return As-usual datatype
     */
    public abstract char[] asCharArray();

    public abstract String asString();

    public abstract byte[] asByteArray();

    /**
     * Get number of stretch iterations for this Pass.
     *
     * @return Iteration count
     */
    public int getNumberOfStretchIterations() {
        return numberOfStretchIterations;
    }

    /**
     * Test if Pass has at least initiated stretching
     *
     * @return true once startStretching() has run
     */
    public boolean hasStartedStretching() {
        return stretching != null;
    }

    /**
     * Get a stretched SecretKey, blocking until its stretching job finishes.
     *
     * @param num Stretch you want!
     * @return Key for the specified stretch
     * @throws IllegalStateException if stretching never started, was interrupted or failed
     */
    public SecretKey getStretched(int num) {
        // Blocks until the job ends. A num outside 0..size-1 throws
        // ArrayIndexOutOfBoundsException, and a cancelled job's CancellationException passes
        // through.
        if (stretching == null)
            throw new IllegalStateException("This passphrase never started stretching!");
        try {
            return stretching[num].get();
        } catch (InterruptedException ex) {
            throw new IllegalStateException("This passphrase was interrupted before finishing stretching!");
        } catch (ExecutionException ex) {
            throw new IllegalStateException("This passphrase failed to finish stretching!", ex.getCause());
        }
    }

    /**
     * Get used salt for stretch # as indexed by stretches_n
     *
     * @param num Used
     * @return Salt...
     */
    public byte[] getUsedSalt(int num) {
        return saltForSanity[num];
    }

    /**
     * Kick off one stretching job per stretch in the bundle; repeated calls are ignored.
     *
     * @param info Stretch parameters
     */
    public void startStretching(Hut8.Hut4.StretchBundle info) {
        // Keeps the low 16 bits of hashCode, e.g. 0x1234ABCD gives "p43981". Clashing names are
        // renamed by Job.
        String pcode = "p" + (hashCode() & 0xffff);

        // Later calls are ignored, even with a different bundle.
        if (stretching != null) {
            LOGGER.warn("Passphrase code {} already triggered, ignoring new request.", pcode);
            return;
        }
        numberOfStretchIterations = info.iterations;
        stretching = new Job[info.getSize()];
        saltForSanity = new byte[stretching.length][];

        for (int s = 0; s < stretching.length; ++s) {
            // Names number the stretches from 1, while index is 0-based.
            String stretchName = pcode + "_s" + (s + 1);
            final int index = s;
            LOGGER.trace("Passphrase {} stretching /{}", stretchName, stretching.length);
            // This is a named job, held strongly until getStretched() fetches it; its fallback is
            // null.
            stretching[s] = Job.work("stretch_" + stretchName, new Callable<SecretKey>() {
                @Override
                public SecretKey call() throws Exception {
                    // The iteration count is read when the job runs, not when it is queued.
                    LOGGER.trace("Starting {} stretching ({})...", stretchName, numberOfStretchIterations);
                    SecretKey ret = info.stretch(Pass.this, saltForSanity, index);
                    LOGGER.trace("Done with {} loop", stretchName);
                    return ret;
                }
            }, null);
        }
    }

    /**
     * String backed Pass.
     */
    private static final class SS extends Pass {
        private final String text;

        private SS(String inp) {
            text = inp;
        }

        private SS(char[] inp) {
            text = new String(inp);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char[] asCharArray() {
            // returns a fresh copy
            return text.toCharArray();
        }

        @Override
        public String asString() {
            return text;
        }

        @Override
        public byte[] asByteArray() {
            // Uses UTF-8, unlike CA, which keeps only the low byte: 'é' (U+00E9) gives C3 A9 here
            // but E9 there.
            return text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final class CA extends Pass {
        // zapped on cleanup
        private char[] data;

        private CA(String in) {
            data = in.toCharArray(); // it's already a copy!
        }

        private CA(char[] in) {
            // The copy lets the caller zap its own array without touching this one.
            data = Arrays.copyOf(in, in.length);
        }

        private void cleanup() {
            zap(data);
            data = null;
        }

        private char[] characters() {
            // After cleanup() this returns a new empty array and logs the caller's stack.
            if (data == null) {
                LOGGER.warn("Request for a cleared passphrase!  Claiming empty.");
                LOGGER.warn("Dumping stack", new Exception("for stack trace").fillInStackTrace());
                return new char[0];
            } else {
                return data;
            }
        }

        @Override
        public int length() {
            return characters().length;
        }

        @Override
        public char[] asCharArray() {
            // Returns the internal array, so zapping the result clears this Pass.
            return characters();
        }

        @Override
        public String asString() {
            return new String(characters());
        }

        @Override
        public byte[] asByteArray() {
            char[] chars = characters();
            byte[] out = new byte[chars.length];
            // Keeps only the low 8 bits of each char, e.g. U+20AC becomes 0xAC.
            for (int digi = 0; digi < chars.length; ++digi) out[digi] = (byte) (chars[digi] & 255);
            return out;
        }

        @Override
        protected void finalize() throws Throwable {
            // Zaps the characters when the object is finalized.
            cleanup();
            super.finalize();
        }
    } // CA == char[] backed Pass
}
