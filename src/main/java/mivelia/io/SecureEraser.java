package mivelia.io;

import mivelia.Log;
import mivelia.util.FileUtils;
import mivelia.util.Thunk;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Secure Erasure module.  Performs a secure erasure on a file.
 *
 * Progress is reported to registered listeners through the
 * "percent_complete" property.
 */
public final class SecureEraser {

  /** log handler reference. */
  private static final Logger LOGGER = Log.getFor(SecureEraser.class);

  /**
   * 64 KiB, so each pass writes 65,536 bytes per block.
   */
  private static final int BLOCK_SIZE = 64 * 1024;

  private final SecureRandom _random;

  private final MessageDigest _digester;

  private final PropertyChangeSupport _propertyMgr;

  private final WzdCallbackHandler _handler;

  /**
   ** Create a SecureEraser.
   **
   ** @param  random  PRNG handler to use
   ** @param  digest  digest for verification
   ** @param  handler optional handler queried for cancellation
   */
  public SecureEraser(final SecureRandom random, final MessageDigest digest, final WzdCallbackHandler handler) {
    // The handler may be null, in which case cancellation is never reported.
    if (random == null || digest == null) {
      throw new NullPointerException("Null random/digest passed to secure eraser");
    }
    _random = random;
    _digester = digest;
    _handler = handler;
    _propertyMgr = new PropertyChangeSupport(this);
  }

  private boolean isCancelled() {
    return _handler != null
         ? _handler.isCancelled()
         : false
         ;
  }

  /**
   ** Adds a PropertyChangeListener to the listener list.
   ** The listener is registered for all properties.
   * 
   ** @param listener  the PropertyChangeListener to be added
   */
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    _propertyMgr.addPropertyChangeListener(listener);
  }

  /**
   * Adds a PropertyChangeListener for a specific property.
   *
   * @param propertyName  The name of the property to listen on.
   * @param listener      The PropertyChangeListener to be added
   **/
  public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    _propertyMgr.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * Removes a PropertyChangeListener from the listener list.
   * This removes a PropertyChangeListener that was registered
   * for all properties.
   *
   * @param listener  The PropertyChangeListener to be removed
   **/
  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    _propertyMgr.removePropertyChangeListener(listener);
  }

  /**
   * Removes a PropertyChangeListener for a specific property.
   *
   * @param propertyName  The name of the property that was listened on
   * @param listener      The PropertyChangeListener to be removed
   **/
  public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    _propertyMgr.removePropertyChangeListener(propertyName, listener);
  }

  /**
   ** How many bytes must be processed for a given filename?
   **/
  public long bytesToProcess(final Path f) {
    try {
      // Four times the file size, e.g. a 1,000-byte file gives 4,000; an unreadable size gives 0.
      return 2 * 2 * Files.size(f);
    }
    catch (final IOException e) {
      return 0L;
    }
  }

  /**
   * Securely erase a file.
   *
   * This includes:<ul>
   *   <li>Filling with 0x00</li>
   *   <li>Filling with 0xFF</li>
   *   <li>Filling with PRNG data</li>
   *   <li>Verifying the PRNG data by digesting the file contents</li>
   *   <li>Deleting the file</li>
   * </ul>
   **/
  public synchronized boolean secureErase(final Path name) throws IOException {
    // The method is synchronized because the shared digester accumulates state from the overwrite
    // through the read-back, and interleaved calls would corrupt both checksums. A non-writable
    // file fails before anything is overwritten.
    try {
      if (! Files.isWritable(name)) {
        throw new IOException("Unable to access file '" + name + "'.  "
            + "Would not be able to overwrite file with random data before erasing.");
      }
      return secureEraseDo(name.toFile());
    }
    catch (final IOException e) {
      LOGGER.error("secureErase failure", e);
      throw e;
    }
  }

  /**
   ** Do the actual work of secureErase()
   **/
  private boolean secureEraseDo(final File f) throws IOException {
    // Progress denominator. An empty file skips both loops, compares two digests of no input, and
    // goes straight to deletion.
    final long xfer = f.length();
    final byte[] data = new byte[BLOCK_SIZE];
    double cpct = 0d;
    this._digester.reset();

    try (final RandomAccessFile fd = new RandomAccessFile(f, "rw")) {
      for (long offx = 0L, fend = fd.length(); offx < fend; ) {
        int chunk = BLOCK_SIZE;
        // The last block is shortened, e.g. 100,000 bytes is written as 65,536 then 34,464.
        if (fend - offx < BLOCK_SIZE) {
          chunk = (int) (fend - offx);
        }

        // phase 1: zeroize
        fd.seek(offx);
        // Each pass seeks back first because write advances the file pointer, so all three passes
        // cover the same block before moving on.
        Arrays.fill(data, (byte) 0x00);
        fd.write(data, 0, chunk);

        // phase 2: 0xff
        fd.seek(offx);
        // Cancelling returns false with the file partly overwritten and not deleted.
        if (isCancelled()) {
          return false;
        }
        Arrays.fill(data, (byte) 0xff);
        fd.write(data, 0, chunk);

        // phase 3: rng
        fd.seek(offx);
        if (isCancelled()) {
          return false;
        }
        this._random.nextBytes(data);
        fd.write(data, 0, chunk);
        // Only the random pass is digested, in file order. The read-back digest therefore matches
        // only if the whole file now holds exactly these bytes.
        this._digester.update(data, 0, chunk);

        // rewind and check for cancellation
        fd.seek(offx);
        if (isCancelled()) {
          return false;
        }
        offx += chunk;

        // overwriting covers the first half of the reported progress,
        // verification the second half.
        final double pct = offx / (double) xfer * .5;
        this._propertyMgr.firePropertyChange("percent_complete",
            Double.valueOf(cpct),
            Double.valueOf(pct));
        cpct = pct;
      }
    }

    // fd.close() happens with try-with.

    // Verify the random data by reading the file back; fail if it differs.
    final byte[] checksum = this._digester.digest();
    // digest() above also reset the digester, so it now accumulates only the bytes read back.
    long offx = 0L;
    Arrays.fill(data, (byte) 0x00);

    try (final FileInputStream fd = new FileInputStream(f)) {
      for (int bytes = fd.read(data); bytes != -1; bytes = fd.read(data)) {
        this._digester.update(data, 0, bytes);
        if (isCancelled()) {
          return false;
        }
        offx += bytes;

        final double pct = .5 + (offx / (double) xfer * .5);
        this._propertyMgr.firePropertyChange("percent_complete",
                                             Double.valueOf(cpct),
                                             Double.valueOf(pct));
        cpct = pct;
      }
    }

    // On mismatch the file is kept and false is returned.
    if (!Arrays.equals(checksum, this._digester.digest())) {
      LOGGER.warn("File contents were not verified!");
      return false;
    }

    final LinkedList<String> lloge = new LinkedList<>();
    // Deletion messages are collected and logged only if unlink fails.
    if (FileUtils.unlink(f.toPath(), 0, new Thunk<String, Void>() {
          @Override
          protected Void thunk(final String z) throws Exception {
            lloge.add(z);
            return null;
          }
        })) {
      LOGGER.info("Securely erased and removed {}", f.toString());
      return true;
    }

    else {
      // Returns false even though the overwrite completed.
      LOGGER.info("Secure clearing of {} succeeded, but subsequent deletion failed:", f.toString());
      for (final String e : lloge) {
        LOGGER.info(e);
      }
      LOGGER.info("Target file {} has been left behind!", f.toString());
      return false;
    }
  }

}
