/*
 * Runs the text mode of the built JAR through JarRun on files made fresh in each test's temporary
 * folder, then checks exit codes, printed text and output bytes. One RSA key pair and its
 * certificate are made once with keytool for the whole class, so most jobs use the certificate and
 * skip passphrase stretching. The ok and fails helpers pass only on a zero or a non-zero exit. The
 * start helper runs a job on another thread so two slow jobs overlap. The tree and names helpers
 * snapshot the folder, so tests can prove that a job wrote nothing it should not have.
 */
package mivelia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mivelia.testing.JarRun;

/**
 * The text mode's encrypt, decrypt, archive and expand jobs, run from the built JAR on files made
 * here, with the results compared byte for byte. Passphrases take seconds to stretch, so most jobs
 * use a certificate.
 */
public class EncryptDecryptIT {
	/**
	 * Shared by all tests and filled once by makeKeys, whereas tmp is new for each test and is the
	 * working directory of every JAR run, so relative names in arguments resolve inside it.
	 */
	@ClassRule public static TemporaryFolder keys = new TemporaryFolder();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by makeKeys before any test runs and passed as given to the JAR's -k option: crt for
	 * encrypting, p12 with PIN 123456 for decrypting.
	 */
	private static String crt, p12;

	/** An X.509 certificate and its PKCS#12 key store (PIN 123456), made with keytool. */
	@BeforeClass public static void makeKeys() throws Exception {
		Path d = keys.getRoot().toPath();
		p12 = d.resolve("me.p12").toString();
		crt = d.resolve("me.crt").toString();
		keytool("-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=me",
			"-storetype", "PKCS12", "-keystore", p12, "-storepass", "123456", "-validity", "365");
		// Must follow the key pair's creation, because the export looks up the alias "me" in the
		// store that call wrote.
		keytool("-exportcert", "-alias", "me", "-keystore", p12, "-storepass", "123456", "-file", crt);
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		// Takes keytool from the JVM running the tests, so nothing depends on the PATH.
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		// A non-zero exit from keytool fails class setup, so no test runs without keys; inheritIO
		// puts keytool's output in the test log.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	private Path dir() {
		return tmp.getRoot().toPath();
	}

	private JarRun run(String stdin, String... args) throws Exception {
		return JarRun.run(dir(), stdin, args);
	}

	private JarRun ok(String... args) throws Exception {
		return ok(run(null, args));
	}

	/**
	 * Using r.toString() as the message puts the exit code and both output streams in the failure
	 * report.
	 */
	private static JarRun ok(JarRun r) {
		assertEquals(r.toString(), 0, r.exit);
		return r;
	}

	/** Starts a job beside the test; stretching a passphrase keeps a core busy for seconds. */
	private CompletableFuture<JarRun> start(String stdin, String... args) {
		// With no executor given, supplyAsync uses the common pool; checked exceptions are wrapped
		// in CompletionException so join() rethrows them.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return run(stdin, args);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}

	private JarRun fails(String... args) throws Exception {
		JarRun r = run(null, args);
		assertNotEquals(r.toString(), 0, r.exit);
		return r;
	}

	private Path file(String name, int size) throws IOException {
		byte[] b = new byte[size];
		// Seeding with the size fixes a file's bytes by its length, so runs repeat exactly.
		new Random(size).nextBytes(b);
		Path p = dir().resolve(name);
		// Lets names such as "tree/sub/b.bin" create their folders first.
		Files.createDirectories(p.getParent());
		return Files.write(p, b);
	}

	private void same(String original, String copy) throws IOException {
		// The copy's name is the failure message, so a failed compare names the file.
		assertArrayEquals(copy, Files.readAllBytes(dir().resolve(original)), Files.readAllBytes(dir().resolve(copy)));
	}

	/** Every file and folder under root, by relative path, with the files' contents. */
	private static Map<String, String> tree(Path root) throws IOException {
		Map<String, String> m = new TreeMap<>();
		try (Stream<Path> s = Files.walk(root)) {
			// Casting the method reference to Iterable lets a for-each walk the stream; the try
			// closes it and its directory handles.
			for (Path p : (Iterable<Path>) s::iterator)
				m.put(root.relativize(p).toString(), Files.isDirectory(p) ? "dir" : Arrays.toString(Files.readAllBytes(p)));
		}
		// The root maps to the empty key and folders map to "dir", so equal maps mean the same
		// layout, empty folders included, and the same bytes.
		return m;
	}

	/** The names in the work folder, with any given that should be there too. */
	private Set<String> names(String... more) {
		// Only direct children are listed; the sorted set compares equal whatever order list()
		// gives.
		Set<String> n = new TreeSet<>(Arrays.asList(dir().toFile().list()));
		n.addAll(Arrays.asList(more));
		return n;
	}

	@Test public void passphrasesAndPassFileOpenTheFileAndAWrongOneWritesNothing() throws Exception {
		file("small.bin", 100);
		// The pass file has spaces around its text and a second line; the same file must open the
		// result below, so decryption must read it exactly as encryption did.
		Files.writeString(dir().resolve("pf"), "  second pass \nnot this line\n");
		ok("-e", "-p", "first", "--pass-file=pf", "small.bin");
		// One -p passphrase plus the pass file makes two.
		assertTrue(ok("--file", "small.bin.wzd").out.contains("Passphrase total count 2"));
		// Taken before any decryption: got.bin is the only name expected to appear, so any bad.bin
		// or leftover file fails the final check.
		Set<String> want = names("got.bin");
		// The wrong passphrase comes from stdin at the prompt; it runs alongside the correct
		// decryption so both stretching delays overlap.
		CompletableFuture<JarRun> wrong = start("wrong\n", "-d", "-t", "bad.bin", "small.bin.wzd");
		ok("-d", "--pass-file=pf", "-t", "got.bin", "small.bin.wzd");
		same("small.bin", "got.bin");

		JarRun r = wrong.join();
		assertNotEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Enter password") && r.out.contains("does not open"));
		assertEquals(want, names());
	}

	@Test public void encryptingAsksForThePasswordTwiceAndRefusesAnEmptyOne() throws Exception {
		file("small.bin", 100);
		// The two stdin lines answer the password prompt and then the verify prompt.
		JarRun r = run("pw\npw\n", "-e", "small.bin");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("Enter password") && r.out.contains("Verify password"));
		ok("-d", "-p", "pw", "-t", "got.bin", "small.bin.wzd");
		same("small.bin", "got.bin");

		file("other.bin", 10);
		r = run("\n", "-e", "other.bin");
		// An empty passphrase must give exit code 2 exactly, not just any failure.
		assertEquals(r.toString(), 2, r.exit);
		assertTrue(r.out, r.out.contains("Empty passphrases aren't allowed"));
		assertFalse(Files.exists(dir().resolve("other.bin.wzd")));
	}

	@Test public void aCertificateEncryptsAndItsPkcs12KeyDecryptsFilesOfAnySize() throws Exception {
		file("empty.bin", 0);
		file("small.bin", 100);
		// 4 << 20 is 4,194,304 bytes.
		file("large.bin", 4 << 20);
		// With several inputs, -t names a folder: outputs are enc/empty.bin.wzd and so on.
		ok("-e", "-k", crt, "-t", "enc", "empty.bin", "small.bin", "large.bin");
		// Decrypting into -t dec keeps each input's relative path, so enc/small.bin.wzd comes out
		// as dec/enc/small.bin.
		ok("-d", "-k", p12, "-P", "123456", "-t", "dec", "enc/empty.bin.wzd", "enc/small.bin.wzd", "enc/large.bin.wzd");
		for (String f : new String[] {"empty.bin", "small.bin", "large.bin"})
			same(f, "dec/enc/" + f);
	}

	@Test public void anArchiveOfFilesAndAFolderExpandsToTheWholeTree() throws Exception {
		file("loose.bin", 3000);
		file("empty.bin", 0);
		file("tree/a.bin", 100);
		file("tree/sub/b.bin", 0);
		file("tree/sub/deeper/c.bin", 300000);
		Files.createDirectories(dir().resolve("tree/emptydir"));
		// The long --archive=value form and the short -a with -t below should give equal archives;
		// arc becomes arc.wza.
		ok("--archive=arc", "-k", crt, "loose.bin", "empty.bin", "tree");
		ok("-a", "-t", "other.wza", "-k", crt, "loose.bin", "empty.bin", "tree");
		assertTrue(ok("--file", "arc.wza").out.contains("Public key total count 1"));
		ok("--expand=x1", "-k", p12, "-P", "123456", "arc.wza");
		ok("-x", "-t", "x2", "-k", p12, "-P", "123456", "other.wza");
		// Expansion puts loose files at the target's top and the folder under target/tree.
		Map<String, String> want = tree(dir().resolve("tree"));
		for (String x : new String[] {"x1", "x2"}) {
			assertEquals(want, tree(dir().resolve(x + "/tree")));
			same("loose.bin", x + "/loose.bin");
			same("empty.bin", x + "/empty.bin");
		}
	}

	@Test public void compressionKeySizesOutputPathAndOverwrite() throws Exception {
		// 50,000 lines of 21 bytes make 1,050,000 bytes of repeating text, which compresses well.
		Path text = Files.writeString(dir().resolve("text.txt"), "a line of plain text\n".repeat(50000));
		ok("-e", "-c", "-K", "256", "-k", crt, "-t", "c.wzd", "text.txt");
		ok("-e", "-K", "128", "-k", crt, "-t", "p.wzd", "text.txt");
		assertTrue(Files.size(dir().resolve("c.wzd")) < Files.size(text) / 10);
		// Without compression the output is larger than its input.
		assertTrue(Files.size(dir().resolve("p.wzd")) > Files.size(text));
		JarRun r = ok("--file", "c.wzd", "p.wzd");
		// (?s) lets .* span lines; c.wzd must be listed before p.wzd.
		assertTrue(r.out, r.out.matches("(?s)c.wzd: +WZD, format 3.4, AES-256.*p.wzd: +WZD, format 3.4, AES-128.*"));
		ok("-d", "-k", p12, "-P", "123456", "-t", "dec", "c.wzd", "p.wzd");
		// With -t dec, c.wzd decrypts to dec/c.
		same("text.txt", "dec/c");
		same("text.txt", "dec/p");

		// Puts a file at the default output name to test the refusal to overwrite.
		Path old = Files.writeString(dir().resolve("text.txt.wzd"), "old");
		assertTrue(fails("-e", "-k", crt, "text.txt").out.contains("exists"));
		assertEquals("old", Files.readString(old));
		// -o lets the job replace the existing text.txt.wzd.
		ok("-e", "-o", "-k", crt, "text.txt");
		// the same plaintext and key, uncompressed, as p.wzd
		assertEquals(Files.size(dir().resolve("p.wzd")), Files.size(old));
	}

	@Test public void anInputThatWouldBeAnotherInputsOutputIsRefusedInAnyOrder() throws Exception {
		// x's default output, x.wzd, is also given as an input, so the job must refuse, even with
		// -o, and leave x.wzd as it was.
		for (String f : new String[] {"x", "z", "a"})
			file(f, 1000);
		Path kept = Files.writeString(dir().resolve("x.wzd"), "kept");
		JarRun r = fails("-e", "-o", "-k", crt, "x", "z", "a", "x.wzd");
		assertTrue(r.out, r.out.contains("is also being used as an input"));
		assertEquals("kept", Files.readString(kept));
	}

	@Test public void randomPassphrasesAreWrittenToTheFileAndOpenWhatTheyEncrypted() throws Exception {
		file("small.bin", 100);
		// -g writes the generated passphrase to the named file; the archive job runs alongside the
		// encryption.
		CompletableFuture<JarRun> arc = start(null, "--archive=arc", "-g", "pwa.txt", "small.bin");
		ok("-e", "-g", "pw.txt", "small.bin");
		ok(arc.join());
		// Each line holds the passphrase, a tab, and then the input name for -e or the archive
		// name for --archive; strip drops the final newline.
		String[] line = Files.readString(dir().resolve("pw.txt")).strip().split("\t");
		String[] arcLine = Files.readString(dir().resolve("pwa.txt")).strip().split("\t");
		assertEquals("small.bin", line[1]);
		assertEquals("arc.wza", arcLine[1]);

		// Expansion overlaps with the decryption for the same reason as above.
		CompletableFuture<JarRun> x = start(null, "--expand=x", "-p", arcLine[0], "arc.wza");
		ok("-d", "-p", line[0], "-t", "got.bin", "small.bin.wzd");
		ok(x.join());
		same("small.bin", "got.bin");
		same("small.bin", "x/small.bin");
	}

	@Test public void deleteInputsWipesTheDataWithSecureDeleteOnAndOnlyUnlinksWithItOff() throws Exception {
		// Each hard link shares its file's data, so it still shows what happened to the bytes
		// after the name was removed.
		byte[] data = Files.readAllBytes(file("on.bin", 50000));
		Files.createLink(dir().resolve("on.link"), dir().resolve("on.bin"));
		Files.copy(dir().resolve("on.bin"), dir().resolve("off.bin"));
		Files.createLink(dir().resolve("off.link"), dir().resolve("off.bin"));
		// -D deletes the inputs once encrypted; -ron and -roff set the mode that the test's name
		// calls secure delete.
		ok("-e", "-D", "-ron", "-k", crt, "on.bin");
		ok("-e", "-D", "-roff", "-k", crt, "off.bin");
		assertFalse(Files.exists(dir().resolve("on.bin")));
		assertFalse(Files.exists(dir().resolve("off.bin")));
		// The link's bytes changed, so the shared data was overwritten in place.
		assertFalse(Arrays.equals(data, Files.readAllBytes(dir().resolve("on.link"))));
		assertArrayEquals(data, Files.readAllBytes(dir().resolve("off.link")));
		ok("-d", "-k", p12, "-P", "123456", "on.bin.wzd");
		// Decryption recreates on.bin, which is compared with off.link, the one copy of the
		// original bytes left.
		same("on.bin", "off.link");
	}

	@Test public void aChangedByteIsRefusedAndABadHmacIsKeptOnlyWithHmacE17Ignore() throws Exception {
		file("small.bin", 100);
		ok("-e", "-k", crt, "small.bin");
		byte[] good = Files.readAllBytes(dir().resolve("small.bin.wzd"));
		byte[] b = good.clone();
		// Flips one bit 100 bytes from the end, which the test treats as payload; the last byte,
		// flipped next, is treated as the HMAC.
		b[good.length - 100] ^= 1;
		Files.write(dir().resolve("payload.wzd"), b);
		b = good.clone();
		b[good.length - 1] ^= 1;
		Files.write(dir().resolve("hmac.wzd"), b);

		Set<String> before = names();
		fails("-d", "-k", p12, "-P", "123456", "payload.wzd");
		fails("-d", "-k", p12, "-P", "123456", "hmac.wzd");
		// Both refused decryptions must leave no output or partial file.
		assertEquals(before, names());
		// --hmac-e17=ignore keeps the decrypted output despite the bad HMAC; hmac.wzd decrypts to
		// hmac.
		ok("-d", "-k", p12, "-P", "123456", "--hmac-e17=ignore", "hmac.wzd");
		same("small.bin", "hmac");
	}

	@Test public void metadataIsStoredShownByFileAndWrittenOutOnDecryption() throws Exception {
		file("a.bin", 10);
		// A comment line and spaces around "=" test how the metadata file is parsed; the shown
		// form below has both stripped.
		Files.writeString(dir().resolve("meta.txt"), "# notes\ntitle=Q3 report\nauthor = Me\n");
		ok("-e", "-k", crt, "-m", "meta.txt", "a.bin");
		// Inline metadata in braces: a quoted value may hold a comma, and a value may hold "="
		// after the first one.
		ok("-e", "-k", crt, "-m", "{title=\"A, b\",keywords=x=y}", "-t", "b.wzd", "a.bin");
		JarRun r = ok("--file", "a.bin.wzd", "b.wzd");
		assertTrue(r.out, r.out.contains("metadata: {title=\"Q3 report\", author=\"Me\"}"));
		assertTrue(r.out, r.out.contains("metadata: {title=\"A, b\", keywords=\"x=y\"}"));
		// Salt details appear only with -v, as checked next.
		assertTrue(r.out, r.out.contains("Public key total count 1") && !r.out.contains("salt:"));
		r = ok("-v", "--file", "a.bin.wzd");
		assertTrue(r.out, r.out.contains("salt:") && r.out.contains("Public key (1)") && r.out.contains("HMAC:"));

		ok("-d", "-k", p12, "-P", "123456", "-m", "out.meta", "-t", "got", "a.bin.wzd");
		same("a.bin", "got");
		// The written metadata starts with a comment naming the source file, then one key=value
		// per line, then a blank line.
		assertEquals("# a.bin.wzd\ntitle=Q3 report\nauthor=Me\n\n", Files.readString(dir().resolve("out.meta")));
	}
}
