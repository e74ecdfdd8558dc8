package mivelia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import mivelia.Constants;
import mivelia.wizard.EncryptionWizard;

/**
 * Test helper: starts the program's GUI in this JVM, as its own main does, and finds, waits for and
 * works its Swing windows. Every wait gives up after 20 seconds.
 */
public final class SwingProbe {
	private SwingProbe() {}

	/** Runs the program's main with these arguments and returns its main window once shown. */
	public static JFrame start(String... args) throws Exception {
		// main returns before the window shows, so the frame is found by polling for its title.
		EncryptionWizard.main(args);
		return waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && Constants.EWFULL.equals(f.getTitle()))
					return (JFrame) f;
			return null;
		});
	}

	/** Calls probe on the event thread until it gives something other than null or false. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The probe runs on the event thread, so Swing state is only read there.
			final T t = edt(probe);
			// Boolean.FALSE counts as not ready, so the same loop serves both predicates and
			// lookups.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			// Checked after the probe, so a probe always runs at least once even when the clock
			// has already passed the limit.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("gave up waiting");
			Thread.sleep(50);
		}
	}

	/** Calls job on the event thread and gives its answer, or throws what it threw. */
	public static <T> T edt(Callable<T> job) throws Exception {
		final AtomicReference<T> r = new AtomicReference<>();
		final AtomicReference<Exception> x = new AtomicReference<>();
		// Must not be called from the event thread, where invokeAndWait throws an Error.
		SwingUtilities.invokeAndWait(() -> {
			// The exception is kept and rethrown on the caller's thread, where the test can see
			// it.
			try { r.set(job.call()); } catch (Exception e) { x.set(e); }
		});
		if (x.get() != null)
			throw x.get();
		return r.get();
	}

	/** Waits for a showing dialog or frame whose title starts with the given text. */
	public static Window window(String title) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only Dialog and Frame carry titles; other windows are skipped.
				final String t = w instanceof Dialog ? ((Dialog) w).getTitle()
						: w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && t != null && t.startsWith(title))
					return w;
			}
			return null;
		});
	}

	/** All components of the given type under root, in the order they were added. */
	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		final List<T> out = new ArrayList<>();
		// Depth first, a parent before its children, so find gives the first match in that order.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				out.add(type.cast(c));
			if (c instanceof Container)
				out.addAll(all((Container) c, type, p));
		}
		return out;
	}

	/** The first component of the given type under root that passes p; fails if there is none. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		final List<T> l = all(root, type, p);
		if (l.isEmpty())
			throw new AssertionError("no " + type.getSimpleName() + " found");
		return l.get(0);
	}

	/** The button under root with this text. */
	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Clicks later on the event thread, so a modal dialog the click opens does not block the test. */
	public static void click(AbstractButton b) {
		// invokeLater returns at once; doClick then runs on the event thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks the first menu item (not a menu) whose text starts with this, in the frame's menu bar. */
	public static void menu(JFrame f, String text) {
		final JMenuItem item = menuItem(f.getJMenuBar(), text);
		if (item == null)
			throw new AssertionError("no menu item " + text);
		click(item);
	}

	private static JMenuItem menuItem(MenuElement m, String text) {
		for (MenuElement e : m.getSubElements()) {
			// JMenu is itself a JMenuItem, so it is excluded, or a menu title would match before
			// its items.
			if (e instanceof JMenuItem && !(e instanceof JMenu) && ((JMenuItem) e).getText().startsWith(text))
				return (JMenuItem) e;
			final JMenuItem sub = menuItem(e, text);
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Types the output location into the file panel the main window shows, and goes on. */
	public static void output(JFrame f, Path p) throws Exception {
		// The file panel is shown as the frame's glass pane; the wait lasts until it is installed
		// and showing.
		final FilePanel fp = waitFor(() -> f.getGlassPane() instanceof FilePanel && f.getGlassPane().isShowing()
				? (FilePanel) f.getGlassPane() : null);
		// The text is set on the event thread, and the click runs after it.
		onEdt(() -> find(fp, JTextField.class, t -> true).setText(p.toString()));
		click(button(fp, "Next >>"));
	}

	/** Runs r on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
