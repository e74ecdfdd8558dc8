/*
 * Configures logback for the program and hands out SLF4J loggers grouped by category. setupLogback
 * loads two patterns from a properties file and parses a comma-separated control string into
 * deferred actions. It then resets logback, configures it from logback.xml and runs those actions
 * in order; makeFileLogger, redirectStandardStreams and colorSafe are reached through them. The
 * want array is shared by getFor and those actions, and decides whether a category's loggers are
 * returned directly or wrapped in ThresholdLogger. The recorder methods attach a root appender
 * that collects events into a Swing list model for a GUI to show.
 */
package mivelia;

import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.desktop.LinuxDesktopProvider;
import mivelia.util.desktop.MacDesktopProvider;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.DefaultListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import uk.org.lidalia.sysoutslf4j.context.LogLevel;
import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public final class Log {
    /**
     * Each name is the prefix of its loggers' names and is matched case-insensitively against
     * control entries; the ordinal indexes want and the per-category file array in setupLogback.
     */
    public enum Cat {
        GENERAL, SUBPROCESS, PREFS, WZDIO, TASK, SMARTCARD, PASSGEN;
    }

    /**
     * With this third part, as in "task:task.log:nocon", the category logger is made non-additive,
     * so its events stop reaching the root logger's appenders.
     */
    private static final String NO_ADDITIVE_SUBARG = "nocon";
    /**
     * Fetched once at class load; the cast only holds when logback is the SLF4J binding.
     */
    private static final LoggerContext logFactoryContext;
    /**
     * Indexed by category ordinal; getFor reads it on every call, so a logger handed out before
     * setupLogback's actions run keeps the choice made then.
     */
    private static final boolean[] want = new boolean[Cat.values().length];
    private static boolean REDIRECTED_STDSTREAMS_P = false;
    /**
     * Taken from logback.xml and stopped at once; it writes nothing and only supplies the pattern
     * and append flag for makeFileLogger.
     */
    private static FileAppender<ILoggingEvent> baseFileAppender;
    private static String baseFilePattern;
    private static String guiPattern;
    private static boolean strippedHighlighting;
    /**
     * Holds the DefaultListModel created by startLogRecorder; it is null before that and after
     * haltLogRecorder(true).
     */
    @SuppressWarnings({ "null", "nullness" })
    private static Object GUILOG = null;

    static {
        for (int i = 0; i < want.length; ++i) want[i] = false;
        // Only GENERAL starts enabled, so getFor(Class) gives plain logback loggers by default.
        want[0] = true;
        logFactoryContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        strippedHighlighting = false;
    }

    /**
     * Builds "CATEGORY.derivedname", e.g. "TASK.mivelia.Foo"; if the category is wanted, that
     * logback logger is returned as it is.
     */
    public static final Logger getFor(Cat cat, String derivedname) {
        int i = cat.ordinal();

        String name = cat.toString() + '.' + derivedname;
        if (want[i]) return logFactoryContext.getLogger(name);
        else {
            // A category that is not wanted gets "GENERAL.TASK.mivelia.Foo", which by logback's
            // dotted hierarchy inherits GENERAL's level unless that name is configured itself.
            ch.qos.logback.classic.Logger impl = logFactoryContext.getLogger("GENERAL." + name);
            return new ThresholdLogger(impl);
        }
    }

    public static final Logger getFor(Cat cat, Class<?> clazz) {
        return getFor(cat, clazz.getName());
    }

    public static final Logger getFor(Class<?> clazz) {
        return getFor(Cat.GENERAL, clazz.getName());
    }

    /**
     * Opens a new FileAppender with the base file pattern, attaches it to catlogger and returns
     * the file's absolute path, or null when the template is unusable. It needs setupLogback to
     * have set baseFileAppender first.
     */
    private static final
    String makeFileLogger(ch.qos.logback.classic.Logger catlogger, String logfiletemplate) {
        String logpat = ((PatternLayoutEncoder)baseFileAppender.getEncoder()).getPattern();
        assert(baseFilePattern.equals(logpat));
        // Stays 0 when there is no %N; it also ends up in the appender name.
        int dupcount = 0;
        PatternLayoutEncoder encoder;
        FileAppender<ILoggingEvent> fileappender;

        encoder = new PatternLayoutEncoder();
        encoder.setContext(logFactoryContext);
        encoder.setPattern(logpat);
        encoder.start();

        // %N in the file name is replaced by the first number giving a file that does not exist yet
        if (logfiletemplate.contains("%N")) {
            try {
                Path templ = Paths.get(logfiletemplate).toAbsolutePath();
                Path base = templ.getFileName();
                if (base == null) {
                    System.err.format("Logfile pattern '%s' consists only of a directory!\n", templ);
                    return null;
                }
                // %N becomes %d for String.format; with "run-%N.log", and run-1.log and run-2.log
                // existing, the loop settles on run-3.log in the same directory.
                String basetemplate = base.toString().replace("%N", "%d");
                // The pre-increment test ends the search only if the counter wraps past
                // Integer.MAX_VALUE, which leaves the template unchanged.
                for (; ++dupcount > 0;) {
                    Path nt = templ.resolveSibling(String.format(basetemplate, dupcount));
                    if (!Files.exists(nt)) {
                        logfiletemplate = nt.toString();
                        break;
                    }
                }
            } catch (InvalidPathException e) {
                e.printStackTrace();
                return null;
            }
        }

        fileappender = new FileAppender<>();
        fileappender.setContext(logFactoryContext);
        // For the root logger without %N the name is "ROOTFile0".
        fileappender.setName(catlogger.getName() + "File" + dupcount);
        fileappender.setFile(logfiletemplate);
        fileappender.setEncoder(encoder);
        fileappender.setAppend(baseFileAppender.isAppend());
        fileappender.start();

        catlogger.addAppender(fileappender);
        // The cast relies on logback's FileAppender having opened a ResilientFileOutputStream; the
        // path returned is absolute even when the template was relative.
        ResilientFileOutputStream rOS = (ResilientFileOutputStream)fileappender.getOutputStream();
        return rOS.getFile().getAbsolutePath();
    }

    /**
     * Sends System.out and System.err through SLF4J at DEBUG, then wraps System.err in an
     * autoflushing stream. It expects the root logger to carry an appender named CONSOLE.
     */
    private static final void redirectStandardStreams() {
        if (REDIRECTED_STDSTREAMS_P) return;
        ch.qos.logback.classic.Logger catlogger = logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<?> appender = catlogger.getAppender("CONSOLE");
        // The console appender is stopped while the streams are being swapped, and restarted
        // afterwards unless console output had already been turned off.
        final boolean console_on = appender.isStarted();
        appender.stop();
        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J(LogLevel.DEBUG, LogLevel.DEBUG);
        if (console_on) appender.start();
        // unbuffered System.err
        System.setErr(new PrintStream(System.err, true) {
            // Passes single bytes straight to the wrapped stream, which is the System.err
            // installed by the SLF4J redirect just above.
            @Override
            public void write(int b) {
                    ((PrintStream) out).write(b);
                }

            // Byte ranges are turned into a String with the default charset and printed, so they
            // pass through the wrapped stream's print path.
            @Override
            public void write(byte[] buf, int off, int len) {
                    ((PrintStream) out).print(new String(buf, off, len));
                }
            });
        // Set only after the swap, so any later call returns at once.
        REDIRECTED_STDSTREAMS_P = true;
    }

    /**
     * Runs the full setup with no controls, or with "v" when verbose. The console stays on, and
     * the main logfile name ends up in a throwaway box.
     */
    @SuppressWarnings("nullness")
    public static final
    boolean setupLogbackAllDefault(boolean verbose) {
        String[] namebox = new String[1];
        return setupLogback(false, verbose? "v":null, namebox);
    }

    /**
     * Returns false when the properties or logback.xml cannot be loaded, when any action fails,
     * and also after printing the "?" summary, so false means the caller should not go on. Unless
     * a "c" entry is given, stopConsole stops the root CONSOLE appender, and an "f" entry puts its
     * file's path into mainLogfileName[0].
     */
    @SuppressWarnings("nullness")
    public static final
    boolean setupLogback(boolean stopConsole, String controls, String[] mainLogfileName) {
        try {
            Properties prop = new Properties();
            InputStream inpStream = SysUtils.getEWStream("config/log.properties");
            try {
                prop.load(inpStream);
                baseFilePattern = prop.getProperty("EW_LOG_FILEPAT");
                guiPattern = prop.getProperty("EW_LOG_GUIPAT");
            } finally {
                if (inpStream != null) inpStream.close();
            }
        } catch (IOException e) { e.printStackTrace(); return false; }

        int tsiz = Cat.values().length;
        boolean showSummary = false;
        Level defaultLevel = Level.INFO;
        // actions run after logback has been configured
        List<java.util.concurrent.Callable<Boolean>> fixups =
            new ArrayList<>(tsiz);
        /* log file name per category, if any */
        String[] loggable = new String[tsiz];

        // Each entry is split on ':' into at most three parts, and the first part picks the action
        // case-insensitively, e.g. "v,task:task.log:nocon,f:C:\\logs\\main.log".
        if (controls != null && !controls.isEmpty()) for (String sp: controls.split(",")) {
            String[] parts = sp.split(":", 3);
            switch (parts[0].toLowerCase()) {
            case "c": // keep the console appender running
                stopConsole = false;
                break;
            // This is deferred because colorSafe edits the CONSOLE encoder, which only exists once
            // logback.xml has been applied below.
            case "b":
                fixups.add(new java.util.concurrent.Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            colorSafe(true);
                            return Boolean.TRUE;
                        }
                    });
                break;
            case "f": {
                // An "f" with no path is ignored.
                if (parts.length < 2 || parts[1].isEmpty()) break;

                String msz = null;
                switch (parts.length) {
                // "f:C:\\x.log" splits into "f", "C" and "\\x.log", and the one-letter part is
                // joined back into "C:\\x.log". With a longer second part control falls into case
                // 2, so "f:a.log:junk" keeps just "a.log".
                case 3: if (parts[1].length() == 1) { msz = parts[1]+':'+parts[2]; break; }
                case 2: msz = parts[1]; break;
                case 1: break;
                default: throw new IllegalStateException("impossible 'f' special <<"+sp+">>");
                }
                if (msz == null) break;
                final String logfiletemplate = msz;
                fixups.add(new java.util.concurrent.Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            // This runs after configuration, so baseFileAppender has been set by
                            // then.
                            mainLogfileName[0] = makeFileLogger(logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME), logfiletemplate);
                            return Boolean.TRUE;
                        }
                    });
                break;
            }
            case "r":   // falls through: redirecting also turns on verbose logging
                fixups.add(new java.util.concurrent.Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            redirectStandardStreams();
                            return Boolean.TRUE;
                        }
                    });
            // defaultLevel goes to logback.xml as a property. The action then sets root to ALL and
            // enables every category from index 1, since GENERAL is already on.
            case "v":
                defaultLevel = Level.ALL;
                fixups.add(new java.util.concurrent.Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME).
                                setLevel(Level.ALL);
                            for (int i = 1; i < tsiz; ++i) want[i] = true;
                            return Boolean.TRUE;
                        }
                    });
                break;
            case "+":   // default level ALL for logback.xml
                defaultLevel = Level.ALL;
                break;
            // The summary is printed after every action has run, and it makes setupLogback return
            // false.
            case "?":
                showSummary = true;
                break;
            default:
            {
                // Any other first part is taken as a category name, checked only when its action
                // runs, so a bad name fails the whole setup at that point. The second part
                // switches the category on or off, and any other value is a file path, which also
                // enables it.
                Boolean enableCat = Boolean.TRUE;
                String tofileSpec = null;
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    switch (parts[1].toUpperCase()) {
                    case "ON": case "YES": case "ENABLE":
                        enableCat = true; break;
                    case "OFF": case "NO": case "DISABLE":
                        enableCat = false; break;
                    default:
                        tofileSpec = parts[1];
                        // Same drive-letter rejoin as for "f"; parts[2] then keeps only what
                        // follows the path's next colon, so "io:C:\\x.log:nocon" still has its
                        // subargument.
                        if (parts.length > 2 && tofileSpec.length() == 1) {
                            String[] rest = parts[2].split(":", 2);
                            tofileSpec = tofileSpec+':'+rest[0];
                            parts[2] = rest.length > 1 ? rest[1] : "";
                        }
                    }
                }
                final String tofile = tofileSpec;
                final Boolean enable = enableCat;
                // Empty unless a third part is present; only NO_ADDITIVE_SUBARG has an effect.
                final String subarg = parts.length > 2 && !parts[2].isEmpty() ? parts[2]: "";
                final String control = parts[0].toLowerCase();

                fixups.add(new java.util.concurrent.Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            Cat cat;
                            try {
                                cat = Cat.valueOf(control.toUpperCase());
                            } catch (IllegalArgumentException e) {
                                System.err.format("Unknown logging category '%s'\n", control);
                                return Boolean.FALSE;
                            }
                            int cai = cat.ordinal();
                            // Enabling sets the logger named after the category, e.g. "TASK", to
                            // ALL, and its "TASK.x" children from getFor inherit that level.
                            want[cai] = enable;
                            if (enable) {
                                ch.qos.logback.classic.Logger cl = logFactoryContext.getLogger(cat.toString()); 
                                cl.setLevel(Level.ALL);
                                if (subarg.equals(NO_ADDITIVE_SUBARG)) cl.setAdditive(false);
                                // The path is kept only for the "?" summary.
                                if (tofile != null) loggable[cai] = makeFileLogger(cl, tofile);
                            } else {
                                logFactoryContext.getLogger(cat.toString()).setLevel(Level.OFF);
                            }
                            return Boolean.TRUE;
                        }
                    });
            }
            }
        }

        try {
            JoranConfigurator config = new JoranConfigurator();
            config.setContext(logFactoryContext);
            // reset drops every earlier appender and level, so calling setupLogback again starts
            // from a blank context; the level property is put in afterwards for logback.xml to
            // use.
            logFactoryContext.reset();
            logFactoryContext.putProperty("EW_LOG_DEFAULT_LEVEL", defaultLevel.levelStr);
            config.doConfigure(SysUtils.getEWStream("config/logback.xml"));
            if (stopConsole) logFactoryContext.
                getLogger(Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE").stop();
            // FILEBase must be on a logger named _PLACEHOLDER; if it is missing, the cast gives
            // null and the stop call throws.
            baseFileAppender = (FileAppender<ILoggingEvent>)
                logFactoryContext.getLogger("_PLACEHOLDER").getAppender("FILEBase");
            baseFileAppender.stop();
            // Removing the java.util.logging root handlers before installing the bridge keeps JUL
            // records from being printed twice.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
        } catch (JoranException e) { e.printStackTrace(); return false; }

        // Actions run in the order of the control entries; the first false or exception ends
        // setup, and actions already run stay applied.
        for (java.util.concurrent.Callable<Boolean> fixup: fixups) {
            try {
                if (!fixup.call()) return false;
            } catch (Exception e) { e.printStackTrace(); return false; }
        }

        if (showSummary) {
            final
            Cat[] cats = Cat.values();
            String[] catstrs = new String[cats.length];
            for (int i = 0; i < cats.length; ++i)
                catstrs[i] = cats[i].name().toLowerCase();
            System.err.println(">> controls +(thlds), v(thlds,cats), b(nocol,atend),\n"+
                               ">>    c(onsole), r, f:file, cat:file:"+NO_ADDITIVE_SUBARG);
            System.err.format(">> categories %s\n", StringUtils.join(catstrs, ", "));
            if (mainLogfileName[0] != null)
                System.err.format(">> main logfile %s\n", mainLogfileName[0]);
            for (int i = 0; i < cats.length; ++i) {
                Cat l = cats[i];
                int lv = l.ordinal();
                if (want[lv])
                    System.err.format(">> active %s%s\n", l.name(),
                                      loggable[lv]!=null?" to "+loggable[lv]:"");
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings("nullness")
    public static final void colorSafe(boolean force) {
        // Stripping happens at most once, because a second pass would find nothing to change
        // anyway.
        if (strippedHighlighting) return;
        // force always strips. Without it, stripping happens only when TERM is unset and the
        // desktop is neither Linux nor Mac.
        if (!force) {
            // keep highlighting on terminals and on Linux/Mac desktops
            if (System.getenv("TERM") != null) return;
            DesktopProvider dp = DesktopProvider.getInstance();
            if (dp instanceof LinuxDesktopProvider ||
                dp instanceof MacDesktopProvider) return;
        }
        // strip %highlight(...) from the console pattern
        PatternLayoutEncoder encoder = (PatternLayoutEncoder)
            ((ConsoleAppender<?>)logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE")).getEncoder();
        // The non-greedy regex needs a trailing space: "%highlight(%-5level) %msg" becomes
        // "%-5level %msg"; restarting the encoder applies the new pattern.
        encoder.setPattern(encoder.getPattern().replaceAll("%highlight\\((.+?)\\) ", "$1 "));
        encoder.start();
        strippedHighlighting = true;
    }

    /**
     * Returns the recorder's list model (or null), a layout for the GUI pattern and one for the
     * file pattern, both built fresh on each call. Their patterns come from setupLogback, so that
     * must run first.
     */
    public static final Object[] fetchLogRecorderInfo() {
        PatternLayout guiLayout = new PatternLayout();
        guiLayout.setContext(logFactoryContext);
        guiLayout.setPattern(guiPattern);
        guiLayout.start();

        PatternLayout fileLayout = new PatternLayout();
        fileLayout.setContext(logFactoryContext);
        fileLayout.setPattern(baseFilePattern);
        fileLayout.start();

        return new Object[] { GUILOG, guiLayout, fileLayout };
    }

    /**
     * Each call creates a new model and a new appender, and GUILOG is replaced by the new model.
     */
    @SuppressWarnings({ "unchecked", "nullness" })
    public static final void
    startLogRecorder() {
        DefaultListModel<ILoggingEvent> modelVector =
            new DefaultListModel<>();
        GUILOG = modelVector;
        modelVector.ensureCapacity(50);
        AppenderBase<ILoggingEvent> ap =
            new AppenderBase<ILoggingEvent>() {
                protected void
                append(ILoggingEvent eventObject) {
                    // Without these two calls the event would format its message, thread data and
                    // caller location lazily, after the logging call has returned; here they are
                    // fixed while the event is still current.
                    eventObject.prepareForDeferredProcessing();
                    eventObject.getCallerData();
                    modelVector.addElement(eventObject);
                }
            };
        ap.setContext(logFactoryContext);
        ap.setName("Log Recorder");
        ap.start();
        // On the root logger it gets events from every logger that is still additive.
        logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME)
            .addAppender(ap);
    }

    // clear also drops the recorded events
    @SuppressWarnings("nullness")
    public static final void
    haltLogRecorder(boolean clear) {
        // Null means the recorder was never started or its events were already dropped; halting
        // without clear keeps the model for fetchLogRecorderInfo.
        if (GUILOG == null) return;
        ch.qos.logback.classic.Logger cx =
            logFactoryContext.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> ap =
            cx.getAppender("Log Recorder");
        if (ap != null) {
            ap.stop();
            cx.detachAppender(ap);
        }
        if (clear) GUILOG = null;
    }

    public static final String
    d(Throwable e) {
        if (e == null) return "<<null exception>>";
        Class<?> c = e.getClass();
        String name = c.getCanonicalName();
        if (name == null) name = c.getName();
        return "["+name+"]: <<"+e.getMessage()+">>";
    }

    /**
     * The logger is built over whatever System.err is at the call, which after
     * redirectStandardStreams is the replaced stream.
     */
    public static final Logger mkfallback() {
        return new FallbackLogger(System.err);
    }

}
