/*
 * Drives the play canvas on the airship with key codes and single painted frames, checking the
 * static game state each panel changes. Every test begins with Emu.start, which closes the panels
 * and resets the screen. The static Assets and GameProgress fields carry over between tests, so
 * several tests first set the values they need and some put them back at the end. Negative codes
 * move and confirm (-5 is fire, -7 the right soft key), while 49 to 57 are the digit keys.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The airship: the hero, the six characters and their pages, the two soft-key menus and the SMS
 * offers, driven through GameCanvas2's own key handling.
 */
public class AirshipTest {

	/**
	 * Reset by Emu.start before each test; its loop is stopped, so nothing moves until Emu.frames
	 * paints.
	 */
	private GameCanvas2 play;

	@Before
	public void onTheShip() throws Exception {
		play = Emu.start();
	}

	/**
	 * Asserting the page here makes a wrong x fail at once rather than in a later step.
	 */
	private void talkTo(int x, int screen) {
		Emu.talk(play, x, screen);
		assertEquals(screen, GameCanvas2.screen);
	}

	/** Right soft key, then the feature menu's row. */
	private void feature(int row) {
		Emu.key(play, -7);
		// Rows count from 2, so feature(5) presses down three times before fire and feature(2)
		// presses none.
		for (int i = 2; i < row; i++) Emu.key(play, -2);
		Emu.key(play, -5);
	}

	@Test
	public void heroWalksWhileTheKeyIsHeld() {
		int x = play.player.hero.x;
		play.keyPressed(-3);
		Emu.frames(3);
		assertTrue(play.player.hero.x < x);
		assertTrue(play.player.hero.facingLeft);
		play.keyReleased(-3);
		Emu.frames(1);
		assertEquals(0, play.player.hero.state);
		// Left was held for three frames, each a runSpeed step, and the release stops the hero at
		// the next frame, so x ends exactly 3 * runSpeed lower.
		assertEquals(x - 3 * play.player.hero.runSpeed, play.player.hero.x);
	}

	@Test
	public void eachCharacterTalksAndOpensItsPage() {
		GameProgress.unlockedStage = 3;
		// The characters stand 38 pixels apart from x = 28; page holds the screen each one leads
		// to, and npcType counts them from 1.
		int[] at = {28, 66, 104, 142, 180, 218};
		int[] page = {17, 23, 18, 20, 22, 21};
		for (int i = 0; i < 6; i++) {
			talkTo(at[i], page[i]);
			assertEquals(i + 1, play.player.npcType);
			assertTrue(play.menu.isVisible());
			// The right soft key closes the page so the next character can be reached.
			Emu.key(play, -7);
			Emu.frames(1);
		}
	}

	@Test
	public void trialGateOffersTheUnlockAndAFailedSendGrantsNothing() throws Exception {
		GameProgress.unlockedStage = 2;
		talkTo(28, 17);
		// Down and fire on the captain's list open the offer, and the second fire sends it. No
		// setSmsResult(true) follows, so no unlock flag may change.
		Emu.key(play, -2, -5);
		Emu.frames(1);
		assertTrue(play.dialog.isVisible());
		Emu.key(play, -5);
		Emu.answered(play);
		Emu.frames(1);
		assertFalse(Assets.allStagesOpen);
		assertEquals(0, Assets.unlockStep);
		assertEquals(0, GameCanvas2.subStage);
	}

	@Test
	public void shopOfferTakesTwoPaidSendsAndAFailedOneChangesNothing() throws Exception {
		// Stones start at zero, so the grant of five after the two successful sends is exact;
		// offerSteps[0] is back at 0 once the second grants them.
		Assets.materials[4] = 0;
		feature(5);
		assertEquals(12, GameCanvas2.screen);
		Emu.key(play, -5);
		assertTrue(play.dialog.isVisible());
		Emu.key(play, -5);
		Emu.answered(play);
		Emu.frames(1);
		assertEquals(0, Assets.offerSteps[0]);
		assertEquals(0, Assets.materials[4]);
		for (int send = 1; send <= 2; send++) {
			// The dialog may still be showing the next step; fire reopens it only when it has
			// closed.
			if (!play.dialog.isVisible()) Emu.key(play, -5);
			Emu.key(play, -5);
			Emu.answered(play);
			play.setSmsResult(true);
			Emu.frames(1);
		}
		assertEquals(5, Assets.materials[4]);
		assertEquals(0, Assets.offerSteps[0]);
	}

	@Test
	public void upgradeSpendsExperienceAndLevelsUpAtTheNeededAmount() {
		// 150 experience at level 1 with no progress: holding fire for 12 frames spends 100,
		// reaching level 2 with 50 left and a need of 200.
		GameProgress.experience = 150;
		Assets.levels[1] = 1;
		Assets.progress[1] = 0;
		play.player.refreshStats();
		feature(2);
		assertEquals(15, GameCanvas2.screen);
		// Without a down press the first row is stat 0, as the cap test uses; one press selects
		// stat 1.
		Emu.key(play, -2);
		play.keyPressed(-5);
		Emu.frames(12);
		play.keyReleased(-5);
		assertEquals(2, Assets.levels[1]);
		assertEquals(0, Assets.progress[1]);
		assertEquals(50, GameProgress.experience);
		assertEquals(200, Assets.requiredExp[1]);
		assertEquals(Assets.baseStats[1] + 2 * Assets.levelGains[1], Assets.statValues[1]);
		assertEquals(250, GameProgress.rage);
	}

	@Test
	public void levelCapFiveOpensItsOfferInsteadOfSpending() {
		// Level 5 without extended or fullVersion is the cap: fire opens the offer and leaves the
		// 500 experience unspent.
		GameProgress.experience = 500;
		Assets.levels[0] = 5;
		Assets.extended[0] = false;
		Assets.fullVersion = false;
		feature(2);
		Emu.key(play, -5);
		assertTrue(play.dialog.isVisible());
		assertEquals(500, GameProgress.experience);
		// Put back so later tests start at level 1.
		Assets.levels[0] = 1;
	}

	@Test
	public void itemsAreRefusedOnTheShipAndMaterialsRaiseStats() {
		// On the ship, using one of the itemCounts[0] items (the ones key 1 heals with on a stage)
		// is refused with a dialog, and the count stays 3.
		Assets.itemCounts[0] = 3;
		feature(4);
		assertEquals(19, GameCanvas2.screen);
		Emu.key(play, -5);
		assertEquals(3, Assets.itemCounts[0]);
		assertTrue(play.dialog.isVisible());
		Emu.key(play, -5);
		// Seven of material 1 on row 5: one use costs six, leaving 1, and adds 3 to statBonus[1].
		Assets.materials[1] = 7;
		int bonus = Assets.statBonus[1];
		play.menu.select((byte) 5);
		Emu.key(play, -5);
		assertEquals(1, Assets.materials[1]);
		assertEquals(bonus + 3, Assets.statBonus[1]);
		Emu.key(play, -5);
		Assets.materials[3] = 6;
		// With statValues[3] at 99, the row-7 use leaves all six of material 3 unspent; the value
		// is set back to 2 afterwards.
		Assets.statValues[3] = 99;
		play.menu.select((byte) 7);
		Emu.key(play, -5);
		assertEquals(6, Assets.materials[3]);
		Assets.statValues[3] = 2;
	}

	@Test
	public void synthesisSpendsItsCostAndRefusesShortOrOwned() {
		// Four stones and a cost of three leave one, and itemCounts[0] rises from 0 to
		// synthCosts[1]; the next try, with one stone, is refused.
		Assets.materials[4] = 4;
		Assets.itemCounts[0] = 0;
		talkTo(180, 22);
		Emu.key(play, -5);
		assertEquals(1, Assets.materials[4]);
		assertEquals(Assets.synthCosts[1], Assets.itemCounts[0]);
		Emu.key(play, -5);
		Emu.key(play, -5);
		assertEquals("short of stones: refused", 1, Assets.materials[4]);
		Emu.key(play, -5);
		// Rows 4 and 5 are gems: the owned one keeps all 20 of material 0, and the unowned one
		// spends all 12 of material 1 and becomes owned.
		Assets.ownedGems[0] = 1;
		Assets.materials[0] = 20;
		play.menu.select((byte) 4);
		Emu.key(play, -5);
		assertEquals("owned gem: refused", 20, Assets.materials[0]);
		Emu.key(play, -5);
		Assets.ownedGems[1] = 0;
		Assets.materials[1] = 12;
		play.menu.select((byte) 5);
		Emu.key(play, -5);
		assertEquals(0, Assets.materials[1]);
		assertEquals(1, Assets.ownedGems[1]);
	}

	@Test
	public void gemPageEquipsOnlyOwnedGems() {
		Assets.ownedGems[0] = 1;
		Assets.ownedGems[2] = 0;
		talkTo(142, 20);
		play.menu.select((byte) 2);
		Emu.key(play, -5);
		assertEquals(0, Assets.equippedGem);
		// Gem 0 adds its 100 to statValues[0] on top of base, level gains and bonus.
		assertEquals(Assets.baseStats[0] + Assets.levels[0] * Assets.levelGains[0] + 100 + Assets.statBonus[0], Assets.statValues[0]);
		// Two rows down is gem 2, not owned, so the choice stays 0 and a dialog opens.
		Emu.key(play, -2, -2, -5);
		assertEquals(0, Assets.equippedGem);
		assertTrue(play.dialog.isVisible());
	}

	@Test
	public void forgeSpendsThreeStonesALevel() {
		// Three stones raise weaponLevel from 1 to 2 and leave none.
		Assets.materials[4] = 3;
		Assets.weaponLevel = 1;
		talkTo(218, 21);
		Emu.key(play, -5);
		assertEquals(2, Assets.weaponLevel);
		assertEquals(0, Assets.materials[4]);
		assertTrue(play.dialog.isVisible());
	}

	@Test
	public void systemMenuRowsBackToGameSoundAndHelp() throws Exception {
		Emu.key(play, -6);
		assertEquals(10, GameCanvas2.screen);
		// Row 6 flips Game.soundOn, row 7 shows help, and row 4 closes the menu back to play;
		// soundOn is restored at the end.
		play.menu.select((byte) 6);
		boolean sound = Game.soundOn;
		Emu.key(play, -5);
		assertEquals(!sound, Game.soundOn);
		play.menu.select((byte) 7);
		Emu.key(play, -5);
		assertTrue(play.dialog.isVisible());
		assertEquals("\u6e38\u620f\u5e2e\u52a9", Emu.lines(play.dialog)[0]);
		assertEquals("", Emu.lines(play.dialog)[1]);
		Emu.key(play, -7);
		play.menu.select((byte) 4);
		Emu.key(play, -5);
		assertFalse(play.menu.isVisible());
		Game.soundOn = sound;
	}

	@Test
	public void guideRowsShowTheirOwnTopic() throws Exception {
		// Each guide row's text starts with its planeEntries line and holds its own topic word.
		String[] topic = {"\u65b9\u5411\u952e", "\u51fb\u8d25", "\u6012\u6c14\u8fc7\u534a", "\u9e21\u7fc5\u8180", "\u5347\u7ea7"};
		talkTo(104, 18);
		for (int row = 2; row <= 6; row++) {
			// The dialog from the previous row is closed with fire before the next row is chosen.
			if (play.dialog.isVisible()) Emu.key(play, -5);
			play.menu.select((byte) row);
			Emu.key(play, -5);
			String text = String.join("\n", Emu.lines(play.dialog));
			assertTrue(text, text.startsWith(Assets.planeEntries[row - 2]) && text.contains(topic[row - 2]));
		}
	}
}
