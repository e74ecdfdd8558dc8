/*
 * Exercises the file format in this JVM by writing with WzdOutputStream and reading back with
 * WzdInputFile, with no JAR run. A Hut8 provider and two RSA key pairs are made once; every file
 * is encrypted to me's public key. write takes alternating names and byte arrays. readAll decrypts
 * every entry and returns names, contents and the HMAC result in one flat list, which expected
 * builds in the same shape so one assertEquals compares them all.
 */
package mivelia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;

/** The rules the file format rests on, through the writer and reader themselves. */
public class WzdFormatIT {
	/**
	 * New per test; each written file is a fresh temporary file inside it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private static Hut8 hut;
	/**
	 * me is the recipient of every file written; other is a second key that must not open them.
	 */
	private static KeyPair me, other;

	@BeforeClass public static void keys() throws Exception {
		hut = Hut8.createCryptoProvider(false);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		me = g.generateKeyPair();
		other = g.generateKeyPair();
	}

	/**
	 * Each call builds new parameters; only the compression level differs, while metadata and salt
	 * are null.
	 */
	private static StreamParams params(int compression) {
		return new StreamParams() {
			@Override public CipherSource<WzdException> getCipherSource() { return hut.getCiphers(WzdException.class); }
			@Override public MessageDigestSource getMessageDigestSource() { return hut; }
			@Override public SecureRandomSource getSecureRandomSource() { return hut; }
			@Override public Hut8.Hut4 getKeyUtils() { return hut.keyUtils(); }
			@Override public WzdMeta getWzdMeta() { return null; }
			@Override public int getCompression() { return compression; }
			@Override public byte[] getSalt() { return null; }
		};
	}

	/** Writes the entries (name, data) to a new file encrypted for me's public key. */
	private Path write(int compression, Object... entries) throws IOException {
		Path p = tmp.newFile().toPath();
		try (WzdOutputStream out = new WzdOutputStream(Files.newOutputStream(p), 128, null, new PublicKey[] {me.getPublic()}, params(compression))) {
			// Entries alternate name and data, so an odd count throws on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = (byte[]) entries[i + 1];
				// The entry is declared with its length before its data is written.
				out.newEntry(new WzdEntry((String) entries[i], data.length));
				out.write(data);
			}
		}
		return p;
	}

	/** Reads the whole file: each entry's name and data, then whether the HMAC matched. */
	private static List<Object> readAll(Path p, KeyPair kp) throws IOException {
		List<Object> got = new ArrayList<>();
		// The same params(0) also reads files written with compression in these tests.
		WzdInputFile in = new WzdInputFile(p, null, kp, params(0), null);
		for (WzdEntry e; (e = in.nextEntry()) != null; ) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// 777 is not a multiple of the 16-byte AES block, so reads end mid-block and across
			// chunk edges.
			byte[] b = new byte[777];
			// read returns -1 at the end of the current entry; nextEntry then moves to the next
			// one, or gives null after the last.
			for (int n; (n = in.read(b, 0, b.length)) != -1; )
				data.write(b, 0, n);
			got.add(e.name());
			// Wrapped because ByteBuffer.equals compares contents, whereas byte arrays compare by
			// identity.
			got.add(ByteBuffer.wrap(data.toByteArray()));
		}
		// verifyAndClose gives true only when the HMAC matched, so it always comes last in the
		// list.
		got.add(in.verifyAndClose());
		return got;
	}

	private static List<Object> expected(Object... entries) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < entries.length; i += 2) {
			l.add(entries[i]);
			l.add(ByteBuffer.wrap((byte[]) entries[i + 1]));
		}
		l.add(true);
		return l;
	}

	@Test public void entriesComeBackWholeWithAndWithoutCompression() throws Exception {
		byte[] big = new byte[300000];
		new Random(1).nextBytes(big);
		// Covers an empty entry, a one-byte entry, 300,000 random bytes under a name with a slash,
		// and 15,000 bytes of repeating text.
		Object[] entries = {"empty", new byte[0], "one", new byte[] {42}, "dir/big", big, "text", "abc".repeat(5000).getBytes()};
		for (int level : new int[] {WzdConstants.COMPRESS_NONE, WzdConstants.COMPRESS_HIGH})
			assertEquals(expected(entries), readAll(write(level, entries), me));
	}

	@Test public void aFileReadWhileAnotherIsWrittenLeavesBothWhole() throws Exception {
		byte[] first = "read while the other is written".getBytes(), second = "x".repeat(5000).getBytes();
		Path read = write(0, "first", first), p = tmp.newFile().toPath();
		List<Object> got;
		try (WzdOutputStream out = new WzdOutputStream(Files.newOutputStream(p), 128, null, new PublicKey[] {me.getPublic()}, params(0))) {
			out.newEntry(new WzdEntry("second", second.length));
			// Writes only the first 1000 bytes, reads another file completely, then finishes, so
			// one file's read cannot disturb another file's unfinished write.
			out.write(second, 0, 1000);
			got = readAll(read, me);
			out.write(second, 1000, second.length - 1000);
		}
		assertEquals(expected("first", first), got);
		assertEquals(expected("second", second), readAll(p, me));
	}

	@Test public void eachCipherSourceThrowsTheErrorTypeAskedFor() throws Exception {
		// Asking for WzdException ciphers must simply not throw.
		hut.getCiphers(WzdException.class);
		try {
			// An unknown algorithm must fail with the exception type asked for, here
			// GeneralSecurityException.
			hut.getCiphers(GeneralSecurityException.class).ENCRYPT("NoSuchCipher/CBC/NoPadding", null, null);
			fail("made an unknown cipher");
		} catch (GeneralSecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchCipher"));
		}
	}

	@Test public void anotherKeyDoesNotOpenTheFile() throws Exception {
		Path p = write(0, "a", new byte[] {1, 2, 3});
		try {
			new WzdInputFile(p, null, other, params(0), null);
			fail("opened with another key");
		} catch (WzdException e) {
			assertTrue(WzdException.compAncillary(e, "badkey"));
		}
	}

	@Test public void everyChangedByteIsRefused() throws Exception {
		Path p = write(0, "a", "some plain text that is longer than one AES block".getBytes());
		byte[] good = Files.readAllBytes(p);
		Path bad = tmp.newFile().toPath();
		// Flips the lowest bit of each byte in turn; every damaged copy must either throw
		// IOException or read through with the HMAC check giving false.
		for (int i = 0; i < good.length; ++i) {
			byte[] b = good.clone();
			b[i] ^= 0x01;
			Files.write(bad, b);
			List<Object> got;
			try {
				got = readAll(bad, me);
			} catch (IOException e) {
				continue;
			}
			assertEquals("byte " + i + " of " + good.length + " changed unnoticed", false, got.get(got.size() - 1));
		}
	}

	@Test public void aShortOrPlainFileIsNotAWzd() throws Exception {
		Path empty = tmp.newFile().toPath();
		// An empty file reports format version 0.
		assertEquals(0, WzdInputStreamV3.getFacts(empty).fver);
		try {
			new WzdInputFile(empty, null, me, params(0), null);
			fail("opened an empty file");
		} catch (WzdException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not an encrypted file"));
		}
		byte[] cut = Files.readAllBytes(write(0, "a", new byte[5000]));
		Path p = tmp.newFile().toPath();
		// Dropping the last 40 bytes must make reading fail with an IOException.
		Files.write(p, Arrays.copyOf(cut, cut.length - 40));
		try {
			readAll(p, me);
			fail("read a file cut short");
		} catch (IOException e) {
		}
	}
}
