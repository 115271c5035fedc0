/*
 * Saves and loads through the in-game menu and the main menu in one shared game, in name order,
 * starting with record ms empty. Money and fame are set just before a save or load so each test
 * can see what was written or restored. The last tests go back to the main menu to check that a
 * new game asks before overwriting and that a load from there continues the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving and loading, in one run of the game with no save at its start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	static FarmCanvas c = Game.newGame();

	@Test
	public void a_loadingWithoutASaveSaysSoAndGoesBackToTheFarm() {
		// With no save, the load entry shows scene 8 instead of loading.
		inGameMenu(2, 8);
		Game.press(-5);
		Game.waitForScene(4);
	}

	@Test
	public void b_saveWritesTheGameIntoRecordMs() {
		c.farmState.money = 555;
		inGameMenu(3, 4);
		RecordStorage saved = new RecordStorage();
		assertTrue(saved.open("ms", 180));
		// Skipping 47 bytes lands on the money int.
		saved.skip(36 + 4 + 4 + 3);
		assertEquals("the money after the plots, the calendar and the fame", 555, saved.readInt());
	}

	@Test
	public void c_aSecondSaveAsksBeforeOverwriting() {
		c.farmState.money = 777;
		inGameMenu(3, 9);
		// Key 2 declines the overwrite and returns to the menu; the second try accepts with key 1,
		// so the save now holds 777.
		Game.press(50);
		Game.waitForScene(6);
		while (c.menuIndex != 3) {
			Game.press(-1);
		}
		Game.press(-5);
		Game.waitForScene(9);
		Game.press(49);
		Game.waitForScene(4);
	}

	@Test
	public void d_loadFromTheInGameMenuRestoresTheSave() {
		c.farmState.money = 5;
		c.farmState.fame = 99;
		inGameMenu(2, 4);
		assertEquals(777, c.farmState.money);
		// Both come back from the save: 777 money and fame 30.
		assertEquals(30, c.farmState.fame);
	}

	@Test
	public void e_aNewGameAsksBeforeOverwritingTheSave() {
		inGameMenu(5, 1);
		Game.press(-5);
		Game.waitForScene(23);
		Game.press(-5);
		Game.waitForScene(26);
		// Key 2 at the overwrite question returns to the start menu; key 1 starts the new game,
		// and key # skips its story.
		Game.press(50);
		Game.waitForScene(23);
		Game.press(-5);
		Game.waitForScene(26);
		Game.press(49);
		Game.waitForScene(2);
		Game.press(35);
		Game.waitForScene(4);
		assertEquals(300, c.farmState.money);
	}

	@Test
	public void f_loadFromTheMainMenuContinuesTheSave() {
		inGameMenu(5, 1);
		Game.press(-5);
		Game.waitForScene(23);
		Game.press(-2);
		Game.press(-5);
		Game.waitForScene(4);
		// The new game was never saved, so record ms still holds 777.
		assertEquals(777, c.farmState.money);
	}

	/** Opens the in-game menu, confirms its entry and waits for the scene that follows. */
	private static void inGameMenu(int entry, int scene) {
		Game.press(-6);
		Game.waitForScene(6);
		while (c.menuIndex != entry) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.waitForScene(scene);
	}
}
