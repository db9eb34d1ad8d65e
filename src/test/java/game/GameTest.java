package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pack.Emulator.key;
import static pack.Emulator.waitFor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import pack.Emulator;
import unnamed.BonusSelectionCanvas;
import unnamed.MainMIDlet;

// Game 1's jobs in the order a person meets them, from the launcher's start; the last one ends the
// application through the portal.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static MainCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		waitFor(BonusSelectionCanvas.class, "state", 2);
		key(-5);
		waitFor(BonusSelectionCanvas.class, "state", 3);
		key(-5);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GMIDlet.canvas != null;
			}
		});
		c = GMIDlet.canvas;
	}

	static void menu(final int mode) throws Exception {
		try {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return c.state == 2 && c.currentMenu != null && c.currentMenu.mode == mode
						&& (MainCanvas.scene == null || mode == 6 || mode == 2);
			}
		});
		} catch (AssertionError e) {
			throw new AssertionError("state " + c.state + " run " + c.runState + " menu " + (c.currentMenu == null ? -9 : c.currentMenu.mode) + " scene " + MainCanvas.scene);
		}
		Thread.sleep(mode == 68 || mode == 75 ? 1200 : 300);
	}

	// moves the selection to the top, then down to the item with this action, and chooses it
	static void choose(int action) throws Exception {
		for (int i = 0; i < 12 && c.currentMenu.selectedIndex > 0; i++)
			key(-1);
		for (int i = 0; c.currentMenu.selectedItem.spacing != action; i++) {
			assertTrue(i < 12);
			key(-2);
		}
		key(-5);
	}

	// holds a key down for a while, as a person does in the game
	static void hold(int code, int ms) throws Exception {
		press(code, true);
		Thread.sleep(ms);
		press(code, false);
		Thread.sleep(150);
	}

	static void press(int code, boolean down) {
		org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
		if (down)
			d.keyPressed(code);
		else
			d.keyReleased(code);
	}

	// runs right and jumps, paging any message on the way, until the condition holds
	static void runRight(Emulator.Condition until) throws Exception {
		for (int i = 0; !until.holds(); i++) {
			assertTrue(i < 80);
			press(-4, true);
			hold(GameCore.messages != null ? -5 : -1, 200);
		}
		press(-4, false);
	}

	// throws once the enemy comes close, where the throw, going down from the player, meets it
	static void throwAt(final Sprite enemy) throws Exception {
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !GameCore.bonusItem.active && enemy.posX - GameCore.player.posX < 28;
			}
		});
		hold(-5, 100);
		waitFor(GameCore.class, "baseZ", Integer.valueOf(1));
	}

	static void code(String digits) throws Exception {
		key(35);
		for (int i = 0; i < 3; i++)
			key(digits.charAt(i));
	}

	@Test
	public void a_startShowsSplashTitleLanguagesAndTheSoundQuestion() throws Exception {
		assertTrue(Emulator.current() == c);
		waitFor(c, "state", -1);
		assertNotNull(GMIDlet.images[1]);
		menu(7);
		assertEquals(2, MainCanvas.langCount);
		key(-2);
		key(-5);
		menu(10);
		assertEquals("Willst du Ton?", MainCanvas.texts[46]);
		RecordStore rs = RecordStore.openRecordStore("a_op", false);
		assertEquals(1, rs.getRecord(1)[3]);
		rs.closeRecordStore();
		key(-6);
		menu(4);
		assertEquals(1, MainCanvas.getSaveByte(1));
		assertEquals(0, SoundPlayer.playingSound);
	}

	@Test
	public void b_mainMenuOffersEveryJob() throws Exception {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < c.mainMenu.items.size(); i++)
			s.append(((LayoutItem) c.mainMenu.items.elementAt(i)).spacing).append(' ');
		assertEquals("12 200 3 18 7 13 14 202 ", s.toString());
	}

	@Test
	public void c_optionsChangeVolumeAndLanguage() throws Exception {
		choose(7);
		menu(3);
		key(-3);
		assertEquals(0, MainCanvas.getSaveByte(1));
		assertEquals(-1, SoundPlayer.playingSound);
		key(-4);
		key(-4);
		assertEquals(2, MainCanvas.getSaveByte(1));
		waitFor(SoundPlayer.class, "playingSound", 0);
		key(-2);
		key(-3);
		assertEquals(0, MainCanvas.langIndex);
		assertEquals("Play", MainCanvas.texts[4]);
		key(-7);
		menu(4);
	}

	@Test
	public void d_helpHasFourTopicsAndAboutShowsTheVersion() throws Exception {
		choose(13);
		menu(73);
		assertEquals(4, c.currentMenu.items.size());
		key(-5);
		menu(1024);
		assertTrue(((LayoutItem) c.currentMenu.items.elementAt(0)).content.toString().startsWith("Controls"));
		code("93*");
		menu(73);
		key(-7);
		menu(4);
		choose(14);
		menu(1024);
		LayoutItem last = (LayoutItem) c.currentMenu.items.lastElement();
		assertEquals("Version: 1.0.0", last.content);
		key(-7);
		menu(4);
	}

	@Test
	public void e_bonusLevelsAreLockedUntilUnlocked() throws Exception {
		LayoutItem bonus = (LayoutItem) c.mainMenu.items.elementAt(1);
		assertEquals(2, bonus.fontId);
		assertTrue(!bonus.isInline());
		code("990");
		assertNull(MainCanvas.scene);
		code("21*");
		assertEquals(26, Emulator.get(LevelSelectScreen.class, "maxUnlocked"));
		menu(4);
		choose(200);
		menu(75);
		assertEquals(1, c.currentMenu.items.size());
		key(-5);
		waitFor(c, "state", 1);
		assertEquals(8, GameCore.cameraMode);
		code("51*");
		menu(75);
		key(-7);
		menu(4);
	}

	@Test
	public void f_playShowsTheIntroThenTheLevelWithItsMessageCoinsAndHazard() throws Exception {
		choose(12);
		menu(74);
		key(-6);
		waitFor(c, "state", 1);
		assertEquals(0, MainCanvas.gameLevel);
		hold(-4, 1200);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCore.messages != null;
			}
		});
		String first = GameCore.messages[0];
		hold(-5, 200);
		assertTrue(GameCore.messages == null || !first.equals(GameCore.messages[GameCore.firstLine]));
		for (int i = 0; GameCore.messages != null; i++) {
			assertTrue(i < 10);
			hold(-5, 200);
		}
		hold(-4, 1500);
		assertTrue(GameCore.checkpointX >= 1);
		assertTrue(GameCore.levelNumber > 0);
		for (int i = 0; GameCore.livesLeft == 3; i++) {
			assertTrue(i < 40);
			hold(-4, 120);
		}
		assertEquals(2, GameCore.livesLeft);
	}

	@Test
	public void g_pauseContinuesRestartsAndQuitsAfterConfirmation() throws Exception {
		key(-6);
		menu(6);
		assertEquals(16, c.currentMenu.selectedItem.spacing);
		key(-5);
		waitFor(c, "state", 1);
		key(-6);
		menu(6);
		choose(17);
		waitFor(c, "state", 1);
		assertEquals(3, GameCore.livesLeft);
		key(-6);
		menu(6);
		choose(5);
		menu(2);
		key(-7);
		menu(6);
		choose(5);
		menu(2);
		key(-6);
		menu(4);
		assertNull(MainCanvas.scene);
	}

	@Test
	public void h_finishingALevelRecordsItUnlocksTheNextAndSaves() throws Exception {
		choose(12);
		menu(74);
		key(-6);
		waitFor(c, "state", 1);
		code("51*");
		menu(68);
		assertEquals(2, LevelSelectScreen.currentLevel);
		assertTrue(LevelSelectScreen.statTimes[0] > 0);
		assertEquals(-1, LevelSelectScreen.statBestTimes[0]);
		RecordStore rs = RecordStore.openRecordStore("a_op", false);
		assertEquals(2, rs.getRecord(1)[4]);
		rs.closeRecordStore();
		key(-6);
		waitFor(c, "state", 1);
		assertEquals(1, MainCanvas.gameLevel);
		assertEquals(2, GameCore.cameraMode);
		runRight(new Emulator.Condition() {
			public boolean holds() {
				return MainCanvas.scene == null;
			}
		});
		menu(68);
		assertEquals(3, LevelSelectScreen.currentLevel);
		assertTrue(LevelSelectScreen.statTimes[1] > 0);
		key(-6);
	}

	// the enemy charges (faster than its walk, 148) at the player it faces: harmless in debug mode
	// (#44*), its touch costs a life, a throw beats it
	@Test
	public void i_anEnemyChargesHurtsUnlessDebuggingAndAThrowBeatsIt() throws Exception {
		waitFor(c, "state", 1);
		assertEquals(2, MainCanvas.gameLevel);
		assertEquals(1, GameCore.aliveCount);
		final Sprite enemy = ((Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots"))[0];
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return enemy.fixedVelX < -500;
			}
		});
		code("44*");
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return enemy.posX <= GameCore.player.posX + 6;
			}
		});
		assertTrue(GameCore.debugMode && GameCore.animId != 10);
		code("44*");
		for (int i = 0; GameCore.livesLeft == 3; i++) {
			assertTrue(i < 40);
			hold(-3, 150);
		}
		assertEquals(2, GameCore.livesLeft);
		hold(-4, 100);
		throwAt(enemy);
		assertTrue(GameCore.levelNumber >= 100);
	}

	@Test
	public void j_codesInTheLevelShowTheWeaponRestoreAndMoveOnToTheBossWhoseMeterDrops() throws Exception {
		code("66*");
		assertEquals(0, GameCore.cycleIndex);
		assertTrue(GameCore.checkpointX < GameCore.savedCheckpointX);
		code("52*");
		assertEquals(GameCore.savedCheckpointX, GameCore.checkpointX);
		assertEquals(3, GameCore.livesLeft);
		code("53*");
		waitFor(GameCore.class, "baseDelay", 5);
		assertEquals(3, MainCanvas.gameLevel);
		assertEquals(5, Emulator.get(GameCore.class, "baseWait"));
		assertEquals(92, GameCore.activeIndex);
		code("21*");
		assertEquals(1, Emulator.get(GameCore.class, "baseWait"));
		quit();
	}

	// a level's start clears the boss's action, and its start script (header tag 0) gives the throw
	// back, so a throw beats the enemy of a level played after the boss; a level without that
	// script starts without an action
	@Test
	public void ja_aThrowBeatsTheEnemyOfALevelAfterTheBoss() throws Exception {
		code("040");
		waitFor(GameCore.class, "activeIndex", 0);
		throwAt(((Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots"))[0]);
		code("66*");
		code("53*");
		waitFor(GameCore.class, "cameraMode", (byte) 2);
		assertEquals(-1, GameCore.activeIndex);
		quit();
	}

	// level 1's welcome arms the skip (command 14): the icon pair shows, and the right soft key
	// closes the message at its first page, and the script ends
	@Test
	public void jb_theRightSoftKeySkipsTheArmedWelcome() throws Exception {
		code("000");
		waitFor(c, "state", 1);
		hold(-4, 1200);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCore.messages != null;
			}
		});
		assertEquals((short) 10, Emulator.get(GameCore.class, "comboPulseCount"));
		hold(-7, 150);
		Thread.sleep(500);
		assertNull(GameCore.messages);
		assertEquals(0, GameCore.animData[1][0]);
		quit();
	}

	// the type 12 enemy shoots once it is on screen (within halfWidth of the view centre focusX);
	// its shot is in play (stopped), then shows and flies at the player
	@Test
	public void jc_anEnemyShootsOnceOnScreen() throws Exception {
		code("060");
		waitFor(GameCore.class, "activeIndex", 0);
		throwAt(((Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots"))[0]);
		final Sprite shooter = ((Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots"))[1];
		runRight(new Emulator.Condition() {
			public boolean holds() {
				return shooter.fixedHeightOffset >= 0;
			}
		});
		int focusX = ((Integer) Emulator.get(MainCanvas.scene, "focusX")).intValue();
		assertTrue(Math.abs(shooter.posX - focusX) < GameCore.halfWidth);
		final Sprite shot = ((Sprite[]) Emulator.get(MainCanvas.scene, "bullets"))[shooter.fixedHeightOffset];
		assertTrue(shot.stopped);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return shot.active && shot.posX != shooter.posX;
			}
		});
		quit();
	}

	// starts a level by its code and pages its welcome message
	static void play(String digits, int mode) throws Exception {
		code(digits);
		waitFor(GameCore.class, "cameraMode", (byte) mode);
		for (int i = 0; GameCore.messages != null || i < 3; i++) {
			assertTrue(i < 12);
			hold(-7, 150);
		}
	}

	// mode 3 (level 15, the shaft): the player sinks by itself and the view follows (by cameraHint)
	@Test
	public void jd_theShaftsViewFollowsThePlayerDown() throws Exception {
		play("140", 3);
		final int top = MainCanvas.scene.viewY;
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MainCanvas.scene.viewY > top + 64 && MainCanvas.scene.viewY >= GameCore.player.posY - 80;
			}
		});
		quit();
	}

	// mode 5 (level 16, boss 95): its young come out, then it sweeps its column (anim 9, which divides
	// by initVelY)
	@Test
	public void je_theSpiderSendsItsYoungThenSweeps() throws Exception {
		play("150", 5);
		final Sprite[] slots = (Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots");
		assertEquals(2, Emulator.get(GameCore.class, "baseWait"));
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return slots[1].active;
			}
		});
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return slots[0].currentSequenceIndex == 9 && slots[0].posX > 80;
			}
		});
		quit();
	}

	// mode 6 (level 17, the rock stage): the meter is the platform's gate hits, the player pushes a rock
	// (blocks) and the platform (block slot 0) shoots (bullets); the player walks away, the shot misses
	// and clears once out of view, and the platform shoots again
	@Test
	public void jf_theRockStagesRocksArePushedAndThePlatformShoots() throws Exception {
		play("160", 6);
		assertEquals(2, Emulator.get(GameCore.class, "baseWait"));
		Sprite rock = ((Sprite[]) Emulator.get(MainCanvas.scene, "blocks"))[1];
		int x = rock.posX;
		for (int i = 0; rock.posX == x; i++) {
			assertTrue(i < 20);
			hold(-4, 300);
		}
		final Sprite shot = ((Sprite[]) Emulator.get(MainCanvas.scene, "bullets"))[0];
		Emulator.Condition shooting = new Emulator.Condition() {
			public boolean holds() {
				return shot.active && shot.stopped;
			}
		};
		// until it goes, the shot waits at 330 degrees with the table's 120 degrees, the sine of 60,
		// for its fall
		final int[] velY = { 0 };
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				if (shot.stopped && shot.timerLimit == 330)
					velY[0] = shot.fixedVelY;
				return shot.active;
			}
		});
		assertEquals(((int[]) Emulator.get(GameCore.class, "attackParams"))[0] * 8660 / 10000, velY[0]);
		waitFor(shooting);
		hold(-3, 1500);
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !shot.stopped;
			}
		});
		hold(-4, 1500);
		waitFor(shooting);
		assertEquals(3, GameCore.livesLeft);
		// a rock that lands between the gates once it has been reset (timerLimit 0) hits no gate,
		// and the frames go on
		rock = ((Sprite[]) Emulator.get(MainCanvas.scene, "blocks"))[0];
		rock.timerLimit = 0;
		rock.startState = 0;
		final int ticks = GameCore.tickCount;
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCore.tickCount > ticks + 10;
			}
		});
		quit();
	}

	// mode 7 (level 18, the type-90 pair): once in view the roller rolls at the player on its velocity,
	// and its rider (block slot 0) rides along
	@Test
	public void jg_theRollerAndItsRiderRollAtThePlayer() throws Exception {
		play("170", 7);
		final Sprite[] pair = (Sprite[]) Emulator.get(MainCanvas.scene, "blockSlots");
		final int x = pair[1].posX;
		for (int i = 0; pair[1].posX == x; i++) {
			assertTrue(i < 40);
			hold(-4, 300);
		}
		waitFor(new Emulator.Condition() {
			public boolean holds() {
				return pair[1].posX < x - 32 && pair[0].posX == pair[1].posX;
			}
		});
		quit();
	}

	// a repeating sequence of step type 2 starts its steps again and ends with its end action (2:
	// the sprite goes)
	@Test
	public void jh_aRepeatingType2SequenceRunsToItsEnd() throws Exception {
		Sprite s = new Sprite();
		s.frameBoxes = new byte[][] { { 0 } };
		s.sequences = new short[][] { { 2, 2, 2, 32767, 0, 0, 1, 0, 0, 0 } };
		s.setReady();
		s.active = true;
		s.setSequence(0);
		for (int i = 0; i < 6; i++)
			s.update();
		assertTrue(!s.active);
	}

	// pauses the level and quits it to the main menu
	static void quit() throws Exception {
		key(-6);
		menu(6);
		choose(5);
		menu(2);
		key(-6);
		menu(4);
	}

	@Test
	public void k_statisticsShowTheTotalScoreAndRank() throws Exception {
		choose(3);
		menu(9);
		assertEquals(Integer.toString(MainCanvas.sessionId), ((LayoutItem) c.currentMenu.items.elementAt(1)).content);
		assertEquals(59, c.currentMenu.parentItem.spacing);
		key(-7);
		menu(4);
	}

	@Test
	public void l_resetProgressAsksThenStartsOver() throws Exception {
		code("11*");
		code("12*");
		assertEquals(22, LevelSelectScreen.currentLevel);
		choose(12);
		menu(67);
		key(-6);
		menu(78);
		key(-6);
		menu(74);
		assertEquals(1, LevelSelectScreen.currentLevel);
		assertEquals(0, LevelSelectScreen.statTimes[0]);
		key(-6);
		waitFor(c, "state", 1);
		quit();
	}

	@Test
	public void m_portalAsksThenRequestsItsUrlAndTheGameEnds() throws Exception {
		choose(18);
		menu(8);
		key(-6);
		waitFor(c, "runState", -1);
		assertTrue(Emulator.output().indexOf("http://localhost/portal") >= 0);
	}
}
