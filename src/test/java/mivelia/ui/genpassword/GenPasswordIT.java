/*
 * Drives the passphrase generator in two ways: through the Generate Passphrase dialog of a program
 * started once for the class, and through child text-mode runs with -G and -S. Class setup opens
 * the dialog and keeps its five spinners in static fields. set() fills the spinners, generate()
 * clicks and reads the result field, and message() reads and closes the panel's message box. The
 * dialog and the temporary home are shared by all tests, and each test that checks generated text
 * first sets all five values itself.
 */
package mivelia.ui.genpassword;

import static mivelia.ui.SwingProbe.button;
import static mivelia.ui.SwingProbe.click;
import static mivelia.ui.SwingProbe.find;
import static mivelia.ui.SwingProbe.onEdt;
import static mivelia.ui.SwingProbe.waitFor;
import static mivelia.ui.SwingProbe.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import mivelia.testing.JarRun;
import mivelia.ui.SwingProbe;

/**
 * Tools > Generate Passphrase in the running program, its four character dialogs, Copy and Save
 * Settings; and text mode's -G with saved, file and brace settings and with -S.
 */
public class GenPasswordIT {
	/** Also bounds the program's start, which would wait for ever on a dialog it did not expect. */
	@ClassRule public static final Timeout LIMIT = Timeout.seconds(180);

	private static final Path DIR;
	static {
		try {
			DIR = Files.createTempDirectory("genpass");
		} catch (Exception e) {
			// A static final field must be assigned or its initializer must fail, so the checked
			// exception is wrapped and class loading stops here.
			throw new ExceptionInInitializerError(e);
		}
		// Before any of the program's classes load: the data directory lives under this home.
		System.setProperty("user.home", DIR.resolve("home").toString());
	}
	/**
	 * Characters count() treats as special; the checks compare how many of them a passphrase holds
	 * against the special minimum.
	 */
	private static final String SPECIALS = "%-_=+[]:.~!@#$^&*();'\",<>?/\\{}| ";

	private static JFrame main;
	private static JDialog gen;
	/** The panel's spinners, in the order it adds them. */
	private static JSpinner length, numerals, lower, special, upper;

	@BeforeClass public static void openGenerator() throws Exception {
		main = SwingProbe.start();
		SwingProbe.menu(main, "Generate Passphrase");
		gen = (JDialog) window("Generate Passphrase");
		onEdt(() -> {
			// The spinners are taken by position, so the assignments below depend on the order in
			// which the panel adds them.
			final List<JSpinner> s = SwingProbe.all(gen, JSpinner.class, x -> true);
			length = s.get(0); numerals = s.get(1); lower = s.get(2); special = s.get(3); upper = s.get(4);
		});
	}

	private static void set(int len, int up, int low, int spec, int num) throws Exception {
		onEdt(() -> {
			length.setValue(len); upper.setValue(up); lower.setValue(low);
			special.setValue(spec); numerals.setValue(num);
		});
	}

	/** Clicks Generate Passphrase n times and returns what the field showed each time. */
	private static List<String> generate(int n) throws Exception {
		// The first non-editable text field is taken as the result field; it is found once and
		// read after every click.
		final JTextField field = find(gen, JTextField.class, f -> !f.isEditable());
		final List<String> got = new ArrayList<>();
		for (int i = 0; i < n; i++)
			onEdt(() -> {
				// Clicking and reading in the same event-thread task pairs each read with its own
				// click, so n = 20 gives 20 strings.
				button(gen, "Generate Passphrase").doClick();
				got.add(field.getText());
			});
		return got;
	}

	/** Waits for the panel's message box, returns its text and closes it. */
	private static String message() throws Exception {
		final JDialog box = (JDialog) window("Message");
		final Object msg = find(box, JOptionPane.class, p -> true).getMessage();
		onEdt(box::dispose);
		// JOptionPane may hold its message as a JLabel or as another object; a label yields its
		// text, anything else its string form.
		return msg instanceof JLabel ? ((JLabel) msg).getText() : String.valueOf(msg);
	}

	private static int count(String s, String set) {
		// Counts every character of s found in set, repeats included: "a1b1" against the digits
		// gives 2.
		return (int) s.chars().filter(c -> set.indexOf(c) >= 0).count();
	}

	@Test(timeout = 60000) public void generatesBySettingsRefusesShortLengthAndCopies() throws Exception {
		set(16, 1, 1, 3, 6);
		// The minimums 1 + 1 + 3 + 6 = 11 fit in a length of 16, so each of the 20 results must be
		// exactly 16 long and meet every minimum.
		for (String p : generate(20)) {
			assertEquals(p, 16, p.length());
			assertTrue(p, count(p, "0123456789") >= 6 && count(p, SPECIALS) >= 3);
			assertTrue(p, p.chars().anyMatch(Character::isUpperCase) && p.chars().anyMatch(Character::isLowerCase));
		}
		final String last = generate(1).get(0);
		// Copy must put the last shown passphrase on the system clipboard, where it is read back
		// as plain text.
		onEdt(() -> button(gen, "Copy").doClick());
		assertEquals(last, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		set(10, 1, 1, 3, 6);
		// With length 10, the same minimums sum to 11, one more than allowed. The panel must
		// report the shortfall in a message box and leave the earlier passphrase in the field.
		click(button(gen, "Generate Passphrase"));
		assertTrue(message().contains("length (10) is insufficient for the total minimum (11)"));
		assertEquals(last, find(gen, JTextField.class, f -> !f.isEditable()).getText());
	}

	/** Sets the clipboard's clearing delay in the main window's Advanced Options. */
	private static void clearClipboardAfter(int seconds) throws Exception {
		// The first spinner in the Advanced Options dialog is the one set. The wait returns only
		// once the dialog is hidden, so the caller does not act while it is still open.
		SwingProbe.menu(main, "Advanced...");
		final JDialog adv = (JDialog) window("Encryption Wizard Advanced Options");
		onEdt(() -> find(adv, JSpinner.class, s -> true).setValue(seconds));
		click(button(adv, "OK"));
		waitFor(() -> !adv.isShowing());
	}

	@Test(timeout = 60000) public void aSecondCopyIsClearedAfterTheDelayToo() throws Exception {
		// A one-second delay keeps the wait short. The finally block puts back 30 seconds even if
		// an assertion fails, since the setting is shared with the other tests in this JVM.
		clearClipboardAfter(1);
		try {
			generate(1);
			onEdt(() -> button(gen, "Copy").doClick());
			// After two copies in a row, the clearing must act on the second copy too, replacing
			// it with the marker text once the delay passes.
			final String second = generate(1).get(0);
			onEdt(() -> button(gen, "Copy").doClick());
			assertEquals(second, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			waitFor(() -> "[EW data cleared after 1s]".equals(
					Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		} finally {
			clearClipboardAfter(30);
		}
	}

	/** Clicks the underlined word and waits for the dialog it opens. */
	private static JDialog open(String word, String title) throws Exception {
		// The character dialogs open from words in the panel's label, so the label is picked by
		// the word between tags, as in >Uppercase<.
		final JLabel label = find(gen, JLabel.class, l -> l.getText().contains(">" + word + "<"));
		// The click is posted rather than run and awaited, so this thread stays free to wait for
		// the dialog even if showing it blocks the event that opened it.
		EventQueue.invokeLater(() -> label.dispatchEvent(
				new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		return (JDialog) window(title);
	}

	/** Ticks in the dialog only the boxes that pass keep, and leaves it by OK or by closing it. */
	private static void choose(JDialog d, boolean ok, Predicate<String> keep) throws Exception {
		onEdt(() -> {
			// Every box is set, not just toggled: boxes the predicate rejects are unticked, so t
			// -> false clears them all.
			for (JCheckBox b : SwingProbe.all(d, JCheckBox.class, x -> true))
				b.setSelected(keep.test(b.getText()));
		});
		// OK applies the choice. A WINDOW_CLOSING event stands for the window's close button, and
		// the test expects it to discard the choice.
		if (ok)
			click(button(d, "OK"));
		else
			onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !d.isShowing());
	}

	@Test(timeout = 60000) public void characterDialogsChangeTheAllowedCharactersOnlyByOk() throws Exception {
		// Closed without OK, the unticked boxes change nothing and come back ticked.
		choose(open("Uppercase", "Uppercase Letters"), false, t -> false);
		final JDialog up = open("Uppercase", "Uppercase Letters");
		assertEquals(3, SwingProbe.all(up, JCheckBox.class, JCheckBox::isSelected).size());
		// Confirmed by OK this time: all uppercase boxes are cleared, then all lowercase and
		// numeral boxes.
		choose(up, true, t -> false);
		choose(open("Lowercase", "Lowercase Letters"), true, t -> false);
		choose(open("Numerals", "Numerals"), true, t -> false);
		// Only '.' and '@' (off by default) stay, and the start-with-a-special box is unticked.
		choose(open("Special", "Special Characters"), true, t -> t.equals(".") || t.equals("@"));

		set(30, 8, 8, 4, 8);
		// The minimums 8 + 8 + 4 + 8 = 28 fit in 30. Each result must contain none of IOQol016,
		// take its specials only from '.' and '@' with at least four of them, and begin with
		// neither.
		for (String p : generate(15)) {
			assertEquals(p, 0, count(p, "IOQol016"));
			assertEquals(p, count(p, ".@"), count(p, SPECIALS));
			assertTrue(p, count(p, ".@") >= 4);
			assertFalse(p, ".@".indexOf(p.charAt(0)) >= 0);
		}
	}

	@Test(timeout = 60000) public void savedSettingsAreUsedByTextModeGenpass() throws Exception {
		set(9, 0, 0, 0, 9);
		// A length of 9 made only of numerals is saved. The message must name the file under the
		// temporary home, and the file must record NUM_CHARS=9.
		click(button(gen, "Save Settings"));
		final String msg = message();
		final Path conf = DIR.resolve("home/.EncryptionWizard/config-standard/passgen.conf");
		assertTrue(msg, msg.contains(conf.toString()));
		assertTrue(Files.readString(conf).contains("NUM_CHARS=9"));

		// The text-mode run with -G5 is expected to use the settings just saved, so every printed
		// line must be exactly nine digits.
		final JarRun r = JarRun.run(DIR, null, "-G5");
		assertEquals(r.toString(), 0, r.exit);
		for (String p : r.out.strip().split("\n"))
			assertTrue(r.toString(), p.matches("[0-9]{9}"));
	}

	private static List<String> genpass(String... args) throws Exception {
		// Each run gets its own folder under DIR holding mine.conf, so the relative
		// --genpass-param=mine.conf finds it there. The file asks for 10 lowercase letters with
		// aeiou excluded.
		final Path dir = Files.createTempDirectory(DIR, "cli");
		Files.writeString(dir.resolve("mine.conf"),
				"NUM_CHARS=10\nNUM_UPPER=0\nNUM_LOWER=10\nNUM_SPECIAL=0\nNUM_NUMERALS=0\nEXCLUSION_LIST=aeiou\n");
		final JarRun r = JarRun.run(dir, null, args);
		assertEquals(r.toString(), 0, r.exit);
		// A nonzero exit fails first. The output is stripped of its trailing newline and then
		// split into lines.
		return List.of(r.out.strip().split("\n"));
	}

	@Test(timeout = 60000) public void genpassParamAndSafeChangeWhatTextModePrints() throws Exception {
		// In the brace form, the length is 12 and the test expects at least two uppercase and two
		// lowercase letters. With the fourth value 0, only letters and digits may appear.
		for (String p : genpass("-G8", "--genpass-param={12,2,2,0,1}")) {
			assertTrue(p, p.matches("[A-Za-z0-9]{12}"));
			assertTrue(p, count(p, "ABCDEFGHIJKLMNOPQRSTUVWXYZ") >= 2 && count(p, "abcdefghijklmnopqrstuvwxyz") >= 2);
		}
		// From mine.conf: ten lowercase letters with the five vowels excluded.
		for (String p : genpass("-G8", "--genpass-param=mine.conf"))
			assertTrue(p, p.matches("[b-df-hj-np-tv-z]{10}"));
		// -S alone must yield 15 characters: the first from the letters and digits the pattern
		// lists, the other 14 from those plus eight specials, with at least one special present.
		for (String p : genpass("-G8", "-S"))
			assertTrue(p, p.matches("[A-HJ-NP-Za-km-np-z2-9][A-HJ-NP-Za-km-np-z2-9%_+:~@*$]{14}") && count(p, "%_+:~@*$") >= 1);
		// With -S20 and the file's length of 10, the test expects 20 characters, so the count
		// given to -S decides the length.
		assertEquals(20, genpass("-S20", "--genpass-param=mine.conf").get(0).length());

		final Path dir = Files.createTempDirectory(DIR, "bad");
		// Three values in braces must be refused with a nonzero exit; the message is looked for in
		// both output streams.
		JarRun r = JarRun.run(dir, null, "-G", "--genpass-param={12,2,2}");
		assertNotEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), (r.out + r.err).contains("Incorrect genpass-param expression"));
		// A file that does not exist must be reported on standard output, with a nonzero exit.
		r = JarRun.run(dir, null, "-G", "--genpass-param=missing.conf");
		assertNotEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), r.out.contains("'missing.conf' but that file cannot be opened"));
	}
}
