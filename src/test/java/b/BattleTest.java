/*
 * Plays the first round of the first scene's battle through the emulator, one test per step.
 * JUnit's name-ascending order makes each test begin in the battle state the previous one left.
 * The unit fields are filled by the first test and read by later ones, so a test run alone finds
 * them null. Progress is tracked by waiting on Battle.state: 5 is a unit's command menu, 6 the
 * card list, 10 the target choice, 7 the walk and 18 the opponent's turn.
 */
package b;

import static b.StartTest.cursorTo;
import static b.StartTest.panel;
import static b.StartTest.press;
import static b.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pack.Emulator;

// A new game from the play menu: the first round of the first scene's battle, unit by unit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Set in a_ from the first team's pile slots 0 to 2 and the second team's slots 0 and 1, then
	 * compared by identity with the selected unit.
	 */
	static Unit mage, knight, golem, goblin, troll;

	@BeforeClass
	public static void start() throws Exception {
		StartTest.launch();
		waitFor(GMIDlet.screen, "screenState", -1);
		key(-5);
		panel(12);
		// The right soft key answers the sound question at panel 12, so the battle runs with the
		// sound off before panel 4, the main menu, shows.
		key(-7);
		panel(4);
	}

	// the selected unit's turn has come, with its command menu
	static void turnOf(final Unit unit) throws Exception {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				// Both parts are needed: state 5 is also the previous unit's menu, so only the
				// identity check tells the turns apart.
				return Battle.state == 5 && Battle.current.selectedUnit == unit;
			}
		});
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
		// press, not key, so the battle sees the key down for a whole frame and the opponent's
		// cards close.
		StartTest.press(-5);
		waitFor(Battle.class, "state", 5);
		assertEquals(3, Battle.firstTeam.leftCount);
		mage = Battle.firstTeam.pileAt(0);
		knight = Battle.firstTeam.pileAt(1);
		golem = Battle.firstTeam.pileAt(2);
		goblin = Battle.secondTeam.pileAt(0);
		troll = Battle.secondTeam.pileAt(1);
		assertTrue(Battle.current.selectedUnit == mage);
	}

	@Test
	public void b_castOpensTheCardList() throws Exception {
		StartTest.press(-5);
		waitFor(Battle.class, "state", 6);
	}

	@Test
	public void c_aCardHitsTheTargetThatZeroPicks() throws Exception {
		press(-5);
		waitFor(Battle.class, "state", 10);
		assertEquals(2, Battle.affected.size());
		Unit first = Battle.current.pickedTarget;
		// Key code 48, the 0 key, moves the pick; tap lets go as soon as pickedTarget changes, so
		// the pick moves exactly one target.
		StartTest.tap(48);
		Unit second = Battle.current.pickedTarget;
		assertTrue(second != first && Battle.cursor.sameCell(second));
		press(-5);
		turnOf(mage);
		assertTrue(second.health < second.maxHealth && first.health == first.maxHealth);
		// The card's cost comes off the mage's power, e.g. maxPower 10 and baseAttack 3 leave
		// power 7.
		assertEquals(mage.maxPower - Battle.getUnit((byte) 1).baseAttack, mage.power);
	}

	@Test
	public void d_theUnitWalksToAHighlightedCellOnly() throws Exception {
		press(-2);
		press(-5);
		waitFor(Battle.class, "state", 7);
		cursorTo(15, 23); // four cells away, out of reach
		press(-5);
		assertEquals(7, Battle.state);
		cursorTo(15, 17);
		assertTrue(Unit.isHighlighted(Battle.cursor));
		press(-5);
		waitFor(Battle.class, "state", 18); // the opponent's turn once the unit is there
		assertTrue(mage.cellX == 15 && mage.cellY == 17);
	}

	@Test
	public void e_theOpponentsUnitActsThenItIsTheNextUnitsTurn() throws Exception {
		press(-5); // keys wait during the opponent's turn
		assertEquals(18, Battle.state);
		turnOf(knight);
		assertFalse(goblin.needsRedraw()); // it cast, moved or stood by
		assertTrue(troll.needsRedraw());
	}

	@Test
	public void f_aUnitSteppingOnTheTriggerCellPlaysItsScript() throws Exception {
		press(-2);
		press(-5);
		waitFor(Battle.class, "state", 7);
		cursorTo(14, 21);
		press(-5);
		text("A hidden path!");
		press(-5);
		turnOf(golem);
	}

	@Test
	public void g_aUnitWithoutPowerStrikesANeighbour() throws Exception {
		// The sum of both opponents' health, so the check holds whichever neighbour the strike
		// hits.
		int before = troll.health + goblin.health;
		press(-5);
		waitFor(Battle.class, "state", 10);
		press(-5);
		turnOf(golem);
		assertEquals(before - 4, troll.health + goblin.health);
	}

	@Test
	public void h_standingByEndsTheTurnAndANewRoundBegins() throws Exception {
		press(-2);
		press(-2);
		press(-5);
		waitFor(Battle.class, "state", 19);
		// score counts the rounds ended: 1 after this first one.
		assertEquals(1, Battle.current.score);
		press(-5);
		turnOf(mage);
	}

	@Test
	public void i_statusHasAPageATeam() throws Exception {
		// At most four presses up, so a missing entry of kind 3 fails at the state wait instead of
		// looping.
		for (int i = 0; i < 4 && Battle.current.kind != 3; i++)
			press(-1);
		press(-5);
		waitFor(Battle.class, "state", 22);
		press(-2);
		assertEquals(Battle.current.instanceCount, Battle.current.contentHeight);
		press(-7);
		waitFor(Battle.class, "state", 5);
	}

	@Test
	public void j_aScriptOfFormatTwoLoopsThenEnds() throws Exception {
		Battle sprite = new Battle(Battle.cursor);
		// two loops of one one-tick step (ticks, dx, dy)
		sprite.scripts = new short[][] { { 2, 2, 0, 0, 0, 0, 1, 0, 0 } };
		sprite.setScript(0);
		for (int i = 0; i < 10; i++)
			sprite.step();
		// Two loops of a one-tick step end well within ten steps, and -1 marks that no script
		// runs.
		assertEquals(-1, sprite.currentScriptId);
	}
}
