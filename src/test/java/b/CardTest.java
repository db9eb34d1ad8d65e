package b;

import static b.StartTest.code;
import static b.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pack.Emulator;

// The first scene's cards: the hands dealt, the counter card, the card of kind 7, an ace's round.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest {
	static Unit mage, knight, goblin;

	@BeforeClass
	public static void start() throws Exception {
		StartTest.newGame();
		mage = Battle.firstTeam.pileAt(0);
		knight = Battle.firstTeam.pileAt(1);
		goblin = Battle.secondTeam.pileAt(0);
	}

	@Test
	public void a_theOpponentsBlockedKindStaysOutOfItsHand() throws Exception {
		assertEquals(2, Battle.secondTeam.leftCount); // Fire bolt and Frost, not Storm
		assertEquals(1, Battle.firstTeam.rightCount); // the counter card
		assertFalse(mage.reversed); // the sprite header's flags long is 0
	}

	@Test
	public void b_theCounterCardAnswersTheOpponentsFrost() throws Exception {
		StartTest.chance(98); // the opponent casts its first card, Frost
		press(-2);
		press(-2);
		press(-5); // the mage stands by
		waitFor(Battle.class, "state", 16);
		press(-5); // Ward
		BattleTest.turnOf(knight);
		assertEquals(mage.maxHealth, mage.health);
		assertTrue(goblin.health < goblin.maxHealth);
		assertEquals(mage.maxPower - Battle.getUnit((byte) 4).baseAttack, mage.power);
	}

	@Test
	public void c_aCardOfKind7LetsStarsFall() throws Exception {
		press(-5);
		waitFor(Battle.class, "state", 6);
		press(-2);
		press(-2);
		press(-5); // Star fall
		waitFor(Battle.class, "state", 10);
		press(-5);
		waitFor(Battle.class, "state", 14);
		// the acting unit updates once a frame (its sprite steps once)
		final int frame = Battle.frameCount, timer = knight.stateTimer;
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Battle.frameCount >= frame + 4;
			}
		});
		assertTrue(knight.stateTimer - timer <= Battle.frameCount - frame + 1);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Battle.starPositions != null && Battle.cooldownB > 0;
			}
		});
		BattleTest.turnOf(knight);
		assertEquals(knight.maxPower - Battle.getUnit((byte) 7).baseAttack, knight.power);
	}

	@Test
	public void d_anAceLetsAMovedUnitActEachRound() throws Exception {
		code("65*");
		waitFor(Battle.class, "state", 19);
		Battle.firstTeam.hasAce = true; // as a rank 6 reserve card sets it
		press(-5);
		BattleTest.turnOf(mage);
		assertTrue(Battle.firstTeam.checkMode);
	}
}
