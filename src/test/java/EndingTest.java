/*
 * Plays the two endings on one shared running game, in name order, so each test starts in the
 * scene the one before reached and the last test's score table holds both endings. The clear is
 * checked through the save record it writes, the game over by its text, and endless mode by the
 * farm running on past the clear date.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The two endings, the endless mode they open and the score table, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

	static FarmCanvas c = Game.newGame();

	@Test
	public void a_januaryTwentyThirteenClearsTheGame() {
		// January 2013 is the date that clears the game; with sceneTimer set as well, the frames
		// bring scene 16.
		c.farmState.year = 2013;
		c.farmState.month = 1;
		c.sceneTimer = 5;
		Game.waitForScene(16);
		assertEquals("the clear's text", 12, c.assets.lineCount);
		RecordStorage saved = new RecordStorage();
		saved.open("ms", 180);
		// Record ms is 180 bytes with slot 1 at 90, and the year byte 38 bytes into it is kept as
		// an offset from 2005, so 2013 reads as 8.
		saved.skip(90 + 38);
		assertEquals("slot 1 holds the cleared year", 2013 - 2005, saved.readByte());
		assertEquals(1, saved.readByte());
		readPages();
	}

	@Test
	public void b_endlessModeContinuesTheClearedFarm() {
		Game.press(-5);
		Game.waitForScene(23);
		Game.press(-1);
		Game.press(-5);
		Game.waitForScene(4);
		assertEquals(2013, c.farmState.year);
		Game.waitFor(() -> c.sceneTimer > 15, "the farm running");
		assertEquals("no second clear", 4, c.scene);
	}

	@Test
	public void c_goingBrokeEndsTheGame() {
		// Stopping plots 1 to 8 and putting plot 0's cow at frame 21, its age cap, leaves the farm
		// with no cows and 100 money, which ends the game.
		c.farmState.year = 2010;
		c.farmState.money = 100;
		for (int i = 1; i < 9; i++) {
			c.plots[i].stop();
		}
		c.plots[0].start(0, 2);
		c.plots[0].frame = 21;
		Game.waitForScene(15);
		assertEquals("the game over's text", 8, c.assets.lineCount);
		readPages();
	}

	@Test
	public void d_topScoresListTheEndingsBestFirst() {
		while (c.menuIndex != 3) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.waitFor(() -> c.scene == 19 && c.popupState == 2, "the table");
		// 300 + 800 + 1000 = 2100 tops the table, the broke farm's 100 comes second and the third
		// row is empty.
		assertEquals("money and six cows", 300 + 4 * 200 + 2 * 500, c.highScores[0][0]);
		assertEquals("the broke farm's money", 100, c.highScores[1][0]);
		assertEquals(0, c.highScores[2][0]);
		Game.press(-5);
		Game.waitForScene(1);
	}

	/** Turns the ending's pages by keys until the main menu comes back. */
	private static void readPages() {
		for (int i = 0; i < 10 && c.scene != 1; i++) {
			Game.press(-5);
		}
		Game.waitForScene(1);
	}
}
