package b;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

public class StartTest {
	@Test
	public void choosingGameTwoStartsItsCanvas() throws Exception {
		Emulator.start();
		waitFor(Class.forName("unnamed.BonusSelectionCanvas"), "state", 2);
		key(-5);
		waitFor(Class.forName("unnamed.BonusSelectionCanvas"), "state", 3);
		key(-4);
		key(-5);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof LoadScreen;
			}
		});
		assertTrue(GMIDlet.screen == Emulator.current());
	}
}
