/*
 * Unit tests of MilkMarket, Sequence, CycleTimer and NumberUtil, each on a fresh object with no
 * running game. The market test draws 300 times per date because the merchant and its ranges are
 * random. The cow and wolf tests step the objects call by call and check what each call returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules of the small classes the jobs rest on: the market, a plot's cow, the wolves, the numbers. */
public class RulesTest {

	@Test
	public void theMarketsCompaniesAndRangesFollowTheDate() {
		MilkMarket market = new MilkMarket();
		Set<Integer> early = new HashSet<Integer>(), middle = new HashSet<Integer>(), late = new HashSet<Integer>();
		for (int i = 0; i < 300; i++) {
			// In August 2005 only merchant 0 comes, asking freshness 21 to 27 and 3 to 5 barrels.
			market.updateForDate(2005, 8);
			early.add(market.merchantType);
			assertTrue(market.requiredFreshness >= 21 && market.requiredFreshness <= 27);
			assertTrue(market.requiredQuantity >= 3 && market.requiredQuantity <= 5);
			market.updateForDate(2008, 6);
			middle.add(market.merchantType);
			market.updateForDate(2015, 1);
			late.add(market.merchantType);
			assertTrue(market.requiredQuantity >= 13 && market.requiredQuantity <= 15);
			// In 2015 the asked freshness lies within 3 of a base set by merchant type: 60, 85 or
			// 90.
			int base = new int[] { 0, 60, 85, 90 }[market.merchantType];
			assertTrue(Math.abs(market.requiredFreshness - base) <= 3);
		}
		assertEquals(Set.of(0), early);
		assertEquals(Set.of(0, 1, 2), middle);
		assertEquals(Set.of(1, 2, 3), late);
		assertEquals(150, market.prices[3]);
	}

	@Test
	public void aCowAgesByItsGradeAndSeasonAndDiesAtItsCap() {
		Sequence cow = new Sequence();
		// start(0, 2) begins at frame 14.
		cow.start(0, 2);
		assertEquals(14, cow.frame);
		// In winter one step takes 31 calls: the first 30 return false and the 31st moves the
		// frame on.
		for (int i = 0; i < 30; i++) {
			assertEquals("a winter step is 30 + 1 frames", false, cow.age(true, 0));
		}
		assertTrue(cow.age(true, 0));
		assertEquals(15, cow.frame);

		// At frame 21, the cap, a full step turns the cow to dying, state 2, instead of advancing
		// the frame.
		cow.frame = 21;
		for (int i = 0; i < 31; i++) {
			cow.age(true, 0);
		}
		assertEquals(2, cow.state);
		assertEquals(21, cow.frame);
		// nextFrame returns character codes, then -1 when the animation ends and the plot is
		// empty.
		assertArrayEquals("the death frames", new int[] { '3', '4', '5', '6', -1 }, frames(cow, 5));
		assertEquals("an empty plot", 4, cow.state);
	}

	@Test
	public void aCowMilkedSixTimesBelowItsStartLeaves() {
		Sequence cow = new Sequence();
		cow.start(4, 0);
		// Five milkings keep the cow; the sixth makes it leave, state 3, and it blinks between '1'
		// and '0' before the plot empties.
		for (int i = 0; i < 5; i++) {
			cow.decrement();
		}
		assertEquals(0, cow.state);
		cow.decrement();
		assertEquals(3, cow.state);
		assertArrayEquals(new int[] { '1', '0', '1', '0', '1', '0', '1', '0', '1', -1 }, frames(cow, 10));
		assertEquals(4, cow.state);
	}

	@Test
	public void wolvesStayThreeStagesOfTwentyFramesUnlessShot() {
		CycleTimer wolves = new CycleTimer();
		assertEquals(false, wolves.takeTrigger());
		wolves.start();
		int[] results = new int[62];
		// A stage lasts 20 polls, so indexes 19 and 39 report a stage change, index 59 reports a
		// cow taken, and after that the wolves are gone.
		for (int i = 0; i < results.length; i++) {
			results[i] = wolves.pollStatus();
		}
		assertEquals(1, results[19]);
		assertEquals(1, results[39]);
		assertEquals("they take a cow", 2, results[59]);
		assertEquals(0, results[61]);
		assertEquals(0, wolves.stage);
		wolves.start();
		// takeTrigger while the wolves are about ends the visit at once.
		assertTrue(wolves.takeTrigger());
		assertEquals(0, wolves.pollStatus());
	}

	@Test
	public void numbersGetCommasAndIntsTravelAsFourBytes() {
		// Commas go every three digits from the right, and a space follows the number.
		assertEquals("1,234,567 ", NumberUtil.formatWithCommas("1234567"));
		assertEquals("300 ", NumberUtil.formatWithCommas("300"));
		// Bytes come in big-endian order, and a negative int survives the round trip.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, NumberUtil.intToBytes(0x01020304));
		assertEquals(-5000, NumberUtil.bytesToInt(NumberUtil.intToBytes(-5000)));
	}

	private static int[] frames(Sequence cow, int count) {
		int[] seen = new int[count];
		for (int i = 0; i < count; i++) {
			seen[i] = cow.nextFrame(true);
		}
		return seen;
	}
}
