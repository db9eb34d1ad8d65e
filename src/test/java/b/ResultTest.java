/*
 * Runs one game from a new start through the scene results, each test in JUnit's name-ascending
 * order beginning where the previous one left it. Battles are ended at once by # codes typed
 * through end(), 56* for a win and 55* for a loss. DemoScreen.sceneIndex tracks which scene comes
 * next. The last test deletes the save and ends the application.
 */
package b;

import static b.StartTest.code;
import static b.StartTest.panel;
import static b.StartTest.press;
import static b.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The # codes, then a run through the scenes: won, lost and played again, won on to the demo's end.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {
	@BeforeClass
	public static void start() throws Exception {
		StartTest.newGame();
	}

	// one side's units fall (a code), then the result's text and its script's text
	static void end(String keys, String result) throws Exception {
		code(keys);
		text(result);
		press(-7); // the result waits for another key
		// The right soft key is not the one the result takes, so the state stays 25 until select.
		assertEquals(25, Battle.state);
		press(-5);
		// The result's script then shows its own text, which select closes.
		text("The battle is");
		press(-5);
	}

	static void panelText(String start) throws Exception {
		assertTrue(((String) ((Widget) GMIDlet.screen.activePanel.widgets.elementAt(0)).content).startsWith(start));
	}

	@Test
	public void a_codesRefillEnergyAndHealthAnUnknownOneDoesNothing() throws Exception {
		Unit unit = Battle.current.selectedUnit;
		// Both are drained first so the refill codes show a change: #59* fills power, #58* health.
		unit.power = 0;
		unit.health = 1;
		code("59*");
		assertEquals(unit.maxPower, unit.power);
		code("58*");
		assertEquals(unit.maxHealth, unit.health);
		// An unknown code leaves the battle in the command menu.
		code("12*");
		assertEquals(5, Battle.state);
	}

	@Test
	public void b_codesSwitchTheLanguageAndShowTheTextViewer() throws Exception {
		code("64*");
		// #64* switches the language each time, so the first word of text group 3 goes to German
		// and back.
		assertEquals("Zaubern", LoadScreen.getText(3, 0));
		code("64*");
		assertEquals("Cast", LoadScreen.getText(3, 0));
		code("63*");
		text("Text viewer");
		press(-5);
		text("Second line.");
		code("63*");
		press(-5);
		waitFor(Battle.class, "state", 5);
	}

	@Test
	public void c_aWinShowsItsTextRunsItsScriptSavesAndGoesOn() throws Exception {
		end("56*", "Victory!");
		StartTest.loaded();
		assertEquals(1, DemoScreen.sceneIndex);
		RecordStore rs = RecordStore.openRecordStore("b_op", false);
		// The save record holds more than 40 bytes plus the length of state3, so the won run's
		// data is in it.
		assertTrue(rs.getRecord(1).length > 40 + LoadScreen.state3.length);
		rs.closeRecordStore();
	}

	@Test
	public void d_theTutorialTakesOnlyTheCommandOfItsStep() throws Exception {
		press(-5);
		text("Tutorial:");
		press(-5);
		waitFor(Battle.class, "isRunning", Boolean.TRUE);
		press(-2);
		press(-5); // move: not this step's command
		assertEquals(5, Battle.state);
		// A second step down reaches the entry this tutorial step takes; once it is done the
		// tutorial shows its next text and isRunning is false.
		press(-2);
		press(-5);
		text("Now the enemy");
		assertFalse(Battle.isRunning);
		press(-5);
	}

	@Test
	public void e_aLossShowsItsTextThenAsksToPlayOn() throws Exception {
		waitFor(Battle.class, "state", 5);
		end("55*", "Defeat!");
		// Panel 0x1A asks to play on; select reloads the same scene, so sceneIndex stays 1.
		panel(0x1A);
		key(-5);
		StartTest.loaded();
		assertEquals(1, DemoScreen.sceneIndex);
	}

	@Test
	public void f_winningThisSceneShowsTheNewCards() throws Exception {
		press(-5);
		text("Tutorial:");
		press(-5);
		waitFor(Battle.class, "state", 5);
		end("56*", "Victory!");
		waitFor(Battle.class, "state", 32);
		assertEquals("Storm", Battle.current.textItems[0].substring(1));
		press(-5);
		StartTest.loaded();
		assertEquals(2, DemoScreen.sceneIndex);
	}

	@Test
	public void g_theDemoEndsBeforeTheFourthScene() throws Exception {
		press(-5);
		waitFor(Battle.class, "state", 5);
		end("56*", "Victory!");
		waitFor(Battle.class, "state", 32);
		press(-5);
		waitFor(new pack.Emulator.Condition() {
			public boolean holds() {
				return DemoScreen.currentBattle == null;
			}
		});
		panelText("The demo ends here.");
		assertEquals(3, DemoScreen.sceneIndex);
	}

	@Test
	public void h_codesUnlockTheScenesThenDeleteTheSaveAndQuit() throws Exception {
		key(-7);
		panel(4);
		code("61*");
		key(-5);
		panel(0x15);
		key(-1);
		key(-5); // replay, the last entry
		panel(0x16);
		// #61* unlocked the scenes, so the replay list has four entries.
		assertEquals(4, GMIDlet.screen.activePanel.widgets.size());
		// #57* deletes the save and quits, which ends the run state.
		code("57*");
		waitFor(GMIDlet.screen, "runState", -1);
	}
}
