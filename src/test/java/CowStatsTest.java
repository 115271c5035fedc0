/*
 * Exercises CowStats on its own, with no running game: each test makes a fresh instance, sets its
 * public fields directly and checks the milk, freshness, fame and slot arithmetic. Milk enters the
 * pail through collectMilk, moves to the tank through selectSlot(-1, 3) and leaves the tank
 * through removeBarrels. The slot test also checks the order of calls that selectSlot and
 * advanceState need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CowStatsTest {

	@Test
	public void pailFillsToCapacityAndPoursIntoTheTank() {
		CowStats stats = new CowStats();
		// Thirty units fill the default pail, and the bar value returned grows by 3 a unit, so the
		// thirtieth call returns 90.
		for (int i = 1; i <= 30; i++) {
			assertEquals(i * 3, stats.collectMilk(true, 2));
		}
		assertEquals("a full pail takes no more", -1, stats.collectMilk(true, 2));

		// With 30 units at 20 freshness each, a pour moves ten units and 10 × 20 = 200 freshness,
		// leaving 20 units and 400 in the pail.
		stats.selectSlot(-1, 3);
		assertEquals(10, stats.tankMilk);
		assertEquals(200, stats.tankFreshness);
		assertEquals(20, stats.pailMilk);
		assertEquals(400, stats.pailFreshness);
		assertEquals("freshness is the mean per unit", 20, stats.getTankFreshness());
	}

	@Test
	public void theLargerPailHoldsSixtyAndFresherCowsGiveFresherMilk() {
		CowStats stats = new CowStats();
		stats.bigPail = 1;
		// Grade argument 0 gives 60 freshness a unit and 1 gives 40, so two units total 100; the
		// larger pail takes 60 units, so one unit reads only 1 on the bar and a full pail reads
		// 90.
		assertEquals(1, stats.collectMilk(true, 0));
		assertEquals(60, stats.pailFreshness);
		stats.collectMilk(true, 1);
		assertEquals(100, stats.pailFreshness);
		for (int i = 3; i <= 60; i++) {
			stats.collectMilk(true, 2);
		}
		// Passing false reads the bar without adding milk.
		assertEquals(90, stats.collectMilk(false, -1));
		assertEquals(-1, stats.collectMilk(true, 2));
	}

	@Test
	public void pouringTakesTenOrWhatIsLeftOrAllWithTheWholePailPour() {
		CowStats stats = new CowStats();
		fill(stats, 5);
		stats.selectSlot(-1, 3);
		assertEquals("fewer than ten: all", 5, stats.tankMilk);
		assertEquals(0, stats.pailMilk);

		stats = new CowStats();
		stats.fullPour = 1;
		fill(stats, 25);
		stats.selectSlot(-1, 3);
		assertEquals(25, stats.tankMilk);
		assertEquals(0, stats.pailFreshness);
	}

	@Test
	public void aSaleLeavesTheTanksFreshnessPerUnitAndTheTanksAddToIt() {
		CowStats stats = new CowStats();
		stats.tankMilk = 90;
		stats.tankFreshness = 400;
		// A barrel is 30 units; freshness is rebuilt from the integer mean 400 / 90 = 4, so the 60
		// units left keep 4 × 60 = 240.
		stats.removeBarrels(1);
		assertEquals(60, stats.tankMilk);
		assertEquals(240, stats.tankFreshness);
		stats.tanks = 1;
		// tanks adds a flat bonus to the mean per unit: 20 for tanks 1 and 40 for tanks 3.
		assertEquals(4 + 20, stats.getTankFreshness());
		stats.tanks = 3;
		assertEquals(4 + 40, stats.getTankFreshness());
		// Three barrels are 90 units, more than the 60 left, and the tank stops at zero instead of
		// going negative.
		stats.removeBarrels(3);
		assertEquals(0, stats.tankMilk);
		assertEquals(0, stats.tankFreshness);
	}

	@Test
	public void fameStaysWithinZeroAndHundred() {
		CowStats stats = new CowStats();
		assertEquals(100, stats.adjustFame(500));
		assertEquals(0, stats.adjustFame(-500));
	}

	@Test
	public void slotsMapToTheGridAndAMilkingTurnIsNotInterrupted() {
		CowStats stats = new CowStats();
		stats.selectSlot(4, 1);
		assertEquals(2, stats.row);
		assertEquals(2, stats.col);
		assertEquals(1, stats.actionState);
		stats.selectSlot(8, 1);
		assertEquals("ignored until the cursor is drawn", 4, stats.currentSlot);

		// Setting previousSlot to the chosen slot lets advanceState begin the milking turn.
		stats.previousSlot = 4;
		stats.advanceState();
		stats.selectSlot(8, 1);
		assertEquals("ignored while milking", 4, stats.currentSlot);

		// mode 2 grants one extra milking turn on the next selection; the second advanceState
		// spends it, after which actionState is back to 0.
		stats.mode = 2;
		stats.selectSlot(4, 1);
		assertTrue(stats.extraTurn);
		assertEquals(2, stats.advanceState());
		assertEquals("the extra turn milks once more", 2, stats.advanceState());
		assertFalse(stats.extraTurn);
		assertEquals(0, stats.actionState);
	}

	private static void fill(CowStats stats, int units) {
		for (int i = 0; i < units; i++) {
			stats.collectMilk(true, 1);
		}
	}
}
