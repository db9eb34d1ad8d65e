package game;

import static org.junit.Assert.assertEquals;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

// The demo (what the key demo in /a/lang sets): progress stops at level 5, where the demo end text
// and its link show; then exit asks, and the application ends.
public class GameDemoTest {
	@Test
	public void theDemoStopsAtLevel5ThenExitAsksAndTheApplicationEnds() throws Exception {
		Emulator.start();
		Emulator.set(MainCanvas.class, "demo", Boolean.TRUE);
		GameTest.start();
		MainCanvas c = GameTest.c;
		GameTest.menu(7);
		key(-5);
		GameTest.menu(10);
		key(-7);
		GameTest.menu(4);
		assertEquals(-1, SoundPlayer.playingSound);
		GameTest.code("040");
		waitFor(c, "state", 1);
		GameTest.code("51*");
		GameTest.menu(68);
		assertEquals(5, LevelSelectScreen.currentLevel);
		key(-6);
		GameTest.menu(-1);
		assertEquals("The demo ends", ((LayoutItem) c.currentMenu.items.elementAt(0)).content);
		assertEquals(58, c.currentMenu.parentItem.spacing);
		key(-7);
		GameTest.menu(4);
		GameTest.choose(12);
		GameTest.menu(67);
		assertEquals(57, c.currentMenu.selectedItem.spacing);
		key(-7);
		GameTest.menu(4);
		GameTest.choose(202);
		GameTest.menu(77);
		key(-7);
		GameTest.menu(4);
		GameTest.choose(202);
		GameTest.menu(77);
		key(-6);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.output().indexOf("notifyDestroyed") >= 0;
			}
		});
	}
}
