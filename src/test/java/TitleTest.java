/*
 * Drives the title canvas and the way back to it, in name order. Tests a to d leave the title or
 * play canvas in the state the next one expects, and z ends the MIDlet for good, so it must run
 * last. titleMenu.kind is 3 for the menu list and 2 for the help page.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title screen's menu rows, the system menu's way back to it, pause and resume, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@Test
	public void a_helpOpensAndBackReturnsToTheMenu() throws Exception {
		Emu.boot();
		// Down from the start row selects row 3, help.
		Emu.key(Game.instance, -2);
		assertEquals(3, Game.titleMenu.getSelection());
		Emu.key(Game.instance, -5);
		assertEquals(2, Game.titleMenu.kind);
		assertEquals("\u6e38\u620f\u5e2e\u52a9", Emu.lines(Game.titleMenu)[0]);
		assertEquals("", Emu.lines(Game.titleMenu)[1]);
		Emu.key(Game.instance, -5);
		assertEquals("fire does not close the help page", 2, Game.titleMenu.kind);
		Emu.key(Game.instance, -7);
		assertEquals(3, Game.titleMenu.kind);
		assertEquals(3, Game.titleMenu.getSelection());
		Game.instance.paint(Emu.screen());
	}

	@Test
	public void b_soundRowTurnsTheTitleMusicOffAndOn() throws Exception {
		Emu.boot();
		Game.titleMenu.select((byte) 3);
		// Down to the sound row, then key 5, turns the music off and sets titleState 3; fire turns
		// it back on with titleState 2 and Game.bgm loaded.
		Emu.key(Game.instance, -2, 53);
		assertFalse(Game.soundOn);
		assertEquals(3, Game.instance.titleState);
		Emu.key(Game.instance, -5);
		assertTrue(Game.soundOn);
		assertEquals(2, Game.instance.titleState);
		assertNotNull(Game.bgm);
	}

	@Test
	public void c_startReachesTheAirshipAndTheSystemMenuReturnsToTheTitle() throws Exception {
		Emu.boot();
		Game.titleMenu.select((byte) 2);
		GameCanvas2 play = Emu.start();
		assertSame(play, Emu.current());
		assertEquals(0, GameCanvas2.subStage);
		Emu.frames(2);
		Emu.key(play, -6);
		assertEquals(10, GameCanvas2.screen);
		// Three downs reach row 5, the return to the title, which clears Game.gameCanvas.
		Emu.key(play, -2, -2, -2);
		Emu.key(play, -5);
		Emu.waitFor(Game.instance);
		assertSame(Game.instance, Emu.current());
		assertNull(Game.gameCanvas);
		assertTrue(Game.titleMenu.isVisible());
	}

	@Test
	public void d_pauseAndResumeOnTheAirshipShowTheSystemMenu() throws Exception {
		GameCanvas2 play = Emu.start();
		Emu.frames(2);
		DragonCraft midlet = (DragonCraft) org.microemu.MIDletBridge.getCurrentMIDlet();
		// pauseApp sets GameCanvas2.paused; startApp then shows the system menu, screen 10, and
		// the right soft key resumes.
		midlet.pauseApp();
		assertTrue(GameCanvas2.paused);
		midlet.startApp();
		assertEquals(10, GameCanvas2.screen);
		Emu.key(play, -7);
		Emu.frames(1);
		assertFalse(GameCanvas2.paused);
	}

	@Test
	public void z_exitRowEndsTheMidlet() throws Exception {
		GameCanvas2 play = Emu.start();
		Emu.key(play, -6);
		// Up from where the system menu opens selects the exit row, and fire clears
		// DragonCraft.display.
		Emu.key(play, -1);
		Emu.key(play, -5);
		assertNull(DragonCraft.display);
	}
}
