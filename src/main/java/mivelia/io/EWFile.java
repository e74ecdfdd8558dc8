package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class EWFile implements Comparable<EWFile> {

  protected static final Logger LOGGER = Log.getFor(EWFile.class);

  protected static final DesktopProvider DESKTOP = DesktopProvider.getInstance();

  /**
   * Base used when no real base can be derived from the path; determinePathPieces starts from it.
   */
  protected static final Path SAFE_FALLBACK_LOCATION = DESKTOP.getDesktopPath();

  /**
   * Stored path for a root directory. newResolvePathsAgainstBase tests for it with ==, so only
   * this exact instance marks a root; an equal empty path made elsewhere does not.
   */
  protected static final Path STORED_FOR_ROOT = Paths.get("");

  public static final EWFile[] EMPTYARRAY = new EWFile[0];

  /**
   ** Resolve a name against a base path, and measure the resulting path.
   **
   ** @param  basepath a base directory path to be resolved
   ** @param  partial  a candidate file/path name
   **
   ** @return a newly-()ed EWFile
   **/
  public static EWFile newResolveNameAgainstBase(final Path basepath, final String partial) {
    // generate a true base path; ensure that newly generated names are stored
    // as the full absolute path.
    final Path base = basepath.toAbsolutePath();
    // Stores the full absolute name, does not require the base to be a directory, and requires the
    // file to exist. A missing file keeps element count 0 and the incomplete statistics message.
    return new EWFile(
      base.resolve(
        Paths.get(partial)
      ),
      base,
      true,
      false,
      true,
      null
    );
  }

  /**
   ** Resolve a list of names against a base path, measure the resulting
   ** list of paths, and condition the resulting path names.
   ** <p>
   ** This routine accepts mixed lists of files and directories.  Directories
   ** are expanded and the paths found under them added to the result list.
   **
   **  @param  base       the base directory for all operations.
   **  @param  partpaths  list of relative paths to examine.
   **
   **  @return a newly-()ed list of fleshed-out EWFile names.
   **/
  @SuppressWarnings("resource")
  public static List<EWFile> newResolveNamesAgainstBase(final Object base, final String... partpaths) throws IllegalArgumentException {
    // Null or empty input yields an immutable empty list.
    if (partpaths == null || partpaths.length == 0) {
      return Collections.emptyList();
    }
    Path absolute_base = null;
    Path[] partial_paths = null;
    String name = "<unknown>";
    try {
      // name tracks the last string handed to Paths.get so the error message names the entry that
      // failed. base must be non-null; a non-Path base is parsed from its toString().
      final Path p = (base instanceof Path) ? (Path) base : Paths.get((name = base.toString()));
      absolute_base = p.toAbsolutePath();

      if (! Files.isDirectory(absolute_base)) {
        LOGGER.warn("Absolute path '{}' does not refer to a directory, this might get ugly...", absolute_base);
      }

      LOGGER.trace("Resolving {} name(s) against '{}'", partpaths.length, absolute_base);

      partial_paths = new Path[partpaths.length];
      for (int i = 0; i < partial_paths.length; i++) {
        partial_paths[i] = Paths.get((name = partpaths[i]));
      }
    }
    catch (final InvalidPathException e) {
      throw new IllegalArgumentException(String.format("This platform cannot treat '%s' as a pathname.", name), e);
    }

    // the resolved path handler is a simple passthru implementation of
    // SysUtils.CallableN.
    final FileUtils.Expansion x = FileUtils.expandTree(
      new SysUtils.CallableN<Path>() {
        @Override
        @SuppressWarnings("unused")
        public Path call(final Object... argv) throws Exception {
          // Passes every visited path through unchanged; the attributes argument is ignored.
          return (Path) argv[0];
        }
      },
      true,
      null,
      partial_paths
    );

    LOGGER.info("Resolving {} path(s) with {} trouble points.", x.listed_file_count, x.troublesome_files.size());

    // A single inaccessible file rejects the whole request.
    if (x.troublesome_files.size() > 0) {
      throw new IllegalArgumentException("These files have permissions that do not allow access:\n" + StringUtils.join(x.troublesome_files, "\n"));
    }

    // Flatten the per-root listings into one list, keeping their order.
    final List<Path> accumulate = new LinkedList<>();
    for (final List<Path> l : x.lists) {
      accumulate.addAll(l);
    }

    // resolve each path against the base.  with CLI debugging enabled, each
    // resolved entry is reported directly to the console.
    return newResolvePathsAgainstBase(
      Constants.isDebug("cli") ? new SysUtils.Callable1<EWFile, Void>() {
        @Override
        @SuppressWarnings("unused")
        public Void call(final EWFile f) throws Exception {
          System.err.format("  %s || <<%s>>\n", f.getStatistics(), f.getStoredName());
          return null;
        }
      } : null,
      absolute_base,
      accumulate
    );
  }

  /**
   * Each expression has the form kind:pattern[:directory], for example "glob:*.txt:src"; kind is
   * glob/g or regex/regexp/r. Matches from all expressions are concatenated, so a file matched by
   * two expressions appears twice.
   */
  public static List<EWFile> newMatchNamesAgainstBase(final Object base, final java.util.List<String> mexpr) throws IllegalArgumentException {
    if (mexpr == null || mexpr.size() == 0) {
      return Collections.emptyList();
    }

    Path absolute_base = null;
    String name = "<unknown>";
    try {
      final Path p = (base instanceof Path) ? (Path) base : Paths.get((name = base.toString()));
      absolute_base = p.toAbsolutePath();

      if (! Files.isDirectory(absolute_base)) {
        LOGGER.warn("Absolute path '{}' does not refer to a directory, this might get ugly...", absolute_base);
      }

      LOGGER.trace("Matching name(s) against '{}'", absolute_base);
    }
    catch (final InvalidPathException e) {
      throw new IllegalArgumentException(String.format("This platform cannot treat '%s' as a pathname.", name), e);
    }

    final List<Path> accumulate = new ArrayList<Path>();
    final FileSystem fs = FileSystems.getDefault();

    for (final String expr : mexpr) {
      // Reset so a failure reports this expression, not the previous one.
      name = "<unknown>";
      Path toplevel;

      try {
        // The limit of 3 keeps any colons inside the directory field. At least the kind and
        // pattern fields must be present.
        final String pcs[] = expr.split(":", 3);
        name = (pcs.length == 3) ? pcs[2] : "";
        // The directory resolves against the JVM working directory, not against base. An absent
        // third field gives the working directory itself.
        toplevel = Paths.get(name).toAbsolutePath();

        switch (pcs[0].toLowerCase()) {
          case "glob":
          case "g":
            name = "glob";
            break;

          case "regex":
          case "regexp":
          case "r":
            name = "regex";
            break;

          default:
            throw new IllegalArgumentException("invalid matcher syntax");
        }
        if (pcs.length < 2) {
          throw new IllegalArgumentException("invalid matcher syntax");
        }
        // Rebuild the FileSystem.getPathMatcher syntax, e.g. "g" and "*.txt" become "glob:*.txt".
        name += (':' + pcs[1]);

        LOGGER.trace("Matching pattern '{}'", name);
      }
      catch (final InvalidPathException e) {
        throw new IllegalArgumentException(String.format("This platform cannot treat '%s' as a pathname.", name), e);
      }

      final PathMatcher matcher;
      try {
        matcher = fs.getPathMatcher(name);
      }
      catch (final IllegalArgumentException e) {
        throw new IllegalArgumentException(String.format("Incorrect argument to --match:  %s", Log.d(e)), e);
      }

      LOGGER.trace("Resolving relative matched names in '{}' against '{}'", toplevel, absolute_base);
      final FileUtils.Expansion x = FileUtils.expandTree(
        new SysUtils.CallableN<Path>() {
          @Override
          public Path call(final Object... argv) throws Exception {
            final Path test = (Path) argv[0];
            final BasicFileAttributes ba = (BasicFileAttributes) argv[1];
            if (ba.isRegularFile()) {
              // Patterns see the path relative to the top-level directory: with toplevel /p/src,
              // /p/src/a/b.txt is tested as a/b.txt.
              final Path match = toplevel.relativize(test);
              if (matcher.matches(match)) {
                LOGGER.trace("matched '{}'", match);
                return test;
              }
              LOGGER.trace("NOT match '{}'", match);
            }
            else {
              LOGGER.trace("Excluding '{}' because it is not a regular file.", test);
            }
              return null;
            }
          }
        , true
        , null
        , toplevel
      );

      LOGGER.info("Match argument '{}' matched {} path(s) with {} trouble points.", expr, x.listed_file_count, x.troublesome_files.size());

      if (x.troublesome_files.size() > 0) {
        throw new IllegalArgumentException("These files have permissions that do not allow access:\n" + StringUtils.join(x.troublesome_files, "\n"));
      }

      for (final List<Path> l : x.lists) {
        accumulate.addAll(l);
      }
    }

    return newResolvePathsAgainstBase(
      Constants.isDebug("cli") ? new SysUtils.Callable1<EWFile, Void>() {
        @Override
        @SuppressWarnings("unused")
        public Void call(final EWFile f) throws Exception {
          System.err.format("  %s || <<%s>>\n", f.getStatistics(), f.getStoredName());
          return null;
        }
      } : null,
      absolute_base,
      accumulate
    );
  }

  /**
   ** Convert bare filesystem paths to EWFiles against a basepath.
   **
   ** @param  sink       an optional 1-arg callable to be applied against each
   **                    resolved EWFile.
   ** @param  base       the base directory for all operations.
   ** @param  partpaths  list of relative paths to examine.
   **
   ** @return a newly-()ed list of EWFiles, or null if any entry failed.
   **/
  public static List<EWFile> newResolvePathsAgainstBase(final SysUtils.Callable1<EWFile, Void> sink, final Path base, final Collection<Path> partpaths) {
    final ArrayList<EWFile> converted = new ArrayList<EWFile>(partpaths.size());
    final Path absolute_base = base;

    for (final Path partial : partpaths) {
      // note that we use the partial path names constructed earlier, as they
      // are potentially used in an error report here.
      final EWFile f = new EWFile(absolute_base.resolve(partial), absolute_base, true, false, true, null);
      try {
        // skip the entry for a root directory.
        if (f.getStoredPath() == STORED_FOR_ROOT) {
          LOGGER.info("Dropping entry for root directory '{}'", partial);
          continue;
        }
        // An exception from the sink discards the whole result; the caller receives null, not a
        // partial list.
        if (sink != null) {
          sink.call(f);
        }
        converted.add(f);
      }
      catch (final Exception e) {
        LOGGER.error("Failure during list resolution on '{}':  {}", partial, Log.d(e));
        LOGGER.error("Stack trace follows:  ", e);
        return null;
      }
    }
    // Dropped root entries leave spare capacity.
    converted.trimToSize();
    return converted;
  }

  protected static enum Status {
    /**
     * Declaration order matters: exists() treats EXISTS_NOTFILE and everything after it as
     * existing, and getStatusCode() and the statistics message expose ordinals. Inserting or
     * reordering constants changes both.
     */
    UNKNOWN, SANEPATH, EXISTS_NOTFILE,
    EXISTS_NORMAL, EXISTS_DIRECTORY,
    EXISTS_ENCRYPTED
    ;

    // this is only meaningful if the enum ordinals are a natural ordering of
    // the 'enum'
    boolean exists() { return this.compareTo(EXISTS_NOTFILE) >= 0; }
  }

  /**
   * Absolute, and after a successful existence test the real path with symlinks resolved.
   */
  protected Path _path;
 
  // mutable state
  protected Path _base;
  protected Path _stored;

  /**
   * Number of leading name elements that belong to the base; the stored name is the rest.
   */
  protected int _fele = 0;
  protected long _size = 0L;
  protected Status _status = Status.UNKNOWN;
  protected boolean _isInTemp = false;
  protected String _statisticsMsg = null;
  protected WzdInputFact _peek = null;

  protected EWFile() {
    // used for creation of fake objects.
  }

  public EWFile(final File f) {
    this(f.toPath());
  }

  public EWFile(final Path p) {
    this(p, null, false, false, true, null);
  }

  public EWFile(final Path p, final Path base) {
    this(p, base, true, false, true, null);
  }

  /**
   * Failures never throw. They leave _status UNKNOWN or EXISTS_NOTFILE, _fele 0 and the incomplete
   * statistics message, because each early return skips everything below it.
   */
  private EWFile(
      final Path path,
      Path base,
      final boolean storeFullName,
      final boolean reqbase,
      final boolean reqfile,
      final BasicFileAttributes attributes) {
    // note that this constructor records exceptional or odd circumstances
    // in the 'Status' setting rather than throwing.

    // assume _cough_ utter failure
    _status = Status.UNKNOWN;
    _statisticsMsg = "{incomplete EWFile initialization}";

    try {
      // toAbsolutePath can throw IOError; the object then stays UNKNOWN.
      _path = path.toAbsolutePath();
    }
    catch (final IOError e) {
      LOGGER.error("Name '{}' could not be converted to an absolute path:  {}", path, Log.d(e));
      return;
    }
    _status = Status.SANEPATH;

    // resolve the full path, get the size if a real file.  the BasicFileAttributes
    // gadget might be null (if we're not doing a recursive listing).
    try {
      // With attributes from a tree listing, no filesystem existence check is made.
      if (attributes != null || Files.notExists(_path) == false && Files.exists(_path)) {
        try {
          // By default, follow symlinks and resolve to real link terminus
          _status = Status.EXISTS_NOTFILE;
          // EXISTS_NOTFILE is already set, so an IOException here or below returns with the path
          // counted as existing but neither file nor directory.
          _path = _path.toRealPath();
          if (attributes != null) {
            if (attributes.isRegularFile() && Files.isReadable(_path)) {
              _status = Status.EXISTS_NORMAL;
              _size = attributes.size();
            }
            else if (attributes.isDirectory()) {
              _status = Status.EXISTS_DIRECTORY;
            }
            else {
              // Unlike the branch without attributes, which keeps EXISTS_NOTFILE and continues,
              // this returns before _fele and the statistics message are set.
              LOGGER.error("File '{}' exists but failed attribute tests!", path);
              return;
            }
          }
          else {
            if (Files.isRegularFile(_path) && Files.isReadable(_path)) {
              _status = Status.EXISTS_NORMAL;
              _size = Files.size(_path);
            }
            else if (Files.isDirectory(_path)) {
              _status = Status.EXISTS_DIRECTORY;
            }
          }
        }
        catch (final IOException e) {
          LOGGER.error("File '{}' exists but could not be examined:  {}", path, Log.d(e));
          return;
        }
      }
      // The temporary-file flag is only computed when examination got this far.
      _isInTemp = DESKTOP.isTemporaryFile(_path);
    }
    catch (final Throwable e) {
      LOGGER.error("File '{}' could not be examined:  {}", path, Log.d(e));
      _status = Status.UNKNOWN;
      return;
    }

    // When reqfile is set, a path that does not exist stops here with _fele 0.
    if (reqfile && ! _status.exists()) {
      LOGGER.trace("EWFile '{}' failed existence test:  status {}", _path, _status.ordinal());
      return;
    }

    // create the element count by deriving that from the optionally-provided
    // base path.  when a base is required and exists, it must be a directory.
    // a 'null' count means no usable base was found.
    Integer elecount = null;

    if (base != null) {
      try {
        base = base.toAbsolutePath();
        // The base becomes its real path only when reqbase is true and it exists; otherwise it is
        // compared, merely absolute, against the real _path. A non-directory base is logged and
        // leaves elecount null.
        if (reqbase && Files.exists(base) && !Files.isDirectory(base = base.toRealPath())) {
          LOGGER.error("Base path '{}' is not a directory!", base);
        }

        else if (_path.startsWith(base)) {
          // Example: base /home/u has 2 elements, so /home/u/a/b.txt stores a/b.txt.
          elecount = base.getNameCount();
        }

        else {
          LOGGER.debug("Base path '{}' not a prefix of '{}' so defaulting to full element.", base, _path);
          elecount = 0; // store the full name
        }
      }
      catch (final IOException e) {
        LOGGER.error("Base path '{}' could not be converted to an absolute path:  {}", base, Log.d(e));
      }
    }

    // no usable base:  store either the full name or only the last element.
    if (elecount == null) {
      // A full name gives 0. Otherwise only the last element is kept: /a/b/c.txt has 3 elements,
      // so 2 are skipped and c.txt is stored.
      elecount = storeFullName ? 0 : _path.getNameCount() - 1;
    }
    // Clamps the -1 produced for a root path, which has no name elements.
    _fele = (elecount > 0 ? elecount : 0);

    // peek at the file's internal data structures, potentially adding some
    // more state information to the object.
    checkForWzdFile();

    // create a statistics message
    final int c1 = (_status == Status.EXISTS_DIRECTORY) ? 'd' : _isInTemp ? 't' : '-';
    final int c2;
    // Key-size flag: 128, 192 and 256 show '1', '9' and '2'; no peek data or any other size shows
    // '-'. This runs after checkForWzdFile, which may have changed _status and set _peek.
    switch (_peek != null ? _peek.keysize : 0) {
      case 128:
        c2 = '1';
        break;
      case 192:
        c2 = '9';
        break;
      case 256:
        c2 = '2';
        break;
      default:
        c2 = '-';
        break;
    }
    // Example for a directory (ordinal 4) outside temp with no peek data: "EW File [4d--] /home/u
    // [ele>1] 0 -WIF".
    _statisticsMsg = String.format(
      "EW File [%d%c%c%c] %s [ele>%d] %,d %s"
      , _status.ordinal(), (char) c1, (char) c2
      , _peek != null && _peek.meta != null ? 'm' : '-'
      , _path.toString()
      , _fele, _size, _peek != null ? _peek.toString() : "-WIF"
    );
    
    LOGGER.debug(_statisticsMsg);
  }

  /**
   * Only readable regular files are probed. A non-zero format version marks the file encrypted; a
   * read failure demotes it to UNKNOWN, so is() and isFile() become false.
   */
  private void checkForWzdFile() {
    // only do this thing if the file is really a file.
    if (_status != Status.EXISTS_NORMAL) {
      return;
    }
    try {
      _peek = WzdInputStreamV3.getFacts(_path);
      _status = (_peek.fver > 0) ? Status.EXISTS_ENCRYPTED : Status.EXISTS_NORMAL;
    }
    catch (final IOException e) {
      LOGGER.warn("Unable to access {}:  {}", _path, Log.d(e));
      _status = Status.UNKNOWN;
    }
  }

  public File getFile() {
    return _path.toFile();
  }

  public Path getFullPath() {
    return _path;
  }

  private void determinePathPieces() {
    // Computed lazily once: later calls return early once either piece is set. Objects with
    // UNKNOWN status never compute them, so the getters return null.
    if (_base != null || _stored != null || _status.compareTo(Status.SANEPATH) < 0) {
      return;
    }
    // note, need to use temporaries here for thread safety.  ugh.
    Path nbase = SAFE_FALLBACK_LOCATION;
    // Defaults for every early exit. The finally block always stores them, so a failed computation
    // yields the desktop path as base and the full path as stored name.
    Path nstored = _path;
    try {
      // find filesystem root
      final Path root = _path.getRoot();
      if (root == null) {
        LOGGER.error("Cannot extract a filesystem root!  Path was '{}'", _path);
        return;
      }
      // now find the real root node as a relative path
      final int ec = _path.getNameCount();
      // Zero name elements means the path is a root.
      if (ec == 0) { 
        // an existing root directory is admissible; it gets the special
        // prebuilt empty (relative) path
        if (_status.exists() && _path.equals(root)) {
          LOGGER.warn("...did you choose a root directory as input?  Egad.");
          // The root-directory filter in newResolvePathsAgainstBase compares against this exact
          // instance.
          nstored = STORED_FOR_ROOT;
        }
        else {
          LOGGER.error("Path '{}' unequal to root '{}' yet has a zero element count?", _path, root);
          return;
        }
      }
      else {
        try {
          // Example: _fele 2 and /home/u/a/b.txt (4 elements) give a/b.txt. When _fele is not
          // below ec, subpath throws and the stored name stays the full path.
          nstored = _path.subpath(_fele, ec);
          if (nstored.isAbsolute()) {
            // this seems very wrong!?
            LOGGER.warn("Request for stored name calculated '{}' but still tested as absolute.", nstored);
            nstored = root.relativize(nstored);
          }
        }
        catch (final IllegalArgumentException e) {
          LOGGER.error("Request for stored name of a root directory?  {}", Log.d(e));
          // no need to set _stored; it is set to _path.
        }
      }
      try {
        // Rebuilds the base from the real path rather than the base passed in, e.g. root / plus
        // home/u gives /home/u.
        nbase = (_fele > 0)
              ? root.resolve(_path.subpath(0, _fele))
              : root
              ;
      }
      catch (final IllegalArgumentException e) {
        LOGGER.error("Request for unbuildable base name?  {}", Log.d(e));
        // no need to set _base; it is set to SAFE_FALLBACK_LOCATION.
      }
    }
    finally {
      // finalize by a thread-safe attribute setting.
      synchronized (this) {
        // Two threads can both pass the early check and compute; the lock makes each write both
        // pieces together.
        _base = nbase;
        _stored = nstored;
      }
    }
  }

  public Path getBasePath() { determinePathPieces(); return _base; }
  public Path getStoredPath() { determinePathPieces(); return _stored; }
  public String getStoredName() { return String.valueOf(getStoredPath()); }
  public long getFileSize() { return _size; }
  public boolean isDir() { return _status == Status.EXISTS_DIRECTORY; }
  public boolean isFile() { return _status == Status.EXISTS_NORMAL || _status == Status.EXISTS_ENCRYPTED; }
  public boolean isEncrypted() { return _status == Status.EXISTS_ENCRYPTED; }
  public boolean is() { return _status.exists(); }
  public int getStatusCode() { return _status.ordinal(); }
  public boolean isTemporary() { return _isInTemp; }
  public String getStatistics() { return _statisticsMsg; }

  /**
   * Temporary files go under the desktop instead of their own base. With ext ".x", set true turns
   * a/b.txt into a/b.txt.x, and set false turns a/b.txt.x into a/b.txt and leaves other names
   * unchanged. set is only read when ext is non-null.
   */
  public Path safeTransform(final Boolean set, final String ext) {
    final Path base = isTemporary() ? DESKTOP.getDesktopPath() : getBasePath();
    String name = getStoredName();
    if (ext != null) {
      if (set.booleanValue() == true) {
        // add the extension at the end of the name with NO intervening separator chars
        name += ext;
      }
      else if (name.endsWith(ext)) {
        name = name.substring(0, name.length() - ext.length());
      }
    }
    return base.resolve(name);
  }

  // --- extended metadata

  public WzdInputFact peekdata() { return _peek; }
  /**
   * Format versions above 2 report the recorded key size. Any other peeked file reports 128, and a
   * file without peek data reports 0.
   */
  public int getAESKeySize() {
    return  _peek != null
          ? (_peek.fver > 2) ? _peek.keysize : 128
          : 0
          ;
  }
  public WzdMeta metadata() { return _peek != null ? _peek.meta : null; }

  // --- comparison and printing

  /**
   ** {@inheritDoc}
   */
  @Override
  public int compareTo(final EWFile other) {
    return _path.compareTo(other._path);
  }

  public boolean equals(final EWFile other) {
    return _path.equals(other._path);
  }

  /**
   ** {@inheritDoc}
   */
  @Override
  public String toString() {
    return _path.toString();
  }


  // <=== Static Construction Methods ===>

  /**
   ** Factory control function for creating fake EWFile objects for use only
   ** by the Swing GUI.
   * 
   ** This is an utter hack to create fake file objects for force-loading the
   ** Swing Look/feel and object runtime.
   * 
   ** @return  a newly allocated EWFile object with UNKNOWN file status.
   **/
  public static EWFile getFakeForGUIPrototype() {
    // Leaves _base, _stored and _statisticsMsg null. The UNKNOWN status keeps determinePathPieces
    // from running, so getStoredPath() returns null.
    final EWFile f = new EWFile();
    f._status = Status.UNKNOWN;
    f._path = Paths.get("Does not exist");
    return f;
  }

}
