/*
 * Supplies Linux behaviour on top of the default desktop provider. It opens locations through a
 * desktop file-open helper chosen by a hint string, and finds the desktop directory through
 * xdg-user-dir. It also writes an executable shell wrapper script from a template, either through
 * the genscript command-line option or through a menu action. init prepares a background Job that
 * probes for the helper and stores the resulting Command in open_command; prepRealWork starts that
 * job only on request, and openLocationSpecial waits for it before reading open_command. Both
 * script routes end in doGenScript, which fills the template, writes the file and adds execute
 * permissions.
 */
package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.SafeFileChooser;
import mivelia.util.ActionManager;
import mivelia.util.Job;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Linux-specific desktop launching actions.
 *
 */
public class LinuxDesktopProvider extends DefaultDesktopProvider {
    private final static String GENSCRIPT_CONFIRM = 
            StringUtils.wrap("This creates a small shell script, using the current Java "
                    + "and Encryption Wizard paths.  Running the script re-invokes "
                    + "Encryption Wizard in GUI or command-line mode as appropriate.  "
                    + "You can use this script to make running EW easier, if you are "
                    + "typing in a shell rather than clicking the JAR file.")
            + '\n' + 
            StringUtils.wrap("Pressing 'OK' will ask you to choose a filename for the "
                    + "script.  A suggestion is provided, but you should pick one that "
                    + "fits with your system administrator's guidelines.");

    private final static String GENSCRIPT_FOLLOWUP = StringUtils.wrapHTML(
            "<html>The script has been saved.  You should check that the file is in an appropriate "
                    + "location in your $PATH, and that its permissions will permit you to "
                    + "execute it.  A simple test is to try") + "<br>"
                    + "<font size=+1><tt>%s --version</tt></font><br><br>"
                    + "at your shell prompt.";

    /**
     * Probe job built by init. It is null when no hint was given, after prepRealWork discards it,
     * and after openLocationSpecial has waited on it once.
     */
    private Job<Void> bg_task;

    /**
     * Helper command found by the probe. It stays null when the hint matched no executable, and
     * then openLocationSpecial returns false.
     */
    private Command open_command;

    public LinuxDesktopProvider() {
        super();
        open_command = null;
        bg_task = null;
    }

    @Override
    protected void init(final String[] args) throws DesktopException {
        super.init(args);

        // args[1] carries the desktop hint, such as "xfce" or "xdg"; a null hint leaves bg_task
        // null, so no probe ever runs.
        final String osSpecial = args[1];
        if (osSpecial == null) {
            return;
        }

        // The job is only prepared here; it runs when prepRealWork calls go(), which keeps the
        // filesystem checks out of init.
        bg_task = Job.prepare("open checks", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String exePath = null;
                String flag = null;
                String extra = null;

                // exo and xfce share one helper that needs "--launch FileManager" before the
                // location; the other helpers take the location directly.
                switch (osSpecial) {
                case "exo":
                case "xfce":
                    exePath = "/usr/bin/exo-open";
                    flag = "--launch";
                    extra = "FileManager";
                    break;

                case "gnome":
                    exePath = "/usr/bin/gnome-open";
                    break;

                case "gvfs":
                    exePath = "/usr/bin/gvfs-open";
                    break;

                case "xdg":
                    exePath = "/usr/bin/xdg-open";
                    break;
                }

                try {
                    Path probePath = Paths.get(exePath);
                    // Only an executable file at that path yields a command; otherwise
                    // open_command is left null without any log entry.
                    if (Files.isExecutable(probePath)) {
                        Command cmd = new Command("Linux file open", exePath);
                        // The list from args() is changed in place, here and in
                        // openLocationSpecial, so these flags stay in front of every location
                        // added later.
                        List<String> args = cmd.args();
                        if (flag != null) {
                            args.add(flag);
                        }
                        if (extra != null) {
                            args.add(extra);
                        }

                        open_command = cmd;
                        DesktopProvider.LOGGER.info("Special open command:  {}", open_command);
                    }
                } catch (InvalidPathException ex) {
                    DesktopProvider.LOGGER.error(String.format(
                            "Tried to use '%s' but encountered error.", exePath), ex);
                }

                return null;
            }
        }, null);
    }

    @Override
    public String osFamily() {
        return "linux";
    }

    @Override
    public String osLabel() {
        return "Linux";
    }

    @Override
    public void prepRealWork(final boolean needSpecial) {
        // Dropping the job when the special opener is not needed means openLocationSpecial never
        // waits on it, and open_command stays null.
        if (needSpecial && bg_task != null) {
            bg_task.go();
        } else {
            bg_task = null;
        }

        return;
    }

    @Override
    public List<String> getPlatformCLIOpts() {
        // Option name with its argument marker, followed by its help text.
        return Arrays.asList(new String[] { "genscript:FILE",
                "Generates a wrapper script and writes it to FILE." });
    }

    @Override
    public boolean isKnownPlatformOpt(String pfOpt) {
        return pfOpt.equals("genscript");
    }

    @Override
    public void handlePlatformOpt(String pfOpt, String arg) throws DesktopException {
        // Only genscript is handled here; other options go to the parent. A missing argument, or
        // one Paths cannot parse, becomes a DesktopException before any file is touched. The
        // boolean from doGenScript is not checked on this route.
        switch (pfOpt) {
        case "genscript":
            if (arg == null) {
                throw new DesktopException("Missing filename path");
            }

            Path path = null;
            try {
                path = Paths.get(arg);
            } catch (InvalidPathException ex) {
                throw new DesktopException("Cannot convert '%s' to a valid path", arg);
            }

            doGenScript(path);
            break;

        default:
            super.handlePlatformOpt(pfOpt, arg);
        }
    }

    @Override
    public String getIconExtension() {
        return "png";
    }

    @Override
    public void populatePlatformMenu(final JFrame parentFrame, final JMenu menu,
            final ActionManager manager) {
        Action linuxWrapper = new AbstractAction("Generate Wrapper Script") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null result means the user cancelled one of the two dialogs, so nothing is
                // written.
                Path dest = confirm_genscript(parentFrame);
                if (dest == null) {
                    return;
                }

                if (doGenScript(dest)) {
                    JLabel label = new JLabel(
                            String.format(GENSCRIPT_FOLLOWUP, dest.getFileName().toString()));
                    JOptionPane.showMessageDialog(parentFrame, label, "Success",
                            JOptionPane.INFORMATION_MESSAGE);
                }

                return;
            }
        };

        menu.add(manager.register("linuxWrapper", linuxWrapper, KeyEvent.VK_G, null));
    }

    private Path confirm_genscript(final JFrame parent) {
        int status = JOptionPane.showConfirmDialog(parent, GENSCRIPT_CONFIRM,
                "Generate Wrapper Script", JOptionPane.OK_CANCEL_OPTION);
        if (status != JOptionPane.OK_OPTION) {
            return null;
        }

        final JFileChooser fileSelect = new SafeFileChooser();

        // Suggest a sensible default name in whichever directory is shown.
        fileSelect.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY,
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent pce) {
                        // Each directory change replaces the selection with "ew" in the new
                        // directory; for example, moving to /usr/local/bin selects
                        // /usr/local/bin/ew, discarding any name typed earlier.
                        File newPath = fileSelect.getCurrentDirectory();
                        fileSelect.setSelectedFile(
                                new File(newPath.getAbsolutePath() + File.separator + "ew"));
                        return;
                    }
                });

        fileSelect.setSelectedFile(new File("ew"));

        int choice = fileSelect.showSaveDialog(parent);
        if (choice != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        return fileSelect.getSelectedFile().toPath();
    }

    // If env var 'name' exists, load appendix with corresponding
    // shell command to set the same env var for the called process.
    private void appendEnvAssignment(StringBuilder appendix, String name) {
        // An unset variable adds nothing. A set value is single-quoted so the shell expands
        // nothing inside it.
        String envValue = System.getenv(name);

        if (envValue != null) {
            // Close, escape and reopen the single quotes around any embedded quote.
            String quoted = envValue.replace("'", "'\\''");
            // For example, X set to a'b appends " X='a'\''b'"; the leading space separates it from
            // the previous assignment.
            appendix.append(' ').append(name).append("='").append(quoted).append("'");
        }
    }

    private boolean doGenScript(Path dest) {
        // The template is filled with the JAR file name, so the method stops before loading the
        // template when no JAR path is known.
        if (Constants.JAR_FILE_PATH == null) {
            InformInquire.informErrorText("JAR error",
                    "Cannot generate a script without a JAR file.");
            return false;
        }

        String template = null;
        try {
            // The template is a format string. Its placeholders get, in order: the current
            // Calendar, the user name, the Java program, the JAR name, the remaining JRE
            // components and the environment assignments.
            template = SysUtils.loadTextResource("wrap_tmpl.sh");
        } catch (IOException x) {
            InformInquire.informErrorText("JAR read error",
                    "Failed to get the template script file out of the JAR file:  %s", Log.d(x));
            EncryptionWizard.logFailure("Failed to load wrap_tmpl from JAR file", x);
            return false;
        }

        List<String> jreComponents = SysUtils.getRunningJREComponents();
        // The first JRE component is taken as the Java program; the rest are joined with single
        // spaces into one format argument.
        String javaProg = jreComponents.remove(0);

        // Environment settings carried over into the script.
        StringBuilder appendix = new StringBuilder(80);

        // Only these two variables are carried into the script; when both are unset, the appendix
        // is empty.
        appendEnvAssignment(appendix, "AFRL_EW_DATA");
        appendEnvAssignment(appendix, "AFRL_EW_DEBUG");

        String tmplOutput = String.format(template, Calendar.getInstance(),
                System.getProperty("user.name"), javaProg, Constants.JAR_FILE_NAME,
                StringUtils.join(jreComponents, " "), appendix.toString());

        byte[] data = tmplOutput.getBytes();
        // With no open options, Files.newOutputStream creates the file or truncates an existing
        // one. A write error returns false after the dialog.
        try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(dest))) {
            os.write(data);
        } catch (IOException ex) {
            LOGGER.warn("write/close error saving script", ex);
            InformInquire.informErrorText("File Error",
                    "There was an error saving the generated script.  "
                            + "Check the log for more details.");
            return false;
        }

        try {
            // Execute is added for owner, group and others, and the other existing bits are kept.
            // A permission error is shown, but the method still returns true because the script
            // was written. File systems without POSIX attributes throw
            // UnsupportedOperationException, which is ignored, leaving the permissions as created.
            PosixFileAttributes fileattrs = Files.readAttributes(dest, PosixFileAttributes.class);
            Set<PosixFilePermission> perms = fileattrs.permissions();
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(dest, perms);
        } catch (IOException ex) {
            LOGGER.warn("failure getting/setting script permissions", ex);
            InformInquire.informErrorText("File Error", "There was an error saving the "
                    + "generated script.  Check the log for more details.");
        } catch (UnsupportedOperationException ex) {
            ;
        }

        return true;
    }

    @Override
    public Path determineDesktopPath() {
        String optionalData = null;

        List<String> lines = new ArrayList<String>();

        Command cmd = new Command("XDG desktop probe", "xdg-user-dir", "DESKTOP");
        // The lines are scanned only when xdg-user-dir exits with 0. The first line starting with
        // '/' is taken as the desktop path.
        if (cmd.execute(lines) == 0) {
            try {
                for (String line : lines) {
                    // An empty line makes charAt throw. The catch then ends the scan, so lines
                    // after an empty one are never checked.
                    if (line.charAt(0) == '/') {
                        optionalData = line;
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                ;
            }
        }

        Path desktop = null;
        if (optionalData != null) {
            try {
                desktop = Paths.get(optionalData);
            } catch (InvalidPathException ex) {
                LOGGER.error("Output from xdg-user-dir was '{}' but could not treat that as a path!",
                        optionalData);
                LOGGER.error("Ignoring and falling back to the defaults.");
            }
        }

        // Null means no usable path was found; the log text above says the defaults are used in
        // that case.
        return desktop;
    }

    @Override
    protected boolean openLocationSpecial(final Path location, final Path resolved,
            final Desktop desktop) throws DesktopException {
        // Waits for the probe so that open_command is settled. Clearing bg_task keeps later calls
        // from waiting again.
        if (bg_task != null) {
            bg_task.getNT();
            bg_task = null;
        }

        if (open_command == null) {
            return false;
        }

        List<String> args = open_command.args();
        String url = "file://" + resolved.toString();
        args.add(url);

        try {
            // A nonzero exit status is reported as false, just like a missing helper.
            if (open_command.execute() != 0) {
                return false;
            }
            return true;
        } finally {
            // The finally block removes the location even when execute throws, so the shared
            // argument list returns to its flags and never gathers earlier locations.
            args.remove(args.size() - 1);
        }
    }
}
