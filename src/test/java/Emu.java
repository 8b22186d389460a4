import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Boots DragonCraft once per test JVM in the headless emulator and drives its canvases.
 */
final class Emu {

	private static Graphics screen;

	static Graphics screen() {
		if (screen == null) screen = Image.createImage(240, 320).getGraphics();
		screen.setClip(0, 0, 240, 320);
		return screen;
	}

	static void boot() throws Exception {
		if (Game.instance == null) {
			org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "system", "DragonCraft"});
			waitFor(null);
		}
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void waitFor(Object screen) throws InterruptedException {
		for (int i = 0; i < 200 && (screen == null || current() != screen); i++) {
			Thread.sleep(50);
			if (screen == null) screen = Game.instance;
		}
	}

	/** Title row 2, start: the play canvas on the airship, its frame loop stopped. */
	static GameCanvas2 start() throws Exception {
		boot();
		if (Game.gameCanvas == null) {
			Game.instance.keyPressed(-5);
			waitFor(Game.gameCanvas);
		}
		// Frames are driven by the test alone.
		Game.gameCanvas.stopLoop();
		Thread.sleep(100);
		GameCanvas2.bossArrival = false;
		return Game.gameCanvas;
	}

	/** Fire by the character standing at x, then confirms until its page (screen) is open. */
	static void talk(GameCanvas2 play, int x, int screen) {
		play.player.hero.x = x;
		frames(1);
		key(play, -5);
		for (int i = 0; i < 10 && GameCanvas2.screen != screen; i++) {
			key(play, -5);
			frames(1);
		}
	}

	/** Paints frames until the fades are over and the place is loaded. */
	static void settle(GameCanvas2 play) {
		for (int i = 0; i < 60 && (play.player.fadingOut || play.player.fadingIn || !LoadingScreen.ready); i++) frames(1);
	}

	static void key(Canvas canvas, int... keys) {
		for (int k : keys) {
			if (canvas instanceof GameCanvas2) {
				((GameCanvas2) canvas).keyPressed(k);
				((GameCanvas2) canvas).keyReleased(k);
			} else {
				((Game) canvas).keyPressed(k);
			}
		}
	}

	/** Waits for the billing stand-in's answer to the send just confirmed. */
	static void answered(GameCanvas2 play) throws Exception {
		java.lang.reflect.Field state = GameCanvas2.class.getDeclaredField("state");
		state.setAccessible(true);
		for (int i = 0; i < 100 && state.getInt(play) != 2; i++) Thread.sleep(20);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.gameCanvas.paint(screen());
		}
	}
}
