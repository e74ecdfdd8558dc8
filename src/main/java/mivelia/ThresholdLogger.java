/*
 * Delegates to another logger while capping how verbose it can be. TRACE and DEBUG are reported as
 * disabled and dropped here. Every INFO, WARN and ERROR call, along with its level check, goes
 * straight to the wrapped logger, which still applies its own level.
 */
package mivelia;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Wraps the logger of a disabled category: INFO and above are relayed, TRACE and DEBUG are
 * dropped, whatever level the wrapped logger inherits (e.g. ALL from a verbose GENERAL).
 */
final class ThresholdLogger extends MarkerIgnoringBase {
	/**
	 * The wrapped logger, which is only ever called for INFO, WARN and ERROR.
	 */
	private final Logger real;

	ThresholdLogger(Logger real) {
		this.real = real;
	}

	/**
	 * Reporting the wrapped logger's name keeps output attributed to the original category rather
	 * than to this wrapper.
	 */
	@Override public String getName() { return real.getName(); }

	/**
	 * Returns false even when the wrapped logger would accept these levels, so guarded debug code
	 * is skipped.
	 */
	@Override public boolean isTraceEnabled() { return false; }
	@Override public boolean isDebugEnabled() { return false; }
	/**
	 * Deferring here means a wrapped logger set to WARN still reports INFO as disabled; this class
	 * only lowers verbosity and never raises it.
	 */
	@Override public boolean isInfoEnabled() { return real.isInfoEnabled(); }
	@Override public boolean isWarnEnabled() { return real.isWarnEnabled(); }
	@Override public boolean isErrorEnabled() { return real.isErrorEnabled(); }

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

	/**
	 * Forwarded without checking isInfoEnabled, since the wrapped logger filters by its own level.
	 */
	@Override public void info(String msg) { real.info(msg); }
	@Override public void info(String format, Object arg) { real.info(format, arg); }
	@Override public void info(String format, Object arg1, Object arg2) { real.info(format, arg1, arg2); }
	@Override public void info(String format, Object... args) { real.info(format, args); }
	@Override public void info(String msg, Throwable t) { real.info(msg, t); }

	@Override public void warn(String msg) { real.warn(msg); }
	@Override public void warn(String format, Object arg) { real.warn(format, arg); }
	@Override public void warn(String format, Object arg1, Object arg2) { real.warn(format, arg1, arg2); }
	@Override public void warn(String format, Object... args) { real.warn(format, args); }
	@Override public void warn(String msg, Throwable t) { real.warn(msg, t); }

	@Override public void error(String msg) { real.error(msg); }
	@Override public void error(String format, Object arg) { real.error(format, arg); }
	@Override public void error(String format, Object arg1, Object arg2) { real.error(format, arg1, arg2); }
	@Override public void error(String format, Object... args) { real.error(format, args); }
	@Override public void error(String msg, Throwable t) { real.error(msg, t); }
}
