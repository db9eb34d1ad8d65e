package b;

import static b.StartTest.panel;
import static b.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause menu of a battle (left soft key), then the saved run after quitting.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static int health;

	@BeforeClass
	public static void start() throws Exception {
		StartTest.newGame();
	}

	// the first unit casts its first card on the first target; returns the opponent's health left
	static int cast() throws Exception {
		press(-5);
		press(-5);
		waitFor(Battle.class, "state", 10);
		press(-5);
		waitFor(Battle.class, "state", 5);
		return Battle.secondTeam.pileAt(0).health + Battle.secondTeam.pileAt(1).health;
	}

	static void pause() throws Exception {
		key(-6);
		panel(9);
	}

	@Test
	public void a_pauseThenResume() throws Exception {
		cast();
		pause();
		assertEquals(5, GMIDlet.screen.activePanel.widgets.size());
		key(-5);
		waitFor(GMIDlet.screen, "screenState", 1);
		assertEquals(5, Battle.state);
	}

	@Test
	public void b_optionsAndHelpGoBackToThePause() throws Exception {
		pause();
		key(-2);
		key(-2);
		key(-5);
		panel(7);
		key(-7);
		panel(9);
		key(-2);
		key(-5);
		panel(0x19);
		key(-7);
		panel(9);
	}

	@Test
	public void c_retryAsksThenStartsTheBattleAgain() throws Exception {
		key(-1);
		key(-1);
		key(-5);
		panel(0x1B);
		key(-5);
		waitFor(Battle.class, "state", 5);
		assertEquals(24, Battle.secondTeam.pileAt(0).health + Battle.secondTeam.pileAt(1).health);
	}

	@Test
	public void d_quitAsksThenLeavesToTheMainMenu() throws Exception {
		health = cast();
		pause();
		for (int i = 0; i < 4; i++)
			key(-2);
		key(-5);
		panel(6);
		key(-7); // no: back to the pause menu
		panel(9);
		key(-5);
		panel(6);
		key(-5);
		panel(4);
	}

	@Test
	public void e_afterAStartContinueRestoresTheRun() throws Exception {
		LoadScreen.state3 = LoadScreen.state4 = null;
		// settings saved with no run read back whole
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GMIDlet.screen.writeState(new DataOutputStream(out));
		GMIDlet.screen.readState(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		GMIDlet.screen.loadSettings(); // as the game's start reads the store
		key(-5);
		panel(0x15);
		assertEquals(4, GMIDlet.screen.activePanel.widgets.size());
		key(-5);
		StartTest.loaded();
		assertEquals(health, Battle.secondTeam.pileAt(0).health + Battle.secondTeam.pileAt(1).health);
		assertTrue(health < 24);
	}
}
