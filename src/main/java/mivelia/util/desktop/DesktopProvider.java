/*
 * Selects and initializes one platform-specific desktop helper per classloader, and holds the
 * behaviour the platforms share. getInstance maps the first word of the OS name to a subclass,
 * instantiates it reflectively and calls init, which fixes the desktop path and gathers absolute
 * temporary directories into temps; isTemporaryFile later tests paths against that set.
 * openLocation resolves a path to its nearest directory, lets the subclass hook
 * openLocationSpecial try to open it, falls back to the AWT Desktop, and reports a
 * DesktopException in an error dialog. Subclasses supply the abstract platform queries, option
 * handling and file-association operations.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.DiagnosticUI;
import mivelia.util.ActionManager;
import mivelia.util.StringUtils;
import mivelia.wizard.EncryptionWizard;

import java.awt.Desktop;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

public abstract class DesktopProvider
{
  /**
   * Format string taking the rejected option name as its single argument.
   */
  public static final String MSG_UNKNOWN_OPTION = "Unknown platform option '%s'";

  /**
   * Stays null until getInstance both creates and initializes a provider; an init failure resets
   * it to null.
   */
  private static DesktopProvider SINGLETON = null;

  protected static final Logger LOGGER = Log.getFor(DesktopProvider.class);

  protected static final String ICON_BASE_NAME = "tensicon";
  protected static final String ICON_RESOURCE_IN_JAR = "images/icon";

  //for temp location detection
  protected final HashSet<Path> temps = new HashSet<Path>();

  /**
   * Set by onetimeDetermineDesktopPath and, once set, not replaced.
   */
  protected Path desktop; //lazy-filled

  /** Always returns a non-<code>null</code> singleton per classloader. */
  public static DesktopProvider getInstance() {
    if (SINGLETON == null) {
      boolean debug = Constants.isDebug("provider");

      // The mivelia.os.name property overrides detection, e.g. for testing another platform's
      // provider.
      String nm = System.getProperty("mivelia.os.name");
      if (nm == null) {
        nm = System.getProperty("os.name");
      }

      if (debug) System.err.format("Determining desktop provider for '%s'\n", nm);

      // Lowercases and splits once on whitespace, so "Windows 10" gives {"windows", "10"} and "Mac
      // OS X" gives {"mac", "os x"}.
      String[] rc = nm.toLowerCase().split("\\s+", 2);
      // A one-word name such as "Linux" is padded to two elements, so rc[1] is null unless
      // mivelia.os.special sets it.
      if (rc.length < 2) rc = Arrays.copyOf(rc, 2);
      // When set, mivelia.os.special replaces the second element that init receives.
      nm = System.getProperty("mivelia.os.special");
      if (nm != null) {
        rc[1] = nm;
      }

      nm = rc[0];

      if (debug) System.err.format("Pared down to '%s'\n", nm);

      Class<? extends DesktopProvider> clazz = null;
      // Only the first word picks the class; anything other than windows, linux or mac gets the
      // generic fallback.
      switch (nm) {
        case "windows":
          clazz = WindowsDesktopProvider.class;
          break;
        case "linux":
          clazz = LinuxDesktopProvider.class;
          break;
        case "mac":
          clazz = MacDesktopProvider.class;
          break;
        default:
          clazz = DefaultDesktopProvider.class;
      }

      try {
        // A reflective creation failure is wrapped, logged and thrown before SINGLETON is
        // assigned, so it stays null.
        SINGLETON = clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException ie) {
        DesktopException tmp = new DesktopException("Error creating desktop support", ie);
        LOGGER.error("Desktop singleton failure", tmp);
        throw tmp;
      }

      try {
        // A provider that fails init is dropped from SINGLETON, so later calls try again.
        SINGLETON.init(rc);
        LOGGER.trace("Desktop support initialized ({}).  Final temp location list has {} element(s) as follows:",
                      SINGLETON.osLabel(), SINGLETON.temps.size());
        for (Path p : SINGLETON.temps) {
          LOGGER.trace(p.toString());
        }
      } catch (DesktopException de) {
        LOGGER.error("Desktop support created but failed to initialize", de);
        SINGLETON = null;
        throw de;
      }

      if (debug) System.err.format("Desktop services provider created from '%s'\n", SINGLETON.getClass().getName());
    }
    return SINGLETON;
  }

  /**
   * Only non-empty absolute paths are recorded; a relative value such as tmp is skipped without
   * notice, while an unparsable one is logged and rethrown out of init.
   */
  protected void probeTemp(String source, String maybePath) {
    if (maybePath != null && !maybePath.isEmpty()) {
      try {
        Path p = Paths.get(maybePath);
        if (p.isAbsolute()) {
          temps.add(p);
        }
      } catch (IOError | InvalidPathException ex) {
        LOGGER.warn("Source variable {} contains erroneous path '{}'!", source, maybePath);
        LOGGER.warn(source, ex);
        throw ex;
      }
    }
  }

  protected void init(final String[] rc) throws DesktopException {
    onetimeDetermineDesktopPath();

    LOGGER.trace("Assembling temporary locations...");

    // Several sources often name the same directory; temps is a set, so duplicates collapse to one
    // entry.
    probeTemp("java.io.tmpdir", System.getProperty("java.io.tmpdir"));

    probeTemp("$TEMP", System.getenv("TEMP"));
    probeTemp("$TMP", System.getenv("TMP"));
    probeTemp("$TMPDIR", System.getenv("TMPDIR"));
  }

  protected void onetimeDetermineDesktopPath() {
    if (desktop != null) return; //unsynchronized fast path

    // The subclass hook is asked first; null from it selects the home-based fallback below.
    Path _desktop = determineDesktopPath();
    if (_desktop == null) {
      Path home = Paths.get(System.getProperty("user.home"));
      try {
        // If canonicalising fails, the unresolved home path is kept and still used.
        home = home.toRealPath();
      } catch (IOException ioe) {
        LOGGER.error("Failed to turn user.home '{}' into a canonical path.", home);
        LOGGER.error("Stack trace follows:  ", ioe);
      }

      // fall back to ~/Desktop, or the home directory itself if that is missing
      _desktop = home.resolve("Desktop");
      // With home /home/user this gives /home/user/Desktop when that directory exists, otherwise
      // /home/user itself.
      if (!Files.isDirectory(_desktop)) {
        _desktop = home;
      }
    }

    // only the first thread to get here sets the path
    synchronized (this) {
      if (desktop == null) {
        desktop = _desktop;
      }
    }
  }

  public String getJavaExe() {
    String base = System.getProperty("java.home");
    // With java.home /opt/jdk this gives /opt/jdk/bin/java on a slash-separated system; no file
    // suffix is appended.
    String rc = base + File.separatorChar + "bin" + File.separatorChar + "java";
    return rc;
  }

  /**
   * The default null makes onetimeDetermineDesktopPath use the home-based fallback.
   */
  protected Path determineDesktopPath() { return null; }


  /** Recovers a Fully Resolved Path to the user's Desktop.  If a path could not be constructed,
   *  will return the user's home directory path.
   */
  final
  public Path getDesktopPath() {
    onetimeDetermineDesktopPath();
    return desktop;
  }

  final
  public String getDesktopPathString() {
    onetimeDetermineDesktopPath();
    // Concatenation turns the path into its string form.
    return desktop + "";
  }

  /** Returns the platform family name for this provider.
   */
  public abstract String osFamily();
  /** A pretty description about what we're doing.
   */
  public abstract String osLabel();

  public abstract void prepRealWork(boolean isGUI);

  public abstract List<String> getPlatformCLIOpts();
  public abstract boolean isKnownPlatformOpt(String opt);
  public abstract void handlePlatformOpt(String opt, String val) throws DesktopException;

  public abstract String getIconExtension();

  /** Returns the application data directory, creating it when the flag is set.
   */
  public abstract Path getApplicationDataPath(Boolean mkdirs);

  public abstract void populatePlatformMenu(JFrame frame, JMenu menu, ActionManager mgr);

  /**
   * The generic provider returns false here and throws UnsupportedOperationException from the
   * three association operations below.
   */
  public abstract boolean isAssociationCapable();
  public abstract void makeAssociation(FileType ft, String iconRes, Command[] cmds) throws DesktopException;
  public abstract void breakAssociation(FileType ft) throws DesktopException;
  public abstract boolean associationExists(FileType ft);

  public boolean isTemporaryFile(Path p) {
    for (Path t : temps) {
      // Path.startsWith compares whole name elements, so /tmpdata is not counted as inside /tmp,
      // while /tmp/a/b is.
      if (p.startsWith(t)) return true;
    }
    return false;
  }

  public void openLocation(Path loc) {
    // A DesktopException from opening is shown to the user in a diagnostic dialog instead of
    // propagating.
    Objects.requireNonNull(loc, "openLocation given a null path!");

    try {
      doOpenLocation(loc);
    }
    catch (DesktopException de) {
      String msg_top_line =
        String.format("Failed to launch a file manager for <b>%s</b> due to the following:",
                      StringUtils.encodeHTML(loc));
      DiagnosticUI ui = DiagnosticUI.getInstance();
      ui.setMessageType(JOptionPane.ERROR_MESSAGE);
      ui.setPreDiagnosticNote(msg_top_line);
      ui.addError(StringUtils.encodeHTML(de.getMessage()));
      // When a cause exists, both its summary and the logged-failure text go into the dialog.
      Throwable t = de.getCause();
      if (t != null) {
        ui.addError(StringUtils.encodeHTML(Log.d(t)));
        ui.addError(EncryptionWizard.logFailure("open location error", t));
      }
      ui.setPostDiagnosticNote("This problem is very platform-dependent; please request instructions from the points of contact listed in the About dialog under the Help menu.");
      ui.prep(null, "File Manager Failure").setVisible(true);
    }
  }

  protected void doOpenLocation(Path unresolvedPath) throws DesktopException {
    //resolve to eliminate possible symlink-like path elements
    Path pth;
    // toRealPath throws when the file is missing, so nonexistent input ends here as a
    // DesktopException.
    try { pth = unresolvedPath.toRealPath(); }
    catch (IOException ioe) {
      throw new DesktopException("This file does not seem to exist.", ioe);
    }

    if (Files.notExists(pth)) {
      throw new DesktopException("This file was converted into a full pathname, yet does not actually exist!");
    }

    Path dir = pth;
    if (!Files.isDirectory(dir)) {
      // For a file, the loop climbs to the containing directory, so /home/user/a.txt yields
      // /home/user; it stops at the root or a missing element, and a null or missing result is an
      // error.
      Path root = pth.getRoot();
      //walk up to the nearest directory, stopping at the root
      for ( ; dir != null && Files.exists(dir) && !Files.isDirectory(dir) ; dir = dir.getParent()) {
        if (dir.equals(root)) break;
        LOGGER.trace("Path '{}' is not a directory, trying parent...", dir);
      }
      if (dir == null || Files.notExists(dir)) {
        throw new DesktopException(String.format("Directory '%s' does not exist?", dir));
      }
    }

    try {
      Desktop dt = null;
      if (Desktop.isDesktopSupported()) {
        dt = Desktop.getDesktop();
      } else {
        LOGGER.error("AWT Desktop not supported on this platform!");
      }

      // The hook gets the resolved path and its directory first, with dt possibly null; returning
      // true skips the AWT fallback.
      if (openLocationSpecial(pth, dir, dt)) {
        return;
      }

      if (dt != null) {
        // Reflection on the peer serves only the trace message; any failure leaves the text as
        // unknown class.
        if (Constants.isDebug("provider")) {
          String extra = "unknown class";
          try { //may throw due to java security
            Class<? extends Desktop> peer_class = dt.getClass();
            Field peer_impl_field = peer_class.getDeclaredField("peer");
            peer_impl_field.setAccessible(true);
            Object peer_inst = peer_impl_field.get(dt);
            extra = peer_inst.getClass().getName();
          } catch (Throwable ignored) {}
          LOGGER.trace("Opening '{}' with default AWT desktop ({})", dir, extra);
        }
        // The containing directory, not the file itself, is opened.
        dt.open(dir.toFile());
        return;
      }
      throw new DesktopException("AWT Desktop support missing on this platform!");
    } catch (DesktopException de) {
      throw de;
    } catch (Throwable t) {
      throw new DesktopException("AWT Desktop error", t);
    }
  }

  // defaults to doing nothing
  protected boolean openLocationSpecial(Path unresolvedPath, Path dir, Desktop desktop) throws DesktopException {
    // Returning false sends doOpenLocation on to the AWT Desktop.
    return false;
  }
}
