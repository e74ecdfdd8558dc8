package mivelia.io;

import static mivelia.io.WzdConstants.*;

import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.Thunk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Describes one file stored in a WZD: its name, length, timestamps, flags and permissions.
 */
public class WzdEntry {
    private final String _name;
    private final long _length;
    private final byte _flags;
    private final long _lastMod;
    private final long _lastAccess;
    private final String _perms;

    /**
     * @return A new entry for the specified existing file
     * @throws WzdException Only in exceptional cases
     */
    public static WzdEntry newEntryExistingFile(Path p, String localName, Thunk<String, Void> f) throws WzdException {
        try {
            File fd;
            BasicFileAttributes a;
            boolean posix = false;
            byte flags = 0;

            fd = p.toFile();

            try {
                // POSIX attributes are tried first. A file system without them throws
                // UnsupportedOperationException, the basic view is used, and permissions stay
                // null. A symbolic link is read as the link itself, not its target.
                a = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                posix = true;
            } catch(SecurityException e) {
                throw new WzdException(String.format("Security exception for '%s' while attempting to read file attributes: %s", localName, e.getMessage()), e);
            } catch(UnsupportedOperationException e) {
                a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            }

            // FILE_FLAG_TYPE_PLAIN is 0, so a regular file adds no type bits.
            if(a.isRegularFile())
                flags |= FILE_FLAG_TYPE_PLAIN;
            else if(a.isDirectory())
                flags |= FILE_FLAG_TYPE_DIR;
            else if(a.isSymbolicLink())
                flags |= FILE_FLAG_TYPE_SYMLINK;
            else if(a.isOther())
                flags |= FILE_FLAG_TYPE_SPECIAL;
            else
                throw new WzdException(String.format("Unknown classification for '%s' while attempting to read file attributes.", localName));

            // Read-only and hidden come from java.io.File, not from the attributes. The cast to
            // PosixFileAttributes happens only when the POSIX read succeeded.
            return new WzdEntry(localName, a.size(), a.lastModifiedTime().toMillis(), a.lastAccessTime().toMillis(), !fd.canWrite(), fd.isHidden(), posix ? PosixFilePermissions.toString(((PosixFileAttributes)a).permissions()) : null, flags, f);

        } catch(IOException e) {
            throw new WzdException("I/O error when attempting to read file attributes: " + e.getMessage(), e);
        }
    }

    /**
     * @return A new entry constructed from data read from a file.  The callback th is told when the
     * stored name had to be replaced with a safe one; it may be null.
     * @throws WzdException Only in exceptional cases
     */
    public static WzdEntry newEntryStoredData(String localName, long length, long lastMod, long lastAccess, byte flags, String perms, Thunk<String, Void> th) throws WzdException {
        // Only the read-only, hidden and type bits are kept. For example, flags 0x0B gives type
        // 0x08 (dir) with read-only true, and bit 0x02 is dropped.
        return new WzdEntry(localName, length, lastMod, lastAccess, (flags & FILE_FLAG_READONLY) == FILE_FLAG_READONLY, (flags & FILE_FLAG_HIDDEN) == FILE_FLAG_HIDDEN, perms, (byte)(flags & FILE_FLAG_TYPE_MASK), th);
    }

    private WzdEntry(String localName, long length, long lastMod, long lastAcc, boolean readOnly, boolean hidden, String perms, byte flags, Thunk<String, Void> f) throws WzdException {
        if(localName == null || localName.length() == 0)
            throw new WzdException("WZD entry cannot be created with an empty name.");
        final Path[] sname = new Path[]{null, null};
        final boolean nameReplaced;
        String name;
        // An unsafe name is accepted only when isSafeName offered a replacement in sname[0]. The
        // callback is then told about it.
        if(!FileUtils.isSafeName(localName, sname)) {
            if(sname[0] == null)
                throw new WzdException("WZD entry cannot be created with a name that cannot be made safe.");
            else
                nameReplaced = true;
        } else {
            nameReplaced = false;
        }

        // Slot 1 takes precedence over slot 0.
        name = (sname[1] == null ? sname[0] : sname[1]).toString();

        // Stored names always use '/'. For example, "a\b.txt" on a system that separates paths
        // with '\' becomes "a/b.txt".
        if(File.separatorChar != '/')
            name = name.replace(File.separatorChar, '/');

        if(nameReplaced && f != null) {
            // Tell the caller that the name was replaced
            try {
                // A callback that fails aborts construction with a WzdException.
                f.passTo(String.format("Potentially troublesome name \"%s\" replaced with \"%s\", see the log for more details.", localName, name)).call();
            } catch(Exception e) {
                throw new WzdException(String.format("Logger callback threw %s, chained exception follows.", Log.d(e)), e);
            }
        }

        // Directories, symlinks and special files are stored with length 0, whatever size was
        // passed in.
        if((flags & FILE_FLAG_TYPE_MASK) != 0) {
            length = 0;
        }
        this._name = name;
        this._perms = perms;
        this._length = length;
        this._lastMod = lastMod;
        this._lastAccess = lastAcc;
        // Hidden and read-only are merged into the stored flags, so flags() returns the type plus
        // these bits.
        if(hidden) {
            flags |= FILE_FLAG_HIDDEN;
        }
        if(readOnly) {
            flags |= FILE_FLAG_READONLY;
        }
        this._flags = flags;
    }

    /**
     * Makes a VERY basic entry.  Also does not call the callback.
     * @param name The name for the file
     * @param length The number of bytes
     * @throws WzdException Only in exceptional cases
     */
    public WzdEntry(String name, long length) throws WzdException {
        this(name, length, 0, 0, false, false, null, (byte)0, null);
    }

    /**
     * The name to use internally.  The path separator used internally is always a slash (0x2F).
     * @return The same name as {@link #localName()} but with '/' as path separator
     */
    public String name() {
        return _name;
    }

    /**
     * Like {@link #name()} but returns the path separator that is custom to the system
     * @return The same name as {@link #name()} but with native path separator
     */
    public String localName() {
        if(File.separatorChar != '/') {
            return _name.replace('/', File.separatorChar);
        } else {
            return _name;
        }
    }

    public long length() {
        return _length;
    }

    public int flags() {
        // Masked so the byte's high bit is not sign-extended. For example, 0x80 gives 128, not
        // -128.
        return _flags&0xff;
    }

    public long lastModifiedMillis() {
        return _lastMod;
    }

    public long lastAccessedMillis() {
        return _lastAccess;
    }

    public String permissions() {
        return _perms;
    }

    @Override
    public String toString() {
        return String.format("WzdEntry[name=\"%s\", size=%d, flags=0x%02x]", _name, _length, _flags);
    }

    public boolean equals(WzdEntry others) {
        // Compares name, flags and length only. Timestamps and permissions are ignored.
        return others._name.equals(_name) && others._flags == _flags && others._length == _length;
    }
}
