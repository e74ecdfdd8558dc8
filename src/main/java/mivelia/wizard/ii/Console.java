/*
 * Handles inform and inquiry requests on a text console. Informs go to a PrintStream and need no
 * reply. Inquiries print numbered choices on a TextDevice, then read lines until the reply is in
 * range. They return a 0-based label index, or null for cancel. The verbose flag, set once in
 * setupState, decides whether the help text is shown before the first prompt.
 */
package mivelia.wizard.ii;

import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.StringUtils;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Command-line text User Interface for InformInquire.
 */
class Console extends InformInquire {
	private boolean _verbose = false;

	@Override
	protected void setupState(final Object[] states) {
		// first entry is Component for Windowed mode, not applicable here
		_verbose = Boolean.TRUE.equals(states[1]);
	}

	@Override
	protected void doInform(final int messageType, final Object destination, final String title,
	        final Object body) {
		PrintStream dest = System.out;
		if (destination instanceof PrintStream) {
			dest = (PrintStream) destination;
		}
		// MSG_PLAIN is JOptionPane's -1, which is outside the prefix array, so it gets no prefix;
		// the other four types index the array directly.
		String prefix = (messageType == MSG_PLAIN) ? "" : InformInquire.MSG_PREFIXES[messageType];
		dest.printf("\n%s %s:\n", prefix, title);
		dest.printf("%s %s\n", prefix, body);
	}

	@Override
	protected Integer doInquiry(final Object destinationO, String title, final Object body,
	        final Object[] labels, final int defaultIndex) {
		final TextDevice destination;
		if (destinationO != null) {
			// A non-null destination must be a TextDevice, or the cast throws ClassCastException.
			destination = (TextDevice) destinationO;
		} else {
			destination = TextDevices.defaultTextDevice();
		}
		PrintWriter out = destination.writer();

		String help = String.format("Choose 1-%d, ? for reminder help, 0 to cancel.",
		        labels.length);
		if (defaultIndex >= 0) {
			help += " If an entry is marked with '*' it may be accepted by simply pressing Enter" +
			" with no other input.";
		}
		help = StringUtils.wrap(help).replace("?  ", "? ");

		if (title == null) {
			title = "Choice";
		}
		final String promptPfx = String.format("%1$s [0-%2$d,?%3$s]: ", title, labels.length,
		        ((defaultIndex >= 0) ? ",<CR>" : ""));

		out.println();
		out.println(StringUtils.wrap(StringUtils.stripHTML(String.valueOf(body))));
		destination.printf("%c%2d)  %s\n", ' ', 0, "[CANCEL]");
		for (int i = 0; i < labels.length; ++i) {
			destination.printf("%c%2d)  %s\n", (i == defaultIndex) ? '*' : ' ', (i + 1),
			        StringUtils.stripHTML(String.valueOf(labels[i])));
		}
		if (_verbose) {
			out.println();
			out.println(help);
		}

		// build, post, and read prompt
		String inString;
		int choice = -1;
		// Repeats until the number lies in 0..labels.length; non-numeric input is caught and
		// retried, and out-of-range numbers just prompt again.
		while ((choice < 0) || (choice > labels.length)) {
			try {
				out.print(promptPfx);
				out.flush();
				if ((inString = destination.readLine()) == null) {
					LOGGER.trace("Console inquiry read an EOF?");
					choice = 0;
					break;
				} // else

				inString = inString.trim();
				if (inString.isEmpty() || inString.equals("*")) {
					// With no default, defaultIndex is -1, so pressing Enter gives choice 0 and
					// cancels.
					choice = defaultIndex + 1; // +1 to invert decrement below
					break;
				}
				if (inString.equals("?")) {
					out.println(help);
				} else {
					choice = Integer.parseInt(inString);
				}
			} catch (final NumberFormatException nfe) {
				// nothing, just repeat
			}
		}

		Integer result;
		if (choice > 0) {
			// For example, the user's entry 2 becomes labels index 1.
			choice--; // invert 0-based labels index to user's 1-based entry
			destination.printf("%s:  %s\n", title, labels[choice]);
			result = Integer.valueOf(choice);
		} else {
			destination.printf("%s:  Cancelled\n", title);
			result = null;
		}
		return result;
	}
}
