class MilkMarket {

	public int merchantType;
	public int[] prices = new int[]{50, 80, 100, 150};
	public String[] originNames = new String[]{"Fresh Milk Co.",
			"Daily Milk Co.", "GrowFast IND.", "WiderMilk IND."};
	public int requiredFreshness;
	public int requiredQuantity;

	public int getPrice() {
		return prices[merchantType];
	}

	public void updateForDate(int year, int month) {
		int min = 0, max = 1;
		if (year < 2006 || (year == 2006 && month < 3)) {
			min = 0;
			max = 1;
		} else if (year < 2008 || (year == 2008 && month < 1)) {
			min = 0;
			max = 2;
		} else if (year < 2010 || (year == 2010 && month < 1)) {
			min = 0;
			max = 3;
		} else if (year < 2015 || (year == 2015 && month < 1)) {
			min = 0;
			max = 4;
		} else {
			min = 1;
			max = 4;
		}

		// randomRange excludes max, so before March 2006 only merchant type 0 can be drawn, and
		// from 2015 type 0 never is.
		merchantType = NumberUtil.randomRange(min, max);
		int base = min, half = max;
		switch (merchantType) {
			case 0:
				if (year < 2010) {
					base = 24 + (year - 2005);
				} else {
					base = 45;
				}
				half=3;
				break;
			case 1:
				if (year < 2010) {
					base = 40 + (year - 2005);
				} else {
					base = 60;
				}
				half=3;
				break;
			case 2:
				if (year < 2010) {
					base = 60 + (year - 2005);
				} else {
					base = 85;
				}
				half=3;
				break;
			case 3:
				if (year < 2010) {
					base = 70 + (year - 2005);
				} else {
					base = 90;
				}
				half=3;
				break;
		}

		// The +1 makes base + half reachable: base 26 with half 3 gives requiredFreshness 23 to 29.
		requiredFreshness = NumberUtil.randomRange(base - half, base + half + 1);
		if (requiredFreshness > 100) requiredFreshness = 100;
		// One barrel more per year past 2005, plus 0 to 2 random barrels.
		requiredQuantity = 3 + (year - 2005) + NumberUtil.randomRange(0, 3);
	}
}
