package b;

import static b.StartTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game from the play menu, into the first scene's battle.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void start() throws Exception {
		StartTest.launch();
		waitFor(GMIDlet.screen, "screenState", -1);
		key(-5);
		panel(12);
		key(-7);
		panel(4);
	}

	@Test
	public void a_newGameShowsTheEnemyCardsThenTheCommandMenu() throws Exception {
		key(-5);
		panel(0x15);
		assertEquals(3, GMIDlet.screen.activePanel.widgets.size()); // no Continue without a saved run
		key(-5);
		waitFor(Battle.class, "state", 33);
		assertEquals(0, DemoScreen.sceneIndex);
		waitFor(GMIDlet.screen, "screenState", 1);
		waitFor(Battle.current, "active", Boolean.FALSE);
		StartTest.press(-5);
		waitFor(Battle.class, "state", 5);
		assertEquals(2, Battle.firstTeam.leftCount);
		assertTrue(Battle.current.selectedUnit.owner == Battle.firstTeam);
	}

	@Test
	public void b_castOpensTheCardList() throws Exception {
		StartTest.press(-5);
		waitFor(Battle.class, "state", 6);
	}
}
