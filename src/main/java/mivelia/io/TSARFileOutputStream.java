package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Output stream that writes into a randomly named holding file beside the destination, and renames
 * the holding file onto the destination when closed.  If the rename fails, another attempt is
 * registered to run at program exit.
 */
public class TSARFileOutputStream extends FilterOutputStream {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, TSARFileOutputStream.class);
    /**
     * Holds every destination passed to mknew in this JVM. Entries are never removed, so
     * isCreatedByUs stays true after close.
     */
    private static final Set<Path> OURS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Size of the buffer in front of the holding channel. The buffer is zero-filled when the
     * stream closes.
     */
    private static final int BUFSIZE = EncryptionWizard.getStaticParam("io.holdbuf", "holding buffer size", 256 * 1024); // 256KiB

    /** Do not write to temp file for debug */
    private static final boolean ONEFILE_P;

    /** Do not remove temp file on failure, for debug */
    private static final boolean KEEP_P;

    static {
        boolean onefile = false;
        boolean keep = false;
        // "single" writes straight to the destination, "keep" sets KEEP_P, and "remove" keeps the
        // default. Any other value changes nothing and is not logged.
        String x = Constants.isDebugVal("io.holdoutput");
        if(x != null && !x.isEmpty()) {
            boolean log = true;
            switch(x) {
            case "single":
                onefile = true;
                break;
            case "keep":
                keep = true;
                break;
            case "remove":
                break;
            default:
                log = false;
            }
            if(log) {
                LOG.info("Override holding output now '{}'", x);
            }
        }
        ONEFILE_P = onefile;
        KEEP_P = keep;
    }

    private Path holdingPath;
    private Path destPath;
    private FileChannel destChan;
    private FileChannel holdingChan;
    private int state;

    /**
     *
     * @param pathName The file name/path as intended, with real name.
     * @param createParents Whether missing parent directories of the destination should be created
     * @param nsibling If in case the caller wishes to know the name of the holding path, then this should be an array with at least one entry.
     * @return An open stream ready to write the raw data to the filesystem.
     * @throws IOException on a lot of reasons, including seriously problematic ones like out of space
     */
    public static OutputStream mknew(final Path pathName, final boolean createParents, Path... nsibling) throws IOException {
        OutputStream out;
        FileChannel destChan, holdingChan;
        Path holdingPath, parent;
        Objects.requireNonNull(pathName, "TSAROutput mknew called with null destination");

        // Remember that this path was opened by us, see isCreatedByUs.
        OURS.add(pathName);

        parent = pathName.getParent();
        if(createParents && parent != null) {
            FileUtils.ensureDir(parent);
        }
        // For a path without a parent, the root is used as the directory for the holding file.
        if(parent == null) {
            parent = pathName.getRoot();
        }
        // In single-file mode no holding file, probe or lock is made, and nsibling is left
        // untouched.
        if(ONEFILE_P) {
            LOG.trace("Opening stream for [non-]holding file '{}'", pathName);
            return Files.newOutputStream(pathName);
        }
        holdingPath = FileUtils.randsibling(parent, pathName);
        LOG.trace("For destination file '{}', decided on holding pathname '{}'.", pathName, holdingPath);

        // Only the first slot is filled, and it gets the bare file name, not the full holding
        // path.
        if(nsibling.length > 0) {
            nsibling[0] = holdingPath.getFileName();
        }

        {
            boolean can = true; /* an existing destination must be renamable onto itself */
            try {
                // Renaming an existing destination onto itself shows early whether a later rename
                // onto it can work. This happens before anything is truncated.
                if(Files.exists(pathName)) {
                    File x = pathName.toFile();
                    can = x.renameTo(x);
                }
                if(!can) {
                    throw new IOException("Error testing rename capabilities.");
                }
            } catch(Exception e) {
                LOG.error(String.format("Error testing rename capabilities for destination file '%s', stack trace follows.", pathName.toString()), e);
                throw e;
            }
        }

        // From now on, open channel on destPath

        {
            FileLock l = null;
            destChan = null;
            try {
                // TRUNCATE_EXISTING empties an existing destination here, so its earlier contents
                // are gone from this point on, even if the stream is never closed.
                destChan = FileChannel.open(pathName, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);

                // Takes an exclusive lock on the first two bytes. A null result means another
                // process holds it. A lock already held in this JVM throws
                // OverlappingFileLockException instead.
                l = destChan.tryLock(0, 2, false);
                if(l != null) {
                    // The probe text names the holding path, so a run cut short leaves a
                    // destination that points at its holding file.
                    destChan.write(ByteBuffer.wrap(("This is a write capabilities probe.\n" + holdingPath.toString() + "\n").getBytes()));
                    destChan.position(0);
                } else {
                    try {
                        destChan.close();
                    } catch(IOException e) {
                        // ignore
                    }
                    throw new IOException(String.format("Destination file '%s' is in use by another program!", pathName.toString()));
                }
            } catch(Exception e) {
                if(e instanceof OverlappingFileLockException) {
                    LOG.error("Error locking destination file '{}' because of another transformation with that output.", pathName.toString());
                } else {
                    LOG.error(String.format("Error preparing destination file '%s', stack trace follows.", pathName.toString()), e);
                }
                // Closed on any failure so the lock and the handle are not left open.
                if(destChan != null) {
                    FileUtils.close_seriously(destChan);
                }
                throw e;
            }
        }

        // Creating the holding file fails if it already exists.
        if(holdingPath.toFile().createNewFile()) {
            FileUtils.sanePermissions(holdingPath, false);
        } else {
            LOG.error("Could not create temporary file for holding '{}'.", holdingPath);
            destChan.close();
            throw new IOException("Holding file already exists, see log for details.");
        }

        LOG.trace("Opening channel and stream for holding file '{}'", holdingPath);
        // The holding file was created just above, so no CREATE option is needed.
        holdingChan = FileChannel.open(holdingPath, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        out = new BufferedOutputStream(Channels.newOutputStream(holdingChan), BUFSIZE) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // Wipes the buffer so written data does not stay in memory after close.
                    Arrays.fill(buf, (byte)0);
                }
            }
        };
        // destChan keeps its lock until close, so the destination stays reserved while data is
        // written.
        return new TSARFileOutputStream(holdingPath, pathName, holdingChan, destChan, out);
    }

    /**
     * Returns true if and only if the specified path was opened by us with mknew.
     * If this returns false, then the specified identifier might point to a file that
     * was not created using this class, or the same class using a different JVM or
     * at any different time.
     *
     * If this returns {@code true}, the file was created by this class, used in the
     * same JVM process.  So if you're intending to overwrite it in some way, you can
     * be reasonably certain it was a TSAR file with data in it.
     * @param testIdent Identifier to test
     * @return Whether the specified object was created by us
     */
    public static boolean isCreatedByUs(Path testIdent) {
        return OURS.contains(testIdent);
    }

    private TSARFileOutputStream(Path hp, Path dp, FileChannel hc, FileChannel dc, OutputStream out) {
        super(out);
        this.holdingPath = hp;
        this.destPath = dp;
        this.destChan = dc;
        this.holdingChan = hc;
        this.state = 0;
    }

    /**
     * Moves the holding channel back to the start of the file.
     * @throws IOException
     */
    public void rewind() throws IOException {
        out.flush();
        holdingChan.position(0);
    }

    /**
     * This is where the data becomes final and visible to the outside world.
     * Watch out for exceptions here.
     */
    @Override
    public void close() throws IOException {
        // state is 0 while open, 1 once both files are closed, and 2 after the rename. Any later
        // call returns at once.
        if(state > 0) {
            return; // already closed
        }
        Throwable rv = null;
        try {
            // The destination channel and its lock are released before the rename, so the holding
            // file can be moved onto it.
            FileUtils.close_seriously(destChan);
            FileUtils.close_seriously(out);
            state = 1;
            if(FileUtils.rename_seriously(holdingPath, destPath)) {
                LOG.trace("moved {} -> {}", holdingPath, destPath);
                state = 2;
            } else {
                throw new IOException(String.format("Could not rename '%s' to '%s'.", holdingPath, destPath));
            }
        } catch(Throwable t) {
            rv = t;
        } finally {
            // Any failure, Errors included, is logged and turned into a retry registered for
            // program exit.
            if(rv != null) {
                rv = failure(rv);
            }
        }

        if(rv != null) {
            // The TSARException from failure() becomes the cause of this IOException.
            throw new IOException(rv);
        }
    }

    private IOException failure(final Throwable rv) {
        LOG.error("Failure during closure and rename of holding file '{}' to destination file '{}', details '{}'.  Another attempt will be made at program exit, " +
                        "and the holding file will be {}.", holdingPath, destPath, Log.d(rv), KEEP_P ? "left behind on failure" : "removed if possible"
        );
        final SysUtils.CleanupCallback cb = new SysUtils.CleanupCallback() {
            // Captured when failure() runs. The exit-time retry renames only if the move had not
            // completed.
            final boolean redomove = state != 2;
            final Path[] targets = {holdingPath, destPath};

            @Override
            public Integer call(PrintStream err) throws Exception {
                Exception e = null;
                boolean success = true;
                if(redomove) {
                    try {
                        success = FileUtils.rename_seriously(targets[0], targets[1]);
                    } catch(Exception ee) {
                        success = false;
                        e = ee;
                    }
                }
                if(!success) {
                    err.format("Failed to rename '%s' to '%s':  %s\n", targets[0].toString(), targets[1].toString(), e != null ? Log.d(e) : "unknown error");
                    // A nonzero result reports that the cleanup failed.
                    return 1;
                }
                return 0;
            }
        };
        SysUtils.registerCleanup(String.format("TSAR_FOS fallback removal[%s]", holdingPath.toString()), cb);
        return new TSARException("Could not close and rename holding file; will try again at exit.  Details in the log.", rv);
    }

    /**
     * Closes the files if they are still open; logs a rename that had failed.
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // Finalization closes a stream still in state 0. A rename that failed is only logged.
        switch(state) {
        case 0: {
            LOG.debug("Files still open when object finalized, trying to close...");
            close();
            break;
        }

        case 1: {
            LOG.debug("Rename failed when object finalized...");
            break;
        }

        default:
            break;
        }
    }
}
