/*
 * Goes to the third menu item, confirms twice and checks that the portal address reached
 * System.out, which Emulator copies into output().
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

public class PortalTest {
	@Test
	public void moreGamesRequestsThePortalUrlAndLeaves() throws Exception {
		Emulator.start();
		waitFor(BonusSelectionCanvas.class, "state", 2);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 3);
		// Two -4 presses step the menu as LauncherTest traces, 0 to 1 to 2, before select reaches
		// state 4.
		key(-4);
		key(-4);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 4);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 100);
		assertTrue(Emulator.output().indexOf("http://localhost/games") >= 0);
	}
}
