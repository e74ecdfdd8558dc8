/*
 * Logs to a single PrintStream with no setup. Every INFO, WARN and ERROR overload goes through one
 * private log method, which formats the SLF4J pattern and writes a prefixed line. TRACE and DEBUG
 * calls do nothing and report themselves disabled. The level checks return fixed answers rather
 * than reading any setting.
 */
package mivelia;

import java.io.PrintStream;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger used before logback is set up, or when no log is available at all: prints INFO and
 * above, with any exception's stack trace, straight to a stream (normally stderr).
 */
final class FallbackLogger extends MarkerIgnoringBase {
	/**
	 * Also serves as the lock for each message, so that one thread's line and stack trace do not
	 * get mixed with another thread's output.
	 */
	private final PrintStream out;

	FallbackLogger(PrintStream out) {
		this.out = out;
		// name is the inherited logger-name field; setting it makes getName return "fallback" and
		// starts every printed line with "[fallback]".
		this.name = "fallback";
	}

	/** A trailing Throwable among the arguments is printed as the exception, as SLF4J does. */
	private void log(String level, String format, Object... args) {
		// Fills the {} placeholders from args and picks out a Throwable; for example,
		// error("failed {}", path) prints "[fallback] ERROR failed " followed by the path.
		FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
		synchronized (out) {
			out.println("[" + name + "] " + level + ' ' + ft.getMessage());
			if (ft.getThrowable() != null)
				ft.getThrowable().printStackTrace(out);
			// Flushing inside the lock makes each message appear at once, even on a buffered
			// stream.
			out.flush();
		}
	}

	/**
	 * Callers that test these before building a message skip that work entirely.
	 */
	@Override public boolean isTraceEnabled() { return false; }
	@Override public boolean isDebugEnabled() { return false; }
	@Override public boolean isInfoEnabled() { return true; }
	@Override public boolean isWarnEnabled() { return true; }
	@Override public boolean isErrorEnabled() { return true; }

	@Override public void trace(String msg) { }
	@Override public void trace(String format, Object arg) { }
	@Override public void trace(String format, Object arg1, Object arg2) { }
	@Override public void trace(String format, Object... args) { }
	@Override public void trace(String msg, Throwable t) { }

	@Override public void debug(String msg) { }
	@Override public void debug(String format, Object arg) { }
	@Override public void debug(String format, Object arg1, Object arg2) { }
	@Override public void debug(String format, Object... args) { }
	@Override public void debug(String msg, Throwable t) { }

	@Override public void info(String msg) { log("INFO", msg); }
	@Override public void info(String format, Object arg) { log("INFO", format, arg); }
	@Override public void info(String format, Object arg1, Object arg2) { log("INFO", format, arg1, arg2); }
	@Override public void info(String format, Object... args) { log("INFO", format, args); }
	/**
	 * t is passed as the only argument, so when msg has no placeholder it is printed as the stack
	 * trace.
	 */
	@Override public void info(String msg, Throwable t) { log("INFO", msg, t); }

	@Override public void warn(String msg) { log("WARN", msg); }
	@Override public void warn(String format, Object arg) { log("WARN", format, arg); }
	@Override public void warn(String format, Object arg1, Object arg2) { log("WARN", format, arg1, arg2); }
	@Override public void warn(String format, Object... args) { log("WARN", format, args); }
	@Override public void warn(String msg, Throwable t) { log("WARN", msg, t); }

	@Override public void error(String msg) { log("ERROR", msg); }
	@Override public void error(String format, Object arg) { log("ERROR", format, arg); }
	@Override public void error(String format, Object arg1, Object arg2) { log("ERROR", format, arg1, arg2); }
	@Override public void error(String format, Object... args) { log("ERROR", format, args); }
	@Override public void error(String msg, Throwable t) { log("ERROR", msg, t); }
}
