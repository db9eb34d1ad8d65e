/*
 * Launches with the sound off, moves the main menu's focus down four entries to panel 10 and
 * confirms it; the game ends and the emulator's output holds the portal URL.
 */
package b;

import static b.StartTest.panel;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

public class PortalTest {
	@Test
	public void moreGamesRequestsThePortalUrlThenTheGameEnds() throws Exception {
		StartTest.launch();
		waitFor(GMIDlet.screen, "screenState", -1);
		key(-5);
		panel(12);
		key(-7);
		panel(4);
		for (int i = 0; i < 4; i++)
			key(-2);
		key(-5);
		panel(10);
		key(-5);
		waitFor(GMIDlet.screen, "runState", -1);
		assertTrue(Emulator.output().indexOf("http://localhost/battle-games") >= 0);
	}
}
