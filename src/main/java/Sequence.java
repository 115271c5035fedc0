class Sequence {

	public int state = 4;
	public int grade;
	public int slot;
	public int frame;
	public int[] offsets = new int[]{-1, 0, -2, 1};
	public int timer;

	public Sequence() {
		grade = -1;
		frame = -1;
		timer = -1;
		slot = -1;
	}

	/**
	 * Returns the next image, 48 being '0': state 3 alternates '0' and '1' for 10 ticks, state 2 runs
	 * '2' to '6' over 5 ticks, then -1.
	 */
	public int nextFrame(boolean tick) {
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

	public boolean age(boolean tick, int month) {
		if (tick) {
			timer++;
			// Months 1 and 2 count as season 4; month must stay below 15 to index offsets.
			int season = (month / 3 == 0) ? 4 : month / 3;
			int idx = season - 1;
			// Steps come every 15, 20 or 30 ticks plus the season offset; frame caps seven above
			// its start value, then state becomes 2.
			switch (grade) {
				case 0:
					if (timer > 15 + offsets[idx]) {
						timer = 1;
						frame++;
						if (frame > 47) {
							timer = 0;
							frame = 47;
							state = 2;
						}
						return true;
					}
					break;
				case 1:
					if (timer > 20 + offsets[idx]) {
						timer = 1;
						frame++;
						if (frame > 34) {
							timer = 0;
							frame = 34;
							state = 2;
						}
						return true;
					}
					break;
				case 2:
					if (timer > 30 + offsets[idx]) {
						timer = 1;
						frame++;
						if (frame > 21) {
							timer = 0;
							frame = 21;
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
				frame--;
				if (frame < 35) {
					timer = 0;
					state = 3;
				}
				break;
			case 1:
				frame--;
				if (frame < 22) {
					timer = 0;
					state = 3;
				}
				break;
			case 2:
				frame--;
				if (frame < 9) {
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
		// Levels other than 0 to 2 leave frame unchanged.
		if (level == 2) {
			frame = 14;
		} else if (level == 1) {
			frame = 27;
		} else if (level == 0) {
			frame = 40;
		}
		state = 0;
	}
}
