/*
 * Starts the program and routes it into either the text-mode path or the GUI path. main probes for
 * a display, standard input and a console to pick a default interaction level, installs a backstop
 * uncaught-exception handler, checks the build placeholder values, and calls doMain. doMain puts
 * any stored extra flags from the application data directory in front of the real arguments,
 * parses them with the option table from setupCommandLineHandler, and settles on GUI or text mode.
 * It then sets up logging, escrow keys and the crypto provider, runs actions that end the process
 * at once, and starts a job that expands the input file names before handing off to
 * CommandLineMode or GuiMode. The static CURRENT and LOGGER fields are shared by every step and
 * are reassigned as setup goes on, and termination goes through ewexit, which logs the code, stops
 * logging, mutes the standard streams and calls System.exit.
 */
package mivelia.wizard;

import mivelia.BuildConfig;
import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.Diag;
import mivelia.io.EWFile;
import mivelia.util.CryptoUtils;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.GuiUtils;
import mivelia.util.Job;
import mivelia.util.MessageDigesters;
import mivelia.util.PreferenceManager;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopException;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.ii.InformInquire.Interactivity;

import ch.qos.logback.classic.LoggerContext;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point of Encryption Wizard; parses the command line and starts either the text mode
 * or the GUI.  */
public final class EncryptionWizard {

    /**
     * Captured once when the class initializes, so writes through these fields still reach the
     * real console after ewexit points System.out and System.err at a null sink.
     */
    private static final PrintStream out = System.out, err = System.err;

    /**
     * Starts as a fallback logger so code that runs before logback setup can still log; doMain
     * replaces it with the class logger once Log.getFor returns one.
     */
    private static Logger LOGGER = Log.mkfallback();
    /**
     * Current interaction level: UNSET until main derives it from the environment, then possibly
     * changed in doMain by --quiet, text mode or a failed look-and-feel setup. ewexit and
     * dumpFailure read it to decide whether anything may be written to stderr.
     */
    private static Interactivity CURRENT = Interactivity.UNSET;

    /**
     * Process exit codes: value() is what System.exit receives, and the explanation text fills the
     * exit-code table printed by --help-explain, in declaration order.
     */
    public enum EXIT {
        SUCCESS(0, "success"),
        JAVA_VERSION(1, "insufficient Java Runtime Environment version"),
        HARDFAIL(2, "generic unrecoverable error"),
        CMDLINE_PARSE(3, "problem with the contents of the command line, such as an option typo"),
        UNCAUGHT(4, "uncaught exception (our programming mistake)"),
        CANCEL(5, "user-requested cancel, possibly indirectly"),
        NOFIPS(6, "FIPS 140-2 module strictly required but failed to load"),
        SECDELETE(7, "secure file deletion failure"),
        ESCROW_KEYS(8, "error handling escrow keys"),
        ;
        EXIT(int val, String uc) { _val = val; _uc = uc; }
        private final int _val;
        private final String _uc;
        public int value() { return _val; }
        public String user_explanation_code() { return _uc; }
    }

    /**
     * Set in doMain right after the command line is parsed; while it is true, ewexit leaves out
     * its hint about adding '--verbose'.
     */
    private static boolean _saw_verbose = false;

    /**
     * Never returns normally, because System.exit ends the JVM. The RuntimeException return type
     * lets callers write 'throw ewexit(...)' where the compiler needs a statement that ends the
     * method, as the file-expansion Callable below does.
     */
    public static RuntimeException ewexit(EXIT code) {
        if (code != EXIT.SUCCESS)
            LOGGER.info(String.format("Exiting with code %d, %s", code.value(), code.user_explanation_code()));
        // Stopping the logback context lets its appenders flush and close before the JVM exits;
        // the cast relies on logback being the SLF4J backend in use.
        LoggerContext logctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        logctx.stop();
        System.gc();

        // The hint goes out only for a hard failure, only when stderr is allowed (not ATTIC), and
        // only when the user has not already asked for --verbose.
        if (code == EXIT.HARDFAIL && CURRENT != Interactivity.ATTIC && !_saw_verbose) {
            err.println(StringUtils.wrap(
                "Additional error information might be obtainable by adding '--verbose' to the command."));
        }

        // Lowers this thread's priority and pauses briefly before the streams are swapped; an
        // interrupt just ends the pause early.
        try { Thread.currentThread().setPriority(Thread.MIN_PRIORITY); Thread.sleep(50L); } catch (InterruptedException e) {}
        // Both standard streams are replaced by a null sink, so any output that other code
        // produces while the JVM shuts down is dropped; the out and err fields still hold the
        // original streams.
        PrintStream nullps = new PrintStream(FileUtils.nullsink());
        System.setErr(nullps);
        System.setOut(nullps);
        System.gc();
        // The exit status is the enum's number, for example 3 for CMDLINE_PARSE or 0 for SUCCESS.
        System.exit(code.value());
        // Only present to satisfy the return type, since System.exit does not come back.
        return null;
    }

    /** Determines if the specified debug value contains a new, positive value for the supplied
     * parameter.
     * @param param The parameter to possibly change.
     * @param env The name of the debug value.
     * @param default_val The current value of the parameter.
     * @return Either default_val or the new value supplied in the debug value.
     */
    public static final int getStaticParam(String env, String param, int default_val) {
        int ret = default_val;
        // A null or empty debug value leaves the default in place, and no log line is written in
        // that case.
        final String str = Constants.isDebugVal(env);
        if (str != null && !str.isEmpty()) {
            try {
                int new_val = Integer.parseInt(str);
                // Zero and negative numbers are rejected with a warning: a debug value of "0" or
                // "-5" keeps default_val, while "12" replaces it.
                if (new_val > 0) {
                    LOGGER.info("Override {}:  {}", param, new_val);
                    ret = new_val;
                } else
                    LOGGER.warn("The {} '{}' isn't positive, not changing.", param, new_val);
            } catch (NumberFormatException e) {
                // Text that is not an int, such as "abc" or a number beyond the int range, ends up
                // here and also keeps default_val.
                LOGGER.warn("Failed to parse {} '{}', not changing.", param, str);
            }
        }
        return ret;
    }

    /** Determines if the specified debug value contains a new value for the supplied
     * parameter, within the specified range.
     * @param param The parameter to possibly change.
     * @param env The name of the debug value.
     * @param default_val The current value of the parameter.
     * @param upper Upper bound for the new value.
     * @param lower Lower bound for the new value.
     * @return Either default_val or the new value supplied in the debug value.
     */
    public static final int getStaticBoundedParam(String env, String param, int default_val,
                                                  int lower, int upper) {
        // Pinning happens after any override, so the default itself is also pinned when it lies
        // outside the range. With lower 4 and upper 64, a debug value of 100 gives 64, and no
        // debug value with a default of 2 gives 4.
        final int p = getStaticParam(env, param, default_val);
        int ret = p;
        if (p < lower) {
            LOGGER.info("The {} cannot pass lower bound {}, pinning.", param, lower);
            ret = lower;
        } else if (p > upper) {
            LOGGER.info("The {} cannot pass upper bound {}, pinning.", param, upper);
            ret = upper;
        }
        return ret;
    }

    // true ==> we stop tracing at main()
    private static String stackchunk(Throwable t, String prefix, boolean stop_at_main) {
        // Builds one text block: a first line with Log.d(t), then one line per stack frame, each
        // line led by prefix. With stop_at_main, the loop stops after the frame for this class's
        // main method; that frame is still printed, because it is appended before the check.
        final String our_class_name = EncryptionWizard.class.getName();
        String ret = prefix + Log.d(t) + '\n';
        for (StackTraceElement el : t.getStackTrace()) {
            ret += prefix + el.toString() + '\n';
            if (stop_at_main && el.getClassName().equals(our_class_name) && el.getMethodName().equals("main"))
                break;
        }
        return ret;
   }

    public static String dumpFailure(String where, Throwable t, boolean sensible_length) {
        // full stack traces only when stack debugging is on
        final boolean trim = !Constants.isDebug("stack");
        String what = "<EW> Serious error (" + where + "), data and stack trace follow:\n";

        // The top-level throwable comes first, then each cause in the chain with a numbered
        // prefix. For t caused by A, which is caused by B, the blocks are prefixed "", "[c1] " and
        // "[c2] ".
        String ret = what + stackchunk(t, "", trim);
        what = "\n<EW> Chained cause with numbered stack traces follows:  ";
        Throwable cause = t.getCause();
        // With no cause, the chain header is followed by the word "unknown" rather than an empty
        // section.
        if (cause == null) {
            ret += what + "unknown\n";
        } else {
            int i = 1;
            ret += what + stackchunk(cause, "[c" + i + "] ", trim);
            // Walks getCause until it reaches null; each deeper cause raises the counter before it
            // goes into the prefix.
            while (cause.getCause() != null) {
                cause = cause.getCause();
                ret += stackchunk(cause, "[c" + ++i + "] ", trim);
            }
        }

        // Adds a boxed advice paragraph: wrapped at width 78 with each line starting "** ",
        // between lines of "**".
        if (sensible_length) {
            String adv = "This is almost certainly a bug.  Please consider filing a bug report with " +
                "<ew-support@helpdesk.example> containing as much information as possible, including " +
                "the output of running with '--sys-info'.";
            ret += "\n**\n" + StringUtils.wrap(adv, "\\s+", " ", "\n", "** ", 78) + "**\n";
        }
        // nothing goes to stderr in ATTIC mode
        if (CURRENT != Interactivity.ATTIC)
            err.println(ret);
        // The finished text is returned even after it has been printed, so callers such as
        // logFailure can also send it to the log.
        return ret;
    }

    /**
     * The advice box is included only when no debug mode is active.
     */
    public static String dumpFailure(String where, Throwable t) {
        return dumpFailure(where, t, !Constants.isDebug());
    }

    /**
     * The failure text goes both to stderr (except in ATTIC mode) and to the error log.
     */
    public static String logFailure(String where, Throwable t) {
        String ret = dumpFailure(where, t);
        LOGGER.error(ret);
        return ret;
    }

    /**
     * Registers every option on a builder in the order it should appear. Custom Option subclasses
     * check their own argument in argSanityCheck, returning the value to keep or null after
     * showing an error, and supply the value used for a missing optional argument through
     * getDefault.
     */
    private static CommandLine setupCommandLineHandler() {
        final CommandLine.Builder b = new CommandLine.Builder();
        b.action('e', "encrypt", "Encrypt files individually");
        b.action('a', "archive[=ARCNAME]", "Create an encrypted archive (in ARCNAME.wza if given, "
            + "or specified by -t if not)");
        b.action('d', "decrypt", "Decrypt files individually");
        b.action('x', "expand[=PATH]", "Expand an archive (to PATH if given, "
            + "or specified by -t if not)");
        b.action('s', "smart", "Let the Wizard GUI decide what to do based on the input file names, "
            + "then exit after completion");

        // Only integers of at least 1 pass: "0", "-2" and "x" all show the error and yield null,
        // and a bare -G counts as "1".
        b.custom(new CommandLine.Option(
            'G', "genpass[=COUNT]", "Print a (or COUNT) random password(s), then exit",
            null, false, true, true) {
            @Override public String argSanityCheck(String in) {
                try {
                    if (Integer.parseInt(in) < 1) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    InformInquire.informErrorText("Bad genpass argument",
                        "Argument to --genpass must be a positive integer.");
                    return null;
                }
                return in;
            }
            @Override public String getDefault() { return "1"; } });
        b.option(' ', "genpass-param=FILE", null,
            "Overrides parameters for the password generator.  FILE may be a brace-enclosed expression " +
            "instead of a filename, see --help-explain.  " +
            "This option affects -G, -g, and the generator in the GUI.");
        // Same positive-integer check as --genpass, with a default of 15 when no TOTAL is given.
        b.custom(new CommandLine.Option(
            'S', "genpass-safe[=TOTAL]", null, null, false, false, false) {
            @Override public String argSanityCheck(String in) {
                try {
                    if (Integer.parseInt(in) < 1) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    InformInquire.informErrorText("Bad genpass argument",
                        "Argument to --genpass-safe must be a positive integer.");
                    return null;
                }
                return in;
            }
            @Override public String getDefault() { return "15"; } });

        // MessageDigesters.mapAlgEnum turns the user's spelling into the algorithm name that is
        // kept; a null result means the type is unknown. A bare -H uses "SHA256".
        b.custom(new CommandLine.Option('H', "hash[=TYPE]", "Print TYPE checksum for each input file",
            "TYPE can be 'md5' or 'shaX' where X is 1, 2, 256, 384, or 512; sha2 is a synonym "
            + "for sha256.  TYPE defaults to sha256.", true, true, true) {
            @Override public String argSanityCheck(String in) {
                String ret = MessageDigesters.mapAlgEnum(in);
                if (ret != null) return ret;
                InformInquire.informErrorText("Unknown checksum hash", "'%s' is not a known hash type", in);
                return null;
            }
            @Override public String getDefault() { return "SHA256"; } });

        b.option(' ', "sys-info", null, "Print lots of information about the current system and "
            + "Encryption Wizard edition, then exit.");
        b.option(' ', "version", "Print version information and exit");
        b.custom(new CommandLine.Option(' ', "dump-version", null, "Print version information and exit",
            false, false, false));
        b.option('h', "help", "Print this help and exit.  Use '-v' before '-h' to see extended help "
            + "for each option as well as additional/obscure options.");
        b.option(' ', "help-explain", "Print explanations and examples of using options and exit");
        b.optionM('v', "verbose", "Turn on additional output for whatever else is happening",
            "Repeating the option can yield greater details.");
        b.option('q', "quiet", "Turn off all console output not strictly requested",
            "Indicate results via exit codes listed in --help-explain.");

        // Every --log argument is joined with commas in doMain and passed to Log.setupLogback.
        b.custom(new CommandLine.Option(
            'L', "log=CONTROL", null, "Logging controls used for debugging.", true, false, true));

        // The input is lowercased first, so "GUI" is accepted and kept as "gui"; doMain compares
        // the kept value against "gui". A bare -u means "text".
        b.custom(new CommandLine.Option('u', "usermode[=MODE]", null,
            "Force MODE ('gui' or 'text'), see --help-explain.",
            false, false, true) {
            @Override public String argSanityCheck(String in) {
                in = in.toLowerCase();
                if (in.equals("text") || in.equals("gui")) return in;

                InformInquire.informErrorText("Option error", "'%s' is not a supported user mode", in);
                return null;
            }
            @Override public String getDefault() { return "text"; }
        });

        // The lowercased copy is used only for checking; the original string is returned, so the
        // case of PAT and DIR is kept.
        b.custom(new CommandLine.Option(
            'M', "match=SYN:PAT[:DIR]", null,
            "Match files under DIR with pattern PAT according to syntax SYN, and include the resulting "
            + "filenames as input.  DIR defaults to the current directory.  Use '--match=help' for details.",
            true, false, true) {
            @Override public String argSanityCheck(String in) {
                // The split stops at three fields, so a DIR that itself holds colons stays whole:
                // "g:**.jpg:C:\foo" gives "g", "**.jpg" and "c:\foo".
                final String[] p = in.toLowerCase().split(":", 3);
                // PAT must not be empty, and neither may DIR when it is present: "g:*.txt" passes,
                // while "g:" and "g:*.txt:" fail.
                if ((p.length == 3 || p.length == 2) && !p[1].isEmpty()
                                                     && !(p.length == 3 && p[2].isEmpty())) {
                    switch (p[0]) {
                    case "g": case "glob":
                    case "r": case "regex": case "regexp":
                        return in;
                    default: break;
                    }
                }
                // Any first field other than "help" is an error. "help" in any case, alone or with
                // more fields, falls through to print the help text and exit.
                if (!p[0].equals("help")) {
                    InformInquire.informErrorText("Bad match argument",
                        "Format of -M/--match argument must be 'SYN:PAT[:DIR]' with a syntax of "
                        + "'g[lob]' or 'r[egex[p]]'.");
                    return null;
                }

                // The version for the documentation link is the second dot-separated field of
                // java.version when the first is "1", e.g. 8 for "1.8.0_x", and the first
                // otherwise, e.g. 17 for "17.0.2". 7 is used when that field is missing or not
                // numeric.
                int jreversion = 7;
                String[] jrepieces = System.getProperty("java.version").split("\\.");
                // Picks the field index from the first piece, so an unexpected java.version format
                // leaves the value at 7 instead of failing.
                try { jreversion = Integer.parseInt(jrepieces[jrepieces[0].equals("1") ? 1 : 0]); }
                catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}

                // The help text goes straight to stdout from inside argument checking, and the
                // process then exits, so no later option or input is processed.
                out.println();
                out.println(StringUtils.wrap("This option allows Encryption Wizard to selectively add files "
                  + "to its initial list of inputs, based on filename patterns.  Matched files are "
                  + "treated as if they had been listed on the command line explicitly."));
                out.println("-MSYN:PAT[:DIR] or --match=SYN:PAT[:DIR] where the parameters are:");
                out.println("    SYN    Syntax category for matching");
                out.print(StringUtils.wrap("Must be either 'g[lob]' or 'r[egex[p]]' and is case-insensitive.",
                    "\\s+", " ", "\n", "           ", 80));
                out.println("    PAT    Pattern to match");
                out.println("    DIR    Directory to search for matches");
                out.print(StringUtils.wrap("If not given, defaults to the current working directory.  "
                  + "All subdirectories will be searched also.",
                  "\\s+", " ", "\n", "           ", 80));
                out.println();
                out.println(StringUtils.wrap("This option will almost always need to be \"quoted\" or "
                  + "\\e\\s\\c\\a\\p\\e\\d as appropriate for your environment.  "
                  + "This option is meant to be used primarily in shells with severe limitations "
                  + "(e.g., CMD.EXE's argument limits)."));
                out.println("For an explanation of the supported globbing syntax, see");
out.println("    http://docs.oracle.com/javase/tutorial/essential/io/fileOps.html#glob");
                out.println("For an explanation of the supported regex syntax, see");
out.println("    (introduction)");
out.println("    http://docs.oracle.com/javase/tutorial/essential/regex/index.html");
out.println("    (technical reference)");
// The Java version worked out above is filled into the API reference line.
out.format("    http://docs.oracle.com/javase/%d/docs/api/java/util/regex/Pattern.html#sum\n\n", jreversion);
                out.println(StringUtils.wrap(
                    "Both glob and regex matches are case-insensitive on Windows "
                    + "and MacOS X, and case-sensitive otherwise."));
                out.println(StringUtils.wrap(
                    "While modern globbing syntax is nearly universal, there is one potential catch.  "
                    + "All searches are recursive, but the '*' symbol will not match across directory "
                    + "separators.  For that, '**' must be used instead."));
                out.println(StringUtils.wrap(
                    "This option can be used more than once; each option performs a separate search, "
                    + "and the results accumulate.  All searches are in addition to any pathnames "
                    + "explicitly listed (the normal case).  For example:"));
out.println("    -Mg:**.jpg:C:\\foo  -Mg:*.png:C:\\bar  C:\\baz\n");
                out.println(StringUtils.wrap(
                    "will start the GUI with all '.jpg' files anywhere under C:\\foo, "
                    + "plus all '.png' files in C:\\bar (but not in any of its subdirectories), "
                    + "plus all files in C:\\baz no matter their names.  Adding (e.g.) '-Hmd5' "
                    + "would perform MD5 hashing on those files instead of starting the GUI, "
                    + "and so forth."));
                // Ends the process with success, so the null return below it is never reached.
                ewexit(EXIT.SUCCESS);
                return null;
            }
        });
        b.optionM('p', "pass=PASSWORD", "Specify a passphrase for encryption [+] or decryption [1]",
            null);
        b.option('g', "randper=FILE", null,
        "For each input file with -e, generate a random password as the encryption key "
        + "(or include it as an encryption key if others are also supplied); store "
        + "the pairs of passwords and input filenames to FILE.");
        b.option(' ', "pass-file=FILE", null,
            "Like -p but reads PASSWORD from the first line of FILE, after trimming leading and trailing whitespace.");
        b.option('P', "pin=PASSWORD", "Specify a PIN/passphrase for unlocking private X.509 certificates");

        b.optionM('k', "x509=FILE", "Read X.509 certificates from FILE for encryption [+] or decryption [1]", null);
        b.optionM('y', "keychain=KEYCHAIN", "Load KEYCHAIN during startup",
            "KEYCHAIN must be a .wzk file.");
b.option('m',               "meta=FILE", "Read/store file metadata in FILE",
      "Read metadata for encryption and archiving, store metadata for decryption "
      + "and expansion.  When reading, FILE may be a brace-enclosed expression "
      + "instead of a filename.");
        b.option('D', "delete-inputs", null,
            "Remove input files after successful encryption/decryption.  Influenced "
            + "by -r if present.");

        // "on", "off" and "excl" are kept in lowercase, "help" prints the text below and exits,
        // anything else is rejected, and a bare -r means "on".
        b.custom(new CommandLine.Option(
            'r', "secure-delete[=HOW]", "Controls secure file deletion; use '--secure-delete=help' "
            + "for details", null, false, false, true) {
            @Override public String argSanityCheck(String in) {
                in = in.toLowerCase(); // HOW
                switch (in) {
                case "on": case "off": case "excl": return in;
                case "help": break;
                default:
                    InformInquire.informErrorText("Option error", "'%s' is not a secure deletion option", in);
                    return null;
                }
                out.println();
                out.println(StringUtils.wrap("This option controls the use of secure deletion whenever " +
                    "Encryption Wizard needs to remove a file."));
                out.println("-rHOW/--secure-delete[=HOW] where HOW is one of:");
                out.println("    off    Disable secure deletion:");
                out.print(StringUtils.wrap("Plain old file unlinking by the operating system.",
                    "\\s+", " ", "\n", "           ", 80));
                out.println("    on     Enable secure deletion:");
                out.print(StringUtils.wrap("See below for details.  This is the default when 'HOW' " +
                    "is not specified.", "\\s+", " ", "\n", "           ", 80));
                out.println("    excl   Exclusive action:");
                out.print(StringUtils.wrap("Immediately delete all files listed on the command line " +
                    "using secure deletion, then exit.  Encryption Wizard will perform no other " +
                    "actions, including showing the main GUI.",
                    "\\s+", " ", "\n", "           ", 80));
                out.println("    help   Show this text and exit.\n");
                out.println(StringUtils.wrap("The approach here is often described as \"NISPOM\" or " +
                    "\"DoD 5220.22-M\" but that directive does not in fact specify implementation " +
                    "methods.  This approach actually is described in the DSS (Defense Security " +
                    "Service) Clearing and Sanitization Matrix as \"method D\":  overwriting the " +
                    "contents with a zero (0x00), overwriting with its bitwise complement (0xFF), " +
                    "then overwriting with a random value."));
                out.println(StringUtils.wrap("Encryption Wizard builds a secure hash " +
                    "signature for the random data being written during the third pass.  " +
                    "Then it performs a 4th read-only pass over the data to verify the " +
                    "signature; if they do not match, then it is highly likely that either " +
                    "your storage hardware is failing or your system has already been " +
                    "compromised.  If the signatures match, only then is the file finally " +
                    "deleted."));
                // The exit code in this text is taken from EXIT.SECDELETE, so the help stays in
                // step with the enum.
                out.println(StringUtils.wrap("In the case of --secure-delete=excl the exit " +
                    "code will be zero if all files are successfully erased and removed, or " +
                    EXIT.SECDELETE.value() + " if there are any errors.  Files are left " +
                    "behind on error to permit investigation by the user."));
                out.println(StringUtils.wrap("It should be noted that all file overwriting " +
                    "approaches such as this one meet the DSS criteria for \"clearing\" only.  " +
                    "THIS DOES NOT QUALIFY AS SANITIZING THE FILE, as we are neither degaussing " +
                    "nor physically destroying the storage media."));
                ewexit(EXIT.SUCCESS);
                return null;
            }
            @Override public String getDefault() { return "on"; }
        });
        b.custom(new CommandLine.Option(' ', "nofaildelete", null, null, false, false, false));

        b.option('c', "compress", "Use compression for encryption and archiving");

        // An empty path is rejected. A bare name with no separator gets the current directory
        // prefixed, so "out.wza" becomes "./out.wza" on a system using '/', while "dir/out.wza" is
        // kept unchanged; a '/' counts as a separator on every platform.
        b.custom(new CommandLine.Option('t', "output=PATH", "Override default output location",
            "PATH can always be a directory; PATH may be a file if only one file is being output.",
            false, false, true) {
            @Override public String argSanityCheck(String in) {
                if (in.isEmpty()) {
                    InformInquire.informErrorText("Option error", "Output path cannot be empty", in);
                    return null;
                }
                if (!in.contains(File.separator) && !in.contains("/"))
                    in = "." + File.separator + in;
                return in;
            }
        });

        // Only the three lowercased reactions pass; "ASK" is kept as "ask".
        b.custom(new CommandLine.Option(' ', "hmac-e17=REACT", null,
        "Specifies behavior if an HMAC large file Error 17 occurs.  REACT may be 'ignore' to "
        + "leave the output in place, 'delete' to remove the output file, "
        + "or 'ask' to prompt the user each time.  The default is 'ask'.",
        false, false, true) {
            @Override public String argSanityCheck(String in) {
                in = in.toLowerCase(); // REACT
                switch (in) {
                case "ignore": case "delete": case "ask":
                    return in;
                default:
                    InformInquire.informErrorText("Option error", "'%s' is not a supported reaction", in);
                    return null;
                }
            }
        });

        b.option('o', null, "Overwrite existing files unconditionally");

        b.option('K', "keysize=BITS", null, "Specify key length, see --help-explain");
        // When no ALG is given, the default transformation name is used; doMain uppercases
        // whatever argument arrives before probing key strength.
        b.custom(new CommandLine.Option(' ', "cryptotest[=ALG]", null,
                                        "Print the JRE policy for key strength and exit.",
                                        false, true, false) {
            public String getDefault() { return "AES/CBC/PKCS5Padding"; } });
        // The CMD[:ARG] value is split and carried out in doMain after the crypto probe, not here.
        b.custom(new CommandLine.Option(' ', "run-platform=CMD[:ARG]", null,
                                        "Perform platform-specifc command CMD with optional "
                                        + "argument ARG, and exit.  Use '--run-platform=help' "
                                        + "to see details for the current platform.",
                                        false, true, true));
        // As soon as the parser sees --file, the callback runs Diag.main with the argument array
        // the parser passes in and then exits: SUCCESS normally, HARDFAIL if Diag throws
        // IOException.
        b.custom(new CommandLine.Option(' ', "file", null,
                                        "Run the Diag file(1)-style utility and exit.",
                                        false, false, false))
            .regOnSeen(new CommandLine.Callback() {
                @Override public boolean call(String opt, String[] args) {
                    EXIT ret = EXIT.SUCCESS;
                    try {
                        Diag.main(args);
                    } catch (IOException e) {
                        err.println(Log.d(e));
                        ret = EXIT.HARDFAIL;
                    }
                    ewexit(ret);
                    return true;
                } });

        // retired option, kept only to explain itself
        b.custom(new CommandLine.Option('w', null, null, null, false, false, false))
            .regOnSeen(new CommandLine.Callback() {
                // Only prints a wrapped notice to stderr; unlike the --file callback it returns
                // false and does not exit.
                @Override public boolean call(String opt, String[] args) {
                    err.println(StringUtils.wrap(
                        "The -w option is no longer supported. In fact, we believe it to be unused "
                        + "in real-world applications.  If you have a need for this functionality, "
                        + "please contact us at <ew-support@helpdesk.example>."));
                    return false;
                }
            });

        // also retired
        b.custom(new CommandLine.Option('l', null, null, null, false, false, false))
            .regOnSeen(new CommandLine.Callback() {
                @Override public boolean call(String opt, String[] args) {
                  err.println(StringUtils.wrap(
                    "The -l option is no longer needed; Encryption Wizard no longer removes its input "
                  + "files by default.  You can use the -D/--delete-inputs option to remove files "
                  + "after processing, and the -r/--secure-delete option to modify that behavior.  "
                  + "Feedback on this change is welcomed at <ew-support@helpdesk.example>."));
                  return false;
                }
            });

        // pass off the mostly-complete CommandLine setup to the handler for processing at runtime
        return b.prepare().setExplainHelp(new CommandLine.ExplanationHelp() {
            @Override public void print(PrintStream out) {
                out.println("No distinction is made between short and long options.  They can be");
                out.println("intermixed freely:");
                out.println("\t-x --output=../../expanded -q\n");

                out.println("Some options take arguments:");
                out.println("\t--option=ARG\targument is mandatory");
                out.println("\t--option[=ARG]\targument is itself optional and will have a default\n");

                out.println("Mandatory arguments to long options are mandatory for short options too:");
                out.println("\t--pass=MYPASSWORD   <==>   -p MYPASSWORD\n");

                out.println("Short options without arguments can be combined into a group:");
                out.println("\t-c -o -e   <==>   -coe\n");

                out.println("Be careful with grouping short options taking optional arguments:");
                out.println("\t-ox        <==>   '-o' and '-x' (with '-x' taking its default arg)");
                out.println("\t-x o       <==>   '-x' with its default arg, followed by 'o' as");
                out.println("\t                  a filename argument; probably not what you want");
                out.println("\t-xo        <==>   '-x' with an argument of 'o'");
                out.println("When in doubt, use the long form.\n");

                out.println("Long options can be abbreviated if the result is unambiguous:");
                out.println("\t--verbos   <==>   --verbose");
                out.println("\t--verbo    <==>   --verbose");
                out.println("\t--verb     <==>   --verbose");
                out.println("\t--ver      <==>   error, is that --verbose or --version?\n");

                out.println("Option arguments containing spaces or other special punctuation should be\nescaped or quoted, as appropriate for your environment:");
                out.println("\teither -t\"C:\\My Work\\My Files\"");
                out.println("\tor     \"-tC:\\My Work\\My Files\"\n");

                out.println(StringUtils.wrap(
                    "Specifying a command file (with \"@FILE\") reads all of FILE as additional parameters "
                    + "to Encryption Wizard, whether they are additional options or input pathnames.  "
                    + "Contents of command files are separated by whitespace.  Quoting, backslash escaping, "
                    + "and recursive @FILE options are all supported; see the User Manual."));

                out.println("Option processing can be halted early by an isolated double-dash.  Any\nsunsequent parameters will be treated as input pathnames unconditionally:");
                out.println("\t--encrypt --pass=whatever -- -file-with-strange-name.txt\n");

                out.println("Options marked with '[+]' can be repeated as appropriate:");
                out.println("\t--hash=md5 --hash=sha256 --hash=sha512\n");

                out.print(StringUtils.wrap("The exit value will be 0 in the case of successful " +
                    "operations, or a positive number in the case of errors.  If an error occurs "+
                    "but -q has been specified, then the only way to determine which error it " +
                    "was is by the exit value:"));
                // The table is built from EXIT.values(), so a newly added exit code is listed
                // without further edits.
                for (EXIT code : EXIT.values())
                    out.format("\t%d\t%s\n", code.value(), code.user_explanation_code());
                out.print('\n');

                out.println(StringUtils.wrap("The -u/--usermode option overrides the type of " +
                    "console interaction and output.  This is typically not needed, and is " +
                    "provided for backwards compatability and unusual situations."));

                out.println(StringUtils.wrap("The -K/--keysize option overrides the choice of AES " +
                    "key length.  The default is to use the stored value from the GUI's advanced " +
                    "options settings (either -K128 or -K256, depending on the edition of " +
                    "Encryption Wizard).  Specifying anything higher than -K128 requires special " +
                    "JRE files as described in the User Manual."));
out.print(StringUtils.wrap("The -G/--genpass option defaults to using the same parameters " +
                    "as the GUI would have used; if you have not saved special defaults in the " +
                    "GUI, the built-in parameters for your edition will be used.  New parameters " +
                    "may be substituted with --genpass-param=FILE, where FILE has the same format " +
                    "as the saved 'passgen.conf' file.  FILE may also be a brace-enclosed " +
                    "expression instead of a filename, of the form '{TOTAL,UPPER,LOWER,SPECIAL,DIGITS}', " +
                    "for example,"));
                out.println("\t--genpass-param='{12,2,2,0,1}'   <==> no specials at all");
                out.println(StringUtils.wrap("Note that not every parameter can be changed via brace " +
                    "expressions.  Be aware that if your custom edition of Encryption Wizard enforces " +
                    "parameter minimums, they will still apply when --genpass-param is used."));
            }
        });
    } // ::setupCommandLineHandler

    private static void doMain(String[] args, boolean non_production) {
      // Can be null, in which case the stored-flags lookup is skipped and the help text uses
      // Constants.JAR_FILE_NAME as the program name.
      final Path jarpath = Constants.JAR_FILE_PATH;
      List<String> addflags = new ArrayList<String>();
if (jarpath != null) { // look up the app data path through an isolated classloader
      // The loader has a null parent, so DesktopProvider and whatever it needs come from the JAR
      // itself. getInstance and getApplicationDataPath are then called by reflection, and
      // try-with-resources closes the loader afterwards.
      try (URLClassLoader cl = new URLClassLoader(new URL[] {jarpath.toUri().toURL()}, null)) {
      try (PrintStream nul = new PrintStream(FileUtils.nullsink())) {
          // The "@@@>" trace lines reach stderr only with the "launch" debug flag; otherwise they
          // go to a null sink.
          final PrintStream w = Constants.isDebug("launch") ? err : nul;
          w.println("@@@> classloader active");
          Class<?> desktop_provider = cl.loadClass("mivelia.util.desktop.DesktopProvider");
          Method gi = desktop_provider.getDeclaredMethod("getInstance");
          Object o = gi.invoke(null);
          // The method is looked up with a Boolean parameter, and the false passed to invoke is
          // boxed to match.
          Method ev = desktop_provider.getDeclaredMethod("getApplicationDataPath", Boolean.class);
          Path ewappdata = (Path)ev.invoke(o, false);
          w.format("@@@> determined app data path as <<%s>>\n", ewappdata);
          Path config = FileUtils.getConfigFile(ewappdata, "ADDFLAGS");
          // Each line of the ADDFLAGS file, read as US-ASCII, becomes one argument. The file is
          // then unlinked, so the stored flags are used for a single launch only.
          if (Files.exists(config)) {
              w.format("@@@> addflags exists!  <<%s>>\n", config);
              addflags.addAll(
                  Files.readAllLines(config, StandardCharsets.US_ASCII));
              FileUtils.unlink(config);
          } else {
              w.format("@@@> addflags does not exist  <<%s>>\n", config);
          }
          w.println("@@@> classloader closing");
      }
      } catch (Throwable t) {
          // Any failure in this lookup, including reflection errors and I/O problems, prints its
          // stack trace and ends the process with HARDFAIL.
          t.printStackTrace();
          ewexit(EXIT.HARDFAIL);
      }
}

      // stored flags go in front of the real arguments
      if (!addflags.isEmpty()) {
        // Stored flags go in front, so explicit arguments are parsed after them: args
        // ["-e","a.txt"] with stored ["-q"] become ["-q","-e","a.txt"].
        int sz = addflags.size();
        String[] tmp = new String[args.length + sz];
        System.arraycopy(args, 0, tmp, sz, args.length);
        args = tmp;
        for (int i = 0; i < sz; ++i) {
            args[i] = addflags.get(i);
        }
      }

      // The merged array, stored flags included, is what gets registered.
      SysUtils.registerArgs(args);

      CommandLine.Results opts;
// With no arguments at all, parsing is skipped and an empty result is used, so no option counts as
// seen.
if (args.length > 0) {
      final String prog = jarpath != null ? jarpath.getFileName().toString()
                                          : Constants.JAR_FILE_NAME;
      CommandLine clh = setupCommandLineHandler();
      clh.setJarName(prog);
      try {
        // parse returns what is left once options are removed; these become the input names the
        // expansion job resolves later.
        args = clh.parse(args);
      } catch (IllegalArgumentException e) {
        // find first defined error message
        String message = null;
        // Walks the cause chain to the first non-empty message. An exception with a null message
        // whose cause reads "bad option" logs "bad option". Full help then goes to stderr, and the
        // exit code is CMDLINE_PARSE whether or not a message was found.
        for (Throwable t = e; t != null; t = t.getCause())
          if (   (message = t.getMessage()) != null
              &&  !message.isEmpty())
             break;

        if (message != null && !message.isEmpty())
            LOGGER.error("IllegalArgumentException while parsing command line:  " + message);
        clh.print_help(err, true, false);
        ewexit(EXIT.CMDLINE_PARSE);
      }
      opts = clh.getSeenOptions();

      _saw_verbose = opts.seen("verbose");
} else
    opts = CommandLine.Results.emptyCommandLine();

      // decide between GUI and text mode
      boolean usermode_is_gui = (CURRENT == Interactivity.WINDOWED);
      // --smart forces the GUI, and exclusive actions or --sys-info force text. An explicit
      // --usermode then overrides either, and the --smart/--usermode conflict is checked further
      // down.
      if (opts.seen("smart")) {
        usermode_is_gui = true;
        if (Constants.isDebug("cli")) err.println("<s/smart> presets usermode to GUI");
      } else if (opts.seenExclusiveActions() || opts.seen("sys-info")) {
        usermode_is_gui = false;
        if (Constants.isDebug("cli"))
            err.println("exclusive[-ish] action presets usermode to text");
      }

      if (opts.seen("usermode"))
        usermode_is_gui = opts.argFor("usermode").equals("gui");

      // The text-mode assignment runs after the quiet one, and CURRENT takes whatever
      // InformInquire.SET returns each time.
      if (opts.seen("quiet"))
        CURRENT = InformInquire.SET(Interactivity.ATTIC);
      if (!usermode_is_gui)
        CURRENT = InformInquire.SET(Interactivity.TEXTONLY);
      InformInquire.STATE(1, _saw_verbose);

      String lfile = null; {
        // Slot 0 is an output that Log.setupLogback fills with the log file destination, and slot
        // 1 holds the joined --log controls. A false result from setupLogback ends the process
        // with CMDLINE_PARSE.
        final String loggy[] = {
          null, /* destination */ StringUtils.join(opts.argsFor("log"), ",")
        };
        String lval = StringUtils.join(loggy, ",");
        // An empty joined string is passed as null.
        if (lval.isEmpty()) lval = null;
        if (!Log.setupLogback(opts.seen("quiet") || !usermode_is_gui, lval, loggy))
          ewexit(EXIT.CMDLINE_PARSE);
        lfile = loggy[0];
      }
      // Only done when logging actually goes to a file.
      if (lfile != null) FileUtils.sanePermissions(Paths.get(lfile), false);

      // The rolling log recorder starts only when windowed; the text-mode path halts it again
      // before any real work begins.
      if (CURRENT == Interactivity.WINDOWED) {
        // decide to record rolling log
        Log.startLogRecorder();
      }

      { final Logger tmp = Log.getFor(EncryptionWizard.class);
        // A null from Log.getFor leaves the fallback logger in place.
        if (tmp != null)
            LOGGER = tmp;
      }

      if (Constants.isDebug() || opts.seen("log")) {
        Log.colorSafe(false);
      }

      {
        // The three reflection-related exceptions count as recoverable and the GUI is kept. Any
        // other Throwable switches CURRENT to text-only, while usermode_is_gui keeps its earlier
        // value.
        boolean set_ui_replacement = false;
        if (CURRENT == Interactivity.WINDOWED) {
          try {
            GuiUtils.initSwingUI(PreferenceManager.getPreferences());
          } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow.  " +
              "Error follows.  Consider --usermode or --quiet if this continues.", e));
          } catch (Throwable t) {
            set_ui_replacement = true;
            LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing in text mode.  " +
              "Error follows.  Consider --usermode or --quiet if this continues.", t));
          }

          if (set_ui_replacement)
            CURRENT = InformInquire.SET(Interactivity.TEXTONLY);
        }
      }

// Read once here and used both in the startup log and as the base for resolving input and --match
// names.
final String cwd = System.getProperty("user.dir");
{
      LOGGER.info("INIT; startup {} in {}",
          StringUtils.join(SysUtils.getRunningJREComponents(), " "), cwd);
      LOGGER.info("INIT; command {}", System.getProperty("sun.java.command"));
      if (!addflags.isEmpty())
        LOGGER.info("INIT; additional arguments (typically from "
            + "previous session) {}", StringUtils.join(addflags, " "));
      // non_production comes from main, where the user chose to go on despite placeholder build
      // values.
      if (non_production)
        LOGGER.warn("INIT; problems were encountered during startup, user chose to continue!");

      LOGGER.info("INIT; JVM {} running {} {}, {}", System.getProperty("java.version"),
            "Encryption Wizard", Constants.VERSION, Constants.IMPLEMENTATION);
      if (lfile != null)
        LOGGER.info("INIT; logging to {}", lfile);
      LOGGER.debug("INIT; assertions are {}",
            EncryptionWizard.class.desiredAssertionStatus() ? "ON" : "OFF");
}

      // --smart together with any --usermode other than gui is rejected; this check runs only
      // after logging is set up, so the conflict can be logged.
      if (   opts.seen("smart")
          && opts.seen("usermode")
          && !opts.argFor("usermode").equals("gui")) {
        InformInquire.informErrorText("Conflicting options", "The '-s' and '-u' options cannot be used together.");
        ewexit(EXIT.CMDLINE_PARSE);
      }

      // argument to pass to the GUI's escrow key warning
      int ekmwarn = 0;

      // The "crypto" debug flag is passed to the provider factory, and the resulting provider is
      // also passed to MessageDigesters.
      final Hut8 cp = Hut8.createCryptoProvider(Constants.isDebug("crypto"));
      MessageDigesters.transition_source(cp);

      EscrowKeyManager ekm = EscrowKeyManager.getManager();
      switch (ekm.status()) {
      case UNUSUAL: {
        // Any result below 2, including the one paired with "Exit Program", ends with ESCROW_KEYS.
        // 2 continues, and 3 continues and asks the GUI for the escrow warning.
        int choice = InformInquire.inquireSimple(
          "Something odd happened while loading the escrow key certificates." +
          "  Details are available in Help->Log.",
          1, "Exit Program",
          2, "Continue",
          3, "View Log");
        if (choice < 2) ewexit(EXIT.ESCROW_KEYS);
        LOGGER.info("INIT; problems with escrow key manager but user chose to continue");
        if (choice == 3) ekmwarn = 1; }
        break;
      // UNSET logs a warning and then runs the same code as ERROR.
      case UNSET:
        LOGGER.warn("Escrow key manager didn't complete setup!");
        // intentional fall-through
      case ERROR:
        InformInquire.informErrorText("Escrow Key Manager error", "A serious problem "
          + "occurred while loading the escrow key certificates.  Details are "
          + "available in Help->Log, which will be displayed before exiting.");
        // In GUI mode exiting is put off so the GUI can act on ekmwarn 2, while text mode exits at
        // once with ESCROW_KEYS.
        if (usermode_is_gui)
          ekmwarn = 2;
        else
          ewexit(EXIT.ESCROW_KEYS);
        break;
      case OKAY_KEYSLOADED:
        final int nkeys = ekm.size();
        // Picks singular or plural, so a count of 1 logs "1 escrow key".
        LOGGER.info("INIT; Loaded {} escrow {}.", nkeys, nkeys == 1 ? "key" : "keys");
        break;
      // Any other status goes on without comment.
      default:
      }

      String ec = null;
      try {
        // Without --cryptotest the default transformation is probed anyway, so every startup logs
        // the key-strength line. With --cryptotest, for example "aes/gcm/nopadding", the
        // uppercased name is probed, printed and the process exits.
        ec = opts.argFor("cryptotest");
        if (ec != null)
            ec = ec.toUpperCase(Locale.ENGLISH);
        else // ! opts.seen("cryptotest")
            ec = "AES/CBC/PKCS5Padding";
        String kslen = cp.keyUtils().keyStrengthDescription(ec);
        if (opts.seen("cryptotest")) {
            out.println(kslen);
            ewexit(EXIT.SUCCESS);
        } else
            LOGGER.info("INIT; {}", kslen);
      } catch (Throwable t) {
        // Any probe failure ends with HARDFAIL. With --verbose the full dump is shown; otherwise
        // the message depends on whether the failed transformation was the default one.
        if (opts.seen("verbose"))
          dumpFailure("Could not probe for '" + ec + "' crypto capabilities!", t);
        else if (!"AES/CBC/PKCS5Padding".equalsIgnoreCase(ec))
          InformInquire.informErrorText("Crypto test failure", "Encountered an error "
            + "when testing for '%s' capabilities.  You can get more information by "
            + "re-running this program from a command line with the '--verbose' flag.", ec);
        else
          InformInquire.informErrorText("Crypto test failure", "Encountered an error "
            + "when testing cryptography capabilities!  Something is likely very wrong "
            + "with your Java installation.  You can get more information by "
            + "re-running this program from a command line with the '--verbose' flag.");
        ewexit(EXIT.HARDFAIL);
      }

      if (opts.seen("sys-info")) {
        // Dumps the gathered system information with "== NAME ==" style headers and exits with
        // success.
        SysUtils.gatherSystemInfo(false).dump(out, "\n== ", " ==", "", "");
ewexit(EXIT.SUCCESS);
      }

      final DesktopProvider desktop = DesktopProvider.getInstance();

      if (opts.seen("run-platform")) {
          // Splits at the first colon only: "CMD:a:b" gives the command "cmd" (lowercased) and the
          // argument "a:b", while "cmd:" or a value with no colon leaves the argument null.
          final String platform = opts.argFor("run-platform");
          final String[] fields = platform.split(":", 2);
          final String pacmd    = fields[0].toLowerCase();
          final String paarg    = fields.length >= 2 && !fields[1].isEmpty() ? fields[1] : null;

          if (pacmd.isEmpty()) {
            err.println("Platform command cannot be empty.");
            ewexit(EXIT.CMDLINE_PARSE);
          }

          if ("help".equals(pacmd)) {
              // The list alternates option name and description. A null, empty or odd-sized list
              // is treated as having no platform actions.
              List<String> help_platform = desktop.getPlatformCLIOpts();
              int siz = help_platform != null ? help_platform.size() : 0;
              if (help_platform == null || siz == 0 || siz % 2 != 0) {
                  out.format("There are no actions specific to %s in this release.\n", desktop.osLabel());
                  ewexit(EXIT.SUCCESS);
              }

              out.format("\nPossible --run-platform actions for %s:\n\n", desktop.osLabel());
              for (int ix = 0; ix < siz; ix += 2) {
                  final String opt = help_platform.get(ix);
                  final String str = help_platform.get(ix + 1);

                  final String[] strings = str.split("\\s+");
                  final StringBuilder sb = new StringBuilder(100);

                  // Simple word wrap against the terminal width minus one, so with 80 columns a
                  // line breaks once it would pass 79. The first line is the name padded to 27
                  // characters after two spaces, and continuation lines begin with 31 spaces; a
                  // name longer than 27 characters is not cut.
                  final int col = StringUtils.getColumns() - 1; // -1 == new line advance
                  sb.append(String.format("  %-27s", opt));
                  for (String x : strings) {
                      if ((sb.length() + x.length() + 1) > col) {
                          out.println(sb.toString());
                          sb.setLength(0);
                          for (int rest = 31; rest > 0; --rest)
                              sb.append(' ');
                      }
                      sb.append(' ').append(x);
                  }
                  out.println(sb.toString());
                  out.println();
              }

              out.println(StringUtils.wrap(
                  "Optionally, the running log may be captured to 'logfile' for later review by "
                  + "appending '-Lf:logfile' to the command."));
              ewexit(EXIT.SUCCESS);
          }

          // Every branch ends in ewexit: SUCCESS when the provider handles the command,
          // CMDLINE_PARSE for an unknown command, HARDFAIL when it throws DesktopException.
          EXIT ret = EXIT.HARDFAIL;
          try {
              if (desktop.isKnownPlatformOpt(pacmd)) {
                  desktop.handlePlatformOpt(pacmd, paarg);
                  ret = EXIT.SUCCESS;
              } else {
                  err.format("Unknown platform option '%s'", pacmd);
                  err.println();
                  ret = EXIT.CMDLINE_PARSE;
              }
          } catch (DesktopException e) {
              InformInquire.informErrorText("Platform command",
                    "Error while processing action '%s':  %s\n", pacmd, e.getMessage());
              ret = EXIT.HARDFAIL;
          }
          ewexit(ret);
      }

 // A final copy of the remaining parameters so the anonymous Callable can capture it.
 final String[] inputs = args;
 // The job resolves explicit names and then --match results against cwd. A bad name in either step
 // shows the error, logs it and ends the process with CMDLINE_PARSE from inside the job. Both
 // modes receive the job rather than a finished list.
 final Job filist = Job.work("input file expansion", new Callable<List<EWFile>>() {

// The --match arguments are captured when the Callable is created, not when it runs.
final List matchscan = opts.argsFor("match");
@Override public List<EWFile> call() {
 final List<EWFile> ret;

 try {
  ret = EWFile.newResolveNamesAgainstBase(cwd, inputs);
 } catch (IllegalArgumentException iae) {
  LOGGER.error(InformInquire.informErrorText("Bad input file", iae.getMessage()));
  throw ewexit(EXIT.CMDLINE_PARSE);
 }

 final List<EWFile> ret2;

 try {
  ret2 = EWFile.newMatchNamesAgainstBase(cwd, matchscan);
 } catch (IllegalArgumentException iae) {
  LOGGER.error(InformInquire.informErrorText("Bad matched file", iae.getMessage()));
  throw ewexit(EXIT.CMDLINE_PARSE);
 }

 // Explicit names come first and matched names after them. With no explicit names, the matched
 // list is returned as it is; otherwise the matched names are appended and ret is returned
 // whatever addAll reports. Inputs [a, b] with a match of [c] give [a, b, c].
 return ret.isEmpty() ? ret2 : ret.addAll(ret2) ? ret : ret; }
}, Collections.<EWFile>emptyList());

      // Stays null on the text path; on the GUI path startGUI may return further work to run.
      Callable<Void> other_gui_work = null;

      if (!usermode_is_gui) { // CLI text mode
      {
        try {
          // A splash screen left over from launch is closed before console output; no splash or no
          // support for one is simply ignored.
          SplashScreen splash = SplashScreen.getSplashScreen();
          if (splash != null)
              splash.close();
        } catch (IllegalStateException | UnsupportedOperationException ise) {}
      }

        Log.haltLogRecorder(true); // all lines must go out NOW
        Log.colorSafe(false);

        desktop.prepRealWork(false);
        // Text mode runs to completion here and then exits with success, so the code below serves
        // only the GUI path.
        CommandLineMode.startCLI(opts, filist, cp);

ewexit(EXIT.SUCCESS);
      } else { // GUI
        // With the "io.hmac" debug flag the GUI log accumulator is stopped, because that flag
        // produces a very large volume of output.
        if (Constants.isDebug("io.hmac")) {
          LOGGER.warn("Expecting tons of logging and stderr output; disabling GUI log accumulator.");
          Log.haltLogRecorder(false);
        }

        desktop.prepRealWork(true);
        other_gui_work = GuiMode.startGUI(opts, filist, cp, ekmwarn);
      }

// Only the GUI path reaches this line, since the text path has already exited.
InformInquire.STATE(0, GuiMode.getPrimaryFrame());

      if (other_gui_work == null)
          return; // all done

      // Final copy of the returned work so the anonymous Callable below can capture it.
      final Callable<Void> otherGuiWork = other_gui_work;

      // The recommended stretch iteration count is calculated first and the GUI's extra work runs
      // after it, with the whole sequence handed to Job.work.
      Callable<Void> all_the_work = new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            CryptoUtils.calculateRecommendedStretchIterations();
            otherGuiWork.call();
            return null;
          }
      };

      Job.work(all_the_work);
    } // ::doMain

    /**
     * Logs an uncaught exception with an owner label, the thread's name and its id, then hands it
     * to the previous handler when there is one.
     */
    public static class LogCatcher implements UncaughtExceptionHandler {
      public LogCatcher(String owner, UncaughtExceptionHandler prev) {
        label = owner; this.prev = prev;
      }

      public LogCatcher(String owner) {
        // Chains to the handler the current thread has at the moment of construction.
        this(owner, Thread.currentThread().getUncaughtExceptionHandler());
      }

      public void uncaughtException(Thread t, Throwable o) {
        logFailure(String.format("failure in %s thread '%s', id %d", this.label, t.getName(), t.getId()), o);
        if (this.prev != null) this.prev.uncaughtException(t, o);
        return;
      }

      private final String label;
      private final UncaughtExceptionHandler prev;
    }

    public static void main(String[] args) {
      try {
        boolean gui_headless = false;
        try {
            // A HeadlessException from the query is treated the same as a headless answer.
            gui_headless = GraphicsEnvironment.isHeadless();
        } catch (HeadlessException e) {
            gui_headless = true;
        }

        boolean has_stdin;
        try {
          // Standard input counts as present if available() does not throw; the number it returns
          // is ignored.
          System.in.available();
          has_stdin = true;
        } catch (IOException ioe) {
          has_stdin = false;
        }

        final boolean has_console = System.console() != null;

        // Headless with neither standard input nor a console gives ATTIC, headless otherwise gives
        // TEXTONLY, and a usable display gives WINDOWED.
        if (gui_headless)
            CURRENT = !has_stdin && !has_console ? Interactivity.ATTIC
                                                             : Interactivity.TEXTONLY;
        else
            CURRENT = Interactivity.WINDOWED;

        InformInquire.SET(CURRENT);
        if (Constants.isDebug("launch"))
            err.format("gui_headless %B, has_stdin %B, has_console %B, " +
                    "default interactivity %S\n", gui_headless, has_stdin,
                    has_console, CURRENT.name());

        // backstop catcher
        final UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // null is passed as the chained handler so LogCatcher's own chaining is skipped. The
        // override instead chains to the default handler captured above, so each uncaught
        // exception is logged once and then passed on once.
        Thread.setDefaultUncaughtExceptionHandler(new LogCatcher("EW main", null) {
            @Override public void uncaughtException(Thread t, Throwable o) {
                super.uncaughtException(t, o);
                if (prev != null) prev.uncaughtException(t, o);
            }
        });

        boolean non_production = false;

        // Placeholder build values indicate a damaged or unusually located JAR. Setting the system
        // property mivelia.freestanding to true skips this check.
        if (    ( Constants.VERSION.equals("(UNKNOWN_VERSION)") ||
                  Constants.IMPLEMENTATION.equals("(UNKNOWN_IMPLEMENTATION)") ||
                  Constants.JAR_FILE_NAME.equals("(UNKNOWN_LOCATION)") ) &&
                !Boolean.getBoolean("mivelia.freestanding")) {

            // Marks the run so doMain logs a warning that the user chose to continue.
            non_production = true;

            // Sets the system look-and-feel for the dialog below; any failure drops to text-only
            // interaction for it.
            if (CURRENT == Interactivity.WINDOWED) {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                } catch (Throwable t) {
                    CURRENT = InformInquire.SET(Interactivity.TEXTONLY);
                }
            }

            String contact = "ew-support@helpdesk.example";
            // The build's contact, when it has one, is named before the built-in address.
            if (BuildConfig.contact != null) contact = BuildConfig.contact + " or " + contact;

            final int proceed = InformInquire.inquire(null,
                "JAR access failure",
                28,
                String.format(
                    "Encryption Wizard's own JAR file is either " +
                    "damaged or in a very unusual location.  Please check that the file " +
                    "has not been corrupted.##If you are running the JAR from a " +
                    "network location, it is recommended to copy the JAR to a local " +
                    "temporary drive first.  If this is not feasible and you are on " +
                    "Windows, it is recommended to map the network location to a drive " +
                    "letter, and run the JAR from the mapped drive.  Using UNC network " +
                    "paths ('\\\\server\\path\\to\\EW.jar') is unsupported as they are " +
                    "not stable enough for Encryption Wizard.##<b>Choosing 'Try Anyhow' " +
                    "will continue running Encryption Wizard until it encounters " +
                    "unrecoverable errors.  This is strongly discouraged</b>, but you can " +
                    "see how far you get.  Do not risk crucial data!##" +
                    "You may also contact " + contact + " if you have already tried " +
                    "these steps without success.  Include the following text block in " +
                    "your message:##[%s] [%s] [%s] [%s]",
                    Constants.VERSION, Constants.IMPLEMENTATION,
                    Constants.JAR_FILE_NAME, System.getProperty("sun.java.command")),
                28, "Exit",
                17, "Try Anyhow");
            // Only the response paired with "Try Anyhow" continues; any other result ends the
            // process with CANCEL.
            if (proceed != 17) ewexit(EXIT.CANCEL);
        }

        doMain(args, non_production);
      } catch (Throwable t) {
        // Any Throwable escaping startup is dumped, logged and turned into the UNCAUGHT exit code.
        logFailure("backstop catch", t);
        ewexit(EXIT.UNCAUGHT);
      }
    }

}
