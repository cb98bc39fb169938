/*
 * Runs MainDriver in a separate JVM, in a temporary working folder and a chosen language, and
 * checks what it prints and the config.xml that 終了 leaves there. A second run after editing
 * config.xml shows the file is read at start; a file that cannot be loaded leads to a start from
 * defaults.
 */
package jp.welvebex.szm.choion.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 8: main opens the window, and 終了 writes config.xml, which the next start reads. */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** runs main in the folder tmp, in the given language, and returns what MainDriver printed */
	static String run(File dir, String language, String... args) throws Exception {
		// Same java and class path as the test, with user.language set for the new process.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Duser.language=" + language, "-cp",
				System.getProperty("java.class.path"), MainDriver.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = new File(dir, "out.txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// A hung run is killed after 60 s and fails; output and errors both go to out.txt, which
		// the failure message shows.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(out, ended && p.exitValue() == 0);
		return out;
	}

	static Properties config(File dir) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "config.xml"))) {
			p.loadFromXML(in);
		}
		return p;
	}

	@Test
	public void mainOpensTheWindowAndExitWritesTheConfig() throws Exception {
		File dir = tmp.getRoot();
		String out = run(dir, "en", "@", "b");
		assertTrue(out, out.contains("TITLE ちょいおん！\nICON true\nKEYS 32\nSTATUS 1. アコースティックピアノ\nHOME  = C3\n"));
		assertTrue(out, out.contains("KEY @ \nKEY b ド\n"));
		Properties p = config(dir);
		assertEquals("53", p.getProperty("PIANO.RANGE.LO"));
		// Under en the saved KEYBOARD setting is the US rows from messages.
		assertEquals(messages.US_CHARS1, p.getProperty("KEYBOARD"));

		p.setProperty("PIANO.RANGE.LO", "48");
		try (OutputStream os = new FileOutputStream(new File(dir, "config.xml"))) {
			p.storeToXML(os, null);
		}
		out = run(dir, "en");
		// PIANO.RANGE.LO 48 gives keys 48 to 84, 37 in all.
		assertTrue(out, out.contains("KEYS 37\n"));
		assertEquals("48", config(dir).getProperty("PIANO.RANGE.LO"));
	}

	@Test
	public void japaneseLocalePlaysTheJpLayout() throws Exception {
		String out = run(tmp.getRoot(), "ja", "@", "b");
		assertTrue(out, out.contains("STATUS 1. アコースティックピアノ\n"));
		// Under ja '@' plays ラ, where under en it plays nothing.
		assertTrue(out, out.contains("KEY @ ラ\nKEY b ド\n"));
	}

	@Test
	public void unreadableConfigStartsFromTheDefaults() throws Exception {
		File dir = tmp.getRoot();
		// Plain properties text cannot be loaded by loadFromXML, so the run starts from defaults
		// and exit writes 53 again.
		Files.write(new File(dir, "config.xml").toPath(), "PIANO.RANGE.LO=48".getBytes());
		String out = run(dir, "en");
		assertTrue(out, out.contains("KEYS 32\n"));
		assertEquals("53", config(dir).getProperty("PIANO.RANGE.LO"));
	}
}
