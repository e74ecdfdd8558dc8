/*
 * Runs one encrypt, archive, decrypt or expand job between files on disk and the WZD stream
 * classes, or opens a single WZD output or input stream for a caller. A static factory fixes the
 * mode, inputs and destination. The caller then installs a handler, credentials and providers, and
 * doSafetyChecks runs whichever of checkInputs, prepareDestinations and checkKeying have not run
 * yet. Those steps derive output paths, settle overwrites and, except when expanding, open output
 * streams into the parallel outputs, outputStats and outputStreams arrays. doTransform dispatches
 * to the mode method, which pushes data through copyStream, records a status per output and offers
 * failed outputs for removal, then releases blockUntilFinished; progress and per-file results
 * leave as property change events and messages collect in the warnings and errors lists.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.util.FileUtils;
import mivelia.util.MessageDigesters;
import mivelia.util.Pass;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.Thunk;
import mivelia.wizard.EncryptionWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 *	Provides methods for using the {@link Hut8} ciphering provider
 *	with regular input and output files using the WZD format
 *	defined in this package.
 */
public final class WzdTransformer
{
/**
 * LOG carries job-level messages. LOGIO, under the WZDIO category, is used only by copyStream for
 * per-chunk tracing, so I/O tracing can be switched on without the rest.
 */
private static final Logger LOG = Log.getFor(WzdTransformer.class);
private static final Logger LOGIO = Log.getFor(Log.Cat.WZDIO,
					       WzdTransformer.class);

// getStaticParam data start
private static final int BUFSIZE = EncryptionWizard.getStaticParam("io.xformbuf",
								   "transformer buffer size",
								   8 * 1024);

/**
 * Passed to handler.permWarning whenever a locked-file error is caught or a failed output can only
 * be removed at exit, in addition to the normal diagnostic.
 */
public static final String ERROR_REMOVE_ON_EXIT = "Files locked by the OS cannot be removed until Encryption Wizard exits.";
// getStaticParam data end

// enums, flag lists and records
public enum DeleteInputOption { NEVER, ALWAYS, ASK };

/**
 * Constant order matters: log prefixes use mode.ordinal(), so "prepDest[0]" means ENCRYPT and
 * "prepDest[3]" means EXPAND. isCiphering groups ENCRYPT with ARCHIVE for key checks and
 * passphrase stretching.
 */
public enum Mode {
	ENCRYPT,	// encrypting, specify public keys of recipients
	ARCHIVE,	// archiving, same as encrypting in other ways
	DECRYPT,	// decrypting, specify private key
	EXPAND;		// expanding, same as decrypting in other ways


	public boolean isCiphering() { return this == ENCRYPT || this == ARCHIVE; }
}

/**
 * Steps recorded in checksDone. prepareDestinationsAux and doSafetyChecks use them to skip steps
 * already run, and startOutputStream and startInputStream assert on KEYS_SUPPLIED and
 * PROVIDERS_SET.
 */
private enum Checks {
	INPUTS,
	DESTINATIONS,
	KEYS_SUPPLIED,
	EVENT_CALLBACKS_SET,
	PROVIDERS_SET;
}

/**
 * Job settings shared by reference. queryExistenceOverwrite and decryptFilesToFiles write the
 * user's answers back into overwriteOutput and ignoreE17, and restoreAttributes clears
 * restoreAttrs after an I/O error, so one instance carries these decisions across every file of
 * the job.
 */
public static class Options {
	public boolean		compress;
	/**
	 * Removes each input once its output has closed cleanly. With secureErase the removal goes
	 * through SecureEraser and takes half of that file's progress share.
	 */
	public boolean		deleteInput;
	/**
	 * When false, maybeEraseBadFile only reports a failed output, and createOutputStream keeps a
	 * destination whose headers failed.
	 */
	public boolean		deleteFailedOutput;

	/**
	 * Used only when expanding: restores timestamps, hidden and read-only flags, and POSIX
	 * permissions stored in each entry.
	 */
	public boolean		restoreAttrs;

	public boolean		secureErase;

	/**
	 * Returned by StreamParams.getWzdMeta when encrypting or archiving, and by
	 * createOutputStream's params.
	 */
	public WzdMeta		meta;
	/**
	 * When set, decrypting and expanding write each input's stored metadata here before reading
	 * its payload.
	 */
	public Path		metaOutput;

	/**
	 * UNKNOWN means the handler is asked on a second verification failure; NEVER and ALWAYS are
	 * used without asking again.
	 */
	public Constants.UserChoice	ignoreE17;
	/**
	 * ALWAYS overwrites silently and NEVER skips without asking. Any other value makes
	 * queryExistenceOverwrite call handler.confirmOverwrite and store the answer here.
	 */
	public Constants.UserChoice	overwriteOutput;


	public Options() {
		compress = false;
		deleteInput = false;
		deleteFailedOutput = true;

		restoreAttrs = false;

		secureErase = false;

		meta = null;
		metaOutput = null;

		ignoreE17 = Constants.UserChoice.UNKNOWN;
		overwriteOutput = Constants.UserChoice.UNKNOWN;
	}
}

// complex members, longer life, strong reference
private final Mode			mode;
/**
 * Times doTransform. It is paused around handler prompts so time spent waiting on the user is not
 * counted.
 */
private final SysUtils.Stopwatch	stopwatch;
/**
 * Count of one: the first doTransform counts it down in its finally, releasing blockUntilFinished;
 * every later await returns at once.
 */
private final CountDownLatch		latch;
private final Options			options;
/**
 * Not final because checkInputsAux trims it to its first element when expanding.
 */
private EWFile				beginFiles[];	// [begin job setting]
private final File			destinationFile; // [begin job setting]
/**
 * outputs, outputStats and outputStreams are parallel arrays indexed like beginFiles, with a
 * single slot for ARCHIVE and EXPAND. prepareDestinationsAux builds them, the mode methods fill in
 * statuses, and doTransform reads them.
 */
private Path				outputs[];	// output paths
private Constants.LocalStatus		outputStats[];	// output status
private OutputStream			outputStreams[];// output streams
/**
 * Number of outputs the user declined to overwrite in the current preparation; decides whether
 * prepareDestinationsAux stops with FAIL_NOTOVER.
 */
private int				countNotOverwritten;
/**
 * Shared copy buffer of BUFSIZE bytes (8192 unless the static parameter says otherwise), zeroed
 * after each file. decryptFilesToFiles swaps in a one-byte buffer for its retry.
 */
private byte[]				buffer;		// [begin job setting]
private PublicKey			encryptKeys[];	// [begin job setting] for encrypting
private Pass				passphrases[];	// [begin job setting]
private KeyPair				decryptKeyPair;	// [begin job setting] for decrypting
/**
 * Zero for decrypting and expanding; the constructor uses it only when salts are prepared.
 */
private	final int			keySize;	// [begin job setting]
/**
 * Handed to every stream through StreamParams.getCipherSource.
 */
private final CipherSource<WzdException> cipherclerk; // for encrypt
	// providers
private SecureRandomSource		prov_SecureRandom;
private MessageDigestSource		prov_MessageDigest;
private Hut8.Hut4			prov_KeyUtils;
/**
 * One salt per input for ENCRYPT, one for ARCHIVE, null otherwise. StreamParams.getSalt picks one
 * by the index given to bind.
 */
private final Hut8.SaltMine		salts;		// for encrypt
/**
 * Given to Pass.startStretching by doSafetyChecks for any passphrase not yet stretching.
 */
private final Hut8.Hut4.StretchBundle	stretchBundle;	// for encrypt
	// factories/utilities
private WzdCallbackHandler		handler;
/**
 * Built lazily by createSecureErase on the first secure erase, then reused for the rest of the
 * job.
 */
private SecureEraser			eraser;

/**
 * Emits the events sent by fire(): running, percent_complete, file_processing, file_skipped,
 * file_failed, file_transformed, file_processed and file_erasing.
 */
private final PropertyChangeSupport	propertyMgr;

// runtime-derived non-members
private double	currentFileProportion;		// proportion of files processed represented by current file
private double	currentProcessProportion;	// proportion of current file processed by erase step
/**
 * Accumulates fractions of the whole job. copyStream adds each chunk's share and eraseFile adds
 * each erase's share, so it ends near 1.0; the trace log multiplies it by 100.
 */
private double	percentComplete;		// double-precision percentage
/**
 * Filled by _diagnostic; getWarnings and getErrors return these live lists, not copies.
 */
private final List<String> warnings;
private final List<String> errors;
/**
 * Outputs already queued with FileUtils.unlinkAtShutdown, so maybeEraseBadFile neither queues nor
 * reports them a second time.
 */
private final List<Path> eraseAtShutdown;

// other non-members
private final Thunk<String,Void> uilogcb;

// failure codes; anything above FAIL_NONE marks a failed check
private static final int FAIL_NONE = 0;
private static final int FAIL_UNEXPECTED = 1;
/**
 * Set on entry to doTransform, createOutputStream and createInputStream, and replaced only on
 * success or, for doTransform, in its finally.
 */
private static final int FAIL_STARTING = 2;
private static final int FAIL_NOFILES = 3;
private static final int FAIL_NOTFILE = 4;
private static final int FAIL_NOTOVER = 5;
private static final int FAIL_OUTCHECK = 6;
/**
 * Written by checkInputs, prepareDestinations, doSafetyChecks and the stream starters;
 * doSafetyChecks turns a non-zero value into an exception, and isFailed reads it.
 */
private int failed = FAIL_NONE;

/**
 * Starts empty. Each step adds its flag on entry, even when it then fails, so a failed step is not
 * rerun by doSafetyChecks.
 */
private final EnumSet<Checks> checksDone = EnumSet.noneOf(Checks.class);

//
// private constructors
//

private WzdTransformer(Mode mode, EWFile[] files, File dest, int keySize,
		       CipherSource<WzdException> chooseCipherSource,
		       Options options)
{
// sanity check
this.mode = Objects.requireNonNull(mode);

// initialize basics
percentComplete = 0.0;
// Shares used by copyStream and eraseFile to scale progress; each mode method sets them before
// copying.
currentFileProportion = 0.0;
currentProcessProportion = 0.0;
stopwatch = new SysUtils.Stopwatch();
latch = new CountDownLatch(1);
warnings = new ArrayList<String>();
errors = new ArrayList<String>();
eraseAtShutdown = new ArrayList<Path>();

countNotOverwritten = 0;
this.options = Objects.requireNonNull(options);

// take job
this.beginFiles = files;
// Made absolute so later path comparisons and mkdirs work on full paths. Null is allowed here
// because only some modes need a destination, and each of those checks it later.
this.destinationFile = (dest != null ? dest.getAbsoluteFile() : null);
this.keySize = keySize;

// create callbacks
buffer = new byte[BUFSIZE];
propertyMgr = new PropertyChangeSupport(this);
// Passed to WzdEntry and WzdInputStream so their messages become logged warnings of this job.
uilogcb = new Thunk<String,Void>() {
	@Override
	protected Void thunk(String msg) {
		logWarning(msg);
		return null;
	}
};

// initialize cryptographic providers, salts must be usable by the provider
this.cipherclerk = Objects.requireNonNull(chooseCipherSource);

int saltCount = 0;

// Example: ENCRYPT with three files prepares three salts, one per output, chosen later through
// params.bind(jdx). Keychain saving passes null files and gets a single salt.
switch (mode) {
case ARCHIVE:
	saltCount = 1;
	break;
case ENCRYPT:
	saltCount = (beginFiles != null ? beginFiles.length : 1);
	break;
default:
	break;
}

// Decrypting and expanding leave both null, so getPreparedSalts and getStretchBundle return null
// for those jobs.
if (saltCount > 0) {
	Hut8 active = Hut8.getActive();
	this.salts = active.prepareSalts(new ArrayList<>(saltCount),
					 32,
					 saltCount);
	this.stretchBundle = active.keyUtils()
				   .bundleStretchingParameters(this.salts,
					keySize, "SHA-256",
					"AES");
} else {
	this.salts = null;
	this.stretchBundle = null;
}

// Note destinationFile is only required on some paths.  Checks deferred.
}

/**
 * Waits for doTransform's finally to count the latch down. An interrupt ends the wait early; it is
 * logged and the method simply returns.
 */
public void blockUntilFinished()
{
try {
	latch.await();
} catch (InterruptedException ie) {
	LOG.warn("blockUntilFinished interrupted!");
}
}

/**
 * Counts the credentials supplied for this mode and returns {total, passphrases, keys}. On any
 * rejection it returns {-1, 0, 0}, which every caller's "less than 1" test treats as failure.
 * KEYS_SUPPLIED is recorded even when the check fails.
 */
private int[] checkKeying()
{
int intans[] = { -1, 0, 0 };
int pwlen = 0;
int kllen = 0;

checksDone.add(Checks.KEYS_SUPPLIED);

if (passphrases != null)
	pwlen = passphrases.length;

// Accepts a key only when its encoding format is X.509, in either spelling and any case. Any other
// format is logged and rejects the whole key set.
SysUtils.Callable1<Key,Boolean> pkintro = new SysUtils.Callable1<Key,Boolean>() {
	@Override
	public Boolean call(Key in) {
		String ktype = String.valueOf(in.getFormat()).toUpperCase();

		if ("X509".equals(ktype) || "X.509".equals(ktype)) {
			return true;
		} else {
			LOG.error("Unexpected key encoding format '{}', rejecting!", ktype);
			logError("The key encoding '%s' is not supported.", ktype);
			return false;
		}
	}
};

try {
	if (mode.isCiphering()) {
		if (encryptKeys != null) {
			// Each encryption key must pass; the first rejected key ends the check with the
			// failure array.
			for (PublicKey in : encryptKeys)
				if (pkintro.call(in) == false)
					return intans;
				else
					++kllen;
		}
	} else {
		// For decrypting, only the public half of the pair is inspected; the pair then counts as
		// one key.
		if (decryptKeyPair != null) {
			if ( ! pkintro.call(decryptKeyPair.getPublic()) )
				return intans;
			else
				++kllen;
		}
	}
} catch (Exception uhe) { }

// Example: ENCRYPT with two passphrases and three X.509 public keys gives total 5, so the method
// returns {5, 2, 3}.
int total = pwlen + kllen;

// safety checks
if (total == 0) {
	logError("Neither public keys nor passphrases have been supplied!");
	return intans;
} else if ( ! mode.isCiphering() && total > 1) {
	// Decrypting and expanding take exactly one credential, either one passphrase or one key pair.
	// A passphrase plus a key pair gives a total of 2 and is refused.
	logError("Only one decryption key may be supplied at a time.");
	LOG.error("was given {} passphrases, {} private keys", pwlen, kllen);
	return intans;
}

// Element 0 is the gate callers test; decryptFilesToFiles, expandArchiveToDir and startInputStream
// use element 1 to decide whether passphrases[0] is passed on.
intans[0] = total;
intans[1] = pwlen;
intans[2] = kllen;
return intans;
}

/**
 * Stores checkInputsAux's code in failed. A Throwable sets FAIL_UNEXPECTED before being rethrown,
 * so isFailed still reports it if the caller catches the error.
 */
public synchronized void checkInputs()
{
try {
	failed = checkInputsAux();
} catch (Throwable any) {
	LOG.error("checkInputs setting failure flag and continuing to unwind from:", any);
	failed = FAIL_UNEXPECTED;
	throw any;
}
}

private int checkInputsAux()
{
// The mode ordinal in the prefix tells the modes apart in trace output.
final String LOGREFIX = "checkInput[" + mode.ordinal() + ']';

checksDone.add(Checks.INPUTS);
LOG.trace("{} beginning source scan", LOGREFIX);

// A null or empty input array fails before any mode-specific check.
if (beginFiles == null || beginFiles.length == 0) {
	logError("No input file(s) provided for transformation.");
	return FAIL_NOFILES;
}

boolean badinputs = false;

switch (mode) {
// Archiving accepts any readable path, directories included, because archiveFiles writes directory
// entries.
case ARCHIVE:
	for (EWFile ewf : beginFiles) {
		if ( ! ewf.getFile().canRead() ) {
			badinputs = true;
			logError("Cannot read '%s' for transformation.",
				 ewf.getStoredName());
		}
	}
	break;
case ENCRYPT:
case DECRYPT:
	// Encrypting and decrypting need readable regular files. Every bad input is logged before
	// failing, so the user sees the whole list at once.
	for (EWFile ewf : beginFiles) {
		if ( ! (ewf.isFile() && ewf.getFile().canRead()) ) {
			badinputs = true;
			logError("Cannot read '%s' for transformation.",
				 ewf.getStoredName());
		}
	}
	break;
// Expanding does not test readability here. Extra inputs are reported as skipped and dropped, so
// later code can use beginFiles[0] alone.
case EXPAND:
	if (beginFiles.length > 1) {
		logWarning("Multiple files given; only the first archive will be expanded.");
		// report skipped
		for (int i = 1; i < beginFiles.length; ++i) {
			fire("file_skipped", beginFiles[i].getFullPath());
		}
		// reset list, save resources
		beginFiles = new EWFile[] { beginFiles[0] };
	}
	break;
default:
	break;
}

if (badinputs)
	return FAIL_NOTFILE;
return FAIL_NONE;
}

/**
 * Same failure handling as checkInputs, wrapped around prepareDestinationsAux.
 */
public synchronized void prepareDestinations()
{
try {
	failed = prepareDestinationsAux();
} catch (Throwable any) {
	LOG.error("prepareDestinations setting failure flag and continuing to unwind from:", any);
	failed = FAIL_UNEXPECTED;
	throw any;
}
}

/**
 * Decides whether dest may be written: OKAY if absent or overwriting is allowed, ERROR on a
 * security failure, UNKNOWN for an existing directory, and CANCEL when the user declines. It may
 * block while the handler asks the user.
 */
private Constants.LocalStatus queryExistenceOverwrite
	(String orig, Path dest)
{
try {
	// Files.notExists is false when existence cannot be determined as well as when the path
	// exists, so such a path goes on to the directory and overwrite checks.
	if (Files.notExists(dest)) {
		return Constants.LocalStatus.OKAY;
	}
} catch (SecurityException se) {
	logError(se, "Error while checking whether '%s' exists. Destination may have protected permissions.",
		 		dest);
	return Constants.LocalStatus.ERROR;
}


// Directories are never overwritten here. The caller decides; expansion accepts an existing
// directory only for a directory entry.
if (Files.isDirectory(dest)) {
	return Constants.LocalStatus.UNKNOWN;	// existing directory, caller decides
}

// handle otherwise
if (options.overwriteOutput != Constants.UserChoice.ALWAYS) {
	if (options.overwriteOutput != Constants.UserChoice.NEVER) {
		// The try-with-resources token resumes the stopwatch when the prompt returns, so time
		// spent waiting on the user is excluded. The answer is stored and reused by later calls.
		try (SysUtils.Stopwatch.T puttn = stopwatch.pause()) {
			options.overwriteOutput = handler.confirmOverwrite(dest);
		}
	}

	// safety and normal cases
	if (options.overwriteOutput.positive() == false) {
		logWarning("Destination file '%s' exists; source file '%s' will be skipped.",
			   dest, orig);
		return Constants.LocalStatus.CANCEL;
	}
}

return Constants.LocalStatus.OKAY;
}

/**
 * Validates one candidate output path. It must not be an input, must not equal an earlier output
 * below index limit (looked up with gi), must pass the overwrite check, and must not lie under any
 * illegalAncestors entry.
 */
private Constants.LocalStatus prepCheckPotentialOutput
	(Path newOutput, String newInName, Path[] oldInputs,
		 SysUtils.CallableN<Integer> gi, Integer limit,
		 Path... illegalAncestors)
{
Constants.LocalStatus temp;

// check for failure to properly detect collisions
if (Arrays.asList(oldInputs).contains(newOutput)) {
	logError("Destination '%s' is also being used as an input!",
		 newOutput);
	return Constants.LocalStatus.ERROR;
}

try {
	// gi returns the index of an earlier equal output or -1. Example: entries 0 and 1 both stored
	// as report.txt, encrypted into a destination directory, both map to dest/report.txt.wzd; at
	// index 1 gi returns 0 and entry 1 gets ERROR.
	if ( gi.call(newOutput, limit) >= 0 ) {
		logError("Destination '%s' collides with another destination!",
			 newOutput);
		return Constants.LocalStatus.ERROR;
	}
} catch (Exception thrown) {
	// bug somewhere, default to safe action
	return Constants.LocalStatus.ERROR;
}
// test overwrite, may block
temp = queryExistenceOverwrite(newInName, newOutput);

// evaluate
switch (temp) {
// UNKNOWN falls through so the generic error is logged as well and the path is rejected.
case UNKNOWN:
	logError("Impossible UNKNOWN result for overwrite check on '%s'.",
		 newOutput);
case ERROR:
	logError("Potential I/O or permissions error looking for '%s', aborting transform.",
		 newOutput);
	break;
// A declined overwrite is not fatal here; prepareDestinationsAux counts it and decides afterwards.
case CANCEL:
	++countNotOverwritten;
	break;
default:
	break;
}	// end verifying overwrite non-data

if (temp != Constants.LocalStatus.OKAY)
	return temp;

// reject outputs lying under any banned ancestor
for (Path banned : illegalAncestors) {
	if ( newOutput.startsWith(banned) ) {
		return Constants.LocalStatus.ERROR;
	}
}

// partial success; validation continues in another step
return Constants.LocalStatus.OKAY;
}

/**
 * Opens outputs[outidx] for writing into outputStreams[outidx]. If another entry of this job
 * already holds a lock on that name, the name is altered and the open is retried. Returns
 * FAIL_NONE, or FAIL_UNEXPECTED after an I/O error.
 */
private int assignOpenStream(String LOGREFIX, int outidx)
{
Path temp, ptr[] = new Path[] { null };

// note caller takes care of LocalStatus[outidx]; this method
// uses null to test whether open failed for other reasons
outputStreams[outidx] = null;

// try open, modulating name only when locks fail
do {
	temp = Objects.requireNonNull(outputs[outidx], "null aOS output path");

	try {
		// mknew may fill ptr[0] with a path, which the lock-conflict branch below reads.
		outputStreams[outidx] = TSARFileOutputStream.mknew(temp, true, ptr);

		LOG.trace("{} opened stream for destination entry {}",
			  LOGREFIX, outidx);
	} catch (OverlappingFileLockException ofle) {
		LOG.trace("{} destination entry {} already opened and locked for another entry!",
			  LOGREFIX, outidx);

		Pattern p = Pattern.compile("(\\d+)\\.");
		String replace = null, orig = "320";

		if (ptr[0] != null)
			orig = ptr[0].toString();

		// Takes the first run of digits that is followed by a dot in orig as the extra name
		// element.
		do {
			Matcher m = p.matcher(orig);

			if (m.find())
				replace = m.group(1);

			orig = "320" + orig;
		} while (replace == null);


		// The digits are inserted just before the last element of the split name, the parts are
		// rejoined with dots, and the result is resolved beside the original. The outer loop then
		// retries the open under the new name.
		List<String> pp = FileUtils.splitSeparator(temp);
		pp.add(pp.size() - 1, replace);

		String temps = StringUtils.join(pp, ".");

		// should never throw
		outputs[outidx] = temp.resolveSibling(temps);

		logWarning("The output file '%s' is already claimed for use by another file.  The name '%s' will be substituted instead.",
			   temp, outputs[outidx]);
	} catch (IOException ioe) {
		// The stream slot stays null and the error code goes back to prepareDestinationsAux, which
		// stops preparing.
		logError(ioe, "Error opening '%s' for writing.", temp);
		return FAIL_UNEXPECTED;
	}
} while (outputStreams[outidx] == null);

return FAIL_NONE;
}

/**
 * Computes one output path per expected output, validates each, and opens streams for those still
 * OKAY. Returns a FAIL_ code that the public wrapper stores in failed.
 */
private int prepareDestinationsAux()
{

final String LOGREFIX = "prepDest[" + mode.ordinal() + ']';

checksDone.add(Checks.DESTINATIONS);

// prerequisite beginning checks
if ( ! checksDone.contains(Checks.INPUTS) ) { // avoid extra runs
	// Input failures are returned directly, before any output is created or directory made.
	int status = checkInputsAux();

	if (status != FAIL_NONE)
		return status;
}

// clean decks
outputs = null;
outputStats = null;
outputStreams = null;

int expected = -1;

// derive outputs count, evaluate destination directory, cannot proceed
// until we have everything set, destinationFile ensured to exist
switch (mode) {
case ARCHIVE:
	expected = 1;

	if (destinationFile == null) {
		logError("No destination file provided for output of the archive.");
		return FAIL_NOFILES;
	}

	break;
case ENCRYPT:
case DECRYPT:
	// set expected
	expected = beginFiles.length;

	// check directories
	if (destinationFile != null && expected > 1 &&
	    ! destinationFile.isDirectory()) {
		// Several outputs need a directory. An existing non-directory fails, and a missing one is
		// created along with its parents. A single input may still name a plain file as its
		// output.
		if (destinationFile.exists()) {
			logError("Destination %s is not a directory.",
				 destinationFile);
			return FAIL_NOTFILE;
		} else if ( ! destinationFile.mkdirs() ) {
			logError("Failed to create destination directory %s (log may contain more information).",
				 destinationFile);
			return FAIL_NOTFILE;
		}
	}

	break;
case EXPAND:
	// share handling
	expected = 1;

	// check directories
	if (destinationFile == null) {
		logError("No destination path provided for expansion of the archive.");
		return FAIL_NOFILES;
	} else if ( ! destinationFile.isDirectory() ) {
		// Expansion needs a directory destination, created along with its parents if missing.
		if (destinationFile.exists()) {
			logError("Expansion destination %s is not a directory.",
				 destinationFile);
			return FAIL_NOTFILE;
		} else if ( ! destinationFile.mkdirs() ) {
			logError("Failed to create destination directory %s (log may contain more information).",
				 destinationFile);
			return FAIL_NOTFILE;
		}
	}

	break;
default:
	break;
}

LOG.trace("{} looking at {} total expected output(s)", LOGREFIX, expected);


// start modifying
outputs = new Path[expected];
outputStats = new Constants.LocalStatus[expected];
Arrays.fill(outputStats, Constants.LocalStatus.UNKNOWN);
countNotOverwritten = 0;	// in case methods return entry-wise

// finds an earlier output (below the given index) equal to the given path
final Path[] outputPaths = outputs;
SysUtils.CallableN<Integer> gi = new SysUtils.CallableN<Integer>() {
	@Override
	public Integer call(Object... ap_args) throws Exception {
		Path key = (Path) ap_args[0];
		int threshold = (Integer) ap_args[1];

		for (int i = 0; i < threshold; ++i) {
			Path curr = outputPaths[i];
			if (curr != null && curr.equals(key))
				return i;
		}

		return -1;
	}
};

// extract paths
Path[] exists = new Path[beginFiles.length];
String[] inNames = new String[beginFiles.length];

for (int i = 0; i < beginFiles.length; ++i) {
	exists[i] = beginFiles[i].getFullPath();
	inNames[i] = beginFiles[i].getStoredName();
}


// compute paths
Path curr;
String temps;


switch (mode) {
case ARCHIVE:
	// Limit 0 means no collision lookup for the single archive. "collection" is the source name
	// shown if the user declines to overwrite.
	curr = destinationFile.toPath();

	outputStats[0] = prepCheckPotentialOutput(curr, "collection",
						  exists,
						  gi, 0);
	// A status whose value is not positive aborts the whole preparation with FAIL_OUTCHECK; the
	// same test follows each entry below.
	if (outputStats[0].value <= 0)
		return FAIL_OUTCHECK;

	outputs[0] = curr;
	break;
case ENCRYPT:
	for (int idx = 0; idx < expected; ++idx) {
		Path temp = exists[idx];

		// Example: /in/report.txt with no destination becomes /in/report.txt.wzd; with a
		// destination directory /out it becomes /out/report.txt.wzd, taken from the stored name.
		if (destinationFile == null) {
			curr = temp.resolveSibling(String.valueOf(temp.getFileName()) + ".wzd");
		} else if (destinationFile.isDirectory()) {
			curr = destinationFile.toPath()
			       .resolve(inNames[idx] + ".wzd");
		} else {
			curr = destinationFile.toPath();
		}

		outputStats[idx] = prepCheckPotentialOutput(curr,
							    inNames[idx],
							    exists,
							    gi, idx);
		if (outputStats[idx].value <= 0)
			return FAIL_OUTCHECK;
		outputs[idx] = curr;

		LOG.trace("{} entry {} encrypting <<{}>> to <<{}>>",
			  LOGREFIX, idx, temp, curr);

	}

	break;
case DECRYPT:
	final String decrStr = "_decrypted";

	for (int idx = 0; idx < expected; ++idx) {
		// get encrypted path
		Path temp = exists[idx];

		// derive candidate output path
		if (FileUtils.hasExtension(temp, ".wzd")) {
			// A .wzd input loses its extension through FileUtils.stripExtension; any other name
			// gets _decrypted appended. For example, /in/notes with no destination becomes
			// /in/notes_decrypted.
			temps = FileUtils.stripExtension(temp);
		} else {
			// calculate with suffix appended to last filename
			temps = temp.getFileName().toString() + decrStr;
		}

		if (destinationFile == null) {
			// use temps adjacent
			curr = temp.resolveSibling(temps);
		} else if (destinationFile.isDirectory()) {
			// The stored name, which may contain subdirectories, is resolved under the destination
			// and its last element replaced. Stored a/notes decrypted into /out gives
			// /out/a/notes_decrypted.
			curr = destinationFile.toPath()
			       .resolve(inNames[idx])
			       .resolveSibling(temps);
		} else {
			curr = destinationFile.toPath();
		}

		outputStats[idx] = prepCheckPotentialOutput(curr,
							    inNames[idx],
							    exists,
							    gi, idx);
		if (outputStats[idx].value <= 0)
			return FAIL_OUTCHECK;
		outputs[idx] = curr;

		LOG.trace("{} entry {} decrypting <<{}>> to <<{}>>",
			  LOGREFIX, idx, temp, curr);
	}
	break;
case EXPAND:
	// single input expanded into the destination directory;
	// streams are opened per entry during expansion
	curr = destinationFile.toPath();
	// A fresh one-element status array is used and no streams are opened here; returning now also
	// skips the overwrite bail-out, since expansion checks overwrites per entry.
	outputStats = new Constants.LocalStatus[] { Constants.LocalStatus.UNKNOWN };
	outputStreams = null;

	outputs[0] = curr;

	LOG.trace("{} expanding to <<{}>>",
		  LOGREFIX, curr);
	return FAIL_NONE;
default:
	break;
}	// end creating outputs

// maybe bail
if (countNotOverwritten > 0 &&
    (mode == Mode.ARCHIVE || countNotOverwritten == expected ||
     ! handler.continueAfterNotOverwrite(countNotOverwritten,
				expected - countNotOverwritten))) {
	// Stops when a skipped output belongs to an archive, when every output was skipped, or when
	// the handler declines to go on. Example: with 3 outputs and 1 declined, the handler gets
	// continueAfterNotOverwrite(1, 2); the default handler answers false.
	return FAIL_NOTOVER;
}


// allocate streams
outputStreams = new OutputStream[expected];
for (int idx = 0; idx < expected; ++idx) {
	if (outputStats[idx] != Constants.LocalStatus.OKAY)
		continue;

	int condition = assignOpenStream(LOGREFIX, idx);
	if (condition != FAIL_NONE)
		return condition;

	// Reset to UNKNOWN, so an opened output counts as good only after its mode method records
	// OKAY.
	outputStats[idx] = Constants.LocalStatus.UNKNOWN;
}	// end preallocation


// done at last
return FAIL_NONE;
}

//
// "public" results:  doTransform and companion; write the output
//

public synchronized void doTransform()
{
// failed stays FAIL_STARTING while the job runs, so isFailed is true mid-transform; the finally
// below clears it whatever happens.
percentComplete = 0.0;
failed = WzdTransformer.FAIL_STARTING;
stopwatch.reset();

// "running" goes false to true here and back to true to false once the mode method returns, with
// the stopwatch running between the two.
fire("running", false, true);
stopwatch.start();

// Gives streams the providers and options. bind(index) picks which prepared salt getSalt returns
// for the current output.
final StreamParams params = new StreamParams() {
	private WzdMeta cachedMeta;

	@Override
	public WzdMeta getWzdMeta() {
		// Assembled on first use and then reused for every file of this transform.
		if (cachedMeta == null) {
			cachedMeta = assembleWzdMeta();
		}
		return cachedMeta;
	}

	private WzdMeta assembleWzdMeta() {
		return options.meta;
	}

	@Override
	public SecureRandomSource getSecureRandomSource() {
		return prov_SecureRandom;
	}

	@Override
	public MessageDigestSource getMessageDigestSource() {
		return prov_MessageDigest;
	}

	@Override
	public Hut8.Hut4 getKeyUtils() {
		return prov_KeyUtils;
	}

	@Override
	public int getCompression() {
		return (options.compress ? WzdConstants.COMPRESS_MED : WzdConstants.COMPRESS_NONE);
	}

	@Override
	public CipherSource<WzdException> getCipherSource() {
		return cipherclerk;
	}

	@Override
	public byte[] getSalt() {
		return salts.getSalt(this.saltIndex);
	}
};

boolean success = false;
try {
	// Each mode method returns false only when it stops before writing anything: a key failure or
	// unreadable input sizes.
	switch (mode) {
	case ARCHIVE:
		LOG.info("Archiving starting.");
		success = archiveFiles(params);
		LOG.info("Archiving finishing.");
		break;
	case ENCRYPT:
		LOG.info("Encryption starting.");
		success = encryptFilesToFiles(params);
		LOG.info("Encryption finishing.");
		break;
	case DECRYPT:
		LOG.info("Decryption starting.");
		success = decryptFilesToFiles(params);
		LOG.info("Decryption finishing.");
		break;
	case EXPAND:
		LOG.info("Expansion starting.");
		success = expandArchiveToDir(params);
		LOG.info("Expansion finishing.");
		break;
	}
} catch (Throwable uhe) {
	// Any Throwable from a mode method leaves success false, so only the stopwatch stop, the
	// running event and the latch release below take place.
	LOG.error("doTransform p1 fatal error, dumping stack");
	EncryptionWizard.logFailure("doTransform", uhe);
}

stopwatch.stop();
fire("running", true, false);

try {
	// The early return still runs the finally, so blockUntilFinished is released even for a failed
	// job.
	if (success == false) {
		LOG.error("doTransform incomplete and returning early");
		return;
	}

	// check statuses and report
	for (int i = 0; i < outputStats.length; ++i) {
		// overcautious close
		if (outputStreams != null) {
			// Closes any stream still open. The mode methods may already have closed some, and
			// EXPAND has no stream array at all.
			try {
				if (outputStreams[i] != null)
					outputStreams[i].close();
			} catch (IOException ioe) {
				LOG.error("doTransform fallback close error, dumping stack");
				EncryptionWizard.dumpFailure("doTransform", ioe);
			}
		}

		// success?  bad?
		Constants.LocalStatus x = outputStats[i];
		// UNKNOWN and ERROR entries go to maybeEraseBadFile. UNKNOWN includes outputs that were
		// opened but never reached after a mode method stopped at an earlier failure.
		switch (x) {
		case CANCEL:
			LOG.warn("doTransform completed, but output entry {} '{}' has status CANCEL",
				 i, outputs[i]);
			break;
		case OKAY:
			break;
		default:
			LOG.error("doTransform completed, but output entry {} has status {}, possibly deleting bad '{}'",
				  i, x.name(), outputs[i]);
			maybeEraseBadFile(outputs[i]);
			break;
		}
	}

	// we have the time still
	LOG.info("Time spent transforming: {} not including cleanup", stopwatch.format());
} catch (Throwable tert) {
	LOG.error("doTransform p2 fatal error, dumping stack");
	EncryptionWizard.logFailure("doTransform", tert);
} finally {
	// reset/reclaim resources
	outputStreams = null;
	// Streams are dropped and failed cleared here, so after a transform isFailed is false and the
	// outcome is read from the errors list and events.
	failed = FAIL_NONE;

	// corresponds with blockUntilFinished
	latch.countDown();
}
}


/**	<p>Encrypt multiple files with a bunch of keys.</p>
 *
 */
protected boolean encryptFilesToFiles(final StreamParams params)
{
// verify key setup
int keycheck[] = checkKeying();
// An unusable key set stops the job before any output is written.
if (keycheck[0] < 1) {
	logError("Unable to encrypt.");
	return false;
}

long totsize;

try {
	// Total input size drives the per-file progress share below.
	totsize = FileUtils.totalSize(beginFiles);
} catch (IOException ioe) {
	logError(ioe, "Could not fetch sizes of input files!");
	return false;
}

// entries without an open output stream are skipped
for (int jdx = 0; jdx < beginFiles.length && !handler.isCancelled(); ++jdx) {
	EWFile ewf = beginFiles[jdx];
	Path in = ewf.getFullPath();
	Path outp = outputs[jdx];
	OutputStream out = outputStreams[jdx];

	// scale progress by this file's share of the total
	params.bind(jdx);
	// Example: a 400-byte file in a 1000-byte job has a share of 0.4. If inputs are to be securely
	// erased, copying fills half of that (0.2) and erasing the other 0.2.
	currentFileProportion = ((double)ewf.getFileSize() / (double)totsize);
	fire("file_processing", ewf.getStoredPath());
	LOG.debug("Processing {}", ewf.getStatistics());

	// A null stream means the output was declined during preparation.
	if (out == null) {
		// skip file
		fire("file_skipped", ewf.getFullPath());
		continue;
	}

	// status and cleanup setup
	Constants.LocalStatus status = Constants.LocalStatus.UNKNOWN;


	// Encrypt the file stream unless it was canceled.
	LOG.debug("Using compression {} and metadata {}",
		  params.getCompression(), params.getWzdMeta()
	);
	// Writing the WZD headers happens when the stream is created, so a failure here still leaves
	// status UNKNOWN.
	try (WzdOutputStream wzdout = startOutputStream(out, params);) {
		// OKAY from here on unless the copy is cancelled or an exception changes it.
		status = Constants.LocalStatus.OKAY;
		LOG.debug("Opened new WzdOutputStream for {}",
				outp);
		// Build new entry from existing stored fields

		WzdEntry ent = WzdEntry.newEntryExistingFile(ewf.getFullPath(),
			ewf.getStoredName(), uilogcb);

		LOG.debug("Index {} gathered {}", jdx, ent);

		// One entry per output file: the input's path supplies the data and its stored name the
		// name inside the WZD file.
		wzdout.newEntry(ent);
		LOG.debug("Prepared new output entry for encrypting to {}",
				outp);

		if (options.deleteInput && options.secureErase) {
			currentProcessProportion = 0.5d;
		} else {
			currentProcessProportion = 1.0d;
		}

		try (InputStream cache = Files.newInputStream(ewf.getFullPath());) {
			// totalsize is this file's size and the offset is 0; a result of -1 means the user
			// cancelled or the output was closed asynchronously.
			if (copyStream(cache, wzdout, buffer, ewf.getFileSize(),
				       0L) == -1) {
				status = Constants.LocalStatus.CANCEL;
				// Cancel ends the WZD stream without finishing it, and the finally then erases the
				// partial output.
				wzdout.abortAndClose();
			}
		}

		// The input is erased only once the output has closed cleanly.
		if (options.deleteInput && status == Constants.LocalStatus.OKAY) {
			// The output is closed before the input is erased, so the input goes away only after
			// its output is complete; the resource close at block end then runs on an
			// already-closed stream.
			wzdout.close();
			eraseFile(in);
		}
	} catch (TSARException tsare) {
		// Reports trouble with the locked output file and warns that removal may have to wait
		// until the program exits.
		logError(tsare.getCause(), "Error encrypting '%s':  %s",
				in, tsare.getMessage());
		handler.permWarning(ERROR_REMOVE_ON_EXIT);
	} catch (IOException ioe) {
		// Status still UNKNOWN means the failure came while opening and writing headers; otherwise
		// it came during encryption.
		String msgFormat = "Error opening '%s' and writing headers:  %s";

		if (status != Constants.LocalStatus.UNKNOWN)
			msgFormat = "Error encrypting '%s':  %s";

		status = Constants.LocalStatus.ERROR;
		logError(ioe, msgFormat, outp, ioe.getMessage());
	} catch (Throwable any) {
		// Unexpected failures are dumped with any suppressed close failures, and the entry is
		// treated as failed.
		status = Constants.LocalStatus.UNKNOWN;
		EncryptionWizard.dumpFailure("uncaught eFTF failure", any);
		Throwable both[] = any.getSuppressed();

		for (Throwable bt : both)
			EncryptionWizard.dumpFailure("uncaught eFTF also suppressed:", bt);
	} finally {
		// Zeroed after each file so the input's bytes do not remain in the shared buffer.
		Arrays.fill(buffer, (byte) 0);
		outputStats[jdx] = status;

		switch (status) {
		case UNKNOWN: // AKA io ex
		case ERROR:
		case CANCEL:
			// Returning from finally ends the loop at the first failure but still yields true, so
			// doTransform goes on to check every status; outputs not reached stay UNKNOWN.
			fire("file_failed", in);
			maybeEraseBadFile(outp);
			// stop at the first failed file
			return true;
		case OKAY:
			LOG.info("Encrypted {} to {}",
				      ewf.getStoredName(), outp);
			fire("file_transformed", ewf, outp);
			break;
		default:
			break;
		}
	}

	// next please
}

return true;
}

/** <p>Archive multiple files and encrypt with a bunch of keys.</p>
 *
 */
protected boolean archiveFiles(final StreamParams params)
{
// verify key setup
if (checkKeying()[0] < 1) {
	logError("Unable to archive.");
	return false;
}

// archive only, percentages are linear
currentProcessProportion = 1.0d;
currentFileProportion = 1.0d;

// copiedlen carries the bytes already archived and is passed to copyStream as its start offset;
// each chunk adds its length over totsize to progress.
long copiedlen = 0L, totsize;

try {
	totsize = FileUtils.totalSize(beginFiles);
} catch (IOException ioe) {
	logError(ioe, "Could not fetch sizes of input files!");
	return false;
}

// all inputs go into the single archive output
LOG.debug("Using compression {} and metadata {}",
	  params.getCompression(), params.getWzdMeta()
);
Path outp = outputs[0];
OutputStream out = outputStreams[0];

// The single archive output uses the one prepared salt.
params.bind(0);

// status and cleanup setup
Constants.LocalStatus status = Constants.LocalStatus.UNKNOWN;

// Encrypt the file stream unless it was canceled.
try (WzdOutputStream wzdout = startOutputStream(out, params);) {
	// One archive stream holds every entry; closing it at the end of the try finishes the archive.
	status = Constants.LocalStatus.OKAY;
	LOG.debug("Opened new WzdOutputStream for {}",
		  outp);

	// The label lets a cancel inside the nested switch end the whole entry loop.
	entries:
	for (int a= 0; a < beginFiles.length && !handler.isCancelled(); ++a) {

		final EWFile ewf = beginFiles[a];
		Path localpath = ewf.getFullPath();
		String localname = ewf.getStoredName();
		fire("file_processing", ewf.getStoredPath());
		LOG.debug("Processing {}", ewf.getStatistics());

		// Per-entry outcome; it stays UNKNOWN if an exception escapes before a case sets it.
		Constants.LocalStatus ustatus = Constants.LocalStatus.UNKNOWN;
		try {
			WzdEntry ent = WzdEntry.newEntryExistingFile(localpath, localname, uilogcb);

			LOG.debug("Index {} gathered {}", a, ent);

			wzdout.newEntry(ent);
			LOG.debug("Prepared new output entry for archiving of {}", localname);

			// entry type bits
			int ettyp = (ent.flags() & WzdConstants.FILE_FLAG_TYPE_MASK);

			// The type bits of the entry's flags choose how it is written: plain files copy data,
			// directories only write their entry.
			switch (ettyp) {
			case WzdConstants.FILE_FLAG_TYPE_PLAIN:
				try (InputStream cache = Files.newInputStream(localpath);) {
					long current = copyStream(cache, wzdout, buffer, totsize, copiedlen);

					// On cancel the stream is aborted and the loop left; the per-entry finally
					// below still runs for this entry.
					if (current == -1) {
						// we marked partial success
						status = ustatus = Constants.LocalStatus.CANCEL;

						// cleanup
						wzdout.abortAndClose();
						break entries;
					} else {
						// The running offset keeps progress linear across entries.
						copiedlen += current;
						ustatus = Constants.LocalStatus.OKAY;
					}
				} catch (WzdException we) {
					// handled below, set ustatus
					errors.add(we.getMessage());
					ustatus = Constants.LocalStatus.ERROR;
				}

				break;
			case WzdConstants.FILE_FLAG_TYPE_DIR:
				// directory, nothing to copy
				ustatus = Constants.LocalStatus.OKAY;
				break;
			case WzdConstants.FILE_FLAG_TYPE_SYMLINK:
			case WzdConstants.FILE_FLAG_TYPE_SPECIAL:
				// Symlinks and special files get an entry header but no data, and are counted as
				// failed.
				logError("Entry '%s' is not a supported file type yet.",
					 		ewf.getStoredName());
				ustatus = Constants.LocalStatus.ERROR;
				break;
			}
		} catch (IOException ioe) {
			// ustatus stays UNKNOWN here, so the finally below counts the entry as failed.
			logError(ioe, "Error while archiving entry '%s'",
				 ewf.getStoredName());
		} finally {
			// individual status assessments
			switch (ustatus) {
			// A failed or cancelled entry sets the archive's status to ERROR, so the finished
			// archive is erased below. A cancel during copy also ends here, with its CANCEL
			// replaced by ERROR.
			case UNKNOWN: // AKA io ex
			case ERROR:
			case CANCEL:
				fire("file_failed", localpath);
				status = Constants.LocalStatus.ERROR;
				break;
			case OKAY:
				LOG.info("Archived {} in {}", localname, outp);
				fire("file_processed", localname);
				break;
			default:
				break;
			}

			// next please
		}
	}
} catch (TSARException tsae) {
	// Reports trouble with the locked archive file and warns that removal may wait until exit.
	logError(tsae.getCause(), "Error archiving '%s':  %s",
		 outp, tsae.getMessage());
	handler.permWarning(ERROR_REMOVE_ON_EXIT);
} catch (IOException ioe) {
	// Status still UNKNOWN means the failure came while opening and writing headers.
	String msgFormat = "Error opening '%s' and writing headers:  %s";

	if (status != Constants.LocalStatus.UNKNOWN)
		msgFormat = "Error archiving to '%s':  %s";

	status = Constants.LocalStatus.ERROR;
	logError(ioe, msgFormat, outp, ioe.getMessage());
} catch (Throwable any) { // really unknown
	status = Constants.LocalStatus.UNKNOWN;
	EncryptionWizard.dumpFailure("uncaught aF failure", any);
	Throwable both[] = any.getSuppressed();

	for (Throwable bt : both)
		EncryptionWizard.dumpFailure("uncaught aF also suppressed:", bt);
} finally {
	Arrays.fill(buffer, (byte) 0);
	// individual status assessments
	outputStats[0] = status;
	// The archive as a whole gets one final outcome and event; failures are offered to
	// maybeEraseBadFile.
	switch (status) {
	case UNKNOWN: // AKA io ex
	case ERROR:
	case CANCEL:
		fire("file_failed", outp);
		maybeEraseBadFile(outp);
		break;
	case OKAY:
		LOG.info("Archive written to {}", outp);
		// The old value is null because no single input corresponds to the archive.
		fire("file_transformed", null, outp);
		break;
	default:
		break;
	}
}

return true;
}

	/**	<p>Encrypt <strong>and open</strong> a single output.</p>
	 */
	public synchronized WzdOutputStream createOutputStream()
	{
		// failed stays FAIL_STARTING on every failure path, so isFailed is true after a null
		// return; only a successfully started stream clears it.
		this.failed = FAIL_STARTING;

		// verify key setup
		if (checkKeying()[0] < 1) {
			// Keys are checked directly because no checkInputs or prepareDestinations run precedes
			// this path.
			logError("Unable to encrypt.");
			return null;
		}
		
		// basics
		WzdOutputStream ans = null;
		
		// A destination file is the one requirement this path has besides keys.
		if (this.destinationFile == null) {
			logError("No output file given for writing.");
			return null;
		}
		// One-slot arrays let assignOpenStream be reused without a prepareDestinations run.
		this.outputs = new Path[] { this.destinationFile.toPath() };
		this.outputStreams = new OutputStream[] { null };
		
		// A failed open returns null without writing headers.
		if (assignOpenStream("cOS", 0) != FAIL_NONE) {
			logError("Error preparing output '%s'.", this.destinationFile);
			fire("file_failed", this.destinationFile.toPath());
			return ans;
		}
		
		OutputStream out = Objects.requireNonNull(outputStreams[0], "cOS null entry");
		// Bound to salt 0, the single salt prepared when there are no input files or only one.
		final StreamParams params = new StreamParams() {
			@Override
			public WzdMeta getWzdMeta() {
				WzdMeta a = options.meta;
				LOG.debug("cOS/sOS using metadata {}", a);
				return a;
			}

			@Override
			public SecureRandomSource getSecureRandomSource() {
				return prov_SecureRandom;
			}

			@Override
			public MessageDigestSource getMessageDigestSource() {
				return prov_MessageDigest;
			}

			@Override
			public Hut8.Hut4 getKeyUtils() {
				return prov_KeyUtils;
			}

			@Override
			public int getCompression() {
				return (options.compress ? WzdConstants.COMPRESS_MED : WzdConstants.COMPRESS_NONE);
			}

			@Override
			public CipherSource<WzdException> getCipherSource() {
				return cipherclerk;
			}

			@Override
			public byte[] getSalt() {
				return salts.getSalt(this.saltIndex);
			}
		}.bind(0);
				
		try {
			// Returns with headers written; the caller writes the payload and closes the stream.
			ans = startOutputStream(out, params);
			LOG.debug("Opened new output stream for {}", this.destinationFile);
			this.failed = FAIL_NONE;
		} catch (WzdException e) {
			logError(e, "Error opening output '%s' and writing headers.", this.destinationFile);
			this.errors.add(e.getMessage());
			fire("file_failed", this.destinationFile.toPath());
			// A destination whose headers failed is deleted unless deleteFailedOutput is off, as
			// it is for keychain saving.
			if (this.options.deleteFailedOutput) {
				try {
					this.destinationFile.delete();
				} catch (Exception e1) {
					logError(e1,"Error deleting partially encrypted file '%s'",this.destinationFile);
				}
			}
		}
		return ans;
	}
	
	/**
	 * Asserts that checkKeying ran and a provider was set, checked only when assertions are
	 * enabled. On a header failure the raw stream is closed before rethrowing, because the caller
	 * never receives a WzdOutputStream to close.
	 */
	private WzdOutputStream startOutputStream(OutputStream out, StreamParams params) throws WzdException {
		assert (this.checksDone.contains(Checks.KEYS_SUPPLIED));
		assert (this.checksDone.contains(Checks.PROVIDERS_SET));	
		try {
			return new WzdOutputStream
				(out, this.keySize, this.passphrases,
				    this.encryptKeys, params);
		} catch (WzdException we) {
			try { out.close(); } catch (IOException e) { }
			throw we;
		}
	}

/**	<p>Decrypt multiple files with a pre-selected key.</p>
 *
 */
protected boolean decryptFilesToFiles(final StreamParams params)
{
// keycheck[1] tells whether the one accepted credential is a passphrase.
int keycheck[] = checkKeying();

int pwlen = keycheck[1];
long totsize;

if (keycheck[0] < 1) {
	logError("Unable to decrypt.");
	return false;
}

try {
	totsize = FileUtils.totalSize(beginFiles);
} catch (IOException ioe) {
	logError(ioe, "Could not fetch sizes of input files!");
	return false;
}

// Only the first passphrase is used; checkKeying has already refused more than one credential.
Pass accepted = pwlen > 0 ? passphrases[0] : null;
boolean restarting = false; // set when the current file must be decrypted again

// jdx advances only in the finally when no restart is pending, so a restart reads the same input
// again.
for (int jdx = 0; jdx < beginFiles.length && !handler.isCancelled(); ) {
	// entries without an open output stream are skipped
	EWFile ewf = beginFiles[jdx];
	Path in = ewf.getFullPath();
	Path outp = outputs[jdx];
	OutputStream out = outputStreams[jdx];

	// scale progress by this file's share of the total
	params.bind(jdx);
	currentFileProportion = ((double)ewf.getFileSize() / (double)totsize);
	// Two values are passed: the old value marks a restarted pass with "(RESTARTED)" and is null
	// otherwise.
	fire("file_processing", restarting ?  Paths.get("(RESTARTED)") : null, ewf.getStoredPath());
	LOG.debug("Processing {}", ewf.getStatistics());

	// A null stream means the output was declined during preparation; a pending restart keeps jdx
	// unchanged.
	if (out == null) {
		// skip file
		fire("file_skipped", in);

		if (!restarting)
			++jdx;

		continue;
	}

	// optionally output metadata
	if (options.metaOutput != null && !restarting) {
		// Metadata is written once per input and not again on a restarted pass.
		WzdMeta meta = ewf.metadata();

		if (meta != null) {
			meta.writeOut(options.metaOutput, ewf.getStoredName());

			LOG.debug("Stored metadata to external file");
		}
	}

	// status and cleanup setup
	Constants.LocalStatus status = Constants.LocalStatus.UNKNOWN;

	// The header peeked from the input selects the format; the passphrase or the key pair unlocks
	// it.
	try (WzdInputStream wzdin = WzdInputStream.readWZD(ewf.peekdata(),
							   accepted,
							   decryptKeyPair,
							   params,
							   uilogcb, false);) {
		// A null stream means the header could not be read as a supported format.
		if (wzdin == null) {
			throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
		}
		// OKAY from here unless the entry, the copy or verification fails.
		status = Constants.LocalStatus.OKAY;
		LOG.debug("Opened new WzdInputStream for {}",
			  in);

		WzdEntry ent = null;

		// A decrypted file must hold at least one entry; an empty one is an error but still
		// reaches the finally.
		try {
			ent = wzdin.nextEntry();

			if (ent == null)
				throw new WzdException("next entry immediately empty; WZD file potentially damaged?");
		} catch (WzdException we) {
			errors.add(we.getMessage());
			status = Constants.LocalStatus.ERROR;
		}

		if (ent != null) {
			LOG.debug("Prepared new input entry for decrypting out of {}",
				  in);

			if (options.deleteInput && options.secureErase) {
				currentProcessProportion = 0.5d;
			} else {
				currentProcessProportion = 1.0d;
			}

			// Progress before the copy, kept so a restart can roll it back.
			double preOpt = percentComplete;
			// fail17 is true on the restarted pass, so a second verification failure is not
			// retried again.
			boolean fail17 = restarting;
			restarting = false;

			// totalsize is this file's size, so the copy covers exactly this file's progress
			// share.
			if (copyStream(wzdin, out, buffer,
				       ewf.getFileSize(), 0) == -1) {
				status = Constants.LocalStatus.CANCEL;
				wzdin.abortAndClose();
			} else {
				// Verification runs only after the whole payload has been copied out.
				if (wzdin.verifyAndClose() == false) {
					boolean verifyKO = true;
					WzdInputFact errfile = ewf.peekdata();

					// possible error 17 only applies to newer formats
					if (errfile.fver > 2) {
						// First failure on a format version above 2: if the output can be rewound,
						// the file is decrypted again with a one-byte buffer and progress rolled
						// back. An output of any other type falls through to a real failure.
						if (!fail17) {
							// first failure: retry once with a tiny buffer
							if (out instanceof TSARFileOutputStream) {
								((TSARFileOutputStream)out).rewind();
								buffer = new byte[1];

								logWarning("Output file '%s' potential error 17, restarting with workaround buffers.",
									   outp);
								restarting = true;
								verifyKO = false;
								percentComplete = preOpt;
							}
						} else {
							// Second failure: ERROR unless the user accepts the output. The
							// handler is asked unless a NEVER or ALWAYS answer is already stored.
							status = Constants.LocalStatus.ERROR;

							if (options.ignoreE17 == Constants.UserChoice.NEVER ||
							    options.ignoreE17 == Constants.UserChoice.ALWAYS) {
								;
							} else {
								try (SysUtils.Stopwatch.T puttn = stopwatch.pause()) {
									options.ignoreE17 = handler.ignorePossibleE17(outp);
								}
							}

							if (options.ignoreE17.positive()) {
								verifyKO = false;
								status = Constants.LocalStatus.OKAY;
								logWarning("Output file '%s' false positive error 17 ignored by user.",
									   outp);
								// Accepted output: a full-size buffer replaces the one-byte buffer
								// used for the retry.
								buffer = new byte[BUFSIZE];
							}
						}
					}

					// Any remaining verification failure becomes a WzdException, handled as an I/O
					// error below.
					if (verifyKO) {
						// real failure, throw forward
						throw new WzdException("Verification of file contents failed.");
					}
				}

				// A pending restart keeps the output open for the next pass.
				if (!restarting) {
					// close, then do affirmative stuff
					boolean closed = true;

					try {
						out.close();
					} catch (TSARException tsare) {
						logError(tsare.getCause(), "Error decrypting '%s':  %s",
							 		in, tsare.getMessage());
						handler.permWarning(ERROR_REMOVE_ON_EXIT);
					} catch (IOException ioe) {
						// flush failure
						logWarning("Problem while closing '%s', details follow:  %s", outp, ioe.getMessage());
						// A failed close keeps the input from being erased, since the output may
						// be incomplete.
						closed = false;
					}

					if (closed && options.deleteInput && status == Constants.LocalStatus.OKAY)
						eraseFile(in);
				}
			}
		}
	} catch (IOException ioe) {
		// Status still UNKNOWN means the failure came while opening and reading headers; otherwise
		// it came during decryption.
		String msgFormat = "Error opening '%s' and reading headers:  %s";

		if (status != Constants.LocalStatus.UNKNOWN)
			msgFormat = "Error decrypting '%s':  %s";

		status = Constants.LocalStatus.ERROR;
		logError(ioe, msgFormat, in, ioe.getMessage());

		// Errors tagged "badkey" get an extra hint pointing to the help window.
		if (WzdException.compAncillary(ioe, "badkey"))
			logError("For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; in <a href = \"\">the help window</a>.");
	} catch (Throwable any) {
		status = Constants.LocalStatus.UNKNOWN;
		EncryptionWizard.dumpFailure("unhandled dFTF failure", any);
		Throwable both[] = any.getSuppressed();

		for (Throwable bt : both)
			EncryptionWizard.dumpFailure("uncaught dFTF also suppressed:", bt);
	} finally {
		// clear work space
		Arrays.fill(buffer, (byte) 0);

		// A restart skips status recording and the index step, so the same input runs again.
		if (restarting) {
			LOG.info("Restarting decryption of {}", ewf.getStoredName());
		} else {
			outputStats[jdx] = status;
			switch (status) {
			case UNKNOWN: // AKA io ex, mandatory failure
			case ERROR:
			case CANCEL:
				// Returning from finally stops at the first failed file but still yields true, so
				// doTransform checks every status.
				fire("file_failed", in);
				// Closed first, so the holding file cannot land on the output after it is erased.
				try { out.close(); } catch (IOException e) { }
				maybeEraseBadFile(outp);
				// stop at the first failed file
				return true;
			case OKAY:
				LOG.info("Decrypted {} to {}",
					      ewf.getStoredName(), outp);
				fire("file_transformed", ewf, outp);
				break;
			default:
				break;
			}

			// done with ack and cleanup of entry
			++jdx;
		}

		// next please
	}
}

return true;
}


/**	<p>Expand an archive into the destination directory.</p>
 *
 */
protected boolean expandArchiveToDir(final StreamParams params)
{
// verify key setup
int keycheck[] = checkKeying();
// An unusable key set stops the job before any output is written.
if (keycheck[0] < 1) {
	logError("Unable to expand.");
	return false;
}

// percentage reporting
long copiedlen = 0L, totsize;

// Progress is linear over the archive's file size: each extracted chunk adds its length over
// totsize.
currentProcessProportion = 1.0d;
currentFileProportion = 1.0d;

// only the first input is expanded
Pass accepted = (keycheck[1] > 0 ? passphrases[0] : null);
// checkInputsAux has already trimmed beginFiles to the single archive.
EWFile ewf = beginFiles[0];
Path in = ewf.getFullPath();

// Normalized so the containment test below compares normalized paths on both sides.
Path destdir = outputs[0].normalize();

params.bind(0);
totsize = ewf.getFileSize();


// important metadata processing
if (options.metaOutput != null) {
	WzdMeta meta = ewf.metadata();

	if (meta != null) {
		meta.writeOut(options.metaOutput, ewf.getStoredName());
		LOG.debug("Stored metadata to external file");
	}
}

// status and cleanup setup
Constants.LocalStatus status = Constants.LocalStatus.UNKNOWN;

// Decrypt file stream and grab entries.
try (WzdInputStream wzdin = WzdInputStream.readWZD(ewf.peekdata(), accepted,
						   decryptKeyPair, params, uilogcb, true);) {
	// A null stream means the header could not be read as a supported format.
	if (wzdin == null) {
		throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
	}
	status = Constants.LocalStatus.OKAY;
	LOG.debug("Opened new WzdInputStream for {}",
		  		in);

	// Carried across entries: once POSIX attributes fail, later entries use the basic view only.
	boolean usePosix = true;

	entries:
	while (true) {
		// cancel action, obey
		if (handler.isCancelled()) {
			// A cancel between entries ends expansion with status CANCEL.
			status = Constants.LocalStatus.CANCEL;
			break;
		}

		// loop setup
		Constants.LocalStatus ustatus = Constants.LocalStatus.UNKNOWN;
		long current;
		String localname = null;
		Path destpath = null;
		Path rel = null;

		try {
			// A null entry marks the end of the archive and ends the loop normally.
			WzdEntry ent = wzdin.nextEntry();

			if (ent == null)
				break;
			
			localname = ent.localName();
			// entry type bits
			int ettyp = (ent.flags() & WzdConstants.FILE_FLAG_TYPE_MASK);
			ustatus = Constants.LocalStatus.OKAY;

			LOG.debug("Prepared new entry for expanding {}",
				  localname);

			// calculate output path, verify inside directory
			destpath = destdir.resolve(localname).normalize();

			// Entry names must stay inside the destination. Example: with destdir /out, the name
			// ../etc/x normalizes to /etc/x and is refused, and so is an absolute name outside
			// /out.
			if ( ! destpath.startsWith(destdir) ) {
				logError("Cannot expand entry '%s' because the path escapes the destination directory!",
							 		localname);
				LOG.debug("entrypath '{}'", destpath);
				LOG.debug("destpath '{}'", destdir);

				status = Constants.LocalStatus.ERROR;
				ustatus = Constants.LocalStatus.UNKNOWN;
				break;
			}

			// Reported paths are relative to the destination directory.
			rel = destdir.relativize(destpath);
			// report
			fire("file_processing", rel);
			LOG.debug("Processing {}", rel);

			boolean goForOpen = true;
			// Each entry goes through the same overwrite question as whole files; a stored ALWAYS
			// or NEVER answer applies here too.
			Constants.LocalStatus challenge = queryExistenceOverwrite("from archive " +
					in.getFileName().toString(),
					destpath);

			// check over the returned challenge status;
			// either business is halted or we do it
			switch (challenge) {
			// An existing directory is fine for a directory entry, which is then not recreated;
			// any other entry type ends the expansion.
			case UNKNOWN: // non-overwritten directory
				if (ettyp == WzdConstants.FILE_FLAG_TYPE_DIR) {
					goForOpen = false; // dir at this entry exists
					ustatus = Constants.LocalStatus.OKAY;
				} else {
					logError("Entry '%s' would overwrite a directory with something that isn't a directory.",
						 localname);
					status = Constants.LocalStatus.ERROR;
					ustatus = Constants.LocalStatus.UNKNOWN;
					break entries;
				}
				break;
			case ERROR:
				status = Constants.LocalStatus.ERROR;
				ustatus = Constants.LocalStatus.UNKNOWN;
				break entries;
			// A declined overwrite skips only this entry, but its data is not written out.
			case CANCEL: // nonfatal
				goForOpen = false;
				ustatus = Constants.LocalStatus.CANCEL;
				break;
			// The existing non-directory at destpath is removed first, through the secure eraser
			// when secureErase is on.
			case OKAY:
				// destpath does not point to a directory
				// but exists and should be gone
				eraseFile(destpath);
				break;
			default:
				break;
			}

			if (goForOpen) {
				// Preset to ERROR so a type value matched by no case counts as failed.
				ustatus = Constants.LocalStatus.ERROR;
				switch (ettyp) {
				case WzdConstants.FILE_FLAG_TYPE_PLAIN:
					// Each entry gets its own output stream, closed at the end of this block.
					try (OutputStream outStream = TSARFileOutputStream.mknew(destpath, true)) {
						// Progress runs over the whole archive's size, with copiedlen as the
						// offset.
						current = copyStream(wzdin, outStream, buffer, totsize, copiedlen);

						if (current == -1) {
							status = Constants.LocalStatus.CANCEL;
							wzdin.abortAndClose();
							break entries;
						} else {
							copiedlen += current;
							ustatus = Constants.LocalStatus.OKAY;
						}
					} catch (TSARException tsare) {
						logError(tsare.getCause(), "Error expanding '%s':  %s",
							 		in, tsare.getMessage());
						ustatus = status = Constants.LocalStatus.ERROR;
						handler.permWarning(ERROR_REMOVE_ON_EXIT);
						break;
					} catch (WzdException we) {
						errors.add(we.getMessage());
						ustatus = status = Constants.LocalStatus.ERROR;
						break;
					}

					break;
				case WzdConstants.FILE_FLAG_TYPE_DIR:
					try {
						FileUtils.ensureDir(destpath);
						ustatus = Constants.LocalStatus.OKAY;
					} catch (Error doh) {
						// Failures from ensureDir arrive as an Error; its cause is shown to the
						// user and the entry marked failed.
						logError("Error creating directory '%s':  %s",
							 localname, Log.d(doh.getCause()));
						LOG.error("Error thrown while creating local directory.", doh);
						ustatus = status = Constants.LocalStatus.ERROR;
					}

					break;
				case WzdConstants.FILE_FLAG_TYPE_SYMLINK:
				case WzdConstants.FILE_FLAG_TYPE_SPECIAL:
					logWarning("Entry '%s' is not a supported file type (%d) yet.",
						   localname, ettyp);
					fire("file_skipped", destpath);
					ustatus = Constants.LocalStatus.UNKNOWN;
					// continue skips attribute restoring; the finally sees UNKNOWN and reports
					// nothing more for this entry.
					continue;
				}

				// we got the file in, process the perms
				if (options.restoreAttrs && ustatus == Constants.LocalStatus.OKAY) {
					// The returned flag disables POSIX attempts for later entries once they fail.
					usePosix = restoreAttributes(usePosix, destpath, ent);
				}
			}
		} catch (IOException ioe) {
			// An I/O error on one entry ends the whole expansion.
			logError(ioe, "Error while expanding entry '%s'",
				 		localname);
			ustatus = status = Constants.LocalStatus.ERROR;
			break;
		} finally {
			// individual status assessments
			switch (ustatus) {
			// A failed entry's output is offered for removal, then falls through to be reported as
			// skipped.
			case ERROR:
				maybeEraseBadFile(destpath);
			case CANCEL:
				LOG.info("Skipping past {} and not overwriting {}",
					      localname, destpath);
				fire("file_skipped", destpath);
				break;
			case OKAY:
				LOG.info("Expanded {} to {}",
					      localname, destpath);
				fire("file_processed", rel.toString());
				break;
			default:
				break;
			}	// end entry report

			// next please
		}
	}
} catch (IOException ioe) {
	// Status still UNKNOWN means the failure came while opening and reading headers; otherwise it
	// came during expansion.
	String msgFormat = "Error opening '%s' and reading headers:  %s";

	if (status != Constants.LocalStatus.UNKNOWN)
		msgFormat = "Error expanding '%s':  %s";

	status = Constants.LocalStatus.ERROR;
	logError(ioe, msgFormat, in, ioe.getMessage());

	if (WzdException.compAncillary(ioe, "badkey"))
		logError("For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; in <a href = \"\">the help window</a>.");
} catch (Throwable any) {
	status = Constants.LocalStatus.UNKNOWN;
	EncryptionWizard.dumpFailure("unhandled eATD failure", any);
	Throwable both[] = any.getSuppressed();

	for (Throwable bt : both)
		EncryptionWizard.dumpFailure("uncaught eATD also suppressed:", bt);
} finally {
	// Extracted entries stay on disk whatever the final status; only the entry that failed was
	// offered for removal.
	Arrays.fill(buffer, (byte) 0);
	outputStats[0] = status;

	switch (status) {
	case UNKNOWN: // AKA io ex, mandatory failure
	case ERROR:
	case CANCEL:
		fire("file_failed", in);
		break;
	case OKAY:
		LOG.info("Expanded {} to {}",
			      ewf.getStoredName(), destdir);
		// The new value is null because an expansion has no single output file.
		fire("file_transformed", ewf, null);
		break;
	default:
		break;
	}
}

// clean up
return true;
}


	/**	<p>Decrypt and open a single input.</p>
	 */
	public synchronized WzdInputStream createInputStream()
	{
		final EWFile input;
		WzdInputStream stream = null;
		// failed is FAIL_STARTING until a stream opens, so a null return leaves isFailed true.
		this.failed = FAIL_STARTING;
		
		// verify key setup
		int[] keycheck = checkKeying();
		if (keycheck[0] < 1) {
			logError("Unable to decrypt.");
			return stream;
		}
		
		// check file parameters
		checkInputs();
		
		// checkInputs has replaced failed with its own result; anything but FAIL_NONE ends here
		// with null.
		if (this.failed != FAIL_NONE)
			return stream;
		
		// basics
		if (this.beginFiles.length > 1) {
			// Only the first input is streamed; the rest are reported skipped but kept in
			// beginFiles.
			logWarning("Multiple files submitted; will only decrypt and stream the first file.");
			// report skipped
			for (int i = 1; i < this.beginFiles.length; ++i) {
				fire("file_skipped", this.beginFiles[i].getFullPath());
			}
		}
		input = this.beginFiles[0];
		// Metadata comes from the input file itself, and no salt is supplied when reading.
		final StreamParams params = new StreamParams() {
			@Override
			public WzdMeta getWzdMeta() {
				WzdMeta a = input.metadata();
				LOG.debug("cIS/sIS using metadata {}", a);
				return a;
			}

			@Override
			public SecureRandomSource getSecureRandomSource() {
				return prov_SecureRandom;
			}

			@Override
			public MessageDigestSource getMessageDigestSource() {
				return prov_MessageDigest;
			}

			@Override
			public Hut8.Hut4 getKeyUtils() {
				return prov_KeyUtils;
			}

			@Override
			public int getCompression() {
				return (options.compress ? WzdConstants.COMPRESS_MED : WzdConstants.COMPRESS_NONE);
			}

			@Override
			public CipherSource<WzdException> getCipherSource() {
				return cipherclerk;
			}

			@Override
			public byte[] getSalt() {
				return null;
			}
		};
		
		try {
			// The caller receives the open stream and reads and closes it.
			stream = startInputStream(input, keycheck, params);
			LOG.debug("Opened new input stream for {}", input);
			this.failed = FAIL_NONE;
		} catch (WzdException e) {
			logError(e, "Error opening input %s and reading headers.", input);
			this.errors.add(e.getMessage());
			fire("file_failed", input.getFullPath());
		}
		return stream;
	}
	
	/**
	 * Builds a WzdInputStreamV3 from the file's peeked header, with the first passphrase or null,
	 * and the key pair.
	 */
	private WzdInputStream startInputStream(EWFile file, int[] keycheck, StreamParams params)
			throws WzdException {
		assert (this.checksDone.contains(Checks.KEYS_SUPPLIED));
		assert (this.checksDone.contains(Checks.PROVIDERS_SET));
		
		WzdInputFact meta = file.peekdata();
		assert(meta != null);
		
		WzdInputStreamV3 stream = null;
		Pass accepted = (keycheck[1] > 0 ? this.passphrases[0] : null);
		
		stream = new WzdInputStreamV3(meta, accepted, this.decryptKeyPair, params, this.uilogcb);
		return stream;
	}

/**
 * Applies an expanded entry's stored attributes to fsPath. Returns the usePosix flag, cleared when
 * POSIX views or permissions are unsupported, so the caller stops trying them for later entries.
 */
private boolean restoreAttributes(boolean usePosix, Path fsPath,
		WzdEntry ent)
{
final String entname = ent.localName();
BasicFileAttributeView bfav = null;

try {
	// POSIX view first, so permissions can be restored too; a null view means the file system does
	// not offer it.
	if (usePosix) {
		// try posix first
		bfav = Files.getFileAttributeView(fsPath,
						  PosixFileAttributeView.class);

		if (bfav == null) {
			usePosix = false;
			String add = null;

			try {
				FileStore fs = Files.getFileStore(fsPath);
				add = String.format("[type '%s', name '%s']",
						    fs.type(), fs.name());
			} catch (IOException ioe) {
				add = "[failed to access filestore, error follows:  "
					+ Log.d(ioe) + ']';
			}

			LOG.warn("Tried to restore attributes for '{}' but failed because the filesystem {} does not support POSIX operations.",
				  fsPath, add);
			LOG.warn("POSIX operations will not be attempted for subsequent files in this expansion.  This can be toggled in the Advanced Options.");

			// addWarning records the message in warnings without a log line; the details were
			// logged just above.
			addWarning("Exact file permissions for '%s' may not be restored; see the Log window for details.",
				   entname);

			// Falls back to the basic view, which can still set timestamps.
			bfav = Files.getFileAttributeView(fsPath,
							  BasicFileAttributeView.class);
		}
	} else {
		bfav = Files.getFileAttributeView(fsPath,
						  BasicFileAttributeView.class);
	}

	try {
		// timestamps
		long temp;
		temp = ent.lastModifiedMillis();
		// Stored times of zero or less become null, which BasicFileAttributeView.setTimes leaves
		// unchanged; creation time is never set.
		FileTime lastModifiedTime = temp > 0 ? FileTime.fromMillis(temp) : null;
		temp = ent.lastAccessedMillis();
		FileTime lastAccessTime = temp > 0 ? FileTime.fromMillis(temp) : null;

		bfav.setTimes(lastModifiedTime, lastAccessTime, null);
	} catch (SecurityException se) {
		addWarning("You do not have permission to restore file timestamps for '%s':  %s",
			   entname, se.getMessage());
		return usePosix;
	}

	// A zero flag word means no hidden or read-only bits, so both checks are skipped.
	int bitm = ent.flags();
	if (bitm != 0) {
		// hidden flag, DOS-style attribute
		if ((bitm & WzdConstants.FILE_FLAG_HIDDEN) == WzdConstants.FILE_FLAG_HIDDEN)
			try {
				// Uses the DOS attribute view; Files.setAttribute throws
				// UnsupportedOperationException where that view is not available.
				Files.setAttribute(fsPath, "dos:hidden", true);
			} catch (UnsupportedOperationException uoe) {
				addWarning("This filesystem doesn't support hidden files: %s",
					   uoe.getMessage());
				return usePosix;
			} catch (SecurityException se) {
				addWarning("You do not have permission to make files hidden: %s",
					   se.getMessage());
				return usePosix;
			}

		// read-only flag
		if ((bitm & WzdConstants.FILE_FLAG_READONLY) == WzdConstants.FILE_FLAG_READONLY) {
			// Read-only is applied through File.setWritable(false).
			try {
				File thandle = fsPath.toFile();
				thandle.setWritable(false);
			} catch (UnsupportedOperationException uoe) {
				addWarning("This filesystem doesn't support read-only files: %s",
					   uoe.getMessage());
				return usePosix;
			} catch (SecurityException se) {
				addWarning("You do not have permission to make files read-only: %s",
					   se.getMessage());
				return usePosix;
			}
		}
	}

	// Permissions are stored as a string such as rwxr-x--- and parsed by
	// PosixFilePermissions.fromString.
	if (usePosix && ent.permissions() != null) {
		String posixPerms = ent.permissions();
		LOG.trace("attempting to restore {} permissions to {}",
			  		fsPath, posixPerms);

		// The cast is sound only while usePosix is still true, since then bfav came from
		// the POSIX view request.
		PosixFileAttributeView pfav = (PosixFileAttributeView) bfav;

		try {
			pfav.setPermissions(PosixFilePermissions.fromString(posixPerms));
		} catch (IllegalArgumentException iae) {
			logError(iae, "Stored permissions string '%s' could not be parsed!",
				 posixPerms);
			fire("file_failed", fsPath);
		} catch (UnsupportedOperationException uoe) {
			addWarning("This filesystem doesn't support restoring file permissions: %s",
				   uoe.getMessage());
			usePosix = false;
		} catch (SecurityException se) {
			logError(se, "You do not have permission to restore file permissions (??): %s",
				 se.getMessage());
		}
	}
} catch (IOException ioe) {
	logError(ioe, "Error (%s) while restoring file attributes: %s",
		 	ioe.getClass().getName(), ioe.getMessage());
	// After an I/O error, attribute restoring is switched off for the rest of the job.
	options.restoreAttrs = false;
}

return usePosix;
}

/**
 * Null for decrypting and expanding jobs, which prepare no salts.
 */
public Hut8.SaltMine getPreparedSalts()
{
return salts;
}

/**
 * Null for decrypting and expanding jobs.
 */
public Hut8.Hut4.StretchBundle getStretchBundle()
{
return stretchBundle;
}

//
// registration and notification
//

public void addPropertyChangeListener(String evname, PropertyChangeListener pcel)
{
// Listeners register by event name.
propertyMgr.addPropertyChangeListener(evname, pcel);
checksDone.add(Checks.EVENT_CALLBACKS_SET);
}

/**
 * Fires evname with one value as the new value, or two as old and new; any other count throws
 * IllegalArgumentException. With the "event" debug flag set, every firing is also dumped to
 * standard error.
 */
private void fire(String evname, Object... vals)
{
if (Constants.isDebug("event")) {
	System.err.format("{EE} FIRING '%s' arg count %d\n", evname,
			  vals.length);

	for (int i = 0; i < vals.length; ++i) {
		Object val = vals[i];
		System.err.format("{EE}    %d %s: %s\n", i,
				  val != null ? val.getClass().getName() : "<null>",
				  val != null ? val.toString() : "<null>");
	}
}

// one value is the new value; two are old and new
Object o = null, n = null;
switch (vals.length) {
case 1:
	n = vals[0];
	break;
case 2:
	o = vals[0];
	n = vals[1];
	break;
default:
	throw new IllegalArgumentException("Too many arguments passed to fire().");
}

try {
	// PropertyChangeSupport does not deliver an event whose old and new values are equal and
	// non-null, so a zero progress step sends nothing.
	propertyMgr.firePropertyChange(evname, o, n);
} catch (ClassCastException cce) {
	// A listener's cast failure is logged, and the transform continues.
	LOG.error("Data have mismatched in event firing:  {}", Log.d(cce));
	LOG.error("Backtrace follows; execution has not been interrupted.", cce);
}

if (Constants.isDebug("event"))
	System.err.format("{EE}    finished \n");
}

//
// processing routines -- well the IO loop
//

/** <p>Pull through the input and save through the output, reporting
 *	progress; returns bytes copied, or -1 if interrupted.</p>
 */
private final long copyStream(InputStream in, OutputStream out, byte chunk[],
			      long totalsize, long seekc)
	throws WzdException
{
int rc;
long filecopied = 0, retval = 0L;
// incprog is the share of the whole job that this copy represents. Example: file share 0.4 times
// process share 0.5 gives 0.2, so a 100-byte chunk of a 400-byte file adds 100 / 400 × 0.2 = 0.05.
final double incprog = currentFileProportion * currentProcessProportion;
boolean broke = false, interrupted = false;

LOGIO.debug("copy begins, using buffer size {}",
	     chunk.length);

boolean istrace = LOGIO.isTraceEnabled();
// The buffer length is built into the pattern once, so each trace call only formats the chunk size
// and percentage.
String logstr = "copy pulled {}/" + chunk.length + " ({}%)";

try {
	while ((rc = in.read(chunk)) != -1) {
		// seekc is only advanced for the closing debug line; the return value counts this call's
		// bytes.
		seekc += rc;
		filecopied += rc;
		double incper = (rc / (double)totalsize * incprog);
		// Progress is announced before the chunk is written, then added to percentComplete.
		fire("percent_complete", percentComplete,
		     percentComplete + incper);
		percentComplete += incper;

		if (istrace)
			LOGIO.trace(logstr, rc, String.format("%.2f", 100 * percentComplete));

		try {
			// An asynchronous close of the output counts as a cancel, not an error.
			out.write(chunk, 0, rc);
		} catch (AsynchronousCloseException ace) {
			interrupted = true;
			break;
		} catch (IOException ioe) {
			String msg = logError(ioe,
					      "Unable to copy data; "
					      + "error while writing.");
			throw new WzdException(msg);
		}

		// Check to see if canceled.
		if (handler.isCancelled()) {
			// Cancellation is checked after each written chunk, so at most one buffer is written
			// after a cancel request.
			interrupted = true;
			break;
		}
	}

	// broke is set only when read returned -1, that is, the input reached its end.
	broke = rc == -1;
} catch (AsynchronousCloseException ace) {
	interrupted = true;
} catch (IOException ioe) {
	// Read and write failures both become a WzdException carrying the message already recorded in
	// errors.
	String msg = logError(ioe, "Unable to copy data; error while reading.");
	throw new WzdException(msg);
} catch (Throwable pee) {
	EncryptionWizard.logFailure("Completely unexpected error in copy", pee);
	String msg = logError(pee, "Unexpected error while reading!");
	throw new WzdException(msg);
} finally {
	// Also warns after a cancel, since the copy stopped early.
	if ( ! broke ) {
		LOG.warn("Did not reach the end of input!");
	}
	// A cancel returns -1 even though some bytes were written; callers then abort the stream.
	if (interrupted) {
		LOG.debug("user interrupted copy, cancelling");
		retval = -1;
	} else {
		retval = filecopied;
	}
}

LOGIO.debug("copy ends, totalling {}", seekc);
return retval;
}

//
// destination deleting clerk
//

/** <p>Build the secure eraser and forward its progress events.</p> */
private synchronized void createSecureErase()
{
// The eraser uses the configured random and digest providers; without them no secure erase can
// happen.
try {
	SecureRandom	rand = prov_SecureRandom.getSecureRandom();
	MessageDigest	dig = prov_MessageDigest.getMessageDigest(MessageDigesters.Algorithm.SHA1);
	eraser = new SecureEraser(rand, dig, handler);
} catch (GeneralSecurityException gse) {
	LOG.error("Failure creating secure file eraser " + Log.d(gse), gse);
	logError("Unable to create a secure eraser!  See the log for details.");
	return;
}

// The eraser's own progress is scaled into whole-job progress so the display keeps moving during
// an erase.
eraser.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// map percent indirectly to whole-task list progress to facilitate correct percent display
		double incper = (Double) evt.getNewValue() * currentProcessProportion * currentFileProportion;
		// Forwarded only; percentComplete itself grows once the whole erase finishes, in
		// eraseFile.
		fire("percent_complete", percentComplete,
		     percentComplete + incper);
	}
});
}

/**
 * Removes an input after a successful transform, or a file in the way during expansion. Regular
 * files go through the secure eraser when secureErase is on; everything else is unlinked. Failures
 * are logged and reported as file_failed events.
 */
private void eraseFile(Path deleteMe) {
	// NOFOLLOW_LINKS keeps a symlink from sending the secure erase to its target; a symlink is
	// unlinked instead.
	if (Files.isRegularFile(deleteMe, LinkOption.NOFOLLOW_LINKS) && options.secureErase) {
		// The eraser is created on first use; if creation fails, the file is kept and reported.
		if (eraser == null) {
			try {
				createSecureErase();
			} finally {
				if (eraser == null) {
					logError("File '%s' was not deleted.", deleteMe);
					fire("file_failed", deleteMe);
					return;
				}
			}
		}

		// erasing accounts for half of this file's share
		currentProcessProportion = 0.5d;
		// Announced before erasing so listeners can label the progress that follows.
		fire("file_erasing", deleteMe);

		try {
			eraser.secureErase(deleteMe);
		} catch (IOException ioe) {
			logError(ioe, "Error while trying to securely delete file at %s; " +
					"file may be missing or have permissions which do not allow it to be deleted.", deleteMe);
			fire("file_failed", deleteMe);
			return;
		}

		// Adds the erase share in one step. Example: file share 0.4 times 0.5 adds 0.2.
		percentComplete += currentProcessProportion * currentFileProportion;
	} else if (!FileUtils.unlink(deleteMe)) {
		// A plain unlink failure is reported without stopping the job.
		logError("Error while trying to delete file at %s; file may be already missing or have permissions which do not allow it to be deleted.", deleteMe);
		fire("file_failed", deleteMe);
	}
}

/**
 * Offers a failed output for removal. Null, absent or already scheduled paths are ignored, and
 * directories are never removed. Only regular files that TSARFileOutputStream reports as its own
 * creation are unlinked, or scheduled for exit when unlinking fails.
 */
private void maybeEraseBadFile(Path temp)
{
if (temp == null)
	return;

if ( Files.notExists(temp) )
	return;

// already scheduled for removal at exit
if (eraseAtShutdown.contains(temp))
	return;

String msgFormat;

// With deleteFailedOutput off, the file is only reported.
if ( ! options.deleteFailedOutput) {
	msgFormat = "Leaving behind failed output file '%s' as requested.";
} else if ( Files.isDirectory(temp) ) {
	LOG.error("Not trying to remove directory '{}'", temp.toString());
	return;
} else if ( ! Files.isRegularFile(temp) ) {
	msgFormat = "Not trying to remove failed output '%s' (file is inaccessible).";
} else if ( ! TSARFileOutputStream.isCreatedByUs(temp) ) {
	// Files this program did not create are left in place.
	msgFormat = "Not trying to remove failed output '%s' as it was not created by us!";
} else {
	try {
		if ( FileUtils.unlink(temp) ) {
			// good news
			msgFormat = "Removed failed output file '%s'.";
		} else {
			// A file that cannot go now, for example one locked by the system, is queued for
			// removal at exit and remembered in eraseAtShutdown.
			FileUtils.unlinkAtShutdown(temp);

			msgFormat = "Could not remove failed output file '%s' now but will try again at exit.";
			handler.permWarning(ERROR_REMOVE_ON_EXIT);
			eraseAtShutdown.add(temp);
		}
	} catch (Exception e) {
		// %%s survives this first format as %s, so the path is filled in by the formats below.
		msgFormat = String.format("Tried to remove failed output file '%%s' but encountered an error:  %s",
					  	e.getMessage());
		LOG.error(String.format(msgFormat, temp), e);
	}
}

// Every branch that reaches here records its message as an error, including the successful
// removal.
logError(msgFormat, temp);
}

//
// <output methods>
//

public SysUtils.Stopwatch getTransformDuration()
{
return stopwatch;
}

public List<String> getWarnings()
{
return warnings;
}

public List<String> getErrors()
{
return errors;
}

/** <p>Record a diagnostic and log it along with its causes.</p> */
private String _diagnostic(String msg, boolean isError,
			   boolean alwaysLog, Throwable cause) {
	// The {} placeholder receives the message, so braces or percent signs inside it are not taken
	// as format markers.
	final String slf4jp = "[udiag] {}";
	// isError chooses the list: true goes to errors, false to warnings; alwaysLog forces a log line
	// even with no cause.
	List<String> alist = (isError ? errors : warnings);

	// An empty or null message is replaced so the list never holds a blank entry.
	if (msg == null || msg.isEmpty()) {
		msg = "<empty diagnostic message>";
	}

	// The list gets the message before the cause chain is appended, so getErrors and getWarnings
	// show only the head text.
	alist.add(msg);

	// Errors always pass alwaysLog; addWarning does not, so its messages go only to the list
	// unless a cause is given.
	if (cause != null || alwaysLog) {
        	if (isError) {
        		LOG.error(slf4jp, msg);
        	} else {
        		LOG.warn(slf4jp, msg);
        	}

        	// Walks the whole cause chain. Example: an IOException caused by another exception
        	// appends two " // <diagnostic continues, ...> // message" parts to the returned text.
        	while (cause != null) {
        		String contextstr = "<diagnostic continues, " + cause.getClass().getName() + ">";
        		LOG.debug(contextstr, cause);
        		msg += " // " + contextstr + " // " + cause.getMessage();

        		cause = cause.getCause();
        	}
	}

	return msg;
}

/**
 * Errors are always logged as well as listed.
 */
private String logError(String msg) {
	return _diagnostic(msg, true, true, null);
}

/**
 * Formats with String.format, so a literal % in the text must be written as %%.
 */
private String logError(String f, Object... args) {
	return logError(String.format(f, args));
}

private String logError(Throwable cause, String msg)
{
	return _diagnostic(msg, true, true, cause);
}

private String logError(Throwable cause, String f, Object... args)
{
	return logError(cause, String.format(f, args));
}

/**
 * Warning that is listed but not logged.
 */
private String addWarning(String msg) {
	return _diagnostic(msg, false, false, null);
}

private String addWarning(String f, Object... args) {
	return addWarning(String.format(f, args));
}

/**
 * Warning that is both listed and logged.
 */
private String logWarning(String msg) {
	return _diagnostic(msg, false, true, null);
}

private String logWarning(String f, Object... args) {
	return logWarning(String.format(f, args));
}

//
// more diagnostics
//

/**	<p>Examine some cheap model-like state to prevent data loss.</p>
 *
 *	<p>Throws only if faulty.</p>
 */
public void doSafetyChecks()
	throws WzdException
{
// Runs any missing preparation step, starts passphrase stretching, then throws a WzdException
// describing failed, with an ancillary tag for the caller; it returns normally only when failed is
// FAIL_NONE.
LOG.debug("Pre-transform integrity checks...");
// Installs the do-nothing handler when none was set, since the checks below may call it.
setHandler(this.handler);

if ( ! checksDone.contains(Checks.INPUTS) ) { // avoid extra business
	checkInputs();
}

// check destinations systems
if ( ! checksDone.contains(Checks.DESTINATIONS) ) { // avoid extra calls
	prepareDestinations();
}

// A keying failure sets FAIL_UNEXPECTED, which ends in the generic message below.
if ( ! checksDone.contains(Checks.KEYS_SUPPLIED) ) {
	int[] cresp = checkKeying();
	if (cresp[0] < 1) {
		LOG.error("final keying test failure!");
		this.failed = FAIL_UNEXPECTED;
	}
}

// make sure every passphrase has started stretching
if (mode.isCiphering() && passphrases != null) {
	// Each passphrase must be stretching before encryption; unstretched ones are started here with
	// the prepared stretch bundle.
	for (int i = 0; i < passphrases.length; ++i) {
		Pass pass = passphrases[i];

		if (pass.hasStartedStretching() == false) {
			LOG.warn("Passphrase #{} unstretched, fixing that now...", i);
			pass.startStretching(stretchBundle);
		}
	}
}

String errormsg, ancillary = null;
boolean consoleLog = true;

// Maps the stored code to a message; ancillary tags "nofiles" and "overwrite" let the caller tell
// those cases apart.
switch (failed) {
case FAIL_NONE:
	// no errors, done!
	return;
case FAIL_NOFILES:
case FAIL_NOTFILE:
	errormsg = "No regular files provided for transformation; see earlier diagnostics.";
	ancillary = "nofiles";
	break;
case FAIL_NOTOVER:
	errormsg = "Stopping after choosing to not overwrite files.";
	ancillary = "overwrite";
	consoleLog = false; // user visible information
	break;
case FAIL_OUTCHECK:
	errormsg = "Output file testing error; see earlier diagnostics.";
	consoleLog = false; // user visible information
	break;
// FAIL_UNEXPECTED and FAIL_STARTING both give this generic message.
default:
	errormsg = "Unexpected safety check failure!";
	break;
}

// Only the log-only cases skip the error list, because earlier diagnostics already told the user.
if (consoleLog)
	logError(errormsg);
else
	LOG.error(errormsg);

WzdException we = new WzdException(errormsg);
we.setAncillary(ancillary);
throw we;
}

//
// setters
//

public void setHandler(WzdCallbackHandler handler) {
// A null handler is replaced by one that answers NEVER to overwrites, NO to error 17, never
// cancels, never continues after a declined overwrite, and ignores removal warnings.
if (handler == null) {
	LOG.trace("Installing do-nothing callback handler");
	handler = new WzdCallbackHandler() {
		@Override
		public Constants.UserChoice confirmOverwrite(Path input) {
			return Constants.UserChoice.NEVER;
		}
		
		@Override
		public Constants.UserChoice ignorePossibleE17(Path output) {
			return Constants.UserChoice.NO;
		}
		
		@Override
		public boolean isCancelled() {
			return false;
		}
		
		@Override
		public boolean continueAfterNotOverwrite(int notover, int towrite) {
			return false;
		}
		
		@Override
		public void permWarning(String msg) {
			// do not do anything
		}
	};
}

this.handler = handler;
}

public void setPassphrases(Collection<Pass> passes)
{
// A null collection becomes a null array, which clears the passphrases.
Pass[] newpasses = null;

if (passes != null)
	newpasses = passes.toArray(Pass.EMPTYARRAY);

setPassphrases(newpasses);
}

public void setPassphrases(Pass[] passphrases_)
{
// Nulls are stripped; an empty result is stored as null, so checkKeying counts zero passphrases.
Pass[] newpasses = SysUtils.copyStripNulls(passphrases_);

if (newpasses != null && newpasses.length > 0)
	this.passphrases = newpasses;
else
	this.passphrases = null;
}

public void setCipheringKeys(Collection<PublicKey> keys)
{
PublicKey[] pklist = null;

if (keys != null) {
	pklist = keys.toArray(new PublicKey[0]);
}

setCipheringKeys(pklist);
}

public void setCipheringKeys(PublicKey[] keys)
{
// Nulls are stripped; an empty result is stored as null, so checkKeying counts zero keys.
PublicKey[] newkeys = SysUtils.copyStripNulls(keys);

if (newkeys != null && newkeys.length > 0)
	this.encryptKeys = newkeys;
else
	this.encryptKeys = null;
}

public void setDecipheringKey(KeyPair pair)
{
// The pair is stored as given; null clears it.
decryptKeyPair = pair;
}

public void setSecureRandomProvider(SecureRandomSource prov)
{
// Each provider setter records PROVIDERS_SET, so any one of them satisfies the stream starters'
// assertion.
this.prov_SecureRandom = Objects.requireNonNull(prov);
checksDone.add(Checks.PROVIDERS_SET);
}

public void setMessageDigestProvider(MessageDigestSource prov)
{
this.prov_MessageDigest = Objects.requireNonNull(prov);
checksDone.add(Checks.PROVIDERS_SET);
}

public void setKeyUtilitiesProvider(Hut8.Hut4 prov)
{
this.prov_KeyUtils = Objects.requireNonNull(prov);
checksDone.add(Checks.PROVIDERS_SET);
}

/**
 * True for any code above FAIL_NONE, including FAIL_STARTING while doTransform or a stream starter
 * is running.
 */
public boolean isFailed() {
	return failed > FAIL_NONE;
}

//
// construction methods
//

private static WzdTransformer getEnciphering(final Mode mode,
					     final EWFile[] files,
					     final String destd,
					     final int keysize,
					     final CipherSource<WzdException> chooseCipherSource,
					     final Options options) {
	// save to local variables
	File convDest = null;

	// A null destination string stays null; modes that need a destination fail later, in
	// prepareDestinationsAux.
	if (destd != null)
		convDest = new File(destd);
	
	// create unregistered instance
	return new WzdTransformer(mode, files, convDest, keysize,
				  chooseCipherSource, options);
}

/**
 * Shared by the decrypting factories; key size is fixed at 0 because no salts are prepared for
 * reading.
 */
private static WzdTransformer getDeciphering(final Mode mode,
					     final EWFile[] files,
					     final String destd,
					     final CipherSource<WzdException> sourceGrab,
					     final Options options) {
	final int DUMMY_KEY_SIZE = 0;

	// same code as enciphering constructor
	File convDest = null;

	if (destd != null)
		convDest = new File(destd);
	
	return new WzdTransformer(mode, files, convDest, DUMMY_KEY_SIZE, sourceGrab, options);
}

/**
 * Archive job: one salt, one output file named by destd.
 */
public static WzdTransformer getArchiving(final EWFile[] files,
					       final String destd,
					       final int keysize,
					       final CipherSource<WzdException> chooseSource,
					       final Options options) {
	return getEnciphering(Mode.ARCHIVE, files, destd, keysize,
			      chooseSource, options);
}

/**
 * Encryption job: one salt and one output per input.
 */
public static WzdTransformer getEncrypting(final EWFile[] files,
					       final String destd,
					       final int keysize,
					       final CipherSource<WzdException> c_provider,
					       final Options options) {
	return getEnciphering(Mode.ENCRYPT, files, destd, keysize,
			      c_provider, options);
}

/**
 * Decryption job; each output is derived from its input's name.
 */
public static WzdTransformer getDecrypting(final EWFile[] files,
					       final String destd,
					       final CipherSource<WzdException> c_provider,
					       final Options options) {
	return getDeciphering(Mode.DECRYPT, files, destd, c_provider, options);
}

/**
 * Expansion job; destd must name a directory, which is created if missing.
 */
public static WzdTransformer getExpanding(final EWFile[] files,
					       final String destd,
					       final CipherSource<WzdException> chooseSource,
					       final Options options) {
	return getDeciphering(Mode.EXPAND, files, destd, chooseSource, options);
}

/**
 * Decrypts a single keychain file beside itself, because no destination is given, and never
 * overwrites an existing output.
 */
public static WzdTransformer getKeychainOpening(final EWFile input, final
						CipherSource<WzdException> provider)
{
final Options opt = new Options();
opt.overwriteOutput = Constants.UserChoice.NEVER;

return getDeciphering(Mode.DECRYPT, new EWFile[] { input }, null, provider, opt);
}

public static WzdTransformer getKeychainSaving(final File output,
					       final CipherSource<WzdException> provider)
{
final Options opts = new Options();
opts.overwriteOutput = Constants.UserChoice.NEVER;
// Keeps a failed output and never overwrites. Files are null, so this transformer is meant for
// createOutputStream, with one salt prepared.
opts.deleteFailedOutput = false;

return getEnciphering(Mode.ENCRYPT, null, output.getAbsolutePath(),
		      WzdConstants.DEFAULT_PAYLOAD_ALG_KEY_BITS, provider, opts);
}

//
// </output methods>
//

public static abstract class XFListener<OldType,NewType> implements PropertyChangeListener
{
/**
 * The declared types filter event values; a value of another type reaches propchange as null.
 */
private final Class<OldType> otclazz;
private final Class<NewType> ntclazz;

public XFListener(Class<OldType> otclazz_, Class<NewType> ntclazz_) {
	this.otclazz = otclazz_;
	this.ntclazz = ntclazz_;
}

/**
 * Receives the event's old and new values already cast, or null where they were absent or of
 * another type.
 */
public abstract void propchange(OldType oldValue, NewType newValue);

@Override
public void propertyChange(PropertyChangeEvent evt) {
	Object o = evt.getOldValue();
	Object n = evt.getNewValue();

	OldType oldness = null;
	NewType newness = null;

	// isAssignableFrom also accepts subclasses, so a listener for a supertype receives the value.
	if (o != null && otclazz.isAssignableFrom(o.getClass())) {
		oldness = otclazz.cast(o);
	}

	if (n != null && ntclazz.isAssignableFrom(n.getClass())) {
		newness = ntclazz.cast(n);
	}

	propchange(oldness, newness);
}


}

/**
 * Suits events whose values are paths, such as file_skipped and file_failed; for file_transformed
 * the old value is an EWFile and arrives as null.
 */
public static abstract class XFPathListener extends XFListener<Path,Path>
{
public XFPathListener() {
	super(Path.class, Path.class);
}
}

}
