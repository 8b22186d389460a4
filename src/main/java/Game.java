/*
 * Runs the title screen and holds statics that the play canvas shares with it. The constructor
 * reads the saved progress, cuts the UI images, opens the menu and loads the title music; begin
 * then starts a thread that repaints about every 100 ms. Keys go to titleMenu, which calls onEvent
 * back with the chosen row. Starting a game stops this loop and its music and puts a new
 * GameCanvas2 on the display. soundOn, bgm, stage, portraits and uiImages are also read and
 * written by the play code.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The title screen and the state the play canvas shares with it. titleState 2 is the title with
 * its music, 3 the title with sound off. Game.stage is the round being played, five chapters
 * each; openedChapters is the round whose chapters the stage list opens one by one.
 */
public final class Game extends Canvas implements Runnable, StateListener {

	public static Game instance;
	public static GameCanvas2 gameCanvas;
	public static MenuPanel titleMenu;
	public static boolean soundOn = true;
	public static Player bgm;
	public static SoundPlayer sounds = new SoundPlayer();
	public static int stage = 1;
	public static int openedChapters = 1;
	public static Image[] portraits = new Image[12];
	public static Image[] uiImages;

	public long lastTick;
	public int titleState;
	/**
	 * Keeps begin from starting a second thread; stop clears it, and run ends after its current
	 * sleep.
	 */
	private boolean running;

	public Game() {
		instance = this;
		setFullScreenMode(true);
		titleMenu = new MenuPanel();
		resetTitle();
		loadTitleImages();
		loadTitleMenu();
		titleState = soundOn ? 2 : 3;
		if (soundOn) bgm = sounds.load("/mid/title.mid");
	}

	/**
	 * Reads how far the saved game got (maxProgress, only ever raised), and the round to play:
	 * each ending opens the first chapter of the next.
	 */
	public final void resetTitle() {
		GameCanvas2.screen = 0;
		titleMenu.select((byte) 2);
		RecordStorage records = new RecordStorage();
		if (records.hasRecords("dcRms_sms")) records.loadProgress();
		// Five chapters per round, capped at round 5: unlockedStage 1 gives 1, 12 gives 11 / 5 + 1
		// = 3, and 30 gives 6, which is cut to 5.
		stage = openedChapters = Math.min(5, (GameProgress.unlockedStage - 1) / 5 + 1);
	}

	public final void loadTitleImages() {
		Image sheet = loadImage("ui.bin", Assets.uiBlocks[0]);
		uiImages = new Image[23];
		// Strip i starts at x = i * 10 on row 300 and is 10 + (i % 4) * 8 wide, so strip 5 is 18
		// wide and strip 7 is 34.
		for (byte i = 0; i - uiImages.length < 0; i++) {
			uiImages[i] = Image.createImage(sheet, i * 10, 300, 10 + i % 4 * 8, Assets.barHeight, 0);
		}
		// Portraits 0 and 3 stay in every place; the play canvas cuts the others as it needs them.
		Image faces = loadImage("ui.bin", Assets.uiBlocks[8]);
		portraits[0] = GameCanvas2.createRegionImage(Assets.portraitRegions[0], faces);
		portraits[3] = GameCanvas2.createRegionImage(Assets.portraitRegions[3], faces);
	}

	public final void loadTitleMenu() {
		// The text is a title, a blank line, then four rows ending in a newline. The row count is
		// given as 4 and the last line is empty, so nothing follows the rows and a confirm reports
		// the row itself, 2 to 5. The sound row ends in one of two words chosen by soundOn.
		titleMenu.open(("\u4e3b\u83dc\u5355\n\n\u5f00\u59cb\u6e38\u620f\n\u6e38\u620f\u5e2e\u52a9\n\u6e38\u620f\u58f0\u97f3\uff1a"
				+ (soundOn ? "\u6253\u5f00" : "\u5173\u95ed") + "\n\u9000\u51fa\u6e38\u620f\n").toCharArray(),
				"\u9009\u62e9", "", (byte) 3, 4, this);
	}

	/**
	 * Starts the title's frame loop, and its music in title state 2.
	 */
	public final void begin() {
		if (titleState == 2) SoundPlayer.startPlayer(bgm);
		if (running) return;
		running = true;
		new Thread(this).start();
	}

	public final void start() {
		begin();
	}

	public final void stop() {
		running = false;
		SoundPlayer.stopPlayer(bgm);
	}

	public final void run() {
		while (running) {
			lastTick = System.currentTimeMillis();
			repaint();
			try {
				// Each pass lasts about 100 ms: a repaint taking 30 ms leaves a 70 ms sleep, and
				// one taking more than 90 ms still sleeps 10.
				Thread.sleep(Math.max(10L, 100L - (System.currentTimeMillis() - lastTick)));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads block number block of an image pack: each block is an int length and that many bytes
	 * of PNG.
	 */
	public final Image loadImage(String file, int block) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + file));
			// Earlier blocks are read and discarded: for block 2, two length-prefixed blocks go by
			// before the wanted one.
			for (int i = 0; i - block < 0; i++) {
				in.readFully(new byte[in.readInt()]);
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			in.close();
			return Image.createImage(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public final void prepareHelp() {
		if (Assets.helpTexts != null) return;
		Assets.helpTexts = new String[] {
			"\u6e38\u620f\u5e2e\u52a9\n\n",
			"\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u4e0a\u952e\u8df3\u8dc3\u6216\u722c\u68af\uff0c5\u952e\u653b\u51fb\u3002"
				+ "\u5de6\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u529f\u80fd\u83dc\u5355\u3002\n",
			"\u653b\u51fb\u654c\u4eba\u79ef\u7d2f\u6012\u6c14\uff0c\u51fb\u8d25\u654c\u4eba\u83b7\u5f97\u7ecf\u9a8c\u3002\n",
			"\u6012\u6c14\u8fc7\u534a\u63097\u952e\u653e\u6280\u80fd\uff0c\u6012\u6c14\u6ee1\u63099\u952e\u653e\u5fc5\u6740\u3002\n",
			"1\u952e\u98df\u7528\u9e21\u7fc5\u8180\uff0c3\u952e\u4f7f\u7528\u6f5c\u884c\u4e66\u3002\n",
			"\u5728\u529f\u80fd\u83dc\u5355\u91cc\u82b1\u7ecf\u9a8c\u5347\u7ea7\u56db\u5927\u5c5e\u6027\u3002\n"
		};
	}

	protected final void keyPressed(int keyCode) {
		if (titleMenu.isVisible()) titleMenu.handleKey(keyCode);
		repaint();
	}

	/**
	 * Title rows: 2 start, 3 help, 4 sound, 5 exit. Back from the help page returns to the menu.
	 */
	public final void onEvent(byte value) {
		switch (value) {
			case 2:
				startGame();
				return;
			case 3:
				prepareHelp();
				// Kind 2 ignores confirm, so only the right soft key leaves the help page, and it
				// reports 101.
				titleMenu.open((Assets.helpTexts[0] + Assets.helpTexts[1] + Assets.helpTexts[2] + Assets.helpTexts[3]
						+ Assets.helpTexts[4] + Assets.helpTexts[5]).toCharArray(), "", "\u8fd4\u56de", (byte) 2, 0, this);
				return;
			case 4:
				// The assignment flips soundOn and the test uses the new value; turning sound on
				// loads a fresh player for the title track.
				if (soundOn = !soundOn) {
					titleState = 2;
					SoundPlayer.startPlayer(bgm = sounds.load("/mid/title.mid"));
				} else {
					titleState = 3;
					SoundPlayer.stopPlayer(bgm);
				}
				// The menu is reopened so that the sound row shows the new word; the cursor stays
				// on row 4 because open keeps any row from 2 to 5.
				loadTitleMenu();
				return;
			case 5:
				stop();
				GameCanvas.instance.exit();
				return;
			case 101:
				// Coming back from help puts the cursor on the help row again.
				titleMenu.select((byte) 3);
				loadTitleMenu();
				return;
			default:
				return;
		}
	}

	/**
	 * The title sells nothing, so no send ever reports here.
	 */
	public final void setSmsResult(boolean success) {
	}

	/**
	 * Loads the saved game when there is one and opens the play canvas on the airship.
	 */
	private void startGame() {
		stop();
		RecordStorage records = new RecordStorage();
		if (records.hasRecords("dcRms_sms")) records.loadGame();
		// The chapter within the chosen round, clamped to 1..5: unlockedStage 12 in round 3 gives
		// 12 - 10 = 2, and unlockedStage 30 in round 5 gives 10, which is cut to 5.
		GameCanvas2.chapter = Math.max(1, Math.min(5, GameProgress.unlockedStage - (stage - 1) * 5));
		GameCanvas2.subStage = 0;
		GameCanvas2.screen = 0;
		gameCanvas = new GameCanvas2();
		gameCanvas.initObjects();
		// With ready cleared, the updateShip call below loads the airship on this thread before
		// the canvas is shown.
		LoadingScreen.ready = false;
		gameCanvas.player.updateShip();
		gameCanvas.startLoop();
		DragonCraft.display.setCurrent(gameCanvas);
	}

	protected final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x101830);
		g.fillRect(0, 0, 240, 320);
		drawBackdrop(g);
		if (titleMenu.isVisible()) titleMenu.paint(g);
	}

	/**
	 * The soft-key bar along the bottom edge.
	 */
	public static void drawBackdrop(Graphics g) {
		g.drawImage(uiImages[15], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(uiImages[16], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Text in fill colour over a one-pixel outline.
	 */
	public static void drawText(Graphics g, int fill, int outline, String text, int x, int y, int anchor) {
		g.setFont(Assets.font);
		g.setColor(outline);
		// The four one-pixel offsets form the outline, and the fill is drawn last so it sits on
		// top.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
	}
}
