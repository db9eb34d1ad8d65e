package b;

import static b.StartTest.code;
import static b.StartTest.panel;
import static b.StartTest.press;
import static b.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.waitFor;

import org.junit.Test;

// The full game (the demo turned off here, among the tests alone): the scenes won one by one, then
// the last scene's win, its enemies beaten, its rounds and the story's end.
public class StoryTest {
	// the scene's enemy cards, then (scene 1) the tutorial's first text, then the command menu
	static void begin() throws Exception {
		StartTest.loaded();
		press(-5);
		if (DemoScreen.sceneIndex == 1) {
			text("Tutorial:");
			press(-5);
		}
		waitFor(Battle.class, "state", 5);
	}

	@Test
	public void theLastScenesWinLeadsToTheStorysEnd() throws Exception {
		StartTest.newGame();
		DemoScreen.isDemo = false;
		ResultTest.end("56*", "Victory!");
		for (int scene = 1; scene < 4; scene++) {
			begin();
			ResultTest.end("56*", "Victory!");
			waitFor(Battle.class, "state", 32);
			press(-5);
		}
		waitFor(Battle.class, "state", 5); // the last scene goes on
		assertEquals(3, DemoScreen.sceneIndex);
		// its enemies beaten: each unit casts its first card, then stands by; the golem strikes
		for (int i = 0; i < 400 && Battle.secondTeam.unitCount > 0; i++) {
			if (Battle.state == 5) {
				press(-5);
				if (Battle.state == 5) {
					press(-2);
					press(-2);
					press(-5);
				}
			} else if (Battle.state == 6 || Battle.state == 10)
				press(-5);
			else
				Thread.sleep(50);
		}
		while (Battle.current.score < 10) {
			code("65*");
			waitFor(Battle.class, "state", 19);
			press(-5);
		}
		text("Defeat!"); // the keeper came in round 10 and cast Farewell
		assertEquals(7, Battle.current.pendingState.type);
		press(-5); // the scene's result script ran after its win
		panel(4);
		assertTrue(LoadScreen.completed);
	}
}
