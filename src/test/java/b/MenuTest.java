/*
 * Walks the menus from launch with one shared screen, each test relying on the panel the previous
 * one left, in JUnit's name-ascending order. Panels are told apart by animIndex, waited on through
 * StartTest.panel: 12 the sound question, 4 the main menu, 7 options, 0x19 help, 2 a text page and
 * 15 the exit question.
 */
package b;

import static b.StartTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game's menus from its start, in the order a person meets them; the last test leaves.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static DemoScreen s;

	@BeforeClass
	public static void start() throws Exception {
		StartTest.launch();
		s = GMIDlet.screen;
	}

	/**
	 * Joins the content of every widget on the active panel, each followed by '|', so a test can
	 * search the panel's whole text with indexOf.
	 */
	static String texts() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.activePanel.widgets.size(); i++)
			b.append(((Widget) s.activePanel.widgets.elementAt(i)).content).append('|');
		return b.toString();
	}

	@Test
	public void a_loadingThenSplashThenTheSoundQuestionOpensTheMainMenu() throws Exception {
		waitFor(s, "screenState", -1);
		assertEquals(100, LoadScreen.progress);
		assertTrue(s.splashDone);
		key(-5);
		panel(12);
		key(-5);
		panel(4);
		// Select answered yes, so a sound bit in the low two bits of flags is set.
		assertTrue((DemoScreen.flags & 3) != 0);
	}

	@Test
	public void b_mainMenuHasSixEntriesAndUpDownMoveTheFocus() throws Exception {
		assertEquals(6, s.activePanel.widgets.size());
		key(-2);
		key(-2);
		assertEquals(2, s.activePanel.focusIndex);
		key(-1);
		key(-3); // left on a plain entry changes nothing
		assertEquals(1, s.activePanel.focusIndex);
		// Left leaves the panel alone, so animIndex stays 4.
		assertEquals(4, s.activePanel.animIndex);
	}

	@Test
	public void c_optionsTurnTheSoundOffAndKeepItInTheStore() throws Exception {
		key(-5);
		panel(7);
		key(-5);
		assertEquals(0, DemoScreen.flags & 3);
		key(-7);
		panel(4);
		RecordStore rs = RecordStore.openRecordStore("b_op", false);
		// The option is kept in record 1 of the store; the low two bits of its first byte are 0
		// with the sound off.
		assertEquals(0, rs.getRecord(1)[0] & 3);
		rs.closeRecordStore();
	}

	@Test
	public void d_helpHasThreePagesAndAboutShowsTheVersion() throws Exception {
		key(-2);
		key(-5);
		panel(0x19);
		assertEquals(3, s.activePanel.widgets.size());
		key(-5);
		panel(2);
		assertTrue(texts().indexOf("Beat every enemy unit.") >= 0);
		key(-7);
		panel(0x19);
		key(-7);
		panel(4);
		key(-2);
		key(-5);
		panel(2);
		assertTrue(texts().indexOf("Version: 1.0.0") >= 0);
		key(-7);
		panel(4);
	}

	@Test
	public void e_exitAsksAndNoReturnsThenYesEndsTheGame() throws Exception {
		key(-2);
		key(-2);
		assertEquals(5, s.activePanel.focusIndex);
		key(-5);
		panel(15);
		key(-7);
		panel(4);
		key(-5);
		panel(15);
		key(-5);
		waitFor(s, "runState", -1);
	}
}
