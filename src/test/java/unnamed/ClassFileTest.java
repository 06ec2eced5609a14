/*
 * Rewrites three test classes on the FileConnection file system: once with remapNames, saved in
 * place, and once more after qualifyNames("DS"), saved under DS/. Both sets are then loaded with a
 * custom loader to check superclasses, field types, a string constant that looks like a
 * descriptor, and long and double constants.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import game.Fixtures;

public class ClassFileTest {
	/**
	 * Loads game.* and DS.* from the folder, everything else (javaz, MIDP) from the test classpath.
	 */
	static ClassLoader loader(final File root) {
		// Other names load parent-first; game. and DS. classes are defined from the folder's
		// bytes, so the rewritten versions are used rather than the test classpath's.
		return new ClassLoader(ClassFileTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("game.") && !name.startsWith("DS.")) {
					return super.loadClass(name, resolve);
				}
				Class<?> loaded = findLoadedClass(name);
				try {
					byte[] b = Files.readAllBytes(new File(root, name.replace('.', '/') + ".class").toPath());
					// On a repeat request findLoadedClass returns the earlier class, since a
					// second defineClass of the same name in one loader throws LinkageError.
					return loaded != null ? loaded : defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
	}

	@Test
	public void remappedClassAndItsCopyLoadUnderTheirNewNames() throws Exception {
		File root = Fixtures.fileSystem();
		for (String name : new String[] { "game/Game", "game/Board", "DSkit/Timer" }) {
			new File(root, "DS/" + name).getParentFile().mkdirs();
			new File(root, name).getParentFile().mkdirs();
			try (InputStream in = getClass().getResourceAsStream("/" + name + ".class")) {
				Files.copy(in, new File(root, name + ".class").toPath());
			}
			String path = "file:///r/" + name + ".class";
			ClassFile classFile = new ClassFile(path);
			// Both rewrites act on the same ClassFile in turn, so the DS/ copy starts from the
			// already remapped names.
			classFile.remapNames();
			classFile.saveTo(path);
			classFile.qualifyNames("DS");
			classFile.saveTo("file:///r/DS/" + name + ".class");
		}

		ClassLoader loader = loader(root);
		assertEquals("javaz.microedition.midlet.MIDlet", loader.loadClass("game.Game").getSuperclass().getName());
		assertEquals("javaz.microedition.lcdui.Canvas", loader.loadClass("game.Board").getSuperclass().getName());
		Class<?> copy = Class.forName("DS.game.Game", true, loader);
		assertEquals("javaz.microedition.midlet.MIDlet", copy.getSuperclass().getName());
		Class<?> board = Class.forName("DS.game.Board", true, loader);
		assertEquals(board, copy.getDeclaredField("board").getType());
		// A package whose name begins with DS is qualified too
		assertEquals(Class.forName("DS.DSkit.Timer", true, loader), board.getDeclaredField("timer").getType());
		// A string constant is no descriptor
		for (Class<?> c : new Class<?>[] { loader.loadClass("game.Board"), board }) {
			Field lives = c.getDeclaredField("lives");
			lives.setAccessible(true);
			assertEquals("Level 1; Lives 3", lives.get(null));
		}
		Field started = copy.getDeclaredField("started");
		Field ratio = copy.getDeclaredField("ratio");
		started.setAccessible(true);
		ratio.setAccessible(true);
		// Long and double constant-pool entries take two slots each; reading these values back
		// checks that they survived the rewrite intact.
		assertEquals(1234567890123L, started.getLong(null));
		assertEquals(2.718281828, ratio.getDouble(null), 0);
	}
}
