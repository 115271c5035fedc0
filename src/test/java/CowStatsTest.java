import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CowStatsTest {

	@Test
	public void pailFillsToCapacityAndPoursIntoTheTank() {
		CowStats stats = new CowStats();
		for (int i = 1; i <= 30; i++) {
			assertEquals(i * 3, stats.collectMilk(true, 2));
		}
		assertEquals("a full pail takes no more", -1, stats.collectMilk(true, 2));

		stats.selectSlot(-1, 3);
		assertEquals(10, stats.stock);
		assertEquals(200, stats.storedValue);
		assertEquals(20, stats.cowCount);
		assertEquals(400, stats.totalFeed);
		assertEquals("freshness is the mean per unit", 20, stats.getRevenuePerUnit());
	}
}
