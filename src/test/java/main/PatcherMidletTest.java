/*
 * Starts the patcher MIDlet headless, fills its form and fires its patch command through the
 * display. It checks the status line for a successful run that leaves game_DS_jar, and for an
 * error run with an empty jar path, after which the form is still current.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.Fixtures;

public class PatcherMidletTest {
	// Patch with the fields as given, and the message that ends the run
	static String patch(DisplayAccess display, Command patch, String jar, String folder, String end) throws Exception {
		Form form = (Form) display.getCurrent();
		((TextField) form.get(0)).setString(jar);
		((TextField) form.get(1)).setString(folder);
		StringItem status = (StringItem) form.get(2);
		// Cleared first so the previous run's message cannot end this run's wait.
		status.setText("");
		display.commandAction(patch, form);
		// Polls up to 300 times, 100 ms apart, about 30 seconds in all.
		for (int i = 0; i < 300 && !status.getText().startsWith(end); ++i) {
			Thread.sleep(100);
		}
		return status.getText();
	}

	@Test
	public void patchFromTheFormShowsEachMessage() throws Exception {
		File root = Fixtures.fileSystem();
		Fixtures.gameJar(new File(root, "game.jar"), "Game, , game.Game");
		Headless.main(new String[] { "--appclassloader", "system", "main.PatcherMidlet" });
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		DisplayAccess display = midlet.getDisplayAccess();
		for (int i = 0; i < 50 && display.getCurrent() == null; ++i) {
			Thread.sleep(100);
		}
		// patchCommand is read by reflection so the same command object can be fired through the
		// display.
		Field field = PatcherMidlet.class.getDeclaredField("patchCommand");
		field.setAccessible(true);
		Command patch = (Command) field.get(midlet.midlet);

		assertTrue(patch(display, patch, "file:///r/game.jar", "file:///r/work/", "Hoàn thành").matches("Hoàn thành trong \\d+ giây"));
		assertTrue(new File(root, "game_DS_jar").exists());
		assertTrue(patch(display, patch, "", "file:///r/work/", "Err: ").startsWith("Err: "));
		assertEquals(Form.class, display.getCurrent().getClass());
	}
}
