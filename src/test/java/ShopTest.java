/*
 * Walks the shop in one shared new game, in name order, so money, plots and items carry from test
 * to test. The clerk leads to the shop's list, a digit key picks a section, items are added to a
 * cart, and checkout pays or sells and returns to that section's menu. Money is set directly
 * before the costly tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop's jobs, in one new game: each step starts where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	static FarmCanvas c = Game.newGame();

	@Test
	public void a_theClerkLeadsToTheShopsList() {
		// The clerk answers with subState 1; with wolves about, the last test gets -1 instead.
		Game.press(-1);
		Game.waitFor(() -> c.scene == 11 && c.subState == 1, "the clerk");
		Game.press(-5);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12 && c.subState == 0, "the shop's list");
	}

	@Test
	public void b_aCowGoesIntoAnEmptyPlotAsFarAsTheMoneyGoes() {
		// Two cows of 200 are asked for with 300 money, and only one fits in the cart.
		Game.press(49);
		Game.press(49);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		Game.press(-4);
		assertEquals("300$ pays for one cow of 200$, not two", 1, c.cartCounts[2]);
		checkout(1);
		assertEquals(100, c.farmState.money);
		// The new cow fills plot 6 with grade 2.
		assertEquals(0, c.plots[6].state);
		assertEquals(2, c.plots[6].grade);
	}

	@Test
	public void c_eachItemBoughtTakesEffect() {
		c.farmState.money = 40000;
		Game.press(49);
		// Items 3 to 9 are added once each, and the bullets twice.
		for (int item = 3; item <= 9; item++) {
			while (c.menuSelection != item) {
				Game.press(-2);
			}
			Game.press(-4);
			if (item == 3) {
				Game.press(-4);
			}
		}
		assertEquals("the bullets are the only item bought twice", 2, c.cartCounts[3]);
		assertEquals(1, c.cartCounts[4]);
		checkout(1);
		// The items total 26210, leaving 13790.
		assertEquals(40000 - 2 * 30 - 150 - 5000 - 9000 - 3000 - 4000 - 5000, c.farmState.money);
		assertEquals("bullets", 2, c.farmState.bullets);
		assertEquals("gun", 1, c.farmState.gun);
		// tanks 3 means both tank items are set.
		assertEquals("both tanks", 3, c.farmState.tanks);
		assertEquals("larger pail", 1, c.farmState.bigPail);
		assertEquals("whole-pail pour", 1, c.farmState.fullPour);
		assertEquals("extra turn", 2, c.farmState.mode);
	}

	@Test
	public void d_itemsSellBackAtHalfPrice() {
		int money = c.farmState.money;
		Game.press(50);
		Game.press(-2);
		Game.press(-4);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		Game.press(-2);
		Game.press(-4);
		checkout(1);
		// Items sell for half: 250, 15 and 75 are halves of 500, 30 and 150.
		assertEquals(money + 250 + 15 + 75, c.farmState.money);
		assertEquals("the first live cow of grade 2 is sold", 4, c.plots[2].state);
		assertEquals(1, c.farmState.bullets);
		assertEquals(0, c.farmState.gun);
	}

	@Test
	public void e_estatesAreBoughtAndSoldAndTheBestOneIsShown() {
		c.farmState.money = 30000;
		Game.press(51);
		Game.press(50);
		Game.press(49);
		Game.press(-4);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		checkout(2);
		// The first and third estates cost 5000 and 15000, kept as bits 1 and 4 of estates;
		// getBestEstate returns the highest bit set.
		assertEquals(30000 - 5000 - 15000, c.farmState.money);
		assertEquals(1 | 4, c.farmState.estates);
		assertEquals(4, c.farmState.getBestEstate());

		Game.press(50);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		checkout(2);
		// Selling the third estate gives back its full 15000 on top of the 10000 left, and the
		// best estate falls to bit 1.
		assertEquals(10000 + 15000, c.farmState.money);
		assertEquals(1, c.farmState.getBestEstate());

		Game.press(51);
		Game.press(51);
		Game.waitForScene(4);
	}

	@Test
	public void f_theShopIsClosedWhileWolvesAreAbout() {
		// While the wolves are about the clerk answers with subState -1 and the shop stays shut.
		c.wolves.start();
		Game.press(-1);
		Game.waitFor(() -> c.scene == 11 && c.subState == -1, "the closed shop");
		Game.press(-5);
		Game.waitForScene(4);
	}

	/** Confirms the cart, skips the wait on the list, and returns to the shop's menu at the given level. */
	private static void checkout(int level) {
		Game.press(-5);
		Game.waitFor(() -> c.scene == 13 && c.menuSelection > 1, "the checkout");
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12 && c.subState == level, "the shop's menu");
	}
}
