/*
 * Drives the encrypt, archive, decrypt, expand and key-pair wizards through the program's window,
 * which is started once for the class. The written files are then checked by opening them in text
 * mode through JarRun. startGui() lists notes.txt and the arc folder and turns on the options that
 * make the wizards ask for an output location and show the metadata and delete panels. Each step
 * uses pane() to wait for a glass pane of the expected type, fills it and presses a button;
 * select(), decrypt() and result() bundle the steps that recur. The MIME test calls EEEncode
 * directly, without the window.
 */
package mivelia.ui.wizards;

import static mivelia.ui.SwingProbe.all;
import static mivelia.ui.SwingProbe.button;
import static mivelia.ui.SwingProbe.click;
import static mivelia.ui.SwingProbe.edt;
import static mivelia.ui.SwingProbe.find;
import static mivelia.ui.SwingProbe.menu;
import static mivelia.ui.SwingProbe.onEdt;
import static mivelia.ui.SwingProbe.output;
import static mivelia.ui.SwingProbe.waitFor;
import static mivelia.ui.SwingProbe.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mivelia.Constants;
import mivelia.testing.JarRun;
import mivelia.io.EWFile;
import mivelia.swingworker.EEEncode;
import mivelia.ui.ProgressPanel;
import mivelia.ui.SwingProbe;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The encrypt and decrypt wizards (passphrase, metadata and delete panels, results dialog), MIME
 * wrapping, and the key pair generator, run in this JVM's GUI; text mode (a child JVM) opens what
 * they write.
 */
public class WizardsIT {
	private static final String NOTES = "notes for the wizard\n";
	private static Path dir;
	private static JFrame frame;
	private static JList<?> list;

	@BeforeClass
	public static void startGui() throws Exception {
		// The text-mode runs need the program's jar, so the class fails at once without one.
		assertTrue(Constants.JAR_FILE_PATH != null);
		// The real path, so paths built from it contain no symbolic links.
		dir = Files.createTempDirectory("wizards").toRealPath();
		System.setProperty("user.home", dir.resolve("home").toString());
		Files.writeString(dir.resolve("notes.txt"), NOTES);
		Files.createDirectories(dir.resolve("arc/sub"));
		// 1000 bytes from the seed 1000, which assertArchived() regenerates for comparison.
		Files.write(dir.resolve("arc/one.bin"), bytes(1000));
		Files.writeString(dir.resolve("arc/sub/two.txt"), "two\n");
		frame = SwingProbe.start(dir.resolve("notes.txt").toString());
		list = find(frame, JList.class, l -> true);
		// Added from the window, so the archive stores names from the folder's parent on.
		menu(frame, "Add file/directory");
		final JFileChooser fc = find(window("Open"), JFileChooser.class, c -> true);
		onEdt(() -> { fc.setSelectedFiles(new File[] { dir.resolve("arc").toFile() }); fc.approveSelection(); });
		// Waits until the list holds the five entries the test expects after adding the folder.
		waitFor(() -> list.getModel().getSize() == 5);
		// Every output location is asked for and typed in (files under the temporary folder
		// would otherwise go to the desktop), and the metadata and delete panels are shown.
		menu(frame, "Ask for output location");
		menu(frame, "Show metadata dialog");
		menu(frame, "Ask about deleting files");
	}

	@Test(timeout = 120000)
	public void encryptThenDecryptWithAPassphrase() throws Exception {
		final Path notes = dir.resolve("notes.txt"), wzd = dir.resolve("notes.txt.wzd");
		select(notes);
		click(button(frame, "Encrypt"));
		output(frame, wzd);
		final KeyChooserTabPanel kc = pane(KeyChooserTabPanel.class);
		// The showing password fields, taken as entry and then verification.
		final List<JPasswordField> pw = all(kc, JPasswordField.class, f -> f.isShowing());
		final AbstractButton add = button(kc, "Add");

		// The window's shortcuts are plain keys; "a" typed here must not open Add file/directory.
		SwingUtilities.invokeLater(() -> pw.get(0).dispatchEvent(
				new KeyEvent(pw.get(0), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')));
		// The wait returns a word either way; the test fails only if a showing window holds a file
		// chooser.
		assertFalse(waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, JFileChooser.class, c -> true).isEmpty())
					return "chooser";
			return "none";
		}).equals("chooser"));

		// A mismatched verification, or an empty passphrase, cannot be added.
		setText(pw.get(0), "Wizard#Pass1");
		setText(pw.get(1), "Wizard#Pass2");
		// Wizard#Pass1 against Wizard#Pass2 must leave Add disabled, and so must an empty entry.
		assertFalse(add.isEnabled());
		setText(pw.get(0), "");
		assertFalse(add.isEnabled());
		setText(pw.get(0), "Wizard#Pass1");
		setText(pw.get(1), "Wizard#Pass1");
		// The strength label, found by its styled bold markup, must rate Wizard#Pass1 as strong.
		assertTrue(find(kc, JLabel.class, l -> String.valueOf(l.getText()).contains("<b style")).getText().contains("strong"));
		addPassphraseAndGoOn(kc, add);

		final MetaDataPanel md = pane(MetaDataPanel.class);
		// The metadata panel's first text field takes the title, which text mode later writes to
		// meta.txt as title=Wizard notes.
		setText(find(md, JTextField.class, f -> true), "Wizard notes");
		click(button(md, "Ok"));
		// Delete files removes the source, which the assertion below confirms.
		click(button(pane(DeleteFilePanel.class), "Delete files"));
		result("Success", "encrypted successfully");
		assertFalse(Files.exists(notes));

		// Text mode opens the file and reads back its metadata.
		final Path cli = Files.createDirectories(dir.resolve("cli1"));
		Files.copy(wzd, cli.resolve("notes.txt.wzd"));
		final JarRun r = JarRun.run(cli, null, "-d", "-p", "Wizard#Pass1", "-m", "meta.txt", "notes.txt.wzd");
		assertEquals(r.toString(), 0, r.exit);
		assertEquals(NOTES, Files.readString(cli.resolve("notes.txt")));
		assertTrue(Files.readString(cli.resolve("meta.txt")).contains("title=Wizard notes"));

		// A wrong passphrase must end as Incomplete and write nothing back; the right one must
		// restore the text.
		decrypt(wzd, notes, "Wrong#Pass1");
		result("Incomplete", "does not open");
		assertFalse(Files.exists(notes));
		decrypt(wzd, notes, "Wizard#Pass1");
		result("Success", "decrypted successfully");
		assertEquals(NOTES, Files.readString(notes));
	}

	@Test(timeout = 120000)
	public void archiveThenExpand() throws Exception {
		final Path wza = dir.resolve("bundle.wza"), out = dir.resolve("expanded");
		// Selects the folder together with every listed entry under it.
		select(dir.resolve("arc"));
		click(button(frame, "Archive"));
		final ArchivePanel ap = pane(ArchivePanel.class);
		setText(find(ap, JTextField.class, f -> true), wza.toString());
		onEdt(() -> find(ap, JCheckBox.class, c -> true).doClick());
		click(button(ap, "Next >>"));
		final KeyChooserTabPanel kc = pane(KeyChooserTabPanel.class);
		for (JPasswordField f : all(kc, JPasswordField.class, f -> f.isShowing()))
			setText(f, "Archive#Pass1");
		addPassphraseAndGoOn(kc, button(kc, "Add"));
		click(button(pane(MetaDataPanel.class), "Skip"));
		result("Success", "Archive created successfully");

		final Path cli = Files.createDirectories(dir.resolve("cli2"));
		// Text mode extracts the archive into x under cli2.
		final JarRun r = JarRun.run(cli, null, "-p", "Archive#Pass1", "-x=x", wza.toString());
		assertEquals(r.toString(), 0, r.exit);
		assertArchived(cli.resolve("x"));

		select(wza);
		click(button(frame, "Expand"));
		// Expand asks for its output location and then only the passphrase, with no metadata or
		// delete panel.
		output(frame, out);
		passphrase("Archive#Pass1");
		result("Success", "expanded successfully");
		assertArchived(out);
	}

	@Test(timeout = 120000)
	public void theWindowAnswersWhileACancelledDecryptionEnds() throws Exception {
		// Stretching the passphrase keeps the decryption going for seconds after Cancel.
		final Path sub = Files.createDirectories(dir.resolve("cancel")), wzd = sub.resolve("c.txt.wzd");
		Files.writeString(sub.resolve("c.txt"), NOTES);
		// The encrypted file is made in text mode and the plain file is then deleted, so none of
		// it exists before the GUI decrypts.
		final JarRun r = JarRun.run(sub, null, "-e", "-p", "Cancel#Pass1", "c.txt");
		assertEquals(r.toString(), 0, r.exit);
		Files.delete(sub.resolve("c.txt"));
		menu(frame, "Add file/directory");
		final JFileChooser fc = find(window("Open"), JFileChooser.class, c -> true);
		onEdt(() -> { fc.setSelectedFiles(new File[] { wzd.toFile() }); fc.approveSelection(); });
		// Goes through Keep files, after which the progress panel appears.
		decrypt(wzd, sub.resolve("c.txt"), "Cancel#Pass1");
		final ProgressPanel pp = pane(ProgressPanel.class);
		click(button(pp, "Cancel"));
		waitFor(() -> !all(pp, JLabel.class, l -> "Cancelling...".equals(l.getText())).isEmpty());
		// Half a second after Cancelling... appears, the progress panel must still be showing and
		// answering on the event thread before the Cancelled result arrives.
		Thread.sleep(500);
		assertTrue(edt(pp::isShowing));
		result("Cancelled", "before cancelling");
		// the part already written is not left behind
		assertFalse(Files.exists(sub.resolve("c.txt")));
	}

	@Test(timeout = 30000)
	public void mimeWrapAndUnwrapGiveBackTheSameBytes() throws Exception {
		// Neither length is a multiple of 3, so the Base64 text ends in padding.
		for (int n : new int[] { 1000, 1001 }) {
			final Path in = dir.resolve("m" + n + ".bin"), b64 = dir.resolve("m" + n + ".b64"), back = dir.resolve("m" + n + ".out");
			Files.write(in, bytes(n));
			// true wraps the file into Base64 text and false unwraps it. run() is called directly,
			// and get() must return the output path; otherwise getError() is shown in the failure
			// message.
			final EEEncode wrap = new EEEncode(in, in.getFileName().toString(), b64, true);
			wrap.run();
			assertEquals(String.valueOf(wrap.getError()), b64, wrap.get());
			// 1000 = 3 × 333 + 1 leaves one byte, encoded with two '=' signs, and 1001 leaves two
			// bytes, encoded with one. Either way the text ends in '=' before the closing MIME
			// line.
			assertTrue(Files.readString(b64).endsWith("=\r\n##### MIME ENDS\r\n"));
			final EEEncode unwrap = new EEEncode(b64, b64.getFileName().toString(), back, false);
			unwrap.run();
			assertEquals(String.valueOf(unwrap.getError()), back, unwrap.get());
			assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(back));
		}
	}

	@Test(timeout = 90000)
	public void generatedKeyPairEncryptsAndDecryptsInTextMode() throws Exception {
		final Path keys = Files.createDirectories(dir.resolve("keys")), p12 = keys.resolve("me.p12"), cer = keys.resolve("wizkey.cer");
		menu(frame, "Generate Public/Private Keys");
		next(window("New Key Pair (step 1"));
		Window w = window("Private Key Storage");
		setText(find(w, JTextField.class, f -> true), p12.toString());
		next(w);
		w = window("Private Key Parameters");
		// The alias field is the first text field that is not a formatted one. The alias wizkey
		// later names the certificate wizkey.cer in the same folder as the store.
		setText(find(w, JTextField.class, f -> !(f instanceof JFormattedTextField)), "wizkey");
		next(w);
		w = window("Distinguished Name");
		setText(find(w, JTextField.class, f -> true), "Wiz Tester");
		next(w);
		w = window("Passwords");
		// Every password field gets storepin1.
		for (JPasswordField f : all(w, JPasswordField.class, f -> true))
			setText(f, "storepin1");
		next(w);
		w = window("Public Certificate");
		assertEquals(cer.toString(), find(w, JTextField.class, f -> true).getText());
		click(button(w, "Finish"));
		// While keytool runs, the store password is in no process's argument list.
		final boolean[] listed = { false };
		// Each poll scans every process's arguments. listed is a one-element array so the lambda
		// can set it, and |= keeps a hit from an earlier poll. The wait ends when a text area
		// reports *** Finished! or *** Error.
		final String kt = waitFor(() -> {
			ProcessHandle.allProcesses().forEach(p -> p.info().arguments()
					.ifPresent(a -> listed[0] |= Arrays.asList(a).contains("storepin1")));
			for (Window o : Window.getWindows())
				for (JTextArea t : all(o, JTextArea.class, t -> true))
					if (t.getText().contains("*** Finished!") || t.getText().contains("*** Error"))
						return t.getText();
			return null;
		});
		assertTrue(kt, kt.contains("*** Finished!"));
		assertFalse("store password in keytool's arguments", listed[0]);

		Files.writeString(keys.resolve("plain.txt"), NOTES);
		// Encrypting with the exported certificate and decrypting with me.p12 and storepin1 shows
		// that the pair works together.
		JarRun r = JarRun.run(keys, null, "-e", "-k", cer.toString(), "plain.txt");
		assertEquals(r.toString(), 0, r.exit);
		Files.delete(keys.resolve("plain.txt"));
		r = JarRun.run(keys, null, "-d", "-k", p12.toString(), "-P", "storepin1", "plain.txt.wzd");
		assertEquals(r.toString(), 0, r.exit);
		assertEquals(NOTES, Files.readString(keys.resolve("plain.txt")));
	}

	// --- helpers

	private static byte[] bytes(int n) {
		final byte[] b = new byte[n];
		// Seeded by n, so the same n always gives the same bytes.
		new Random(n).nextBytes(b);
		return b;
	}

	private static void assertArchived(Path root) throws Exception {
		// Compared with freshly generated bytes from the same seed and with the known text.
		assertArrayEquals(bytes(1000), Files.readAllBytes(root.resolve("arc/one.bin")));
		assertEquals("two\n", Files.readString(root.resolve("arc/sub/two.txt")));
	}

	/** Selects the listed files at or under this path. */
	private static void select(Path p) throws Exception {
		waitFor(() -> {
			final ListModel<?> m = list.getModel();
			// The selection is cleared and rebuilt on each poll, so only entries under p end up
			// selected; polling repeats until at least one entry matches.
			list.clearSelection();
			for (int i = 0; i < m.getSize(); i++)
				if (((EWFile) m.getElementAt(i)).getFullPath().startsWith(p))
					list.addSelectionInterval(i, i);
			return !list.isSelectionEmpty();
		});
	}

	/** The window's glass pane once it is a showing panel of this type. */
	private static <T extends Component> T pane(Class<T> type) throws Exception {
		return waitFor(() -> {
			// Non-null only when the glass pane is of the wanted type and showing.
			final Component g = frame.getGlassPane();
			return type.isInstance(g) && g.isShowing() ? type.cast(g) : null;
		});
	}

	private static void setText(JTextComponent f, String s) throws Exception {
		onEdt(() -> f.setText(s));
	}

	private static void addPassphraseAndGoOn(KeyChooserTabPanel kc, AbstractButton add) throws Exception {
		// Add must be enabled before the click, and adding the passphrase must then enable Next
		// >>.
		assertTrue(add.isEnabled());
		onEdt(add::doClick);
		final AbstractButton next = button(kc, "Next >>");
		assertTrue(next.isEnabled());
		click(next);
	}

	private static void passphrase(String pass) throws Exception {
		final KeyChooserTabPanel kc = pane(KeyChooserTabPanel.class);
		// Decryption asks for one showing field, with no verification field.
		setText(find(kc, JPasswordField.class, f -> f.isShowing()), pass);
		click(button(kc, "OK"));
	}

	private static void decrypt(Path wzd, Path to, String pass) throws Exception {
		// Keeps the encrypted file at the end, so the same file can be decrypted again.
		select(wzd);
		click(button(frame, "Decrypt"));
		output(frame, to);
		passphrase(pass);
		click(button(pane(DeleteFilePanel.class), "Keep files"));
	}

	/** Waits for the results dialog with this title, checks its text and closes it. */
	private static void result(String title, String text) throws Exception {
		final Window w = window(title);
		// Label texts are joined with spaces, and a null text shows as "null".
		final String shown = waitFor(() -> all(w, JLabel.class, l -> true).stream()
				.map(l -> String.valueOf(l.getText())).collect(Collectors.joining(" ")));
		assertTrue(shown, shown.contains(text));
		click(button(w, "OK"));
		waitFor(() -> !w.isShowing());
	}

	private static void next(Window w) {
		click(button(w, "Next >>"));
	}
}
