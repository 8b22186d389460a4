/**
 * Loads what the place in GameCanvas2.chapter and subStage needs. ready is cleared before a
 * stage restarts or the ship reloads; the next frame of the play canvas then runs load.
 */
public final class LoadingScreen {

	public static boolean ready;

	public static void load(GameCanvas2 canvas) {
		// Rebuilt only while null, as on the first load or after GameProgress.release; it then
		// holds the first ui.bin block, which layers index through imageIndices.
		if (Assets.images == null) {
			Assets.images = new javax.microedition.lcdui.Image[] {Game.instance.loadImage("ui.bin", Assets.uiBlocks[0])};
		}
		canvas.loadClipData();
		GameCanvas2.loadHudImages();
		GameCanvas2.loadStatImages();
		canvas.loadBattleImages();
		GameCanvas2.loadPanelImages();
		canvas.loadMonsterImages();
		GameCanvas2.loadPressedImages();
		GameCanvas2.loadCursorImages();
		canvas.loadPageImages();
		canvas.loadBossEffects();
		canvas.loadBannerImages();
		canvas.loadTutorial();
		canvas.loadBossText();
		canvas.loadPlaneData();
		canvas.player.prepareMusic();
		// Set last, once everything including the music is loaded; until then, updateLevel skips
		// the frame and paint enters the place.
		ready = true;
	}
}
