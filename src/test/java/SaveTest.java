/*
 * Checks that RecordStorage writes and reads the game's static progress. The first test fills
 * every saved field with distinct values, saves both records, zeroes the fields and loads them
 * back. The second goes through the system menu's return to the title and a new start. The third
 * deletes the stores around each load, because RecordStore.deleteRecordStore throws while a store
 * is still open. The stores are named dcRms_sms and dcRms_sms_sms_1 and live in emulator memory.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * The two records hold the whole save: what is written is what is read back, and starting the
 * game from the title loads it and derives what it does not hold.
 */
public class SaveTest {

	@Test
	public void bothRecordsReadBackWhatWasWritten() throws Exception {
		Emu.boot();
		GameProgress.maxProgress = 7;
		GameProgress.experience = 321;
		GameProgress.unlockedStage = 4;
		// Values differ by position, so a swapped or shifted field shows up as a mismatch.
		int[] levels = {2, 3, 1, 4}, progress = {10, 20, 30, 40}, bonus = {3, 6, 9}, materials = {1, 2, 3, 4, 5}, items = {7, 8};
		byte[] gems = {1, 0, 1, 0, 0, 1}, extendSteps = {1, 0, 0, 1}, unlimitSteps = {0, 1, 0, 0}, offerSteps = {1, 0, 1, 0, 1};
		boolean[] extended = {true, false, true, false}, unlimited = {false, true, false, false};
		// The lengths match the Assets arrays, as assertArrayEquals below needs, so every element
		// is set.
		System.arraycopy(levels, 0, Assets.levels, 0, 4);
		System.arraycopy(progress, 0, Assets.progress, 0, 4);
		System.arraycopy(bonus, 0, Assets.statBonus, 0, 3);
		System.arraycopy(materials, 0, Assets.materials, 0, 5);
		System.arraycopy(items, 0, Assets.itemCounts, 0, 2);
		System.arraycopy(gems, 0, Assets.ownedGems, 0, 6);
		System.arraycopy(extendSteps, 0, Assets.extendSteps, 0, 4);
		System.arraycopy(unlimitSteps, 0, Assets.unlimitSteps, 0, 4);
		System.arraycopy(offerSteps, 0, Assets.offerSteps, 0, 5);
		System.arraycopy(extended, 0, Assets.extended, 0, 4);
		System.arraycopy(unlimited, 0, Assets.unlimited, 0, 4);
		// Only index 3 of statValues is checked to come back from the record; the second test
		// shows index 1 is derived on start.
		Assets.statValues[3] = 12;
		Assets.equippedGem = 2;
		Assets.weaponLevel = 3;
		Assets.fullVersion = Assets.doubleExp = Assets.allStagesOpen = true;
		Assets.unlockStep = 1;
		Assets.reviveStep = 1;
		RecordStorage records = new RecordStorage();
		// loadGame alone must restore what both of these wrote.
		records.saveProgress();
		records.saveSettings();

		// Everything is zeroed so only the load can bring the values back.
		GameProgress.maxProgress = GameProgress.experience = GameProgress.unlockedStage = 0;
		Arrays.fill(Assets.levels, 0);
		Arrays.fill(Assets.progress, 0);
		Arrays.fill(Assets.statBonus, 0);
		Arrays.fill(Assets.materials, 0);
		Arrays.fill(Assets.itemCounts, 0);
		Arrays.fill(Assets.ownedGems, (byte) 0);
		Arrays.fill(Assets.extendSteps, (byte) 0);
		Arrays.fill(Assets.unlimitSteps, (byte) 0);
		Arrays.fill(Assets.offerSteps, (byte) 0);
		Arrays.fill(Assets.extended, false);
		Arrays.fill(Assets.unlimited, false);
		Assets.statValues[3] = 0;
		Assets.equippedGem = Assets.weaponLevel = Assets.unlockStep = Assets.reviveStep = 0;
		Assets.fullVersion = Assets.doubleExp = Assets.allStagesOpen = false;
		// A fresh RecordStorage, so nothing held by the saving instance can pass the check.
		new RecordStorage().loadGame();

		assertEquals(7, GameProgress.maxProgress);
		assertEquals(321, GameProgress.experience);
		assertEquals(4, GameProgress.unlockedStage);
		assertArrayEquals(levels, Assets.levels);
		assertArrayEquals(progress, Assets.progress);
		assertArrayEquals(bonus, Assets.statBonus);
		assertArrayEquals(materials, Assets.materials);
		assertArrayEquals(items, Assets.itemCounts);
		assertArrayEquals(gems, Assets.ownedGems);
		assertArrayEquals(extendSteps, Assets.extendSteps);
		assertArrayEquals(unlimitSteps, Assets.unlimitSteps);
		assertArrayEquals(offerSteps, Assets.offerSteps);
		assertTrue(Arrays.equals(extended, Assets.extended) && Arrays.equals(unlimited, Assets.unlimited));
		assertEquals(12, Assets.statValues[3]);
		assertEquals(2, Assets.equippedGem);
		assertEquals(3, Assets.weaponLevel);
		assertTrue(Assets.fullVersion && Assets.doubleExp && Assets.allStagesOpen);
		assertEquals(1, Assets.unlockStep);
		assertEquals(1, Assets.reviveStep);
	}

	@Test
	public void returnToTitleSavesAndStartLoadsAndDerivesTheStats() throws Exception {
		GameCanvas2 play = Emu.start();
		GameProgress.experience = 999;
		Assets.levels[1] = 3;
		// Gem 0 is saved; 6 is set only after the save, so reading 0 back proves the load.
		Assets.equippedGem = 0;
		// Row 5 of the system menu returns to the title, saving on the way.
		Emu.key(play, -6);
		play.menu.select((byte) 5);
		Emu.key(play, -5);
		Emu.waitFor(Game.instance);
		// Spoiled after the save: the start must restore these from the record and rebuild
		// statValues, requiredExp and hp.
		GameProgress.experience = 0;
		Assets.levels[1] = 1;
		Assets.equippedGem = 6;
		Assets.statValues[1] = 0;
		Assets.requiredExp[1] = 0;
		GameProgress.hp = 0;
		Game.titleMenu.select((byte) 2);
		Emu.start();
		assertEquals(999, GameProgress.experience);
		assertEquals(3, Assets.levels[1]);
		assertEquals(Assets.baseStats[1] + 3 * Assets.levelGains[1], Assets.statValues[1]);
		// 300 for level 3, 100 per level, as the upgrade test's 200 at level 2 also gives.
		assertEquals(300, Assets.requiredExp[1]);
		assertEquals(0, Assets.equippedGem);
		// hp starts full at statValues[0], which adds base, level gains, bonus and gem 0's 100.
		assertEquals(Assets.statValues[0], GameProgress.hp);
		assertEquals(Assets.baseStats[0] + Assets.levels[0] * Assets.levelGains[0] + 100 + Assets.statBonus[0], Assets.statValues[0]);
	}

	/** A load that finds a store empty closes it all the same, so the store can be deleted. */
	@Test
	public void loadingFromEmptyStoresClosesThem() throws Exception {
		Emu.boot();
		// Both stores are deleted first, ignoring the error when one is absent, so each load below
		// meets an empty store.
		for (String name : new String[] {"dcRms_sms", "dcRms_sms_sms_1"}) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreException e) {}
		}
		RecordStorage records = new RecordStorage();
		records.loadProgress();
		// This delete would throw if loadProgress had left the store open.
		RecordStore.deleteRecordStore("dcRms_sms");
		records.loadGame();
		RecordStore.deleteRecordStore("dcRms_sms");
		// After saveProgress writes, loadGame reads the record and must still close
		// dcRms_sms_sms_1.
		records.saveProgress();
		records.loadGame();
		RecordStore.deleteRecordStore("dcRms_sms_sms_1");
	}
}
