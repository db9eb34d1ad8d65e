package game;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;
import unnamed.BonusSelectionCanvas;

public class StartTest {
	@Test
	public void game1StartsFromTheLauncherAndItsCanvasBecomesCurrent() throws Exception {
		Emulator.start();
		waitFor(BonusSelectionCanvas.class, "state", 2);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 3);
		key(-5);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof LevelSelectScreen;
			}
		});
		assertTrue(GMIDlet.canvas == Emulator.current());
	}
}
