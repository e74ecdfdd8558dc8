package mivelia.io;

/**
 * A {@link WzdInputFile} read as a {@link WzdInputStream}.  Closing the stream closes the file without
 * verifying it; call {@link #verifyAndClose} for that.
 */
public class WzdInputFileWrappedAsStream extends WzdInputStream {
    private final WzdInputFile _file;

    public WzdInputFileWrappedAsStream(WzdInputFile file) {
        _file = file;
    }

    @Override
    public WzdEntry nextEntry() throws WzdException {
        return _file.nextEntry();
    }

    @Override
    public int read() throws java.io.IOException {
        byte[] one = new byte[1];
        // The byte is masked to 0..255 so that a stored 0xff comes back as 255 and is not mistaken
        // for -1, the end of the stream.
        return _file.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws java.io.IOException {
        return _file.read(b, off, len);
    }

    @Override
    public boolean verifyAndClose() throws WzdException {
        return _file.verifyAndClose();
    }

    @Override
    public void abortAndClose() {
        _file.abortAndClose();
    }

    @Override
    public void close() {
        // Closing does not check the HMAC, so data read up to here has not been verified.
        _file.abortAndClose();
    }
}
