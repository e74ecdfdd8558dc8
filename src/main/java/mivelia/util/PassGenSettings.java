package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.WzdException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;

/**
 * Holds minimum settings for the generation of passwords and provides
 * load and save capability.
 */
public class PassGenSettings {
    private static final Logger LOGGER = Log. getFor(Log.Cat.PASSGEN, PassGenSettings.class);
    private static final String CONFFILENAME = "passgen.conf";

    private static PassGenSettings singleton = null;

    /** Return custom settings passed-in an expression like "{,,,,}".
     * @param expr A specially-formatted text in the form of an object initialiser.
     * @return a PassGenSettings described by the argument, or null if it
     * cannot be parsed.
     */
    public static PassGenSettings fromExpression(String expr) {
        if (expr.isEmpty() || expr.charAt(0)!='{' || expr.charAt(expr.length()-1)!='}')
            return null;
        String interior = expr.substring(1, expr.length()-1);
        // The field order is length, uppercase, lowercase, special, digits. For example,
        // "{12,2,3,1,1}" gives length 12 with at least 2 uppercase, 3 lowercase, 1 special and 1
        // digit.
        int length, upper, lower, special, digits;
        // Expressions always use the default exclusion list.
        HashSet<Character> x = new HashSet<>(getDefaultExclusionList());
        // Leading special characters are allowed.
        boolean leadingSpecial = true;
        // Tokens after the fifth are ignored. A non-integer token throws InputMismatchException,
        // which is a NoSuchElementException, so it yields null just as too few fields do.
        try (Scanner seq = new Scanner(interior)) {
            seq.useDelimiter(",\\s*"); // comma, then any whitespace.
            length = seq.nextInt();
            upper = seq.nextInt();
            lower = seq.nextInt();
            special = seq.nextInt();
            digits = seq.nextInt();
        } catch (NoSuchElementException|IllegalStateException e) {
            return null;
        }
        try {
            // The constructor's third parameter fills mLower and its fourth fills mUpper, so lower
            // goes before upper here. Negative counts or a length below 1 make the constructor throw,
            // and that surfaces as a RuntimeException.
            return new PassGenSettings(null, length, lower, upper, special, digits, x, leadingSpecial);
        } catch (WzdException e) {
            LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(e));
            throw new RuntimeException(e);  // this should never happen
        }
    }

    /**
     * Each call reads the file again and builds a new instance. The result is not cached and does
     * not replace the shared settings.
     */
    public static PassGenSettings getSettings(Path src) {
        return getConfigured(src);
    }

    /**
     * Returns the program-wide settings, loading them from the user
     * configuration file on first use.
     * @return the shared password generator settings
     */
    public static PassGenSettings getSettings() {
        // The shared settings are built only once, from the user configuration file. Later calls
        // return the same object until setDefaults replaces it.
        if (singleton==null)
            singleton = getConfigured(
                    FileUtils.getConfigFile(CONFFILENAME));
        return singleton;
    }

    /**
     * Replaces the program-wide settings.
     * @param ps the new PassGenSettings to become default.
     * @return the PassGenSettings which are being superseded.
     */
    public static PassGenSettings setDefaults(PassGenSettings ps) {
        // This is null if the shared settings were never loaded or set.
        PassGenSettings s_old = singleton;
        singleton = ps;
        return s_old;
    }

    // means of storage (file pathname); number of characters;
    // classes and counts.
    private Path source;
    private int lenChars; // Length in characters
    private int mLower, mUpper, mSpecial, mDigit;
    private boolean mayStartWithSpecial;

    /**
     * Whether a change since the last notification should be reported
     * to listeners.  It gets reset after firing such.
     */
    private boolean significantChange;
    private Collection<Character> excluded;

    private int enforce(int k, int lim, String msg) {
        // Limits are not currently enforced; the value is returned unchanged.
        return k;
    }

    /**
     * Negative values are stored as 0. A change counts as significant only when a minimum crosses
     * zero, since that turns a character class on or off: 2 to 0 or 0 to 1 is significant, while 1
     * to 3 is not.
     */
    private int sigCheck(int old, int cur, int lim, String msg) {
        if (cur<0) {
            cur = 0;
        }
        boolean sig = (old > 0 &&   cur == 0)
                   || (old == 0 &&  cur > 0);
        // This OR keeps any earlier unreported change pending, so a later insignificant call does
        // not drop it.
        significantChange = significantChange | sig; // (stays set until the next notification)
        return cur;
    }

    /**
     * @return the source
     */
    public Path getSource() {
        return source;
    }

    /**
     * @return the lenChars
     */
    public int getNumberOfChars() {
        return lenChars;
    }

    /**
     * @return the mLower
     */
    public int getMinimumLower() {
        return mLower;
    }

    /**
     * @return the mUpper
     */
    public int getMinimumUpper() {
        return mUpper;
    }

    /**
     * @return the mSpecial
     */
    public int getMinimumSpecial() {
        return mSpecial;
    }

    /**
     * @return the mDigit
     */
    public int getMinimumNumerals() {
        return mDigit;
    }

    /**
     * @return the mayStartWithSpecial
     */
    public boolean getLeadingSpecial() {
        return mayStartWithSpecial;
    }

    /**
     * @return true if the present set of excluded characters contains
     * that passed in.
     */
    public boolean isCharExcluded(Character c) {
        return excluded.contains(c);
    }

    /**
     * @return A list of characters generation should strive to not
     * return in generated passphrases.
     */
    public Collection<Character> getExcludedChars() {
        return excluded;
    }

    /**
     * The given collection is kept as it is, not copied, so later edits through addExcluded or
     * removeExcluded act on the caller's collection.
     */
    public void setExcludedChars(Collection<Character> x) {
        if (x==null) { // shouldn't happen
            LOGGER.warn("setExcludedChars given a null list pointer!");
            return;
        }
        excluded = x;
        significantChange = true;
        fireChangeSettings();
    }

    /**
     * Sets the passphrase length.  Unlike the other setters, this does not
     * notify listeners.
     * @param n the passphrase length.
     * @return this, for chaining
     */
    public PassGenSettings setNumberOfChars(int n) {
        lenChars = enforce(n, 12, "total length");
        return this;
    }

    public PassGenSettings setMinimumLower(int n) {
        mLower = sigCheck(mLower, n, 1, "lowercase letters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumUpper(int n) {
        mUpper = sigCheck(mUpper, n, 1, "uppercase letters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumSpecial(int n) {
        mSpecial = sigCheck(mSpecial, n, 1, "special characters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumNumerals(int n) {
        mDigit = sigCheck(mDigit, n, 1, "numerals");
        fireChangeSettings();
        return this;
    }

    /**
     * @param b the mayStartWithSpecial to set
     */
    public PassGenSettings setLeadingSpecial(boolean b) {
       // Only a real flip of the flag marks a change, so setting the same value fires nothing
       // unless an earlier change is still pending.
       significantChange = significantChange
               | (mayStartWithSpecial != b);  // (but don't fire if these match)
        mayStartWithSpecial = b;
        fireChangeSettings();
        return this;
    }

    /**
     * Adds a character to the set excluded from generated passphrases.
     */
    public PassGenSettings addExcluded(Character c) {
        excluded.add(c);
        significantChange = true;
        fireChangeSettings();
        return this;
    }

    /**
     * Removes a character from the set excluded from generated passphrases.
     */
    public PassGenSettings removeExcluded(Character c) {
        excluded.remove(c);
        significantChange = true;
        fireChangeSettings();
        return this;
    }

    /**
     * @return the characters excluded from generated passphrases by default.
     */
    public static List<Character> getDefaultExclusionList() {
        return Arrays.asList('%', '~', '!', '@', '#', '$',
                '^', '&', '*', '(', ')', ';', '\'', '"', ',', '<',
                '>', '?', '/', '\\', '{', '}', '|', '\u0020');
    }

    /**
     * The defaults are length 12 and at least one of each class. Any key missing from an existing
     * file keeps its default.
     */
    private static PassGenSettings getConfigured(Path p) {
        int length, upper, lower, special, digits;
        length = 12;
        upper = lower = special = digits = 1;
        Collection<Character> x = new HashSet<>();
        boolean leadingSpecial = true;
        if (p==null) {
            throw new IllegalArgumentException("Null passgensettings path!");
        }
        // Without a saved file, the defaults are used.
        if (Files.exists(p)) {
            LOGGER.info("Loading saved password generator settings from {}", p);
            Properties props = new Properties();
            // The inner catch covers load failures and the outer one covers open or close
            // failures. Both abort with a RuntimeException instead of falling back to defaults.
            try (BufferedReader r = Files.newBufferedReader(p, Charset.defaultCharset())) {
            try {
                props.load(r);
            } catch(IOException e) {
                LOGGER.error("Mangled password generator config file:  {}", Log.d(e));
                throw new RuntimeException(e);
            }
            } catch (IOException e) {
                LOGGER.error("Could not open {} for reading saved password generator config:  {}", p, Log.d(e));
                throw new RuntimeException(e);
            }
            String lp = props.getProperty("NUM_CHARS");
            if (null != lp) {
                // A non-numeric value throws NumberFormatException out of this method.
                length = Integer.parseInt(lp, 10);
            }
            lp = props.getProperty("NUM_UPPER");
            if (null != lp) {
                upper = Integer.parseInt(lp, 10);
            }
            lp = props.getProperty("NUM_LOWER");
            if (null != lp) {
                // NUM_LOWER is read into lower, which the constructor call below passes in the
                // slot that fills mLower.
                lower = Integer.parseInt(lp, 10);
            }
            lp = props.getProperty("NUM_SPECIAL");
            if (null != lp) {
                special = Integer.parseInt(lp, 10);
            }
            lp = props.getProperty("NUM_NUMERALS");
            if (null != lp) {
                digits = Integer.parseInt(lp, 10);
            }
            // Older name of the property; MAY_START_WITH_SPECIAL below
            // takes precedence when both are present.
            lp = props.getProperty("START_WITH_SPECIAL");
            if (null != lp) {
                // Boolean.parseBoolean gives false for anything other than a case-insensitive
                // "true".
                leadingSpecial = Boolean.parseBoolean(lp);
            }
            lp = props.getProperty("MAY_START_WITH_SPECIAL");
            if (null != lp) {
                leadingSpecial = Boolean.parseBoolean(lp);
            }
            String xclud = props.getProperty("EXCLUSION_LIST");
            // When the file exists, its list replaces the default exclusions entirely. If the key
            // is absent, nothing is excluded.
            if (xclud!=null) {
                // Each character of the value is one excluded character. This mirrors how
                // saveConfiguration joins them, and Properties escaping keeps characters such as a
                // space or backslash intact through the round trip.
                for (char q : xclud.toCharArray()) {
                        x.add(q);
                }
            }
        } else {
            // No file is written here; it is created only when saved.
            x.addAll(getDefaultExclusionList());
        }
        try {
            return new PassGenSettings(p, length, lower, upper, special, digits, x, leadingSpecial);
        } catch (WzdException e) {
            LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(e));
            throw new RuntimeException(e);  // this should never happen
        }
    }

    private PassGenSettings(Path p, int length, int lower, int upper, int special, int digits,
            Collection<Character> col, boolean leadingSpecial) throws WzdException {
        // The checks run before any field is set, so a failed construction leaves nothing
        // half-built.
        if (length<1) throw new WzdException("Cannot generate a passphrase"
                + " with fewer than one character.");
        if (lower<0 || upper<0 || special<0 || digits<0) throw new WzdException("Passphrase generator"
                + " given negative parameter.");
        if (col==null) throw new WzdException("Passphrase generator"
                + " given a null exclusion list.");
        source = p; // may be set later by saveConfiguration
        lenChars = enforce(length, 12, "total length");
        mLower = enforce(lower, 1, "lowercase letters");
        mUpper = enforce(upper, 1, "uppercase letters");
        mSpecial = enforce(special, 1, "special characters");
        mDigit = enforce(digits, 1, "numerals");
        mayStartWithSpecial = leadingSpecial;
        excluded = col;
        significantChange = false;
    }

    /** Writes the settings to their source file, creating the default
     * config file when there is no source yet.
     *
     * @return the Path it was written to.
     * Throws RuntimeException if writing fails.
     */
    public Path saveConfiguration() {
        FileUtils.OpenConfigFile ucf;
        if (source==null) {
            ucf = FileUtils.writingConfigFile(CONFFILENAME);
            // The new path is remembered, so later saves rewrite the same file.
            source = ucf.pathname;
        } else {
            FileUtils.ensureDir(source.toAbsolutePath().getParent());
            ucf = new FileUtils.OpenConfigFile(source, Charset.defaultCharset());
        }
        return saveConfiguration(ucf);
    }

    private Path saveConfiguration(FileUtils.OpenConfigFile ucf) {
        if (ucf==null) {
            throw new RuntimeException("Password generator config was asked to save to a null file!");
        }
        Properties props = new Properties();
        // The initial capacity equals the number of excluded characters, because each one is
        // appended as a single char.
        StringBuilder exclusions = new StringBuilder(excluded.size());
        for (Character ch : excluded) {
            exclusions.append(ch);
        }
        String x = exclusions.toString();
        props.setProperty("NUM_CHARS",      Integer.toString(lenChars, 10));
        props.setProperty("NUM_UPPER",      Integer.toString(mUpper, 10));
        props.setProperty("NUM_LOWER",      Integer.toString(mLower, 10));
        props.setProperty("NUM_SPECIAL",    Integer.toString(mSpecial, 10));
        props.setProperty("NUM_NUMERALS",   Integer.toString(mDigit, 10));
        props.setProperty("MAY_START_WITH_SPECIAL",
                Boolean.toString(mayStartWithSpecial));
        props.setProperty("EXCLUSION_LIST", x);
        try {
            // store writes the header comment and a timestamp first. The extra comment lines below
            // therefore end up after the properties, and load ignores them.
            props.store(ucf.writer,
                    Constants.EWFULL + " " + Constants.VERSION);
            ucf.writer.write("# This file may be edited while EW is not running.");
            ucf.writer.newLine();
            ucf.writer.write("# Lines may be deleted to revert to the defaults for this edition.");
            ucf.writer.newLine();
            ucf.writer.write("# See the User Manual and --help-explain for more");
            ucf.writer.newLine();
            ucf.writer.write("# about custom generator settings.");
            ucf.writer.newLine();
            // The writer is closed here on success, and in the catch below if a write fails.
            ucf.writer.close();
        } catch(IOException e) {
            LOGGER.error("Mangled password generator config file:  {}", Log.d(e));
            try { ucf.writer.close(); } catch (IOException ce) { e.addSuppressed(ce); }
            throw new RuntimeException(e);
        }
        return ucf.pathname;
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Nothing is sent unless a significant change is pending, which filters out no-op setter
     * calls.
     */
    protected void fireChangeSettings() { // called by public setters native to this class
        if (!significantChange) {
            return;
        }
        /*
         *  Guaranteed to return a non-null array
         */
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this change
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ChangeListener.class) {
                // Lazily create the event:
                if (changeEvent == null) {
                    // One event object is created on first use and reused for all later
                    // notifications, because its source is always this instance.
                    changeEvent = new Change(this);
                }
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
        // The flag is cleared even when no listeners are registered, so a change made before any
        // listener is added is never reported later.
        significantChange = false; // clear it after firing 'em away
    }

    EventListenerList listenerList = new EventListenerList();
    Change changeEvent = null;

    public static class Change extends ChangeEvent {
        /*
         * Constructs a ChangeEvent object.
         * @param source  the Object that is the source of the event
         *                (typically <code>this</code>)
         */
        public Change(PassGenSettings source) {
            super(source);
        }
    }
}
