/*
 * Starts the application. It applies property overrides taken from an environment variable, checks
 * the Java runtime version, and then reflectively loads the wizard class's main(String[]) and runs
 * it on its own non-daemon thread. A failure at any stage goes to dumpexit, which reports the
 * error on stderr and in a dialog, then exits with status 1. Debug tracing through D is on only
 * when AFRL_EW_DEBUG contains "launch".
 */
package mivelia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class CheckLoad {

	private static final boolean debug = _isDebug();

	private static boolean guilaf = false;

	// Cached class object for CheckLoad, used to get at our class loader.
	static Class classCheckLoad; // do not set here!

	// Cached class object for String[], used by Class.getMethod() to find main().
	static Class stringArrayClass; // do not set here

	private static final int BADEXITCODE = 1;

	public static void main(String[] argv) throws Throwable
	{
		// The value is comma-separated key:value pairs. For example, "a:1,b:2" sets a=1 and b=2,
		// and splitting with limit 2 keeps any later colons inside the value.
		String ovrp = System.getenv("AFRL_EW_OVERPROP");
		if (ovrp != null) {
			// The current system properties serve as defaults, so keys that are not overridden
			// still resolve.
			Properties overriddenprops = new Properties(System.getProperties());
			String[] vals = ovrp.split(",");
			for (int i=0; i < vals.length; i++) {
				String[] keyval = vals[i].split(":", 2);
				D("overriding property "+keyval[0]+" with "+keyval[1]);
				overriddenprops.setProperty(keyval[0], keyval[1]);
			}
			System.setProperties(overriddenprops);
		}

		if (!isValidJava()) {
			outdated();
			System.exit(BADEXITCODE);
		}

		// The Class object is cached lazily, and the wizard is loaded through the same loader that
		// loaded this launcher.
		ClassLoader loader =
			((classCheckLoad != null)
				? classCheckLoad
				: (classCheckLoad = loadClassOrFail("mivelia.CheckLoad"))
			).getClassLoader();

		final Method fmain;
		try {
			D("loadClass mivelia.wizard.EncryptionWizard");
			Class wizard = loader.loadClass("mivelia.wizard.EncryptionWizard");
			D("getMethod main()");
			fmain = wizard.getMethod("main", (stringArrayClass != null)
				? stringArrayClass
				: (stringArrayClass = loadClassOrFail("[Ljava.lang.String;"))
			);
		}
		catch (Throwable t) {
			dumpexit(t);
			return;
		}
		final String[] margv = new String[argv.length];
		System.arraycopy(argv, 0, margv, 0, argv.length);
		// The copy is wrapped in an Object[] so that invoke passes the String[] as main's single
		// argument instead of spreading it as varargs.
		final Object[] fargv = new Object[] { margv };
		try {
			Thread ewmain = new Thread("EW_Primary") {
				@Override public void run()
					{ try {
						System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
						fmain.invoke(null, fargv);
					}
					catch (InvocationTargetException ite) {
						dumpexit(ite.getCause());
						return;
					}
					catch (Throwable t) {
						dumpexit(t);
						return;
					}
				}
			};
			// A non-daemon thread keeps the JVM running after this main returns.
			ewmain.setDaemon(false);
			D(Thread.currentThread().getName()+" invoking EW_Primary");
			ewmain.start();
		}
		catch (Throwable t) {
			dumpexit(t);
			return;
		}

		// if we make it this far, we have created a non-daemon thread which
		//  will run until the EW interface closes.  we are welcome to finish
		//  up our work here and fall out of main.
		D("finished");
	}

	private static boolean isValidJava()
	{
		boolean valid = false;
		String ver = System.getProperty("java.version");
		D("currently running JRE "+ver);
		// "1.8.0_202" gives m=1, n=8, which is valid. "17.0.2" gives m=17, which is valid. "9" has
		// no second part, so n=0 and m=9 is still valid. "1.6.0" is rejected.
		String[] vers = ver.split("\\.");
		int m = Integer.parseInt(vers[0]);
		int n = (vers.length > 1) ? Integer.parseInt(vers[1]) : 0;
		if (m > 1) valid = true;
		else if (m == 1 && n >= 7) valid = true;
		else valid = false;
		return valid;
	}

	private static void gui(String msg)
	{
		// Any exception from the dialog, such as in a headless environment, is swallowed, so the
		// stderr message stays the only report.
		try {
			// The system look and feel is installed at most once per run.
			if (guilaf == false) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				guilaf = true;
			}
			JOptionPane.showMessageDialog(null, msg, "Incorrect Java Runtime", JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception er)
			{ /* no-op */ }
	}

	private static void outdated()
	{
		String msg = "This version of Encryption Wizard requires\n"+
			"Java 7 (JRE 1.7) or newer.  You seem to be\n"+
			"using " + System.getProperty("java.version") + ".";
		System.err.println(msg);
		gui(msg);
	}

	private static void dumpexit(Throwable t)
	{
		// With a null cause, the process exits with no message.
		if (t == null) System.exit(BADEXITCODE);
		if (debug) {
			System.err.println("**<starting chained stack trace>");
			// Each link of the cause chain is printed. Because printStackTrace also prints its own
			// causes, deeper causes appear more than once.
			for (Throwable c = t; c != null; c = c.getCause()) {
				c.printStackTrace();
				System.err.println("**<caused by>");
			}
			System.err.println("**<end of chain>");
		}
		String msg =
			"**\n"+
			"** A truly unexpected error was encountered during EW startup.\n"+
			"** This really, really shouldn't happen.  Please report this\n"+
			"** as a bug to support@vendor.example with the following:\n"+
			"**\n"+
			"** "+t.getClass().getName()+"::"+t.getMessage()+"\n"+
			"**\n"+
			"** Please include as much information as possible about your\n"+
			"** computer and how you launched Encryption Wizard.\n"+
			"**\n";
		System.err.println(msg);
		gui(msg);
		System.exit(BADEXITCODE);
	}

	private static void D(String msg) {
		if (!debug) return;
		System.err.print("**launch>> ");
		System.err.println(msg);
	}

	private static boolean _isDebug() {
		String v = System.getenv("AFRL_EW_DEBUG");
		return (v != null && v.contains("launch"));
	}

	static Class loadClassOrFail(String name) throws Throwable {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe) {
			// The checked ClassNotFoundException becomes an Error, with the original exception
			// kept as its cause.
			throw new NoClassDefFoundError().initCause(cnfe);
		}
	}

}
