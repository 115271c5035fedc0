/*
 * Runs month ends and calendar events in one shared new game, in name order, so money, fame and
 * the date carry from test to test. Each merchant test fills or keeps the tank, jumps to the
 * month's end with meetMerchant, answers the offer by key and waits in leave for the month to
 * turn. The later tests set the date and sceneTimer to bring a calendar scene, and the last
 * replays frame 200 until wolves come.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant at each month's end and the calendar's events, in one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonthTest {

	static FarmCanvas c = Game.newGame();

	@Test
	public void a_aDealThatMeetsTheRequirementsPaysInFull() throws InterruptedException {
		// 600 units at 60 freshness each give the offer enough fresh barrels.
		c.farmState.tankMilk = 600;
		c.farmState.tankFreshness = 600 * 60;
		meetMerchant();
		int barrels = c.farmState.reserveCount;
		assertEquals("the amount offered is what is asked", c.market.requiredQuantity, barrels);
		Game.press(-5);
		leave();
		// The game starts with 300 money; each barrel sells at getPrice and takes 30 units from
		// the tank.
		assertEquals(300 + barrels * c.market.getPrice(), c.farmState.money);
		assertEquals("fame", 30 + c.market.merchantType + 1, c.farmState.fame);
		assertEquals(600 - barrels * 30, c.farmState.tankMilk);
		assertEquals("the tank keeps its freshness", 60, c.farmState.getTankFreshness());
		assertEquals("September", 9, c.farmState.month);
	}

	@Test
	public void b_fewerBarrelsThanAskedArePaidAtHalfPrice() throws InterruptedException {
		int money = c.farmState.money;
		int fame = c.farmState.fame;
		meetMerchant();
		// The down key lowers the offer one barrel below the asked quantity, which brings the
		// half-pay question; key 1 accepts it.
		Game.press(-2);
		int barrels = c.farmState.reserveCount;
		Game.press(-5);
		assertEquals("the half-pay question", 22, c.subState);
		Game.press(49);
		leave();
		// Half pay is taken on the product, barrels × price / 2, with integer division.
		assertEquals(money + barrels * c.market.getPrice() / 2, c.farmState.money);
		assertEquals("one barrel short", fame - 1, c.farmState.fame);
	}

	@Test
	public void c_aRejectedMerchantCostsTenFameAndTheYearEnds() throws InterruptedException {
		int fame = c.farmState.fame;
		// Rejecting with key 2 in December costs ten fame and turns the date to January 2006.
		c.farmState.month = 12;
		meetMerchant();
		Game.press(50);
		leave();
		assertEquals(fame - 10, c.farmState.fame);
		assertEquals(2006, c.farmState.year);
		assertEquals(1, c.farmState.month);
	}

	@Test
	public void d_housePricesRiseInFebruary() {
		c.farmState.month = 2;
		// February with sceneTimer 495 brings scene 8, where the estate prices have risen.
		c.sceneTimer = 495;
		Game.waitForScene(8);
		assertEquals(5250, c.estatePrices[0]);
		assertEquals(21000, c.estatePrices[3]);
		Game.press(-5);
		Game.waitForScene(4);
	}

	@Test
	public void e_sixGoodDealsInARowEarnTheAward() {
		int money = c.farmState.money;
		int fame = c.farmState.fame;
		// A streak of six pays 200 money and 2 fame, counts one award and resets the streak.
		c.farmState.dealStreak = 6;
		c.sceneTimer = 5;
		Game.waitForScene(8);
		assertEquals(money + 200, c.farmState.money);
		assertEquals(fame + 2, c.farmState.fame);
		assertEquals(1, c.farmState.awards);
		assertEquals(0, c.farmState.dealStreak);
		Game.press(-5);
		Game.waitForScene(4);
	}

	@Test
	public void f_wolvesComeAtRandomAfterTheFirstSummer() {
		// Wolves come at random, so frame 200 is replayed up to 30 times until a visit starts; the
		// date is by now past the first summer.
		for (int i = 0; i < 30 && c.wolves.stage == 0; i++) {
			c.sceneTimer = 195;
			Game.waitFor(() -> c.sceneTimer > 200, "frame 200");
		}
		assertTrue(c.wolves.stage > 0);
	}

	/** Ends the month; one confirm key on the arrival message brings the merchant's offer. */
	private static void meetMerchant() throws InterruptedException {
		// Timer 990 is ten frames before 1000, the frame at which the merchant arrives.
		c.sceneTimer = 990;
		Game.waitFor(() -> c.sceneTimer == 1000, "the merchant's arrival");
		Thread.sleep(500); // the player reads the message for a few frames
		Game.press(-5);
		Game.waitFor(() -> c.scene == 14 && c.subState == 21, "the offer");
	}

	/** Waits for the merchant to leave and the month to turn, and goes back to the farm. */
	private static void leave() {
		Game.waitFor(() -> c.subState == 6, "the merchant leaving");
		Game.press(-5);
		Game.waitForScene(4);
	}
}
