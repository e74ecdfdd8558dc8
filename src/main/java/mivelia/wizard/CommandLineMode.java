package mivelia.wizard;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.EWFile;
import mivelia.io.SecureEraser;
import mivelia.io.WzdCallbackHandler;
import mivelia.io.WzdException;
import mivelia.io.WzdMeta;
import mivelia.io.WzdTransformer;
import mivelia.io.console.ConsoleException;
import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.Job;
import mivelia.util.KeyStoreUtils;
import mivelia.util.MessageDigesters;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;
import mivelia.util.PreferenceManager;
import mivelia.util.StringUtils;
import mivelia.wizard.ii.InformInquire;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
Controller object for command-line operation.
Specifically:  hooking into the GUI objects and system for a command line appearance.
**/
public class CommandLineMode {

	/**
	 * Parsed flags, stored by doStart so the helpers and exithard can test flags without receiving
	 * them as a parameter.
	 */
	private static CommandLine.Results cliFlags = null;
	
	/**
	 * Shared empty array used as the "no passphrases" value and as the toArray type token, so
	 * g_passphrases is never null and its length can be tested directly.
	 */
	private static Pass[] NO_PASSES = new Pass[0];

	/**
	 * Cleared when --quiet is seen; it gates the password prompts, the progress listeners and
	 * several messages.
	 */
	private static boolean talking_p = true;
	/**
	 * Stays non-null after doStart: in quiet mode it is a device over null streams, so printing
	 * through it needs no extra check.
	 */
	private static TextDevice io; // set during doStart().

	/* And now we have the global variables.  Ick.  Mmkay. */
	private static Hut8 g_crypto = null;
	/**
	 * Replaced by buildPassphraseList in doStart, or reset to NO_PASSES when an X.509 private key
	 * overrides --pass.
	 */
	private static Pass[] g_passphrases = NO_PASSES;
	/**
	 * Recipient public keys for ciphering modes: the keys from --x509 certificates plus any keys
	 * EscrowKeyManager adds.
	 */
	private static PublicKey[] g_publickeys = null;
	/**
	 * Private key paired with its certificate's public key, used by decrypt and expand; null when
	 * no --x509 is given or the key could not be loaded.
	 */
	private static KeyPair g_privatekey = null;
	/**
	 * AES key size in bits, from --keysize or the "aes" preference; doStart drops it to 128 when
	 * the runtime refuses larger keys and the user accepts.
	 */
	private static int g_keylength = 0;
	/**
	 * Metadata embedded into new output when ciphering, parsed from a brace expression or read
	 * from a file.
	 */
	private static WzdMeta g_metadata_in = null;
	/**
	 * Path where metadata from deciphered input is written; it may not exist yet, but if it exists
	 * it must be writable.
	 */
	private static Path g_metadata_out = null;
	/**
	 * ALWAYS when -o is seen, NEVER otherwise; the callback handler returns this value for every
	 * overwrite question.
	 */
	private static Constants.UserChoice g_overwrite = null;
	private static WzdTransformer.DeleteInputOption g_deleteinput = null;
	private static String g_destination = null;
	private static PassGenSettings g_passgen_set = null;
	private static PasswordGenerator g_randper_passgen = null;
	/**
	 * Output file for --randper passwords; doStart recreates it empty before any transform starts.
	 */
	private static File g_randper_output = null;
	/**
	 * Highest multiple of ten percent already shown as a progress dot for the current file; reset
	 * when a new file starts.
	 */
	private static int g_lastPercentPrinted = 0;
	/**
	 * Incremented by the file_failed and file_skipped listeners and never reset, so postmortem
	 * sees totals across every transformer run in this process.
	 */
	private static int g_skippedCount, g_failedCount = 0;


	/** Top-level handler for the cmdline interface, serving as a try-catch. **/
	public static void startCLI(CommandLine.Results cliflags,
			Job<List<EWFile>> EWFiles, Hut8 hut) {

		// A false return from doStart means the action failed or was refused, and it maps to the
		// HARDFAIL exit code.
		try {
			if (!doStart(cliflags, EWFiles.getNT(), hut))
				EncryptionWizard.ewexit(EncryptionWizard.EXIT.HARDFAIL);

		} catch (ConsoleException exc) {
			exithard(exc);

		} catch (CLIException exc) {
			// A CLIException built without a message marks a refusal by the user, such as
			// dismissing the certificate choice in accessPrivateKeyAux, and maps to the CANCEL
			// exit code.
			if (exc.getMessage() == null) // No information, so the user just said no.
				EncryptionWizard.ewexit(EncryptionWizard.EXIT.CANCEL);

			exithard(exc);
		}
	}


	/** Program failure:  Output a user message and retire the application. **/
	private static void exithard (Exception exc) {

		// The message alone goes to the user; the full exception is logged only when --log is
		// given.
		InformInquire.informErrorText("Unrecoverable error", exc.getMessage());
		if (cliFlags.seen("log")) EncryptionWizard.logFailure("Unrecoverable error", exc);

		EncryptionWizard.ewexit(EncryptionWizard.EXIT.HARDFAIL);
	}


	/** CLIController wrapper.  Does the guts. **/
	private static boolean doStart(CommandLine.Results cliFlags,
			List<EWFile> inputFiles, Hut8 hut) {

		// Must be assigned before any helper runs, because the helpers read the static field and
		// not the parameter.
		CommandLineMode.cliFlags = cliFlags; // for easy group access.
		g_crypto = hut;

		// Awkward code is awkward:  might want to break up
		// and also centralize real ==contros== of activity.
		// Remember that command processing is serial, so
		// it's important to front the lengthy operations
		// before the review and confirmations required for
		// those lengthy ones.
		if (CommandLineMode.cliFlags.seen("quiet")) talking_p = false;

		// When quiet, route all messages to null streams.
		if (talking_p) {
			// Quiet mode swaps in a device over FileUtils' null source and sink, so the later
			// io.printf calls print nothing without needing a talking_p test.
			io = TextDevices.defaultTextDevice();
		} else {
			io = TextDevices.streamDevice (
					FileUtils.nullsource(), 
					FileUtils.nullsink() );
		}

		// If anything fails past this, it's probably unrecoverable, hence the
		// exception system usage rather than having to check return value.

		/* It's a "genpass"... */
		g_passgen_set = getPassGenSettings(
			CommandLineMode.cliFlags.argFor("genpass-param"),
			CommandLineMode.cliFlags.seen("genpass-safe"),
			CommandLineMode.cliFlags.argFor("genpass-safe")
		);
		// Password settings are parsed above, before this check, so a bad --genpass-param or
		// --genpass-safe value throws even when files are given; with no input files, only the
		// genpass flags are valid and anything else exits with CMDLINE_PARSE.
		if (inputFiles.size() < 1) {
			if (CommandLineMode.cliFlags.seen("genpass")
			  || CommandLineMode.cliFlags.seen("genpass-safe")) {
				// One password is the default when --genpass has no argument, for example
				// --genpass-safe alone; "--genpass 3" prints three.
				int n_passwords = 1;
				try {
					String argarg = CommandLineMode.cliFlags.argFor("genpass");
					if (argarg != null) { // null is a valid case.
						n_passwords = Integer.parseInt(argarg);
						// Throwing NumberFormatException by hand sends zero and negative counts,
						// such as "-2", through the same user message as non-numeric text.
						if (n_passwords < 1) throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					throw new CLIException("Argument to --genpass must be a positive integer.");
				}
				return doGenPass(n_passwords, g_passgen_set, g_crypto);
			}
			InformInquire.informErrorText("Argument error", "No input files given!");
			EncryptionWizard.ewexit(EncryptionWizard.EXIT.CMDLINE_PARSE);
		}

		/* It's a "hash"... */
		if (CommandLineMode.cliFlags.seen("hash")) {
			// Output detail follows the number of --verbose flags: none gives "name: hex"; one
			// gives "name [algorithm]: aa:bb:..."; two sets b_showPaths and falls through to the
			// same format with full paths; three or more fall back to the default format.
			boolean b_showPaths = false;
			// Format positions: 1 is the file name or path, 2 the plain hex digest, 3 the
			// colon-separated hex digest, 4 the algorithm name.
			String format; /* detail levels. */
			switch (CommandLineMode.cliFlags.times_seen("verbose")) {
			case 2:
				b_showPaths = true;
			case 1:
				format = "%1$s [%4$s]: %3$s\n";
				break;
			default:
				format = "%1$s: %2$s\n";
			}
			// Hashing ends the run here, before any transform setup, passphrase prompt or key
			// loading.
			return doFileHashes(CommandLineMode.cliFlags.argsFor("hash"), inputFiles, io.writer(), format, b_showPaths);
		}

		/* It's a secure-delete-existing... */
		if (CommandLineMode.cliFlags.seen("secure-delete")
		 && CommandLineMode.cliFlags.argFor("secure-delete").equals("excl")) {
			// --secure-delete=excl erases the inputs with no transform; g_crypto supplies both the
			// random source and the digest source.
			return doSecDelete(inputFiles, io.writer(), g_crypto, g_crypto, talking_p);
		}

		/* It's one of the transformation acts... */
		WzdTransformer.Mode op;
		// When several action flags are given, the first match in this order wins: archive,
		// decrypt, encrypt, expand.
		if (CommandLineMode.cliFlags.seen("archive")) {
			op = WzdTransformer.Mode.ARCHIVE;
		} else if (CommandLineMode.cliFlags.seen("decrypt")) {
			op = WzdTransformer.Mode.DECRYPT;
		} else if (CommandLineMode.cliFlags.seen("encrypt")) {
			op = WzdTransformer.Mode.ENCRYPT;
		} else if (CommandLineMode.cliFlags.seen("expand")) {
			op = WzdTransformer.Mode.EXPAND;
		} else {
			throw new CLIException("CLI.doStart() reached with no primary actions!");
		}

		// This flag separates the building side (public keys, metadata input, --randper, verified
		// prompt) from the reading side (private key, metadata output).
		boolean op_ciphering = op.isCiphering();

		boolean ignorePassFlag = false;
		PublicKey[] x509pubkeys = null;
		// For ciphering, each --x509 argument is a certificate whose public key becomes a
		// recipient; otherwise one argument names a key store holding the private key, and any
		// --pass values are then dropped.
		if (CommandLineMode.cliFlags.seen("x509")) {
			if (op_ciphering) {
				x509pubkeys = accessPublicKeys(CommandLineMode.cliFlags.argsFor("x509"));
			} else {
				g_privatekey = accessPrivateKey(CommandLineMode.cliFlags.argFor("x509"));
				if (CommandLineMode.cliFlags.seen("pass")) {
					ignorePassFlag = true;
					g_passphrases = NO_PASSES; // certificate only.
					if (talking_p)
						io.printf("Warning:  ignoring passphrases in favor of X.509 certificate\n");
				}
			}
		}
		// Called even without --x509, with null, so escrow keys can still be added to the
		// recipient set.
		if (op_ciphering) g_publickeys = gatherPublicKeys(x509pubkeys);

		/* Retrieve the user's choice for crypto strength... */
		g_keylength = (CommandLineMode.cliFlags.seen("keysize"))
		            ? Integer.parseInt(CommandLineMode.cliFlags.argFor("keysize"))
					: PreferenceManager.getPreferences().getAsInteger("aes");

		// A 128-bit request skips both the policy check and setCurrentKeySize.
		if (g_keylength != 128) {
			if (!Hut8.unlimitedKeys()) {
				final int q = InformInquire.inquire(
							null,
							"Choose crypto strength",
							6,
							String.format("The jurisdiction policy files for your current Java Runtime " +
							  "Environment do not legally permit AES keys of the requested strength (%d-bit).", g_keylength) +
							  "##You may continue with a smaller key if you wish.",
							8, "Use 128-bit keys",
							6, "Exit" );

				// inquire returns the code of the chosen button, 8 for "Use 128-bit keys" and 6
				// for "Exit"; any code under 7, so Exit as well, abandons the run.
				if (q < 7) return false;
				g_keylength = 128;
			}
			// Reached with the requested size when the policy allows it, or with 128 after the
			// user accepts the downgrade.
			g_crypto.keyUtils().setCurrentKeySize(g_keylength);
		}

		/* The Fail Scenario sub-menu choices... */
		g_overwrite = (CommandLineMode.cliFlags.seen('o')) ? Constants.UserChoice.ALWAYS : Constants.UserChoice.NEVER;
		g_destination = (CommandLineMode.cliFlags.seen("output")) ? CommandLineMode.cliFlags.argFor("output") : null;
		// Delete-input choice is read once here and reused by every transform helper.
		g_deleteinput = getDeleteInputDecision();

		/* Metadata. */
		if (CommandLineMode.cliFlags.seen("meta")) {
			String meta_arg = CommandLineMode.cliFlags.argFor("meta");
			// A leading '{' marks an inline metadata expression instead of a path; an expression
			// is only accepted when building new output.
			if (meta_arg.charAt(0) == '{') { // shorthand or ill-formed file-pathnames.
				if (!op_ciphering) {
					throw new CLIException("Brace-expression metadata is only used for constructing new metadata (encrypting or archiving).");
				}
				try {
					g_metadata_in = WzdMeta.newFromExpression(meta_arg);
				} catch (Exception e) {
					throw new CLIException("Failed to parse metadata expression, "
					  + e.getClass().getName() + ':' + e.getMessage(), e);
				}
			} else {
				final Path p = Paths.get(meta_arg);
				// The same --meta path is an input to read when ciphering and an output to write
				// when deciphering; a missing output file is allowed.
				if (op_ciphering) {
					if (!Files.isReadable(p)) {
						if (talking_p)
							io.printf("Metadata requested from '%s' but that file cannot be opened for reading!\n", meta_arg);
						return false;
					}
					g_metadata_in = WzdMeta.newFromFile(p);
				} else {
					if (Files.exists(p) && (!Files.isWritable(p))) {
						io.printf("Metadata output '%s' is not a writable file!\n", meta_arg);
						return false;
					}
					g_metadata_out = p;
				}
			}
		}

		/* --randper:  Pass in or out.  Handle it now for a clean cancel if it's broken. */
		if (op_ciphering && CommandLineMode.cliFlags.seen("randper")) {
			String s_randper_out = CommandLineMode.cliFlags.argFor("randper");
			boolean randper_success;
			g_randper_output = new File(s_randper_out);
			if (g_randper_output.exists()) {
				if (g_overwrite.negative()) {
					io.printf("Password output file '%s' exists but -o not given.\n", s_randper_out);
					return false;
				} else if (!g_randper_output.canWrite() || !g_randper_output.isFile()) {
					io.printf("Password output '%s' is not a writeable file!\n", s_randper_out);
					return false;
				} else if (!g_randper_output.delete()) {
					io.printf("Failed to replace password output file '%s'!\n", s_randper_out);
					return false;
				}
			}
			try {
				// createNewFile returns false if the file already exists, for example if it was
				// recreated after the delete above.
				randper_success = g_randper_output.createNewFile();
			} catch (IOException e) {
				/* Could have been another thread, too.  Would indicate problems with the storage. */
				randper_success = false;
				io.printf("%s\n", Log.d(e));
			}
			if (!randper_success) {
				io.printf("Failed to create new password output file '%s'!\n", s_randper_out);
				return false;
			}
			try {
				g_randper_passgen = new PasswordGenerator(g_passgen_set, g_crypto);
			} catch (WzdException e) {
				throw new CLIException("Random number generator failure!", e);
			}
		}

		/* Get any passphrase we might need... */
		char[] passph_readpass = null;
		// The prompt appears only when no other secret source is given (--pass, --x509 or
		// --randper), and never in quiet mode.
		if (talking_p
		  && !CommandLineMode.cliFlags.seen("pass") 
		  && !CommandLineMode.cliFlags.seen("x509")
		  && !CommandLineMode.cliFlags.seen("randper")) {
			if (op_ciphering) {
				// Encrypting loops until two entries match; an empty or null first entry aborts
				// the run instead of prompting again.
				while (true) {
					passph_readpass = io.readPassword("Enter password: ");
					if ((passph_readpass == null) || (passph_readpass.length == 0)) {
						InformInquire.informErrorText("Password error", "Empty passphrases aren't allowed.");
						return false;
					}
					final char[] verifPassph = io.readPassword("Verify password: ");
					if (!Arrays.equals(passph_readpass, verifPassph)) {
						io.printf("Passwords do not match!\n");
					} else {
						if (verifPassph != null) Pass.zap(verifPassph);
						break;
					}
				}
			} else { // decrypting/expanding.
				// Reading modes ask once, with no verification entry.
				passph_readpass = io.readPassword("Enter password: ");
			}
		}
		// The typed passphrase goes after any --pass values; the char array is zapped once the
		// Pass objects are built.
		if (!ignorePassFlag) g_passphrases =
			buildPassphraseList(CommandLineMode.cliFlags.argsFor("pass"), passph_readpass);
		Pass.zap(passph_readpass);

		/* Remove any non-files for the selected ops. */
		for (ListIterator<EWFile> itr = inputFiles.listIterator() ; itr.hasNext() ;) {
			EWFile ef = itr.next();
			switch (op) {
			case DECRYPT:
			case ENCRYPT:
			case EXPAND:
				if (!ef.isFile()) itr.remove();
				break;
			case ARCHIVE: break; // archives keep every entry.
			}
		}

		boolean b_success = false;
		switch (op) {
		case ARCHIVE:
			final String s_arch_out = CommandLineMode.cliFlags.argFor("archive");
			// The --archive argument names the output and overrides --output; ".wza" is appended
			// if missing, so "backup" becomes "backup.wza" and "b.wza" stays as it is.
			if (s_arch_out != null) { // set destination if name seen.
				if (s_arch_out.endsWith(".wza")) g_destination = s_arch_out;
				else g_destination = s_arch_out + ".wza";
			}
			b_success = doArchive(inputFiles);
			break;
		case DECRYPT:
			b_success = doDecrypt(inputFiles); break;
		case ENCRYPT:
			b_success = doEncrypt(inputFiles); break;
		case EXPAND:
			final String s_expan_out = CommandLineMode.cliFlags.argFor("expand");
			// An --expand argument overrides --output as the expansion destination.
			if (s_expan_out != null) g_destination = s_expan_out;
			b_success = doExpand(inputFiles); break;
		}

		return b_success;
	}


	/**
	 * Builds the Pass list from each non-empty --pass value in order, then the typed passphrase;
	 * empty entries are reported and skipped, and with nothing left the result is an empty array
	 * rather than null.
	 */
	private static Pass[] buildPassphraseList(List<String> args, char[] readpass) {
		// This is where the strong notion of immutable
		// textual passphrases begins to fall apart.  Such is the price of
		// usability, I suppose...

		final String empty_err = "Empty passphrases not allowed; "
				+ "SKIPPING the empty one and continuing.";
		final ArrayList<Pass> passlist = new ArrayList<Pass>();

		if (args != null) for (String rpe_arg : args) {
			if (rpe_arg.isEmpty()) InformInquire.informErrorText("Passphrase", empty_err);
			else {
				passlist.add(Pass.mkpass(rpe_arg));
			}
		}

		if (readpass != null) {
			if (readpass.length == 0) InformInquire.informErrorText("Passphrase", empty_err);
			else passlist.add(Pass.mkpass(readpass));
		}

		return passlist.toArray(NO_PASSES);
	}


	/**
	Action shortcut.  See --secure-delete=excl.
	**/
	static boolean doSecDelete(Collection<EWFile> files, final PrintWriter pw,
			SecureRandomSource srndsrc, MessageDigestSource mdsrc, boolean b_verbose)
	{
		// Cryptography wrappers.
		SecureRandom srnd;
		// Both providers are checked before any file is touched, so a missing provider fails the
		// whole call with nothing erased.
		try {
			srnd = srndsrc.getSecureRandom();
		} catch (GeneralSecurityException gse) {
			pw.format("No pseudorandom number generator available:  %s", gse.getMessage());
			return false;
		}
		// A null digest means the source could not provide SHA-1.
		MessageDigest sha1dg = mdsrc.getMessageDigest(MessageDigesters.Algorithm.SHA1);
		if (sha1dg == null) {
			pw.format("No hashing digest available (see log).");
			return false;
		}

		final SecureEraser eraser = new SecureEraser(srnd, sha1dg, null);
		if (b_verbose) {
			// Progress arrives as a fraction and is printed as a percentage with one decimal, so
			// 0.425 prints " 42.5%...".
			eraser.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
				@Override public void propertyChange(PropertyChangeEvent pce) {
					final double pc = 100. * ((Double) pce.getNewValue()).doubleValue();
					pw.format(" %.1f%%...", pc);
				}
			});
		}

		boolean all_ok = true;
		for (EWFile ewfile : files) {
			final Path p_file = ewfile.getFullPath();
			boolean pass = true;

			if (b_verbose) pw.print(p_file.toString() + "...");
			try {
				// A false return and an IOException both mark this file as failed, and the loop
				// goes on to the next file.
				pass = eraser.secureErase(p_file);
			} catch (IOException e) {
				pass = false;
				// Error detail depends on the --verbose flag, separately from b_verbose, which
				// doStart passes as talking_p.
				if (cliFlags.seen("verbose"))
					pw.format("(error: %s)", e.getMessage());
			}
			if (b_verbose) {
				pw.println(pass ? " done" : " failed and skipped");
				pw.flush(); // output can stray a space.
			}

			// One failure makes the overall result false, but every file is still attempted.
			all_ok = all_ok && pass;
		}

		return all_ok;
	}


	/**
	Action shortcut.  See --hash args.
	**/
	private static boolean doFileHashes(
		// Source of algorithms.  Case-sensitive enum names.
		final List<String> enumVals,
		// The files.  Doesn't bother to check --decrypt.
		final Collection<EWFile> files,
		// Report-writing destination, with single-line format.
		final PrintWriter writer, final String outFmt,
		// Paths or just filenames for output.
		final boolean b_showPaths)
	{
		// Algorithm names must match the enum constants exactly, because valueOf is used; one
		// unknown name stops the run before any file is hashed.
		final List<MessageDigesters.Algorithm> hashers = new ArrayList<MessageDigesters.Algorithm>(enumVals.size());
		for (String str : enumVals) {
			MessageDigesters.Algorithm a = null;
			try {
				a = MessageDigesters.Algorithm.valueOf(str);
			} catch (IllegalArgumentException e) {
				e.printStackTrace(); /* otherwise this would be silent. */
				return false;
			}
			hashers.add(a);
		}
		// Reached when --hash supplied an empty list.
		if (hashers.isEmpty()) { // sanity check.
			writer.printf("No checksum algorithms were loaded, nothing to do!\n");
			return false;
		}

		boolean all_read = true;
		// Directories and other non-files are skipped without affecting the result.
		for (EWFile wzfileitem : files) {
			if (!wzfileitem.isFile()) // avoid directories.
				continue;

			final File targt = wzfileitem.getFile();
			List<byte[]> digs = null;
			try {
				// One read of the file feeds every chosen algorithm; the returned list is in the
				// same order as hashers.
				digs = MessageDigesters.hashmulti(hashers, targt);

			} catch (IOException e) { // read failure for this item.
				writer.printf("File '%s' could not be read for a checksum, skipping:  %s\n",
					wzfileitem.getStoredName(), Log.d(e));
				all_read = false;
				continue;

			} catch (InterruptedException e) {
				writer.printf("Interrupted\n");
				return false;
			}

			final String filenom =
					b_showPaths
				  ? wzfileitem.getFullPath().toString()
				  : wzfileitem.getStoredName();
			// Index q links each digest to its algorithm in hashers, so the algorithm label
			// printed beside a digest stays correct even when a null entry is skipped.
			for (int q = 0 ; q < digs.size() ; ++q) {
				final byte[] dig = digs.get(q);
				if (dig == null) continue; /* Failure of that digest algorithm.  Log and move on. */
				// Both hex forms are built for every digest, because the chosen format may use
				// either one.
				final String opHexColon = StringUtils.toHexString(dig, ':');
				final String opHexX = StringUtils.toHexString(dig, null);
				writer.printf(outFmt, filenom, opHexX, opHexColon, hashers.get(q).algorithm);
			}
		}

		return all_read;
	}


	/**
	Routine for converting our input X.509 file names to
	PublicKeys, namely in the CLI.
	**/
	private static PublicKey[] accessPublicKeys(List<String> stradds) {
		// Keys come back in the same order as the file names; any failure throws CLIException,
		// which ends the whole run.
		final PublicKey[] pubkeys = new PublicKey[stradds.size()];

		for (int q = 0 ; q < pubkeys.length ; ++q)
			pubkeys[q] = accessPublicKey(stradds.get(q));

		return pubkeys;
	}


	/** Routine for converting an X.509 file name into a PublicKey.
	**/
	private static PublicKey accessPublicKey(String filename) {
		// Checking readability first gives a clear message for a missing or unreadable file before
		// any parsing.
		final File openX509 = new File(filename);
		if (!openX509.canRead()) {
			throw new CLIException("Cannot open public key X.509 file '%s' for reading",
					filename);
		}
		try (FileInputStream in = new FileInputStream(openX509)) {
			// Only the first certificate in the file is read, and it is cast to X509Certificate.
			final Certificate inner = CertificateFactory.getInstance("X.509").generateCertificate(in);
			final X509Certificate x509 = (X509Certificate) inner;
			final PublicKey pubkey = x509.getPublicKey();
			io.printf("Loaded certificate from %s\n", openX509);

			return pubkey;
		} catch (CertificateException kse) {
			throw new CLIException("Error while reading X.509 file", kse);
		} catch (FileNotFoundException fnf) {
			// canRead() passes for a directory, which the constructor still refuses.
			throw new CLIException("Cannot open public key X.509 file '%s' for reading",
					filename);
		} catch (IOException e) {
			throw new CLIException("Error while reading X.509 file", e);
		}
	}


	/** Convert an X.509 filename into a PrivateKey for unlocking, together with
	a certificate if possible.
	**/
	private static KeyPair accessPrivateKey(String filename) {
		// The PIN comes from --pin if given, otherwise from a prompt; a null result from the
		// prompt is an error.
		final File openPKCS12 = new File(filename);
		if (!openPKCS12.canRead())
			throw new CLIException("Cannot open private key X.509 file '%s' for reading", filename);

		char[] pkstore_pin;
		if (cliFlags.seen("pin"))
			pkstore_pin = cliFlags.argFor("pin").toCharArray();
		else pkstore_pin = io.readPassword("Enter PIN/password for private key: ");
		if (pkstore_pin == null)
			throw new CLIException("Empty private key PIN read");

		// The finally block zaps the PIN array whether the helper returns a key, returns null or
		// throws.
		try {
			return accessPrivateKeyAux(filename, openPKCS12, pkstore_pin);

		} finally { 
			Pass.zap(pkstore_pin); // DO zap on any condition.
		}
	}


	/**
	 * Opens the key store with the PIN, picks one alias (asking when there are several), and
	 * returns that alias's private key paired with its certificate's public key, or null when the
	 * entry is not a private key or the key cannot be recovered.
	 */
	private static KeyPair accessPrivateKeyAux(String filename, File openPKCS12, char[] pkstore_pin) {
		// Have the pin, try and load the file.
		final KeyStore pkstore;
		final List<String> aliases;
		try {
			pkstore = KeyStoreUtils.openKeyStore(openPKCS12, pkstore_pin);
			aliases = KeyStoreUtils.getAliases(pkstore);
		} catch (IOException | GeneralSecurityException kse) {
			throw new CLIException("Failed to open keystore", kse);
		}

		PrivateKey privkey = null;
		String one_alias = null;
		// Zero aliases is an error; for more than one, the user chooses.
		if (aliases.size() < 1)
			throw new CLIException("The private key X.509 file '%s' contains zero identities?!", filename);
		else if (aliases.size() > 1) {
			if (privkey == null) {
				// TODO MEDIUM Revise to allow for text-based choice.
				final int which = InformInquire.inquire(
					io, null, -1,
					"Which of these certificates would you like to use?", aliases );

				// inquire returns a 1-based position, so with aliases [a, b] a result of 2 selects
				// "b"; a result under 1 throws a message-less CLIException, which startCLI treats
				// as a cancel.
				if (which >= 1) {
					one_alias = aliases.get(which-1);
				} else throw new CLIException();
			}
		} else one_alias = aliases.get(0);

		io.printf("Loading key for <<%s>>\n", one_alias);
		try {
			// The key store PIN is also used as the password of the key entry.
			final Key keyUnsafe = pkstore.getKey(one_alias, pkstore_pin);
			if (keyUnsafe == null)
				throw new CLIException("Certificate <<%s>> did not identify a key?!", one_alias);

			if (keyUnsafe instanceof PrivateKey) {
				final PublicKey usecert = pkstore.getCertificate(one_alias).getPublicKey();
				return new KeyPair(usecert, (PrivateKey) keyUnsafe);
			}

			// An entry that is not a private key gives null: with a message when talking, and
			// silently in quiet mode through the final return.
			if (talking_p) {
				io.printf("Certificate <<%s>> is not a private key!\n", one_alias);
				if (aliases.size() == 1) {
					io.printf("No private keys are in this file.\n");
				}

				return null;
			}

		} catch (UnrecoverableKeyException e) {
			// A wrong PIN gives a message and a null return instead of an exception, so doStart
			// goes on with g_privatekey null.
			io.printf("Could not fetch private key for <<%s>>!  This is typically due to incorrect PINs or passwords.\n", one_alias);

		} catch (KeyStoreException e) { /* Already secured the keystore above. */
			throw new CLIException("Keystore became uninitialized before fetching private key", e);

		} catch (NoSuchAlgorithmException e) {
			throw new CLIException("PKCS#12 algorithm failure while fetching private key", e);
		}

		return null;
	}


	/**
	Gather the escrow public keys, with care for verbosity.

	Has to do with command-line mode and the tendency to talk too much.
	And again, serious potential for descending into developer-only
	verbosity levels here, but problems arise if the user doesn't know
	about things going on with his files.  Hence it's still gotta be
	acknowledged...
	**/
	private static PublicKey[] gatherPublicKeys(PublicKey[] x509keys) {
		// EscrowKeyManager returns the full recipient set; a result longer than the supplied list
		// means escrow keys were added, for example 2 certificates plus 1 escrow key gives 3 > 2.
		final PublicKey[] finalPubKeys = EscrowKeyManager.getManager().getPublicKeys(x509keys);

		// A null input, meaning no --x509, counts as zero supplied keys.
		final int escrow_extra = (x509keys != null ? x509keys.length : 0);
		if (cliFlags.seen("verbose") && finalPubKeys.length > escrow_extra)
			io.printf("Adding escrow key(s) to encryption key set.");

		return finalPubKeys;
	}


	/** Gather the settings for random-password generation. **/
	private static PassGenSettings getPassGenSettings(String genprmArg, boolean b_safe, String s_safeNumChars) {
		// Settings come from one of three sources: the stored settings when no argument is given,
		// an inline expression when it starts with '{', and otherwise a settings file path.
		PassGenSettings passgen_set = null;
		if (genprmArg == null) {
			passgen_set = PassGenSettings.getSettings();

		} else if (genprmArg.charAt(0) == '{') { // shorthand or ill-formed file-pathnames.
			// The CLIException for a null result is itself caught by the catch below and wrapped
			// again in the "Failed to parse" message.
			try {
				passgen_set = PassGenSettings.fromExpression(genprmArg);
				if (passgen_set == null) {
					throw new CLIException("Incorrect genpass-param expression, see --help-explain.");
				}
			} catch (Exception e) {
				throw new CLIException("Failed to parse genpass expression, " + Log.d(e), e);
			}
		} else {
			final Path p;
			try {
				p = Paths.get(genprmArg);
			} catch (InvalidPathException ipe) {
				throw new CLIException(
						"Invalid filename given as genpass parameter storage, " + Log.d(ipe),
						ipe
				);
			}

			// An unreadable or missing file is reported, when talking, and then ends the run
			// through CLIException.
			if (!Files.isReadable(p)) {
				if (talking_p)
					io.printf("Generator parameters requested from '%s' but that file cannot be opened for reading!\n", genprmArg);
				throw new CLIException("Generator settings failure");
			}

			try {
				passgen_set = PassGenSettings.getSettings(p);

			} catch (Exception e) {
				throw new CLIException(
						"Failed to load genpass file, " + Log.d(e),
						e
				);
			}
		}

		assert(passgen_set != null);

		// Safe mode raises the length to at least the --genpass-safe count: settings of 12 with
		// "16" give 16, and with "8" stay at 12. It also forbids a leading special and requires at
		// least one special.
		if (b_safe) { // Restrict to an unambiguous, safe character set.
			passgen_set.setNumberOfChars(Math.max(passgen_set.getNumberOfChars(), Integer.parseInt(s_safeNumChars)));
			passgen_set.setLeadingSpecial(false);
			passgen_set.setMinimumSpecial(1);

			final Collection<Character> exclist = passgen_set.getExcludedChars();
			// Characters that are easy to confuse with each other are excluded.
			exclist.addAll(Arrays.asList(new Character[] {
					'o', 'l', 'O', 'I', '1', '0'
			}));
			// Every special is excluded first and then these eight are removed from the
			// exclusions, so exactly these eight specials stay usable, even if the loaded settings
			// had excluded them.
			exclist.addAll(Arrays.asList(PasswordGenerator.ALL_SPECIALS));
			exclist.removeAll(Arrays.asList(new Character[] {
					'%', '_', '+', ':', '~', '@', '*', '$'
			}));

			// The edited collection is written back, so the exclusions take effect on the settings
			// object that is returned.
			passgen_set.setExcludedChars(exclist);
		}

		return passgen_set;
	}


	/** Generate the requested number of passwords using the given settings. **/
	private static boolean doGenPass (int n_passwords, PassGenSettings passgen_set,
	  SecureRandomSource srs) {
		// Null settings fall back to the stored settings.
		if (passgen_set == null) passgen_set = PassGenSettings.getSettings();

		try {
			final PasswordGenerator pwg = new PasswordGenerator(passgen_set, srs);
			// The do-while prints at least once and then counts down, so n_passwords of 3 prints
			// three lines.
			do {
				Pass newpass = pwg.generate();
				// A null password means the generator found none matching the settings; the run
				// stops with false.
				if (newpass == null) { // Highly unlikely, but may happen.
					InformInquire.informErrorText("Password generation error",
							"A password satisfying these criteria could not be found " +
							"within a reasonable time.");
					return false;
				}
				io.printf("%s\n", newpass.asString());
			} while (--n_passwords > 0);

		} catch (Exception e) {
			InformInquire.informErrorText("Password generation error", "Failed generating password:  %s", Log.d(e));
			return false;

		} finally {
			// Runs after success or failure alike, once the generated Pass objects are no longer
			// referenced.
			System.gc();  /* Now cleaned up. */
		}

		return true;
	}


	/** Whether the original source files of the operation should be deleted,
	as chosen with --delete-inputs.
	**/
	private static WzdTransformer.DeleteInputOption getDeleteInputDecision() {
		// The command line offers only ALWAYS or NEVER here.
		return cliFlags.seen("delete-inputs") ? WzdTransformer.DeleteInputOption.ALWAYS : WzdTransformer.DeleteInputOption.NEVER;
	}


	/**
	Translates the --hmac-e17 argument into a user choice.
	**/
	static Constants.UserChoice getHMACE17Decision(CommandLine.Results cliflags) {
		// Maps the --hmac-e17 argument: no flag or "ask" gives UNKNOWN, "ignore" gives ALWAYS,
		// "delete" gives NEVER, and any other word throws CLIException; decrypt and expand store
		// the result in options.ignoreE17.
		final String e17_flag = cliflags.argFor("hmac-e17");
		if (e17_flag == null) return Constants.UserChoice.UNKNOWN;

		switch (e17_flag) {
		case "ignore":
			return Constants.UserChoice.ALWAYS;
		case "ask":
			return Constants.UserChoice.UNKNOWN;
		case "delete":
			return Constants.UserChoice.NEVER;

		default:
			throw new CLIException("--hmac-e17 argument '%s' makes no sense", e17_flag);
		}
	}


	private static boolean doEncrypt (Collection<EWFile> files) {

		io.printf("Encrypting %d %s\n", files.size(), (files.size() == 1) ? "file" : "files");
		boolean encr_success = true;

		// Without --randper, all files go to one transformer; an empty passphrase list is passed
		// as null so only the public keys are used.
		if (!cliFlags.seen("randper")) {
			// Wrapped-up work.
			encr_success = doEncryptTransform(files.toArray(EWFile.EMPTYARRAY), (g_passphrases.length > 0) ? g_passphrases : null);

		} else {
			// Serialized work:  pick a password, write, load, execute, next.
			try (BufferedWriter bwr = new BufferedWriter(new FileWriter(g_randper_output))) {
				// In --randper mode each file is encrypted alone, and the last slot of a reused
				// array holds a new generated password: with --pass a and two files the lists are
				// [a, r1] and then [a, r2].
				final EWFile[] encr_singleton = new EWFile[1];
				Pass[] passph_verbose = (g_passphrases.length > 0)
						? Arrays.copyOf(g_passphrases, g_passphrases.length + 1)
						: new Pass[1];
				for (EWFile ewf : files) {
					encr_singleton[0] = ewf;
					final Pass rperpass = g_randper_passgen.generate();
					// The "password<TAB>stored name" line is written before the file is encrypted,
					// so it appears even if that encryption fails.
					bwr.write(String.format("%s\t%s\n", rperpass.asString(), ewf.getStoredName()));
					passph_verbose[passph_verbose.length - 1] = rperpass;

					boolean encr_current = doEncryptTransform(encr_singleton, passph_verbose);
					// A failed file makes the result false, but the loop goes on with the
					// remaining files.
					encr_success = encr_success && encr_current;
				}

			} catch (IOException iox) { // just talking about the randper file.
				encr_success = false;
				InformInquire.informErrorText("Password file", "Error with --randper file:  %s", iox.getMessage());
			}
		}

		return encr_success;
	}


	private static boolean doEncryptTransform(EWFile[] files, final Pass[] passList) {
		// secureErase holds when --secure-delete is given with any argument other than "off".
		final WzdTransformer.Options options = new WzdTransformer.Options();
		options.compress = cliFlags.seen("compress");
		options.deleteInput = (g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS);
		options.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		options.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
		options.meta = g_metadata_in;
		options.overwriteOutput = g_overwrite;
		// A null g_destination is passed on unchanged when neither --output nor an action argument
		// set it.
		final WzdTransformer transformer =
			WzdTransformer.getEncrypting( files, g_destination,
				g_keylength, g_crypto.getCiphers(WzdException.class), options );

		// Start stretching the passphrases before the transform begins.
		if (passList != null) {
			// Pass objects that have already started stretching are skipped; this happens to the
			// shared --pass entries on later rounds of the --randper loop, where an earlier
			// transformer's bundle started them.
			final Hut8.Hut4.StretchBundle bundle = transformer.getStretchBundle();
			for (Pass p : passList)
				if (!p.hasStartedStretching())
					p.startStretching(bundle);
		}

		// Passphrases and recipient keys are set before configureTransformer, which runs
		// checkInputs and prepareDestinations.
		transformer.setPassphrases(passList);
		transformer.setCipheringKeys(g_publickeys);
		configureTransformer(transformer, WzdTransformer.Mode.ENCRYPT);
		transform(transformer, WzdTransformer.Mode.ENCRYPT);
		postmortem(transformer, WzdTransformer.Mode.ENCRYPT);
 
		// Success needs both no failure and no recorded errors; warnings do not affect it.
		return !transformer.isFailed() && transformer.getErrors().isEmpty();
	}


	private static boolean doDecrypt (Collection<EWFile> files) {
		io.printf("Decrypting %d %s\n", files.size(), (files.size() == 1) ? "file" : "files");
		// An empty passphrase list is passed as null, leaving only the private key, if any.
		return doDecryptTransform(files.toArray(EWFile.EMPTYARRAY), (g_passphrases.length > 0) ? g_passphrases : null);
	}


	private static boolean doDecryptTransform(EWFile[] files, Pass[] passlist) {
		WzdTransformer.Options options = new WzdTransformer.Options();
		// Decrypt options differ from encrypt: no compression or metadata input, and instead a
		// metadata output path and the E17 choice.
		options.deleteInput = (g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS);
		options.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		options.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
		options.metaOutput = g_metadata_out;
		options.ignoreE17 = getHMACE17Decision(cliFlags);
		options.overwriteOutput = g_overwrite;
		final WzdTransformer decr = WzdTransformer.getDecrypting(
		  files, g_destination, g_crypto.getCiphers(WzdException.class), options );

		decr.setPassphrases(passlist);
		// g_privatekey is null unless --x509 loaded a private key.
		decr.setDecipheringKey(g_privatekey);
		configureTransformer(decr, WzdTransformer.Mode.DECRYPT);
		transform(decr, WzdTransformer.Mode.DECRYPT);
		postmortem(decr, WzdTransformer.Mode.DECRYPT);

		return !decr.isFailed() && decr.getErrors().isEmpty();
	}


	private static boolean doArchive (Collection<EWFile> files)
	{
		io.printf("Archiving %d %s\n", files.size(), (files.size() == 1) ? "file" : "files");
		boolean arch_success;

		// With --randper the list stays an array even when empty, so copyOf below has something to
		// extend; without it, an empty list becomes null.
		final Pass[] passlist =
			((g_passphrases.length > 0) || cliFlags.seen("randper"))
				? g_passphrases
				: null;
		Pass rperpass = null;

		if (cliFlags.seen("randper")) {
			// One generated password protects the whole archive, added after any --pass values;
			// with no --pass, [] becomes [r].
			rperpass = g_randper_passgen.generate();
			Pass[] passlist_plus1;
			passlist_plus1 = Arrays.copyOf(passlist, passlist.length + 1);
			passlist_plus1[passlist_plus1.length - 1] = rperpass;
			arch_success = doArchiveTransform(files.toArray(EWFile.EMPTYARRAY), passlist_plus1);

		} else {
			arch_success = doArchiveTransform(files.toArray(EWFile.EMPTYARRAY), passlist);
		}

		// Unlike per-file encryption, the password line is written after the transform, paired
		// with the archive path in g_destination.
		if (rperpass != null) {
			try (BufferedWriter bwr = new BufferedWriter(new FileWriter(g_randper_output))) {
				bwr.write(String.format("%s\t%s\n", rperpass.asString(), g_destination));
				/* much simpler to write than the encr file. */

			} catch (IOException iox) { // just talking about the randper file.
				// A problem writing the password file makes the result false even when the archive
				// itself succeeded.
				arch_success = false;
				InformInquire.informErrorText("Password file", "Error with --randper file:  %s", iox.getMessage());
			}
		}

		return arch_success;
	}


	private static boolean doArchiveTransform (EWFile[] files, Pass[] passlist)
	{
		// Archiving sets neither deleteInput nor secureErase, so the source files are left in
		// place.
		final WzdTransformer.Options options = new WzdTransformer.Options();
		options.compress = cliFlags.seen("compress");
		options.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		options.meta = g_metadata_in;
		options.overwriteOutput = g_overwrite;
		final WzdTransformer transformer = WzdTransformer.getArchiving(
			files, g_destination, g_keylength,
			g_crypto.getCiphers(WzdException.class), options
		);

		if (passlist != null) {
			final Hut8.Hut4.StretchBundle bundle = transformer.getStretchBundle();
			for (Pass p : passlist)
				if (!p.hasStartedStretching())
					p.startStretching(bundle);
		}

		transformer.setPassphrases(passlist);
		transformer.setCipheringKeys(g_publickeys);

		configureTransformer(transformer, WzdTransformer.Mode.ARCHIVE);
		transform(transformer, WzdTransformer.Mode.ARCHIVE);
		postmortem(transformer, WzdTransformer.Mode.ARCHIVE);

		return !transformer.isFailed() && transformer.getErrors().isEmpty();
	}


	private static boolean doExpand (Collection<EWFile> files)
	{	// Verify & send.
		// Expansion needs exactly one archive and an explicit destination; an existing destination
		// must be a directory.
		if (files.size() != 1) {
			InformInquire.informErrorText("Expansion error", "Exactly one archive file must be specified for expansion.");
			return false;
		} else if ((g_destination == null)) {
			InformInquire.informErrorText("Expansion error",
					"A destination path must be specified for expansion!  Use -t or include an argument with -x.");
			return false;
		} else {
			final Path destinationPath = Paths.get(g_destination);
			if (Files.exists(destinationPath) && !Files.isDirectory(destinationPath)) {
				InformInquire.informErrorText("Expansion error",
						"The specified destination '%s' already exists!  "
								+ "If the expansion destination exists, it must be a directory.",
								g_destination);
				return false;
			}

			io.printf("Expanding %d %s\n", files.size(), (files.size() == 1) ? "file" : "files");
			return doExpandTransform(files.toArray(EWFile.EMPTYARRAY), (g_passphrases.length > 0) ? g_passphrases : null);
		}
	}


	private static boolean doExpandTransform(EWFile[] files, Pass[] passlist)
	{
		final WzdTransformer.Options options = new WzdTransformer.Options();
		options.deleteInput = (g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS);
		options.deleteFailedOutput = !cliFlags.seen("nofaildelete");
		// Restoring stored file attributes follows the "restore_archive_attributes" preference,
		// not a flag.
		options.restoreAttrs = PreferenceManager.getPreferences().getAsBoolean("restore_archive_attributes");
		options.secureErase = cliFlags.seen("secure-delete") && !"off".equals(cliFlags.argFor("secure-delete"));
		options.metaOutput = g_metadata_out;
		options.ignoreE17 = getHMACE17Decision(cliFlags);
		options.overwriteOutput = g_overwrite;
		final WzdTransformer transformer =
			WzdTransformer.getExpanding( files, g_destination,
				g_crypto.getCiphers(WzdException.class), options );

		// Expand sets passphrases and the private key the same way decrypt does.
		transformer.setPassphrases(passlist);
		transformer.setDecipheringKey(g_privatekey);

		configureTransformer(transformer, WzdTransformer.Mode.EXPAND);
		transform(transformer, WzdTransformer.Mode.EXPAND);
		postmortem(transformer, WzdTransformer.Mode.EXPAND);

		return !transformer.isFailed() && transformer.getErrors().isEmpty();
	}


	private static void configureTransformer(WzdTransformer xformer, final WzdTransformer.Mode op)
	{
		// The handler answers the transformer's questions with no user interaction: overwrite
		// follows -o, a possible E17 always gets NO, the run never reports as cancelled, it never
		// continues after a refused overwrite, and permission warnings are printed.
		final Constants.UserChoice overwrite = g_overwrite;
		// Set so that Transformer can kinda back-call us.
		xformer.setHandler(new WzdCallbackHandler() {
			@Override public Constants.UserChoice confirmOverwrite(Path p) {
				return overwrite;
			}

			@Override public Constants.UserChoice ignorePossibleE17(Path p) { return Constants.UserChoice.NO; }

			@Override public boolean isCancelled() { return false; }

			@Override public boolean continueAfterNotOverwrite(int nOver, int nFiles) { return false;
			}

			@Override public void permWarning(String pw) {
				io.printf("\n%s\n", pw);
			}});

		// g_crypto provides randomness and digests, and its keyUtils provides key utilities.
		xformer.setSecureRandomProvider(g_crypto);
		xformer.setMessageDigestProvider(g_crypto);
		xformer.setKeyUtilitiesProvider(g_crypto.keyUtils());
		// TODO HIGH Configure temp-dir provider.

		// The tricky bits may already have occurred, so
		// presume that all the provisions are set.
		xformer.checkInputs();
		xformer.prepareDestinations();

		// In quiet mode no listeners are attached, so the failure and skip counters are not
		// incremented either.
		if (!talking_p) return; // TODO MEDIUM Implement message flush.

		// Start providing output for the nice properties.
		xformer.addPropertyChangeListener(
			"file_processing",
			new WzdTransformer.XFPathListener() {
				// A new file resets the dot counter, so progress starts again from zero.
				@Override public void propchange(Path p_src, Path p_dest) {
					io.printf("Processing %s\n", p_dest);
					g_lastPercentPrinted = 0;
				}
			}
		);

		xformer.addPropertyChangeListener("file_processed", 
			new WzdTransformer.XFListener<Void, String>(Void.class, String.class) {
				@Override public void propchange(Void ev, String msg) {
				}
			}
		);

		xformer.addPropertyChangeListener("file_erasing",
			new PropertyChangeListener() { @Override public void propertyChange(PropertyChangeEvent pce) {
				io.printf("erasing\n");
			}});

		xformer.addPropertyChangeListener(
			"file_transformed", 
			new WzdTransformer.XFListener<EWFile, Path>(EWFile.class, Path.class) {
				@Override public void propchange(EWFile item, Path p_dest) {
					io.printf("\n");
				}
			}
		);

		xformer.addPropertyChangeListener("file_failed", 
			new WzdTransformer.XFPathListener() {
				// Failure and skip counts feed postmortem's "Incomplete" result.
				@Override public void propchange(Path p_dest, Path p_src) {
					io.printf("error\n");
					++g_failedCount;
				}
			}
		);

		xformer.addPropertyChangeListener("file_skipped",
			new WzdTransformer.XFPathListener() {
				@Override public void propchange(Path p_src, Path p_xform) {
					io.printf("skipped\n");
					++g_skippedCount;
				}
			}
		);

		xformer.addPropertyChangeListener(
			"percent_complete", 
			new WzdTransformer.XFListener<Double, Double>(Double.class, Double.class) {
				@Override public void propchange(Double v_old, Double v_new) {
					// The fraction becomes a whole percent, and a dot is printed only on an exact
					// multiple of ten that is higher than the last one: 0.30 prints, 0.35 does
					// not, and a jump from 0.28 to 0.41 prints no dot.
					final int newint = (int) (v_new.doubleValue() * 100.);
					if ((newint % 10 == 0) && (newint > g_lastPercentPrinted)) {
						io.printf(".");
						g_lastPercentPrinted = newint;
					}
				}
			}
		);
	}


	private static void transform(WzdTransformer transformer, WzdTransformer.Mode op) {
		// When the safety checks throw, doTransform is skipped and the reason is printed only with
		// --verbose; the caller still calls postmortem afterwards.
		try {
			transformer.doSafetyChecks();
		} catch (WzdException wce) {
			if (cliFlags.seen("verbose"))
				io.printf("Pre-transform checks failed, cancelling:  %s\n", wce.getMessage());
			// TODO LOW Egregious wiring.  Re-evaluate use of this exception, and consistency.
			return;
		}

		transformer.doTransform();
	}


	private static void postmortem(WzdTransformer transformer, WzdTransformer.Mode op) {
		// Errors and warnings are collected into one alert block, leaving out any entry containing
		// "href".
		final StringBuilder alert = new StringBuilder();
		List<String> errorlist = transformer.getErrors(); // TODO MEDIUM needs to traslate components.
		if (errorlist.size() > 0) {
			alert.append("Errors:\n");
			for (String use_error : errorlist) {
				// Skip entries carrying markup links.
				if (use_error.contains("href")) continue;
				alert.append("-- ").append(use_error).append('\n');
			}
			alert.append('\n');
		}
		final List<String> warnlist = transformer.getWarnings();
		if (warnlist.size() > 0) {
			alert.append("Warnings:\n");
			for (String use_warning : warnlist) {
				// Skip entries carrying markup links.
				if (use_warning.contains("href")) continue;
				alert.append("-- ").append(use_warning).append('\n');
			}
			alert.append('\n');
		}

		// The verbs depend only on op.isCiphering(), not on the four modes, while the success
		// lines below name each mode.
		final boolean ciphering = op.isCiphering();
		String s_verb, s_past;
		if (ciphering) { s_verb = "encrypting"; s_past = "encrypted"; }
		else { s_verb = "decrypting"; s_past = "decrypted"; }
		final StringBuilder report = new StringBuilder(80);
		String hint = "Success";
		// Result order: a failed transformer gives "Failure", otherwise any failed or skipped file
		// counted so far gives "Incomplete", otherwise a success line for the mode.
		if (transformer.isFailed()) {
			report.append("There was a problem ").append(s_verb).append(" the file(s).\n");
			hint = "Failure";

		} else if ((g_failedCount > 0) || (g_skippedCount > 0)) {
			report.append("Not all files were successfully ").append(s_past).append(".\n");
			hint = "Incomplete";

		} else {
			// File verb marker for the announcement, missing alert at end.
			switch (op) {
			case ARCHIVE:
				report.append("Archive created successfully.\n"); break;
			case DECRYPT:
				report.append("File(s) decrypted successfully.\n"); break;
			case ENCRYPT:
				report.append("File(s) encrypted successfully.\n"); break;
			case EXPAND:
				report.append("Archive expanded successfully.\n"); break;
			}
		}

		if (alert.length() > 0) {
			report.append(alert);
			// The --verbose hint is added only when the transformer did not fail.
			if (!transformer.isFailed()) report.append("\nMore information may be avilable with --verbose.");
		}
		// Prints a heading such as "== Success ==" followed by the report and any alert block.
		io.printf("== %1s ==\n%2s\n", hint, report.toString());
	}

}
