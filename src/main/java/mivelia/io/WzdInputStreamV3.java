package mivelia.io;

import mivelia.util.Pass;
import mivelia.util.Thunk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

/**
 * Reads files of format version 3 and later; see {@link WzdOutputStream} for the layout.
 */
public class WzdInputStreamV3 extends WzdInputFileWrappedAsStream {
    /**
     * Reads the header and keys of the file in fact, and recovers the payload key.
     * @param pass Passphrase, stretched with the salt and iterations in the header; or null
     * @param kp Key pair whose public key the file was encrypted to; or null
     * @param params Providers for ciphers, digests and key stretching
     * @param cb Told when a stored name had to be replaced; may be null
     * @throws WzdException If the file cannot be read or neither key opens it (ancillary "badkey")
     */
    public WzdInputStreamV3(WzdInputFact fact, Pass pass, KeyPair kp, StreamParams params, Thunk<String, Void> cb) throws WzdException {
        // The file is opened and its keys are tried here. A wrong passphrase or key pair therefore
        // fails at construction, not at the first read.
        super(new WzdInputFile(fact.path, pass, kp, params, cb));
    }

    /**
     * Reads what the header and key sections of p tell; a file that is not a WZD gets format version 0.
     * @throws IOException If p cannot be read or has a damaged header
     */
    public static WzdInputFact getFacts(Path p) throws IOException {
        // The buffer keeps the small property reads from each reaching the file. The try closes
        // the file whether the read succeeds or throws.
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p)))) {
            return WzdInputFact.read(p, in);
        }
    }
}
