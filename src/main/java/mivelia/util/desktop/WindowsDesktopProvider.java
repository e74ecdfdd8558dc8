/*
 * Provides the Windows side of the desktop layer: it probes the registry at start-up and installs
 * or removes a per-user copy of the application. Install and uninstall start either from the
 * command-line options or from two menu actions that run on a SwingWorker, and both paths end in
 * doInstall or doUninstall. Those two methods copy or delete files under the APPDATA folder, write
 * or remove registry keys through reg.exe, and create shortcuts by running a generated JScript
 * file with cscript.exe. Every registry call goes through runRegOut, which counts a call as a
 * success only when it exits with code 0. All registry writes and deletions stay under
 * HKCU\Software\Classes.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.ActionManager;
import mivelia.util.FileUtils;
import mivelia.util.PreferenceManager;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.GuiMode;
import mivelia.wizard.ii.InformInquire;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class WindowsDesktopProvider extends DesktopProvider {

	/**
	 * Derived once from Constants.VERSION by the static block below, and both stay null when the
	 * version is the unknown placeholder. A null USERMANUAL_FRAG disables the install and
	 * uninstall menu actions.
	 */
	private static String USERMANUAL_FRAG;
	private static String USERMANUAL_LINK;
	static {
		if (Constants.VERSION.equals("(UNKNOWN_VERSION)")) {
			USERMANUAL_LINK = null;
			USERMANUAL_FRAG = null;
		} else {
			// Example: "3.4.11-beta" is cut at the first '-' to "3.4.11". That gives the link
			// "User Manual v3.4.11", and stripping every non-digit gives the file fragment " User
			// Manual v3411.pdf". A '-' at index 0 is not cut, because position must be greater
			// than 0.
			String version = Constants.VERSION;
			int position = version.indexOf('-');
			if (position > 0) {
				version = version.substring(0, position);
			}
			USERMANUAL_LINK = "User Manual v" + version;
			String numbers = version.replaceAll("\\D", "");
			USERMANUAL_FRAG = " User Manual v" + numbers + ".pdf";
		}
	}

	/**
	 * Per-user roots. Writing here affects only the current user and needs no administrator
	 * rights.
	 */
	private static final String CLASS_KEY = "HKCU\\Software\\Classes\\";
	private static final String MIME_KEY = "HKCU\\Software\\Classes\\MIME\\Database\\Content Type\\";

	private static final String INSTALL_ACTION_CODE = "windowsInstallAction";
	private static final String UNINSTALL_ACTION_CODE = "windowsUninstallAction";
	private static final String INSTALL_ACTION_NAME = "Install...";
	private static final String UNINSTALL_ACTION_NAME = "Uninstall...";
	private static final String INSTALL_CONFIRM = "<html>The installation process will: <ul><li>Store a local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry to associate .wzd, .wza, and .wzk files with<br>that local copy.<li>Add shortcuts for Encryption Wizard under All Programs in the Start menu.<li>If the User's Manual is available, it will also be copied and shortcuts created.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the installation process.  This will take several seconds.";
	private static final String UNINSTALL_CONFIRM = "<html>The uninstallation process will: <ul><li>Remove, if possible, the local copy of Encryption Wizard in your Application Data folder.<li>Modify the Windows registry so that .wzd, .wza, and .wzk files will no longer be<br>associated with any software.<li>Remove shortcuts for Encryption Wizard under All Programs in the Start menu.</ul>Note that all changes only take effect for the current user.<br><br>Click 'OK' to run the uninstallation process.  This will take several seconds.";


	public WindowsDesktopProvider() {
		/* default */
	}


//// Overrides /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private boolean likely_64bit = false;
	/**
	 * Runs two registry queries. Each query needs more than one line of reg.exe output before its
	 * lines are scanned for "REG_SZ <data>".
	 */
	@Override
	protected void init(String[] args) throws DesktopException {
		super.init(args);

		Pattern p = Pattern.compile("REG_SZ\\s+(.*)");
		LinkedList<String> list = new LinkedList<>();
		// If any REG_SZ line of BuildLabEx contains "amd64", likely_64bit is set. Otherwise it
		// stays false, including when reg.exe fails.
		if (runRegOut(list, "query", "\"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\"", "/v", "BuildLabEx") && list.size() > 1) {
			for (String line : list) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					String ID = m.group(1);
					if ((ID != null) && ID.contains("amd64")) {
						likely_64bit = true;
					}
				}
			}
		}

		list.clear();
		// The /s flag searches every subkey of the Office key, so several OutlookSecureTempFolder
		// values can match, and each one is passed to probeTemp in order.
		if (runRegOut(list, "query", "\"HKCU\\Software\\Microsoft\\Office\"", "/s", "/v", "OutlookSecureTempFolder", "/t", "REG_SZ") && list.size() > 1) {
			for (String line : list) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					String ID = m.group(1);
					// An empty capture, or a path that cannot be converted, makes the method
					// return at once, so any lines after it are not probed.
					if ((ID == null) || (ID.isEmpty())) {
						LOGGER.warn("OutlookSecureTempFolder matched but path extraction failed!");
						return;
					}
					try {
						probeTemp("OutlookSecureTempFolder", ID);
					} catch (IOError | InvalidPathException e) {
						//Perhaps it uses one of those CLSID "folders".
						LOGGER.warn("OutlookSecureTempFolder extracted as <<{}>> but path conversion failed!", ID);
						LOGGER.warn("OutlookSecureTempFolder", e);
						return;
					}
				}
			}
		}
	}

	@Override
	public String osFamily() {
		return "windows";
	}

	@Override
	public String osLabel() {
		return "MS-Windows";
	}

	public boolean is64bitOS() {
		return likely_64bit;
	}

	@Override
	public String getJavaExe() {
		// Appends "w.exe" to the inherited executable name, so a base name ending in "java"
		// becomes "javaw.exe".
		return super.getJavaExe() + 'w' + ".exe";
	}

	@Override
	public void prepRealWork(boolean isGUI) {
		//Nothing to prepare on this platform
	}

	@Override
	public List<String> getPlatformCLIOpts() {
        // The list alternates option name and help text, giving two pairs.
        return Arrays.asList(
        	"install",   "Copy JAR to Application Data, create file associations, and install Start Menu shortcuts.  An empty (all defaults) preferences file is stored.",
        	"uninstall", "Remove copied files from Application Data, clear file associations, and delete Start Menu shortcuts.");
	}

	@Override
	public boolean isKnownPlatformOpt(String opt) {
		// A null opt throws, because equals is called on it.
		return opt.equals("install") || opt.equals("uninstall");
	}

	@Override
	public void handlePlatformOpt(String opt, String arg) throws DesktopException {
		// The CLI path passes a null parent, so doInstall and doUninstall report in plain text
		// instead of a clickable HTML label.
		switch (opt) {
			case "install":
				doInstall(null, null);
				//Stores the default preferences file
				PreferenceManager.getPreferences();
				break;
			case "uninstall":
				doUninstall(null, null);
				break;
			default:
				throw new DesktopException(MSG_UNKNOWN_OPTION, opt);
		}
	}


///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public String getIconExtension() {
		return "ico";
	}

	@Override
	public Path getApplicationDataPath(Boolean ensure) {
        // The folder is APPDATA\EncryptionWizard. A null ensure throws when it is unboxed, and
        // false only computes the path without creating it.
        Path appDir = Paths.get(System.getenv("APPDATA"), "EncryptionWizard");
		if (ensure) {
			FileUtils.ensureDir(appDir);
		}
		return appDir;
	}


	@Override
	public void populatePlatformMenu(final JFrame parent, JMenu menu, final ActionManager actions) {
		// The action asks for confirmation on the EDT, then does the slow registry and file work
		// in doInBackground so the UI stays responsive.
		Action installAction = new AbstractAction(INSTALL_ACTION_NAME) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(parent, INSTALL_CONFIRM, "Install Encryption Wizard", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
					return;
				}
				LOGGER.info("Beginning install process");
				final GuiMode wizard = GuiMode.get();//Must get() in EDT
				new SwingWorker<Void, Void>() {
					@Override
					public Void doInBackground() {
						try (GuiMode.CursorWait busy = wizard.startBusyWaiting()) {
							doInstall(parent, actions);
							// The uninstall action is enabled once doInstall returns, whatever the
							// outcome of the install.
							actions.setEnabled(UNINSTALL_ACTION_NAME, true);
						}
						return null;
					}

					@Override
					protected void done() {
						wizard.stopBusyWaiting();//Must stop() in EDT
					}
				}.execute();
			}
		};
		installAction.putValue(Action.SHORT_DESCRIPTION, "Creates shortcuts and file associations for the current user");
		// The action is registered with a key mnemonic and then added to the menu. The uninstall
		// action below is set up the same way.
		actions.register(INSTALL_ACTION_CODE, installAction, KeyEvent.VK_I, null);
		menu.add(installAction);

		Action uninstallAction = new AbstractAction(UNINSTALL_ACTION_NAME) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(parent, UNINSTALL_CONFIRM, "Uninstall Encryption Wizard", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
					return;
				}
				LOGGER.info("Beginning uninstall process");
				final GuiMode wizard = GuiMode.get();//Must get() in EDT
				new SwingWorker<Void, Void>() {
					@Override
					public Void doInBackground() {
						try (GuiMode.CursorWait busy = wizard.startBusyWaiting()) {
							doUninstall(parent, actions);
						}
						return null;
					}

					@Override
					protected void done() {
						wizard.stopBusyWaiting();//Must stop() in EDT
					}
				}.execute();
			}
		};
		uninstallAction.putValue(Action.SHORT_DESCRIPTION, "Removes shortcuts and file associations for the current user");
		actions.register(UNINSTALL_ACTION_CODE, uninstallAction, KeyEvent.VK_U, null);
		menu.add(uninstallAction);

		//Windows-specific sanity checks at runtime
		if (!isAssociationCapable() || (null == USERMANUAL_FRAG)) {
			installAction.setEnabled(false);
			uninstallAction.setEnabled(false);
			LOGGER.warn("Disabling install/uninstall platform support, this needs investigation.");
		} else {
			installAction.setEnabled((Constants.JAR_FILE_PATH != null) && Files.isRegularFile(Constants.JAR_FILE_PATH));
			uninstallAction.setEnabled(associationExists(FileType.SINGLE));
		}
	}


//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private Path safeCopy(Path src, Path dst, StandardCopyOption... opts) throws IOException {
		// FileUtils adjusts the permissions of the source and the destination before the copy, and
		// then of the new copy after it.
		FileUtils.sanePermissions(src, true);
		FileUtils.sanePermissions(dst, false);
		Path out = Files.copy(src, dst, opts);
		FileUtils.sanePermissions(out, true);
		return out;
	}

	//Delete 'path' and report success or failure.  Return true if successfully deleted, false if didn't need to be deleted.  Exception thrown on failure.
	private boolean safeDelete(Path path) throws IOException {
		// An absent file returns false without touching its permissions. A file removed between
		// the check and the delete also yields false from deleteIfExists.
		if (Files.notExists(path)) {
			return false;
		}
		FileUtils.sanePermissions(path, true);
		return Files.deleteIfExists(path);
	}

	/**
	 * The install goes in this order: JAR, icon, optional manual and URL file, file associations,
	 * Send To shortcuts, context menu, Start Menu shortcuts, then a success message. Any exception
	 * not caught on the way ends the install with one error dialog.
	 */
	private void doInstall(JFrame parent, ActionManager actionManager) {
		final boolean hasParent = parent != null;
		Object msg = null;
		try {
			Path appPath = getApplicationDataPath(true);//Copy all support files to the spot

			Path jarPath = Constants.JAR_FILE_PATH;

			//Don't try to copy the file onto itself.
			Path target = appPath.resolve(jarPath.getFileName());
			// The old JAR is deleted first only when it is not the running file, so a copy of the
			// file onto itself is never tried.
			boolean trysame = Files.exists(target) && Files.isSameFile(jarPath, target);
			if (trysame) {
				// In the dialog, choice 2 is "Continue", and any other answer cancels the install
				// with no message.
				if (InformInquire.inquireSimple("You appear to be running the locally-installed copy of Encryption Wizard from your Application Data folder.  If you continue, you'll be able to overwite any broken file associations with fresh ones, but you won't be able to overwrite the JAR file itself.", 1, "Cancel", 2, "Continue") == 2) {
					LOGGER.info("Might be trying to store JAR ({}) over itself, but user chose to continue", jarPath);
				} else {
					return;
				}
			} else {
				try {
					//Leave a clean environment
					Files.deleteIfExists(target);
				} catch (IOException e) {
					LOGGER.warn("Cannot remove previous JAR file {}", target, e);
					// A delete failure usually means the old JAR is still open. The install stops
					// before any registry changes are made.
					InformInquire.informErrorText("Error", "The previous JAR file\n(%s)\nis still in use and cannot be replaced.  You will need to exit all running copies of %s before trying the installation again.", target, "Encryption Wizard");
					return;
				}
			}
			
			//Store current JAR
			safeCopy(jarPath, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			LOGGER.info(String.format("Stored JAR (%s) at application path (%s)", jarPath, target));

			//Extract icon
			String iconBase = ICON_BASE_NAME + '.' + getIconExtension();
			// The icon is written from the JAR resource on every run, even when the JAR itself was
			// not replaced.
			Path iconPath = FileUtils.saveResourceToFile(SysUtils.getEWResource(ICON_RESOURCE_IN_JAR), appPath, iconBase);
			FileUtils.sanePermissions(iconPath, true);
			LOGGER.info(String.format("Stored icon (%s) at application path (%s)", iconBase, iconPath));

			//Possibly install the manual
			Path manualPath = null;
			final boolean sameorigin = trysame;
			// The manual and URL file are looked for beside the running JAR and are copied only
			// when it is not the installed copy. A failure is logged and the install goes on with
			// a null path.
			if (!sameorigin) {
				Path manual = null;//Define outside try to enable catch logic.  Start null to make sure don't use stale Path after a failure
				try {
					String upManNameCur = "Encryption Wizard" + USERMANUAL_FRAG;
					manual = jarPath.resolveSibling(upManNameCur);
					if (Files.isRegularFile(manual)) {
						manualPath = safeCopy(manual, appPath.resolve(upManNameCur), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						LOGGER.info(String.format("Stored manual (%s) at application path (%s)", upManNameCur, manualPath));
					} else {
						LOGGER.info(String.format("Looked for manual (%s), not present, so not copying", manual));
						manualPath = null;
					}
				} catch (Exception e) {
					LOGGER.warn("Problems while trying to find and copy documentation ({}), not serious but tracing stack anyway", manual, e);
				}
			}

			//Also possibly install the online homepage shortcut file
			Path onlineUrlFile = null;
			if (!sameorigin) {
				Path url = null;
				try {
					String urlBase = "Encryption Wizard homepage.url";
					url = jarPath.resolveSibling(urlBase);
					if (Files.isRegularFile(url)) {
						onlineUrlFile = safeCopy(url, appPath.resolve(urlBase), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						LOGGER.info(String.format("Stored URL shortcut (%s) at application path (%s)", urlBase, onlineUrlFile));
					} else {
						LOGGER.info(String.format("Looked for URL shortcut (%s), not present, so not copying", url));
						onlineUrlFile = null;
					}
				} catch (Exception e) {
					LOGGER.warn("Problems while trying to find and copy URL shortcut ({}), not serious but tracing stack anyway", url, e);
				}
			}

			//Resume messing with real registry args
			String javaExe = getJavaExe();
			// Backslashes are doubled because these strings are embedded in JScript string
			// literals by createSpecFolderShortcut.
			String javaEscaped = javaExe.replace("\\", "\\\\");

			//Windows launcher
			Command launchSingle = new Command("open", javaExe, "-jar", target.toString(), "-s", "%1");
			Command[] launchAll = { launchSingle };

			String iconPathStr = iconPath.toString();
			try {
				// Each association is attempted on its own, and a DesktopException only logs, so
				// one failed type does not block the others.
				makeAssociation(FileType.SINGLE, iconPathStr, launchAll);
				LOGGER.info("Made association for {}: {}", FileType.SINGLE, launchSingle);
			} catch (DesktopException eGood) {
				LOGGER.warn("Failed to make association for {}", FileType.SINGLE, eGood);
			}

			try {
				makeAssociation(FileType.ARCHIVE, iconPathStr, launchAll);
				LOGGER.info("Made association for {}: {}", FileType.ARCHIVE, launchSingle);
			} catch (DesktopException eBad) {
				LOGGER.warn("Failed to make association for {}", FileType.ARCHIVE, eBad);
			}

			Command launchKeys = new Command("open", javaExe, "-jar", target.toString(), "-y", "%1");
			// The one-element array is reused, so the KEYCHAIN association gets only the -y
			// command.
			launchAll[0] = launchKeys;
			try {
				makeAssociation(FileType.KEYCHAIN, iconPathStr, launchAll);
				LOGGER.info("Made association for {}: {}", FileType.KEYCHAIN, launchKeys);
			} catch (DesktopException eUgly) {
				LOGGER.warn("Failed to make association for {}", FileType.KEYCHAIN, eUgly);
			}

			//Send To shortcut
			String iconLocation = String.format("%s, 0", iconPath.toString().replace("\\", "\\\\"));
			// This yields -jar \"C:\\...\" so that the shortcut arguments quote the JAR path once
			// the script literal is read.
			String jar_quot = String.format("-jar \\\"%s\\\"", target.toString().replace("\\", "\\\\"));

			// The && means the checksum shortcut is not attempted when the first shortcut fails,
			// and both then count as one failure.
			boolean good = createSendToShortcut("Encryption Wizard", javaEscaped, iconLocation, jar_quot, Constants.EWFULL, null)
					&& createSendToShortcut("EW File Checksums", javaEscaped, iconLocation, jar_quot + " -ugui -Hmd5 -Hsha256", "Uses Encryption Wizard to view checksum hashes", null);
			if (good) {
				LOGGER.info("Stored 'Send To' shortcuts");
			} else {
				LOGGER.warn("Problem installing 'Send To' shortcuts");
			}

			//Windows context menu shortcut
			addContextMenuEntry("secdel", "Secure Delete", javaExe + ' ' + jar_quot + " -ugui -rexcl \\\"%1\\\"", true, iconPath.toString());

			Path menudir = ensureStartMenuFolder();
			if (menudir == null) {//Reported above
				LOGGER.warn("Skipping installing 'Start Menu' shortcuts, destination folder missing");
			} else {
				good = createStartMenuShortcut(menudir, "Encryption Wizard " + Constants.VERSION, target.toString().replace("\\", "\\\\"), iconLocation, Constants.EWFULL);
				//Note: not setting the Start Menu folder as the working directory
				if (manualPath != null) {
					// The manual and homepage shortcuts are made only if their files were copied,
					// and &= keeps any earlier failure in good.
					good &= createStartMenuShortcut(menudir, USERMANUAL_LINK, manualPath.toString().replace("\\", "\\\\"), "", "");//No icon or description
				}
				if (onlineUrlFile != null) {
					good &= createStartMenuShortcut(menudir, "Encryption Wizard homepage", onlineUrlFile.toString().replace("\\", "\\\\"), iconLocation, "software.example");//No arguments
				}
				// A false result is not logged or reported here, and the success message below is
				// shown either way.
				if (good) {
					LOGGER.info("Stored 'Start Menu' shortcuts");
				}
			}

			//Report messages
			LOGGER.info("Wizard installed successfully");
			if (hasParent) {
				// Clicking the label opens the support folder through openLocation. Without a
				// parent, a plain sentence is shown instead.
				JLabel comp = new JLabel(String.format("<html><b>%1$s</b> was successfully installed.<br>Support files are located in<br><font color=blue><u>%2$s</u></font>.", Constants.EWFULL, appPath.toString()));
				comp.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						openLocation(appPath);
					}
				});
				msg = comp;
			} else {
				msg = String.format("%1$s was successfully installed.  Support files are located in %2$s", Constants.EWFULL, appPath.toString());
			}
			InformInquire.inform(JOptionPane.INFORMATION_MESSAGE, 3, null, "Success", msg);
		} catch (Exception e) {
			LOGGER.warn("failure running installation process", e);
			InformInquire.informErrorText("Error", "There was an error installing a local copy:  %s\nCheck the log for more details.", Log.d(e));
		}
	}

	/**
	 * Removal runs in reverse dependency order: context menu, Send To, Start Menu, associations,
	 * icon, JAR, and finally the folder. Most steps set error and go on, and the finally block
	 * picks one of the error, partial or success messages.
	 */
	private void doUninstall(JFrame parent, ActionManager actionManager) {
		final boolean hasParent = parent != null;
		boolean error = false;
		Object msg = null;
		Path location = null;
		boolean noforce = false;
		boolean locked = false;
		try {
			location = getApplicationDataPath(false);
			// A missing folder aborts the whole uninstall through the catch below, so none of the
			// registry entries or shortcuts are touched.
			if (!Files.isDirectory(location)) {
				LOGGER.warn("Application data folder ({}) doesn't exist, but uninstall was permitted to try removing it anyhow.", location);
				throw new Exception("Started to uninstall but appdir didn't exist");
			}

			//Context menu item
			deleteContextMenuEntry("secdel");

			//Send To shortcut
			boolean good = deleteSendToShortcut("Encryption Wizard") && deleteSendToShortcut("EW File Checksums");

			if (good) {
				LOGGER.info("Removed 'Send To' shortcuts");
			} else {
				error = true;
				LOGGER.warn("Problem removing 'Send To' shortcuts");
			}

			//Start Menu shortcuts
			String[] smnames = {
				"Encryption Wizard " + Constants.VERSION,
				USERMANUAL_LINK,
				"Encryption Wizard homepage"
			};
			int deleted = deleteStartMenuShortcuts(smnames);
			// Full success means every named shortcut plus the folder was deleted. Example: 3
			// names give 4. Any other count is only logged and does not set error.
			if (deleted == smnames.length + 1) {
				LOGGER.info("Removed 'Start Menu' shortcuts");
			} else {
				LOGGER.info("Problem removing 'Start Menu' shortcuts (file missing or folder not empty)");
			}

			//Only operate on our own keys, never indiscriminately delete key subtrees.
			for (FileType assoc : FileType.ALL) {
				try {
					breakAssociation(assoc);
					LOGGER.info("De-associated {}", assoc);
				} catch (DesktopException eGood) {
					LOGGER.warn("Failed to break association for {}", assoc, eGood);
					error = true;
				}
			}

			//Remove icon
			Path iconPath = location.resolve(ICON_BASE_NAME + '.' + getIconExtension());
			try {
				boolean removed = false;
				// Only an IOException sets error. An icon that was not present is just logged.
				if ((removed = safeDelete(iconPath))) {
					LOGGER.info("Removed application icon {}", iconPath);
				} else {
					LOGGER.warn("Failed to delete application icon ({}) because it was not present.", iconPath);
				}
			} catch (IOException e) {
				LOGGER.warn("Tried deleting the application icon ({}) but failed", iconPath, e);
				error = true;//Doesn't prevent rest of processing
			}
			
			//Remove JAR, unless it is the one currently running
			Path jar = Constants.JAR_FILE_PATH;
			Path target = location.resolve(jar.getFileName());
			if (Files.exists(target)) {
				// The running JAR is left in place and marked locked. A failed delete of another
				// JAR is marked both locked and error.
				if (Files.isSameFile(jar, target)) {
					locked = true;
				} else {
					try {
						safeDelete(target);
					} catch (IOException e) {
						locked = true;
						error = true;
					}
				}
			} else {
				LOGGER.info("This JAR ({}) isn't present in the application folder ({}), nothing to remove.", jar.getFileName(), location);
			}
			
			//Ignore extant .wzd, .wza, and .wzk.
			
			//Remove the folder only when empty
			if (!locked) {
				// The folder is removed only when nothing else is in it. Leftover user files such
				// as .wzd files set noforce, and the folder stays.
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(location)) {
					noforce = ds.iterator().hasNext();
				}
				if (!noforce) {
					Files.delete(location);
					LOGGER.info("Removed application folder {}", location);
				}
			}
		} catch (Exception e) {
			LOGGER.warn("failure running uninstallation process", e);
			error = true;
		} finally {
			// A null location means the failure happened before the folder path was known. In that
			// case only the generic error dialog can be shown.
			if ((location == null) || error) {
				LOGGER.info("Wizard uninstall encountered problems.");
				InformInquire.informErrorText("Error", "There was an error removing a local copy.  Check the log for more details.");
			} else {
				boolean glitch = false;
				String unt = null;
				if (locked) {
					LOGGER.info("Wizard uninstall can't remove a running JAR file.");
					glitch = true;
					unt = "<b>%1$s</b> was partially uninstalled.<br>The JAR file cannot be deleted while it is being run.";
				} else if (noforce){
					LOGGER.info("Wizard uninstall can't remove non-empty directory.");
					glitch = true;
					unt = "<b>%1$s</b> was partially uninstalled.<br>The application folder is not empty and could not be removed.";
				}
				final String ends;
				if (glitch) {
					// The format arguments are %1$s for the product name and %2$s for the folder.
					// The success text uses only the first %s, and String.format ignores the extra
					// argument.
					ends = unt + "<br><br>Files left behind in<br><font color=blue><u>%2$s</u></font><br>may be deleted after Encryption Wizard exits.";
				} else {
					ends = "<b>%s</b> was successfully uninstalled.";
					// The uninstall action is disabled only on a complete uninstall. A partial
					// uninstall leaves it enabled so the user can try again.
					if (actionManager != null) {
						actionManager.setEnabled(UNINSTALL_ACTION_NAME, false);
					}
				}
				if (hasParent) {
					JLabel comp = new JLabel(String.format("<html>" + ends, Constants.EWFULL, location.toString()));
					if (glitch) {
						final Path finalLocation = location;
						comp.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent e) {
								openLocation(finalLocation);
							}
						});
					}
					msg = comp;
				} else {
					// In CLI mode the same text is used with its HTML tags stripped.
					msg = StringUtils.stripHTML(String.format(ends, Constants.EWFULL, location.toString()));
				}
				InformInquire.inform(JOptionPane.INFORMATION_MESSAGE, 3, null, "Success", msg);
			}
		}
	}


/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private boolean createSendToShortcut(String title, String target, String iconLocation, String arguments, String desc, String wrkdir) throws IOException {
		return createSpecFolderShortcut("SendTo", title, target, iconLocation, arguments, desc, wrkdir);
	}

	private boolean deleteSendToShortcut(String title) {
		return deleteSpecFolderShortcut("SendTo", title);
	}

	private Path ensureStartMenuFolder() {
		// The shortcuts go in a subfolder of user.home\Start Menu\Programs. The Programs folder
		// must already exist, and only the subfolder is created.
		Path specialfolder = Paths.get(System.getProperty("user.home"), "Start Menu", "Programs");
		if (!Files.exists(specialfolder)) {
			LOGGER.warn("Cannot create any start menu shortcuts as the special folder ({}) apparently does not exist!", specialfolder);
			return null;
		}
		specialfolder = specialfolder.resolve("Encryption Wizard");
		try {
			Files.createDirectories(specialfolder);
		} catch (IOException e) {
			LOGGER.warn("Cannot create directory tree {}", specialfolder, e);
			return null;
		}
		return specialfolder;
	}

	//Pass pre-escaped args
	private boolean createStartMenuShortcut(Path folder, String title, String target, String iconLocation, String desc) throws IOException {
		// The name is resolved against the StartMenu special folder. The doubled backslashes
		// become single ones in the script, giving Programs\Encryption Wizard\<title>.lnk.
		return createSpecFolderShortcut("StartMenu", "Programs\\\\Encryption Wizard\\\\" + title, target, iconLocation, "", desc, null);//"null" so no working directory is set
	}

	/**
	 * Returns the number of .lnk files deleted, plus one if the emptied folder was also removed. A
	 * missing folder or any I/O error returns 0, even if some files were already deleted.
	 */
	private int deleteStartMenuShortcuts(String... names) {
		Path folder = Paths.get(System.getProperty("user.home"), "Start Menu", "Programs");
		folder = folder.resolve("Encryption Wizard");
		if (!Files.isDirectory(folder)) {
			return 0;
		}
		int deleted = 0;
		for (String name : names) {
			Path file = folder.resolve(name + ".lnk");
			try {
				if (Files.deleteIfExists(file)) {
					++deleted;
				}
			} catch (IOException e) {
				return 0;
			}
		}
		
		try {
			// If the folder still holds other files, DirectoryNotEmptyException leaves it in place
			// and it is not counted.
			if (Files.deleteIfExists(folder)) {
				++deleted;
			}
		} catch (DirectoryNotEmptyException e) {//Leave a non-empty folder in place
		} catch (IOException e) {
			return 0;
		}
		return deleted;
	}

	//Writes a JScript file that creates the shortcut and runs it with the MS Script Host
	private boolean createSpecFolderShortcut(String folder, String name, String target, String iconLocation, String arguments, String desc, String wrkdir) throws IOException {
		// The name, target and icon location are required. The other text fields default to empty
		// strings, so the script never prints "null".
		if ((name == null) || (target == null) || (iconLocation == null)) {
			throw new NullPointerException();
		}
		if (arguments == null) {
			arguments = "";
		}
		if (desc == null) {
			desc = "";
		}
		if (wrkdir == null) {
			wrkdir = "";
		}

		boolean good = false;
		// Every value is inserted into a JScript string literal unescaped, so callers must pass
		// text with backslashes and quotes already escaped.
		File js = File.createTempFile("wzd", ".js");
		try {
			try (PrintWriter lux = new PrintWriter(js)) {
				lux.printf("try {\n");
				lux.printf("wshshell = WScript.CreateObject(\"WScript.Shell\")\n");
				lux.printf("specDir = wshshell.SpecialFolders(\"%s\")\n", folder);
				lux.printf("shortcut = wshshell.CreateShortcut(specDir + \"\\\\%s.lnk\")\n", name);
				lux.printf("shortcut.TargetPath = \"%s\"\n", target);
				lux.printf("shortcut.Arguments = \"%s\"\n", arguments);
				lux.printf("shortcut.WindowStyle = 1\n");
				lux.printf("shortcut.HotKey = \"\"\n");
				if (iconLocation.length() > 0) {
					lux.printf("shortcut.IconLocation = \"%s\"\n", iconLocation);
				}
				lux.printf("shortcut.Description = \"%s\"\n", desc);
				lux.printf("shortcut.WorkingDirectory = \"%s\"\n", wrkdir);
				lux.printf("shortcut.Save()\n");
				// Any script error leads to WScript.Quit(1). The echo lines are inside a block
				// comment and are not run.
				lux.printf("} catch (err) {\n");
				lux.printf("/*WScript.Echo(\"name:\")\nWScript.Echo(err.name)\n");
				lux.printf("WScript.Echo(\"message:\")\nWScript.Echo(err.message)\n");
				lux.printf("WScript.Echo(\"description:\")\nWScript.Echo(err.description)\n");
				lux.printf("WScript.Echo(\"stack:\")\nWScript.Echo(err.stack)\n");
				lux.printf("WScript.Echo(\"bailing\")\n");
				lux.printf("*/\n");
				lux.printf("WScript.Quit(1)\n");
				lux.printf("}\n");
			}
			List<String> output = new LinkedList<>();
			// The shortcut counts as created only when cscript.exe exits with code 0, and its
			// output lines are logged when it does not.
			good = new Command("MS Script Host", "cscript.exe", "//nologo", js.getPath()).execute(output) == 0;

			if (!good) {
				LOGGER.warn("Error creating shortcut (script file will be left behind):");
				for (String err : output) {
					LOGGER.warn("error> {}", err);
				}
			}
		} finally {
			// On failure the temp script is left on disk so it can be inspected. Success deletes
			// it, and any error from that delete is ignored.
			if (good) {
				try{ js.delete(); } catch (Exception e) { /* default */ }
			}
		}
		return good;
	}

	private boolean deleteSpecFolderShortcut(String folder, String name) {
		// The folder is looked up under user.home by its name. Returns true when the shortcut was
		// deleted or was never present, and false only when the folder is missing or the delete
		// fails.
		Path special = Paths.get(System.getProperty("user.home"), folder);
		if (!Files.isDirectory(special)) {
			LOGGER.warn("Cannot delete the '{}' shortcut as the special folder ({}) apparently does not exist!", name, special);
			return false;
		}
		Path file = special.resolve(name + ".lnk");
		if (Files.exists(file)) {
			LOGGER.info("Removing " + file);
			try {
				Files.delete(file);
			} catch (IOException e) {
				LOGGER.warn("Error removing shortcut {}", file, e);
				return false;
			}
		} else {
			LOGGER.info("Special folder shortcut {} not present, nothing to do.", file);
		}
		return true;
	}

	//Note adding a shell key with an empty value for Extended will hide the option unless shift is held.
	private void addContextMenuEntry(String source, String displayName, String launchCmd, boolean shiftExt, String iconPath) {
		// Add top-level menu item
		String disk = "*";
		// Example: source "secdel" gives the key HKCU\Software\Classes\*\shell\ewsecdel with the
		// command in its command subkey. The "*" key applies the entry to every file type.
		String shell = "ew" + source;
		String menuhost = CLASS_KEY + disk + "\\shell\\" + shell;
		// A null value name writes the key's default value, which Explorer shows as the menu text.
		if (!reg_AddKey(menuhost, null, displayName)) {
			throw new DesktopException("Error adding context shell key:  " + menuhost);
		}
		if ((shiftExt) && (!reg_AddKey(menuhost, "Extended", ""))) {
			throw new DesktopException("Error hiding context shell key:  " + menuhost);
		}
		if ((iconPath != null) && (!reg_AddKey(menuhost, "Icon", iconPath))) {
			throw new DesktopException("Error adding context shell icon (key " + menuhost + ") (data " + iconPath + ')');
		}

		// Add command
		String cmdhost = menuhost + "\\command";
		// The command is stored as the default value of the command subkey.
		if (!reg_AddKey(cmdhost, null, launchCmd)) {
			throw new DesktopException("Error adding context shell (key " + cmdhost + ") (data " + launchCmd + ')');
		}
	}

	//To remove keys use command:  REG DELETE keyname [{/v valuename | /ve] [/f]
	//Note the removal process isn't atomic so passing is not necessarily a guarantee that no partial key removal occurred.
	private void deleteContextMenuEntry(String source) throws DesktopException {
		// Remove top-level menu item
		// Must be same key as addContextMenuEntry
		String menuhost = CLASS_KEY + "*\\shell\\ew" + source;
		// reg delete /f removes the key together with its command subkey. An absent key is not an
		// error.
		if (reg_KeyExists(menuhost)) {
			if (!reg_RemoveKey(menuhost)) {
				throw new DesktopException("Error removing context shell key:  " + source);
			}
		}
	}

	@Override
	public void breakAssociation(FileType type) throws DesktopException {
		// Removes the same three keys that makeAssociation writes. A key that is missing is only
		// logged, and a failed delete throws and leaves the later keys in place.
		String mime = MIME_KEY + type.getMimeType();
		LOGGER.info("Removing key " + mime);
		if (reg_KeyExists(mime)) {
			if (!reg_RemoveKey(mime)) {
				throw new DesktopException("error removing mimetype key");
			}
		} else {
			LOGGER.info("Key " + mime + " not found");
		}

		String extn = CLASS_KEY + "." + type.getExtension();
		LOGGER.info("Removing key " + extn);
		if (reg_KeyExists(extn)) {
			if (!reg_RemoveKey(extn)) {
				throw new DesktopException("error removing mimetype key");
			}
		} else {
			LOGGER.info("Key " + extn + " not found");
		}

		String shkey = CLASS_KEY + "class" + type.getExtension();
		LOGGER.info("Removing key " + shkey);
		if (reg_KeyExists(shkey)) {
			if (!reg_RemoveKey(shkey)) {
				throw new DesktopException("error removing shell key");
			}
		} else {
			LOGGER.info("Key " + shkey + " not found");
		}
	}

	// Note that the 'reg.exe' utility isn't quite so good with strings containing
	// backslashes as 'regedit.exe' is.  Have to add additional escaping shielding every one.
	@Override
	public void makeAssociation(FileType type, String icon, Command[] launch) throws DesktopException {
		// Example for extension "wzd": .wzd points to the class key "classwzd", which holds the
		// description, the icon and the shell commands. The MIME database key maps the content
		// type back to the extension.
		String mime = MIME_KEY + type.getMimeType();
		if (!reg_AddKey(mime, "Extension", type.getExtension())) {
			throw new DesktopException("Error adding extension key");
		}

		String extn = CLASS_KEY + "." + type.getExtension();
		if (!reg_AddKey(extn, null, "class" + type.getExtension())) {
			throw new DesktopException("Error adding class key");
		}
		if (!reg_AddKey(extn, "Content type", type.getMimeType())) {
			throw new DesktopException("Error adding content type key");
		}

		String shkey = CLASS_KEY + "class" + type.getExtension();
		if (!reg_AddKey(shkey, null, type.getDescription())) {
			throw new DesktopException("Error adding shell class key");
		}
		if (!reg_AddKey(shkey, "Generated By", type.getCreator())) {
			throw new DesktopException("Error adding shell creator key");
		}

		if (!reg_AddKey(shkey + "\\DefaultIcon", null, icon)) {
				throw new DesktopException("Error adding icon key");
		}

		// Each command is written under shell\<label>\command. Example: ("open", javaw.exe, -jar,
		// X.jar, -s, %1) is stored as "javaw.exe" "-jar" "X.jar" "-s" "%1", with every part
		// quoted.
		for (Command comm : launch) {
			StringBuilder arg = new StringBuilder(250);
			arg.append("\\\"").append(comm.executable()).append("\\\"");
			for (String argument : comm.args()) {
				arg.append(" \\\"").append(argument).append("\\\"");//Rely on masking double-quotes with leading backslash.
			}
			if (!reg_AddKey(shkey + String.format("\\shell\\%s\\command", comm.label()), null, arg.toString())) {
				throw new DesktopException("Error adding command " + comm.label());
			}
		}
	}

	@Override
	public boolean isAssociationCapable() {
		// A successful query of HKCU is taken as proof that reg.exe can be run at all.
		if (runReg("query", "HKCU")) {
			return true;
		}
		LOGGER.warn("Cannot run REG.EXE, won't be able to [un-]install.");
		return false;
	}

	@Override
	public boolean associationExists(FileType type) {
		// Only the class key is checked. A missing .ext key or MIME key is not detected.
		return runReg("query", String.format("\"%s\"", CLASS_KEY + "class" + type.getExtension()));
	}


///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	private boolean runReg(String... argv) {
		// A null list means the command's output is not collected.
		return runRegOut(null, argv);
	}
	private boolean runRegOut(List<String> out, String... argv) {
		// reg.exe is found through the WINDIR environment variable. Any Throwable, including a
		// failed launch, counts as false.
		Command comm = new Command("REG utility", System.getenv("WINDIR") + "\\system32\\reg.exe", argv);
		try {
			return comm.execute(out) == 0;
		} catch (Throwable e) {
			LOGGER.warn("Failed to run REG utility", e);
			return false;
		}
	}

	private boolean reg_KeyExists(final String key) {
		// Always false if user doesn't have access
		return runReg("query", String.format("\"%s\"", key));
	}

	//Overwrite is default behavior
	private boolean reg_AddKey(final String key, final String value, final String data) {
		if (value != null) {
			// /t REG_SZ stores text, and /f overwrites without a prompt. The other form, with /ve,
			// sets the key's default value.
			return runReg("add", String.format("\"%s\"", key), "/v", String.format("\"%s\"", value), "/t", "REG_SZ", "/d", String.format("\"%s\"", data), "/f");
		} else {
			return runReg("add", String.format("\"%s\"", key), "/ve", "/d", String.format("\"%s\"", data), "/f");
		}
	}

	private boolean reg_RemoveKey(final String key) {
		// /f skips the confirmation prompt, which would otherwise wait for input that never comes.
		return runReg("delete", String.format("\"%s\"", key), "/f");//No access returns fail.
	}


///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	protected boolean openLocationSpecial(Path location, Path dest, Desktop desktop) {
		// When dest equals location, nothing is launched and false is returned. Otherwise Explorer
		// opens the parent folder with the item selected.
		if (dest.equals(location)) {
			return false;
		}
		Command comm = new Command("Open File Location", System.getenv("WINDIR") + "\\explorer.exe", "/select,", location.toString());
		try {
			comm.execute();
		} catch (Throwable e) {
			LOGGER.warn("Failed to launch Windows file manager", e);
			return false;
		}
		return true;
	}
}
