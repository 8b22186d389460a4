/*
 * Shows a loading message while run, on the thread that init starts, reads the save, builds Game,
 * pads the wait out to one second, then starts the title loop and makes it current. exit passes
 * the quit on to the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: shown while the title is built, then it hands over to Game. It also holds
 * the MIDlet so that the system menu's exit can quit.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;
	private final DragonCraft midlet;

	public GameCanvas(DragonCraft midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
	}

	public final void init() {
		new Thread(this).start();
	}

	/**
	 * Loads the saved game, so that a quit from the title writes back what was saved, then builds
	 * the title.
	 */
	public final void run() {
		long start = System.currentTimeMillis();
		RecordStorage records = new RecordStorage();
		if (records.hasRecords("dcRms_sms")) records.loadGame();
		Game game = new Game();
		// Keeps the splash up for at least one second: a 300 ms build sleeps 700 ms, and a build
		// over a second does not sleep.
		long left = 1000L - (System.currentTimeMillis() - start);
		try {
			if (left > 0L) Thread.sleep(left);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		game.begin();
		if (DragonCraft.display != null) DragonCraft.display.setCurrent(game);
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		Game.drawText(g, 16777073, 12600624, "\u8f7d\u5165\u4e2d\u2026\u2026", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void exit() {
		midlet.quit();
	}
}
