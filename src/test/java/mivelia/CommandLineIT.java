/*
 * Runs the built program as a separate process through JarRun and checks its exit status, standard
 * output and standard error. Each test gets a fresh temporary folder as its working directory.
 * Input files are written there first and passed as relative names. Expected digests are computed
 * in-process with MessageDigest and matched against the program's printed "name: HEX" lines.
 */
package mivelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import mivelia.testing.JarRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The text mode's informational and file jobs, run from the built JAR. */
public class CommandLineIT {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every run starts in the temporary folder, so relative names such as "a.txt" resolve to the
	 * files the test just made.
	 */
	private JarRun run(String... args) throws Exception {
		return JarRun.run(tmp.getRoot().toPath(), null, args);
	}

	/**
	 * Digests the whole file and renders it as upper-case hex, the form the program prints after
	 * "name: ".
	 */
	private static String hex(String alg, Path f) throws Exception {
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(alg).digest(Files.readAllBytes(f)));
	}

	@Test public void informationalOptionsPrintAndExitZero() throws Exception {
		JarRun r = run("--version");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("3.4.11"));
		r = run("--help");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.contains("--encrypt"));
		// --sys-info is listed in the help only when -v comes before --help, which the next run
		// checks.
		assertFalse(r.out.contains("--sys-info"));
		r = run("-v", "--help");
		assertTrue(r.out, r.out.contains("--sys-info"));
		r = run("--help-explain");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.contains("short options"));
		r = run("--sys-info");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.contains("== Java =="));
		r = run("--cryptotest");
		assertEquals(r.toString(), 0, r.exit);
	}

	@Test public void genpassPrintsCountAndRefusesZero() throws Exception {
		JarRun r = run("-G3");
		assertEquals(r.toString(), 0, r.exit);
		// Each generated password is one output line, so -G3 must give three lines once the
		// trailing newline is stripped; a count of zero is expected to end with status 3.
		assertEquals(r.out, 3, r.out.strip().split("\n").length);
		assertEquals(3, run("-G0").exit);
	}

	@Test public void genpassWithFullLoggingLogsNoPassword() throws Exception {
		JarRun r = run("-Lv,c", "-G");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.err, r.err.contains("PasswordGenerator"));
		// With full logging the generator's class name reaches stderr, but the password printed on
		// stdout must not.
		assertFalse(r.err, r.err.contains(r.out.strip()));
	}

	@Test public void hashesMatchTheJdksDigests() throws Exception {
		Path a = tmp.newFile("a.txt").toPath(), b = tmp.newFile("b.bin").toPath();
		Files.writeString(a, "hello\n");
		Files.write(b, new byte[70000]);
		// Two files, each hashed with three algorithms in one run; every file and algorithm pair
		// must appear in the output.
		JarRun r = run("-Hsha256", "-Hmd5", "-Hsha1", "a.txt", "b.bin");
		assertEquals(r.toString(), 0, r.exit);
		for (Path f : new Path[] {a, b})
			for (String alg : new String[] {"SHA-256", "MD5", "SHA-1"})
				assertTrue(r.out, r.out.contains(f.getFileName() + ": " + hex(alg, f)));
		assertEquals(3, run("-Hfoo", "a.txt").exit);
	}

	@Test public void anUnknownHashWithParagraphMarksIsRefusedAsAnyOther() throws Exception {
		Files.writeString(tmp.newFile("a.txt").toPath(), "hello\n");
		// A hash name made only of '#' characters must get the same refusal and status as any
		// other unknown name.
		JarRun r = run("-H####", "a.txt");
		assertEquals(r.toString(), 3, r.exit);
		assertTrue(r.toString(), r.out.contains("is not a known hash type"));
	}

	@Test public void matchAndArgumentFileChooseTheInputs() throws Exception {
		tmp.newFolder("d");
		Path t = tmp.getRoot().toPath().resolve("d/one.txt");
		Files.writeString(t, "x");
		Files.writeString(tmp.getRoot().toPath().resolve("d/two.dat"), "y");
		// The match pattern must select one.txt and leave out two.dat.
		JarRun r = run("-Hsha256", "-M", "g:*.txt:d");
		assertTrue(r.out, r.out.contains("one.txt: " + hex("SHA-256", t)));
		assertFalse(r.out, r.out.contains("two.dat"));
		// The argument file supplies arguments one per line; its expected MD5 is given as a
		// literal rather than computed.
		Files.write(tmp.getRoot().toPath().resolve("args"), "-Hmd5\nd/two.dat\n".getBytes(StandardCharsets.US_ASCII));
		r = run("@args");
		assertTrue(r.out, r.out.contains("two.dat: 415290769594460E2E485922904F345D"));
	}

	@Test public void emptyArgumentFileAddsNothing() throws Exception {
		Path a = tmp.newFile("a.txt").toPath();
		Files.writeString(a, "x");
		tmp.newFile("empty");
		// An empty argument file between the option and the file name must leave the remaining
		// arguments intact.
		JarRun r = run("-Hsha256", "@empty", "a.txt");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("a.txt: " + hex("SHA-256", a)));
	}

	@Test public void certificateThatCannotBeReadStopsEncryption() throws Exception {
		Files.writeString(tmp.newFile("a.txt").toPath(), "secret");
		// A folder with the certificate's name makes opening it fail; the run must end with status
		// 2 and write no encrypted file.
		tmp.newFolder("cert.pem");
		JarRun r = run("-e", "--x509=cert.pem", "--pass=correct horse battery", "a.txt");
		assertEquals(r.toString(), 2, r.exit);
		assertTrue(r.toString(), r.out.contains("Cannot open public key X.509 file 'cert.pem'"));
		assertFalse(Files.exists(tmp.getRoot().toPath().resolve("a.txt.wzd")));
	}

	@Test public void fileReportsAPlainFileIsNotEncrypted() throws Exception {
		Files.writeString(tmp.newFile("plain.txt").toPath(), "plain");
		JarRun r = run("--file", "plain.txt");
		// Only stderr is checked here; the exit status is not asserted.
		assertTrue(r.toString(), r.err.contains("not a WZD file"));
	}

	@Test public void secureDeleteExclusiveRemovesTheFiles() throws Exception {
		Path a = tmp.newFile("gone.txt").toPath(), b = tmp.newFile("gone.bin").toPath();
		Files.write(b, new byte[50000]);
		JarRun r = run("--secure-delete=excl", "gone.txt", "gone.bin");
		assertEquals(r.toString(), 0, r.exit);
		assertFalse(Files.exists(a));
		assertFalse(Files.exists(b));
	}

	@Test public void genscriptWritesAWrapperThatRunsTheProgram() throws Exception {
		Path a = tmp.newFile("a.txt").toPath();
		Files.writeString(a, "wrapped\n");
		JarRun r = run("--run-platform=genscript:ew");
		assertEquals(r.toString(), 0, r.exit);
		Path ew = tmp.getRoot().toPath().resolve("ew");
		assertTrue(Files.isExecutable(ew));
		ProcessBuilder pb = new ProcessBuilder(ew.toString(), "-Hsha256", "a.txt").directory(tmp.getRoot());
		// The wrapper runs without DISPLAY in its environment and must still print the SHA-256
		// line.
		pb.environment().remove("DISPLAY");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Output is read to its end before waitFor, so a full pipe cannot block the child process.
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("a.txt: " + hex("SHA-256", a)));
	}
}
