/*
 * Runs the MIDlet lifecycle: the constructor shows a new GameCanvas, startApp and pauseApp start
 * or stop whichever of Game.instance or Game.gameCanvas is on screen, and quit saves through
 * RecordStorage before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DragonCraft extends MIDlet {

	public static Display display;
	private GameCanvas canvas;
	
	public DragonCraft() {
		// The static display keeps a second instance from building another canvas; quit sets it
		// back to null.
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			canvas.init();
			display.setCurrent(canvas);
		}
	}

	protected void startApp() {
		if (display.getCurrent() == Game.instance &&
			Game.instance != null) {
			Game.instance.start();
		} else if (display.getCurrent() == Game.gameCanvas && 
				   Game.gameCanvas != null) {
			Game.gameCanvas.resume();
		}
	}

	protected void pauseApp() {
		if (display.getCurrent() == Game.instance && 
			Game.instance != null) {
			Game.instance.stop();
		} else if (display.getCurrent() == Game.gameCanvas && 
				   Game.gameCanvas != null) {
			Game.gameCanvas.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {

	}

	public final void quit() {
		
		if (GameCanvas2.subStage == 0) saveProgress();
		saveSettings();
		
		// finish the app
		display = null;
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	protected static void saveProgress() {
		if(GameCanvas2.chapter != 6) {
			// Progress counts five chapters per stage. For example, stage 2 chapter 3 gives
			// (2-1)*5+3 = 8, which is kept only if it beats the stored maximum. Chapter 6 is never
			// counted.
			if(((Game.stage-1)*5)+GameCanvas2.chapter 
			> 
			GameProgress.maxProgress) {
				GameProgress.maxProgress =
				((Game.stage-1)*5)+GameCanvas2.chapter;
			}
		}
		
		RecordStorage rmsObj = new RecordStorage();
		rmsObj.saveProgress();
	}
	
	protected static void saveSettings() {
		RecordStorage rmsObj = new RecordStorage();
		rmsObj.saveSettings();
	}
}
