/*
 * Integration tests that drive the program's smart card features against a software PKCS#11 token.
 * Class setup builds a fresh folder under target with a token directory, a SoftHSM configuration
 * and a SunPKCS11 config. It initialises a token there and has keytool generate an RSA key pair
 * with its certificate on it; if the SoftHSM tool or library is absent, every test is skipped
 * through assumptions. Each test calls drive or driveWith, which launches Driver in a child JVM
 * with SOFTHSM2_CONF set and a per-job user.home, then checks the "@@ " lines the child printed.
 * All tests share the one token and folder, so the export, crypt and keychain jobs rely on the key
 * pair made in setup.
 */
package mivelia.util;

import static mivelia.ui.SwingProbe.button;
import static mivelia.ui.SwingProbe.click;
import static mivelia.ui.SwingProbe.find;
import static mivelia.ui.SwingProbe.waitFor;
import static mivelia.ui.SwingProbe.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import mivelia.testing.JarRun;
import mivelia.ui.SwingProbe;
import mivelia.ui.smartcard.SmartCardPanel;
import mivelia.ui.wizards.KeyChooserTabPanel;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Smart card jobs on a SoftHSM2 token holding a key pair and certificate. SoftHSM finds its token
 * through SOFTHSM2_CONF in the environment, so each job runs the program in a child JVM
 * ({@link Driver}) that has it; the child prints "@@ " lines that the tests read.
 */
public class SmartCardIT {
	/**
	 * SoftHSM2 library path: setup checks that it exists, the SunPKCS11 config names it, and
	 * libsAdd types it into the new library dialog.
	 */
	private static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * Per-run folder shared by all tests, holding the token, both configs, each job's output file,
	 * the per-job home folders and the files the jobs encrypt.
	 */
	private static Path dir;

	/**
	 * Order matters here: the token directory and softhsm2.conf must exist before softhsm2-util
	 * runs, and the token must be initialised before keytool can log into it. keytool finds
	 * p11.cfg by its relative name because exec runs every tool with dir as its working directory.
	 */
	@BeforeClass
	public static void token() throws Exception {
		assumeTrue("softhsm2-util is missing", onPath("softhsm2-util"));
		assumeTrue(LIB + " is missing", Files.exists(Path.of(LIB)));
		// Resolved as an absolute path, so the paths written into the two configs are valid
		// whatever the working directory of the tools and child JVMs.
		dir = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "scit");
		Files.createDirectories(dir.resolve("tokens"));
		Files.writeString(dir.resolve("softhsm2.conf"), "directories.tokendir = " + dir.resolve("tokens") + "\n");
		Files.writeString(dir.resolve("p11.cfg"), "name = T\nlibrary = " + LIB + "\nslotListIndex = 0\n");
		// The user PIN set here is the one keytool passes as storepass and the one Driver types
		// into the program's PIN dialog.
		exec("softhsm2-util", "--init-token", "--free", "--label", "card", "--so-pin", "4321", "--pin", "1234");
		// keytool is taken from java.home so it matches the running JVM; with keystore NONE and
		// store type PKCS11, the key pair and certificate are created on the token under the alias
		// the export test expects to see listed.
		exec(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias",
			"ID Encryption", "-keyalg", "RSA", "-dname", "CN=Card User", "-keystore", "NONE", "-storetype",
			"PKCS11", "-addprovider", "SunPKCS11", "-providerArg", "p11.cfg", "-storepass", "1234");
	}

	/**
	 * Two child runs share the home folder "libs": the first adds a library and saves, the second
	 * only lists. A row and provider seen in the second run can therefore only come from the saved
	 * configuration.
	 */
	@Test(timeout = 120000)
	public void librariesAreListedAndAnAddedOneIsSavedAndFoundAfterARestart() throws Exception {
		String added = drive("libsAdd", "libs");
		assertTrue(added, added.contains("@@ rows OpenSC-x86_64,") && added.contains(",SoftHSM2,"));
		// its name has a space, and it still makes a provider
		assertTrue(added, added.contains("@@ providers ") && added.contains("SunPKCS11-My HSM"));
		// The saved entry is the last row, so println leaves it followed by a newline, which is
		// why the check looks for ",My HSM\n".
		String again = drive("libsShow", "libs");
		assertTrue(again, again.contains(",My HSM\n") && again.contains("SunPKCS11-My HSM"));
	}

	/**
	 * The driver first types a wrong PIN, which must leave the certificate list empty. It then
	 * gives the right PIN, lists the certificate and exports it to card.cer in dir.
	 */
	@Test(timeout = 90000)
	public void aWrongPinIsRefusedThenTheRightOneListsAndExportsTheCertificate() throws Exception {
		String out = drive("export", "export");
		assertTrue(out, out.contains("@@ refused []") && out.contains("@@ listed [ID Encryption]"));
		assertTrue(out, out.contains("@@ The certificate was stored successfully."));
		// keytool -printcert parses the exported file; exit 0 together with the owner name ties it
		// to the certificate generated in setup.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-printcert", "-file", dir.resolve("card.cer").toString()).redirectErrorStream(true).start();
		String cert = new String(p.getInputStream().readAllBytes());
		assertEquals(cert, 0, p.waitFor());
		assertTrue(cert, cert.contains("Owner: CN=Card User"));
	}

	@Test(timeout = 120000)
	public void aFileEncryptedToTheCardDecryptsWithTheCardOnly() throws Exception {
		Files.writeString(dir.resolve("plain.txt"), "for the card\n");
		String out = drive("crypt", "crypt", dir.resolve("plain.txt").toString());
		assertTrue(out, out.contains("@@ decrypted for the card\n"));
		Path none = Files.createDirectories(dir.resolve("none"));
		// A command-line decrypt with a password instead of the card, aimed at an empty folder,
		// must fail and leave no plaintext behind.
		JarRun r = JarRun.run(dir, null, "-d", "-p", "not the card", "-t", none.toString(),
			dir.resolve("plain.txt.wzd").toString());
		assertTrue(r.toString(), r.exit != 0 && !Files.exists(none.resolve("plain.txt")));
	}

	/**
	 * Saving and opening use different home folders (kc1, kc2), so the keychain can be found again
	 * only through the file written under dir/kc.
	 */
	@Test(timeout = 120000)
	public void aKeychainSavedUnderTheCardOpensWithTheCard() throws Exception {
		String saved = drive("kcSave", "kc1");
		assertTrue(saved, saved.contains("@@ saved") && Files.size(dir.resolve("kc/card.wzk")) > 0);
		String opened = drive("kcOpen", "kc2");
		assertTrue(opened, opened.contains("@@ opened CardKC Keychain"));
	}

	/**
	 * Checks that the panel's "access check finished" action event reaches listeners on the event
	 * dispatch thread even when the check finds nothing.
	 */
	@Test(timeout = 90000)
	public void withNoCardTheCheckEndsOnTheEventThread() throws Exception {
		Files.writeString(dir.resolve("nocard.txt"), "no card\n");
		// the library finds no configuration, so there is no token at all
		String out = driveWith("none.conf", "noCard", "nocard", dir.resolve("nocard.txt").toString());
		assertTrue(out, out.contains("@@ check finished on the event thread: true\n"));
	}

	/** Runs the driver's job in a child JVM with the token in its environment; returns its output. */
	private static String drive(String job, String home, String... files) throws Exception {
		return driveWith("softhsm2.conf", job, home, files);
	}

	/**
	 * The classpath puts the program jar first, then the location this class was loaded from, so
	 * the child can load both the program and Driver. Output goes to a file named after the job
	 * rather than to a pipe, so nothing has to read it while the child runs, and whatever it wrote
	 * survives a forced kill.
	 */
	private static String driveWith(String conf, String job, String home, String... files) throws Exception {
		String cp = JarRun.jar() + File.pathSeparator
			+ Path.of(SmartCardIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + dir.resolve(home), "-cp", cp, Driver.class.getName(), job, dir.toString()));
		cmd.addAll(List.of(files));
		Path out = dir.resolve(job + ".out");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(out.toFile());
		pb.environment().put("SOFTHSM2_CONF", dir.resolve(conf).toString());
		Process p = pb.start();
		// After 80 seconds the child is killed and waited for, so exitValue below can be read
		// without throwing.
		if (!p.waitFor(80, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		String text = Files.readString(out);
		// The captured text serves as the assertion message, so a failing job shows its stack
		// trace in the test report.
		assertEquals(text, 0, p.exitValue());
		return text;
	}

	/**
	 * Walks each PATH entry looking for an executable with this name; an empty entry resolves
	 * against the working directory.
	 */
	private static boolean onPath(String tool) {
		for (String d : System.getenv("PATH").split(File.pathSeparator))
			if (Files.isExecutable(Path.of(d, tool)))
				return true;
		return false;
	}

	/**
	 * Runs a setup tool in dir, with the token configuration in its environment and its output
	 * passed to the test console; a non-zero exit fails setup, with the command line as the
	 * message.
	 */
	private static void exec(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO();
		pb.environment().put("SOFTHSM2_CONF", dir.resolve("softhsm2.conf").toString());
		assertEquals(String.join(" ", cmd), 0, pb.start().waitFor());
	}

	/** One smart card job through the program's GUI, in a JVM whose environment holds the token. */
	public static final class Driver {
		/**
		 * Main window returned by SwingProbe.start; jobs reach its menus, glass pane and content
		 * pane through it.
		 */
		private static JFrame frame;
		/**
		 * The outer test's folder, passed as the second argument; jobs read their inputs from it
		 * and write their outputs to it.
		 */
		private static Path dir;

		/**
		 * Arguments are the job name, the folder, then any files, which are handed to the program
		 * as its own command line. Any Throwable, including a failed job wrapped by reflection, is
		 * printed to standard output (which the parent captures) and becomes exit code 1.
		 */
		public static void main(String[] a) {
			try {
				dir = Path.of(a[1]);
				frame = SwingProbe.start(java.util.Arrays.copyOfRange(a, 2, a.length));
				// Jobs are looked up by name among Driver's declared methods, so each job name a
				// test passes must match a no-argument static method here.
				Driver.class.getDeclaredMethod(a[0]).invoke(null);
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				System.exit(1);
			}
		}

		/**
		 * Relies on the dialog's field order: the first text field takes the name and the second
		 * the library path. The table must then reach nine rows, the built-in ones plus the new
		 * entry. Printing the providers after saving shows whether a SunPKCS11 provider was
		 * registered in this JVM.
		 */
		static void libsAdd() throws Exception {
			Window w = libraries();
			click(button(w, "Add..."));
			Window nw = window("New PKCS#11 Library Configuration");
			SwingProbe.onEdt(() -> {
				List<JTextField> f = SwingProbe.all(nw, JTextField.class, t -> true);
				f.get(0).setText("My HSM");
				f.get(1).setText(LIB);
				find(nw, JComboBox.class, c -> true).setSelectedItem("Linux");
			});
			click(button(nw, "OK"));
			waitFor(() -> find(w, JTable.class, t -> true).getRowCount() == 9);
			click(button(w, "Save"));
			click(button(window("Saved"), "OK"));
			providers();
		}

		/**
		 * Runs in a fresh JVM with the same home folder as libsAdd, so the rows and providers
		 * printed reflect only what was saved.
		 */
		static void libsShow() throws Exception {
			libraries();
			providers();
		}

		/**
		 * The menu item is polled until it is enabled before it is clicked. After the wrong PIN,
		 * the refused list is printed once Access Card is enabled again. access then supplies the
		 * right PIN, and Export is clicked once it is enabled. The Success message text goes out
		 * as an "@@ " line for the test to match.
		 */
		static void export() throws Exception {
			waitFor(() -> item(frame.getJMenuBar(), "Export CAC/PIV certificate").isEnabled());
			click(item(frame, "Export CAC/PIV certificate"));
			Window d = window("Select a CAC/PIV Certificate");
			SmartCardPanel scp = find((Container) d, SmartCardPanel.class, p -> true);
			pin("9999");
			// the check ends, the card is offered again and nothing is listed
			waitFor(() -> ready(scp, "Access Card"));
			System.out.println("@@ refused " + listed(scp));
			access(scp);
			click(waitFor(() -> ready(scp, "Export")));
			choose(dir.resolve("card.cer"));
			message("Success");
		}

		static void crypt() throws Exception {
			// The output location is asked for and typed in, as the program asks it anyway for
			// files under the temporary folder, where the clone and so target/ may lie.
			SwingProbe.menu(frame, "Ask for output location");
			// Encrypt brings up the key chooser on the glass pane, and SwingProbe.output supplies
			// the output path the program asks for.
			click(waitFor(() -> ready(frame.getContentPane(), "Encrypt")));
			SwingProbe.output(frame, dir.resolve("plain.txt.wzd"));
			SmartCardPanel scp = access(cardTab());
			// Add on the card panel, then Next >> in the chooser on the glass pane, completes the
			// key choice; the Success message that follows ends the encryption.
			click(waitFor(() -> ready(scp, "Add")));
			click(waitFor(() -> ready((Container) frame.getGlassPane(), "Next >>")));
			message("Success");
			// The plaintext is deleted before decrypting, so the file read at the end can only be
			// the decrypted output.
			Files.delete(dir.resolve("plain.txt"));
			click(waitFor(() -> ready(frame.getContentPane(), "Decrypt")));
			SwingProbe.output(frame, dir.resolve("plain.txt"));
			// Decrypting opens a new chooser, so the card tab is found and read again, and a PIN
			// prompt that shows again is answered by access.
			SmartCardPanel dcp = access(cardTab());
			click(waitFor(() -> ready(dcp, "OK")));
			message("Success");
			System.out.println("@@ decrypted " + Files.readString(dir.resolve("plain.txt")));
		}

		/**
		 * The listener is added on the event thread and completes the future with whether it ran
		 * there. get waits at most 30 seconds, so a check that never finishes throws, and main
		 * turns that into exit 1.
		 */
		static void noCard() throws Exception {
			SwingProbe.menu(frame, "Ask for output location");
			click(waitFor(() -> ready(frame.getContentPane(), "Encrypt")));
			SwingProbe.output(frame, dir.resolve("nocard.txt.wzd"));
			SmartCardPanel scp = cardTab();
			java.util.concurrent.CompletableFuture<Boolean> onEdt = new java.util.concurrent.CompletableFuture<>();
			SwingProbe.onEdt(() -> scp.addActionListener(e -> {
				if ("access check finished".equals(e.getActionCommand()))
					onEdt.complete(javax.swing.SwingUtilities.isEventDispatchThread());
			}));
			click(button(scp, "Access Card"));
			System.out.println("@@ check finished on the event thread: " + onEdt.get(30, TimeUnit.SECONDS));
		}

		/**
		 * Creates a keychain named CardKC, saves it as dir/kc/card and protects it with the card's
		 * certificate. The test then finds the file as card.wzk. The Save Keychain message ends
		 * the job.
		 */
		static void kcSave() throws Exception {
			click(item(frame, "Create Keychain"));
			Window n = window("Keychain Name");
			SwingProbe.onEdt(() -> find(n, JTextField.class, t -> true).setText("CardKC"));
			click(button(n, "OK"));
			Window kc = window("CardKC Keychain");
			click(item((RootPaneContainer) kc, "Save"));
			// not in the working folder, whose keychains the program offers to open at start
			choose(Files.createDirectories(dir.resolve("kc")).resolve("card"));
			SmartCardPanel scp = access(cardTab());
			click(waitFor(() -> ready(scp, "Add")));
			click(waitFor(() -> ready((Container) frame.getGlassPane(), "Next >>")));
			message("Save Keychain");
			System.out.println("@@ saved");
		}

		/**
		 * Opening dir/kc/card.wzk and reading the card must bring up a dialog titled "CardKC
		 * Keychain", whose title is printed for the test.
		 */
		static void kcOpen() throws Exception {
			click(item(frame, "Open Keychain"));
			choose(dir.resolve("kc/card.wzk"));
			SmartCardPanel scp = access(cardTab());
			click(waitFor(() -> ready(scp, "OK")));
			System.out.println("@@ opened " + ((javax.swing.JDialog) window("CardKC Keychain")).getTitle());
		}

		/** Opens the library dialog and prints its names and how the rows begin. */
		private static Window libraries() throws Exception {
			click(item(frame, "Configure Smart Card Libraries"));
			Window w = window("Smart Card Libraries");
			JTable t = find(w, JTable.class, x -> true);
			StringBuilder sb = new StringBuilder("@@ rows ");
			// Rows are gathered on the event thread into the builder and printed from this thread;
			// only column 0 of each row is included, comma-separated.
			SwingProbe.onEdt(() -> {
				for (int i = 0; i < t.getRowCount(); i++)
					sb.append(i > 0 ? "," : "").append(t.getValueAt(i, 0));
			});
			System.out.println(sb);
			return w;
		}

		/**
		 * Prints every provider registered in this JVM on one line, in registration order; the
		 * test looks for "SunPKCS11-" followed by the configured library name.
		 */
		private static void providers() {
			StringBuilder sb = new StringBuilder("@@ providers");
			for (Provider p : Security.getProviders())
				sb.append(' ').append(p.getName());
			System.out.println(sb);
		}

		/** Picks the CAC/PIV tab of the key chooser in the main window. */
		private static SmartCardPanel cardTab() throws Exception {
			// Returns null, so waitFor keeps polling, until the glass pane is the key chooser and
			// is showing. It then switches to the CAC/PIV tab and returns that tab's panel.
			return waitFor(() -> {
				if (!(frame.getGlassPane() instanceof KeyChooserTabPanel) || !frame.getGlassPane().isShowing())
					return null;
				JTabbedPane tabs = find((Container) frame.getGlassPane(), JTabbedPane.class, t -> true);
				tabs.setSelectedIndex(tabs.indexOfTab("CAC/PIV"));
				return (SmartCardPanel) tabs.getSelectedComponent();
			});
		}

		/** Reads the card (giving the PIN if asked) until its certificates are listed. */
		private static SmartCardPanel access(SmartCardPanel scp) throws Exception {
			// Access Card is clicked only while nothing is listed, so a panel that has already
			// been read is not read again.
			if (listed(scp).isEmpty())
				click(button(scp, "Access Card"));
			// Every poll answers any showing PIN dialog with the user PIN and clicks Ok directly,
			// since the prompt may appear at any point during the check. The poll ends once the
			// list is non-empty.
			waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof javax.swing.JDialog
							&& "Type your PIN".equals(((javax.swing.JDialog) w).getTitle())) {
						find(w, JPasswordField.class, f -> true).setText("1234");
						button(w, "Ok").doClick();
					}
				return !listed(scp).isEmpty();
			});
			System.out.println("@@ listed " + listed(scp));
			return scp;
		}

		/** The enabled button with this text under root, or null while there is none. */
		private static javax.swing.AbstractButton ready(Container root, String text) {
			// Returns the first match; null lets waitFor keep polling until a button with this
			// text exists and is enabled.
			for (javax.swing.AbstractButton b : SwingProbe.all(root, javax.swing.AbstractButton.class,
					b -> text.equals(b.getText()) && b.isEnabled()))
				return b;
			return null;
		}

		/**
		 * Copies the model of the panel's first JList into a new list, so callers can test it for
		 * emptiness and print it as "[a, b]".
		 */
		private static List<?> listed(SmartCardPanel scp) {
			JList<?> l = find(scp, JList.class, x -> true);
			List<Object> out = new ArrayList<>();
			for (int i = 0; i < l.getModel().getSize(); i++)
				out.add(l.getModel().getElementAt(i));
			return out;
		}

		/**
		 * Used for the wrong-PIN attempt; unlike access, it answers a single prompt once and does
		 * not wait for any result.
		 */
		private static void pin(String pin) throws Exception {
			Window w = window("Type your PIN");
			SwingProbe.onEdt(() -> find(w, JPasswordField.class, f -> true).setText(pin));
			click(button(w, "Ok"));
		}

		/**
		 * Waits for any showing window that contains a file chooser, then sets the file and
		 * approves on the event thread, so the code that opened the chooser sees an approved
		 * selection.
		 */
		private static void choose(Path file) throws Exception {
			JFileChooser fc = waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && !SwingProbe.all(w, JFileChooser.class, c -> true).isEmpty())
						return find(w, JFileChooser.class, c -> true);
				return null;
			});
			SwingProbe.onEdt(() -> {
				fc.setSelectedFile(file.toFile());
				fc.approveSelection();
			});
		}

		/** Prints the text of the message with this title and closes it. */
		private static void message(String title) throws Exception {
			Window w = window(title);
			StringBuilder sb = new StringBuilder("@@ ");
			// Joins all non-null label texts with no separator; tests match substrings of the
			// result, such as the success sentence.
			SwingProbe.onEdt(() -> {
				for (javax.swing.JLabel l : SwingProbe.all(w, javax.swing.JLabel.class, x -> x.getText() != null))
					sb.append(l.getText());
			});
			System.out.println(sb);
			click(button(w, "OK"));
		}

		/**
		 * Polls the window's menu bar until an item with this text exists.
		 */
		private static JMenuItem item(RootPaneContainer w, String text) throws Exception {
			return waitFor(() -> item(w.getRootPane().getJMenuBar(), text));
		}

		/**
		 * Depth-first search of the menu tree. A JMenu is searched into but never returned, so a
		 * menu and an item sharing a text resolve to the item; null means no match.
		 */
		private static JMenuItem item(MenuElement m, String text) {
			for (MenuElement e : m.getSubElements()) {
				if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText()))
					return (JMenuItem) e;
				JMenuItem sub = item(e, text);
				if (sub != null)
					return sub;
			}
			return null;
		}
	}
}
