/*
 * Supplies desktop behaviour when the OS name matches no known platform: it reports an unknown
 * family, accepts no platform options, cannot make file associations and adds nothing to menus.
 * Its one working method, getApplicationDataPath, still resolves a data directory, first from an
 * environment override and otherwise from the home directory.
 */
package mivelia.util.desktop;

import mivelia.util.ActionManager;
import mivelia.util.FileUtils;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 Fallback provider for unrecognized platforms; most methods are no-ops or unsupported.
 */
public class DefaultDesktopProvider extends DesktopProvider
{
  /**
   * Environment variable whose value, when set and a valid path string, replaces the default data
   * directory.
   */
  protected static final String EW_HOMEDIR_ENV = "AFRL_EW_DATA";

  @Override public String osFamily() { return "unknown"; }
  public String osLabel() { return "Generic"; }

  @Override public void prepRealWork(boolean unused) { /* no-op */ }

  /**
   * No platform options exist here, and the result is null rather than an empty list.
   */
  @Override public List<String> getPlatformCLIOpts() { return null; }

  @Override public boolean isKnownPlatformOpt(String opt) { return false; }

  @Override public void handlePlatformOpt(String opt, String arg) throws DesktopException {
    // Every option is rejected with the unknown-option message naming it.
    throw new DesktopException(MSG_UNKNOWN_OPTION, opt);
  }

  @Override public String getIconExtension() { throw new UnsupportedOperationException(); }

  @Override
  public Path getApplicationDataPath(Boolean mkdirs) {
    // An override that is not a valid path string is logged and ignored, so the home-directory
    // default below is used instead.
    String override = System.getenv(EW_HOMEDIR_ENV);
    Path rc = null;
    if (override != null) {
      System.err.println("Encryption Wizard reading "+EW_HOMEDIR_ENV);
      try {
        rc = Paths.get(override);
      } catch (InvalidPathException ipe) {
        LOGGER.error("Override directory '{}' not a usable path string, returning to default.", override);
      }
    }

    if (rc == null) {
      // With no usable override and user.home set to /home/user, the result is
      // /home/user/.EncryptionWizard.
      String oshome = System.getProperty("user.home");
      String dot_ew = ".EncryptionWizard";
      try {
        rc = Paths.get(oshome, dot_ew);
      } catch (InvalidPathException ipe) {
        LOGGER.error("Constructed data path '{}' not a usable path string.", oshome+FileSystems.getDefault().getSeparator()+dot_ew);
        // Unlike a bad override, a bad default has no further fallback, so the exception is
        // rethrown after logging.
        throw ipe;
      }
    }

    // Directory creation happens only after the path is chosen, and applies whichever source
    // produced it.
    if (mkdirs) FileUtils.ensureDir(rc);
    return rc;
  }

  @Override
  public void populatePlatformMenu(JFrame frame, JMenu menu, ActionManager mgr) { /* no-op */ }

  @Override
  public boolean isAssociationCapable() {
    return false;
  }

  @Override
  public void makeAssociation(FileType ft, String iconRes, Command[] cmds) throws DesktopException {
    throw new UnsupportedOperationException();
  }
  @Override
  public void breakAssociation(FileType ft) throws DesktopException {
    throw new UnsupportedOperationException();
  }
  @Override
  public boolean associationExists(FileType ft) {
    throw new UnsupportedOperationException();
  }
}
