class Sequence {

	public int state = 4;
	public int grade;
	public int slot;
	public int remaining;
	public int[] offsets = new int[]{-1, 0, -2, 1};
	public int timer;

	public Sequence() {
		grade = -1;
		remaining = -1;
		timer = -1;
		slot = -1;
	}

	/**
	 * Returns a character code: state 3 alternates '0' and '1' for 10 ticks, state 2 runs '2' to
	 * '6' over 5 ticks, then -1.
	 */
	public int nextChar(boolean tick) {
		if (tick) {
			timer++;
		}
		if (state == 3) {
			if (timer >= 10) {
				state = 4;
				return -1;
			} else {
				return '0' + (timer % 2);
			}
		} else if (state == 2) {
			if (timer >= 5) {
				state = 4;
				return -1;
			} else {
				return '2' + (timer % 5);
			}
		}
		return -1;
	}

	public boolean advanceRow(boolean check, int slotIndex) {
		if (check) {
			timer++;
			// slotIndex 0 to 2 counts as row 4; slotIndex must stay below 15 to index offsets.
			int row = (slotIndex / 3 == 0) ? 4 : slotIndex / 3;
			int idx = row - 1;
			// Steps come every 15, 20 or 30 ticks plus the row offset; remaining caps seven above
			// its start value, then state becomes 2.
			switch (grade) {
				case 0:
					if (timer > 15 + offsets[idx]) {
						timer = 1;
						remaining++;
						if (remaining > 47) {
							timer = 0;
							remaining = 47;
							state = 2;
						}
						return true;
					}
					break;
				case 1:
					if (timer > 20 + offsets[idx]) {
						timer = 1;
						remaining++;
						if (remaining > 34) {
							timer = 0;
							remaining = 34;
							state = 2;
						}
						return true;
					}
					break;
				case 2:
					if (timer > 30 + offsets[idx]) {
						timer = 1;
						remaining++;
						if (remaining > 21) {
							timer = 0;
							remaining = 21;
							state = 2;
						}
						return true;
					}
					break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Six drops below the start value switch to state 3.
	 */
	public void decrement() {
		switch (grade) {
			case 0:
				remaining--;
				if (remaining < 35) {
					timer = 0;
					state = 3;
				}
				break;
			case 1:
				remaining--;
				if (remaining < 22) {
					timer = 0;
					state = 3;
				}
				break;
			case 2:
				remaining--;
				if (remaining < 9) {
					timer = 0;
					state = 3;
				}
				break;
		}
	}

	public void stop() {
		state = 4;
	}

	public void start(int slotIndex, int level) {
		slot = slotIndex;
		grade = level;
		timer = 1;
		// Levels other than 0 to 2 leave remaining unchanged.
		if (level == 2) {
			remaining = 14;
		} else if (level == 1) {
			remaining = 27;
		} else if (level == 0) {
			remaining = 40;
		}
		state = 0;
	}
}
