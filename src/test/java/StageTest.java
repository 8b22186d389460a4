/*
 * Enters chapters from the airship and plays them on the shared play canvas, frame by frame. Each
 * test starts from Emu.start with unlockedStage 3 and reaches a stage with Emu.enter, fightTo and
 * settle. It then sets Assets and GameProgress fields directly to force its case, such as zero hp,
 * a given rage or an equipped gem. The hero leaves a stage by being placed at x = 470, and
 * clock-timed waits are passed with Thread.sleep between frames.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * A chapter from the airship and back: entering from the list, fighting, clearing stages, the
 * boss and its lines, death with its revive, retry and return.
 */
public class StageTest {

	private GameCanvas2 play;

	@Before
	public void onTheShipWithChapterTwoOpen() throws Exception {
		play = Emu.start();
		GameProgress.unlockedStage = 3;
	}

	private void enterChapterTwo() {
		Emu.enter(play, 2);
		assertEquals(2, GameCanvas2.chapter);
	}

	@Test
	public void chapterIsEnteredFromTheListAndClearedThroughItsBossBackToTheShip() throws Exception {
		// Attack 2000 keeps the fights within fightTo's frame limit; it is set back to 5 at the
		// end.
		Assets.statValues[1] = 2000;
		int experience = GameProgress.experience;
		// unlockedStage 2 with allStagesOpen still lets chapter 2 be entered, and clearing it
		// raises unlockedStage to 3.
		GameProgress.unlockedStage = 2;
		Assets.allStagesOpen = true;
		enterChapterTwo();
		assertEquals(2, GameCanvas2.chapter);
		assertEquals(1, GameCanvas2.subStage);
		assertEquals(2, GameProgress.currentChapter);
		assertEquals(Assets.colorPalette[2], GameCanvas2.bgColor);
		// Chapter 2's totals: 60 to leave stage 1, 140 to leave stage 2 and 340 once the boss
		// falls; all 340 is added to experience at the return.
		Emu.fightTo(play, 60);
		assertEquals(60, play.player.stageExp);
		play.player.hero.x = 470;
		Emu.frames(1);
		Emu.settle(play);
		assertEquals(2, GameCanvas2.subStage);
		Emu.fightTo(play, 140);
		play.player.hero.x = 470;
		Emu.frames(1);
		Emu.settle(play);
		assertEquals(3, GameCanvas2.subStage);
		assertTrue(GameCanvas2.textActive);
		// The boss lines start after about a second of clock time, so a sleep sits between the
		// frames.
		Emu.frames(1);
		Thread.sleep(1300);
		Emu.frames(2);
		assertTrue("the boss speaks", play.menu.isVisible());
		Emu.readLines(play);
		assertFalse(GameCanvas2.textActive);
		Emu.frames(1);
		assertTrue(play.player.bossActive);
		Emu.fightTo(play, 340);
		assertTrue(play.player.bossDefeated);
		assertTrue(GameCanvas2.textQueued);
		Emu.frames(1);
		Emu.readLines(play);
		Emu.frames(1);
		Emu.settle(play);
		assertEquals(0, GameCanvas2.subStage);
		assertEquals(experience + 340, GameProgress.experience);
		assertEquals("the furthest chapter cleared opens the next", 3, GameProgress.unlockedStage);
		Assets.statValues[1] = 5;
		Assets.allStagesOpen = false;
	}

	@Test
	public void deathOffersReviveThenRetryRestartsAndReturnGoesBackToTheShip() throws Exception {
		enterChapterTwo();
		// Zero hp sets the dying state 54 on the next frame; about a second later the revive
		// offer, screen 13, opens.
		GameProgress.hp = 0;
		Emu.frames(1);
		assertEquals(54, play.player.hero.state);
		Thread.sleep(1100);
		Emu.frames(1);
		assertEquals(13, GameCanvas2.screen);
		// Fire sends the revive request, but no success is reported, so the offer shows again and
		// the right soft key moves on to screen 16.
		Emu.key(play, -5);
		Emu.answered(play);
		Emu.frames(1);
		assertTrue("a failed send shows the offer again", play.menu.isVisible());
		Emu.key(play, -7);
		assertEquals(16, GameCanvas2.screen);
		// Fire on screen 16 retries: full hp, rage 250, back to stage 1 at x = 20.
		Emu.key(play, -5);
		Emu.frames(1);
		assertEquals(Assets.statValues[0], GameProgress.hp);
		assertEquals(250, GameProgress.rage);
		assertEquals(1, GameCanvas2.subStage);
		assertEquals(20, play.player.hero.x);
		GameProgress.hp = 0;
		Emu.frames(1);
		Thread.sleep(1100);
		Emu.frames(1);
		// Two right soft key presses pass the offer and the retry page and return to the ship,
		// where hp is full again.
		Emu.key(play, -7, -7);
		Emu.frames(1);
		Emu.settle(play);
		assertEquals(0, GameCanvas2.subStage);
		assertEquals(Assets.statValues[0], GameProgress.hp);
	}

	@Test
	public void heroJumpsClimbsAndCastsWithRage() throws Exception {
		enterChapterTwo();
		// Up on the ground is a jump, state 6, that lands back at y = 280 within 33 frames.
		Emu.key(play, -1);
		assertEquals(6, play.player.hero.state);
		Emu.frames(3);
		assertTrue(play.player.hero.y < 280);
		Emu.frames(30);
		assertEquals(0, play.player.hero.state);
		assertEquals(280, play.player.hero.y);
		// x = 322 is by a ladder: nearLadder is set, and up climbs, state 11, to y = 200.
		play.player.hero.x = 322;
		Emu.frames(1);
		assertTrue(play.player.nearLadder);
		Emu.key(play, -1);
		assertEquals(11, play.player.hero.state);
		Emu.frames(30);
		assertEquals(200, play.player.hero.y);
		// Key 7 needs 125 rage, so 100 is refused; key 9 at 250 casts and leaves less than 125,
		// and key 7 at 130 casts and spends some.
		GameProgress.rage = 100;
		Emu.key(play, 55);
		assertEquals("skill needs 125 rage", 0, play.player.hero.state);
		GameProgress.rage = 250;
		Emu.key(play, 57);
		assertEquals(24, play.player.hero.state);
		assertTrue(GameProgress.rage < 125);
		Emu.frames(15);
		GameProgress.rage = 130;
		Emu.key(play, 55);
		assertEquals(25, play.player.hero.state);
		assertTrue(GameProgress.rage < 130);
	}

	@Test
	public void fullRageGemMakesCastsFreeAndStealthBookBlocksDamageUntilItEnds() throws Exception {
		enterChapterTwo();
		// Gem 4, applied by recalculate, makes key 9 cost nothing, so rage stays at 250; gem 6
		// then sets freeCastRage back to 0.
		Assets.equippedGem = 4;
		Assets.recalculate();
		GameProgress.rage = 250;
		Emu.key(play, 57);
		assertEquals(250, GameProgress.rage);
		Assets.equippedGem = 6;
		Assets.recalculate();
		assertEquals(0, GameProgress.freeCastRage);
		Emu.frames(20);
		Assets.itemCounts[1] = 1;
		// Key 3 spends an itemCounts[1] item and makes the hero invincible until invincibleUntil;
		// moving that time into the past ends it on the next frame.
		Emu.key(play, 51);
		assertTrue(play.player.invincible);
		assertEquals(0, Assets.itemCounts[1]);
		int hp = GameProgress.hp;
		// 300 frames among enemies without losing hp, then 300 more after the end, with some loss.
		Emu.frames(300);
		assertEquals("no damage while invincible", hp, GameProgress.hp);
		play.player.invincibleUntil = System.currentTimeMillis() - 1;
		Emu.frames(1);
		assertFalse(play.player.invincible);
		Emu.frames(300);
		assertTrue("enemies hit again", GameProgress.hp < hp);
	}

	@Test
	public void extraChapterIsEnteredFromTheScoutsPageAndRemembersTheChapterLeft() {
		int from = GameCanvas2.chapter;
		// The character at x = 66 opens page 23, where fire enters chapter 6 and keeps the chapter
		// left in lastChapter.
		Emu.talk(play, 66, 23);
		assertTrue(play.menu.isVisible());
		Emu.key(play, -5);
		Emu.frames(1);
		Emu.settle(play);
		assertEquals(6, GameCanvas2.chapter);
		assertEquals(1, GameCanvas2.subStage);
		assertEquals(from, play.player.lastChapter);
	}

	@Test
	public void healingOnAStageRestoresAQuarterUpToTheMaximum() throws Exception {
		enterChapterTwo();
		Assets.itemCounts[0] = 2;
		GameProgress.hp = 10;
		// Key 1 heals statValues[0] >> 2, a quarter (with a maximum of 400, 10 becomes 110); one
		// below the maximum it stops at the maximum, and both items are spent.
		Emu.key(play, 49);
		assertEquals(10 + (Assets.statValues[0] >> 2), GameProgress.hp);
		GameProgress.hp = Assets.statValues[0] - 1;
		Emu.key(play, 49);
		assertEquals(Assets.statValues[0], GameProgress.hp);
		assertEquals(0, Assets.itemCounts[0]);
	}

	@Test
	public void damageIsHalfTheDifferenceAndNeverBelowTwo() {
		// 50 against 10 gives (50 - 10) / 2 = 20; 10 against 20 is negative and 13 against 10
		// halves to 1, so both rise to the floor of 2.
		assertEquals(20, Assets.calcDamage(50, 10));
		assertEquals(2, Assets.calcDamage(10, 20));
		assertEquals(2, Assets.calcDamage(13, 10));
	}
}
