/*
 * Starts game 1, passes the language and sound menus, opens statistics and confirms its link with
 * the left soft key twice. The game then ends, and the output must hold the scores URL with a
 * 32-digit hex id and a hex s value.
 */
package game;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

// The signed score link of the statistics ends the game.
public class GameEndTest {
	@Test
	public void statisticsRequestTheSignedScoreLinkAndTheGameEnds() throws Exception {
		GameTest.start();
		GameTest.menu(7);
		key(-5);
		GameTest.menu(10);
		key(-7);
		GameTest.menu(4);
		GameTest.choose(3);
		GameTest.menu(9);
		key(-6);
		GameTest.menu(-1);
		key(-6);
		waitFor(GameTest.c, "runState", -1);
		String out = Emulator.output();
		assertTrue(out, out.matches("(?s).*http://localhost/scores\\?GID=3&id=[0-9a-f]{32}&l=en&s=[0-9a-f]+.*"));
	}
}
