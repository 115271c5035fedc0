/*
 * Plays the farm's jobs in one shared new game, in name order, each test relying on the pail,
 * tank, cows and scene the one before left. Keys are sent as MIDP key codes, where 48 to 57 are
 * the digits 0 to 9, 35 is '#' and 42 is '*'; digit keys pick plots and 0 pours. State is read
 * between frames through Game.waitFor, and fields are set directly where playing up to that point
 * would be slow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs on the farm, in one new game: each step starts where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmTest {

	static FarmCanvas c = Game.newGame();

	@Test
	public void a_numberKeysMilkIntoThePailUntilItIsFull() {
		// Key 1 selects the first plot, slot 0, and milks it.
		Game.press(49);
		Game.waitFor(() -> c.farmState.pailMilk == 1, "the first milking");
		assertEquals("the bar grows by a thirtieth of 90", 3, c.farmState.collectMilk(false, -1));
		assertEquals("a grade 3 cow's milk", 20, c.farmState.pailFreshness);

		// 29 units at 20 each leave the pail one milking short of full.
		c.farmState.pailMilk = 29;
		c.farmState.pailFreshness = 29 * 20;
		Game.press(50);
		Game.waitFor(() -> c.farmState.pailMilk == 30, "the pail filled");
		// Key 3 selects slot 2; the wait also needs previousSlot, so the cursor has moved and the
		// milking has had its chance before the pail is checked.
		Game.press(51);
		Game.waitFor(() -> c.farmState.currentSlot == 2 && c.farmState.previousSlot == 2, "plot 3 selected");
		assertEquals("a full pail takes no more", 30, c.farmState.pailMilk);
	}

	@Test
	public void b_zeroPoursThePailIntoTheTank() {
		// Each press of 0 pours ten units, so the tank reads 10, 20 and 30 and the pail is empty
		// after three pours; 30 units make one barrel.
		for (int pour = 1; pour <= 3; pour++) {
			int stock = pour * 10;
			Game.press(48);
			Game.waitFor(() -> c.farmState.tankMilk == stock, "pour " + pour);
		}
		assertEquals(0, c.farmState.pailMilk);
		assertEquals("barrels", 1, c.farmState.getBarrels());
		assertEquals("freshness", 20, c.farmState.getTankFreshness());
	}

	@Test
	public void c_theGunDrivesTheWolvesOff() {
		c.farmState.gun = 1;
		c.farmState.bullets = 1;
		c.wolves.start();
		// Key * fires the gun, which ends the wolves' visit at once.
		Game.press(42);
		Game.waitFor(() -> c.wolves.stage == 0, "the shot");
		assertEquals("the bullet is spent", 0, c.farmState.bullets);
	}

	@Test
	public void d_cowsDieOfAgeLeaveMilkedDryAndAreTakenByWolves() {
		// Frame 21 is a cow's age cap, so plot 3 dies and becomes empty, state 4.
		c.plots[3].frame = 21;
		Game.waitFor(() -> c.plots[3].state == 4, "the old cow's death");

		// Plot 5 is milked until its cow leaves; the wait also ends on a state change, since the
		// press that makes it leave may add no milk.
		for (int i = 0; i < 20 && c.plots[4].state == 0; i++) {
			int milk = c.farmState.pailMilk;
			Game.press(53);
			Game.waitFor(() -> c.farmState.pailMilk > milk || c.plots[4].state != 0, "a milking");
		}
		Game.waitFor(() -> c.plots[4].state == 4, "the dry cow leaving");

		// Left to run, the wolves take the first live cow, in plot 0, and pass over the empty
		// plots.
		c.wolves.start();
		Game.waitFor(() -> c.wolves.stage == 0, "the wolves");
		assertEquals("the first live cow is taken", 4, c.plots[0].state);
		assertEquals("the empty plots stay empty", 4, c.plots[3].state);
		assertEquals(4, c.plots[4].state);
	}

	@Test
	public void e_downOpensTheTwoInfoPages() {
		Game.press(-2);
		Game.waitForScene(10);
		Game.press(-2);
		assertEquals(1, c.subState);
		Game.press(-1);
		assertEquals(0, c.subState);
		Game.press(-1);
		Game.waitForScene(4);
	}

	@Test
	public void f_pauseStopsTheFarmUntilResumed() throws InterruptedException {
		Game.press(35);
		Game.waitForScene(5);
		int frame = c.sceneTimer;
		// While paused, sceneTimer must not move for half a second.
		Thread.sleep(500);
		assertEquals(frame, c.sceneTimer);
		Game.press(-7);
		Game.waitFor(() -> c.scene == 4 && c.sceneTimer > frame, "the farm running again");
	}

	@Test
	public void g_theInGameMenuOpensHelpAndOptionsAndResumes() {
		Game.press(-6);
		Game.waitForScene(6);
		Game.press(-5);
		Game.waitForScene(4);

		Game.press(-6);
		Game.waitForScene(6);
		Game.press(-2);
		Game.press(-5);
		Game.waitForScene(17);
		Game.waitFor(() -> c.assets.lineCount == 18, "the help text");
		Game.press(-4);
		assertEquals(1, c.menuSelection);
		Game.press(-5);
		Game.waitForScene(6);

		// Three downs reach the options entry, where -4 raises the volume by one.
		int volume = c.assets.volume;
		Game.press(-2);
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		Game.waitForScene(18);
		Game.press(-4);
		assertEquals(volume + 1, c.assets.volume);
		Game.press(-5);
		Game.waitForScene(6);
		Game.press(-7);
		Game.waitForScene(4);
	}
}
