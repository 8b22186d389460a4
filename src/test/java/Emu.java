/*
 * Runs the game once per JVM in MicroEmulator's headless mode and gives tests the calls that reach
 * and drive its canvases. boot starts the MIDlet only while Game.instance is null. start builds or
 * reuses the play canvas and resets its static screen state. frames paints the shared 240 by 320
 * image, so per-frame logic advances only when a test paints. The key, talk, fightTo and settle
 * loops are bounded by counts, so a stuck game fails the test's next assertion rather than
 * hanging.
 */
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

	/**
	 * One Graphics for the whole run, made on first use.
	 */
	private static Graphics screen;

	static Graphics screen() {
		if (screen == null) screen = Image.createImage(240, 320).getGraphics();
		// The clip is reset on every call, so each frame starts from the full screen.
		screen.setClip(0, 0, 240, 320);
		return screen;
	}

	static void boot() throws Exception {
		if (Game.instance == null) {
			// Memory record storage keeps saves inside the JVM, and the system class loader lets
			// tests read the same static fields the game uses.
			org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "system", "DragonCraft"});
			waitFor(null);
		}
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void waitFor(Object screen) throws InterruptedException {
		// Polls every 50 ms, at most 200 times (about ten seconds). With null it waits for
		// Game.instance to exist and then to be current.
		for (int i = 0; i < 200 && (screen == null || current() != screen); i++) {
			Thread.sleep(50);
			if (screen == null) screen = Game.instance;
		}
	}

	/**
	 * Title row 2, start: the play canvas on the airship with no panel open, its frame loop
	 * stopped so that frames are painted by the test alone.
	 */
	static GameCanvas2 start() throws Exception {
		boot();
		// Only the first start presses fire on the title; later calls reuse the canvas, whose loop
		// is already stopped.
		if (Game.gameCanvas == null) {
			Game.instance.keyPressed(-5);
			waitFor(Game.gameCanvas);
			// From here on only frames paints; the sleep gives the loop thread time to end.
			Game.gameCanvas.stopLoop();
			Thread.sleep(100);
		}
		GameCanvas2 play = Game.gameCanvas;
		play.menu.close();
		play.dialog.close();
		GameCanvas2.screen = 0;
		GameCanvas2.action = 0;
		GameCanvas2.textIndex = 0;
		GameCanvas2.textActive = false;
		GameCanvas2.textQueued = false;
		if (GameCanvas2.subStage != 0) {
			GameCanvas2.subStage = 0;
			// Cleared so that settle waits for the airship to load again.
			LoadingScreen.ready = false;
		}
		settle(play);
		GameCanvas2.bossArrival = false;
		return play;
	}

	/** Fire by the character standing at x, then confirms until its page (screen) is open. */
	static void talk(GameCanvas2 play, int x, int screen) {
		play.player.hero.x = x;
		frames(1);
		key(play, -5);
		// At most ten more confirms, each with a frame, stopping once the wanted page is the
		// screen.
		for (int i = 0; i < 10 && GameCanvas2.screen != screen; i++) {
			key(play, -5);
			frames(1);
		}
	}

	/** The captain's chapter list, row of the chapter, and the fades until it is loaded. */
	static void enter(GameCanvas2 play, int chapter) {
		talk(play, 28, 17);
		// Chapter n sits on row n + 1 of the list.
		play.menu.select((byte) (chapter + 1));
		key(play, -5);
		frames(1);
		settle(play);
		GameCanvas2.bossArrival = false;
	}

	/** Attacks every few frames until the stage's experience reaches exp. */
	static void fightTo(GameCanvas2 play, int exp) {
		// At most 800 frames with an attack on every eighth, ending as soon as stageExp reaches
		// exp.
		for (int i = 0; i < 800 && play.player.stageExp < exp; i++) {
			if (i % 8 == 0) key(play, -5);
			frames(1);
		}
	}

	/** Confirms the lines of a text until it is over. */
	static void readLines(GameCanvas2 play) {
		for (int i = 0; i < 10 && play.menu.isVisible(); i++) {
			key(play, -5);
			frames(1);
		}
	}

	/** Paints frames until the fades are over and the place is loaded. */
	static void settle(GameCanvas2 play) {
		// Up to 60 frames while either fade runs or the place is not ready.
		for (int i = 0; i < 60 && (play.player.fadingOut || play.player.fadingIn || !LoadingScreen.ready); i++) frames(1);
	}

	static void key(Canvas canvas, int... keys) {
		for (int k : keys) {
			// GameCanvas2 tracks held keys, so each press is followed by its release; the title
			// canvas gets the press alone.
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
		// Reads the private state field by reflection, polling every 20 ms for about two seconds
		// at most, until it reads 2.
		java.lang.reflect.Field state = GameCanvas2.class.getDeclaredField("state");
		state.setAccessible(true);
		for (int i = 0; i < 100 && state.getInt(play) != 2; i++) Thread.sleep(20);
	}

	/** The lines of a panel's text, one a line. */
	static String[] lines(MenuPanel panel) throws Exception {
		// Reads the panel's private lines array by reflection; the array returned is the panel's
		// own.
		java.lang.reflect.Field lines = MenuPanel.class.getDeclaredField("lines");
		lines.setAccessible(true);
		return (String[]) lines.get(panel);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.gameCanvas.paint(screen());
		}
	}
}
