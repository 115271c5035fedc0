import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

	@Test
	public void buysACowAndAnEstateAndSellsTheEstateBack() {
		FarmCanvas c = Game.newGame();
		Game.press(-1);
		Game.waitFor(() -> c.scene == 11 && c.subState == 1, "the clerk");
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12, "the shop's list");
		Game.press(49);
		Game.press(49);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		Game.press(-4);
		assertEquals("300$ pays for one cow of 200$, not two", 1, c.cartCounts[2]);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12 && c.subState == 1, "the checkout");
		assertEquals(100, c.farmState.timeLimit);
		assertEquals(0, c.plots[6].state);
		assertEquals(2, c.plots[6].grade);

		c.farmState.timeLimit = 6000;
		Game.press(51);
		Game.press(50);
		Game.press(49);
		Game.press(-4);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12 && c.subState == 2, "the estate checkout");
		assertEquals(1000, c.farmState.timeLimit);
		assertEquals(1, c.farmState.flagBits);

		Game.press(50);
		Game.press(-4);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 12 && c.subState == 2 && c.farmState.flagBits == 0, "the estate sale");
		assertEquals(6000, c.farmState.timeLimit);

		Game.press(51);
		Game.press(51);
		Game.waitForScene(4);
	}
}
