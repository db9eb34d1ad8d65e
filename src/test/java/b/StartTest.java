package b;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;

public class StartTest {
	// starts the pack, picks English and game 2 in the launcher (its menu class is package-private)
	static void launch() throws Exception {
		Emulator.start();
		Class LAUNCHER = Class.forName("unnamed.BonusSelectionCanvas");
		waitFor(LAUNCHER, "state", 2);
		key(-5);
		waitFor(LAUNCHER, "state", 3);
		key(-4);
		key(-5);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof LoadScreen;
			}
		});
	}

	// the active panel's id, once the screen shows that panel
	static void panel(final int id) throws Exception {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GMIDlet.screen.activePanel != null && GMIDlet.screen.activePanel.animIndex == id;
			}
		});
	}

	// a key held for two battle frames, as the battle reads keys only while they are down
	static void press(int code) throws Exception {
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(unnamed.MainMIDlet.instance).getDisplayAccess();
		d.keyPressed(code);
		Thread.sleep(200);
		d.keyReleased(code);
		Thread.sleep(100);
	}

	@Test
	public void choosingGameTwoStartsItsCanvas() throws Exception {
		launch();
		assertTrue(GMIDlet.screen == Emulator.current());
	}
}
