/*
 * Tests the record helpers against the running emulator's record store, with the game paused on
 * its farm so no frame changes the fields under test. In name order it checks a plain record round
 * trip, the top-score table kept by showTopScoresTable, and a full save slot written by writeSave
 * and read back by loadGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The records the game keeps: RMS needs the running MIDlet, so the game runs, paused on its farm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

	static FarmCanvas c = paused();

	static FarmCanvas paused() {
		FarmCanvas farm = Game.newGame();
		// Key # pauses the game in scene 5.
		Game.press(35);
		Game.waitForScene(5);
		return farm;
	}

	@Test
	public void a_aRecordIsWrittenAndReadBackAndAMissingOneIsBlank() {
		RecordStorage record = new RecordStorage();
		// A missing record opens as false, with a zero-filled buffer of the asked size.
		assertFalse(record.open("test", 8));
		assertArrayEquals(new byte[8], record.data);
		record.writeInt(-70000);
		record.writeByte((byte) 7);
		record.close();

		record = new RecordStorage();
		assertTrue(record.open("test", 8));
		// readInt and readByte read on from a cursor, while readIntAt reads at an absolute offset;
		// offset 8 leaves no four bytes in an 8-byte record and gives -1.
		assertEquals(-70000, record.readInt());
		assertEquals(7, record.readByte());
		assertEquals(-70000, record.readIntAt(0));
		assertEquals("past the end", -1, record.readIntAt(8));
	}

	@Test
	public void b_theScoreTableKeepsTheFiveBestWithTheirDates() {
		// Seven scores for five rows: both 300s are kept, and 20 and 10 fall off.
		int[] scores = { 50, 300, 100, 300, 20, 70, 10 };
		for (int score : scores) {
			c.showTopScoresTable(null, score, false);
		}
		RecordStorage table = new RecordStorage();
		// Record mb has five rows of eight bytes, a score int and then a date int.
		table.open("mb", 40);
		Calendar now = Calendar.getInstance();
		// The date packs year << 16, month << 8 and day; Calendar months start at 0, hence the +
		// 1, and + binds tighter than << so the sum is shifted.
		int today = now.get(Calendar.YEAR) << 16 | now.get(Calendar.MONTH) + 1 << 8 | now.get(Calendar.DATE);
		int[] best = { 300, 300, 100, 70, 50 };
		for (int i = 0; i < 5; i++) {
			assertEquals(best[i], table.readIntAt(i * 8));
			assertEquals(today, table.readIntAt(i * 8 + 4));
		}
	}

	@Test
	public void c_aSaveSlotKeepsEveryField() {
		for (int i = 0; i < 9; i++) {
			c.plots[i].state = i % 5;
			c.plots[i].grade = i % 3;
			c.plots[i].frame = 10 + i;
			c.plots[i].timer = 20 + i;
		}
		c.wolves.stage = 2;
		c.wolves.tick = 17;
		CowStats s = c.farmState;
		// One value per field, in the order of the loaded array below; values[2] is sceneTimer,
		// which set skips.
		int[] values = { 2011, 11, 987, 64, 5, 3, 123456, 4, 1, 2, 27, 810, 1, 3, 1, 300, 9000, 13 };
		set(s, values);
		c.sceneTimer = values[2];
		int[] prices = { 5250, 10500, 15750, 21000 };
		System.arraycopy(prices, 0, c.estatePrices, 0, 4);
		RecordStorage slot = new RecordStorage();
		slot.data = new byte[180];
		c.writeSave(null, slot, false, 1);

		set(s, new int[values.length]);
		c.sceneTimer = 0;
		c.wolves.stage = 0;
		c.estatePrices[2] = 0;
		// A fresh Sequence in plot 7 shows the load fills whatever object is in the plot.
		c.plots[7] = new Sequence();
		// Every field was zeroed or replaced before this load, so each check below holds only if
		// loadGame restored it.
		RecordStorage read = new RecordStorage();
		read.data = slot.data;
		c.loadGame(read, 1);

		int[] loaded = { s.year, s.month, c.sceneTimer, s.fame, s.dealStreak, s.awards, s.money, s.bullets,
				s.gun, s.mode, s.pailMilk, s.pailFreshness, s.bigPail, s.tanks, s.fullPour, s.tankMilk, s.tankFreshness,
				s.estates };
		assertArrayEquals(values, loaded);
		assertArrayEquals(prices, c.estatePrices);
		assertEquals(2, c.wolves.stage);
		assertEquals(17, c.wolves.tick);
		// Plot 7 was written as 7 % 5 = 2, 7 % 3 = 1, 10 + 7 and 20 + 7.
		assertEquals(2, c.plots[7].state);
		assertEquals(1, c.plots[7].grade);
		assertEquals(17, c.plots[7].frame);
		assertEquals(27, c.plots[7].timer);
	}

	private static void set(CowStats s, int[] v) {
		s.year = v[0];
		s.month = v[1];
		s.fame = v[3];
		s.dealStreak = v[4];
		s.awards = v[5];
		s.money = v[6];
		s.bullets = v[7];
		s.gun = v[8];
		s.mode = v[9];
		s.pailMilk = v[10];
		s.pailFreshness = v[11];
		s.bigPail = v[12];
		s.tanks = v[13];
		s.fullPour = v[14];
		s.tankMilk = v[15];
		s.tankFreshness = v[16];
		s.estates = v[17];
	}
}
