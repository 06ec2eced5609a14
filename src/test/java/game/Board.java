/*
 * Draws a white screen with the static key counter, the reset count and the lives text. Each key
 * press adds one to the counter except KEY_NUM2, which subtracts one. The Reset command sets the
 * counter to zero and adds one to resets.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Board extends Canvas implements CommandListener {
	// Static, so the copy under DS/ counts on its own
	static int counter;
	static int resets;
	// An 'L' and a later ';', as in a descriptor
	static String lives = "Level 1; Lives 3";
	DSkit.Timer timer = new DSkit.Timer();
	Game game;
	Command reset = new Command("Reset", Command.SCREEN, 1);

	Board(Game game) {
		this.game = game;
		addCommand(this.reset);
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("Count " + counter + " reset " + resets, 10, 10, Graphics.TOP | Graphics.LEFT);
		g.drawString(lives, 10, 30, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		// Pressing 1 and then 2 takes the counter from 0 to 1 and back to 0.
		counter += keyCode == KEY_NUM2 ? -1 : 1;
		repaint();
	}

	public void commandAction(Command command, Displayable displayable) {
		counter = 0;
		++resets;
	}
}
