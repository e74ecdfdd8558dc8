/*
 * Exercises keychains end to end with the program's window running in this JVM. a_ builds and
 * saves a keychain, b_ reopens that file at start in a child JVM, and c_ imports XML. d_ and f_
 * encrypt and decrypt with keys picked from a keychain, and e_ and g_ check how passphrase rows
 * are drawn. All tests share the folder, frame and Base64 certificate set up in start(), and
 * keychains opened by one test stay open for later ones. The private helpers walk container trees
 * to find components, post clicks with invokeLater and poll through waitFor until a window or
 * state appears.
 */
package mivelia.ui.keychain;

import static mivelia.ui.SwingProbe.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mivelia.Constants;
import mivelia.io.EWFile;
import mivelia.testing.JarRun;
import mivelia.ui.SwingProbe;
import mivelia.ui.wizards.KeyChooserTabPanel;
import mivelia.ui.wizards.PasswordPanel;
import mivelia.wizard.EncryptionWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Keychains: made, filled, saved, opened (also with -y at start) and imported, and their keys
 * used to encrypt. The GUI runs in this JVM; -y runs in a child JVM through {@link Driver}.
 * The -y test opens the keychain the first test saves, hence the fixed order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeychainIT {
	/**
	 * The tree a_ must build, written in dump()'s form. Alice's blank phone field appears as null,
	 * and her certificate and passphrase are her children under the Friends group.
	 */
	private static final String TEAM =
		"Team{Friends{Alice/Acme/null/alice@example.org{CERT Alice Test,pass alicepass1}}}";
	private static Path dir;
	private static JFrame frame;
	private static String certB64;

	@BeforeClass
	public static void start() throws Exception {
		// The folder is made under target/, and user.home is pointed inside it before the program
		// starts, so the program's data folder is fresh for each run.
		dir = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "kcit");
		System.setProperty("user.home", dir.resolve("home").toString());
		// keytool from the running JDK makes the PKCS12 store alice.p12 with password pin1234 and
		// exports its certificate. The certificate becomes a keychain entry, and the store later
		// decrypts in text mode.
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		exec(keytool, "-genkeypair", "-alias", "alice", "-keyalg", "RSA", "-dname", "CN=Alice Test",
			"-keystore", "alice.p12", "-storetype", "PKCS12", "-storepass", "pin1234");
		exec(keytool, "-exportcert", "-alias", "alice", "-keystore", "alice.p12", "-storepass", "pin1234",
			"-file", "alice.cer");
		// Kept as Base64 so it can be embedded in the XML that c_ and d_ import.
		certB64 = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("alice.cer")));
		Files.writeString(dir.resolve("plain.txt"), "hello keychain\n");
		// Started with plain.txt as an argument; d_ later encrypts that file.
		EncryptionWizard.main(new String[] { dir.resolve("plain.txt").toString() });
		frame = mainFrame();
	}

	@Test(timeout = 120000)
	public void a_createFillSaveCloseAndRefuseAWrongPassphrase() throws Exception {
		// Each menu click is posted, then answer() fills the dialog it opens. Fields are filled in
		// order, so the blank third argument for Alice ends up as the null phone in TEAM.
		later(menuItem(frame, "Create Keychain"));
		answer("Keychain Name", "Team");
		JDialog kc = (JDialog) window("Team Keychain");
		later(menuItem(kc, "Add Group..."));
		answer("Add Group", "Friends");
		later(menuItem(kc, "Add Person..."));
		answer("Add Person", "Alice", "Acme", "", "alice@example.org");
		later(menuItem(kc, "Add Passphrase..."));
		answer("Add Passphrase", "alicepass1", "alicepass1");
		later(menuItem(kc, "Add Certificate..."));
		choose("Open", dir.resolve("alice.cer"));
		// The tree is polled until it matches TEAM, since the additions may not be finished when
		// choose() returns.
		waitFor(() -> TEAM.equals(dump(KeychainManager.getKeychainManager().getKeychainTreeModel("Team").getRoot())));

		later(menuItem(kc, "Save"));
		// The name is given without an extension; the assertion below and test b_ rely on it being
		// saved as team.wzk.
		choose("Save", dir.resolve("team"));
		// The keychain's passphrase is typed into the key chooser on the main frame's glass pane,
		// and Next >> on that pane then leads to the Save Keychain confirmation.
		passphrase("Add", "Kc-Pass-7731");
		later(button(frame.getGlassPane(), "Next >>"));
		ok(window("Save Keychain"));
		assertTrue(Files.size(dir.resolve("team.wzk")) > 0);
		later(menuItem(kc, "Close"));
		waitFor(() -> !kc.isShowing());

		later(menuItem(frame, "Open Keychain"));
		choose("Open", dir.resolve("team.wzk"));
		// Reopening with a different passphrase must fail with an error saying the keychain does
		// not open.
		passphrase("OK", "Kc-Pass-0000");
		Window err = window("Error");
		assertTrue(text(err), text(err).contains("does not open"));
		ok(err);
	}

	@Test(timeout = 90000)
	public void b_dashYOpensTheSavedKeychainAtStart() throws Exception {
		Path run = Files.createDirectories(dir.resolve("y"));
		// The child JVM needs both the program's jar and this test's compiled classes to run
		// Driver.
		String cp = JarRun.jar() + File.pathSeparator
			+ Path.of(KeychainIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The child gets its own user.home and working folder. Its output and errors go to one
		// file, which is read after it ends.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + run.resolve("home"), "-cp", cp, Driver.class.getName(), dir.resolve("team.wzk").toString())
			.directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve("out").toFile()).start();
		// The child is killed if it is still running after 75 seconds, so the test does not hang
		// on it.
		if (!p.waitFor(75, TimeUnit.SECONDS))
			p.destroyForcibly();
		String out = Files.readString(run.resolve("out"));
		// Driver prints the tree after an @@ prefix; shown=true means the Team window was still
		// showing at that point.
		assertTrue(out, out.contains("@@ " + TEAM + " shown=true"));
		assertEquals(out, 0, p.exitValue());
	}

	@Test(timeout = 60000)
	public void c_importReadsXmlAndRefusesBadOrDuplicateOnes() throws Exception {
		// Bob's passphrase keeps its spaces, so the expected text reads "pass " followed by " bob
		// pw ", giving two spaces in a row. His organization and email are absent and dump as
		// null.
		Path xml = Files.writeString(dir.resolve("imp.xml"), "<keychain name=\"Imported\"><group name=\"Work\">"
			+ "<person name=\"Bob\" phone=\"555\"><passphrase> bob pw </passphrase><certificate>" + certB64
			+ "</certificate></person></group><passphrase>top</passphrase></keychain>");
		later(menuItem(frame, "Import Keychain"));
		choose("Open", xml);
		window("Imported Keychain");
		assertEquals("Imported{Work{Bob/null/555/null{CERT Alice Test,pass  bob pw }},pass top}",
			edt(() -> dump(KeychainManager.getKeychainManager().getKeychainTreeModel("Imported").getRoot())));

		// Each pair is an XML body and the message it must raise. The cases are an unclosed group,
		// a group inside a person, certificate content that is refused, and a name already taken
		// by the open Imported keychain.
		String[][] refused = {
			{ "<keychain name=\"X\"><group name=\"G\"></keychain>", "Parsing error found" },
			{ "<keychain name=\"X\"><person name=\"P\"><group name=\"G\"/></person></keychain>", "Parsing error found" },
			{ "<keychain name=\"X\"><certificate>AAAA</certificate></keychain>", "Parsing error found" },
			{ "<keychain name=\"Imported\"/>", "Name is already in use" } };
		for (String[] r : refused) {
			// The same file is overwritten for each case, and each case's Message box is closed
			// before the next import starts.
			Path bad = Files.writeString(dir.resolve("bad.xml"), r[0]);
			later(menuItem(frame, "Import Keychain"));
			choose("Open", bad);
			Window msg = window("Message");
			assertTrue(r[0] + ": " + text(msg), text(msg).contains(r[1]));
			ok(msg);
		}
	}

	@Test(timeout = 120000)
	public void d_keysPickedFromAKeychainEncryptAFileThatTextModeDecrypts() throws Exception {
		// Carol holds a passphrase and Alice's certificate, so a file encrypted to her can be
		// opened with either key.
		importXml("<keychain name=\"Enc\"><person name=\"Carol\"><passphrase>carolpass9</passphrase><certificate>"
			+ certB64 + "</certificate></person></keychain>");
		// The output location is asked for and typed in, as the program asks it anyway for files
		// under the temporary folder, where the clone and so target/ may lie.
		later(menuItem(frame, "Ask for output location"));
		later(button(frame.getContentPane(), "Encrypt"));
		SwingProbe.output(frame, dir.resolve("plain.txt.wzd"));
		// The key chooser takes over the glass pane once the output location is given; the test
		// checks both its type and isShowing before using it.
		waitFor(() -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
		Container glass = (Container) frame.getGlassPane();
		edt(() -> {
			JTabbedPane tabs = find(glass, JTabbedPane.class, t -> true);
			// The tab titled Enc is selected, and its panel holds that keychain's tree.
			tabs.setSelectedIndex(tabs.indexOfTab("Enc"));
			KeychainSelectionPanel panel = (KeychainSelectionPanel) tabs.getSelectedComponent();
			JTree tree = find(panel, JTree.class, t -> true);
			tree.setSelectionRow(1); // Carol, and so both her keys
			find(panel, AbstractButton.class, b -> "Add".equals(b.getText())).doClick();
			return null;
		});
		later(button(glass, "Next >>"));
		ok(window("Success"));

		// Decrypting with each key on its own proves both were added: first the passphrase with
		// -p, then the private key in alice.p12 with -k and its store password with -P.
		assertEquals("hello keychain\n", decrypt("-p", "carolpass9"));
		assertEquals("hello keychain\n", decrypt("-k", dir.resolve("alice.p12").toString(), "-P", "pin1234"));
	}

	@Test(timeout = 90000)
	public void e_showKeychainPassphrasesShowsAndHidesThem() throws Exception {
		importXml("<keychain name=\"Shown\"><passphrase>pw12</passphrase></keychain>");
		JTree tree = find((Container) window("Shown Keychain"), JTree.class, t -> true);
		// Reads row 1, the passphrase row, as its laid-out width plus its rendered text, so both a
		// text change and a relayout can be seen.
		Callable<String> row = () -> tree.getPathBounds(tree.getPathForRow(1)).width + " "
			+ ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
				tree.getPathForRow(1).getLastPathComponent(), false, false, true, 1, false)).getText();
		String hidden = edt(row);
		// While hidden, pw12 is drawn as p***2.
		assertTrue(hidden, hidden.endsWith(" Passphrase(p***2)"));
		JMenuItem toggle = menuItem(frame, "Show keychain passphrases");
		later(toggle);
		// shown, and the row laid out anew to the passphrase's width
		String width = hidden.split(" ")[0];
		waitFor(() -> row.call().endsWith(" pw12") && !row.call().startsWith(width + " "));
		later(toggle);
		// Toggling again must restore both the hidden text and the old width exactly.
		waitFor(() -> hidden.equals(row.call()));
	}

	@Test(timeout = 120000)
	public void f_aRefusedKeychainPickKeepsTheDecryptChooserOpen() throws Exception {
		// d_ encrypted plain.txt.wzd with Carol's keys; her keychain Enc is still open.
		Path out = Files.createDirectories(dir.resolve("f")).resolve("plain.txt");
		// Adds the file d_ wrote to the main list, then polls until its entry is present and
		// selected by its path.
		later(menuItem(frame, "Add file/directory"));
		choose("Open", dir.resolve("plain.txt.wzd"));
		JList<?> list = find(frame.getContentPane(), JList.class, l -> true);
		waitFor(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((EWFile) list.getModel().getElementAt(i)).getFullPath().endsWith("plain.txt.wzd"))
					list.setSelectedIndex(i);
			return !list.isSelectionEmpty();
		});
		// The Decrypt button is waited for until it is enabled, and only then clicked.
		AbstractButton decrypt = button(frame.getContentPane(), "Decrypt");
		waitFor(decrypt::isEnabled);
		later(decrypt);
		SwingProbe.output(frame, out);
		waitFor(() -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
		Container glass = (Container) frame.getGlassPane();
		JTree tree = edt(() -> {
			JTabbedPane tabs = find(glass, JTabbedPane.class, t -> true);
			tabs.setSelectedIndex(tabs.indexOfTab("Enc"));
			return find((Container) tabs.getSelectedComponent(), JTree.class, t -> true);
		});
		// Carol's row holds both her keys, her certificate row only a public key: both are
		// refused, and the chooser stays for another pick.
		for (int row : new int[] { 1, rowOf(tree, KeychainCert.class) }) {
			// Each refused pick raises Selection Error. After OK, the same glass pane must still
			// be showing.
			edt(() -> { tree.setSelectionRow(row); return null; });
			later(button(glass, "OK"));
			ok(window("Selection Error"));
			assertTrue(edt(() -> frame.getGlassPane() == glass && glass.isShowing()));
		}
		// Only the passphrase row is accepted; it decrypts into f/plain.txt.
		int pass = rowOf(tree, KeychainPassphrase.class);
		edt(() -> { tree.setSelectionRow(pass); return null; });
		later(button(glass, "OK"));
		ok(window("Success"));
		assertEquals("hello keychain\n", Files.readString(out));
	}

	@Test(timeout = 60000)
	public void g_aPassphraseNodeMadeWithoutItsPassphraseIsShownHidden() throws Exception {
		// passphrases hidden, as at start and as test e leaves them
		String text = edt(() -> {
			// Builds a node from a KeychainPassphrase given no passphrase and renders it as root
			// row 0 with the keychain renderer.
			JTree tree = new JTree(new KeychainTreeModel(new KeychainTreeNode(new KeychainPassphrase())));
			tree.setCellRenderer(new KeychainTreeCellRenderer());
			return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
				tree.getModel().getRoot(), false, false, true, 0, false)).getText();
		});
		assertEquals("Passphrase(***)", text);
	}

	/** Starts the program with -y for a missing keychain and the given one; prints what it opened. */
	public static final class Driver {
		/**
		 * The program's main runs on its own thread, because the dialogs it raises at start are
		 * answered from this one.
		 */
		public static void main(String[] a) throws Exception {
			// a missing keychain is reported and skipped; the program then goes on
			Thread main = new Thread(() -> EncryptionWizard.main(new String[] { "-y", a[0] + ".gone", "-y", a[0] }));
			main.start();
			// The .gone keychain is reported first. The real one is then opened through a
			// confirmation and the passphrase that a_ saved it with.
			ok(window("Keychain error"));
			ok(window("Open Keychain"));
			// This sets frame in the child JVM, which passphrase() needs.
			frame = mainFrame();
			passphrase("OK", "Kc-Pass-7731");
			Window kc = window("Team Keychain");
			// Waits up to 60 seconds for start-up to return before the tree is printed.
			main.join(60000);
			System.out.println("@@ " + edt(() -> dump(KeychainManager.getKeychainManager().getKeychainTreeModel("Team")
				.getRoot())) + " shown=" + kc.isShowing());
			// The JVM exits explicitly, since the program's open window would otherwise keep it
			// running.
			System.exit(0);
		}
	}

	private static String decrypt(String... key) throws Exception {
		// A fresh output folder for each call keeps the two decryptions in d_ from seeing each
		// other's plain.txt.
		Path out = Files.createTempDirectory(dir, "out");
		String[] args = { "-d", "-t", out.toString(), dir.resolve("plain.txt.wzd").toString() };
		// The key arguments come first, followed by -d, -t with the output folder, and the
		// encrypted file.
		JarRun r = JarRun.run(dir, null, concat(key, args));
		assertEquals(r.toString(), 0, r.exit);
		return Files.readString(out.resolve("plain.txt"));
	}

	private static String[] concat(String[] a, String[] b) {
		// Copies a and appends b after it, so {"-p","x"} and {"-d"} give {"-p","x","-d"}.
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void importXml(String xml) throws Exception {
		Path f = Files.writeString(Files.createTempFile(dir, "kc", ".xml"), xml);
		// Imports directly through KeychainManager on the event thread, skipping the menu and the
		// file chooser; each call writes a new temporary file.
		edt(() -> { KeychainManager.getKeychainManager().importKeychain(frame, f.toFile()); return null; });
	}

	/** The first row of the tree that shows a key of this type. */
	private static int rowOf(JTree tree, Class<?> type) throws Exception {
		return edt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++)
				if (type.isInstance(((KeychainTreeNode) tree.getPathForRow(i).getLastPathComponent()).getNodeObject()))
					return i;
			// Fails the test when no row holds a key of that type.
			throw new AssertionError("no " + type.getSimpleName() + " row");
		});
	}

	/** The tree as text: each node, then its children in braces. */
	private static String dump(Object node) {
		// Works recursively. A passphrase prints as "pass " and its text, a certificate as "CERT "
		// and its string form, and a person adds /organization/phone/email. A node with children
		// then lists them comma-separated in braces, which gives strings like TEAM.
		KeychainTreeNode n = (KeychainTreeNode) node;
		KeychainNodeObject o = n.getNodeObject();
		String s = o instanceof KeychainPassphrase ? "pass " + ((KeychainPassphrase) o).getPassphrase()
			: o instanceof KeychainCert ? "CERT " + o : o.toString();
		if (o instanceof KeychainPerson) {
			KeychainPerson p = (KeychainPerson) o;
			s += "/" + p.getOrganization() + "/" + p.getPhoneNumber() + "/" + p.getEmailAddress();
		}
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < n.getChildCount(); i++)
			sb.append(i == 0 ? "{" : ",").append(dump(n.getChildAt(i)));
		return n.getChildCount() > 0 ? sb.append("}").toString() : sb.toString();
	}

	private static JFrame mainFrame() throws Exception {
		// Polls until a showing frame carries the program's full title.
		return waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && Constants.EWFULL.equals(f.getTitle()))
					return (JFrame) f;
			return null;
		});
	}

	/** Types the passphrase into the key chooser in the main window and presses the button. */
	private static void passphrase(String buttonText, String pass) throws Exception {
		waitFor(() -> frame.getGlassPane() instanceof KeyChooserTabPanel && frame.getGlassPane().isShowing());
		// Fills the first showing PasswordPanel, giving every password field in it the same text,
		// entry and verification alike.
		PasswordPanel pp = edt(() -> find((Container) frame.getGlassPane(), PasswordPanel.class, p -> p.isShowing()));
		edt(() -> {
			for (Component c : all(pp, JPasswordField.class))
				((JPasswordField) c).setText(pass);
			return null;
		});
		later(button(pp, buttonText));
	}

	/** Fills the text fields of the dialog with this title in order, then presses OK. */
	private static void answer(String title, String... texts) throws Exception {
		// Fields are filled in depth-first order. Extra fields keep their text, and more texts
		// than fields fail with an index error.
		Window w = window(title);
		edt(() -> {
			List<Component> fields = all(w, JTextField.class);
			for (int i = 0; i < texts.length; i++)
				((JTextField) fields.get(i)).setText(texts[i]);
			return null;
		});
		ok(w);
	}

	private static void choose(String title, Path file) throws Exception {
		Window w = window(title);
		edt(() -> {
			JFileChooser fc = find(w, JFileChooser.class, c -> true);
			// Setting the file and then approving acts as choosing it and pressing the approve
			// button.
			fc.setSelectedFile(file.toFile());
			fc.approveSelection();
			return null;
		});
	}

	private static void ok(Window w) throws Exception {
		// Posts the OK click and waits until the window is hidden, so the next step cannot find it
		// still open.
		later(button(w, "OK"));
		waitFor(() -> !w.isShowing());
	}

	/** The text of every label in the window. */
	private static String text(Window w) throws Exception {
		return edt(() -> {
			StringBuilder sb = new StringBuilder();
			for (Component c : all(w, JLabel.class))
				sb.append(((JLabel) c).getText()).append(' ');
			// Runs of whitespace, line breaks included, become single spaces, so the contains
			// checks work across wrapped label text.
			return sb.toString().replaceAll("\\s+", " ");
		});
	}

	private static AbstractButton button(Component root, String text) throws Exception {
		// Only showing buttons match, so a button with the same text on a hidden panel is passed
		// over.
		return edt(() -> find((Container) root, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText())));
	}

	private static JMenuItem menuItem(RootPaneContainer w, String text) throws Exception {
		// Searches the window's menu bar; all() reaches the items inside menus.
		return edt(() -> find(w.getRootPane().getJMenuBar(), JMenuItem.class, i -> text.equals(i.getText())));
	}

	/** Clicks later on the event thread, as what it opens may block until answered. */
	private static void later(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for a showing window with this title. */
	private static Window window(String title) throws Exception {
		return waitFor(() -> {
			// Only dialogs are matched here; the main frame is found by mainFrame().
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return w;
			return null;
		});
	}

	private static List<Component> all(Container root, Class<?> type) {
		List<Component> out = new ArrayList<>();
		// A JMenu keeps its items in its popup, so its children come from getMenuComponents rather
		// than getComponents.
		Component[] kids = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
		// Walks depth first, listing each component before its own children.
		for (Component c : kids) {
			if (type.isInstance(c))
				out.add(c);
			if (c instanceof Container)
				out.addAll(all((Container) c, type));
		}
		return out;
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : all(root, type))
			if (p.test(type.cast(c)))
				return type.cast(c);
		// Returns the first match in all()'s order.
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	/** Polls on the event thread for up to a minute until the answer is neither null nor false. */
	private static <T> T waitFor(Callable<T> what) throws Exception {
		// Checks every 100 ms. Any value that is neither null nor Boolean.FALSE ends the wait, so
		// true, a window or a string all count.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T t = edt(what);
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		throw new AssertionError("timed out waiting");
	}

	private static void exec(String... cmd) throws Exception {
		// Runs in dir with its output shown in the test's own, and requires exit code 0.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
