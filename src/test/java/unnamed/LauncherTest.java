/*
 * Walks the launcher in one emulator shared by all its tests. Name-ascending order makes each test
 * start on the screen the one before left, so a later test only runs correctly after the earlier
 * ones. The tests drive keys, poll the static state of BonusSelectionCanvas and check labels, menu
 * index, pages and the saved record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.get;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pack.Emulator;

// The launcher's menus, in the order a person meets them; the last test leaves the application.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
	static final Class C = BonusSelectionCanvas.class;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void a_startShowsBothSplashesThenTheLanguageMenu() throws Exception {
		// splashMode on the canvas must turn true while state is still 1, before the language menu
		// appears at state 2.
		waitFor(MainMIDlet.canvas, "splashMode", Boolean.TRUE);
		assertEquals(1, get(C, "state"));
		waitFor(C, "state", 2);
		assertEquals(2, BonusSelectionCanvas.languageTotal);
	}

	@Test
	public void b_choosingALanguageSavesItAndTheNextStartSkipsTheMenu() throws Exception {
		// Two -2 presses and one -1 leave the cursor on language 1, which the saved record then
		// shows with readInt.
		key(-2);
		key(-2);
		key(-1);
		key(-5);
		waitFor(C, "state", 3);
		assertEquals("Waehlen", BonusSelectionCanvas.labels[2]);
		RecordStore rs = RecordStore.openRecordStore("WizardsPhantomBonusSelection", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		assertEquals(1, in.readInt());
		assertTrue(in.readBoolean());
		rs.closeRecordStore();

		// Setting state back to 0 reruns the start path; the loop then polls for up to 7 s and
		// fails if state ever reads 2, so the saved language must skip the menu.
		Emulator.set(C, "state", 0);
		waitFor(C, "state", 1);
		for (long end = System.currentTimeMillis() + 7000; !Integer.valueOf(3).equals(get(C, "state"));)
			assertTrue(System.currentTimeMillis() < end && !Integer.valueOf(2).equals(get(C, "state")));
		assertEquals("Waehlen", BonusSelectionCanvas.labels[2]);
	}

	@Test
	public void c_leftAndRightCycleTheFourItems() throws Exception {
		// From index 0, each -4 press adds one and wraps, giving 1, 2, 3, 0; one -3 press from 0
		// wraps back to 3.
		int[] seen = new int[4];
		for (int i = 0; i < 4; i++) {
			key(-4);
			seen[i] = ((Integer) get(MainMIDlet.canvas, "menuIndex")).intValue();
		}
		assertEquals("[1, 2, 3, 0]", java.util.Arrays.toString(seen));
		key(-3);
		assertEquals(3, get(MainMIDlet.canvas, "menuIndex"));
	}

	@Test
	public void d_aboutShowsTheVersionAndBackReturns() throws Exception {
		// Select on index 3 opens state 5, whose pages must contain the version text.
		key(-5);
		waitFor(C, "state", 5);
		String[][] pages = (String[][]) get(MainMIDlet.canvas, "pages");
		assertTrue(java.util.Arrays.deepToString(pages).indexOf("1.0.0") > 0);
		key(-7);
		waitFor(C, "state", 3);
	}

	@Test
	public void e_exitAsksAndBackReturnsThenSelectLeaves() throws Exception {
		// -7, a soft key code as the FullCanvas stub notes, opens the exit question at state 101;
		// -7 there goes back to 3, and -5 moves on to 100.
		key(-7);
		waitFor(C, "state", 101);
		assertEquals("[[Willst du wirklich, beenden?]]", java.util.Arrays.deepToString((String[][]) get(MainMIDlet.canvas, "pages")));
		key(-7);
		waitFor(C, "state", 3);
		key(-7);
		waitFor(C, "state", 101);
		key(-5);
		waitFor(C, "state", 100);
	}
}
