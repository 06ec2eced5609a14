package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import main.Patcher;

/**
 * What the tests share: a FileConnection file system, the test game's jar and a patch run.
 */
public final class Fixtures {
	/**
	 * Registers FileConnection on a new folder; file:///r/a is the returned folder's a.
	 */
	public static File fileSystem() throws Exception {
		File dir = Files.createTempDirectory("fs").toFile();
		Map<String, String> m = new HashMap<>();
		m.put("fsRoot", dir + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(m);
		File root = new File(dir, "r");
		root.mkdirs();
		return root;
	}

	/**
	 * Writes the game's classes with a manifest; midlet1 null leaves MIDlet-1 out.
	 */
	public static void gameJar(File jar, String midlet1) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("MIDlet-Name", "Game");
		main.putValue("MIDlet-Vendor", "Test");
		if (midlet1 != null) {
			main.putValue("MIDlet-1", midlet1);
		}
		main.putValue("MIDlet-Permissions", "javax.microedition.io.Connector.file.read");
		main.putValue("MicroEdition-Profile", "MIDP-2.0");
		main.putValue("MicroEdition-Configuration", "CLDC-1.1");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (String name : new String[] { "game/Game.class", "game/Board.class", "DSkit/Timer.class" }) {
				out.putNextEntry(new JarEntry(name));
				Files.copy(Paths.get(Fixtures.class.getResource("/" + name).toURI()), out);
			}
		}
	}

	/**
	 * Runs Patcher as the start MIDlet does and gives its events as "type message", up to the last.
	 */
	public static List<String> patch(String folder, String jar) throws InterruptedException {
		List<String> events = new ArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		Patcher patcher = new Patcher();
		patcher.setListener((type, message) -> {
			events.add(type + " " + message);
			if (type == 4 && !message.equals("File is extract successfully")) {
				done.countDown();
			}
		});
		patcher.start(folder, jar);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		return events;
	}
}
