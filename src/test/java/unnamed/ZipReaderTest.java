/*
 * Builds a jar with java.util.zip holding alternately deflated and stored entries, a directory
 * entry, a UTF-8 name, an empty file and three names that lead outside the target or encode a
 * parent step. It checks that ZipArchiver.unzip recreates exactly the other files, and that
 * zipping the output and unzipping it again gives the same tree.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import game.Fixtures;

public class ZipReaderTest {
	@Test(timeout = 60000)
	public void unzipsStoredAndDeflatedEntriesAndDropsEscapingNames() throws Exception {
		File dir = Fixtures.fileSystem().getParentFile();

		// Text runs and random runs, so the deflater uses matches, literals and stored blocks
		Random r = new Random(7);
		byte[] big = new byte[300000];
		for (int i = 0; i < big.length; i++) {
			// Bands of 20000 bytes where i / 20000 % 3 is 0, such as bytes 0 to 19999 and 60000 to
			// 79999, are random; the others repeat a 13-char line.
			big[i] = (byte) (i / 20000 % 3 == 0 ? r.nextInt(256) : "class Foo {}\n".charAt(i % 13));
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("top.txt", "hello\n".getBytes("UTF-8"));
		files.put("a/b/c/deep.txt", "deep\u00e9 d\u00e9ep deep deep".getBytes("UTF-8"));
		files.put("a/empty", new byte[0]);
		files.put("a/big.bin", big);
		files.put("a/b/stored.bin", Arrays.copyOf(big, 70000));
		files.put("a/b/\u00fcn\u00efc\u00f6d\u00e9.txt", "x".getBytes("UTF-8"));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "r/in.jar")));
		zip.putNextEntry(new java.util.zip.ZipEntry("a/b/"));
		// Every other entry is stored; ZipOutputStream gives deflated ones a data descriptor
		int k = 0;
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(e.getKey());
			// k is 0 for top.txt, so it is deflated, deep.txt is stored, and so on alternately.
			// Stored entries need size and CRC set before putNextEntry.
			if (k++ % 2 == 1) {
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				entry.setMethod(java.util.zip.ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				entry.setCrc(crc.getValue());
			}
			zip.putNextEntry(entry);
			zip.write(e.getValue());
		}
		// None of these three names may produce a file; assertTree fails on any extra file
		// anywhere in the temp folder.
		for (String bad : new String[] {"../x", "/abs", "a/%2e%2e/b"}) {
			zip.putNextEntry(new java.util.zip.ZipEntry(bad));
			zip.write(big, 0, 5000);
		}
		zip.close();

		new ZipArchiver("file:///r/in.jar").unzip("file:///r/out/");
		assertTree(dir, "r/out/", files, "r/in.jar");

		// ZipArchiver.zip consumes r/out; unzipping its archive gives the same files back
		new ZipArchiver("file:///r/re.jar").zip("file:///r/out/");
		new ZipArchiver("file:///r/re.jar").unzip("file:///r/back/");
		assertTree(dir, "r/back/", files, "r/in.jar", "r/re.jar");
	}

	// The temp folder holds exactly the given files under 'root' plus 'others', nothing else
	private static void assertTree(File dir, String root, Map<String, byte[]> files, String... others) throws Exception {
		Set<String> want = new TreeSet<>(Arrays.asList(others)), got = new TreeSet<>();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			want.add(root + e.getKey());
			assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(new File(dir, root + e.getKey()).toPath()));
		}
		// Walks the whole temp folder rather than only root, so a file written outside the target
		// also shows up as a mismatch.
		Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(p -> got.add(dir.toPath().relativize(p).toString()));
		assertEquals(want, got);
	}
}
