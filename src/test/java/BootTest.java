/*
 * Boots the emulator and checks the title canvas shows its menu and paints.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

	@Test
	public void titleScreenBecomesCurrentAfterTheFirstScreen() throws Exception {
		Emu.boot();
		assertSame(Game.instance, Emu.current());
		assertTrue(Game.titleMenu.isVisible());
		Game.instance.paint(Emu.screen());
	}
}
