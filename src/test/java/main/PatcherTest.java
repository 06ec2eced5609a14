/*
 * Runs the patcher on generated game jars and checks its events and its output. A good jar yields
 * game_DS_jar beside it with a rewritten manifest, classes remapped to the javaz runtime, a DS.
 * copy of each game class and every runtime class, and the work folder removed. A missing jar, or
 * a manifest without MIDlet-1, ends in a final event and no output jar.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

import game.Fixtures;

public class PatcherTest {
	// Long enough for the jar tool to wrap it onto a second line
	static final String MIDLET_1 = "A Game With A Name Long Enough To Wrap, /icons/game.png, ";

	@Test
	public void patchWritesTheDualScreenJarBesideTheGame() throws Exception {
		File root = Fixtures.fileSystem();
		// Only the class name after the last comma of MIDlet-1 should change; the name and icon
		// parts must survive the wrapped manifest line.
		Fixtures.gameJar(new File(root, "game.jar"), MIDLET_1 + "game.Game");
		List<String> events = Fixtures.patch("file:///r/work/", "file:///r/game.jar");

		assertEquals("1 Bắt đầu patch", events.get(0));
		assertTrue(events.contains("2 Patching file Board.class"));
		// Extraction is reported before manifest editing begins.
		assertTrue(events.indexOf("4 File is extract successfully") < events.indexOf("2 Editing MANIFEST.MF"));
		assertTrue(events.get(events.size() - 1).matches("4 Hoàn thành trong \\d+ giây"));
		assertFalse(new File(root, "work").exists());

		try (ZipFile zip = new ZipFile(new File(root, "game_DS_jar"))) {
			Attributes manifest = new Manifest(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"))).getMainAttributes();
			assertEquals(MIDLET_1 + "javaz.microedition.MainMidlet", manifest.getValue("MIDlet-1"));
			assertEquals("game.Game", manifest.getValue("DS-1"));
			assertEquals("DS.game.Game", manifest.getValue("DS-2"));
			assertEquals("Dual Screen version", manifest.getValue("MIDlet-Description"));
			assertEquals("http://2x.example/", manifest.getValue("MIDlet-Info-URL"));
			assertEquals("2x.example", manifest.getValue("MIDlet-Install-Notify"));
			assertEquals("2x.example", manifest.getValue("MIDlet-Delete-Notify"));
			assertEquals("Test", manifest.getValue("MIDlet-Vendor"));
			// MIDlet-Permissions is dropped, while MIDlet-Vendor is carried over from the original
			// manifest.
			assertNull(manifest.getValue("MIDlet-Permissions"));

			ZipEntry entry = zip.getEntry("game/Game.class");
			byte[] bytes = new byte[(int) entry.getSize()];
			new DataInputStream(zip.getInputStream(entry)).readFully(bytes);
			// ISO-8859-1 maps each byte to one char, so the raw class bytes can be searched for
			// the internal superclass name.
			String game = new String(bytes, StandardCharsets.ISO_8859_1);
			assertTrue(game.contains("javaz/microedition/midlet/MIDlet"));
			assertNotNull(zip.getEntry("DS/game/Board.class"));
			assertNotNull(zip.getEntry("DS/DSkit/Timer.class"));
			// The whole runtime, nested classes included
			Path classes = Paths.get("target/classes");
			// Every .class file under target/classes/javaz must have an entry with the same
			// relative path in the patched jar.
			try (Stream<Path> runtime = Files.walk(classes.resolve("javaz"))) {
				runtime.filter(p -> p.toString().endsWith(".class"))
						.forEach(p -> assertNotNull(p.toString(), zip.getEntry(classes.relativize(p).toString())));
			}
		}
	}

	@Test
	public void missingJarOrMidlet1EndsInAnErrorAndNoJar() throws Exception {
		File root = Fixtures.fileSystem();
		List<String> events = Fixtures.patch("file:///r/work/", "file:///r/none.jar");
		// A missing input ends with an event naming FileNotFoundException. A manifest without
		// MIDlet-1 ends with a NullPointerException message that has no Err: prefix. In both cases
		// no output jar is left.
		assertTrue(events.get(events.size() - 1).startsWith("4 Err: java.io.FileNotFoundException"));
		assertFalse(new File(root, "none_DS_jar").exists());

		Fixtures.gameJar(new File(root, "plain.jar"), null);
		events = Fixtures.patch("file:///r/work2/", "file:///r/plain.jar");
		assertTrue(events.get(events.size() - 1).startsWith("4 java.lang.NullPointerException"));
		assertFalse(new File(root, "plain_DS_jar").exists());
	}
}
