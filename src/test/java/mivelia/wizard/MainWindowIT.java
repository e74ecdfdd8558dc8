/*
 * Integration tests of the program's main window and of its file list model. Setup creates a
 * temporary folder holding plain files, a sub folder, two folders of many empty files and one file
 * encrypted through the jar, and points user.home at a folder inside it. The GUI tests share one
 * program instance started in this JVM by start, driving it with static helpers: click and later
 * press buttons or menu items, dialog and find locate components, and waitFor polls for up to 30
 * seconds. Tests that must end the program instead run Driver in a child JVM with its own home and
 * read the "@@ " lines it prints.
 */
package mivelia.wizard;

import static mivelia.ui.SwingProbe.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mivelia.testing.JarRun;
import mivelia.io.EWFile;
import mivelia.ui.filelist.FileListModel;
import mivelia.util.FileUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window: its file list, its view and file-handling options, Open data directory,
 * Quit and Restart. The list and data directory run in this JVM; the jobs that end the program
 * run in child JVMs through {@link Driver}.
 */
public class MainWindowIT {
	/**
	 * Shared by every test, including the single in-JVM program instance, whose file list and
	 * preferences the GUI tests change as they go.
	 */
	private static Path dir;

	/**
	 * user.home is set before the program first starts in this JVM, so its settings land under
	 * guihome. b.txt is encrypted by the jar with the password, and the plain copy is deleted once
	 * exit 0 confirms it, leaving only b.txt.wzd.
	 */
	@BeforeClass
	public static void files() throws Exception {
		dir = Files.createTempDirectory("mainwin");
		System.setProperty("user.home", dir.resolve("guihome").toString());
		Files.writeString(dir.resolve("a.txt"), "hello world\n");
		Files.writeString(dir.resolve("b.txt"), "second\n");
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/c.txt"), "x\n");
		// Enough files around an encrypted one for the sort to go beyond its simplest case.
		for (String d : new String[] { "a-many", "c-many" }) {
			Files.createDirectories(dir.resolve(d));
			// Counts down, so a-many holds a18..a1 and c-many holds c13..c1, all empty so they add
			// no bytes. After the removals in the list test, adding a.txt, both folders and their
			// 31 files gives 2 + 1 + 2 + 31 = 36 entries.
			for (int i = d.equals("a-many") ? 18 : 13; i > 0; i--)
				Files.writeString(dir.resolve(d + "/" + d.charAt(0) + i), "");
		}
		JarRun r = JarRun.run(dir, null, "-e", "-p", "pw", "b.txt");
		assertEquals(r.toString(), 0, r.exit);
		Files.delete(dir.resolve("b.txt"));
	}

	@Test(timeout = 90000)
	public void fileListAddRemoveSelectAndViewToggles() throws Exception {
		JFrame frame = start();
		JList<?> list = find(frame, JList.class, null);
		// Sorted on opening; the directory counts no bytes.
		assertEquals("[a.txt, b.txt.wzd, sub, c.txt]", names(list));
		// find throws unless a label with exactly this text is somewhere in the frame.
		find(frame, JLabel.class, "4 files (304 bytes)");

		// sub and c.txt count as unencrypted along with a.txt.
		click(frame, "Select encrypted");
		assertEquals("[b.txt.wzd]", selected(list));
		click(frame, "Select unencrypted");
		assertEquals("[a.txt, sub, c.txt]", selected(list));
		click(frame, "Clear selection");
		assertEquals("[]", selected(list));

		// Index 0 is a.txt, so Remove file drops it. c.txt is then deleted on disk, and Refresh
		// list drops it too, leaving the encrypted file and the folder.
		edt(() -> { list.setSelectedIndex(0); return null; });
		click(frame, "Remove file");
		Files.delete(dir.resolve("sub/c.txt"));
		click(frame, "Refresh list");
		assertEquals("[b.txt.wzd, sub]", names(list));

		// later is needed because Add opens a modal file chooser, which would block a click made
		// synchronously on the event thread.
		later(frame, "Add file/directory");
		JFileChooser fc = find(dialog("Open"), JFileChooser.class, null);
		edt(() -> { fc.setSelectedFiles(new File[] { dir.resolve("a.txt").toFile(), dir.resolve("a-many").toFile(),
				dir.resolve("c-many").toFile() }); fc.approveSelection(); return null; });
		waitFor(() -> edt(() -> list.getModel().getSize() == 36));
		// Sorted once all are in; added from the window, so shown relative to its own folder.
		waitFor(() -> rendered(list, 0).equals("a-many"));

		// Encrypted first, the rest keeping their order. Preference changes reach the window a
		// moment later.
		String sorted = names(list).replace("b.txt.wzd, ", "").replace("[", "[b.txt.wzd, ");
		click(frame, "Show encrypted first");
		waitFor(() -> names(list).equals(sorted));
		// Show name only is clicked twice: switched on, the list shows bare names; switched off
		// again, it shows paths.
		click(frame, "Show name only");
		waitFor(() -> rendered(list, 0).equals("b.txt.wzd"));
		click(frame, "Show name only");
		// Given on the command line from elsewhere, so named from the root.
		waitFor(() -> rendered(list, 0).equals(dir.getRoot().relativize(dir.resolve("b.txt.wzd")).toString()));
		// a-many was added from the window, so it stays relative to dir and shows as its bare name
		// even with paths on.
		assertEquals("a-many", rendered(list, 1));
	}

	/**
	 * set replaces a.txt with b.txt.wzd; removing index 0 must then take b.txt.wzd's size out of
	 * the total, leaving both the count and the total at zero.
	 */
	@Test
	public void fileListSetKeepsTheNewFileSoItCanBeRemoved() {
		FileListModel m = new FileListModel();
		m.add(new EWFile(dir.resolve("a.txt")));
		m.set(0, new EWFile(dir.resolve("b.txt.wzd")));
		m.remove(0);
		assertEquals(0, m.size());
		assertEquals(0, m.totalSize());
	}

	/**
	 * a.txt is offered twice, so the duplicate is dropped, leaving two entries, one of them with
	 * extension wzd. Removing index 0 (b.txt.wzd) leaves a.txt's 12 bytes, the length of "hello
	 * world\n".
	 */
	@Test
	public void fileListInsertAtAnIndexCountsTheFilesAndDropsDuplicates() {
		FileListModel m = new FileListModel();
		m.add(new EWFile(dir.resolve("a.txt")));
		m.addAll(0, List.of(new EWFile(dir.resolve("b.txt.wzd")), new EWFile(dir.resolve("a.txt"))));
		assertEquals(2, m.size());
		assertEquals(1, m.getCountForExtension("wzd"));
		m.remove(0);
		assertEquals(12, m.totalSize());
	}

	/**
	 * Two files added in one call must fire a single interval event covering indices 0 to 1, not
	 * one event per file.
	 */
	@Test
	public void fileListBatchAddTellsTheIndicesAdded() {
		FileListModel m = new FileListModel();
		List<String> events = new ArrayList<>();
		m.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { events.add(e.getIndex0() + "-" + e.getIndex1()); }
			public void intervalRemoved(ListDataEvent e) {}
			public void contentsChanged(ListDataEvent e) {}
		});
		m.addAll(List.of(new EWFile(dir.resolve("a.txt")), new EWFile(dir.resolve("b.txt.wzd"))));
		assertEquals("[0-1]", events.toString());
	}

	/**
	 * Uses this JVM's guihome. The Create? prompt appears only while the data folder is missing,
	 * and an earlier test in the same JVM may already have made it. The failure dialog's label
	 * text must include the folder's path.
	 */
	@Test(timeout = 60000)
	public void openDataDirectoryWithoutFileManagerReportsTheFailure() throws Exception {
		JFrame frame = start();
		Path data = dir.resolve("guihome/.EncryptionWizard");
		later(frame, "Open Application Data Location");
		if (!Files.exists(data))
			clickLater(dialog("Create?"), "Yes, create and open folder");
		Dialog failed = dialog("File Manager Failure");
		assertTrue(Files.isDirectory(data));
		assertTrue(edt(() -> text(failed)).contains(data.toString()));
		clickLater(failed, "OK");
	}

	/**
	 * "set" toggles every listed option except Keep files, plus two advanced ones, then quits;
	 * "show" runs in a fresh JVM with the same home and prints each state as name=value.
	 */
	@Test(timeout = 90000)
	public void optionsAreKeptAcrossQuitAndStart() throws Exception {
		Path home = Files.createTempDirectory(dir, "home");
		assertTrue(drive(home, "set").contains("@@ quitting"));
		String shown = drive(home, "show");
		for (String s : new String[] { "Delete files=true", "Keep files=false", "Use secure delete=true",
				"Show metadata dialog=true", "Ask for output location=true", "Show encrypted first=true",
				"Show name only=true", "256-bit keys=true", "Restore file attributes when expanding archives=true" })
			assertTrue(s + " in:\n" + shown, shown.contains("@@ " + s + "\n"));
	}

	/**
	 * The XML breaks off mid-document; after a run that loads settings, the file must be
	 * byte-for-byte unchanged.
	 */
	@Test(timeout = 90000)
	public void aSettingsFileThatCannotBeReadIsLeftAsItWas() throws Exception {
		Path home = Files.createTempDirectory(dir, "home");
		Path prefs = Files.createDirectories(home.resolve(".EncryptionWizard/config-standard")).resolve("prefs.xml");
		// A saved file cut short, as a full disk leaves it.
		String cut = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
				+ "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
				+ "<preferences EXTERNAL_XML_VERSION=\"1.0\">\n  <root type=\"user\">\n    <map/>\n"
				+ "    <node name=\"AFRL\">\n      <map/>\n      <node name=\"EncryptionWizard\">\n        <map>\n"
				+ "          <entry key=\"_pmgr_ser\" value=\"2\"/>\n          <entry key=\"aes\" value=\"256\"/>\n";
		Files.writeString(prefs, cut);
		drive(home, "show");
		assertEquals(cut, Files.readString(prefs));
	}

	/**
	 * The saved file must hold the other node with its aes entry. Whitespace is collapsed to
	 * single spaces before comparing, so indentation does not matter.
	 */
	@Test(timeout = 90000)
	public void settingsBelowTheProgramsNodeAreKeptWhenMovedToTheDataDirectory() throws Exception {
		Path home = Files.createTempDirectory(dir, "home");
		// Left in Java's own store by an earlier version, as another configuration's settings.
		Path other = Files.createDirectories(home.resolve(".java/.userPrefs/AFRL/EncryptionWizard/other"));
		Files.writeString(other.resolve("prefs.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
				+ "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
				+ "<map MAP_XML_VERSION=\"1.0\">\n  <entry key=\"aes\" value=\"256\"/>\n</map>\n");
		drive(home, "show");
		String saved = Files.readString(home.resolve(".EncryptionWizard/config-standard/prefs.xml"));
		assertTrue(saved, saved.replaceAll("\\s+", " ").contains(
				"<node name=\"other\"> <map> <entry key=\"aes\" value=\"256\"/> </map> </node>"));
	}

	/**
	 * The driver prints each child pid from a shutdown hook, along with the ADDFLAGS content it
	 * caught; the pid is the token after the first "@@ child " (9 characters).
	 */
	@Test(timeout = 90000)
	public void restartStartsTheProgramAgainAndEnds() throws Exception {
		Path home = Files.createTempDirectory(dir, "home");
		String out = drive(home, "restart");
		int at = out.indexOf("@@ child ");
		assertTrue(out, at >= 0 && out.contains("@@ addflags -Lr\n"));
		// Optional.get throws if the restarted copy has already ended.
		ProcessHandle child = ProcessHandle.of(Long.parseLong(out.substring(at + 9).split("\\s")[0])).get();
		try {
			List<String> args = Arrays.asList(child.info().arguments().orElse(new String[0]));
			assertTrue(args.toString(), args.contains("-Duser.home=" + home) && args.contains(JarRun.jar().toString()));
			// The new copy takes its logging flag from the file and removes it.
			Path addflags = home.resolve(".EncryptionWizard/config-standard/ADDFLAGS");
			waitFor(() -> !Files.exists(addflags));
		} finally {
			// The restarted copy is destroyed even on failure, and the test waits up to 20 seconds
			// for it to end, so no program is left running.
			child.destroy();
			child.onExit().get(20, TimeUnit.SECONDS);
		}
	}

	/** Runs {@link Driver} in a child JVM with its own home; returns its output after it ends with 0. */
	private static String drive(Path home, String mode) throws Exception {
		// Output goes to a temporary file; a child still running after 60 seconds is killed, and
		// its output becomes the failure message.
		Path out = Files.createTempFile(dir, "drive", ".txt");
		String cp = JarRun.jar() + File.pathSeparator
				+ Path.of(MainWindowIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", cp, Driver.class.getName(), mode)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("driver " + mode + " hung:\n" + Files.readString(out));
		}
		String s = Files.readString(out);
		assertEquals(s, 0, p.exitValue());
		return s;
	}

	/** Starts the program as a child JVM's main class and works its main window. */
	public static final class Driver {
		/**
		 * System.out is taken before the program starts, so driver lines go to the stream the
		 * parent captures whatever the program does to System.out.
		 */
		public static void main(String[] a) throws Exception {
			final PrintStream out = System.out;
			EncryptionWizard.main(new String[0]);
			JFrame frame = waitFor(GuiMode::getPrimaryFrame);
			waitFor(frame::isShowing);
			String[] options = { "Delete files", "Keep files", "Use secure delete", "Show metadata dialog",
					"Ask for output location", "Show encrypted first", "Show name only" };
			switch (a[0]) {
			case "set":
				for (String o : options)
					if (!o.equals("Keep files"))
						click(frame, o);
				// The Advanced dialog is modal, hence later and clickLater, with a pause between
				// its clicks.
				later(frame, "Advanced...");
				Dialog adv = dialog("Encryption Wizard Advanced Options");
				clickLater(adv, "256-bit keys");
				clickLater(adv, "Restore file attributes when expanding archives");
				clickLater(adv, "OK");
				out.println("@@ quitting");
				later(frame, "Quit");
				break;
			case "show":
				for (String o : options)
					out.println("@@ " + o + "=" + edt(() -> find(frame, JCheckBoxMenuItem.class, o).isSelected()));
				later(frame, "Advanced...");
				Dialog shown = dialog("Encryption Wizard Advanced Options");
				out.println("@@ 256-bit keys=" + edt(() -> find(shown, JRadioButton.class, "256-bit keys").isSelected()));
				String rs = "Restore file attributes when expanding archives";
				out.println("@@ " + rs + "=" + edt(() -> find(shown, JCheckBox.class, rs).isSelected()));
				clickLater(shown, "Cancel");
				later(frame, "Quit");
				break;
			case "restart":
				// The hook runs as this JVM shuts down through Restart and prints each child
				// process that exists at that moment.
				Runtime.getRuntime().addShutdownHook(new Thread(() ->
					ProcessHandle.current().children().forEach(c -> out.println("@@ child " + c.pid()))));
				later(frame, "Restart with full logging...");
				Path addflags = FileUtils.getConfigFile("ADDFLAGS");
				later(dialog("Restart Encryption Wizard"), "Restart");
				// Caught between its writing and the new copy reading it.
				for (String f = ""; f.isEmpty(); Thread.sleep(1))
					if (Files.exists(addflags))
						out.println("@@ addflags " + (f = Files.readString(addflags).trim()));
				break;
			}
			Thread.sleep(30000); // Quit and Restart end this JVM
			// Exit code 9 marks a driver that neither Quit nor Restart ended within 30 seconds,
			// which fails drive's exit check.
			System.exit(9);
		}
	}

	/** Starts the program in this JVM once, with files given on its command line. */
	private static synchronized JFrame start() throws Exception {
		if (GuiMode.getPrimaryFrame() == null)
			EncryptionWizard.main(new String[] { dir.resolve("sub").toString(),
					dir.resolve("b.txt.wzd").toString(), dir.resolve("a.txt").toString() });
		JFrame frame = waitFor(GuiMode::getPrimaryFrame);
		waitFor(frame::isShowing);
		return frame;
	}

	/**
	 * Reads the model on the event thread and keeps only the last path element of each entry.
	 */
	private static String names(JList<?> list) throws Exception {
		return edt(() -> {
			List<String> l = new ArrayList<>();
			ListModel<?> m = list.getModel();
			for (int i = 0; i < m.getSize(); i++)
				l.add(((EWFile) m.getElementAt(i)).getFullPath().getFileName().toString());
			return l.toString();
		});
	}

	private static String selected(JList<?> list) throws Exception {
		return edt(() -> list.getSelectedValuesList().stream()
				.map(f -> ((EWFile) f).getFullPath().getFileName().toString()).toList().toString());
	}

	/**
	 * Asks the list's renderer for cell i, unselected and unfocused, and returns its label text;
	 * this is how the path display options are observed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String rendered(JList list, int i) throws Exception {
		return edt(() -> ((JLabel) list.getCellRenderer().getListCellRendererComponent(
				list, list.getModel().getElementAt(i), i, false, false)).getText());
	}

	/**
	 * Collects each JLabel's text, one per line, through all nested containers in depth-first
	 * order.
	 */
	private static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel)
				sb.append(((JLabel) k).getText()).append('\n');
			if (k instanceof Container)
				sb.append(text((Container) k));
		}
		return sb.toString();
	}

	/** Clicks a button or menu item by its text and waits for what it does. */
	static void click(Container c, String text) throws Exception {
		edt(() -> { find(c, AbstractButton.class, text).doClick(); return null; });
	}

	/** Clicks without waiting, for what opens a modal dialog or ends the program. */
	static void later(Container c, String text) throws Exception {
		AbstractButton b = edt(() -> find(c, AbstractButton.class, text));
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * The 200 ms pause gives the event thread time to act on one click before the next is queued.
	 */
	static void clickLater(Container c, String text) throws Exception {
		later(c, text);
		Thread.sleep(200);
	}

	/** Waits for a showing dialog with the given title. */
	static Dialog dialog(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			return null;
		});
	}

	/** Finds a component of the type, with the text if one is given, also inside menus. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		if (c instanceof JFrame && ((JFrame) c).getJMenuBar() != null) {
			kids = Arrays.copyOf(kids, kids.length + 1);
			kids[kids.length - 1] = ((JFrame) c).getJMenuBar();
		}
		for (Component k : kids) {
			if (type.isInstance(k) && (text == null || text.equals(
					k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof JLabel ? ((JLabel) k).getText() : null)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		if (c instanceof JFrame || c instanceof Dialog)
			throw new AssertionError("no " + type.getSimpleName() + " '" + text + "' in " + c.getName());
		return null;
	}

	/** Polls until the answer is neither null nor false. */
	static <T> T waitFor(Callable<T> what) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T t = what.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		throw new AssertionError("timed out waiting");
	}
}
