package mivelia.wizard.ii;

import mivelia.Log;
import mivelia.util.StringUtils;

import java.awt.Component;
import java.util.Collection;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * This is a static facade. SET fixes the mode, and the first inform or inquire creates one
 * implementation used by every later call.
 */
public abstract class InformInquire {
	// types of messages supported by this system
	public static final int MSG_ERROR = JOptionPane.ERROR_MESSAGE;
	public static final int MSG_INFO = JOptionPane.INFORMATION_MESSAGE;
	public static final int MSG_WARNING = JOptionPane.WARNING_MESSAGE;
	public static final int MSG_QUESTION = JOptionPane.QUESTION_MESSAGE;
	public static final int MSG_PLAIN = JOptionPane.PLAIN_MESSAGE;

	public static final int WRAP_PLAIN = 1;
	public static final int WRAP_HTML = 2;
	public static final int WRAP_NOWRAP = 3;

	/**
	 * Entries 0 to 3 follow the JOptionPane ERROR, INFORMATION, WARNING and QUESTION values. PLAIN
	 * (-1) has no entry.
	 */
	protected static final String[] MSG_PREFIXES = {"|ERROR|", "|INFO|", "|WARNING|", "|?|"};

	protected static final Logger LOGGER = Log.getFor(InformInquire.class);

	/**
	 * Fundamental internal splitting of behavior; each implementation handles all inform/inquiry
	 * calls according to its behavioral mode.
	 */
	public enum Interactivity {
		/** not yet determined */
		UNSET,
		/** Swing dialogs */
		WINDOWED,
		/** text console */
		TEXTONLY,
		/** {@link Attic} placeholder that does nothing */
		ATTIC
	}
	/** interactivity mode; UNSET until SET is called */
	private static Interactivity CURRENT = Interactivity.UNSET;

	/** state handed to the implementation's setupState when it is created */
	private static Object[] preset_state = {null, null};
	/**
	 * Once ATTIC is chosen it is never replaced. The return value is the mode actually in effect.
	 * Calling this after the first interaction throws.
	 */
	public static Interactivity SET(final Interactivity fresh) {
		if (ACTIVE != null) {
			throw new IllegalStateException("Cannot set a new interactivity mode after interaction" +
				" has begun.");
		} else if (CURRENT != Interactivity.ATTIC) {
			CURRENT = fresh;
		}
		return CURRENT;
	}

	/**
	 * Element 0 is the default parent Component for windowed mode, and element 1 is the Boolean
	 * verbose flag for the console. Calls after the first interaction have no effect, because
	 * preset_state is null afterwards.
	 */
	public static void STATE(final int element, final Object state) {
		if (preset_state != null) {
			preset_state[element] = state;
		}
	}

	/**
	 * Initialized by first use of the static inform/inquire methods of this class.
	 */
	private static InformInquire ACTIVE = null;
	private static void checkActiveSet() {
		if (ACTIVE != null) {
			return;
		}

		// else at behest of first call, initialize ACTIVE with appropriate interaction solution
		InformInquire fresh = null;
		try {
			switch (CURRENT) {
			case WINDOWED:
				fresh = new Windowed();
				break;
			case TEXTONLY:
				fresh = new Console();
				break;
			case ATTIC:
				fresh = new Attic();
				break;
			// fresh stays null here, so ACTIVE remains null and every later call throws again.
			case UNSET:
				Error err = new Error("Interactivity state was never determined!");
				err.fillInStackTrace();
				LOGGER.error("checkActiveSet failure", err);
				throw err;
			default:
				break;
			}
			fresh.setupState(preset_state);
			// After this, STATE does nothing.
			preset_state = null; // no longer needed
		} finally {
			// set even if initialization failed
			synchronized (LOGGER) {
				ACTIVE = fresh;
			}
		}
	}

	/**
	 * Alerts the user to the given body message, but requires no response (merely an acknowledgment).
	 * 
	 * @param messageType
	 *            one of the MSG_* constants of this class
	 * @param wrapType
	 *            one of the WRAP_* constants of this class, applied when body is a String
	 * @param parent
	 *            destination or parent of the message, or null for the default
	 * @param title
	 *            title of the message, or null for the default
	 * @param body
	 *            if a String, format string for the values in ArgsToFormat; must not be null
	 * @param ArgsToFormat
	 *            further args to format body, only consulted if a String
	 * @return the body.toString()
	 */
	public static String inform(int messageType, int wrapType, final Object parent,
	        String title, Object body, final Object... ArgsToFormat) {
		// A null body is rejected before any implementation is created.
		Objects.requireNonNull(body, "inform() given a null message");
		checkActiveSet();
		if (title == null) {
			title = "Encryption Wizard";
		}
		if (body instanceof String) {
			// Formatting runs even with no arguments, so a literal '%' in a String body must be
			// written as "%%".
			body = String.format((String) body, ArgsToFormat);
			switch (wrapType) {
			case WRAP_NOWRAP: 
				break;
			case WRAP_PLAIN:
				body = StringUtils.wrap((String) body);
				break;
			case WRAP_HTML:
				body = "<html>" + StringUtils.wrapHTML((String) body);
				break;
			default:
				// An unknown wrapType is rejected only for String bodies. Other bodies ignore it.
				throw new UnsupportedOperationException("unknown wtype " + wrapType);
			}
		}

		ACTIVE.doInform(messageType, parent, title, body);
		// This returns the text after formatting and wrapping, including the "<html>" prefix for
		// WRAP_HTML.
		return body.toString();
	}

	/**
	 * Informs a user of an error, with HTML pre-applied to body message.
	 */
	public static String informErrorHTML(final String title, final String body, final Object... args) {
		return inform(MSG_ERROR, WRAP_HTML, null, title, body, args);
	}

	/**
	 * Informs a user of an error, with line-wrapping as appropriate.
	 */
	public static String informErrorText(final String title, final String body, final Object... args) {
		return inform(MSG_ERROR, WRAP_PLAIN, null, title, body, args);
	}

	public static int inquireSimple(final String body, final Object... args) {
		// -1 matches no key (keys are at least 1), so no option is pre-selected.
		return inquire(null, null, -1, body, args);
	}

	
	
	/**
	 * Convenience/flexibility method to accept any Collection for inquiry.
	 * 
	 * @param parent
	 *            if not null, passed on as the parent or destination of the inquiry
	 * @param title
	 *            if not null, dialogs' etc.' title or other context
	 * @param dfltchoice
	 *            must be one of the {@literal >= 1} integer keys; this choice is pre-selected
	 * @param body
	 *            display content of the inquiry
	 * @param choices
	 *            collection of possible responses, keyed 1, 2, 3... in iteration order
	 * @return number presented in the choices list, or 0 for cancel
	 */
	public static int inquire(final Object parent, final String title, final int dfltchoice,
	        final Object body, final Collection<String> choices) {
		// For example, ["A", "B"] becomes {1, "A", 2, "B"}, so "B" returns 2.
		final Object[] objs = new Object[2 * choices.size()];
		// convert the Collection into the Object[] expected by the other inquire variant
		int i = 0, k = 1;
		for (final String x : choices) {
			objs[i++] = k++;
			objs[i++] = x;
		}
		return inquire(parent, title, dfltchoice, body, objs);
	}
	
	/**
	 * Inquires of a user what is to be done now, expecting an integer response keying an item from
	 * the list of choices.
	 * 
	 * @param parent
	 *            if not null, passed on as the parent or destination of the inquiry
	 * @param title
	 *            title of the dialog, or the entry in the command-line prompt
	 * @param dfltchoice
	 *            matches an integer key in choices
	 * @param body
	 *            display content of the inquiry
	 * @param choices
	 *            alternating keys and labels; each key must be an integer greater than zero, and
	 *            its label is what is displayed. If the user picks a label, its key is returned.
	 *            If any key is nonnumerical or {@code <=0}, an error is recorded and this method
	 *            returns 0.
	 * @return one of the keys provided in {@code choices}, or 0 for Cancel
	 */
	public static int inquire(final Object parent, final String title, final int dfltchoice,
	        final Object body, final Object... choices) {
		assert (body != null) : "inquiry with null contents";
		assert (choices != null) : "inquiry with null choices";
		assert ((choices.length % 2) == 0) : "inquiry with uneven choices";
		// An empty list returns 0 (cancel) without ever creating ACTIVE.
		if (choices.length == 0) {
			LOGGER.warn("inquiry (context <<{}>>, body <<{}>>) called with an empty list" +
				" of choices", String.valueOf(title), body);
			return 0;
		}

		checkActiveSet();
		// map options array into the format needed by doInquiry
		final int[] keys = new int[choices.length / 2];
			final Object[] labels = new Object[keys.length]; // either Strings or Components
				// part of the same array, mapped in the same for/loop
				int defPosition = -1;
		int i = 0, k = 0;
		try {
			for (; k < choices.length; ++k) {
				// A key may be any object whose toString parses as an integer, such as "3" or
				// Integer 3.
				int key = Integer.parseInt(choices[k].toString());
				if (key < 1) {
					LOGGER.error("inquiry received a nonpositive index:  {}", key);
					return 0;
				}
				// If several keys equal dfltchoice, the last one is pre-selected.
				if (key == dfltchoice) {
					defPosition = i;
				}
				keys[i] = key;
				Object obj = choices[++k];
				// Components are kept so Windowed can show them as options. Everything else
				// becomes a String.
				if (! (obj instanceof Component)) {
					if (! (obj instanceof String)) {
						obj = obj.toString();
					}
				}
				labels[i++] = obj;
			}
		} catch (final NumberFormatException nfe) {
			LOGGER.error("inquiry received a nonnumerical index:  {}", choices[k].toString());
			return 0;
		}

		LOGGER.debug("Inquiring about '{}'", String.valueOf(title));
		final Integer selected = ACTIVE.doInquiry(parent, title, body, labels, defPosition);
		// doInquiry returns a position, which maps back to the caller's key. For choices {5, "A",
		// 9, "B"}, position 1 yields 9.
		final int result = (selected != null) ? keys[selected.intValue()] : 0;
		LOGGER.debug("Inquiry returning {}", result);
		return result;
	}

	protected InformInquire() {
		// nothing
	}

	// contract for an InformInquire implementation
	protected abstract void setupState(final Object[] values);

	protected abstract void doInform(int messageType, Object parent, String title, Object body);
	protected abstract Integer doInquiry(Object parent, String title, Object body,
	        Object[] labels, int defaultIndex);
}
