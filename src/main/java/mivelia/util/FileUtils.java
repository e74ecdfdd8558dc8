package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.WeakHashMap;

import org.slf4j.Logger;

/**
 * FileUtils provides convenience methods, workarounds, and nullsink for dealing
 * with files.  Some deal directly with java.io.File objects, some deal with
 * java.nio.Path objects, and some deal with both.
 *
 */
final public class FileUtils {
    /** Root temporary file prefix, no trailing separator. */
    public static final String TMP_PREFIX = "ewzd.";
    /** Temporary file suffix, no preceding separator. */
    public static final String TMP_SUFFIX = ".tmp";
    
    /** Large-file copying buffer size, see {@link #copyStream}. */
    private static final int BUFSIZE = EncryptionWizard.getStaticParam(
        "io.copybuf", "copying buffer size", 8192);
    
    /** EWFile name-only sort. */
    private static Comparator<EWFile> _nameComp;
    /** EWFile path and name sort. */
    private static Comparator<EWFile> _pathComp;
    /** Configuration file base directory reference. */
    private static java.nio.file.Path _CFPATH;
    /** Disables splitSeparator result caching when true; read lazily. */
    private static Boolean _nosplitcache = null;
    /**
     * Cache of potentially expensive splits, keyed on the split name
     * followed by "::" and the separator regexp.
     */
    private static WeakHashMap<Object, WeakReference<List<String>>> _splitCache = null;
    
    // Characters for cleaning up unsafe names.
    /** Characters rejected in any name. */
    private static final String bad_portable_chars = "\u007f";
    /** Characters replaced when making a name portable. */
    private static final String bad_path_chars = "<>:\"|?*\u007f";
    
    /**
     * Returns a sink to deposit superfluous output data in silence.
     * 
     * @return A Null sink as an output stream.
     */
    static public OutputStream nullsink() {
	return new java.io.OutputStream() {
	    public void write(int i) throws java.io.IOException { }
	    public void write(byte[] b) throws java.io.IOException { }
	    public void write(byte[] b, int o, int s) throws java.io.IOException { }
	};
    }
    
    /**
     * Returns the null file.  See {@link FileUtils#nullsink()}.
     * @return A null source as an InputStream.
     */
    static public InputStream nullsource() {
	return new java.io.InputStream() {
	    // Always at end of stream, even for zero-length reads.
	    public int read() throws IOException { return -1; }
	    public int read(byte[] b) throws IOException { return -1; }
	    public int read(byte[] b, int off, int len) throws IOException { return -1; }
	};
    }
    
    /**
     * Closes a Closeable three times, pausing and requesting garbage
     * collection in between, to make sure the resource has actually
     * been released.
     * 
     * @param closeable
     */
    public static void close_seriously(Closeable closeable) {
	Runtime run = Runtime.getRuntime();
	for (int i=3; i>0; i--) {
	    try {
		// Relies on repeated close being allowed; Closeable requires a second close to have no
		// effect.
		closeable.close();
		Thread.sleep(10);
		run.gc();
	    } catch (IOException | InterruptedException e) { /* ignored */ }
	}
    }

    /**
     * Tries moving a file up to three times until the source is gone.
     * 
     * @param srcpath
     * @param dstpath
     */
    public static boolean rename_seriously(Path srcpath, Path dstpath) {
	if (Files.notExists(srcpath)) {
	    LoggerHolder.LOGGER.warn("Cannot rename; source file '{}' does not exist!", srcpath);
	    return false;
	}
	boolean status = false;
	try {
	    // The result of clearing the destination is not checked; the move itself replaces any
	    // remaining file.
	    unlink(dstpath);
	    boolean jbextwrn = false;
	    int iters = 0;
	    do {
		iters++;
		try {
		    Thread.sleep(10);
		    // REPLACE_EXISTING covers a destination that reappears after the unlink above. Any
		    // other IOException leaves the loop, and the method returns false.
		    Files.move(srcpath, dstpath, StandardCopyOption.REPLACE_EXISTING);
		    Thread.sleep(10);
		} catch (FileAlreadyExistsException e) {
		    // Only report the first occurrence.
		    if (!jbextwrn) {
			LoggerHolder.LOGGER.error("Java bug 8021384 detected, will try to work around it.  Stack trace follows.", e);
			jbextwrn = true;
		    }
		} catch (InterruptedException e) { /* ignored */ }
	    } while (Files.exists(srcpath) && iters < 3);
	    // Verify success
	    status = Files.exists(dstpath) && Files.notExists(srcpath);
	} catch (IOException e) {
	    LoggerHolder.LOGGER.error("Failed to rename file", e);
	    status = false;
	} finally {
	    if (status) LoggerHolder.LOGGER.trace("mv {} -> {}", srcpath, dstpath);
	    else LoggerHolder.LOGGER.error("Failed to rename '{}' to '{}'", srcpath, dstpath);
	}
	return status;
    }
    
    /**
     * Deletes a file, retrying as needed.
     * 
     * @param target
     * @param tries Number of attempts; 0 means 3, negative means unlimited.
     * @param progress Receives progress messages.
     * @return whether or not the file could be deleted
     */
    private static boolean unlinkImpl(Path target, int tries, Thunk<String,?> progress) throws Exception {
	if (Files.notExists(target)) return true;
	
	String tdesc = null;
	// Negative becomes Integer.MAX_VALUE, so deletion is retried until it succeeds.
	if (tries < 0) {
	    tries = Integer.MAX_VALUE;
	    tdesc = "<unlimited>";
	} else if (tries == 0) {
	    tries = 3;
	}
	if (tdesc == null) tdesc = Integer.toString(tries);
	
	int iters = 0;
	do {
	    iters++;
	    progress.passTo(String.format("Deletion on '%s' attempt %d of %s.",
		target, iters, tdesc)).call();
	    try {
		// Each attempt requests garbage collection and waits 250 ms before deleting, so every
		// attempt costs at least 250 ms.
		System.gc();
		Thread.sleep(250);
		// Delete failures are only reported through progress and retried. An exception thrown by
		// progress itself propagates, and unlink then returns false.
		Files.delete(target);
	    } catch (Exception e) {
		progress.passTo(String.format("Attempt %d failed (%s):  %s",
		    iters, e.getClass().getName(), e.getMessage())).call();
	    }
	} while (Files.exists(target) && iters < tries);
	if (Files.notExists(target)) {
	    progress.passTo(String.format("Deleted '%s' after %d attempt(s).",
		target, iters)).call();
	    return true;
	    
	} else {
	    progress.passTo(String.format("Tried to delete '%s' but failed after %d attempts, giving up.",
		target, iters)).call();
	    return false;
	}
    }
    
    /**
     * Attempts to delete a file multiple times as needed.
     * 
     * 
     * @param target
     * @param tries
     * @return whether or not the file could be deleted
     */
    public static boolean unlink(Path target, int tries, Thunk<String,?> progress) {
	// A null target counts as already deleted.
	if (target == null) return true;
	try {
	    return unlinkImpl(target, tries, progress);
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Attempts to delete a file multiple times as needed, without
     * progress reporting.
     * 
     * @param target
     * @return whether or not the file could be deleted
     */
    public static boolean unlink(Path target) {
	return unlink(target, 3, new Thunk<String,Void>() { protected Void thunk(String str) throws Exception {return null;} });
    }
    
    /**
     * Copy src to dst using the global configured buffer size.
     * @param src
     * @param dst
     * @return Bytes copied.
     * @throws IOException
     */
    public static long copyStream(java.io.InputStream src, java.io.OutputStream dst) throws IOException {
	long total = 0;
	byte[] buffer = new byte[BUFSIZE];
	int gotbytes;
	// Stops on -1 and also on 0. read only returns 0 for a zero-length buffer, so a configured
	// size of 0 copies nothing and returns 0.
	while ((gotbytes = src.read(buffer)) > 0) {
	    dst.write(buffer, 0, gotbytes);
	    total += gotbytes;
	}
	return total;
    }
    
    /**
     * Quick and dumb directory creation asserter, wraps
     * Files.createDirectories to insulate core logic from checked exceptions.
     * 
     * @param path
     */
    static public void ensureDir(java.nio.file.Path path) {
	// An existing non-directory at the path is deleted so a directory can take its place. Any
	// failure becomes an Error rather than a checked exception.
	if (Files.isDirectory(path)) return;
	try {
	    // Don't assume it's actually a directory just because it exists,
	    // it may not be.
	    Files.deleteIfExists(path);
	    Files.createDirectories(path);
	} catch (Exception e) {
	    throw new Error("Failed creating directory path " + path.toString(), e);
	}
    }
    
    /**
     * Resolve a file relative to the configuration directory under the
     * application data path.
     * 
     * @param fname Short name of file to prepare for use.
     * @return configuration file path, or an emergency path on resolution failure.
     */
    public static final java.nio.file.Path getConfigFile(String fname) {
	return getConfigFile(DesktopProvider.getInstance().getApplicationDataPath(false), fname);
    }
    
    /**
     * Apply root directory + file name pattern to get a configuration file.
     * 
     * @param appdata
     * @param fname
     * @return
     */
    public static final java.nio.file.Path getConfigFile(java.nio.file.Path appdata, String fname) {
	try {
	    // The base is cached on first use, so later calls ignore a different appdata argument and
	    // reuse the first directory.
	    if (_CFPATH == null) {
		_CFPATH = appdata.resolve("config-" + Constants.CONFIG_TAG);
	    }
	    return _CFPATH.resolve(fname);
	} catch (Exception e) {
	    String path = Constants.EWFULL + " getConfigFile resolution failure";
	    LoggerHolder.LOGGER.error(path, e);
	    // The fallback is a relative path named after the error message, so callers get a non-null
	    // Path even on failure.
	    return Paths.get(path);
	}
    }
    
    /** See {@link mivelia.util.FileUtils.OpenConfigFile } */
    public static final FileUtils.OpenConfigFile writingConfigFile(String fname, Charset... cs) {
	try {
	    // Lookup filename
    	    Path configpath = getConfigFile(fname);
    	    // Make path for it
    	    if (Files.notExists(_CFPATH)) ensureDir(_CFPATH);
    	    // Remove it anyway
    	    Files.deleteIfExists(configpath);
    	    // Figure out what charset should be used to write it
    	    Charset usecs = (cs != null && cs.length > 0) ? cs[0] : StandardCharsets.US_ASCII;
    	    
    	    return new OpenConfigFile(configpath, usecs);
	    
	} catch (Exception e) {
	    LoggerHolder.LOGGER.error("writingConfigFile failure", e);
	    return null;
	}
    }
    
    /**
     * Returns a {@link java.util.Comparator<EWFile>} suitable for sorting a
     * {@link java.util.Collection<EWFile>} on a case-insensitive naive file
     * name basis.
     * 
     * <p>This method constructs a private instance of the comparison object
     * and then passes it to the caller.  It will always be the same if you
     * want to bother caring.
     * 
     * @return A reusable Comparator for sorting collections of EWFiles on filename.
     */
    static public Comparator<EWFile> getEWNameComparator() {
	// Created on first use and reused afterwards.
	if (_nameComp == null)
	    _nameComp = new Comparator<EWFile>() {
		@Override
		public int compare(EWFile fi1, EWFile fi2) {
		    return fi1.getFullPath().getFileName().toString().compareToIgnoreCase(
			    fi2.getFullPath().getFileName().toString());
		}
	    };
	return _nameComp;
    }
    
    /** Returns case insensitive full path ordering for EWFiles. */
    static public Comparator<EWFile> getEWPathComparator() {
	if (_pathComp == null)
	    _pathComp = new Comparator<EWFile>() {
		@Override
		public int compare(EWFile fi1, EWFile fi2) {
		    return fi1.getFullPath().toString().compareToIgnoreCase(
			fi2.getFullPath().toString());
		}
	};
	return _pathComp;
    }
    
    /**
     * Returns a {@link java.util.Comparator<EWFile>} suitable for sorting a
     * {@link java.util.Collection<EWFile>} so encrypted files are grouped
     * apart from unencrypted files.  This method constructs a new comparator
     * instance each time it's called.
     * 
     * @return A Comparator for grouping and sorting encrypted files.
     */
    static public Comparator<EWFile> getEncryptedComparator() {
	return new Comparator<EWFile>() {
	    @Override
	    public int compare(EWFile fi1, EWFile fi2) {
		// Encrypted files sort before unencrypted ones.
		if (fi1.isEncrypted() == fi2.isEncrypted()) return 0;
		else if (fi1.isEncrypted() && !fi2.isEncrypted()) return -1;
		else return 1;
	    }
	};
    }
    
    /**
     * Tests if the string form of strs has ext at its end, case-insensitively.
     * 
     * @param strs Convertible-to-string argument.
     * @param ext Logical file extension, case-insensitive.
     * @return True if the trailing extension matches, false otherwise.
     */
    public static boolean hasExtension(Object strs, String ext) {
	if (strs == null || ext == null) {
	    throw new NullPointerException("hasExtension test on null argument");
	} else {
		String sstrs = strs.toString();
	    int eLen = ext.length();
	    // When ext is longer than the name, the negative offset makes regionMatches return false.
	    // No dot is required: "photo.JPG" and "myjpg" both match "jpg".
	    return sstrs.regionMatches(true, sstrs.length() - eLen, ext, 0, eLen);
	}
    }
    
    /**
     * Splits the file name part of a filesystem path at every instance of str.
     * 
     * @param strs One of String, File, or Path.
     * @param str Character to split argument on. Default ".".
     * @return List of the parts between str tokens.
     */
    public static List<String> splitSeparator(Object strs, Character... str) {
	String file = null;
	if (strs instanceof File) file = ((File)strs).getName();
	else if (strs instanceof Path) file = ((Path)strs).getFileName().toString();
	else if (strs instanceof String) file = (String)strs;
	else throw new IllegalArgumentException("splitExtension on neither a file nor a path");
	
	// Dots for everyone.
	String s = ".";
	if (str != null && str.length > 0) s = str[0].toString();
	// Escape the separator for use as a regexp.
	String separator = '\\' + s;
	boolean nocache = false;
	List<String> ext = null;

	// Read once; later changes to the debug setting are not seen.
	if (_nosplitcache == null) _nosplitcache = Constants.isDebug("nosplitcache");
	nocache = _nosplitcache;
	// Cache split results since splitting is repeated often.
	if (nocache) {
	    ext = Arrays.asList(file.split(separator));
	    
	} else {
	    WeakReference<List<String>> _ext = null;
	    
	    // The key joins the name and the escaped separator, e.g. "a.tar.gz::\.". Only the map
	    // holds this new String, so the entry can vanish at any collection and is then rebuilt
	    // below.
	    String key = file + "::" + separator;
	    if (_splitCache != null) {
		_ext = _splitCache.get(key);
		if (_ext != null) ext = _ext.get();
	    } else {
		_splitCache = new WeakHashMap<Object,WeakReference<List<String>>>();
	    }
	    
	    // Split the string and cache the results if no such split has
	    // been ever been made or one has been garbage collected since.
	    if (ext == null) {
		// String.split drops trailing empty parts: "a.tar.gz" gives [a, tar, gz], "notes." gives
		// [notes], and ".profile" gives ["", profile].
		ext = Arrays.asList(file.split(separator));
		_ext = new WeakReference<List<String>>(ext);
		_splitCache.put(key, _ext);
	    }
	    // Return a mutable copy so the cached version stays unmodified.
	    ext = new LinkedList<String>(ext);
	}
	return ext;
    }
    
    /** Returns the part after the last dot.  Blank string means none found. */
    public static String getExtension(Object strs) {
	if (strs == null) throw new NullPointerException("getExtension on null argument");
	List<String> exts = splitSeparator(strs);
	// No separator, no extension.
	if (exts.size() == 1) return "";
	return exts.get(exts.size()-1);
    }
    
    /**
     * Strips the last extension from a name.
     * 
     * @param strs String-convertible item to strip.
     * @return The name without its last extension.
     */
    public static String stripExtension(Object strs) {
	if (strs == null) throw new NullPointerException("stripExtension on null argument");
	List<String> exts = splitSeparator(strs);
	// Return the initial argument if one element, no split.
	int esize = exts.size();
	// "a.gz" gives "a", "README" gives "README", and "a.tar.gz" falls through to give "a.tar".
	if (esize == 1) return exts.get(0);
	else if (esize == 2) return exts.get(0); // else remove only the last extension
	exts.remove(esize - 1);
	return StringUtils.join(exts, ".");
    }
    
    /** Returns the lowercase extension without a leading dot. */
    public static String normalizeExtension(String strs) {
	if (strs == null) throw new NullPointerException("normalizeExtension on null argument");
	if (strs.startsWith(".")) {
	    // A lone "." is rejected, "" passes through unchanged, and ".TXT" gives "txt".
	    if (strs.length() < 2) throw new IllegalArgumentException("invalid extension: " + strs);
	    return strs.substring(1).toLowerCase();
	} else {
	    return strs.toLowerCase();
	}
    }
    
    /**
     * Recreates an object of the same type with one of the given extensions
     * appended, unless it already has one of them.
     * 
     * @param strs The input object being represented.
     * @param exts Acceptable extensions, any case; the first is appended if none match.
     * @return strs, or a new object of its class ending in the first extension.
     */
    public static <T> T ensureExtension(T strs, String... exts) {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Class<? extends T> eclass = (Class) strs.getClass();
	return ensureExtensionFull(eclass, strs, exts);
    }
    
    /** Builds the result through the String constructor of strsClass. */
    @SuppressWarnings("unchecked")
    public static <T> T ensureExtensionFull(Class<? extends T> strsClass, T strs, String... exts) {
	if (exts == null || exts.length < 1) throw new IllegalArgumentException("one or more extensions are required");
	else {
	    String actual_ext = normalizeExtension(getExtension(strs));
	    
	    String desired_ext = null;
	    for (String s : exts) {
		// Only the first extension is used for reconstruction.
		s = normalizeExtension(s);
		// Comparison is on normalized forms, so "report.PDF" with ".pdf" returns strs itself.
		if (actual_ext.equals(s)) return strs;
		else if (desired_ext == null) {
		    desired_ext = "." + s;
		}
	    }

	    Object generated = null;
	    try {
	        Constructor<? extends T> generator = strsClass.getConstructor(String.class);
	        // Appends to the full string form, so new File("dir/report") with "pdf" becomes new
	        // File("dir/report.pdf"). Without a public String constructor the result is null.
	        generated = generator.newInstance(strs.toString() + desired_ext);
	    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
	    	e.printStackTrace();
	    }
	    
	    // Null if the object could not be constructed.
	    return (T) generated;
	}
    }

    /** Shortcut for this fairly common operation. */
    public static String getNormalizedExtension(File str) {
	return normalizeExtension(getExtension(str));
    }
    
    /**
     * Heuristically identifies a common base path from which file operations
     * can be performed for the provided list of EWFiles, comparing the first
     * and last entries.
     * 
     * @param files A list of files to try deriving an iteration base path from.
     * @return A string path that all operations on files must be resolved from.
     */
    public static String getBasePath(List<EWFile> files) {
	if (files == null) throw new NullPointerException("getEWBasePath null argument");
	int fsize = files.size();
	// An empty list returns null; a single entry uses its own base path rather than its full path.
	if (fsize == 0) return null;
	else if (fsize == 1) return files.get(0).getBasePath().toString();
	// Match over the path components until one of them does not match.
	// Over the shared components is the maximum length common path within the tree.
	else {
	    Path p1 = files.get( 0).getFullPath();
	    Path p2 = files.get(fsize-1).getFullPath();
	    // Only the first and last entries are compared; entries between them are not checked.
	    int shared_elements = getLongestCommonBaseElements(p1, p2, null);
	    if (shared_elements <= 0) {
		return null;
	    } else {
		// e.g. /home/u/a/x and /home/u/b/y share 2 elements, giving "home/u", then "/home/u" once
		// the root is put back.
		Path base = p1.subpath(0, shared_elements);
		// Keep roots which would otherwise be discarded.
		Path root = p1.getRoot();
		if (root != null) base = root.resolve(base);
		return base.toString();
	    }
	}
    }
    
    /**
     * Determines how many common base path elements exist between path1 and
     * path2.  This method does no normalization, but does require a match of
     * all path elements.
     * 
     * @param path1 First path to compare.
     * @param path2 Second path to compare.
     * @param dbg Optional debugging output.
     * @return The number of path atoms common to each path, or a negative value on discord or failure.
     */
    public static int getLongestCommonBaseElements(String path1, String path2, PrintStream dbg) {
	return getLongestCommonBaseElements(Paths.get(path1), Paths.get(path2), dbg);
    }
    
    /** Path version of the method above. */
    public static int getLongestCommonBaseElements(Path p0, Path p1, PrintStream dbg) {
	if (dbg == null) dbg = new PrintStream(nullsink());
	dbg.format("path0 <<%s>> %d, path1 <<%s>> %d\n", p0, p0.getNameCount(), p1, p1.getNameCount());
	/* A path without name elements (such as a bare root) can only share
	 * its root, so the result for it is 0 once the roots agree.
	 */
	boolean onlyroots = p0.getNameCount() == 0 || p1.getNameCount() == 0;
	try {
	    p0 = p0.toAbsolutePath();
	    p1 = p1.toAbsolutePath();
	} catch (IOError e) {
	    LoggerHolder.LOGGER.error("Failure fetching path information", e);
	    // -2 signals failure to resolve the absolute path, distinct from -1 for mismatched roots.
	    return -2;
	}
	Path p0r = p0.getRoot();
	Path p1r = p1.getRoot();
	dbg.format("p0 <<%s>>, p1 <<%s>>, p0r <<%s>>, p1r <<%s>>, onlyroots %s\n", p0, p1, p0r, p1r, onlyroots);
	
	if ((p0r == null && p1r != null) || (p0r != null && p1r == null)) return -1;
	// Different roots cannot share anything.
	if (p0r != null && !p0r.equals(p1r)) return -1;
	else if (onlyroots) return 0;
	
	int common = 0;
	int min_len = Math.min(p0.getNameCount(), p1.getNameCount());
	
	for (; common < min_len; common++) {
	    dbg.format("\t%d/%d:  <<%s>> versus <<%s>>\n", common, min_len, p0.getName(common), p1.getName(common));
	    // Equality follows Path.equals for the file system, so case sensitivity depends on the
	    // platform. /a/b/c against /a/b/d gives 2.
	    if (p0.getName(common).equals(p1.getName(common))) {
	    } else {
		break;
	    }
	}
	dbg.format("\treturning %d\n", common);
	return common;
    }
    
    /**
     * Tests whether a potential filename is usable as a path on the current
     * platform.  If it is not, repaired variants are tried, first replacing
     * most punctuation, then replacing control and reserved characters, so
     * that a usable path can still be handed back.
     * 
     * @param potential_name The name being examined.
     * @param retval If provided, receives the resulting path in element 0 and,
     *  for absolute paths, the path relative to its root in element 1.
     * @return True only if potential_name was usable without repair.
     */
    public static boolean isSafeName(String potential_name, Path... retval) {
	int defensivedrive = 2;
	Path testpath = null, protopath = null;
	
	if (potential_name == null) {
	    LoggerHolder.LOGGER.warn("Testing for a safe name on a null argument?!");
	    return false;
	}
	
	do {
	    try {
		/* Reject characters that are problematic everywhere. */
		int len = potential_name.length();
		for (int i=0; i<len; i++) {
		    char c = potential_name.charAt(i);
		    // Thrown as InvalidPathException so it enters the repair path. The character is not
		    // \p{Punct}, so the punctuation pass keeps it, and only ridiculously_portable_name
		    // replaces it as an ISO control character.
		    if (bad_portable_chars.indexOf(c) != -1) throw new InvalidPathException(potential_name, String.format("Problematic %s character", Character.getName(c)), i);
		}
		
		/* Ask Java whether the name forms a valid path. */
		testpath = Paths.get(potential_name);
		
		/* For absolute paths, also work out the path relative to the root. */
		if (testpath.isAbsolute()) {
		    Path root = testpath.getRoot();
		    if (root != null) {
			try {
			    protopath = root.relativize(testpath);
			} catch (IllegalArgumentException e) {
			    LoggerHolder.LOGGER.warn("Path '{}' cannot be made relative to '{}':  {}", testpath, root, Log.d(e));
			}
		    }
		}
		
	    } catch (InvalidPathException e) {
		String msg = "Bad potential filename ({}), retrying with '{}'.";
		switch (defensivedrive) {
		    case 1 :
			potential_name = ridiculously_portable_name(potential_name);
			break;
		    case 2 :
			// Replace most punctuation with underscores.
			potential_name = potential_name.replaceAll("[\\p{Punct}&&[^_:\\./\\\\]]", "_");
			break;
		    case 0 :
			msg = "Cannot use filename ({}), giving up.";
			break;
		}
		
		LoggerHolder.LOGGER.warn(msg, e.getMessage(), potential_name);
	    
	    } // try
	} while (testpath == null && defensivedrive-- > 0);
	
	if (testpath == null) return false;
	if (retval != null && retval.length > 0) {
	    retval[0] = testpath;
	    if (retval.length > 1) retval[1] = protopath;
	}
	
	// Only a name that needed no repair counts as safe.
	return defensivedrive == 2;
    }
    
    /**
     * Replaces control characters, reserved path characters and trailing
     * whitespace with the mark character (default '_').
     */
    private static String ridiculously_portable_name(String name, Character... mark) {
	char c = '_';
	if (mark.length > 0) c = mark[0].charValue();
	
	char[] n = name.toCharArray();
	boolean dirty = false;
	
	for (int i=0; i<n.length; i++) {
	    // Control and reserved characters anywhere in the name are replaced: "a<b>" becomes
	    // "a_b_".
	    if (Character.isISOControl(n[i]) || bad_path_chars.indexOf(n[i]) != -1) {
		n[i] = c;
		dirty = true;
	    }
	}
	// Only trailing whitespace is replaced, scanning back to the first other character: "a b  "
	// becomes "a b__".
	for (int i=n.length-1; i>=0; i--) {
	    if (Character.isWhitespace(n[i])) {
		n[i] = c;
		dirty = true;
	    } else {
		break;
	    }
	}
	// Returns the same instance when nothing changed.
	return (dirty) ? new String(n) : name;
    }
    
    /**
     * Returns the sum total number of bytes in the regular files of the input.
     * 
     * @param files An array of files.
     * @return Number of bytes in all files.
     */
    public static long totalSize(EWFile[] files) throws IOException {
	if (files == null) throw new NullPointerException();
	else return totalSize(Arrays.asList(files));
    }
    
    /** List version of the method above. */
    public static long totalSize(List<EWFile> files) throws IOException {
	if (files == null) throw new NullPointerException();
	long size = 0;
	for (EWFile f : files) {
	    // Directories and other non-regular entries add 0.
	    size += (f.isFile()) ? f.getFileSize() : 0;
	}
	return size;
    }
    
    /**
     * Walks each of the given roots, passing every file and directory to
     * xform_callback and collecting the non-null results per root.
     * 
     * @param xform_callback Called with the path, its attributes and whether it is a file.
     * @param enforce_sane Skip unreadable files.
     * @param opt_error_callback Optional hook called with each troublesome path.
     * @param walk A file or directory per entry.
     * @return The collected results and troublesome files, or null if a root could not be walked.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Expansion<T> expandTree(final SysUtils.CallableN<T> xform_callback,
	    boolean enforce_sane,
	    final SysUtils.Callable1<Path, Void> opt_error_callback,
	    Path... walk) {
	final Expansion<T> expansion = new Expansion<T>(walk.length);
	
	for (int i=0; i<walk.length; i++) {
	    final Path root_file = walk[i];
	    final List<T> lists = new LinkedList<>();
	    
	    try {
		// Without FOLLOW_LINKS, symbolic links are passed to visitFile rather than entered.
		Files.walkFileTree(root_file, EnumSet.noneOf(FileVisitOption.class),
		    Integer.MAX_VALUE, new SimpleFileVisitor<Path>(){
		    @Override
		    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			FileVisitResult r = super.visitFile(file, attrs);
			try{
			    if (enforce_sane && !Files.isReadable(file)) {
				LoggerHolder.LOGGER.error("File '{}' is not readable and will be skipped.", file);
				expansion.troublesome_files.add(file);
				if (opt_error_callback != null) opt_error_callback.call(file);
				
			    } else {
				Object v = xform_callback.call(file, attrs, true);
				if (v != null) lists.add((T) v);
			    }
			} catch (Exception e) {
			    // Routes callback failures through the same logging, recording and error-callback
			    // path as I/O failures. TERMINATE then ends the walk of this root only, and the
			    // partial list is still stored.
			    visitFileFailed(file, new IOException(e.getMessage(), e));
			    r = FileVisitResult.TERMINATE;
			}
			return r;
		    }
		    
		    @Override
		    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			FileVisitResult r = super.preVisitDirectory(dir, attrs);
			try {
			    Object v = xform_callback.call(dir, attrs, false);
			    if (v != null) lists.add((T) v);
			} catch (Exception e) {
			    visitFileFailed(dir, new IOException(e.getMessage(), e));
			    r = FileVisitResult.TERMINATE;
			}
			return r;
		    }
		    
		    @Override
		    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			// The file won't be added to the list.
			LoggerHolder.LOGGER.error("Error examining '{}' (will skip) due to:  {}", file, Log.d(exc));
			expansion.troublesome_files.add(file);
			if (opt_error_callback != null) {
			    try {
			        opt_error_callback.call(file);
			    } catch (Exception e) {
			    	// An error-callback failure becomes an IOException out of walkFileTree, which
			    	// makes expandTree return null.
			    	throw new IOException(e);
			    }
			}
			// For a failed file this continues with its siblings.
			return FileVisitResult.SKIP_SUBTREE;
		    }
		});
	    } catch (IOException e) {
		LoggerHolder.LOGGER.error("Error expanding '{}' due to:  {}", root_file, Log.d(e));
		// Returns null if one of the roots couldn't be walked.
		return null;
	    }
	    // Store the results for the current root.
	    expansion.lists[i] = lists;
	    // Counts collected results across all roots, not entries examined.
	    expansion.listed_file_count += lists.size();
	}
	
	return expansion;
    }

    /**
     * Expands the given roots into lists of the regular files below them.
     * 
     * @param walk
     * @return
     */
    public static Expansion<Path> expandTree(Path... walk) {
	return expandTree(new SysUtils.CallableN<Path>() { @Override
	    public Path call(Object... arg) throws Exception {
		// arg[2] is true only from visitFile, so directories are dropped. With enforce_sane set,
		// unreadable files are also skipped.
		return (((Boolean)arg[2]).booleanValue()) ? (Path)arg[0] : null;
	    } },
	    true, null, walk);
    }

    /** Helper for generating random affixes which avoid collisions. */
    private static class RngHolder {
	private static final SecureRandom RNG;

	static {
	    SecureRandom rng = null;
	    try {
	    	rng = Hut8.getActive().getSecureRandom();
	    } catch (GeneralSecurityException e) {
		LoggerHolder.LOGGER.error("Failed to fetch FileUtils output RNG source", e);
	    }
	    if (rng == null) {
	    	// The holder creates RNG on the first randsibling call. If creation fails, the class
	    	// stays unusable and later calls fail as well.
	    	throw new ExceptionInInitializerError( "secure PRNG creation failure in FileUtils" );
	    }
	    RNG = rng;
	}
    }
    
    static private class LoggerHolder {
	static final Logger LOGGER = Log.getFor(FileUtils.class);
    }
    
    /**
     * Copies a resource into a directory, removing a partial copy on failure.
     * 
     * @param source
     * @param targetdir
     * @param target_name Name of the copy; the resource's own file name if null.
     * @throws IOException
     */
    public static final Path saveResourceToFile(URL source, Path targetdir, String target_name) throws IOException {
	Objects.requireNonNull(targetdir, "target directory is null");
	if (! (Files.isDirectory(targetdir) && Files.isWritable(targetdir))) {
	    throw new IOException("target path is not a writeable directory");
	}
	Path dst = null;
	if (target_name == null) {
	    Path resource_path = null;
	    try {
		// Needs a URL that maps to a Path, such as a file: URL; anything else fails here with
		// IllegalArgumentException.
		resource_path = Paths.get(Objects.requireNonNull(source, "source resource is null").toURI());
	    } catch (IllegalArgumentException | FileSystemNotFoundException | URISyntaxException e) {
		LoggerHolder.LOGGER.error("source resource filename invalid", e);
		throw new IllegalArgumentException("wrapped exception", e);
	    }
	    target_name = resource_path.getFileName().toString();
	}
	
	try {
	    dst = targetdir.resolve(target_name);
	} catch (InvalidPathException e) {
	    LoggerHolder.LOGGER.error("target resource filename invalid", e);
	    throw e;
	}
	boolean failed = true;
	Throwable last_exception = null;
	try {
	    try (InputStream strm = source.openStream();) {
		// REPLACE_EXISTING overwrites a file of the same name, and the cleanup below then deletes
		// it if the copy fails.
		Files.copy(strm, dst, StandardCopyOption.REPLACE_EXISTING);
		failed = false;
	    }
	    
	} catch (Throwable e) {
	    last_exception = e;
	    LoggerHolder.LOGGER.error("Error while storing resource:  {}", Log.d(e));
	    
	} finally {
	    if (failed) {
		try {
		    Files.deleteIfExists(dst);
		} catch (Exception e) {
		    last_exception = e;
		    LoggerHolder.LOGGER.error("Error deleting partially stored file", e);
		}
	    }
	}
	// Wraps the deletion failure if there was one, otherwise the copy failure.
	if (failed) throw new IOException(last_exception);
	
	return dst;
    }
    
    public static void sanePermissions(Path target, boolean everyone) {
	if (Files.notExists(target)) return;
	
	boolean pmod = false;
	// Attempt to set POSIX permissions if they are supported
	if (Files.getFileAttributeView(target, PosixFileAttributeView.class) != null) {
	    try {
		Files.setPosixFilePermissions(target,
			PosixFilePermissions.fromString((everyone) ? "rwxr-xr-x" : "rwx------"));
		pmod = true;
	    } catch (UnsupportedOperationException e) {
		LoggerHolder.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!");
	    } catch (IOException e) {
		LoggerHolder.LOGGER.error("Failed to set POSIX permissions:  {}", Log.d(e));
		// An I/O failure returns without the java.io.File fallback; only
		// UnsupportedOperationException falls through to it.
		return;
	    }
	}
	// Without POSIX permissions, fall back to the java.io.File permission calls
	if (!pmod) {
	    File fi = target.toFile();
	    // Remove the read/write bit for all users
	    fi.setReadable(false, false);
	    fi.setWritable(false, false);
	    // Apply the read/write bit only to the owner *or* to *all* users as requested
	    fi.setReadable(true, !everyone);
	    fi.setWritable(true, !everyone);
	}
    }
    
    /**
     * Returns an unused random temporary sibling of orig, resolved against reldto.
     * 
     * @param reldto
     * @param orig
     * @return
     */
    public static Path randsibling(Path reldto, Path orig) {
	return reldto.resolve(randsibling(reldto, orig.getFileName().toString()));
    }
    
    public static String randsibling(Path reldto, String origName) {
	SecureRandom rng = RngHolder.RNG;
	// Keep only the word characters of the original name
	String wordChars = origName.replaceAll("\\W", "");
	String retval;
	do {
	    final StringBuilder newfile = new StringBuilder(TMP_PREFIX).append(wordChars).append("%d").append(TMP_SUFFIX);
	    // Only 1000 suffixes are possible per name, e.g. "my file.txt" gives candidates like
	    // "ewzd.myfiletxt42.tmp". Stripping \W also removes any '%', so the single %d is the only
	    // format placeholder.
	    retval = String.format(newfile.toString(), rng.nextInt(1000));
	} while (Files.exists(reldto.resolve(retval)));
	LoggerHolder.LOGGER.trace("randsibling '{}' -> '{}'", origName, retval);
	return retval;
    }
    
    /**
     * Callback protocol for temporary file management.
     * 
     */
    public interface TempCallback extends SysUtils.CallableN<Integer> { }
    
    /**
     * Creates and records a temporary file that is removed at application exit.
     * 
     * 
     * @param formatter Text appended to the file name after filtering anything but \w from it.
     * @param onCreate Callback run before removal; a nonzero result skips removal.
     * @param onRemove Callback run after removal.
     * @return
     */
    public static Path temp(String formatter, TempCallback onCreate, TempCallback onRemove) {
	// count only labels the name and the debug line; uniqueness of the file comes from
	// createTempFile.
	int count = Temp.created.size() + 1;
	int retry = 2;
	// Stripping non-word characters keeps the formatter from adding separators: "my-file" with
	// count 3 gives the prefix "ewzd.3myfile.".
	String name = String.format(TMP_PREFIX + "%d%s.", count, (formatter == null) ? "" : formatter.replaceAll("\\W", ""));
	Path retval = null;
	String msg = null;
	IOException last_exception = null;
	
	while (retval == null && retry-- > 0) {
	    try {
		// createTempFile inserts a random part between prefix and suffix, e.g. "ewzd.3myfile." +
		// random + ".tmp". On POSIX the attribute limits the file to owner read and write.
		retval = Files.createTempFile(name, TMP_SUFFIX, Temp.perms);
		
	    } catch (IOException e) {
		// Retry without file attributes.
		Temp.perms = Temp.emptyPerms;
		msg = "Unable to create temporary file!";
		last_exception = e;
	    }
	}
	if (retval == null) {
	    LoggerHolder.LOGGER.error(msg, last_exception);
	    throw new RuntimeException(msg, last_exception);
	}
	
	if (!Files.isWritable(retval)) {
	    throw new RuntimeException("Created file cannot be written; check umask!");
	}
	if (Temp.isDebugging) Temp.debug.format("FileUtils.temp() created file %d at '%s'\n", count, retval.toString());
	// Newest entries go to the front, and their two callbacks go to the front of prepost as
	// [onCreate, onRemove]. This matches created[i] with prepost[2i] and prepost[2i+1], and
	// cleanup therefore removes the most recent temporary files first.
	Temp.created.add(0,retval);
	Temp.prepost.add(0,onRemove);
	Temp.prepost.add(0,onCreate);
	return retval;
    }
    
    public static Path temp() { return temp(null, null, null); }
    
    public static Path temp(String formatter) { return temp(formatter, null, null); }
    
    /** Marks target as unlink()-able at app termination. */
    public static void unlinkAtShutdown(Path target) {
	// Appended at the end with two null callback slots so the two-slots-per-entry layout of
	// prepost stays in step with created.
	Temp.created.add(target);
	Temp.prepost.add(null);
	Temp.prepost.add(null);
    }

    private static class Temp {
	static final boolean isPosix;
	static final boolean isDebugging;
	static final PrintStream debug;
	static final List<Path> created;
	static final List<TempCallback> prepost;
	static final FileAttribute<?>[] emptyPerms = new FileAttribute<?>[0];
	static FileAttribute<?>[] perms;
	
	static {
	    int  perms_len = 1;
	    isPosix = (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) ? true : false;
	    isDebugging = Constants.isDebug("io.temp");
	    debug = (isDebugging) ? System.err : new PrintStream(nullsink());
	    created = new LinkedList<Path>();
	    prepost = new LinkedList<TempCallback>();
	    if (isPosix) {
		perms = new FileAttribute<?>[perms_len];
		// Owner read and write only, i.e. mode 600, applied at creation rather than afterwards.
		perms[0] = PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
	    } else {
		perms = emptyPerms;
	    }
	    
	    // Returns the number of files left behind
	    SysUtils.registerCleanup("temp file removal", new SysUtils.CleanupCallback() {
		@Override
		public Integer call(PrintStream dbg) throws Exception {
		    if (Temp.created.size() == 0) return 0;
		    // Two callback slots per listed path; this is checked only with assertions enabled.
		    assert(2*Temp.created.size() == Temp.prepost.size()) : "created and prepost are out of step!";
		    
		    Thunk<String,Void> alogf = new Thunk<String,Void>() {
			@Override protected Void thunk(String str) throws Exception {
			    Temp.debug.println(str); return null;
			}
		    };
		    ListIterator<Path> iter = Temp.created.listIterator();
		    
		    while (iter.hasNext()) {
			Path rmf;
			TempCallback precb = null;
			TempCallback postcb = null;
			try {
			    rmf = iter.next();
			    // Already gone, nothing to remove.
			    if (rmf == null || Files.notExists(rmf)) {
				iter.remove();
				continue;
			    }
			} catch (Exception e) {
			    Temp.debug.format("Error during deref, halting removal loop:  %s\n", Log.d(e));
			    break;
			} finally {
			    // Each entry owns a pre-remove and a post-remove callback slot.
			    precb = Temp.prepost.remove(0);
			    postcb = Temp.prepost.remove(0);
			}
			
			int cbret = 0;
			if (precb != null) {
			    try {
				cbret = precb.call(rmf, dbg);
			    } catch (Exception e) {
				Temp.debug.format("Error during pre-remove, skipping dequeue and removal:  %s\n", Log.d(e));
				e.printStackTrace(Temp.debug);
				cbret = -1;
			    }
			}
			// A nonzero or failed pre-remove callback leaves the file on disk and in created, and
			// its post-remove callback is not run.
			if (cbret != 0) continue;
			if (!FileUtils.unlink(rmf, 3, alogf)) {
			    Temp.debug.format("Error during remove, skipping post.\n");
			    continue;
			}
			// Dropped from created only after a successful delete. The post-remove callback runs
			// only then, and its result is ignored.
			iter.remove();
			if (postcb != null) {
			    try {
				postcb.call(rmf, dbg).intValue();
			    } catch (Exception e) {
				Temp.debug.format("Error during post-remove:  %s\n", Log.d(e));
				e.printStackTrace(Temp.debug);
			    }
			}
		    }
		    
		    int remain = Temp.created.size();
		    if (remain > 0 && Temp.debug != null) {
			Temp.debug.format("Problem cleaning up temporary files (%d remaining):\n", remain);
			// Starting at the end and walking backwards lists the leftovers oldest first.
			iter = Temp.created.listIterator(remain);
			while (iter.hasPrevious()) {
			    Path etc = iter.previous();
			    Temp.debug.format("    %s\n", etc);
			}
		    }
		    // The cleanup result is the number of paths still listed; 0 means everything listed
		    // was removed or already gone.
		    return remain;
		}
	    });
	}
    }

    /** Result of expandTree: per-root lists, their total size, and troublesome files. */
    public static class Expansion<T> {
	public final List<T>[] lists;
	public int listed_file_count;
	public final List<Path> troublesome_files;
	
	@SuppressWarnings("unchecked")
	private Expansion(int sz) {
	    // lists[i] holds the results for walk[i].
	    lists =  (List<T>[]) (new List[sz]);
	    listed_file_count = 0;
	    troublesome_files = new LinkedList<Path>();
	}
    }
    
    /** Object returned by writingConfigFile(). */
    public static class OpenConfigFile {
	public java.nio.file.Path pathname;
	public BufferedWriter writer;
    	public OpenConfigFile(java.nio.file.Path ppath, Charset cs) {
    	    pathname = ppath;
    	    try {
        	// On failure no object is made; writingConfigFile() then returns null.
        	writer = Files.newBufferedWriter(pathname, cs);
    	    } catch (IOException e) {
    		LoggerHolder.LOGGER.error("OpenConfigFile failure", e);
    		throw new UncheckedIOException(e);
    	    }
    	}
    	public OutputStream restream() throws IOException {
    	    writer.close();
    	    // newOutputStream defaults to CREATE and TRUNCATE_EXISTING, so text already written
    	    // through writer is discarded once the stream is opened.
    	    return Files.newOutputStream(pathname);
    	}
    }
}
