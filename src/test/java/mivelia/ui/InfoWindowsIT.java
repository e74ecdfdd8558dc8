/*
 * Starts the program's GUI in this JVM through SwingProbe and checks the Help, About, Log and
 * System Info windows and the file info window. The static block creates a temporary folder and
 * points user.home into it before any test code runs. Setup writes a plain file and makes a
 * passphrase-encrypted file through the JAR, then opens both in the GUI. Every test shares that
 * one main window, and those that open a dialog close it again so the next one finds a clear
 * screen.
 */
package mivelia.ui;

import static mivelia.ui.SwingProbe.all;
import static mivelia.ui.SwingProbe.button;
import static mivelia.ui.SwingProbe.click;
import static mivelia.ui.SwingProbe.find;
import static mivelia.ui.SwingProbe.menu;
import static mivelia.ui.SwingProbe.onEdt;
import static mivelia.ui.SwingProbe.waitFor;
import static mivelia.ui.SwingProbe.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import mivelia.Constants;
import mivelia.testing.JarRun;

/** The Help menu's windows and File > Get file info in the running program. */
public class InfoWindowsIT {
	/** Also bounds the program's start, which would wait for ever on a dialog it did not expect. */
	@ClassRule public static final Timeout LIMIT = Timeout.seconds(180);

	private static final Path DIR;
	static {
		try {
			// The static block runs before the class rule and setup, so the folder exists first.
			DIR = Files.createTempDirectory("info");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// Sets user.home to DIR/home, the same home that JarRun gives the JAR, and System Info is
		// expected to show it.
		System.setProperty("user.home", DIR.resolve("home").toString());
	}

	private static JFrame main;
	private static Path plain, enc;

	@BeforeClass public static void startWithTwoFiles() throws Exception {
		plain = DIR.resolve("plain.bin");
		final byte[] data = new byte[100000];
		new java.util.Random(7).nextBytes(data);
		Files.write(plain, data);
		Files.writeString(DIR.resolve("note.txt"), "hello\n");
		// Encrypts with one passphrase, so the file info window later shows a passphrase count of
		// 1.
		final JarRun r = JarRun.run(DIR, null, "-e", "-p", "secret", "note.txt");
		assertEquals(r.toString(), 0, r.exit);
		enc = DIR.resolve("note.txt.wzd");
		// Both paths go to main, which lists them; the file info test waits for two entries.
		main = SwingProbe.start(plain.toString(), enc.toString());
	}

	@Test(timeout = 60000) public void helpShowsItsPageAndNamesOnlyTheProgramsOptions() throws Exception {
		menu(main, "Help");
		final WzdHTMLPane pane = find(window("Help"), WzdHTMLPane.class, p -> true);
		// Polls until the page text holds that heading, since the pane may still be loading.
		waitFor(() -> pane.getDocument().getText(0, pane.getDocument().getLength()).contains("Generating passphrases"));

		final String page = new String(InfoWindowsIT.class.getResourceAsStream("/help/index.html").readAllBytes(),
				StandardCharsets.UTF_8);
		final String help = JarRun.run(DIR, null, "-v", "-h").out;
		// Matches options such as --pass-file; each one named on the help page must appear in the
		// verbose -h output.
		final Matcher m = Pattern.compile("--[a-z][a-z-]+").matcher(page);
		while (m.find())
			assertTrue(m.group(), help.contains(m.group()));
	}

	@Test(timeout = 60000) public void aboutFillsInNameVersionAndContacts() throws Exception {
		menu(main, "About");
		final Window about = window("About");
		// getText returns the HTML source, so the strings are looked for in the markup.
		final String text = find(about, WzdHTMLPane.class, p -> true).getText();
		for (String s : new String[] {Constants.EWFULL, "Version " + Constants.VERSION, "support@contact.example",
				"https://www.project.example/"})
			assertTrue(s, text.contains(s));
		// Fails if a %1$s-style placeholder was left unfilled.
		assertFalse(text, text.matches("(?s).*%\\d\\$s.*"));
		click(button(about, "OK"));
		waitFor(() -> !about.isShowing());
	}

	@Test(timeout = 60000) public void logListsTheSessionAndSavesItToTheChosenFile() throws Exception {
		menu(main, "Log");
		final Window log = window("Message Log");
		final JList<?> list = find(log, JList.class, l -> true);
		// The list's model is taken to hold logback events; the wait ends once the program's start
		// message appears.
		waitFor(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((ILoggingEvent) list.getModel().getElementAt(i)).getFormattedMessage().startsWith("INIT; JVM"))
					return true;
			return false;
		});
		click(button(log, "Save to File"));
		final JFileChooser chooser = find(window("Save"), JFileChooser.class, c -> true);
		onEdt(() -> {
			// The name has no extension; the saved file is session.log.
			chooser.setSelectedFile(new File(DIR.toFile(), "session"));
			chooser.approveSelection();
		});
		final Path saved = DIR.resolve("session.log");
		// The save may finish after the dialog closes, so the test waits for the file and its
		// content.
		waitFor(() -> Files.exists(saved) && Files.readString(saved).contains("INIT; JVM"));
		click(button(log, "Close"));
		waitFor(() -> !log.isShowing());
	}

	@Test(timeout = 60000) public void systemInfoShowsTheSystemsDetails() throws Exception {
		menu(main, "System Info");
		final Window info = window("System Info");
		final String text = find(info, JTextArea.class, a -> true).getText();
		for (String s : new String[] {"Version:", Constants.VERSION, "== Java ==", System.getProperty("java.version"),
				DIR.resolve("home").toString()})
			assertTrue(s, text.contains(s));
		click(button(info, "Close"));
		waitFor(() -> !info.isShowing());
	}

	/** The file info window's value for each label, once its checksums are in. */
	private static Map<String, String> rows(Window w) {
		// Labels and text fields are paired by their order in the window, so both must come in the
		// same order and number.
		final Map<String, String> rows = new HashMap<>();
		final List<JLabel> labels = all(w, JLabel.class, l -> true);
		final List<JTextField> values = all(w, JTextField.class, f -> true);
		for (int i = 0; i < labels.size(); i++)
			rows.put(labels.get(i).getText(), values.get(i).getText());
		// Gives null while the SHA-256 field still reads "computing...", so waitFor keeps polling.
		return rows.get("SHA-256:").equals("computing...") ? null : rows;
	}

	@Test(timeout = 60000) public void fileInfoShowsDetailsAndTheFilesChecksums() throws Exception {
		final JList<?> files = find(main, JList.class, l -> true);
		waitFor(() -> files.getModel().getSize() == 2);
		// Selecting both rows makes Get file info open one window per file.
		onEdt(() -> files.setSelectionInterval(0, 1));
		menu(main, "Get file info");
		for (Path f : new Path[] {plain, enc}) {
			final Window w = window("File Info:  " + f.getFileName());
			final Map<String, String> rows = waitFor(() -> rows(w));
			final byte[] bytes = Files.readAllBytes(f);
			// The window shows checksums as uppercase hex, so the expected values are formatted
			// the same way.
			assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
					rows.get("SHA-256:"));
			assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes)),
					rows.get("MD5:"));
			assertEquals(f.toString(), rows.get("Name:"));
			// String.format groups digits by the default locale, e.g. "100,000 bytes".
			assertTrue(rows.get("Size:"), rows.get("Size:").startsWith(String.format("%,d bytes", bytes.length)));
			assertEquals(f == enc ? "Encrypted file" : "File", rows.get("Type:"));
			// Only the encrypted file has a Passphrases row; the plain file has no such label at
			// all.
			assertEquals(f == enc ? "1" : null, rows.get("Passphrases:"));
		}
	}
}
