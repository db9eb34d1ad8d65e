/*
 * Starts the emulator, passes the language menu with -5, then asks the wrapper to run a class that
 * does not exist. It checks that the canvas keeps error code 1 and a ClassNotFoundException and
 * stays the current screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.get;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.Test;

import pack.Emulator;
import wrapper.WrapperMIDlet;

public class LaunchTest {
	@Test
	public void aClassThatCannotStartShowsTheErrorScreen() throws Exception {
		Emulator.start();
		waitFor(BonusSelectionCanvas.class, "state", 2);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 3);
		// The wrapper fails on the unknown name, and the asserts read the private fields by
		// reflection.
		WrapperMIDlet.getInstance().executeMIDlet("no.such.Game");
		assertEquals(1, get(MainMIDlet.canvas, "errorCode"));
		assertTrue(get(MainMIDlet.canvas, "error") instanceof ClassNotFoundException);
		assertTrue(Emulator.current() == MainMIDlet.canvas);
	}
}
