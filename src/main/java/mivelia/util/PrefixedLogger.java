package mivelia.util;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Convenience logger wrapper which adds a specified logging prefix
 * string to all messages.
 *
 * To use this class, implement a subclass which overrides the getPrefix()
 * method.  The prefix is put in front of every message, in square brackets,
 * and is asked for again on every message.  This is intended for use with
 * objects which have a static logger but wish to tag their output according
 * to their per-instance data.
 */
public abstract class PrefixedLogger extends MarkerIgnoringBase {

	/**
	 * Level checks and the name come from this logger, so filtering follows the wrapped logger's
	 * configuration.
	 */
	private final Logger real;

	/**
	 * Publically construct a new logging interface.
	 *
	 * @param logger Real logger this will relay prefixed messages to.
	 */
	public PrefixedLogger(Logger logger) {
		// SLF4J formatting placeholders in the message survive because the prefix is only
		// prepended.
		super();
		real = Objects.requireNonNull(logger, "Cannot pass a null Logger instance.");
	}

	/**
	 * Specify the text of our output messages identifying them.
	 *
	 * The result is not cached, as the use case is for messages
	 * coming from distinct objects (or threads, or...) in the same code.
	 *
	 * @return The prefix string, without brackets
	 */
	protected abstract String getPrefix();

	/**
	 * Built on every call, even when the level is disabled, so getPrefix() should stay cheap. For
	 * example a prefix of "conn7" and "open" give "[conn7] open". A null prefix appears as "[null]
	 * ".
	 */
	protected String P(String in) {
		return '[' + getPrefix() + "] " + in;
	}

	/* The remainder of this relays messages to the real logger. */

	@Override
	public String getName() { return real.getName(); }

	@Override
	public boolean isTraceEnabled() { return real.isTraceEnabled(); }

	@Override
	public boolean isDebugEnabled() { return real.isDebugEnabled(); }

	@Override
	public boolean isInfoEnabled() { return real.isInfoEnabled(); }

	@Override
	public boolean isWarnEnabled() { return real.isWarnEnabled(); }

	@Override
	public boolean isErrorEnabled() { return real.isErrorEnabled(); }

	@Override
	public void error(String text) { real.error(P(text)); }

	@Override
	public void error(String format, Object arg0) { real.error(P(format), arg0); }

	@Override
	public void error(String format, Object arg0, Object arg1) { real.error(P(format), arg0, arg1); }

	/**
	 * The varargs array is passed through unchanged, so a trailing Throwable is still treated as
	 * the exception by SLF4J.
	 */
	@Override
	public void error(String format, Object... args) { real.error(P(format), args); }

	@Override
	public void error(String text, Throwable thr) { real.error(P(text), thr); }

	@Override
	public void warn(String msg) { real.warn(P(msg)); }

	@Override
	public void warn(String format, Object arg0) { real.warn(P(format), arg0); }

	@Override
	public void warn(String format, Object arg0, Object arg1) { real.warn(P(format), arg0, arg1); }

	@Override
	public void warn(String format, Object... args) { real.warn(P(format), args); }

	@Override
	public void warn(String msg, Throwable t) { real.warn(P(msg), t); }

	@Override
	public void info(String msg) { real.info(P(msg)); }

	@Override
	public void info(String format, Object arg0) { real.info(P(format), arg0); }

	@Override
	public void info(String format, Object arg0, Object arg1) { real.info(P(format), arg0, arg1); }

	@Override
	public void info(String format, Object... args) { real.info(P(format), args); }

	@Override
	public void info(String msg, Throwable t) { real.info(P(msg), t); }

	@Override
	public void debug(String msg) { real.debug(P(msg)); }

	@Override
	public void debug(String format, Object arg0) { real.debug(P(format), arg0); }

	@Override
	public void debug(String format, Object arg0, Object arg1) { real.debug(P(format), arg0, arg1); }

	@Override
	public void debug(String format, Object... args) { real.debug(P(format), args); }

	@Override
	public void debug(String msg, Throwable t) { real.debug(P(msg), t); }

	@Override
	public void trace(String msg) { real.trace(P(msg)); }

	@Override
	public void trace(String format, Object arg0) { real.trace(P(format), arg0); }

	@Override
	public void trace(String format, Object arg0, Object arg1) { real.trace(P(format), arg0, arg1); }

	@Override
	public void trace(String format, Object... args) { real.trace(P(format), args); }

	@Override
	public void trace(String msg, Throwable t) { real.trace(P(msg), t); }
}
