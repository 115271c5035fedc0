import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MerchantTest {

	@Test
	public void merchantsAtTheMonthsEndBuyOrAreRejectedAndTheMonthsAdvance() throws InterruptedException {
		FarmCanvas c = Game.newGame();
		c.farmState.stock = 300;
		c.farmState.storedValue = 300 * 60;
		meetMerchant(c);
		int barrels = c.farmState.reserveCount;
		assertEquals(c.gameData.requiredQuantity, barrels);
		Game.press(-5);
		Game.waitFor(() -> c.subState == 6, "the merchant leaving");
		assertEquals("a deal that meets the requirements pays in full", 300 + barrels * c.gameData.getPrice(),
				c.farmState.timeLimit);
		assertEquals(30 + c.gameData.merchantType + 1, c.farmState.health);
		assertEquals(300 - barrels * 30, c.farmState.stock);
		assertEquals("freshness stays", 60, c.farmState.getRevenuePerUnit());
		assertEquals(9, c.farmState.limit);
		Game.press(-5);
		Game.waitForScene(4);

		int fame = c.farmState.health;
		meetMerchant(c);
		Game.press(50);
		Game.waitFor(() -> c.subState == 6, "the rejected merchant leaving");
		assertEquals(fame - 10, c.farmState.health);
		assertEquals(10, c.farmState.limit);
	}

	/** Ends the month; one confirm key on the arrival message brings the merchant's offer. */
	private static void meetMerchant(FarmCanvas c) throws InterruptedException {
		c.sceneTimer = 990;
		Game.waitFor(() -> c.sceneTimer == 1000, "the merchant's arrival");
		Thread.sleep(500); // the player reads the message for a few frames
		Game.press(-5);
		Game.waitFor(() -> c.scene == 14 && c.subState == 21, "the offer");
	}
}
