/*
 * Patches the test game's jar, starts the result in the headless emulator and drives keys and a
 * command through its display. It checks that game.Board and its DS.game.Board copy keep separate
 * static counters, and that each KEY_POUND switches which of the two is shown.
 */
package javaz.microedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.Fixtures;

public class MainMidletTest {
	ClassLoader loader;

	Object get(Object owner, String className, String name) throws Exception {
		// With an owner, reads an instance field declared on the owner's own class. With null,
		// loads className through the MIDlet's class loader and reads a static field, so both
		// copies can be reached by name.
		Field field = (owner != null ? owner.getClass() : this.loader.loadClass(className)).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// Both copies' counters once the events have arrived
	void assertCounters(int first, int second) throws Exception {
		// Polls up to 50 times, 100 ms apart, then compares both values in one string so a failure
		// shows the pair.
		for (int i = 0; i < 50 && !(get(null, "game.Board", "counter").equals(first) && get(null, "DS.game.Board", "counter").equals(second)); ++i) {
			Thread.sleep(100);
		}
		assertEquals(first + " " + second, get(null, "game.Board", "counter") + " " + get(null, "DS.game.Board", "counter"));
	}

	@Test
	public void patchedGameRunsTwoCopiesThatPoundFlips() throws Exception {
		File root = Fixtures.fileSystem();
		Fixtures.gameJar(new File(root, "game.jar"), "Game, , game.Game");
		Fixtures.patch("file:///r/work/", "file:///r/game.jar");
		File jar = new File(root, "game_DS.jar");
		// The patcher's output, game_DS_jar, is given a .jar name before it is launched.
		assertTrue(new File(root, "game_DS_jar").renameTo(jar));

		Headless.main(new String[] { "file://" + jar.getAbsolutePath() });
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		DisplayAccess display = midlet.getDisplayAccess();
		for (int i = 0; i < 50 && display.getCurrent() == null; ++i) {
			Thread.sleep(100);
		}
		this.loader = midlet.midlet.getClass().getClassLoader();
		Object screen = display.getCurrent();
		Object board = get(screen, null, "target");
		Method isShown = board.getClass().getMethod("isShown");
		assertEquals("game.Board", board.getClass().getName());
		assertTrue((Boolean) isShown.invoke(board));

		// KEY_NUM1 raises game.Board to 1; after KEY_POUND, both NUM1 presses reach the copy,
		// which ends at 2.
		display.keyPressed(Canvas.KEY_NUM1);
		assertCounters(1, 0);
		display.keyPressed(Canvas.KEY_POUND);
		display.keyPressed(Canvas.KEY_NUM1);
		display.keyPressed(Canvas.KEY_NUM1);
		assertCounters(1, 2);
		Object copy = get(screen, null, "target");
		assertEquals("DS.game.Board", copy.getClass().getName());
		assertTrue(!(Boolean) isShown.invoke(board) && (Boolean) isShown.invoke(copy));

		// Reset on the copy zeroes only the copy's counter. KEY_POUND then returns to game.Board,
		// and KEY_NUM2 lowers it from 1 to 0.
		display.commandAction((Command) get(copy, null, "reset"), display.getCurrent());
		assertCounters(1, 0);
		assertEquals(1, get(null, "DS.game.Board", "resets"));
		display.keyPressed(Canvas.KEY_POUND);
		display.keyPressed(Canvas.KEY_NUM2);
		assertCounters(0, 0);
		assertEquals(board, get(screen, null, "target"));
	}
}
