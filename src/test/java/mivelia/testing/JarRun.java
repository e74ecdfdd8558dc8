package mivelia.testing;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the runnable JAR that the build made, as a user would, with its own home
 * (and so its own data directory) and working directory. It stands outside the program's
 * packages, so that loading it never defines a program package without the JAR's manifest.
 */
public final class JarRun {
	public final int exit;
	public final String out;
	public final String err;

	private JarRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static Path jar() {
		// Without the security.jar property, the default path resolves against the test's working
		// directory.
		return new File(System.getProperty("security.jar", "target/security-3.4.11.jar")).toPath().toAbsolutePath();
	}

	/**
	 * Runs the JAR in dir, with dir/home as the user's home, feeding stdin (may be null). With no
	 * display the program talks in text only; with one it would ask its questions in dialogs.
	 */
	public static JarRun run(Path dir, String stdin, String... args) throws IOException, InterruptedException {
		// The java of the running JDK, with dir/home as user.home so each run has its own data
		// directory.
		List<String> cmd = new ArrayList<>(Arrays.asList(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + dir.resolve("home"), "-jar", jar().toString()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to files rather than pipes, so a process writing a lot never blocks before
		// waitFor; the files sit in dir until the run ends.
		Path out = Files.createTempFile(dir, "out", ".txt"), err = Files.createTempFile(dir, "err", ".txt");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
			.redirectOutput(out.toFile()).redirectError(err.toFile());
		// With no DISPLAY the program stays in text mode and never opens a dialog.
		pb.environment().remove("DISPLAY");
		Process p = pb.start();
		// Closing stdin gives end of input, so a prompt beyond the given lines ends instead of
		// waiting.
		try (OutputStream in = p.getOutputStream()) {
			if (stdin != null)
				in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// A job hung for 120 seconds is killed and the test fails, naming the command.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("timed out: " + cmd);
		}
		JarRun r = new JarRun(p.exitValue(), Files.readString(out), Files.readString(err));
		Files.delete(out);
		Files.delete(err);
		return r;
	}

	@Override
	public String toString() {
		return "exit " + exit + "\n--- out:\n" + out + "\n--- err:\n" + err;
	}
}
