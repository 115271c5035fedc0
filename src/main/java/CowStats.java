/**
 * Holds one game's state: money, fame, date, owned items, the milk in the pail and tank with their
 * summed freshness, and a cursor slot mapped to a row and a column, three slots per row. Milk
 * enters the pail through collectMilk, moves to the tank when selectSlot gets type 3, and leaves
 * the tank by the barrel in removeBarrels. The getters turn the freshness sums into per-unit
 * means. selectSlot records the chosen action in actionState, and advanceState steps it through
 * its follow-up states.
 */
class CowStats {

	public boolean extraTurn;
	public int pendingCount;
	public int bigPail;
	/**
	 * A sum over all units in the pail, so dividing it by pailMilk gives the mean; tankFreshness
	 * works the same way for tankMilk.
	 */
	public int pailFreshness;
	public int pailMilk;
	public int previousSlot;
	public int previousCol;
	public int previousRow;
	public int dealStreak;
	public int fame;
	public int mode;
	public int gun;
	public int bullets;
	/**
	 * Bit flags 1, 2, 4 and 8; getBestEstate checks from the highest down, so 5 gives 4 and 0
	 * gives 0.
	 */
	public int estates;
	public int money;
	public int month;
	public int currentSlot;
	public int col;
	public int row;
	public int awards;

	/**
	 * advanceState moves 1 to 2, 3 to 4 and 5 to 6, each of those back to 0, and 0 to -1.
	 */
	public int actionState;
	// Takings of the last milk sale.
	public int revenue;
	public int tankFreshness;
	public int tanks;
	public int fullPour;
	public int tankMilk;
	public int reserveCount;

	public int tickCounter = 0;
	public int year;

	public CowStats() {
		reset();
	}

	/**
	 * Mean freshness per unit in the pail minus 20; with an empty pail this is -20.
	 */
	public int getPailFreshness() {
		int avg = (pailMilk != 0) ? pailFreshness / pailMilk : 0;
		return avg - 20;
	}

	/**
	 * Whole barrels of 30 units, with the remainder dropped, so 75 units give 2.
	 */
	public int getBarrels() {
		return tankMilk / 30;
	}

	/**
	 * Mean freshness per unit in the tank, plus 20 when tanks is 1 or 40 when it is 2 or 3.
	 */
	public int getTankFreshness() {
		int per = (tankMilk != 0) ? tankFreshness / tankMilk : 0;
		if (tanks == 1) {
			per += 20;
		} else if (tanks == 2 || tanks == 3) {
			per += 40;
		}
		return per;
	}

	public int getBestEstate() {
		if ((estates & 8) == 8) {
			return 8;
		} else if ((estates & 4) == 4) {
			return 4;
		} else if ((estates & 2) == 2) {
			return 2;
		} else if ((estates & 1) == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the state before the step. In state 2, an extraTurn set by selectSlot keeps the
	 * state at 2 for one more step and is then cleared.
	 */
	public int advanceState() {
		int result = actionState;
		switch (actionState) {
			case 0:
				actionState = -1;
				break;
			case 1:
				actionState = 2;
				break;
			case 2:
				if (extraTurn) {
					actionState = 2;
				} else {
					actionState = 0;
				}
				extraTurn = false;
				break;
			case 3:
				actionState = 4;
				break;
			case 4:
				actionState = 0;
				break;
			case 5:
				actionState = 6;
				break;
			case 6:
				actionState = 0;
				break;
		}
		return result;
	}

	/**
	 * Capacity is 30 units, or 60 with the big pail. Returns fill on a 0 to 90 scale, so 15 of
	 * 30 gives 45, or -1 when full.
	 */
	public int collectMilk(boolean milk, int grade) {
		int max = (bigPail == 0) ? 30 : 60;
		if (milk) {
			if (pailMilk < max) {
				// Grades 0, 1 and 2 add 60, 40 and 20 freshness; any other grade adds milk with no
				// freshness.
				switch (grade) {
					case 0:
						pailFreshness += 60;
						break;
					case 1:
						pailFreshness += 40;
						break;
					case 2:
						pailFreshness += 20;
						break;
				}
				pailMilk++;
				return pailMilk * 90 / max;
			} else {
				return -1;
			}
		} else {
			return pailMilk * 90 / max;
		}
	}

	/**
	 * A new game starts with 300 money and fame 30 in month 8 of 2005, with the cursor on slot 0
	 * at row 1, column 1, mode 1 and nothing owned.
	 */
	public void reset() {
		extraTurn = false;
		money = 300;
		fame = 30;
		dealStreak = 0;
		awards = 0;
		year = 2005;
		month = 8;
		currentSlot = 0;
		previousSlot = 0;
		row = 1;
		col = 1;
		previousRow = 1;
		previousCol = 1;
		estates = 0;
		bullets = 0;
		gun = 0;
		tanks = 0;
		tankMilk = 0;
		tankFreshness = 0;
		fullPour = 0;
		bigPail = 0;
		pailMilk = 0;
		pailFreshness = 0;
		mode = 1;
	}

	/**
	 * Does nothing while currentSlot differs from previousSlot. In mode 1, types 0 and 1 are
	 * refused once actionState is at least 1. In mode 2, type 1 during state 2 becomes type 2 and
	 * sets extraTurn. Each listed type moves the cursor and keeps the old position when the slot
	 * changes. Types 0 to 2 derive row and column from the slot, so slot 4 gives row 2, column 2;
	 * the other types use column 0.
	 */
	public void selectSlot(int slot, int type) {
		if (currentSlot != previousSlot) {
			return;
		}
		if (type <= 1) {
			if (mode == 1) {
				if (actionState >= mode) {
					return;
				}
			} else if (mode == 2) {
				if (actionState == 2 && type == 1) {
					extraTurn = true;
					type = 2;
				}
			}
		}

		if (type == 0) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			row = slot / 3 + 1;
			col = slot % 3 + 1;
		} else if (type == 1) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			row = slot / 3 + 1;
			col = slot % 3 + 1;
		} else if (type == 2) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			row = slot / 3 + 1;
			col = slot % 3 + 1;
		} else if (type == -2) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 1;
			// Types -2 and -3 place the cursor like 5 and 3 but are stored as action 0.
			type = 0;
		} else if (type == 5) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 1;
		} else if (type == -3) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 3;
			type = 0;
		} else if (type == 3) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 3;
			// Needs milk in the pail. Pours 10 at the mean freshness, or all with fullPour: 25 units
			// with 1000 freshness move 10 and 400.
			int feedRatio = pailFreshness / pailMilk;
			if (fullPour == 0) {
				int toSell = pailMilk - 10;
				if (toSell >= 0) {
					tankMilk += 10;
					tankFreshness += 10 * feedRatio;
					pailMilk -= 10;
					pailFreshness -= 10 * feedRatio;
				} else {
					tankMilk += pailMilk;
					tankFreshness += pailMilk * feedRatio;
					pailMilk = 0;
					pailFreshness = 0;
				}
			} else {
				tankMilk += pailMilk;
				tankFreshness += pailMilk * feedRatio;
				pailMilk = 0;
				pailFreshness = 0;
			}
		}

		this.actionState = type;
	}

	public void removeBarrels(int barrels) {
		// tankFreshness is rebuilt at the old per-unit rate: tankMilk 90 with tankFreshness 400
		// gives 4 each, so one barrel leaves 60 and 240.
		int per = (tankMilk != 0) ? tankFreshness / tankMilk : 0;
		tankMilk -= barrels * 30;
		if (tankMilk <= 0) {
			tankMilk = 0;
			tankFreshness = 0;
		} else {
			tankFreshness = tankMilk * per;
		}
	}

	/**
	 * Clamps to 0 to 100, so adding 30 to 80 gives 100.
	 */
	public int adjustFame(int delta) {
		fame += delta;
		if (fame > 100) {
			fame = 100;
		} else if (fame < 0) {
			fame = 0;
		}
		return this.fame;
	}
}
