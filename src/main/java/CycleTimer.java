/**
 * Three-stage timer polled once per tick: every 20 polls after start it advances a stage and
 * returns 1, or returns 2 and stops after the third; takeTrigger cancels it.
 */
class CycleTimer {

	public int stage = 0;
	public int tick;

	public int pollStatus() {
		int result = 0;
		if (stage > 0) {
			tick++;
			if (tick > 20) {
				tick = 1;
				stage++;
				if (stage > 3) {
					stage = 0;
					result = 2;
				} else {
					result = 1;
				}
			}
		}
		return result;
	}

	public void start() {
		stage = 1;
		tick = 1;
	}

	public boolean takeTrigger() {
		if (stage > 0) {
			stage = 0;
			return true;
		}
		return false;
	}
}
