/*
 * Tests Main end to end by running it as a separate java process in a temporary install folder.
 * Each test puts a placeholder SmartPos.jar and an optional config in that folder, with the
 * config's url pointing at an in-process HTTP server on a loopback port. Afterwards the test
 * inspects the folder's jar and logLaunch.txt. The server field links serve to stopServer, which
 * stops the server after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class LauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	// serves the listing at /smartpos and, for each jar, its own path as its bytes;
	// each body comes a moment after the headers, and the connection drops after a 999 jar's body
	private String serve(String listing) throws IOException {
		// Port 0 lets the system choose a free port, which is read back to build the returned url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/smartpos", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.endsWith(".jar") ? path : listing).getBytes();
			// A length of 0 selects chunked encoding, so the headers can be flushed before the
			// delayed body.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			// Throwing instead of closing ends the exchange without finishing the chunked body.
			if (path.endsWith("999.jar"))
				throw new IOException("connection dropped");
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/smartpos";
	}

	private Path install(String config) throws IOException {
		Path home = folder.newFolder().toPath();
		Files.writeString(home.resolve("SmartPos.jar"), "installed");
		if (config != null)
			Files.writeString(home.resolve("config"), config);
		return home;
	}

	// runs Main as its own java process in the install folder and returns the launch log
	private String launch(Path home) throws Exception {
		// Locates the directory or jar Main was loaded from, so the child process runs the same
		// classes.
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "Main")
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, launcher.exitValue());
		return Files.readString(home.resolve("logLaunch.txt"));
	}

	@Test
	public void updateReplacesSmartPosWithNewestReleaseOfSameVersion() throws Exception {
		// With the config at version 1, release 001, the expected pick is 1.003, the highest
		// release within version 1. The test confirms it because the jar then holds that file's
		// served path.
		String url = serve("<a href=\"SmartPos1.002.jar\">SmartPos1.002.jar</a><a href=\"SmartPos1.003.jar\">SmartPos1.003.jar</a>"
				+ "<a href=\"SmartPos2.009.jar\">SmartPos2.009.jar</a>");
		Path home = install("version=1\nsubVersion=001\nurl=" + url + "\n");
		launch(home);
		assertEquals("/smartpos/SmartPos1.003.jar", Files.readString(home.resolve("SmartPos.jar")));
		assertFalse(Files.exists(home.resolve("SmartPosNew.jar")));
	}

	@Test
	public void startsSmartPosWhenNothingNewerNoConfigOrDownloadDropped() throws Exception {
		String url = serve("<a href=\"SmartPos1.001.jar\">SmartPos1.001.jar</a><a href=\"SmartPos2.999.jar\">SmartPos2.999.jar</a>");
		// Covers three cases: nothing newer than 1.001, no config at all, and version 2, whose
		// only candidate (2.999) is the dropped download.
		for (String config : new String[] { "version=1\nsubVersion=001\nurl=" + url + "\n", null,
				"version=2\nsubVersion=001\nurl=" + url + "\n" }) {
			Path home = install(config);
			assertTrue(launch(home).contains("-jar, SmartPos.jar]"));
			assertEquals("installed", Files.readString(home.resolve("SmartPos.jar")));
		}
	}

	@Test
	public void logIsDatedAndAppendedUntilItPassesTenMillionBytes() throws Exception {
		Path home = install(null);
		Files.write(home.resolve("logLaunch.txt"), new byte[10000000]);
		String log = launch(home);
		// Ten million zero bytes hold no newline, so a first newline at index 10000000 shows the
		// new entry was appended.
		assertEquals(10000000, log.indexOf('\n'));
		assertTrue(Pattern.compile("\n\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}     Start Launch\n").matcher(log).find());
		Files.write(home.resolve("logLaunch.txt"), new byte[10000001]);
		// At one byte past ten million, the log is expected to start over, leaving no zero bytes.
		assertFalse(launch(home).contains("\0"));
	}

}
