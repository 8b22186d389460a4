/*
 * Plays two long scripted runs on the play canvas: the tutorial fight of chapter 1, and a
 * chapter-5 clear that reaches the ending and the title. Both mix painted frames with real sleeps,
 * because some waits in the game run on the clock rather than on frames. They check
 * Assets.tutorialFlags, experience, the unlocked stage and the saved record as each step finishes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tutorial battle of chapter 1 stage 1, and the ending after chapter 5.
 */
public class EndingTest {

	@Test
	public void tutorialRunsThroughItsPhases() throws Exception {
		GameCanvas2 play = Emu.start();
		GameCanvas2.chapter = 1;
		Emu.enter(play, 1);
		assertNotNull(GameCanvas2.cursorFrames);
		play.player.hero.x = 130;
		Emu.frames(1);
		assertTrue(GameCanvas2.inBattle);
		assertEquals(1, Assets.tutorialFlags[0]);
		Emu.frames(1);
		Thread.sleep(1300);
		Emu.frames(2);
		assertTrue("event 9 asks for the first lines", play.menu.isVisible());
		Emu.readLines(play);
		Emu.frames(1);
		assertEquals(2, Assets.tutorialFlags[0]);
		// Pressed before the eight frames pass, fire and key 5 leave the flag at 2; the fire after
		// them moves it to 3.
		Emu.key(play, -5, 53);
		assertEquals(2, Assets.tutorialFlags[0]);
		Emu.frames(8);
		Emu.key(play, -5);
		assertEquals(3, Assets.tutorialFlags[0]);
		Emu.frames(8);
		Emu.readLines(play);
		Emu.frames(1);
		assertEquals(2, Assets.tutorialFlags[1]);
		Emu.key(play, 55);
		assertEquals(25, play.player.hero.state);
		Emu.frames(14);
		Emu.readLines(play);
		Emu.frames(1);
		assertEquals(2, Assets.tutorialFlags[2]);
		Emu.key(play, 57);
		assertEquals("the ultimate waits for full rage", 2, Assets.tutorialFlags[2]);
		// Sixty frames fill rage to 250, and only then does key 9 count.
		Emu.frames(60);
		assertEquals(250, GameProgress.rage);
		Emu.key(play, 57);
		assertEquals(3, Assets.tutorialFlags[2]);
		Emu.frames(14);
		Emu.readLines(play);
		Emu.frames(1);
		assertFalse(GameCanvas2.inBattle);
		assertEquals(1, Assets.tutorialFlags[4]);
		// Key 5 held over two frames moves tutorialFlags[4] from 1 to 3 and opens the next text.
		play.keyPressed(53);
		Emu.frames(2);
		play.keyReleased(53);
		assertEquals(3, Assets.tutorialFlags[4]);
		assertTrue(play.menu.isVisible());
	}

	@Test
	public void endingAfterChapterFiveAddsTheExperienceOpensTheNextRoundAndSaves() throws Exception {
		GameCanvas2 play = Emu.start();
		// Attack 5000 keeps the fights short, and double experience makes the final gain exactly
		// twice the stage's experience.
		Assets.statValues[1] = 5000;
		Assets.allStagesOpen = true;
		GameProgress.unlockedStage = 5;
		Assets.doubleExp = true;
		Emu.enter(play, 5);
		assertEquals(5, GameCanvas2.chapter);
		// Each threshold is reached before the hero is placed at x = 470 to leave the stage.
		for (int exp : new int[] {150, 350}) {
			Emu.fightTo(play, exp);
			play.player.hero.x = 470;
			Emu.frames(1);
			Emu.settle(play);
		}
		assertEquals(3, GameCanvas2.subStage);
		Emu.frames(1);
		Thread.sleep(1300);
		Emu.frames(2);
		Emu.readLines(play);
		Emu.frames(1);
		int exp = play.player.stageExp;
		Emu.fightTo(play, exp + 500);
		Emu.frames(1);
		Emu.readLines(play);
		Emu.frames(1);
		int experience = GameProgress.experience;
		Emu.frames(1);
		// The ending waits over six seconds of clock time; after that fire is ignored and the
		// right soft key returns to the title.
		Thread.sleep(6100);
		Emu.frames(1);
		Emu.key(play, -5);
		assertSame("only the right soft key leaves the ending", play, Emu.current());
		Emu.key(play, -7);
		Emu.waitFor(Game.instance);
		assertSame(Game.instance, Emu.current());
		// Double experience: a stage total of exp + 500 is added twice.
		assertEquals(experience + 2 * (exp + 500), GameProgress.experience);
		assertEquals(6, GameProgress.unlockedStage);
		assertEquals("the title opens the next round", 2, Game.stage);
		assertEquals(5, GameProgress.maxProgress);
		assertTrue(new RecordStorage().hasRecords("dcRms_sms"));
		// Reset so later tests do not inherit double experience or every stage open.
		Assets.doubleExp = false;
		Assets.allStagesOpen = false;
	}
}
