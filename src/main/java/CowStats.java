class CowStats {

	public boolean extraTurn;
	public int pendingCount;
	public int bigPail;
	public int totalFeed;
	public int cowCount;
	public int previousSlot;
	public int previousCol;
	public int previousRow;
	public int dealStreak;
	public int fame;
	public int mode;
	public int gun;
	public int bullets;
	public int estates;
	public int money;
	public int month;
	public int currentSlot;
	public int col;
	public int row;
	public int awards;

	public int actionState;
	// Takings of the last milk sale; storedValue is the tank's freshness total.
	public int revenue;
	public int storedValue;
	public int tanks;
	public int fullPour;
	public int stock;
	public int reserveCount;

	public int tickCounter = 0;
	public int year;

	public CowStats() {
		reset();
	}

	/**
	 * Mean feed per cow minus 20; with no cows this is -20.
	 */
	public int getAverageHappiness() {
		int avg = (cowCount != 0) ? totalFeed / cowCount : 0;
		return avg - 20;
	}

	public int getFeedDays() {
		return stock / 30;
	}

	/**
	 * Mean storedValue per stock unit, plus 20 when tanks is 1 or 40 when it is 2 or 3.
	 */
	public int getRevenuePerUnit() {
		int per = (stock != 0) ? storedValue / stock : 0;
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
	 * Returns the state before the step; state 2 repeats once when extraTurn is set.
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
	 * Capacity is 30 cows, or 60 with a long contract. Returns fill on a 0 to 90 scale, so 15 of
	 * 30 gives 45, or -1 when full.
	 */
	public int collectMilk(boolean check, int feedType) {
		int max = (bigPail == 0) ? 30 : 60;
		if (check) {
			if (cowCount < max) {
				switch (feedType) {
					case 0:
						totalFeed += 60;
						break;
					case 1:
						totalFeed += 40;
						break;
					case 2:
						totalFeed += 20;
						break;
				}
				cowCount++;
				return cowCount * 90 / max;
			} else {
				return -1;
			}
		} else {
			return cowCount * 90 / max;
		}
	}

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
		stock = 0;
		storedValue = 0;
		fullPour = 0;
		bigPail = 0;
		cowCount = 0;
		totalFeed = 0;
		mode = 0 + 1;
	}

	public void selectSlot(int slot, int type) {
		// Ignored while the two slots differ, which every slot change leaves true until
		// previousSlot is set equal again.
		if (currentSlot != previousSlot) {
			return;
		}
		if (type <= 1) {
			// In mode 2, a type 1 during action 2 becomes an extra turn of type 2.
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
			// Three-column grid, 1-based: slot 4 gives row 2, col 2.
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
			row = 0 + 1;
			type = 0;
		} else if (type == 5) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 0 + 1;
		} else if (type == -3) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 2 + 1;
			type = 0;
		} else if (type == 3) {
			if (currentSlot != slot) {
				previousSlot = currentSlot;
				previousRow = row;
				previousCol = col;
			}
			currentSlot = slot;
			col = 0;
			row = 2 + 1;
			// Needs at least one cow. Sells 10 at the mean feed, or all when fullPour: 25 cows
			// with 1000 feed move 10 and 400.
			int feedRatio = totalFeed / cowCount;
			if (fullPour == 0) {
				int toSell = cowCount - 10;
				if (toSell >= 0) {
					stock += 10;
					storedValue += 10 * feedRatio;
					cowCount -= 10;
					totalFeed -= 10 * feedRatio;
				} else {
					stock += cowCount;
					storedValue += cowCount * feedRatio;
					cowCount = 0;
					totalFeed = 0;
				}
			} else {
				stock += cowCount;
				storedValue += cowCount * feedRatio;
				cowCount = 0;
				totalFeed = 0;
			}
		}

		this.actionState = type;
	}

	public void addCows(int weeks) {
		// storedValue is rebuilt at the old per-unit rate: stock 90 with storedValue 400 gives 4
		// each, so one week leaves 60 and 240.
		int per = (stock != 0) ? storedValue / stock : 0;
		stock -= weeks * 30;
		if (stock <= 0) {
			stock = 0;
			storedValue = 0;
		} else {
			storedValue = stock * per;
		}
	}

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
