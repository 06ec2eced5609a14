/*
 * Writes three files, one of them empty and one of 200 KiB, into a source folder, zips it with
 * ZipArchiver and reads the jar back with java.util.zip.ZipFile. It checks the archive comment,
 * the entry count, each entry's exact contents and that the source folder was removed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.Test;

import game.Fixtures;

public class ZipWriterTest {
	@Test
	public void zippedFolderReadsBackWithJavaUtilZip() throws Exception {
		File root = Fixtures.fileSystem();
		// 200 KiB of random and repeated text: the window slides, blocks of each kind are written
		byte[] mixed = new byte[200 * 1024];
		Random random = new Random(7);
		byte[] text = "class Game extends MIDlet { int score; }\n".getBytes("UTF-8");
		for (int i = 0; i < mixed.length; i++) {
			// Adding random.nextInt(2) shifts the text by zero or one byte at random, so repeats
			// are inexact and matches vary in length and distance.
			mixed[i] = i / 20000 % 3 == 0 ? (byte) random.nextInt(256) : text[(i + random.nextInt(2)) % text.length];
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("empty.txt", new byte[0]);
		files.put("a.txt", "Hello, phone\n".getBytes("UTF-8"));
		files.put("sub/deeper/mixed.bin", mixed);
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			File f = new File(root, "src/" + e.getKey());
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), e.getValue());
		}

		new ZipArchiver("file:///r/out.jar").zip("file:///r/src/");

		assertFalse(new File(root, "src").exists());
		try (ZipFile zip = new ZipFile(new File(root, "out.jar"))) {
			assertEquals("Created by 2TPatcher - http://2x.example", zip.getComment());
			assertEquals(files.size(), zip.size());
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				java.util.zip.ZipEntry entry = zip.getEntry(e.getKey());
				byte[] data = new byte[(int) entry.getSize()];
				try (InputStream in = zip.getInputStream(entry)) {
					new DataInputStream(in).readFully(data);
					// Reading -1 after readFully shows that the entry holds exactly its declared
					// size, with no trailing bytes.
					assertEquals(-1, in.read());
				}
				assertArrayEquals(e.getKey(), e.getValue(), data);
			}
		}
	}
}
