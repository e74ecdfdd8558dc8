package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.EncryptionWizard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Process-level helpers: callback shapes, exit-time cleanup, application resources, the running
 * JVM's command line, restarting, and the --sys-info report.
 */
public final class SysUtils {

	private SysUtils() { }

	/**
	 * The logger is created only when first used, not when the class loads and installs its hook.
	 */
	private static class LoggerHolder {
		static final Logger LOGGER = Log.getFor(SysUtils.class);
	}

	/** A callback taking one argument. */
	public interface Callable1<A, R> {
		R call(A arg) throws Exception;
	}

	/** A callback taking any number of arguments; each caller documents what it passes. */
	public interface CallableN<R> {
		R call(Object... arg) throws Exception;
	}

	/**
	 * Work run at program exit.  The stream is the console's stderr as it was when this class
	 * loaded (ewexit silences System.err before exiting).  A nonzero result means failure.
	 */
	public interface CleanupCallback extends Callable1<PrintStream, Integer> { }

	/*
	 * Exit-time cleanups, run by one shutdown hook, most recently registered first.
	 */
	private static final PrintStream CLEANUP_ERR = System.err;
	/**
	 * These two lists run in parallel: entry i of each belongs together. Change them only while
	 * holding the cleanups lock.
	 */
	private static final List<String> cleanupNames = new LinkedList<>();
	private static final List<CleanupCallback> cleanups = new LinkedList<>();

	static {
		// Registered once, when SysUtils is first used. Runtime.halt or a forced kill skips it.
		Runtime.getRuntime().addShutdownHook(new Thread("SysUtils cleanup") {
			@Override public void run() { runCleanups(); }
		});
	}

	/**
	 * Register work to be done when the program exits, however it exits normally (System.exit,
	 * last thread ending, or a termination signal).
	 *
	 * @param name Shown when the callback fails.
	 * @param cb The work.
	 */
	public static void registerCleanup(String name, CleanupCallback cb) {
		synchronized (cleanups) {
			// Inserting at the front makes the most recently registered cleanup run first.
			cleanupNames.add(0, name);
			cleanups.add(0, cb);
		}
	}

	private static void runCleanups() {
		final String[] names;
		final CleanupCallback[] cbs;
		// Take a snapshot and clear under the lock, then run outside it. Each cleanup runs at most
		// once, and a cleanup that registers another cannot deadlock; anything it registers does
		// not run.
		synchronized (cleanups) {
			names = cleanupNames.toArray(new String[0]);
			cbs = cleanups.toArray(new CleanupCallback[0]);
			cleanupNames.clear();
			cleanups.clear();
		}
		for (int i = 0; i < cbs.length; ++i) {
			try {
				// A null result counts as success.
				Integer rc = cbs[i].call(CLEANUP_ERR);
				if (rc != null && rc.intValue() != 0)
					CLEANUP_ERR.format("Cleanup '%s' finished with status %d\n", names[i], rc);
			} catch (Throwable t) {
				// Throwable is caught so that one failing cleanup does not stop the rest.
				CLEANUP_ERR.format("Cleanup '%s' failed:  %s\n", names[i], Log.d(t));
			}
		}
	}

	private static String[] registeredArgs = new String[0];

	/**
	 * Record the program's command line arguments, for relaunchProgram and the system report.
	 */
	public static void registerArgs(String[] args) {
		// The array is copied so later changes by the caller do not alter the record. null is
		// recorded as no arguments.
		registeredArgs = (args == null) ? new String[0] : args.clone();
	}

	/**
	 * The loader holding the program's own classes and resources (the JAR, or the class path
	 * during development).
	 */
	public static ClassLoader getBaseCL() {
		ClassLoader cl = SysUtils.class.getClassLoader();
		// getClassLoader gives null for the bootstrap loader.
		return (cl != null) ? cl : ClassLoader.getSystemClassLoader();
	}

	/**
	 * Locate one of the program's resources, such as "help/index.html".
	 *
	 * @param path Path from the root of the JAR, '/' separated, no leading '/'.
	 * @return The resource's URL, or null if there is no such resource.
	 */
	public static URL getEWResource(String path) {
		// ClassLoader paths take no leading '/'; with one, the lookup finds nothing.
		return getBaseCL().getResource(path);
	}

	/**
	 * Open one of the program's resources, such as "config/logback.xml".
	 *
	 * @param path Path from the root of the JAR, '/' separated, no leading '/'.
	 * @return A new stream the caller closes, or null if there is no such resource.
	 */
	public static InputStream getEWStream(String path) {
		return getBaseCL().getResourceAsStream(path);
	}

	/**
	 * Read a whole UTF-8 text resource.
	 *
	 * @throws FileNotFoundException if there is no such resource.
	 */
	public static String loadTextResource(String path) throws IOException {
		// A null resource is allowed in try-with-resources; close is then skipped.
		try (InputStream in = getEWStream(path)) {
			if (in == null)
				throw new FileNotFoundException("No resource '" + path + "' in the program");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The Java executable running this program followed by the options given to the JVM (not the
	 * main class or JAR, nor the program arguments).  The list is new and may be changed.
	 */
	public static List<String> getRunningJREComponents() {
		List<String> rc = new ArrayList<>();
		// command() can be empty on some platforms. The fallback assumes the launcher in
		// java.home.
		rc.add(ProcessHandle.current().info().command().orElse(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		rc.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		return rc;
	}

	/**
	 * Start a fresh copy of this program from its JAR, with the same JVM options and the
	 * registered arguments, then exit this one.  Does not return on success.
	 *
	 * @param flag An argument the new copy receives some other way (the callback stores it in
	 *        ADDFLAGS); it is left out of the copied arguments so it does not pile up.
	 * @param beforeLaunch Run just before the new process starts, or null.
	 * @throws IllegalStateException if not running from a JAR, or the new process won't start.
	 */
	public static void relaunchProgram(String flag, Runnable beforeLaunch) {
		// Checked before anything runs, so a failed restart has no side effects.
		if (Constants.JAR_FILE_PATH == null)
			throw new IllegalStateException("Restart needs the program to be running from its JAR file.");
		List<String> cmd = getRunningJREComponents();
		cmd.add("-jar");
		cmd.add(Constants.JAR_FILE_PATH.toAbsolutePath().toString());
		// Only exact matches are dropped, every occurrence. With flag "-r" and arguments [-x, -r,
		// a], the copy gets [-x, a].
		for (String a: registeredArgs)
			if (!a.equals(flag))
				cmd.add(a);

		// This runs even if the start below then fails, and its effects are not undone.
		if (beforeLaunch != null)
			beforeLaunch.run();
		LoggerHolder.LOGGER.info("Restarting as:  {}", StringUtils.join(cmd, " "));
		try {
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException e) {
			throw new IllegalStateException("Could not start the new program:  " + e.getMessage(), e);
		}
		// Exits at once without waiting for the child. This process's cleanups run in its shutdown
		// hook.
		EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
	}

	/**
	 * Copy an array leaving out its null entries.
	 *
	 * @return A new array of the same type, possibly empty, or null if in is null.
	 */
	public static <T> T[] copyStripNulls(T[] in) {
		if (in == null)
			return null;
		// Arrays.copyOf keeps the runtime component type. For [a, null, b], n ends at 2 and the
		// result is [a, b].
		T[] out = Arrays.copyOf(in, in.length);
		int n = 0;
		for (T t: in)
			if (t != null)
				out[n++] = t;
		return Arrays.copyOf(out, n);
	}

	/**
	 * Accumulates running time between start() and stop(), excluding paused stretches.
	 */
	public static class Stopwatch {
		private long total;	// nanoseconds, not counting the current run
		private long since;	// when the current run began
		private boolean running;

		/** Stop and zero. */
		public synchronized void reset() {
			// Discards a current run as well. since is left stale but unused until start sets it.
			total = 0;
			running = false;
		}

		public synchronized void start() {
			// A second start does not restart the clock.
			if (running) return;
			since = System.nanoTime();
			running = true;
		}

		public synchronized void stop() {
			if (!running) return;
			total += System.nanoTime() - since;
			running = false;
		}

		/** Total time in nanoseconds, including the current run. */
		private synchronized long elapsed() {
			return running ? total + System.nanoTime() - since : total;
		}

		/**
		 * Stop until the result is closed; meant for try-with-resources around waiting for the
		 * user.  Closing restarts only if the watch was running here.
		 */
		public synchronized T pause() {
			// Whether the watch was running is recorded before stopping. Pausing a stopped watch
			// gives a T that never restarts it.
			T t = new T(running);
			stop();
			return t;
		}

		/** Elapsed time as H:MM:SS.mmm. */
		public String format() {
			long ms = elapsed() / 1000000L;
			// Hours do not wrap. For 3723004 ms this prints 1:02:03.004.
			return String.format("%d:%02d:%02d.%03d", ms / 3600000L, ms / 60000L % 60, ms / 1000L % 60, ms % 1000);
		}

		public final class T implements AutoCloseable {
			private boolean resume;

			private T(boolean resume) { this.resume = resume; }

			@Override
			public void close() {
				// Clearing resume makes a second close do nothing.
				if (resume) start();
				resume = false;
			}
		}
	}

	/**
	 * Named sections of name/value lines describing the program and the system it runs on.
	 */
	public static class SystemInfo {
		/**
		 * Insertion order is kept, so output follows the gathering order. A repeated name replaces
		 * the value in its first position.
		 */
		private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

		private void put(String section, String name, Object value) {
			Map<String, String> s = sections.get(section);
			if (s == null)
				sections.put(section, s = new LinkedHashMap<>());
			// null values show as "null".
			s.put(name, String.valueOf(value));
		}

		/**
		 * Print every section: its name between secPre and secPost on a line of its own, then one
		 * "name:  value" line per entry between linePre and linePost.
		 */
		public void dump(PrintStream out, String secPre, String secPost, String linePre, String linePost) {
			for (Map.Entry<String, Map<String, String>> s: sections.entrySet()) {
				out.println(secPre + s.getKey() + secPost);
				for (Map.Entry<String, String> e: s.getValue().entrySet())
					out.println(String.format("%s%-24s %s%s", linePre, e.getKey() + ':', e.getValue(), linePost));
			}
			out.flush();
		}
	}

	/**
	 * Gather the report printed by --sys-info and shown by the GUI's system information dialog.
	 *
	 * @param withEnvironment Also list the environment variables, which may hold private data.
	 */
	public static SystemInfo gatherSystemInfo(boolean withEnvironment) {
		final SystemInfo si = new SystemInfo();
		final String ew = Constants.EW;
		si.put(ew, "Edition", Constants.EWFULL);
		si.put(ew, "Version", Constants.VERSION);
		si.put(ew, "Origin", Constants.ORIGIN);
		si.put(ew, "Configuration", Constants.CONFIG_TAG);
		si.put(ew, "JAR file", Constants.JAR_FILE_PATH != null ? Constants.JAR_FILE_PATH.toAbsolutePath() : Constants.JAR_FILE_NAME);
		si.put(ew, "Arguments", StringUtils.join(registeredArgs, " "));
		si.put(ew, "Working directory", System.getProperty("user.dir"));
		// If getApplicationDataPath throws after osLabel succeeded, "Platform support" is
		// overwritten with the failure.
		try {
			DesktopProvider dp = DesktopProvider.getInstance();
			si.put(ew, "Platform support", dp.osLabel());
			si.put(ew, "Application data", dp.getApplicationDataPath(false));
		} catch (Throwable t) {
			si.put(ew, "Platform support", "unavailable, " + Log.d(t));
		}

		final String jv = "Java";
		for (String p: new String[] { "java.version", "java.vendor", "java.vm.name", "java.vm.version", "java.home" })
			si.put(jv, p, System.getProperty(p));
		// Joined with spaces and unquoted, so this is for reading, not for running.
		si.put(jv, "Command", StringUtils.join(getRunningJREComponents(), " "));
		si.put(jv, "Class path", System.getProperty("java.class.path"));
		si.put(jv, "Default charset", Charset.defaultCharset());
		si.put(jv, "Default locale", Locale.getDefault());

		final String os = "System";
		for (String p: new String[] { "os.name", "os.version", "os.arch", "user.name", "user.home", "java.io.tmpdir" })
			si.put(os, p, System.getProperty(p));
		final Runtime rt = Runtime.getRuntime();
		si.put(os, "Processors", rt.availableProcessors());
		// Shifting by 20 gives whole MiB, rounded down: 536870912 bytes shows as 512.
		si.put(os, "Memory (MiB)", String.format("%d max, %d allocated, %d free",
				rt.maxMemory() >> 20, rt.totalMemory() >> 20, rt.freeMemory() >> 20));

		final String cr = "Cryptography";
		try {
			Hut8 active = Hut8.getActive();
			si.put(cr, "Active module", active.getName() + (active.isFIPSLoaded() ? " (FIPS loaded)" : ""));
			si.put(cr, "AES policy", active.keyUtils().keyStrengthDescription("AES/CBC/PKCS5Padding"));
		} catch (Throwable t) {
			si.put(cr, "Active module", "unavailable, " + Log.d(t));
		}
		int i = 0;
		// Numbered from 1 in the order Security lists them, which is preference order.
		for (Provider p: Security.getProviders())
			si.put(cr, "Provider " + ++i, p.getName() + ' ' + p.getVersionStr());

		if (withEnvironment)
			for (Map.Entry<String, String> e: new TreeMap<>(System.getenv()).entrySet())
				si.put("Environment", e.getKey(), e.getValue());
		return si;
	}
}
