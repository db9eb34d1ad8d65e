package b;

import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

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
		chance(99);
	}

	// the battle's chances fixed: randomBelow(n) gives value % n, so with 99 the opponent takes no
	// chance move and picks its second card
	static void chance(final int value) {
		Battle.random = new java.util.Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	// the active panel's id, once the screen shows that panel
	static void panel(final int id) throws Exception {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GMIDlet.screen.activePanel != null && GMIDlet.screen.activePanel.animIndex == id;
			}
		});
	}

	// a key held until a whole battle frame has begun and ended with it down, as the battle reads
	// keys only while they are down (a fixed time missed frames on a busy machine), or until the
	// battle has ended
	static void press(int code) throws Exception {
		final int[] end = new int[1];
		hold(code, new Emulator.Condition() {
			public boolean holds() {
				if (end[0] == 0)
					end[0] = Battle.frameCount + 2;
				return Battle.frameCount >= end[0] || GMIDlet.screen.screenState != 1;
			}
		});
	}

	// a key held until the cursor takes one step or the next target is picked
	static void tap(int code) throws Exception {
		final int x = Battle.cursor.posX, y = Battle.cursor.posY;
		final Unit target = Battle.current.pickedTarget;
		hold(code, new Emulator.Condition() {
			public boolean holds() {
				return Battle.cursor.posX != x || Battle.cursor.posY != y || Battle.current.pickedTarget != target;
			}
		});
	}

	static void hold(int code, Emulator.Condition done) throws Exception {
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(unnamed.MainMIDlet.instance).getDisplayAccess();
		d.keyPressed(code);
		waitFor(done);
		d.keyReleased(code);
	}

	// steps the battle's cursor onto a map cell: up and down change the column, left and right the row
	static void cursorTo(int col, int row) throws Exception {
		for (int i = 0; i < 30 && (Battle.cursor.cellX != col || Battle.cursor.cellY != row); i++)
			tap(Battle.cursor.cellX != col ? (Battle.cursor.cellX > col ? -1 : -2) : (Battle.cursor.cellY > row ? -3 : -4));
		assertTrue(Battle.cursor.cellX == col && Battle.cursor.cellY == row);
	}

	// a # key code
	static void code(String keys) throws Exception {
		key(35);
		for (int i = 0; i < keys.length(); i++)
			key(keys.charAt(i));
	}

	// waits for the battle's text box to show a text that starts so
	static void text(final String start) throws Exception {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				String[] t = Battle.current == null ? null : Battle.current.textLines;
				return t != null && t[0].startsWith(start);
			}
		});
	}

	// from the start, with the sound off, a new game up to the first unit's command menu
	static void newGame() throws Exception {
		launch();
		waitFor(GMIDlet.screen, "screenState", -1);
		key(-5);
		panel(12);
		key(-7);
		panel(4);
		key(-5);
		panel(0x15);
		key(-5);
		loaded();
		press(-5);
		waitFor(Battle.class, "state", 5);
	}

	// a scene's battle has loaded and shows the opponent's cards
	static void loaded() throws Exception {
		waitFor(Battle.class, "state", 33);
		waitFor(GMIDlet.screen, "screenState", 1);
		waitFor(Battle.current, "active", Boolean.FALSE);
	}
}
