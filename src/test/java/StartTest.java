/*
 * Walks the main menu from the logo in one run of the game, in name order, each test starting
 * where the one before left the highlight. It uses Game.start rather than newGame so the logo,
 * title and start menu are seen first. The last test quits, which stops the MIDlet and its frame
 * thread, so it must run last. Options are checked both on screen and in record store mc.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the main menu, in one run of the game: each step starts where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	static FarmCanvas c = Game.start();

	@Test
	public void a_logoAndTitleLeadToTheMainMenu() {
		Game.waitFor(() -> c.scene == 25 && c.sceneTimer >= 6, "the title");
		assertEquals("the shop's labels are read at the start", "1.Items", c.storeNames[0]);
		assertNotNull("the sound players are made once the options are read", c.assets.audio.players);
		Game.press(-5);
		Game.waitForScene(1);
	}

	@Test
	public void b_theMainMenuWrapsThroughSixEntries() {
		int[] seen = new int[7];
		// Six downs wrap from 5 back to 0, and an up from 0 wraps to 5; the last down puts the
		// highlight back on entry 0 for the next test.
		for (int i = 0; i < 6; i++) {
			Game.press(-2);
			seen[i] = c.menuIndex;
		}
		Game.press(-1);
		seen[6] = c.menuIndex;
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0, 5 }, seen);
		Game.press(-2);
	}

	@Test
	public void c_topScoresShowTheTableAndReturn() {
		choose(3, 19);
		Game.waitFor(() -> c.popupState == 2, "the table");
		Game.press(-5);
		Game.waitForScene(1);
	}

	@Test
	public void d_helpTurnsItsPages() {
		choose(1, 17);
		Game.waitFor(() -> c.assets.lineCount == 18, "the help text");
		// 18 lines make three pages of six, so the third right press stays on the last page, 2.
		Game.press(-4);
		Game.press(-4);
		Game.press(-4);
		assertEquals("three pages of six lines", 2, c.menuSelection);
		Game.press(-3);
		assertEquals(1, c.menuSelection);
		Game.press(-5);
		Game.waitForScene(1);
	}

	@Test
	public void e_aboutShowsTheCompanyText() {
		choose(4, 20);
		Game.waitFor(() -> c.assets.lines != null, "the about text");
		assertEquals("Cow Farm", c.assets.lines[0]);
		assertEquals("the version's row", "", c.assets.lines[1]);
		Game.press(-5);
		Game.waitForScene(1);
		// Leaving the about screen frees its lines.
		assertNull(c.assets.lines);
	}

	@Test
	public void f_optionsKeepTheSoundLevel() throws Exception {
		choose(2, 18);
		assertEquals(1, c.assets.volume);
		// Two rights and a left take the volume from 1 to 2.
		Game.press(-4);
		Game.press(-4);
		Game.press(-3);
		assertEquals(2, c.assets.volume);
		Game.press(-5);
		Game.waitForScene(1);
		// The first byte of record 1 in store mc holds the volume, written when the options screen
		// closes.
		RecordStore options = RecordStore.openRecordStore("mc", false);
		assertEquals(2, options.getRecord(1)[0]);
		options.closeRecordStore();
		// After the side keys, syncOptions reads the volume back from mc, which holds 2.
		Game.press(-13);
		assertEquals("the side volume key", 3, c.assets.volume);
		Game.press(-14);
		c.assets.volume = 0;
		c.syncOptions(null, true, false, false);
		assertEquals("read as at the next start", 2, c.assets.volume);
	}

	@Test
	public void g_loadAndEndlessModeWantASave() {
		// With record ms empty, both the load, scene 3, and endless mode, scene 24, show a message
		// marked by menuSelection -1 and return to scene 23.
		choose(0, 23);
		Game.press(-2);
		Game.press(-5);
		Game.waitForScene(3);
		assertEquals("No saved data", -1, c.menuSelection);
		Game.press(-5);
		Game.waitForScene(23);
		Game.press(-2);
		Game.press(-5);
		Game.waitForScene(24);
		assertEquals("not cleared yet", -1, c.menuSelection);
		Game.press(-5);
		Game.waitForScene(23);
	}

	@Test
	public void h_newGameTellsTheStoryAndOpensTheFarm() {
		Game.press(-2);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 2 && c.sceneTimer > 0, "the story");
		assertEquals("three pages of four lines", 12, c.assets.lineCount);
		Game.press(-5);
		// Waiting for sceneTimer 40 shows the story has turned its page before key # skips the
		// rest.
		Game.waitFor(() -> c.sceneTimer >= 40, "the second page");
		Game.press(35);
		Game.waitForScene(4);
		int cows = 0;
		// State 0 marks a live cow; a new game starts with six in nine plots, 300 money and August
		// 2005.
		for (int i = 0; i < 9; i++) {
			if (c.plots[i].state == 0) {
				cows++;
			}
		}
		assertEquals(6, cows);
		assertEquals(300, c.farmState.money);
		assertEquals(2005, c.farmState.year);
		assertEquals(8, c.farmState.month);
	}

	@Test
	public void i_quitEndsTheMidlet() {
		// In the in-game menu, up then confirm goes back to the main menu.
		Game.press(-6);
		Game.waitForScene(6);
		Game.press(-1);
		Game.press(-5);
		Game.waitForScene(1);
		Thread frames = c.gameThread;
		choose(5, 1);
		// Quitting must end both the MIDlet and the frame thread, and the wait checks both.
		Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Cow) && !frames.isAlive(), "the end of the MIDlet");
	}

	/** Moves the main menu's highlight to entry and confirms it. */
	private static void choose(int entry, int scene) {
		while (c.menuIndex != entry) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.waitForScene(scene);
	}
}
