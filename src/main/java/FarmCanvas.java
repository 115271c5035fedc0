/*
 * Runs a farming and milk-trading game on a full-screen canvas. startThread launches run, which
 * calls repaint and serviceRepaints about every frameDelay milliseconds, and paint hands each
 * frame to processFrame. processFrame first gives the key stored by keyPressed to the handler of
 * the current scene, then calls that scene's update or draw method. Scenes are integer codes in
 * scene; handlers request a change through nextScene, which updates apply with enterScene,
 * enterFromMainMenu or returnToMenu. The static picture lives in backImage, moving parts are
 * repainted over restored background tiles, and farmState, plots, wolves, market and cartCounts
 * hold the game data that dirty, fullRedraw and dirtyRegions decide when to redraw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class FarmCanvas extends FullCanvas implements Runnable {
	/**
	 * Asks for a rebuild of the whole screen. paint clears it at the start of every frame, so it
	 * counts only when set during that frame, by a key handler or by the pendingRedraws countdown
	 * in processFrame.
	 */
	public boolean fullRedraw;
	/**
	 * Set by hideNotify. While it is true, processFrame still handles keys but skips the scene
	 * update; showNotify and the pendingRedraws countdown clear it.
	 */
	public boolean paused;
	/**
	 * Marks which parts of the farm changed this frame. updateFarm clears every entry after it
	 * asks for a repaint, so each frame starts clean.
	 */
	public boolean[] dirtyRegions;
	/**
	 * paint builds assets, lineHeight and the layout on the first call only, because they need a
	 * Graphics and the font metrics.
	 */
	public boolean firstPaint;
	/**
	 * Picks between loading every sprite and a reduced set; loaders and many drawing branches test
	 * it.
	 */
	public boolean highMemory;
	/**
	 * Set when leaving a game for the main menu. The next main-screen draw plays sound 0 once and
	 * clears it; otherwise that draw stops the sound.
	 */
	boolean playMenuMusic;
	/**
	 * Set by drawing code when it changed the screen; paint clears it after each frame.
	 */
	public boolean repaintNeeded;
	/**
	 * Asks the current scene to redraw its changing parts. paint clears it at the start of each
	 * frame, and handlers and entry methods set it again.
	 */
	public boolean dirty;
	public boolean running;
	/**
	 * Set when a cart count changes; drawStoreList then repaints only the selected slot and clears
	 * it.
	 */
	public boolean listDirty;
	/**
	 * Set when the store list must be drawn anew, for instance on a page change. updateStore
	 * passes it to drawStoreList as isFirstDraw, and drawStoreList clears it.
	 */
	public boolean selectionChanged;
	/**
	 * Draws into backImage, the off-screen copy of the static background.
	 */
	Graphics offGraphics;
	DirectGraphics directGraphics;
	/**
	 * Scene to go back to from help, options and top scores. enterFromMainMenu and
	 * handleGameMenuKey set it, to 1 or 23 for the title menus and 6 for the in-game menu.
	 */
	public int previousScene;
	/**
	 * Number of frames that still force fullRedraw after showNotify; processFrame counts it down.
	 */
	public int pendingRedraws;
	/**
	 * Position of the highlight bar in the title menu, recomputed from menuIndex at 11 pixels per
	 * item.
	 */
	int cursorX;
	int cursorY;
	/**
	 * Items chosen in the shop. Item lists index it like prices and estate lists like estatePrices
	 * (0 to 3); tradeItems, tradeEstates and clearCart empty it.
	 */
	public int[] cartCounts;
	/**
	 * Frame counter of the current scene, with a meaning per scene. On the farm it counts the
	 * frames of a month, with the merchant at 1000. It is also stored in the save slot.
	 */
	public int sceneTimer;
	/**
	 * The nine plots in a 3 by 3 grid; plot i sits at column i % 3 + 1 and row i / 3 + 1. drawPlot
	 * treats state 0 as a live cow, 2 and 3 as animations, and 4 as empty.
	 */
	Sequence[] plots;
	Font font;
	/**
	 * Current scene code; processFrame switches on it both for keys and for drawing.
	 */
	public int scene;
	public int centerX;
	public int centerY;
	public int screenHeight;
	public int[] flagBits;
	/**
	 * Entry i is the four-bit complement of flagBits[i], so ANDing clears just that estate bit: 14
	 * clears bit 1 and 7 clears bit 8.
	 */
	public int[] flagClearMasks;
	/**
	 * Prices of the four estates. drawEvents raises them in months 2 and 8 from 2006 on, and they
	 * are saved with the game.
	 */
	public int[] estatePrices;
	/**
	 * Screen-sized off-screen image holding the static background. Most scenes copy it to the
	 * screen before drawing their own parts.
	 */
	Image backImage;
	/**
	 * Step within the current scene; each scene uses its own codes, such as store page, merchant
	 * step or info page.
	 */
	public int subState;
	/**
	 * Pixel anchors of the farm grid from initLayout. Plots use columns 1 to 3 and rows 1 to 3,
	 * column 0 holds the status cells, and rows 4 and 5 the milk bar and panel.
	 */
	int[] columnX;
	int[] rowY;
	/**
	 * Loading step of loadFarm. Callers set it to -1 so that the first call runs step 0.
	 */
	public int transitionStep;
	/**
	 * Keeps loadFarm's reloadImages argument across frames, because scene 27 calls loadFarm again
	 * with this value.
	 */
	private boolean reloadImages;
	public String typedText;
	/**
	 * keyPressed stores the key code and sets keyState to 1. processFrame handles it once and
	 * resets keyState to 0, or to 1 when a handler set 2, so the replaced lastKey is handled again
	 * on the next frame.
	 */
	int lastKey;
	int keyState;
	/**
	 * run keeps looping only while this refers to the running thread, so setting it to null ends
	 * the loop.
	 */
	Thread gameThread;
	/**
	 * Highlighted menu item. slideMerchant and the store list also reuse it as a counter or as the
	 * previous selection.
	 */
	public int menuIndex;
	/**
	 * This month's merchant: required freshness and quantity, unit price and merchantType, set by
	 * updateForDate at farm frame 1000.
	 */
	MilkMarket market;
	public int tickCounter;
	/**
	 * Top-scores popup step. paintTopScores moves it from 0 to 1 and, after drawing the table, to
	 * 2.
	 */
	public int popupState;
	/**
	 * Requested scene, or -1 for none. The update of the current scene applies it.
	 */
	public int nextScene;
	MIDlet midlet;
	public short[] pixelBuffer;
	public int[] prices;
	/**
	 * Item texts, two lines per item: entries 0 to 19 belong to the ten items and 20 to 27 to the
	 * four estates, whose first line also serves as the estate name.
	 */
	public String[] explainText;
	/**
	 * Total of the checkout list, then the money moved by tradeItems or tradeEstates; settleSale
	 * reuses it for the deal bonus shown by drawDealResult.
	 */
	public int totalValue;
	/**
	 * Save dialog answer: 0 waiting, 1 confirmed, -1 cancelled, 2 saved and returning to the farm.
	 */
	public int dialogResult;
	/**
	 * Target frame length in milliseconds used by run.
	 */
	public int frameDelay;
	/**
	 * Mixed layout values from initLayout: 0 and 1 place the shop money box and the shop picture,
	 * 2 to 4 are the dialog box margin, top and height.
	 */
	int[] panelY;
	/**
	 * Selection or counter, depending on the scene: store row, info page, help page, checkout
	 * frame, or the deal outcome 1, 0 or -1 read by drawDealResult and slideMerchant.
	 */
	public int menuSelection;
	/**
	 * Store list rectangle as x, y, width and height; it shows three rows of lineHeight + 3
	 * pixels.
	 */
	int[] storeBox;
	String[] menuItems;
	/**
	 * Font height, set on the first paint; text layouts step by it.
	 */
	public int lineHeight;
	/**
	 * Nine store menu labels, three per menu page, taken from the store text pack.
	 */
	String[] storeNames;
	/**
	 * Four two-line clerk greetings, taken from the store text pack starting at its tenth line.
	 */
	String[] greetings;
	/**
	 * Size of the fame change from the last deal, shown by drawDealResult.
	 */
	public int lastFameGain;
	/**
	 * Image slots, packs, text and sound. It is created in the first paint, so scene code runs
	 * only after that.
	 */
	GameGraphics assets;
	/**
	 * Rows of score and packed date; only the first five are read, written and shown.
	 */
	public int[][] highScores = new int[10][2];
	/**
	 * Money, date, fame, milk and owned items, read and changed throughout and saved by writeSave.
	 */
	CowStats farmState;
	/**
	 * Stored as the second options byte by syncOptions.
	 */
	public int soundFlag;
	public int screenWidth;
	/**
	 * Wolf raid state. Its stage selects the wolf picture 56 + stage, and stage 0 draws none.
	 */
	CycleTimer wolves;

	/**
	 * Builds the game objects and buffers. assets is not made here but in the first paint, because
	 * it needs a Graphics.
	 */
	public FarmCanvas(MIDlet midlet) {
		firstPaint = true;
		running = true;
		dirtyRegions = new boolean[12];
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		keyState = 0;
		playMenuMusic = false;
		directGraphics = null;
		// The order matches the cases of handleGameMenuKey: resume, help, load, save, options,
		// main menu.
		menuItems = new String[] { "Resume", "Help", "Load Game", "Save Game", "Option", "Main Menu" };
		// Price per cart slot. The same index picks the item everywhere else: 0 to 2 are cows by
		// grade, 3 adds to farmState.bullets, 4 sets gun, 5 and 6 are the two tanks, 7 is
		// bigPail, 8 is fullPour and 9 switches mode to 2 (see tradeItems). Selling pays
		// half, rounded down.
		prices = new int[] { 1000, 500, 200, 30, 150, 5000, 9000, 3000, 4000, 5000 };
		estatePrices = new int[] { 5000, 10000, 15000, 20000 };
		// Index 1 to 4 is the single bit of estate 0 to 3 in farmState.estates. Index 0 is the
		// empty set, used to test for owning no estate at all.
		flagBits = new int[] { 0, 1, 2, 4, 8 };
		flagClearMasks = new int[] { 15, 14, 13, 11, 7 };
		cartCounts = new int[10];
		gameThread = null;
		this.midlet = midlet;
		// devices reporting a tiny heap run in low-detail mode
		if (Runtime.getRuntime().totalMemory() < 1000L) {
			highMemory = false;
		} else {
			highMemory = true;
		}
		repaintNeeded = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		columnX = new int[4];
		rowY = new int[6];
		storeBox = new int[4];
		panelY = new int[5];
		storeNames = new String[9];
		greetings = new String[8];
		explainText = new String[28];
		// The background buffer matches the screen size because it is always copied to the screen
		// at 0, 0.
		backImage = Image.createImage(screenWidth, screenHeight);
		offGraphics = backImage.getGraphics();
		offGraphics.setFont(font);
		plots = new Sequence[9];
		for (int i = 0; i < plots.length; i++) {
			plots[i] = new Sequence();
		}
		farmState = new CowStats();
		wolves = new CycleTimer();
		market = new MilkMarket();
		// Starts at scene 0, the logo, with sceneTimer -1 so that drawLogoScene loads on its first
		// call.
		initState();
	}

	/**
	 * Buy-list input. Direction 1 adds one of item target when canAffordItem accepts the whole
	 * cart plus one more and the item's limit allows it; direction -1 removes one.
	 */
	public void adjustStock(int target, int direction) {
		boolean available;

		if (direction == 1) {
			if (!canAffordItem(target))
				return;

			// Cows need a place: count adds the plots with a live cow and the cows already in the
			// cart, and one more fits only while that is under 9. With 6 live cows and 2 in the
			// cart, count is 8 and a third is refused only after it.
			int count = 0;
			switch (target) {
			case 0:
			case 1:
			case 2:
				for (int i = 0; i < plots.length; i++) {
					if (plots[i].state == 0) {
						count++;
					}
					if (i < 3 && cartCounts[i] > 0) {
						count += cartCounts[i];
					}
				}
				if (count < 9) {
					addToCart(target);
				}
				return;
			case 3:
				// At most 6 bullets in total: owning 4 with 2 in the cart gives 6, which blocks
				// another.
				available = farmState.bullets + cartCounts[target] < 7;
				if (available) {
					addToCart(target);
				}
				return;
			case 4:
				// One-off items: allowed only when not owned and not already in the cart.
				available = farmState.gun == 0 && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			case 5:
				// Tank 5 adds the value 1 to farmState.tanks and tank 6 adds 2, so 3 means both.
				// Tanks 0 or 2 therefore means tank 5 is not owned yet.
				available = (farmState.tanks == 0 || farmState.tanks == 2) && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			case 6:
				// Tanks 0 or 1 means tank 6 is not owned yet.
				available = (farmState.tanks == 0 || farmState.tanks == 1) && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			case 7:
				available = farmState.bigPail == 0 && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			case 8:
				available = farmState.fullPour == 0 && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			case 9:
				// Item 9 is offered only while mode is 1.
				available = farmState.mode == 1 && cartCounts[target] <= 0;
				if (available) {
					addToCart(target);
				}
				return;
			default:
				break;
			}
		} else if (direction == -1 && target >= 0 && target <= 9 && cartCounts[target] > 0) {
			// Removing stops at zero, since the count must stay above 0 to be decremented.
			cartCounts[target]--;
			dirty = true;
			listDirty = true;
		}
	}

	/**
	 * Shared by the shop inputs; the two flags make the store list redraw the changed slot.
	 */
	public void addToCart(int target) {
		cartCounts[target]++;
		dirty = true;
		listDirty = true;
	}

	/**
	 * Runs once per farm frame after the plots and the cursor, and fires timed events by
	 * sceneTimer: the award, the ending at frame 11 of year 2013 month 1, the house price rise at
	 * 500, and the wolf chance at 200 and 400.
	 */
	public void drawEvents(Graphics g) {
		// Award: dealStreak has reached 6 (settleSale caps it there after successful deals in a row).
		// It is checked at frame 10 when month is 2 or 8.
		if (sceneTimer == 10 && farmState.dealStreak == 6 && (farmState.month == 2 || farmState.month == 8)) {
			// The award picture is image 60. When it is not in memory, picture 5 is drawn straight
			// from the game pack instead.
			if (assets.images[60] == null) {
				assets.openPack("game");
				assets.drawPackImage(g, 5, centerX, 10, Graphics.TOP | Graphics.HCENTER);
				assets.closePack();
			} else {
				assets.drawImage(g, 60, centerX, 10, Graphics.TOP | Graphics.HCENTER);
			}
			// The prize grows with each award: the first pays 200 and the third 600.
			int prize = (farmState.awards + 1) * 200;
			assets.drawPopup(g, new String[] { "Excellent Performance", "awarded", "Fame +2", "Prize:" + prize + "$" }, 100,
					(lineHeight + 1) * 4, lineHeight);

			farmState.adjustFame(2);
			farmState.money += prize;
			farmState.awards++;
			// dealStreak restarts at 0, so the next award needs another full run of deals.
			farmState.dealStreak = 0;

			// drawMoney changes only backImage, so copying just its top 9 rows shows the new
			// amount without covering the popup.
			drawMoney();
			g.setClip(0, 0, screenWidth, 9);
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);

			repaintNeeded = true;
			// Scene 8 keeps the popup until a key: processFrame then sets subState 21, and
			// updateMessage returns to the farm.
			nextScene = 8;

			enterScene(g);

			return;
		}
		if (sceneTimer != 200 && sceneTimer != 400) {
			if (sceneTimer == 11 && farmState.year == 2013 && farmState.month == 1) {
				showEnding(g, 16, false);
				return;
			}
			if (sceneTimer == 500 && farmState.year >= 2006 && (farmState.month == 2 || farmState.month == 8)) {
				drawMessage(g, "House Price Increased");

				repaintNeeded = true;

				// Each price rises by a twentieth, rounded down: 15000 becomes 15750.
				for (int n = 0; n < estatePrices.length; n++) {
					estatePrices[n] += estatePrices[n] / 20;
				}

				nextScene = 8;
				enterScene(g);
			}
		} else if (farmState.year > 2005 || (farmState.year == 2005 && farmState.month > 8)) {
			// wolves become rarer as the years pass
			int range = 10 - (farmState.year - 2005);
			// Worked values: year 2005 gives 10, capped to 6; 2009 gives 6; 2012 gives 3;
			// 2015 and later give 0 or less, and 1 is passed instead.
			int cappedRange = range > 6 ? 6 : range;
			// This branch runs at frames 200 and 400 from year 2005 after month 8 on. A hit starts
			// the wolf timer and draws the wolves at once.
			if (NumberUtil.randomRange(0, cappedRange <= 0 ? 1 : cappedRange) < 3) {
				wolves.start();

				updateWolves(g, false);
			}
		}

		// dirtyRegions[11] is set when a plot is emptied by drawPlot or updateWolves, and by
		// resetLevel. The broke check therefore runs only after such a change.
		if (dirtyRegions[11] && estimateSellValue() < 200) {
			// Showing the ending with broke true adds the broke note before it.
			showEnding(g, 15, true);
		}
	}

	/**
	 * Draws the top-scores popup in two calls: the first only moves popupState to 1, the second
	 * draws the box and the table and sets 2, after which nothing more is drawn here.
	 */
	public void paintTopScores(Graphics g) {
		int yPos, menuWidth, menuTop, menuLeft;

		if (popupState < 1) {
			popupState = 1;
		} else if (popupState == 1) {
			int blink = tickCounter % 2;
			assets.drawFrame(g, 100, (lineHeight + 1) * 6 + 8);
			if (blink == 0) {
				g.drawString("Accessing...", centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);
			}

			menuWidth = 120;

			int height = (lineHeight + 1) * 8 + 12;
			menuTop = (screenHeight - height) / 2;
			menuLeft = (screenWidth - menuWidth) / 2;

			assets.drawFrame(g, menuWidth, height);
			g.drawString("<< Top Scores >>", centerX, menuTop, Graphics.TOP | Graphics.HCENTER);

			yPos = menuTop + (lineHeight + 7);

			g.setColor(0x000000);
			g.drawString("No.", menuLeft, yPos, Graphics.TOP | Graphics.LEFT);
			g.drawString("Rank", menuLeft + 45, yPos, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Date", menuLeft + 95, yPos, Graphics.TOP | Graphics.HCENTER);

			yPos += (lineHeight + 2);

			for (int j = 0; j < 5; j++) {
				// Rows with a zero score or date stay blank. The shifts unpack the date: << 16 >>
				// 24 keeps bits 8 to 15 for the month and << 24 >> 24 the low byte for the day.
				if (highScores[j][0] > 0 && highScores[j][1] > 0) {
					g.drawString(String.valueOf(j + 1), menuLeft, yPos, Graphics.TOP | Graphics.LEFT);
					g.drawString(String.valueOf(highScores[j][0]), menuLeft + 45, yPos, Graphics.TOP | Graphics.HCENTER);
					// date is packed as year << 16 | month << 8 | day
					g.drawString(
							new StringBuffer().append(String.valueOf(highScores[j][1] >> 16)).append("-")
									.append(String.valueOf(highScores[j][1] << 16 >> 24)).append("-")
									.append(String.valueOf(highScores[j][1] << 24 >> 24)).toString(),
							menuLeft + 120, yPos, Graphics.TOP | Graphics.RIGHT);
				}
				yPos += lineHeight + 2;
			}

			g.drawString("<Exit: 5 key>", screenWidth / 2, yPos + 2, Graphics.TOP | Graphics.HCENTER);
			popupState = 2;
		}
	}

	public void clearCart() {
		for (int i = 0; i < cartCounts.length; i++) {
			cartCounts[i] = 0;
		}
	}

	/**
	 * True as soon as any of the twelve regions is marked: 0 to 8 are plots, 9 the tool overlay,
	 * 10 the wolves, and 11 an emptied plot.
	 */
	public boolean hasDirtyTiles() {
		boolean value = false;

		int count = dirtyRegions.length;
		for (int n = 0; n < count; n++) {
			value = dirtyRegions[n];
			if (value)
				break;
		}
		return value;
	}

	public void setAllDirty(boolean value) {
		for (int n = 0; n < dirtyRegions.length; n++) {
			dirtyRegions[n] = value;
		}
	}

	/**
	 * Draws the money figure into backImage, not onto the screen, so callers copy backImage to
	 * show it. Money of zero or less shows 0.
	 */
	public void drawMoney() {
		offGraphics.setColor(0x000000);
		offGraphics.fillRect(44, 2, 52, 5);

		String money = "0";

		if (farmState.money > 0)
			money = NumberUtil.formatWithCommas(farmState.money + "");

		assets.drawText(offGraphics, money, 96, 2, 1);
	}

	public void drawFreshnessBar(Graphics g, int width) {
		int freshness = farmState.getPailFreshness();

		// Red is fixed at 255. Green is 195 plus one and a half times freshness, and blue is six
		// times it. Freshness 20 gives green 225 and blue 120; freshness 40 gives 0xFFFFF0. The
		// channels stay within 255 only up to 40.
		g.setColor(0xFF0000 + (195 + freshness + freshness / 2 << 8) + freshness * 6);

		// The bar is width * 3 / 2 pixels long: an amount of 60 gives 90 pixels.
		g.fillRect(28, rowY[4] + 3, width * 3 / 2, 5);
	}

	/**
	 * Lists the cart for checkout and sets totalValue, which tradeItems then applies: mode 1 is a
	 * purchase at full price, any other mode a sale at half price, rounded down per item.
	 */
	public void drawPurchaseList(Graphics g, int mode) {
		int height, width, top, i, listed, left;

		g.setClip(0, 0, screenWidth, screenHeight);
		drawDialogBox(g, "", "", Graphics.TOP | Graphics.HCENTER);

		width = 120;
		height = (lineHeight + 1) * 7;
		assets.drawFrame(g, width, height);

		left = (screenWidth - width) / 2;
		top = (screenHeight - height) / 2 - 3;
		totalValue = 0;
		listed = 0;

		if (mode == 1) {
			g.drawString("Purchase List", centerX, top, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("Sales List", centerX, top, Graphics.TOP | Graphics.HCENTER);
		}

		for (i = 0; i < cartCounts.length; i++) {
			if (cartCounts[i] > 0) {
				if (mode == 1) {
					totalValue += cartCounts[i] * prices[i];
				} else {
					// items are sold back at half price
					totalValue += cartCounts[i] * (prices[i] / 2);
				}

				top += lineHeight + 2;

				// The sixth listed entry starts the second column 50 pixels to the right, back on
				// the first row.
				if (++listed == 6) {
					// continue in a second column
					top = (screenHeight - height) / 2 - 3 + lineHeight + 2;
					left += 50;
				}

				// Items 0 to 8 share three strips of three 12-pixel frames, so i % 3 picks the
				// frame: item 7 is frame 1 of image 66.
				int frame = i % 3;
				switch (i) {
				case 0:
				case 1:
				case 2:
					assets.drawRegion(g, 64, left, top, 0, frame * 12, 22, 12);
					break;
				case 3:
				case 4:
				case 5:
					assets.drawRegion(g, 65, left, top, 0, frame * 12, 22, 12);
					break;
				case 6:
				case 7:
				case 8:
					assets.drawRegion(g, 66, left, top, 0, frame * 12, 17, 12);
					break;
				case 9:
					assets.drawImage(g, 67, left, top, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
				g.drawString(new StringBuffer().append("X").append(cartCounts[i]).toString(), left + 24, top,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		if (listed == 0) {
			top = (screenHeight - height) / 2 + (lineHeight + 2) * 6 - 3;
			if (mode == 1) {
				g.drawString("No Purchase List", centerX, top, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("No Sales List", centerX, top, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			// The total goes in the seventh row slot, however many entries are listed.
			top = (screenHeight - height) / 2 + (lineHeight + 2) * 6 - 3;
			g.drawString(new StringBuffer().append("Total Amount:").append(totalValue).append("$").toString(), centerX, top,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the options box: one bar per volume step or [OFF], and a small marker next to the row
	 * chosen by menuSelection.
	 */
	public void drawOptions(Graphics g) {
		int height, width, top, left;
		height = (lineHeight + 1) * 4;

		width = 120;
		assets.drawFrame(g, width, height);

		left = centerX;
		top = (screenHeight - height) / 2 - 3;
		top += 5;

		g.drawString("<< Option >>", left, top, Graphics.TOP | Graphics.HCENTER);

		top += lineHeight + 2 + 5;

		left = (screenWidth - 120) / 2 + 18;
		left -= 5;

		g.drawString("Sound Effect", left, top, Graphics.TOP | Graphics.LEFT);

		if (assets.volume != 0) {
			// one bar per volume step
			for (int n = 0; n < assets.volume; n++) {
				g.fillRect(80 + left + n * 5, top, 3, lineHeight);
			}
		} else
			g.drawString("[OFF]", left + 80, top, Graphics.TOP | Graphics.LEFT);

		top = top + lineHeight + 2 + 2;

		g.drawString("<Confirm: 5 key>", centerX, top, Graphics.TOP | Graphics.HCENTER);

		left -= 13;

		// The marker sits near the Sound Effect row when menuSelection is 0, and each step moves
		// it down one row.
		g.fillRect(left + 2, top - (lineHeight + 2) + (lineHeight + 2) * menuSelection - 2 + 2, 4, 8);
	}

	/**
	 * Redraws one plot over its restored background and marks it in dirtyRegions. updateFarm
	 * passes isAnimationFrame true once per frame, the full redraw paths pass false.
	 */
	public void drawPlot(Graphics g, int plotIdx, boolean isAnimationFrame) {
		int col, row, icon;
		switch (plots[plotIdx].state) {
		case 0:
			// A live cow is redrawn only when age reports a change or the scene is dirty.
			if (plots[plotIdx].age(isAnimationFrame, farmState.month) || dirty) {
				col = plotIdx % 3 + 1;
				row = plotIdx / 3 + 1;

				icon = plots[plotIdx].frame;
				// these frames are not loaded in low-memory mode
				if (!highMemory && (icon == 34 || icon == 47))
					icon = 21;

				// The restored cell is 24 by 24 with its top left 12 pixels left of and 24 above
				// the anchor, matching the bottom-centred sprite.
				assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
				assets.drawImage(g, icon, columnX[col], rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
				dirtyRegions[plotIdx] = true;
			}
			return;

		case 2:
		case 3:
			col = plotIdx % 3 + 1;
			row = plotIdx / 3 + 1;

			// The returned value picks the picture; -1 ends the animation by clearing the cell and
			// flagging region 11, and values below -1 draw nothing.
			icon = plots[plotIdx].nextFrame(isAnimationFrame);

			if (plots[plotIdx].state == 2 && !highMemory) {
				// only two death frames are loaded in low-memory mode
				icon = 48 + icon % 2;
			}
			if (icon == -1) {
				assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
				dirtyRegions[plotIdx] = true;
				dirtyRegions[11] = true;
			} else if (icon > -1) {
				assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
				assets.drawImage(g, icon, columnX[col], rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
				dirtyRegions[plotIdx] = true;
			}
			return;

		case 4: // empty plot
			return;
		default:
			return;
		}
	}

	public void drawEndingScreen(Graphics g) {
		assets.clearScreen(g, 0);

		// y is the top of the text area, which centres 80 pixels of pictures plus four text lines;
		// the pictures sit 80 and 40 pixels above it.
		int y = (screenHeight - (80 + lineHeight * 4)) / 2 + 80;

		assets.drawImage(g, 0, centerX, y - 80, Graphics.TOP | Graphics.HCENTER);
		assets.drawImage(g, 1, centerX, y - 40, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Scene 26 asks before a new game replaces saved data. processFrame sets dirty before each
	 * call, so the popup and its soft-key bar are drawn every frame; the answer is handled in
	 * processFrame.
	 */
	public void drawOverwriteDialog(Graphics g) {
		String[] menu;

		if (dirty) {

			menu = new String[] { "Previous data will ", "be deleted?", "Start a new game?", "1.OK  2.Back" };
			assets.drawPopup(g, menu, 110, (lineHeight + 1) * 4, lineHeight);

			g.setColor(0xFFFFFF);
			g.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);

			g.setColor(0x000000);
			g.drawString("OK", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Back", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);

			dirty = false;
		}
	}

	/**
	 * Draws the cursor and the result of farmState.advanceState. The action code picks the tool
	 * picture put on the selected cell and any side effect; a negative code draws nothing new.
	 */
	public void drawFarm(Graphics g) {
		int action = farmState.advanceState();
		// currentSlot is a plot 0 to 8, -1 for the milk cell chosen with key 0, or -2 for the
		// status cell chosen with *; col and row locate it on the grid.
		int slot = farmState.currentSlot;
		int col = farmState.col;
		int row = farmState.row;
		int prevSlot = farmState.previousSlot;
		int prevCol = farmState.previousCol;
		int prevRow = farmState.previousRow;

		// If the current or previous cell was repainted this frame, a cursor with no action is
		// forced to action 0 so its tool picture is put back on top.
		if (slot >= 0 && prevSlot >= 0 && (dirtyRegions[slot] || dirtyRegions[prevSlot]) && action < 0)
			action = 0;

		// cursor moved: restore the previously selected cell
		if (slot != prevSlot) {

			// Cell (0, 1) is the status cell, whose saved background is 26 by 23 and sits one
			// pixel further left and lower, so it uses other offsets.
			if (prevCol == 0 && prevRow == 1) {
				assets.restoreTile(g, prevCol, prevRow, columnX[0] - 13, rowY[prevRow] - 23);
			} else {
				assets.restoreTile(g, prevCol, prevRow, columnX[prevCol] - 12, rowY[prevRow] - 24);
			}

			// After clearing, the old cell gets its own content back: the status icons for -2 or
			// the plot picture for 0 to 8.
			if (prevSlot != -3) {
				if (prevSlot == -2) {
					drawStatusIcons(g);
				} else if (prevSlot != -1 && prevSlot >= 0 && prevSlot <= 8) {
					drawPlot(g, prevSlot, false);
				}
			}

			// Remembering the new cell makes this restore run once per move.
			farmState.previousSlot = slot;
			farmState.previousCol = col;
			farmState.previousRow = row;
		}

		switch (action) {
		case 0:
			if (slot < 0) {
				if (col == 0 && row == 1) {
					assets.restoreTile(g, col, row, columnX[col] - 13, rowY[row] - 23);
				} else {
					assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
				}
			} else if (plots[slot].state == 4) {
				assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
			} else {
				drawPlot(g, slot, false);
			}
			// The action code doubles as the image index of the tool picture, drawn two pixels
			// right of the anchor.
			assets.drawImage(g, action, columnX[col] + 2, rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
			dirtyRegions[9] = true;
			break;
		case 1:
		case 2:
			// Empty plots only get their background back. Otherwise action 1 plays a sound and
			// action 2 milks the plot.
			if (plots[slot].state == 4) {
				assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
			} else {
				if (action == 1) {
					assets.playSound(6);
				} else if (action == 2) {
					// The plot is decremented only when collectMilk reports a positive amount, and
					// that amount also sets the freshness bar length.
					int amount = farmState.collectMilk(true, plots[slot].grade);
					if (amount > 0) {
						drawFreshnessBar(g, amount);
						plots[slot].decrement();
					}
				}
				drawPlot(g, slot, false);
			}

			assets.drawImage(g, action, columnX[col] + 2, rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
			dirtyRegions[9] = true;
			break;
		case 3:
		case 4:
			assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);
			assets.drawImage(g, action, columnX[col], rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
			dirtyRegions[9] = true;
			// Action 3, chosen with key 0 while pailMilk is above 0, also plays a sound and
			// redraws the milk panel.
			if (action == 3) {
				assets.playSound(2);
				drawMilkPanel(g);
			}
			break;
		case 5:
		case 6:
			// Actions 5 and 6 belong to the status cell and so use its 26 by 23 offsets.
			assets.restoreTile(g, col, row, columnX[col] - 13, rowY[row] - 23);
			assets.drawImage(g, action, columnX[col], rowY[row], Graphics.BOTTOM | Graphics.HCENTER);
			if (action == 5) {
				assets.playSound(1);
			} else if (action == 6) {
				// Action 6 spends one unit of farmState.bullets, which the info page lists as
				// bullets.
				farmState.bullets--;
				// When takeTrigger reports a hit, the wolves' 18 by 19 area at (72, 16) is
				// restored, which removes them from the screen.
				if (wolves.takeTrigger()) {
					assets.restoreTile(g, 2, 0, 72, 16);
					dirtyRegions[10] = true;
				}
			}

			dirtyRegions[9] = true;
			break;
		default:
			break;
		}

		// The wolves at (81, 36) overlap plot 1. They are redrawn whenever plot 1, or a cursor drawn
		// on it, changed, provided wolves.stage is above 0.
		if ((dirtyRegions[1] || dirtyRegions[9] && (slot == 1 || prevSlot == 1)) && wolves.stage > 0) {
			assets.drawImage(g, 56 + wolves.stage, 81, 36, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the ruled table of the milk panel: horizontal lines every lineHeight + 1 pixels from
	 * rowY[5] down, three vertical lines down to the last full row, and a dark green fill below.
	 */
	public void drawBackground(Graphics g) {

		g.setColor(0x000000);

		int top;
		for (top = rowY[5]; top < screenHeight; top += 1 + lineHeight) {
			g.drawLine(0, top, screenWidth, top);
		}

		// When the loop ends past the screen, stepping back gives the last line drawn, where the
		// vertical lines stop.
		if (top > screenHeight) {
			top -= (1 + lineHeight);
		}

		g.drawLine(0, rowY[5], 0, top);
		g.drawLine(centerX, rowY[5], centerX, top);
		g.drawLine(screenWidth - 1, rowY[5], screenWidth - 1, top);

		g.setColor(0x044604);
		g.fillRect(0, top + 1, screenWidth, screenHeight - top - 1);
	}

	/**
	 * Draws the in-game menu popup and highlights menuItems[menuIndex] by drawing it in white and
	 * again in black one pixel up and left, with the soft-key bar below.
	 */
	public void drawMenu(Graphics g) {
		int height = (lineHeight + 1) * menuItems.length + 2;
		int top = (screenHeight - lineHeight * menuItems.length) / 2;
		// Items start no higher than y 44: a 208-pixel screen with 13-pixel text gives 65 then 66,
		// a 128-pixel screen clamps to 43 then 44.
		int itemTop = top < 43 ? 43 : top;

		itemTop++;
		assets.drawPopup(g, menuItems, 70, height, lineHeight);
		int y = itemTop + (lineHeight + 2) * menuIndex;

		g.setColor(0xFFFFFF);
		g.drawString(menuItems[menuIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
		g.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
		g.setColor(0x000000);

		g.drawString(menuItems[menuIndex], centerX - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Select", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Back", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Redraws the status cell: picture 56 while bullets are left and picture 55 once the gun is
	 * owned.
	 */
	public void drawStatusIcons(Graphics g) {
		assets.restoreTile(g, 0, 1, columnX[0] - 13, rowY[1] - 23);
		if (farmState.bullets > 0) {
			assets.drawImage(g, 56, columnX[0] - 2, rowY[1] - 10, Graphics.BOTTOM | Graphics.HCENTER);
			dirtyRegions[9] = true;
		}
		if (farmState.gun == 1) {
			assets.drawImage(g, 55, columnX[0] + 2, rowY[1], Graphics.BOTTOM | Graphics.HCENTER);

			dirtyRegions[9] = true;
		}
	}

	/**
	 * Estate checkout list. totalValue adds the full estate prices for both buying and selling.
	 */
	public void drawEstateList(Graphics g, int mode) {
		drawDialogBox(g, "", "", Graphics.TOP | Graphics.HCENTER);

		int width = 120;
		int height = (lineHeight + 1) * 6;
		assets.drawFrame(g, width, height);

		int left = (screenWidth - width) / 2;
		int top = (screenHeight - height) / 2 - 3;

		totalValue = 0;
		int listed = 0;
		if (mode == 1) {
			g.drawString("Estate Purchase List", centerX, top, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("Estate Sales List", centerX, top, Graphics.TOP | Graphics.HCENTER);
		}

		for (int i = 0; i < 4; i++) {
			if (cartCounts[i] > 0) {
				totalValue += cartCounts[i] * estatePrices[i];
				top += lineHeight + 2;
				listed++;
				switch (i) {
				case 0:
				case 1:
				case 2:
				case 3:
					// Each estate is the house picture plus an 8 by 9 mark taken from x 20 + i * 8
					// of image 68, one mark per estate.
					assets.drawRegion(g, 68, left, top, 0, 0, 20, 12);
					assets.drawRegion(g, 68, left + 14, top + 3, 20 + i * 8, 4, 8, 9);
					break;
				default:
					break;
				}
				// The estate name is the first explain line of that estate.
				g.drawString(explainText[20 + i * 2], left + 34, top, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (listed == 0) {
			top = (screenHeight - height) / 2 + (lineHeight + 2) * 5 - 3;
			if (mode == 1) {
				g.drawString("No Purchase List", centerX, top, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("No Sales List", centerX, top, Graphics.TOP | Graphics.HCENTER);
			}

		} else {
			top = (screenHeight - height) / 2 + (lineHeight + 2) * 5 - 3;
			g.drawString(new StringBuffer().append("Total Amount:").append(totalValue).append("$").toString(), centerX, top,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Rebuilds the milk panel with barrels, tank freshness and fame, and a freshness bar sized by
	 * collectMilk(false, -1).
	 */
	public void drawMilkPanel(Graphics g) {
		int amount = farmState.collectMilk(false, -1);

		g.setColor(0x044604);
		// The bar track is cleared to its dark colour first, because the new bar may be shorter
		// than the old one.
		g.fillRect(28, rowY[4] + 3, 135, 5);

		g.setColor(0x49B7FF);
		g.fillRect(centerX, rowY[5], centerX, screenHeight - (rowY[5] - 10));
		drawFreshnessBar(g, amount);

		g.setColor(0xFFFFFF);
		g.drawString("Milk Quantity", centerX / 2, rowY[5] + 1 + 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(farmState.getBarrels() + " Barrel", screenWidth - 2, rowY[5] + 1 + 2, Graphics.TOP | Graphics.RIGHT);

		g.drawString("Milk freshness", centerX / 2, rowY[5] + lineHeight + 2 + 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(new StringBuffer().append(farmState.getTankFreshness()).append("").toString(), screenWidth - 2,
				rowY[5] + lineHeight + 2 + 2, Graphics.TOP | Graphics.RIGHT);

		g.drawString("Fame", centerX / 2, rowY[5] + lineHeight * 2 + 3 + 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(new StringBuffer().append(farmState.fame).append("").toString(), screenWidth - 2,
				rowY[5] + lineHeight * 2 + 3 + 2, Graphics.TOP | Graphics.RIGHT);

		// drawBackground draws the ruling last, over the text rows.
		drawBackground(g);
	}

	/**
	 * Paints the title scenery into backImage, copies it to the screen and draws the menu box; the
	 * same steps as drawMenuButtons, without the Back label.
	 */
	public void drawMainScreen(Graphics g) {
		drawScenery();
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (playMenuMusic) {
			assets.playSound(0);
			playMenuMusic = false;
		} else {
			assets.stopSound();
		}
		int left = screenWidth - 67;
		int top = screenHeight - 84;
		int step = 11;
		cursorX = left + 4;
		cursorY = top + 3 + menuIndex * step;

		g.setColor(0x6F68A0);
		// The box is 35 pixels tall for the three-item submenu and 67 for the six-item main menu,
		// by the same test as drawMenuButtons.
		g.fillRect(left, top + 1, 63, scene != 1 && (scene == 1 || scene == 23 || previousScene != 1) ? 35 : 67);
		g.setColor(0x6F2050);
		g.fillRect(cursorX, cursorY, 55, 8);
		assets.drawImage(g, 1, left, top, Graphics.TOP | Graphics.LEFT);

		dirty = true;
	}

	/**
	 * Paints the title scenery into backImage from menu images, then frees them, because the
	 * picture is kept in backImage; image 1, the menu box, stays for later draws.
	 */
	public void drawScenery() {
		offGraphics.setColor(0x0090FF);
		offGraphics.fillRect(0, 0, screenWidth, screenHeight);

		assets.drawImage(offGraphics, 0, 0, 10, Graphics.TOP | Graphics.LEFT);
		assets.drawImage(offGraphics, 0, screenWidth, -4, Graphics.TOP | Graphics.RIGHT);
		assets.drawImage(offGraphics, 0, screenWidth + 10, 33, Graphics.TOP | Graphics.RIGHT);
		offGraphics.setColor(0xD800);
		offGraphics.fillRect(0, screenHeight - 36, 15, 36);
		assets.drawImage(offGraphics, 3, 0, screenHeight - 36, Graphics.BOTTOM | Graphics.LEFT);

		// In high-memory mode extra pieces are drawn; each of the four steps also fills a 16 by 22
		// patch under its picture.
		if (highMemory) {
			assets.drawImage(offGraphics, 4, 54, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			for (int i = 0; i < 4; i++) {
				assets.drawImage(offGraphics, 5, 82 + 16 * i, screenHeight - 22 + 9 * i, Graphics.BOTTOM | Graphics.LEFT);
				offGraphics.fillRect(82 + 16 * i, screenHeight - 22 + 9 * i, 16, 22);
			}
		}
		assets.drawImage(offGraphics, 6, 16, screenHeight - 76, Graphics.BOTTOM | Graphics.LEFT);
		assets.drawImage(offGraphics, 7, 22, screenHeight - 47, Graphics.BOTTOM | Graphics.LEFT);
		assets.drawImage(offGraphics, 8, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		assets.drawImage(offGraphics, 2, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

		assets.freeImages(0, 0);
		assets.freeImages(2, 9);
	}

	/**
	 * Draws one row of the item list: background, picture, price (full in subState 11, half
	 * otherwise), arrows and cart count. The row is actualIndex % 3, so items 3, 4 and 5 use rows
	 * 0, 1 and 2.
	 */
	public void drawItemSlot(Graphics g, int actualIndex, boolean selected) {
		if (actualIndex >= 10)
			return;

		int row = actualIndex % 3;
		int x = storeBox[0] + 3;
		int y = storeBox[1] + 2 + row * (lineHeight + 3);

		if (selected) {
			g.setColor(0xFF47A0);
		} else
			g.setColor(0x3FBFFF);

		g.fillRect(storeBox[0], storeBox[1] + row * (lineHeight + 3), storeBox[2] - 6, storeBox[3] / 3);

		switch (actualIndex) {
		case 0:
		case 1:
		case 2:
			assets.drawRegion(g, 64, x, y, 0, row * 12, 22, 12);
			break;
		case 3:
		case 4:
		case 5:
			assets.drawRegion(g, 65, x, y, 0, row * 12, 22, 12);
			break;
		case 6:
		case 7:
		case 8:
			assets.drawRegion(g, 66, x, y, 0, row * 12, 17, 12);
			break;
		case 9:
			assets.drawRegion(g, 67, x, y, 0, row * 12, 22, 12);
			break;
		default:
			break;
		}

		g.setColor(0x000000);

		g.drawString("X", x + 27 - 1, y, Graphics.TOP | Graphics.LEFT);

		if (subState == 11) {
			g.drawString(new StringBuffer().append("").append(prices[actualIndex]).toString(), x + 59, y,
					Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(new StringBuffer().append("").append(prices[actualIndex] / 2).toString(), x + 59, y,
					Graphics.TOP | Graphics.RIGHT);
		}

		// The arrows beside the count use their highlighted variant, 5 pixels lower in image 68,
		// when the row is selected.
		if (selected) {
			assets.drawRegion(g, 68, x + 64, y + 4, 86, 7, 4, 5);
			assets.drawRegion(g, 68, x + 79, y + 4, 88, 7, 4, 5);
		} else {
			assets.drawRegion(g, 68, x + 64, y + 4, 86, 2, 4, 5);
			assets.drawRegion(g, 68, x + 79, y + 4, 88, 2, 4, 5);
		}

		g.drawString(new StringBuffer().append("").append(cartCounts[actualIndex]).toString(), x + 71, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Estate counterpart of drawItemSlot. It shows the full price in both lists and loads image 68
	 * from the store pack when it is missing.
	 */
	public void drawEstateSlot(Graphics g, int actualIndex, boolean selected) {
		if (actualIndex >= 4)
			return;

		int row = actualIndex % 3;
		int x = storeBox[0] + 3;
		int y = storeBox[1] + 2 + row * (lineHeight + 3);

		if (selected) {
			g.setColor(0xFF00FF);
		} else
			g.setColor(0x3FBFFF);
		g.fillRect(storeBox[0], storeBox[1] + row * (lineHeight + 3), storeBox[2] - 6, storeBox[3] / 3);

		if (assets.images[68] == null) {
			assets.openPack("store");
			assets.loadImage(68, 7);
		}

		switch (actualIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
			assets.drawRegion(g, 68, x, y, 0, 0, 20, 12);
			assets.drawRegion(g, 68, x + 14, y + 3, 20 + actualIndex * 8, 4, 8, 9);
			break;
		default:
			break;
		}

		g.setColor(0x000000);

		g.drawString("X", x + 27 - 1 - 2, y, Graphics.TOP | Graphics.LEFT);

		g.drawString(new StringBuffer().append("").append(estatePrices[actualIndex]).toString(), x + 27 + 10 + 24 - 2 + 2, y,
				Graphics.TOP | Graphics.RIGHT);

		if (selected) {
			assets.drawRegion(g, 68, x + 64, y + 4, 86, 7, 4, 5);
			assets.drawRegion(g, 68, x + 79, y + 4, 88, 7, 4, 5);
		} else {
			assets.drawRegion(g, 68, x + 64, y + 4, 86, 2, 4, 5);
			assets.drawRegion(g, 68, x + 79, y + 4, 88, 2, 4, 5);
		}

		g.drawString(new StringBuffer().append("").append(cartCounts[actualIndex]).toString(), x + 71, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawMenuButtons(Graphics g) {
		int left = screenWidth - 67;
		int top = screenHeight - 84;
		int step = 11;
		cursorX = left + 4;
		cursorY = top + 3 + menuIndex * step;
		g.setColor(0x6F68A0);
		// The test is true only when scene is not 1 and either scene is 23 or previousScene is not
		// 1; it then gives the 35-pixel box with picture 11, otherwise the 67-pixel box with
		// picture 1.
		g.fillRect(left, top + 1, 63, scene != 1 && (scene == 1 || scene == 23 || previousScene != 1) ? 35 : 67);
		g.setColor(0x6F2050);
		g.fillRect(cursorX, cursorY, 55, 8);
		assets.drawImage(g, scene != 1 && (scene == 1 || scene == 23 || previousScene != 1) ? 11 : 1, left, top,
				Graphics.TOP | Graphics.LEFT);

		if (scene == 23) {
			g.setColor(255, 255, 255);
			g.drawString("Back", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0, 0, 0);
			g.drawString("Back", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Draws a text row of the store's category menus with the same row geometry as the item rows.
	 */
	public void drawSlotLabel(Graphics g, int actualIndex, String text, boolean selected) {
		int row = actualIndex % 3;
		int x = storeBox[0] + 3;
		int y = storeBox[1] + 2 + row * (lineHeight + 3);

		if (selected) {
			g.setColor(0xFF47A0);
		} else
			g.setColor(0x3FBFFF);
		g.fillRect(storeBox[0], storeBox[1] + row * (lineHeight + 3), storeBox[2] - 6, storeBox[3] / 3);
		g.setColor(0);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Merchant scene by subState. 0 draws the frame, 1 the walk-in, 2 the figures, 21 waits for
	 * the chosen amount, 22 asks about a half-price deal, and 23 redraws and returns to 21. 3
	 * shows the result, 4 the walk-out, and 6 waits after the month changed. slideMerchant moves
	 * 1 to 2 and 4 to 6.
	 */
	public void drawMerchantScene(Graphics g) {
		switch (subState) {
		case 0:
			drawMerchantPanel(g, subState);
			subState = 1;
			break;
		case 1:
			slideMerchant(g, subState);
			break;
		case 2:
			drawMerchantPanel(g, subState);
			subState = 21;
			break;
		case 3:
			drawDealResult(g);
			subState = 4;
			break;
		case 4:
			if (fullRedraw)
				drawDealResult(g);

			slideMerchant(g, subState);
			break;
		case 6:
			if (fullRedraw) {
				drawDealResult(g);
			}
			break;
		case 21:
			drawMerchantPanel(g, subState);
			break;
		case 22:
			String[] msg = new String[] { "Requirements are", "not fulfilled. ", "So, the half will", "be Paid. ",
					"Want to deal?", "1.Deal     2.Reject" };
			assets.drawMessageBox(g, msg, 100, (lineHeight + 1) * 6, lineHeight);
			break;
		case 23:
			// Step 23, after the half-price offer was refused, rebuilds the table and its values
			// and goes back to choosing the amount.
			drawMerchantPanel(g, 0);
			drawMerchantPanel(g, 2);
			subState = 21;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the deal table under the merchant area in three columns: labels, my values and the
	 * merchant's. Mode 0 draws the grid and labels, 2 the values and the merchant art, and 21 only
	 * the amount and price cells that change while choosing.
	 */
	public void drawMerchantPanel(Graphics g, int mode) {
		int offset = 65;
		int height = (lineHeight + 2) * 6 + 7;
		int top = rowY[0] + offset;

		int third = screenWidth / 3;
		int twoThirds = screenWidth * 2 / 3;
		int firstCenter = third / 2;
		int middle = centerX;
		int lastCenter = (twoThirds + screenWidth) / 2;
		int extra = 0;

		if (mode == 0) {
			g.setColor(0x2592FF);
			g.fillRect(0, top, screenWidth, screenHeight - top);
			g.setColor(0x49B7FF);
			g.fillRect(third, top + (lineHeight + 3), twoThirds, height - (lineHeight + 3) * 2);

			g.setColor(0);

			for (int line = 0; line < 7; line++) {
				if (line == 6) {
					if (screenHeight <= 133)
						extra = 8;
					else
						extra = 17;
				}
				g.drawLine(0, top + line * (lineHeight + 3) + extra, screenWidth, top + line * (lineHeight + 3) + extra);
			}

			g.drawLine(0, top, 0, top + height - 1 + extra);
			g.drawLine(third, top, third, top + height - (lineHeight + 3) - 1);
			g.drawLine(twoThirds, top, twoThirds, top + height - (lineHeight + 3) * 2 - 1);
			g.drawLine(screenWidth - 1, top, screenWidth - 1, top + height - 1 + extra);
		} else if (mode == 2) {
			// Mode 2 first restores the area above the table from backImage and draws images 76
			// and 75 there, clipped to stay above the table.
			g.setClip(0, 0, screenWidth, rowY[0] + offset);
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			assets.drawImage(g, 76, 0, 0 + offset, Graphics.TOP | Graphics.LEFT);
			assets.drawImage(g, 75, screenWidth, 8 + offset, Graphics.TOP | Graphics.RIGHT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		g.setColor(0xFFFFFF);

		int y = top + 1 + 1 + 2;
		if (mode == 0) {
			g.drawString("My info", middle, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Merchant", lastCenter, y, Graphics.TOP | Graphics.HCENTER);
		}

		y = y + (lineHeight + 2 + 1);
		if (mode == 0)
			g.drawString("freshness", firstCenter, y, Graphics.TOP | Graphics.HCENTER);

		if (mode == 2) {
			g.drawString(farmState.getTankFreshness() + "", twoThirds - 2, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(market.requiredFreshness + "", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		}

		y = y + (lineHeight + 2 + 1);
		if (mode == 0)
			g.drawString("Quantity", firstCenter, y, Graphics.TOP | Graphics.HCENTER);

		if (mode == 2) {
			g.drawString(farmState.getBarrels() + "", twoThirds - 2, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(market.requiredQuantity + "", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);

			// first view of the offer: preset the amount to sell
			if (farmState.reserveCount == -1) {
				// The amount starts at the smaller of barrels owned and the required quantity, and
				// pendingCount keeps the barrels as the limit of the up key. With 12 barrels and 8
				// required it starts at 8.
				farmState.pendingCount = farmState.getBarrels();
				if (farmState.pendingCount > market.requiredQuantity)
					farmState.reserveCount = market.requiredQuantity;
				else
					farmState.reserveCount = farmState.pendingCount;
			}
		}

		y = y + (lineHeight + 2 + 1);
		if (mode == 0 || mode == 21) {
			g.drawString("Unit Price", firstCenter, y, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xFF90A0);
			g.fillRect(third + 1, y - 3, third, lineHeight + 2);
			g.setColor(0);
			g.fillRect(third + 2, y - 2, third - 3 - 9, lineHeight + 2 - 2);

			// up/down arrows
			for (int step = 0; step < 4; step++) {
				g.drawLine(twoThirds - 8 + step, y + 7 + step, twoThirds - 3 - step, y + 7 + step);
				g.drawLine(twoThirds - 8 + step, y + 4 - step, twoThirds - 3 - step, y + 4 - step);
			}
		}

		g.setColor(0xFFFFFF);

		if (mode == 2) {
			// If barrels fell below the chosen amount, both the amount and its limit drop to the
			// barrels owned.
			if (farmState.reserveCount > farmState.getBarrels())
				farmState.reserveCount = farmState.pendingCount = farmState.getBarrels();
			g.drawString(farmState.reserveCount + "", twoThirds - 12, y, Graphics.TOP | Graphics.RIGHT);

			g.drawString(market.getPrice() + "$", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		} else if (mode == 21) {
			g.drawString(farmState.reserveCount + "", twoThirds - 12, y, Graphics.TOP | Graphics.RIGHT);
		}

		y = y + (lineHeight + 2 + 1);
		if (mode == 0)
			g.drawString("Price", firstCenter, y, Graphics.TOP | Graphics.HCENTER);

		if (mode == 2) {
			// The price is amount times unit price: 8 barrels at 30 show 240.
			g.drawString(farmState.reserveCount * market.getPrice() + "", screenWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString("$", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		} else if (mode == 21) {
			g.setColor(0x49B7FF);
			g.fillRect(third + 1, y - 3, twoThirds - 16, lineHeight + 2);

			g.setColor(0xFFFFFF);
			g.drawString(farmState.reserveCount * market.getPrice() + "", screenWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
		}

		if (mode == 0) {
			g.setColor(0);
			int dealY = y + (lineHeight + 3 + 1);

			g.drawString("1.Deal", 3, dealY, Graphics.TOP | Graphics.LEFT);
			g.drawString("2.Reject", screenWidth - 3, dealY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Animates the merchant by sceneTimer, which this method increments on every call. Mode 1
	 * walks in and sets subState 2 when done. Mode 4 walks out and, once off screen, either
	 * advances the month or ends the game when farmState.fame is 0 or below.
	 */
	public void slideMerchant(Graphics g, int mode) {
		int frame = 1;
		int offset = 65;
		int x;
		switch (mode) {
		case 1:
			// merchant walks in from the right
			x = screenWidth - sceneTimer * 5;

			// Walk-in moves 5 pixels per frame; below x 40 it slows to two fifths of the distance,
			// and at x 20 or less it ends with sceneTimer -1, which the increment at the end turns
			// into 0. menuIndex counts the slow frames, and the first one plays sound 4 in
			// high-memory mode.
			if (x < 40) {
				menuIndex++;
				x = 40 - (40 - x) * 2 / 5;
				frame = 0;
			}
			if (x < 25) {
				frame = 1;
				if (x <= 20) {
					subState = 2;
					sceneTimer = -1;
				}
				x = 25;
			}

			g.setClip(0, 0, screenWidth, rowY[0] + offset);
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (frame != 0)
				assets.drawImage(g, 69, x, rowY[0] + offset, Graphics.BOTTOM | Graphics.LEFT);
			else
				assets.drawImage(g, 70, x, rowY[0] + offset, Graphics.BOTTOM | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
			if (sceneTimer == 0) {
				assets.playSound(3);
				menuIndex = 0;
				break;
			}
			if (menuIndex == 1 && highMemory) {
				assets.playSound(4);
			}
			break;
		// Walk-out stays at x 20 for five frames, steps to x 10 with the other picture for five
		// more, then moves right 5 pixels per frame from frame 10.
		case 4:
			// merchant leaves to the right
			if (sceneTimer < 5) {
				x = 20;
			} else if (sceneTimer < 10) {
				frame = 0;
				x = 10;
			} else {
				if (sceneTimer == 10) {
					assets.playSound(3);
				}
				x = 20 + (sceneTimer - 10) * 5;
			}
			// Once off screen the scene ends: with fame left the month advances and subState 6
			// waits for a key, which handleDealKey turns into the return to the farm; otherwise
			// the game-over ending starts.
			if (x > screenWidth) {
				if (farmState.fame > 0) {
					advanceMonth(g);
					subState = 6;
				} else
					showEnding(g, 15, false);

				return;
			}

			g.setClip(0, 0, screenWidth, rowY[0] + offset);

			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (frame != 0)
				assets.drawImage(g, 71, x, rowY[0] + offset, Graphics.BOTTOM | Graphics.LEFT);
			else
				assets.drawImage(g, 72, x, rowY[0] + offset, Graphics.BOTTOM | Graphics.LEFT);

			if (sceneTimer < 5 || sceneTimer >= 10) {
				int face;
				// The face shows the deal outcome: 74 after a successful deal (menuSelection 1),
				// 73 otherwise.
				if (menuSelection == 1) {
					face = 74;
				} else {
					face = 73;
				}
				assets.drawImage(g, face, x + 21, rowY[0] + offset - 14, Graphics.BOTTOM | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			break;
		default:
			break;
		}
		sceneTimer++;
	}

	/**
	 * Shows the outcome settleSale stored in menuSelection: 1 a full deal with bonus and fame
	 * gain, 0 a half-price sale with fame loss, -1 no sale with fame minus 10.
	 */
	public void drawDealResult(Graphics g) {
		if (menuSelection == 1) {
			String list[] = { "Merchant is satisfied ", "with the deal.", "",
					"Fame:" + farmState.fame + "(+" + lastFameGain + ")", "Revenue" + (farmState.revenue + totalValue) + "" };
			if (totalValue != 0)
				list[2] = "Bonus:" + totalValue + "$";

			assets.drawMessageBox(g, list, 100, (lineHeight + 1) * 5, lineHeight);
		} else if (menuSelection == 0) {
			String list[] = { "Requirements are ", "not fulfilled. ", "Merchant got angry ", "and went away.",
					"Current Fame:" + farmState.fame + "(-" + lastFameGain + ")", "Revenue" + farmState.revenue / 2 + "$" };

			assets.drawMessageBox(g, list, 100, (lineHeight + 1) * 6, lineHeight);
		} else if (menuSelection == -1) {
			String list[] = { "The deal was not ", "made.Merchant ", "got angry and ", "went away.", "Fame -10",
					"Current Fame:" + farmState.fame };
			assets.drawMessageBox(g, list, 100, (lineHeight + 1) * 6, lineHeight);
		}
		// Clearing fullRedraw makes subStates 4 and 6 draw the result only once per full redraw.
		fullRedraw = false;
	}

	public void drawMessage(Graphics g, String message) {
		drawWrappedText(g, message, 80);
	}

	/**
	 * Splits message at spaces into lines no wider than maxWidth pixels and shows them in a popup.
	 * Each space found tests the text before it; when that no longer fits, the text up to the last
	 * fitting space becomes a line and the search restarts on the rest. At most 20 lines are held.
	 */
	public void drawWrappedText(Graphics g, String message, int maxWidth) {
		int space = -1;
		int lastFit = -1;
		String list[] = new String[20];
		int lines = 0;
		while ((space = message.indexOf(" ", space + 1)) != -1) {
			// A leading space is dropped.
			if (space < 1) {
				message = message.substring(1);
			} else if (font.stringWidth(message.substring(0, space - 1)) <= maxWidth) {
				lastFit = space;
			} else {
				// With no earlier fitting space, the text before this space becomes a line of its
				// own.
				if (lastFit == -1) {
					list[lines] = message.substring(0, space - 1);
					message = message.substring(space + 1);
				} else {
					list[lines] = message.substring(0, lastFit);
					message = message.substring(lastFit + 1);
				}
				space = -1;
				lastFit = -1;
				lines++;
			}
		}

		// After the last space, a remainder still too wide is split once more at the last fitting
		// space.
		if (lastFit != -1 && font.stringWidth(message) > maxWidth) {
			list[lines++] = message.substring(0, lastFit);
			message = message.substring(lastFit + 1);
		}

		if (message != "") {
			list[lines++] = message;
		}

		// Only the filled entries go to the popup, whose height follows the line count.
		String wrappedList[] = new String[lines];
		System.arraycopy(list, 0, wrappedList, 0, lines);

		assets.drawPopup(g, wrappedList, 85, (lineHeight + 1) * lines - 2, lineHeight);

		repaintNeeded = true;
	}

	/**
	 * Shop version of the money display, drawn straight onto the screen in a framed box placed by
	 * panelY[0] and panelY[1].
	 */
	public void drawMoneyBox(Graphics g) {
		g.setColor(0xB4B6FC);
		g.drawRect(panelY[0] - 1, panelY[1] - 76, 54, 8);
		g.setColor(0x2068FF);
		g.drawRect(panelY[0] - 2, panelY[1] - 77, 56, 10);
		g.setColor(0);
		g.fillRect(panelY[0], panelY[1] - 75, 53, 7);

		String money = "0";

		if (farmState.money > 0)
			money = NumberUtil.formatWithCommas(farmState.money + "");

		assets.drawText(g, money, panelY[0] + 1 + 52, panelY[1] - 67 + 1 - 8, 1);
	}

	public void drawOpeningBackground(Graphics g) {
		assets.clearScreen(g, 0x0090FF);
		assets.drawImage(g, 0, centerX, centerY + 5, Graphics.TOP | Graphics.HCENTER);
		assets.drawImage(g, 2, screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Shop entrance steps, one per redraw: 0 waits a frame, 1 shows the clerk greeting, 2 opens
	 * the category list and so moves to scene 12.
	 */
	public void drawShopStep(Graphics g) {
		switch (subState) {
		case 0:
			subState++;
			break;
		case 1:
			// the clerk's greeting changes with the years
			int i;
			// Year 2005 gives entry 0, 2006 and 2007 entry 2, 2008 and 2009 entry 4, later years
			// entry 6.
			if (farmState.year < 2006)
				i = 0;
			else if (farmState.year < 2008)
				i = 2;
			else if (farmState.year < 2010)
				i = 4;
			else
				i = 6;

			if (greetings == null) {
				assets.loadText("store");
				System.arraycopy(assets.lines, 9, greetings, 0, greetings.length);
				assets.closePack();
			}

			// Each greeting takes two consecutive entries, so i steps by 2.
			drawDialogBox(g, greetings[i], greetings[i + 1], Graphics.TOP | Graphics.LEFT);
			subState++;
			break;

		case 2:
			drawDialogBox(g, "OK key after selection", "", Graphics.TOP | Graphics.HCENTER);
			openStoreList(g);
			break;

		default:
			break;
		}
	}

	/**
	 * Redraws the store list for the current page. isFirstDraw repaints the box and all three
	 * rows; otherwise only the old row loses its highlight and the new one gains it, with
	 * menuIndex as the old selection.
	 */
	public void drawStoreList(Graphics g, boolean isFirstDraw) {
		if (isFirstDraw) {
			drawStoreListBack(g);
		} else if (listDirty) {
			drawSlotBackground(g, menuSelection);
		}

		switch (subState) {

		case 0:
		case 1:
		case 2:
			if (isFirstDraw) {
				// Category menus: subState 0 is the top menu and 1 and 2 its submenus, each with
				// the three labels from storeNames at subState * 3.
				for (int i = subState * 3; i < (subState + 1) * 3; i++) {
					drawSlotLabel(g, i, storeNames[i], false);
				}
				// menuIndex keeps the absolute label index for the next un-highlight, while
				// drawSlotLabel takes menuSelection as the row.
				menuIndex = subState * 3 + menuSelection;
				drawSlotLabel(g, menuSelection, storeNames[subState * 3 + menuSelection], true);
			} else {
				drawSlotLabel(g, menuIndex, storeNames[menuIndex], false);
				menuIndex = subState * 3 + menuSelection;
				drawSlotLabel(g, menuSelection, storeNames[subState * 3 + menuSelection], true);
			}
			drawDialogBox(g, "OK key after selection", "", Graphics.TOP | Graphics.HCENTER);
			break;

		case 11:
		case 12: {
			// Item pages hold three items each: selection 7 is on page 2 with items 6 to 8.
			int page = menuSelection / 3;

			if (isFirstDraw) {
				for (int j = page * 3; j < page * 3 + 3; j++) {
					drawItemSlot(g, j, false);
				}
				menuIndex = menuSelection;
				drawItemSlot(g, menuSelection, true);
			} else if (listDirty) {
				menuIndex = menuSelection;
				drawItemSlot(g, menuSelection, true);
			} else {
				drawItemSlot(g, menuIndex, false);
				menuIndex = menuSelection;
				drawItemSlot(g, menuSelection, true);
			}

			// The dialog box shows the two explain lines of the selected item.
			drawDialogBox(g, explainText[menuSelection * 2], explainText[menuSelection * 2 + 1], Graphics.TOP | Graphics.HCENTER);
			break;
		}

		case 21:
		case 22: {
			int page = menuSelection / 3;

			if (isFirstDraw) {
				for (int j = page * 3; j < page * 3 + 3; j++) {
					drawEstateSlot(g, j, false);
				}
				menuIndex = menuSelection;
				drawEstateSlot(g, menuSelection, true);
			} else if (listDirty) {
				menuIndex = menuSelection;
				drawEstateSlot(g, menuSelection, true);
			} else {
				drawEstateSlot(g, menuIndex, false);
				menuIndex = menuSelection;
				drawEstateSlot(g, menuSelection, true);
			}

			drawDialogBox(g, explainText[20 + menuSelection * 2], explainText[20 + menuSelection * 2 + 1],
					Graphics.TOP | Graphics.HCENTER);
			break;
		}
		default:
			break;
		}

		selectionChanged = false;
		listDirty = false;
	}

	/**
	 * Draws the list box with its frames, header picture and a scroll bar whose thumb moves by
	 * page.
	 */
	public void drawStoreListBack(Graphics g) {
		try {
			g.setColor(0x3FBFFF);
			g.fillRect(storeBox[0], storeBox[1], storeBox[2], storeBox[3]);

			g.setColor(0x0);
			g.drawRect(storeBox[0] - 1, storeBox[1] - 1, storeBox[2] + 1, storeBox[3] + 1);

			g.setColor(0x1F5F7F);

			g.drawLine(storeBox[0], storeBox[1] - 2, storeBox[0] + storeBox[2] - 1, storeBox[1] - 2);

			g.drawLine(storeBox[0], storeBox[1] + storeBox[3] + 1, storeBox[0] + storeBox[2] - 1, storeBox[1] + storeBox[3] + 1);

			g.drawLine(storeBox[0] - 2, storeBox[1], storeBox[0] - 2, storeBox[1] + storeBox[3] - 1);

			g.drawLine(storeBox[0] + storeBox[2] + 1, storeBox[1], storeBox[0] + storeBox[2] + 1, storeBox[1] + storeBox[3] - 1);

			assets.drawRegion(g, 68, storeBox[0] + 60, storeBox[1] - 11, 52, 3, 34, 9);

			// scroll bar
			g.setColor(0xffffff);
			g.fillRect(storeBox[0] + storeBox[2] - 5, storeBox[1], 5, storeBox[3]);

			g.setColor(0);
			g.drawRect(storeBox[0] + storeBox[2] - 6, storeBox[1] - 1, 6, storeBox[3] + 1);
			g.drawRect(storeBox[0] + storeBox[2] - 6, storeBox[1] + 5, 6, storeBox[3] - 11);

			assets.drawRegion(g, 68, storeBox[0] + storeBox[2] - 5, storeBox[1], 92, 6, 5, 4);
			assets.drawRegion(g, 68, storeBox[0] + storeBox[2] - 5, storeBox[1] + storeBox[3] - 4, 92, 8, 5, 4);

			if (subState != 11 && subState != 12) {
				if (subState == 21 || subState == 22) {
					// The estate list has two pages and moves the thumb (storeBox[3] + 11) / 2 per
					// page; item lists move it (storeBox[3] - 6) / 4 per page.
					int thumbOffset = menuSelection / 3 * ((storeBox[3] + 11) / 2);
					assets.drawRegion(g, 65, storeBox[0] + storeBox[2] - 5, storeBox[1] + 5 + thumbOffset, 3, 5, 5, 6);
				}
			} else {
				int thumbOffset = menuSelection / 3 * ((storeBox[3] - 6) / 4);
				assets.drawRegion(g, 65, storeBox[0] + storeBox[2] - 5, storeBox[1] + 5 + thumbOffset, 3, 5, 5, 6);
			}

		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("drawStoreListBack(), ").append(exception).toString());
		}
	}

	/**
	 * Clears one list row, the row actualIndex % 3, to the plain list colour.
	 */
	public void drawSlotBackground(Graphics g, int actualIndex) {
		if (actualIndex >= 10)
			return;

		int row = actualIndex % 3;

		g.setColor(0x3FBFFF);
		g.fillRect(storeBox[0], storeBox[1] + row * (lineHeight + 3), storeBox[2] - 6, storeBox[3] / 3);
	}

	/**
	 * Draws the two-line message box at the bottom, placed by panelY[2] to panelY[4]. Align
	 * TOP|HCENTER centres the lines, any other align puts them at x 10; null text draws only the
	 * box.
	 */
	public void drawDialogBox(Graphics g, String s, String s1, int align) {
		g.setColor(0xB09000);
		g.drawRect(panelY[2], panelY[3], screenWidth - panelY[2] * 2 - 1, panelY[4] + 1);
		g.setColor(0xFFB700);
		g.drawRect(panelY[2] + 1, panelY[3] + 1, screenWidth - panelY[2] * 2 - 2 - 1, panelY[4] - 2 + 1);
		g.setColor(0xFFD8A0);
		g.fillRect(panelY[2] + 2, panelY[3] + 2, screenWidth - panelY[2] * 2 - 4, panelY[4] - 2);
		g.setColor(0);
		if (s != null && s1 != null) {
			if (align == (Graphics.TOP | Graphics.HCENTER)) {
				g.drawString(s, centerX, panelY[3] + 8, align);
				g.drawString(s1, centerX, panelY[3] + lineHeight + 13, align);
			} else {
				g.drawString(s, 10, panelY[3] + 8, align);
				g.drawString(s1, 10, panelY[3] + lineHeight + 13, align);
			}
		}
	}

	/**
	 * Info scene. Page 0 lists barrels, freshness, fame, tank grade and bullets; page 1 counts
	 * live cows by grade and shows the award count.
	 */
	public void drawInfoPage(Graphics g, int pageIdx) {
		int height = (lineHeight + 2) * 6 + 7;
		int top = screenHeight - height;

		g.setColor(0x2592FF);
		g.fillRect(0, top, screenWidth, screenHeight - top);

		g.setColor(0x49B7FF);
		g.fillRect(centerX, top + (lineHeight + 2 + 1), centerX, height - (lineHeight + 3));

		g.setColor(0);
		for (int i = 0; i < 7; i++) {
			// the second page merges rows 2 and 3 for the cow counts
			if (pageIdx != 1 || i != 2 && i != 3) {
				g.drawLine(0, top + i * (lineHeight + 3), screenWidth, top + i * (lineHeight + 3));
			}
		}

		g.drawLine(0, top, 0, top + height - 1);
		g.drawLine(centerX, top + (lineHeight + 3), centerX, top + height - 1);

		g.drawLine(screenWidth - 1, top, screenWidth - 1, top + height - 1);

		g.setColor(0xffffff);
		int labelX = centerX / 2;
		int y = top + 1 + 1 + 2;

		if (pageIdx == 0) {
			g.drawString("Info(1/2)", centerX, y, Graphics.TOP | Graphics.HCENTER);
			assets.drawArrow(g, centerX + 24, y + 4, 2);
			y += (lineHeight + 3);
			g.drawString("Possession", labelX, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(farmState.getBarrels() + " Barrel", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);

			y += (lineHeight + 3);
			g.drawString("Freshness", labelX, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(farmState.getTankFreshness() + "", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);

			y += (lineHeight + 3);
			g.drawString("Fame", labelX, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(farmState.fame + "", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
			y += (lineHeight + 3);
			g.drawString("Tank Grade", labelX, y, Graphics.TOP | Graphics.HCENTER);
			// Tank rank from tanks: 0 shows 3, 1 shows 2, and 2 or 3 show 1.
			int val = farmState.tanks == 3 ? 2 : farmState.tanks;
			g.drawString((3 - val) + "Grade Tank", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
			y += (lineHeight + 3);
			g.drawString("Bullet", labelX, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(farmState.bullets + " bullet", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		} else if (pageIdx == 1) {
			g.drawString("Info(2/2)", centerX, y, Graphics.TOP | Graphics.HCENTER);
			assets.drawArrow(g, centerX + 24, y + 4, 0);
			y += (lineHeight + 3) * 2;

			g.drawString("Cow", labelX, y, Graphics.TOP | Graphics.HCENTER);

			int gradeCounts[] = new int[3];

			// Only live cows (state 0) are counted, and grade 0 is shown as 1 grade.
			for (int i = 0; i < plots.length; i++) {
				if (plots[i].state == 0) {
					if (plots[i].grade == 0) {
						gradeCounts[0]++;
					} else if (plots[i].grade == 1) {
						gradeCounts[1]++;
					} else if (plots[i].grade == 2) {
						gradeCounts[2]++;
					}
				}
			}
			g.drawString("1 grade * " + gradeCounts[0], screenWidth - 2, y - (lineHeight + 3), Graphics.TOP | Graphics.RIGHT);
			g.drawString("2 grade * " + gradeCounts[1], screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString("3 grade * " + gradeCounts[2], screenWidth - 2, y + (lineHeight + 3), Graphics.TOP | Graphics.RIGHT);

			y += (lineHeight + 2 + 1) * 2;
			g.drawString("Award record", labelX, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(farmState.awards + " time", screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * With advance false the wolves are only redrawn. With true, wolves.pollStatus decides: 0 does
	 * nothing, 1 redraws the wolves, and 2 stops the first live cow in plot order.
	 */
	public void updateWolves(Graphics g, boolean advance) {
		int status = advance ? wolves.pollStatus() : 1;

		if (status == 0)
			return;

		if (status == 1) {
			drawWolves(g);
		} else if (status == 2) {
			// wolves took a cow
			assets.restoreTile(g, 2, 0, 72, 16);

			dirtyRegions[10] = true;

			// Only one cow is taken per call; region 11 then makes drawEvents test whether the
			// player is broke.
			for (int i = 0; i < plots.length; i++) {
				if (plots[i].state == 0) {
					plots[i].stop();

					int col = i % 3 + 1;
					int row = i / 3 + 1;
					assets.restoreTile(g, col, row, columnX[col] - 12, rowY[row] - 24);

					dirtyRegions[i] = true;
					dirtyRegions[11] = true;

					return;
				}
			}
		}
	}

	/**
	 * Nothing is drawn while stage is 0; otherwise the wolf area is restored and picture 56 +
	 * stage is drawn on it.
	 */
	public void drawWolves(Graphics g) {
		if (wolves.stage == 0)
			return;
		assets.restoreTile(g, 2, 0, 72, 16);
		assets.drawImage(g, 56 + wolves.stage, 81, 35, Graphics.BOTTOM | Graphics.HCENTER);

		dirtyRegions[10] = true;
	}

	/**
	 * Rebuilds the whole farm screen from backImage plus every plot, the wolves, the milk panel and
	 * the status icons.
	 */
	public void redrawAll(Graphics g) {
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < 9; i++) {
			drawPlot(g, i, false);
		}

		updateWolves(g, false);

		drawMilkPanel(g);

		drawStatusIcons(g);

		farmState.tickCounter = 0;
	}

	/**
	 * Extra barrels required when tank freshness is below the merchant's demand: two per started
	 * step of 5. Required 50 with freshness 43 gives (7 / 5 + 1) * 2 = 4; freshness 50 or more
	 * gives 0.
	 */
	public int computeFreshnessPenalty() {
		if (farmState.getTankFreshness() >= market.requiredFreshness)
			return 0;

		return ((market.requiredFreshness - farmState.getTankFreshness()) / 5 + 1) * 2;
	}

	/**
	 * Used by drawEvents to detect a broke player. It returns 200, meaning not broke, when any cow
	 * lives, money is 200 or more, or a tank, big pail, fullPour or estate is owned; otherwise
	 * money plus half the price of bullets and gun, e.g. 50 money and 2 bullets give 80.
	 */
	public int estimateSellValue() {
		for (int i = 0; i < plots.length; i++) {
			if (plots[i].state == 0)
				return 200;
		}

		if (farmState.money >= 200) {
			return 200;
		}

		// money plus the resale value of everything owned
		int value = farmState.money + (farmState.bullets > 0 ? farmState.bullets * prices[3] / 2 : 0)
				+ (farmState.gun == 1 ? prices[4] / 2 : 0);
		if (farmState.bigPail != 1 && farmState.tanks <= 0 && farmState.fullPour != 1
				&& farmState.estates <= flagBits[0])
			return value;
		return 200;
	}

	protected void hideNotify() {
		paused = true;
	}

	/**
	 * Estate buy input: an estate is added when the cart plus it is affordable, its bit is clear
	 * in estates and it is not chosen yet; direction -1 removes one.
	 */
	public void handleEstateInput(int target, int direction) {
		if (direction == 1) {
			if (!canAffordEstate(target))
				return;

			if ((farmState.estates & flagBits[target + 1]) != flagBits[target + 1] && cartCounts[target] <= 0) {
				addToCart(target);
			}
		} else if (direction == -1 && target >= 0 && target <= 3 && cartCounts[target] > 0) {
			cartCounts[target]--;
			dirty = true;
			listDirty = true;
		}
	}

	/**
	 * Estate sale input: an estate can be chosen only if its bit is set, and there is no money
	 * check.
	 */
	public void handleEstateSaleInput(int target, int direction) {
		if (direction == 1) {
			if ((farmState.estates & flagBits[target + 1]) == flagBits[target + 1] && cartCounts[target] <= 0) {
				addToCart(target);
			}
		} else if (direction == -1 && target >= 0 && target <= 3 && cartCounts[target] > 0) {
			cartCounts[target]--;
			dirty = true;
			listDirty = true;
		}
	}

	/**
	 * Sets the fixed farm grid and the screen-dependent boxes. It runs from the first paint after
	 * lineHeight is known, because the panel and store boxes use it. With height 208 and
	 * lineHeight 13, panelY[3] is 144, storeBox[3] is 48 and storeBox[1] is 94.
	 */
	public void initLayout() {
		columnX[0] = 24;
		columnX[1] = 64;
		columnX[2] = 104;
		columnX[3] = 144;

		rowY[0] = 35;
		rowY[1] = 68;
		rowY[2] = 106;
		rowY[3] = 144;
		rowY[4] = 149;
		rowY[5] = 159;

		panelY[0] = centerX - 7;
		panelY[1] = 90;
		panelY[2] = 2;
		panelY[3] = screenHeight - 4 * (lineHeight + 2) - 4;
		panelY[4] = 4 * (lineHeight + 2);

		storeBox[2] = 94;
		storeBox[3] = (lineHeight + 3) * 3;
		storeBox[0] = centerX - storeBox[2] / 2;
		storeBox[1] = panelY[3] - storeBox[3] - 2;
	}

	/**
	 * True when the full-price cart total plus one more of target fits the money: with 1200 money
	 * and a 1000 cow chosen, a 200 cow fits exactly but a 500 one does not.
	 */
	public boolean canAffordItem(int target) {
		int total = 0;

		for (int i = 0; i < prices.length; i++) {
			total += prices[i] * cartCounts[i];
		}

		if ((total + prices[target]) > farmState.money) {
			return false;
		}

		return true;
	}

	/**
	 * The same check over the four estate prices.
	 */
	public boolean canAffordEstate(int target) {
		int total = 0;

		for (int i = 0; i < estatePrices.length; i++) {
			total += estatePrices[i] * cartCounts[i];
		}

		if ((total + estatePrices[target]) > farmState.money) {
			return false;
		}

		return true;
	}

	/**
	 * The terms are met when the chosen amount covers the required quantity plus the freshness
	 * penalty: 10 required with penalty 4 needs 14 barrels.
	 */
	public boolean canDeal() {
		int penalty = computeFreshnessPenalty();

		if (farmState.reserveCount >= market.requiredQuantity + penalty)
			return true;

		return false;
	}

	/**
	 * Stores the key for processFrame. Codes -14 and -13 also change the volume at once and are
	 * still queued.
	 */
	public void keyPressed(int key) {
		lastKey = key;
		keyState = 1;

		switch (key) {
		case -14:
			assets.changeVolume(-1);
			return;
		case -13:
			assets.changeVolume(1);
			return;
		default:
			return;
		}
	}

	/**
	 * Options keys: -4 and -3 change the volume one step and play a test sound, and the confirm
	 * keys return to previousScene.
	 */
	public void handleOptionsKey(int key) {
		if (dirty)
			return;

		switch (key) {
		case -6:
		case -5:
		case 53:
			// updateOptions then saves the options and redraws the scene returned to.
			nextScene = previousScene;
			return;
		case -4:
			assets.changeVolume(1);
			if (assets.volume > 0)
				assets.playSound(2);
			dirty = true;
			return;
		case -3:
			assets.changeVolume(-1);
			if (assets.volume > 0)
				assets.playSound(2);
			dirty = true;
			return;
		default:
			return;
		}
	}

	/**
	 * Farm keys: soft keys and up and down open the pause, game menu, info and shop scenes; *, 0
	 * and 1 to 9 move the cursor through farmState.selectSlot with an action code.
	 */
	public void handleGameKey(Graphics g, int key) {
		// the merchant arrival message waits for a confirm key
		if (sceneTimer == 1000) {
			// Adding 2 makes the next increment in updateFarm land on 1003, past the message
			// hold.
			if (key == -6 || key == 53 || key == -5)
				sceneTimer += 2;
			return;
		}
		if (key < 49 || key > 57) {
			typedText = "";
		}
		switch (key) {
		case -7:
		case 35:
			nextScene = 5;
			return;
		case -6:
			nextScene = 6;
			return;
		case -5:
			return;
		case -2:
			nextScene = 10;
			return;
		case -1:
			nextScene = 11;
			return;
		// '*' selects the status cell, with action 5 when gun and bullets are both above 0.
		case 42:
			if (farmState.gun > 0 && farmState.bullets > 0)
				farmState.selectSlot(-2, 5);
			else if (farmState.currentSlot != -2 || farmState.previousSlot != -2)
				farmState.selectSlot(-2, -2);
			return;
		// '0' selects cell -1, with action 3 while pailMilk is above 0.
		case 48:
			if (farmState.pailMilk > 0) {
				farmState.selectSlot(-1, 3);
			} else if (farmState.currentSlot != -1 || farmState.previousSlot != -1) {
				farmState.selectSlot(-1, -3);
			}
			return;
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
			// keys 1-9 map to the nine plots
			int target = key - 49;
			// A live cow gets action 1 while collectMilk(false, -1) is under 90. Otherwise the
			// plot is only selected with action 0, and the key of the plot already selected does
			// nothing.
			if (plots[target].state == 0 && farmState.collectMilk(false, -1) < 90) {
				farmState.selectSlot(target, 1);
			} else if (target != farmState.currentSlot) {
				farmState.selectSlot(target, 0);
			}
			return;
		}
		default:
			return;
		}
	}

	/**
	 * In-game menu keys (scene 6). Keys are ignored while the previous move is still being drawn
	 * (dirty).
	 */
	public void handleGameMenuKey(int key) {
		if (dirty)
			return;

		switch (key) {
		case -7:
			menuIndex = 0;
			nextScene = 4;
			return;
		case -6:
		case -5:
		case 53:
			switch (menuIndex) {
			case 0: // resume
				menuIndex = 0;
				nextScene = 4;
				return;
			case 1: // help
				menuIndex = 1;
				previousScene = 6;
				nextScene = 17;
				fullRedraw = true;
				return;
			case 2: // load game
				menuIndex = 0;
				nextScene = 7;
				return;
			case 3: // save game
				menuIndex = 0;
				nextScene = 9;
				return;
			case 4: // option
				previousScene = 6;
				nextScene = 18;
				fullRedraw = true;
				return;
			case 5: // main menu
				sceneTimer = -1;
				nextScene = 1;
				playMenuMusic = true;
				return;
			default:
				return;
			}
		case -2:
			// Up and down wrap around the six items.
			menuIndex++;
			if (menuIndex > menuItems.length - 1)
				menuIndex = 0;
			dirty = true;
			return;
		case -1:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = menuItems.length - 1;
			dirty = true;
			return;
		default:
			return;
		}
	}

	/**
	 * Help and about pages: confirm and soft keys go to scene 1, while -4 and -3 step through
	 * pages of six text lines.
	 */
	public void handlePageKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case 53:
			nextScene = 1;
			return;
		case -4: {
			if (dirty)
				return;
			// six lines per page
			int pages = assets.lineCount % 6 == 0 ? assets.lineCount / 6 : assets.lineCount / 6 + 1;
			// With 14 lines there are 3 pages, so menuSelection stops at 2.
			if (menuSelection < pages - 1) {
				menuSelection++;
				dirty = true;
			}
			return;
		}
		case -3:
			if (dirty)
				return;
			if (menuSelection > 0) {
				menuSelection--;
				dirty = true;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Title menu keys for scene 1 with six entries and the submenu scene 23 with three. In the
	 * submenu, entry 0 asks before overwriting (scene 26) when the save store opens and otherwise
	 * starts a new game (2), entry 1 continues (3) and entry 2 starts endless mode (24).
	 */
	public void handleMainMenuKey(int key) {
		int count = (scene == 1) ? 6 : 3;
		switch (key) {
		case -8:
		case -7:
			if (scene == 23) {
				menuIndex = 0;
				nextScene = 1;
			}
			return;
		case -6:
		case -5:
		case 53:
			switch (menuIndex) {
			case 0:
				menuIndex = 0;
				if (scene == 1)
					nextScene = 23;
				else if (!new RecordStorage().open("ms", 180))
					nextScene = 2;
				else
					nextScene = 26;
				return;
			case 1:
				menuIndex = 1;
				if (scene == 1) {
					nextScene = 17;
					fullRedraw = true;
				} else
					nextScene = 3;
				return;
			case 2:
				menuIndex = 2;
				if (scene == 1) {
					nextScene = 18;
					fullRedraw = true;
				} else
					nextScene = 24;
				return;
			case 3:
				if (scene == 1) {
					menuIndex = 3;
					nextScene = 19;
					fullRedraw = true;
				}
				return;
			case 4:
				if (scene == 1) {
					menuIndex = 4;
					nextScene = 20;
					fullRedraw = true;
				}
				return;
			case 5: // quit
				if (scene == 1) {
					gameThread = null;
					midlet.notifyDestroyed();
				}
				return;
			default:
				return;
			}
		case -4:
		case -2:
			menuIndex++;
			if (menuIndex > count - 1)
				menuIndex = 0;
			dirty = true;
			return;
		case -3:
		case -1:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = count - 1;
			dirty = true;
			return;
		default:
			return;
		}
	}

	/**
	 * Merchant keys. In step 21, -2 and -1 change the amount between 0 and pendingCount, 1 or a
	 * confirm key tries the deal and 2 or -7 rejects it; in step 22, 1 accepts the half-price deal
	 * and 2 goes back; in step 6 any key returns to the farm.
	 */
	public void handleDealKey(int key) {
		switch (subState) {
		case 6:
			nextScene = 4;
			return;
		case 21:
			switch (key) {
			case -7:
			case 50:
				handleConfirmKey(-1);
				return;
			case -6:
			case -5:
			case 49:
			case 53:
				handleConfirmKey(1);
				return;
			case -2:
				if (farmState.reserveCount > 0) {
					farmState.reserveCount--;
					dirty = true;
				}
				return;
			case -1:
				if (farmState.reserveCount < farmState.pendingCount) {
					farmState.reserveCount++;
					dirty = true;
				}
				return;
			default:
				return;
			}
		case 22: // requirements not met, deal anyway?
			switch (key) {
			case -7:
			case 50:
				dirty = true;
				subState = 23;
				return;
			case -6:
			case -5:
			case 49:
				settleSale();
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	/**
	 * Top scores keys: in state 0, 1 or a confirm key shows the table and 2 or -7 leaves; once the
	 * table is up (state 2) any key leaves.
	 */
	public void handleTopScoresKey(Graphics g, int key) {
		if (popupState == 0) {
			if (key != 49 && key != -5 && key != -6) {
				if (key == 50 || key == -7) {
					nextScene = previousScene;
					returnToMenu(g);
				}
			} else {
				popupState = 1;
				dirty = true;
			}
		} else if (popupState == 1 && (key == -8 || key == -6 || key == -7)) {
			tickCounter = -1;
		} else if (popupState == 2) {
			nextScene = previousScene;
			returnToMenu(g);
		}
	}

	/**
	 * Ignored in the first step. With the shop closed (subState -1) any key leaves; otherwise -7
	 * and -8 leave and other keys set dirty, which moves drawShopStep on.
	 */
	public void handleShopEntranceKey(int key) {
		if (subState == 0)
			return;

		if (subState == -1) {
			nextScene = 4;
		} else if (key != -7 && key != -8) {
			dirty = true;
		} else {
			nextScene = 4;
		}
	}

	/**
	 * Store keys by subState: 0 to 2 are category menus, 11 and 12 the buy and sell item lists, 21
	 * and 22 the buy and sell estate lists. Confirm on a list sets subState 110, 120, 210 or 220
	 * and switches to checkout scene 13.
	 */
	public void handleStoreSelectionKey(int key) {
		switch (subState) {
		case 0:
		case 1:
		case 2:
			switch (key) {
			case -8:
			case -7:
			case 51:
				if (subState == 0)
					nextScene = 4;
				else
					setStoreState(0, 2);
				return;
			case -6:
			case -5:
			case 53:
				// replay the selection as its number key
				lastKey = menuSelection + 49;
				// keyState 2 makes processFrame keep the key pending, so the number-key branch
				// below runs on the next frame.
				keyState = 2;
				return;
			case -2:
				menuSelection++;
				if (menuSelection > 2) {
					menuSelection = 0;
				}
				dirty = true;
				return;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = 2;
				}
				dirty = true;
				return;
			// Key 1 opens the first choice and key 2 the second: from the top menu the submenus 1
			// and 2, from submenu 1 the item lists 11 and 12, from submenu 2 the estate lists 21
			// and 22.
			case 49:
				if (subState == 0)
					setStoreState(1, 0);
				else if (subState == 1)
					setStoreState(11, 0);
				else
					setStoreState(21, 0);
				return;
			case 50:
				if (subState == 0)
					setStoreState(2, 0);
				else if (subState == 1)
					setStoreState(12, 0);
				else
					setStoreState(22, 0);
				return;
			default:
				return;
			}
		case 11:
		case 12:
			if (!dirty && !selectionChanged) {
				switch (key) {
				case -8:
				case -7:
					// Leaving a list returns to its submenu with the cursor on row 2 and empties
					// the cart.
					setStoreState(1, 2);
					clearCart();
					return;
				case -6:
				case -5:
				case 53:
					subState = subState == 11 ? 110 : 120;
					menuSelection = 0;
					nextScene = 13;
					return;
				case -4:
					if (subState == 11)
						adjustStock(menuSelection, 1);
					else
						handleStoreCountInput(menuSelection, 1);
					return;
				case -3:
					if (subState == 11)
						adjustStock(menuSelection, -1);
					else
						handleStoreCountInput(menuSelection, -1);
					return;
				case -2:
					menuSelection++;
					// The buy list has ten items (0 to 9) and the sell list stops at 8; reaching
					// the first row of a page sets selectionChanged for a full list redraw.
					if (subState == 11) {
						if (menuSelection > 9) {
							menuSelection = 0;
						}
						if (menuSelection % 3 == 0) {
							selectionChanged = true;
						}
					} else {
						if (menuSelection > 8) {
							menuSelection = 0;
						}
						if (menuSelection % 3 == 0) {
							selectionChanged = true;
						}
					}
					dirty = true;
					return;
				case -1:
					menuSelection--;
					if (subState == 11) {
						if (menuSelection < 0) {
							menuSelection = 9;
						}
						// Moving up onto the last row of a page, or wrapping to the end, also
						// reaches a new page.
						if ((menuSelection % 3) == 2 || menuSelection == 9) {
							selectionChanged = true;
						}
					} else {
						if (menuSelection < 0) {
							menuSelection = 8;
						}
						if ((menuSelection % 3) == 2 || menuSelection == 8) {
							selectionChanged = true;
						}
					}
					dirty = true;
					return;
				default:
					return;
				}
			}
			return;
		case 21:
		case 22:
			if (!dirty && !selectionChanged) {
				switch (key) {
				case -8:
				case -7:
					setStoreState(2, 2);
					clearCart();
					return;
				case -6:
				case -5:
				case 53:
					subState = subState == 21 ? 210 : 220;
					menuSelection = 0;
					nextScene = 13;
					return;
				case -4:
					if (subState == 21)
						handleEstateInput(menuSelection, 1);
					else
						handleEstateSaleInput(menuSelection, 1);
					return;
				case -3:
					if (subState == 21)
						handleEstateInput(menuSelection, -1);
					else
						handleEstateSaleInput(menuSelection, -1);
					return;
				case -2:
					menuSelection++;
					if (menuSelection > 3)
						menuSelection = 0;
					if (menuSelection % 3 == 0) {
						selectionChanged = true;
					}
					dirty = true;
					return;
				case -1:
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = 3;
					}
					if ((menuSelection % 3 == 2) || menuSelection == 3) {
						selectionChanged = true;
					}
					dirty = true;
					return;
				default:
					return;
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Info page keys: -2 and -1 move between the two pages, and -1 on the first page leaves.
	 */
	public void handleInfoKey(int key) {
		if (dirty)
			return;

		switch (key) {
		case -8:
		case -7:
		case -6:
		case -5:
			nextScene = 4;
			return;
		case -2:
			if (subState == 0) {
				subState++;
				dirty = true;
			}
			return;
		case -1:
			if (subState == 1) {
				subState--;
				dirty = true;
			} else if (subState == 0) {
				nextScene = 4;
			}
			return;
		default:
			return;
		}
	}

	public void keyReleased(int key) {
	}

	/**
	 * Reads one save slot in the order writeSave writes it. The fields total 90 bytes, so slot 1
	 * starts at byte 90.
	 */
	public void loadGame(RecordStorage recordstorage, int slot) {
		// each slot takes 90 bytes
		recordstorage.skip(90 * slot);

		for (int i = 0; i < plots.length; i++) {
			plots[i].state = recordstorage.readByte();
			plots[i].grade = recordstorage.readByte();
			plots[i].frame = recordstorage.readByte();
			plots[i].timer = recordstorage.readByte();
		}

		wolves.stage = recordstorage.readByte();
		wolves.tick = recordstorage.readByte();
		// The year is stored as an offset from 2005.
		farmState.year = recordstorage.readByte() + 2005;
		farmState.month = recordstorage.readByte();
		sceneTimer = recordstorage.readInt();
		farmState.fame = recordstorage.readByte();
		farmState.dealStreak = recordstorage.readByte();
		farmState.awards = recordstorage.readByte();
		farmState.money = recordstorage.readInt();
		farmState.bullets = recordstorage.readByte();
		farmState.gun = recordstorage.readByte();
		farmState.mode = recordstorage.readByte();
		farmState.pailMilk = recordstorage.readInt();
		farmState.pailFreshness = recordstorage.readInt();
		farmState.bigPail = recordstorage.readByte();
		farmState.tanks = recordstorage.readByte();
		farmState.fullPour = recordstorage.readByte();
		farmState.tankMilk = recordstorage.readInt();
		farmState.tankFreshness = recordstorage.readInt();
		farmState.estates = recordstorage.readByte();

		for (int i = 0; i < estatePrices.length; i++) {
			estatePrices[i] = recordstorage.readInt();
		}
	}

	/**
	 * Applies the checked-out cart: moves totalValue set by drawPurchaseList, gives or takes each
	 * item, and empties the cart. Mode 1 buys, any other mode sells.
	 */
	public void tradeItems(Graphics g, int mode) {
		boolean hasMilkTank = false;

		if (mode == 1) {
			farmState.money -= totalValue;
		} else {
			farmState.money += totalValue;
		}

		drawMoney();

		if (mode == 1) {
			// bought cows go into free plots
			for (int i = 0; i < plots.length; i++) {
				// Each plot without a live cow takes the next bought cow, grade 0 first, then 1,
				// then 2; the loop ends when none are left.
				if (plots[i].state != 0) {
					if (cartCounts[0] > 0) {
						cartCounts[0]--;
						plots[i].start(i, 0);
					} else if (cartCounts[1] > 0) {
						cartCounts[1]--;
						plots[i].start(i, 1);
					} else {
						if (cartCounts[2] <= 0)
							break;
						cartCounts[2]--;
						plots[i].start(i, 2);
					}
				}
			}
		} else {
			// Selling stops the first live cows of each chosen grade in plot order until all three
			// counts are used up.
			for (int i = 0; i < plots.length; i++) {
				if (plots[i].state == 0) {
					if (plots[i].grade == 0 && cartCounts[0] > 0) {
						cartCounts[0]--;
						plots[i].stop();
					} else if (plots[i].grade == 1 && cartCounts[1] > 0) {
						cartCounts[1]--;
						plots[i].stop();
					} else if (plots[i].grade == 2 && cartCounts[2] > 0) {
						cartCounts[2]--;
						plots[i].stop();
					}
				}
				if (cartCounts[0] == 0 && cartCounts[1] == 0 && cartCounts[2] == 0)
					break;
			}
		}

		if (mode == 1) {
			if (cartCounts[3] > 0) {
				farmState.bullets = farmState.bullets + cartCounts[3];
			}
		} else if (cartCounts[3] > 0) {
			farmState.bullets = farmState.bullets - cartCounts[3];
		}

		if (mode == 1) {
			if (cartCounts[4] > 0)
				farmState.gun = 1;
		} else if (cartCounts[4] > 0) {
			farmState.gun = 0;
		}

		if (mode == 1) {
			if (cartCounts[5] > 0) {
				hasMilkTank = true;

				// Buying the second tank on top of the first gives tanks 3.
				if (farmState.tanks == 0)
					farmState.tanks = 1;
				else if (farmState.tanks == 2)
					farmState.tanks = 3;
			}

			if (cartCounts[6] > 0) {
				hasMilkTank = true;
				if (farmState.tanks == 0)
					farmState.tanks = 2;
				else if (farmState.tanks == 1)
					farmState.tanks = 3;
			}
		} else {
			if (cartCounts[5] > 0) {
				if (farmState.tanks == 1) {
					hasMilkTank = true;
					farmState.tanks = 0;
				} else if (farmState.tanks == 3)
					farmState.tanks = 2;
			}

			if (cartCounts[6] > 0) {
				if (farmState.tanks == 2) {
					hasMilkTank = true;
					farmState.tanks = 0;
				} else if (farmState.tanks == 3) {
					hasMilkTank = true;
					farmState.tanks = 1;
				}
			}
		}

		// When the tank set changed, the tank picture in backImage is redrawn through
		// drawMilkBank, whose pack is closed here.
		if (hasMilkTank) {
			assets.drawImageRegion(offGraphics, backImage, columnX[0] - 7, rowY[3] - 20, columnX[0] + 5, rowY[3] - 20, 12, 22);
			assets.drawImageRegion(offGraphics, backImage, columnX[0] - 19, rowY[3] - 20, columnX[0] + 5, rowY[3] - 20, 12, 22);

			drawMilkBank();

			assets.closePack();
		}

		if (mode == 1) {
			if (cartCounts[7] > 0)
				farmState.bigPail = 1;
		} else if (cartCounts[7] > 0) {
			farmState.bigPail = 0;
		}

		if (mode == 1) {
			if (cartCounts[8] > 0)
				farmState.fullPour = 1;
		} else if (cartCounts[8] > 0) {
			farmState.fullPour = 0;
		}

		// Only buying changes mode.
		if (mode == 1 && cartCounts[9] > 0) {
			farmState.mode = 2;
		}

		clearCart();
	}

	/**
	 * Loads the cowdie pictures into images 48 upward: seven in high-memory mode, two otherwise,
	 * matching drawPlot's 48 + icon % 2.
	 */
	public void loadCowFrames() {
		int n = 7;

		if (!highMemory) {
			n = 2;
		}
		assets.openPack("cowdie");
		for (int i = 0; i < n; i++) {
			assets.loadImage(48 + i, i);
		}
		assets.closePack();
	}

	/**
	 * Paints the farm backdrop into backImage from the back pack, which stays open for the caller
	 * to close. Mode -1 draws sky, ground, winter snow and the fixed pictures; modes -1 and 6 also
	 * redraw the money and the date corner.
	 */
	public void drawBackdrop(int mode) {
		assets.openPack("back");

		if (mode == -1) {
			offGraphics.setColor(0x0090FF);
			offGraphics.fillRect(0, 0, screenWidth, rowY[0]);

			// Image 76 is a scratch slot, reloaded with each backdrop piece in turn.
			assets.loadImage(76, 0);

			assets.drawImage(offGraphics, 76, -20, -7, Graphics.TOP | Graphics.LEFT);
			assets.drawImage(offGraphics, 76, screenWidth - 35, -2, Graphics.TOP | Graphics.LEFT);

			// the ground tile depends on the season
			if (farmState.month >= 3 && farmState.month <= 8)
				assets.loadImage(76, 1);
			else
				assets.loadImage(76, 2);

			// Months 3 to 8 load ground tile 1, other months tile 2. Each 16-pixel column repeats
			// the tile at three heights, clipped to bands.
			for (int x = 0; x < screenWidth; x += 16) {
				assets.drawImage(offGraphics, 76, x, rowY[0], Graphics.TOP | Graphics.LEFT);
				offGraphics.setClip(x, 107, 30, 26);
				assets.drawImage(offGraphics, 76, x, 61, Graphics.TOP | Graphics.LEFT);
				offGraphics.setClip(x, 133, 30, 17);
				assets.drawImage(offGraphics, 76, x, 86, Graphics.TOP | Graphics.LEFT);
				offGraphics.setClip(0, 0, screenWidth, screenHeight);
			}

			// winter months get snow
			if (farmState.month == 1 || farmState.month == 2 || farmState.month == 12) {

				assets.loadImage(76, 5);

				for (int x = 0; x < screenWidth; x += 30) {
					assets.drawImage(offGraphics, 76, x, 0, Graphics.TOP | Graphics.LEFT);
				}

				for (int x = 0; x < screenWidth; x += 30) {
					offGraphics.setClip(x, 50, 30, 36);
					assets.drawImage(offGraphics, 76, x, 50, Graphics.TOP | Graphics.LEFT);
					offGraphics.setClip(x, 86, 30, 36);
					assets.drawImage(offGraphics, 76, x, 86, Graphics.TOP | Graphics.LEFT);
					offGraphics.setClip(x, 122, 30, 27);
					assets.drawImage(offGraphics, 76, x, 122, Graphics.TOP | Graphics.LEFT);
				}

				offGraphics.setClip(0, 0, screenWidth, screenHeight);
			}

			assets.drawPackImage(offGraphics, 8, 16, 0, Graphics.TOP | Graphics.LEFT);

			drawMoney();

			assets.drawPackImage(offGraphics, 4, columnX[0], rowY[1], Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (mode == -1 || mode == 6) {
			drawMoney();
			assets.drawPackImage(offGraphics, 6, screenWidth - 22 - 1, 1, Graphics.TOP | Graphics.LEFT);

			// month indicator
			assets.loadImage(76, 7);
			offGraphics.setClip(screenWidth - 18, 8, 10, 10);
			// The month strip holds one 10-pixel picture per month. Shifting it left by (month -
			// 1) * 10 behind the 10 by 10 clip shows the current month; month 4 is drawn 30 pixels
			// left.
			assets.drawImage(offGraphics, 76, screenWidth - 18 - (farmState.month - 1) * 10, 9, Graphics.TOP | Graphics.LEFT);

			offGraphics.setClip(0, 0, screenWidth, screenHeight);

			assets.drawText(offGraphics, new StringBuffer().append("").append(farmState.year).toString(), screenWidth - 20,
					3, 0);
			assets.freeImages(76, 76);
		}
	}

	/**
	 * estate is the highest estate bit (0, 1, 2, 4 or 8). Any other value draws nothing.
	 */
	public void drawHouseByLevel(int estate) {
		// season is month / 3 with 0 made 4, and frame becomes 1 for seasons 1 and 2, 2 for season
		// 3 and 3 for season 4. So months 3 to 8 use side picture 1, months 9 to 11 picture 2, and
		// months 12, 1 and 2 picture 3.
		int season = farmState.month / 3 == 0 ? 4 : farmState.month / 3;
		int frame = season > 2 ? season - 2 : 0;
		frame++;

		switch (estate) {
		case 0:
			assets.openPack("house5");
			assets.drawPackImage(offGraphics, 0, 0, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, frame, screenWidth - 20, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 1:
			assets.openPack("house4");
			assets.drawPackImage(offGraphics, 0, 0, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, frame, screenWidth - 20, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);

			assets.openPack("houseetc");
			assets.drawPackImage(offGraphics, 0, -20, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, 18, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, 42, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 2:
			assets.openPack("house3");
			assets.drawPackImage(offGraphics, 0, 0, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, frame, screenWidth - 24, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);

			assets.openPack("houseetc");
			assets.drawPackImage(offGraphics, 2, 57, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, -15, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, 24, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, 42, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 0, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 4:
			assets.openPack("house12");
			assets.drawPackImage(offGraphics, 0, 0, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, frame, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);

			assets.openPack("houseetc");
			assets.drawPackImage(offGraphics, 2, 57, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, -15, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, 24, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, 42, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 8:
			assets.openPack("house12");
			assets.drawPackImage(offGraphics, 4, -2, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, frame, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);

			assets.openPack("houseetc");
			assets.drawPackImage(offGraphics, 2, 57, rowY[0], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, -10, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, 36, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, 42, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			assets.drawPackImage(offGraphics, 1, screenWidth - 29, rowY[0] + 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the tank picture for farmState.tanks into backImage: picture 0 for none, 1 for tank 5
	 * only, 2 whenever tank 6 is owned. The milkbank pack stays open for the caller.
	 */
	public void drawMilkBank() {
		assets.openPack("milkbank");

		switch (farmState.tanks) {
		case 0:
			assets.drawPackImage(offGraphics, 0, columnX[0] + 5, rowY[3] + 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			assets.drawPackImage(offGraphics, 1, columnX[0] + 5, rowY[3] + 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 2:
		case 3:
			assets.drawPackImage(offGraphics, 2, columnX[0] + 5, rowY[3] + 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads game pack pictures into images 55 to 60; in low-memory mode image 60 is skipped, which
	 * is why drawEvents may find it missing.
	 */
	public void loadGameImages() {
		int count;
		if (highMemory) {
			count = 6;
		} else {
			count = 5;
		}

		assets.openPack("game");
		for (int i = 0; i < count; i++) {
			assets.loadImage(55 + i, i);
		}
		assets.closePack();
	}

	/**
	 * Applies the estate checkout: moves totalValue, sets or clears each chosen estate bit, and
	 * redraws the house when the best estate changes.
	 */
	public void tradeEstates(Graphics g, int operation) {
		// 1 = buy, otherwise sell
		if (operation == 1) {
			farmState.money -= totalValue;
		} else {
			farmState.money += totalValue;
		}

		drawMoney();

		// Buying scans from estate 3 down, so only the first and highest new estate beats
		// highestFlag and draws a house.
		int highestFlag = farmState.getBestEstate();
		if (operation == 1) {
			for (int i = 3; i >= 0; i--) {
				if (cartCounts[i] > 0) {
					farmState.estates |= flagBits[i + 1];
					if (highestFlag < flagBits[i + 1]) {
						highestFlag = flagBits[i + 1];

						redrawHouse(g, highestFlag);
					}
				}
			}

		} else {
			// Selling clears the chosen bits with flagClearMasks and redraws once if the best
			// estate changed.
			int previous = highestFlag;

			for (int i = 3; i >= 0; i--) {
				if (cartCounts[i] > 0) {
					farmState.estates &= flagClearMasks[i + 1];
				}
			}

			int current = farmState.getBestEstate();
			if (previous != current) {
				redrawHouse(g, current);
			}
		}

		clearCart();
	}

	/**
	 * Clears the house area of backImage, draws the house for flag, and closes the pack
	 * drawHouseByLevel opened.
	 */
	public void redrawHouse(Graphics g, int flag) {
		// clear the old house by repeating a strip of plain background
		assets.grabArea(backImage, 72, 9, 13, 28);
		for (int i = 0; i < 6; i++) {
			assets.pasteArea(offGraphics, i * 13, 9);
		}
		assets.grabArea(backImage, 71, 22, 15, 15);
		assets.setArea(71, 22, 15, 15);
		assets.pasteArea(offGraphics, screenWidth - 30, 22);
		assets.pasteArea(offGraphics, screenWidth - 15, 22);

		drawHouseByLevel(flag);
		assets.closePack();
	}

	/**
	 * Step 0 shows the loading text; later steps draw a gradient bar step tenths of the screen
	 * wide at the bottom, so step 10 fills the width.
	 */
	public void drawLoadingBar(Graphics g, boolean visible, int step) {
		if (!visible)
			return;

		int textY = screenHeight - 10;
		if (step != 0) {
			int unit = screenWidth / 10;
			int top = screenHeight - 11;
			int bottom = screenHeight - 2;
			for (int i = 0; i < 6; i++) {
				g.setColor(i * 40, i * 40, 255);
				g.drawLine(0, top + i, step * unit, top + i);
				g.drawLine(0, bottom - i, step * unit, bottom - i);
			}
		} else {
			assets.drawText(g, "Game Loading", centerX, textY, 2);
		}
		repaintNeeded = true;
	}

	/**
	 * Called by updateMerchant before the scene change, so the scene 4 test sees the scene being
	 * left.
	 */
	public void resetSceneState() {
		if (farmState.tickCounter == -1)
			farmState.tickCounter = 0;

		menuIndex = 0;
		sceneTimer = 0;
		if (highMemory && scene == 4) {
			assets.playSound(5);
		}
	}

	/**
	 * Moves the calendar one month, wrapping month 12 to month 1 of the next year, and repaints
	 * backImage: only the date corner in most months, and the whole backdrop, tank and house in
	 * months 3, 6, 9 and 12. drawSpritesForLayout(-1) then recaptures the cell backgrounds from
	 * the new picture.
	 */
	public void advanceMonth(Graphics g) {
		// Image 76, or in low-memory mode images 61 to 84, is freed first.
		if (highMemory)
			assets.freeImages(76, 76);
		else
			assets.freeImages(61, 84);
		farmState.month++;
		if (farmState.month > 12) {
			farmState.year++;
			farmState.month = 1;
		}

		// the whole backdrop only changes with the seasons
		if (farmState.month != 3 && farmState.month != 6 && farmState.month != 9 && farmState.month != 12) {
			drawBackdrop(6);
			assets.closePack();
			drawSpritesForLayout(-1);
		} else {
			drawBackdrop(-1);
			drawMilkBank();
			drawHouseByLevel(farmState.getBestEstate());
			assets.closePack();
			drawSpritesForLayout(-1);
		}
	}

	public void updateOptions(Graphics g) {
		if (nextScene != -1) {
			syncOptions(g, false, true, false);
			if (previousScene == 1)
				returnToMenu(g);
			else if (previousScene == 6) {
				// Returning to the game menu redraws the farm first and then enters scene 6, so
				// the menu opens over it.
				enterFarm(g, false);
				nextScene = previousScene;
				enterScene(g);
			}
			return;
		}
		if (dirty || fullRedraw) {

			if (fullRedraw) {
				if (previousScene == 1) {
					g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else if (previousScene == 6) {
					redrawAll(g);
				}
			}

			drawOptions(g);
			repaintNeeded = true;
		}
	}

	/**
	 * Message scene 8 holds a popup until processFrame sets subState 21 on a key; the farm is then
	 * requested and entered on the next frame.
	 */
	public void updateMessage(Graphics g) {
		if (nextScene != -1) {
			farmState.tickCounter = 0;
			enterScene(g);
			return;
		}

		if (subState > 20)
			nextScene = 4;
	}

	/**
	 * Ending text shows four lines per page, with a new page every 60 frames; keys jump to the
	 * next multiple. Once page * 4 passes lineCount the main menu returns. With 10 lines, pages 0
	 * to 2 are shown and page 3 leaves.
	 */
	public void updateEnding(Graphics g) {
		if (sceneTimer % 60 == 0 || fullRedraw) {
			if (fullRedraw) {
				drawEndingScreen(g);
			}

			// a new page of text every 60 frames
			int page = sceneTimer / 60;
			int y = (screenHeight - (80 + lineHeight * 4)) / 2 + 80;

			if (page * 4 > assets.lineCount) {
				assets.closePack();
				openMainMenu(g);
			} else {
				if (scene == 15) {
					// The game-over ending (15) adds image 4 on its last page; the other ending
					// shows image 2 before the last page and the full picture set on it.
					if (page == assets.lineCount / 4) {
						assets.drawImage(g, 4, centerX, y - 40, Graphics.VCENTER | Graphics.HCENTER);
					}
				} else if (page < assets.lineCount / 4) {
					assets.drawImage(g, 2, centerX - 5, y - 2, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					assets.drawImage(g, 0, centerX, y - 80, Graphics.TOP | Graphics.HCENTER);
					assets.drawImage(g, 1, centerX, y - 40, Graphics.TOP | Graphics.HCENTER);
					assets.drawImage(g, 2, centerX, y - 40 + 4, Graphics.BOTTOM | Graphics.HCENTER);
					assets.drawImage(g, 3, centerX, y - 40 + 4, Graphics.TOP | Graphics.HCENTER);
					assets.drawImage(g, 5, centerX, y - 40 + 4, Graphics.VCENTER | Graphics.HCENTER);
				}

				g.setColor(0x000000);
				g.fillRect(0, y + 2, screenWidth, screenHeight - 82);

				assets.drawTextPage(g, page, 4, 24, y + 2, 0xFFFFFF);

				repaintNeeded = true;
			}
		}
		sceneTimer++;
	}

	/**
	 * One farm frame: counts sceneTimer towards the merchant at 1000, otherwise animates plots and
	 * wolves, draws the cursor, runs the timed events and repaints when anything changed.
	 */
	public void updateFarm(Graphics g) {
		if (nextScene != -1) {
			enterScene(g);
			return;
		}

		// the month ends at frame 1000 and a merchant arrives
		if (++sceneTimer == 1000) {
			// Frame 1000 only prepares this month's merchant and marks the amount unset (-1) for
			// drawMerchantPanel.
			market.updateForDate(farmState.year, farmState.month);
			farmState.reserveCount = -1;
			return;
		}
		if (sceneTimer == 1001) {
			drawWrappedText(g, "Merchant of " + market.originNames[market.merchantType] + " arrival!", 90);
			// Stepping back to 1000 redraws the arrival message every frame until a confirm key,
			// which handleGameKey only accepts at 1000.
			sceneTimer--;
			return;
		}
		if (sceneTimer == 1002) {
			sceneTimer--;
			return;
		}
		if (sceneTimer > 1002) {
			enterMerchant(g);
			return;
		}

		for (int n = 0; n < 9; n++) {
			drawPlot(g, n, true);
		}
		updateWolves(g, true);

		drawFarm(g);

		drawEvents(g);

		if (dirty || fullRedraw || hasDirtyTiles()) {
			if (fullRedraw)
				redrawAll(g);
			// dirtyRegions is cleared after each repaint, so the next frame starts with no marks.
			setAllDirty(false);
			repaintNeeded = true;
		}
	}

	public void updateGameMenu(Graphics g) {
		if (nextScene != -1) {
			enterScene(g);
			return;
		}
		if (dirty || fullRedraw) {
			// A full redraw repaints the farm under the menu first.
			if (fullRedraw)
				redrawAll(g);
			drawMenu(g);
			repaintNeeded = true;
		}
	}

	/**
	 * dialogResult drives the save scene: 1 saves and sets 2, -1 returns to the game menu, 2 waits
	 * half a second and goes back to the farm.
	 */
	public void updateSave(Graphics g) {
		if (dialogResult == 1) {
			showSaveResult(g, true);
		} else if (dialogResult == -1) {
			showSaveResult(g, false);
		} else if (dialogResult == 2) {
			nextScene = 4;
			sleepFrame(500L);
			enterScene(g);
		}
	}

	/**
	 * Help (17) and about (20) pages. The text loaded on entry is shown six lines per page at
	 * menuSelection; the about page adds the MIDlet-Version property on page 0. On leaving, the
	 * text is cleared and the scene returned to is redrawn.
	 */
	public void drawAboutScreen(Graphics g) {
		if (nextScene != -1) {
			assets.clearText();

			if (previousScene == 1)
				returnToMenu(g);
			else if (previousScene == 6) {
				enterFarm(g, false);
				nextScene = previousScene;
				enterScene(g);
			}

			return;
		}

		if (dirty || fullRedraw) {
			if (fullRedraw) {
				if (previousScene == 1) {
					g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawMenuButtons(g);
				} else if (previousScene == 6) {
					redrawAll(g);
				}
			}

			int left = 24;
			int top = centerY - 4 * (lineHeight + 1) - 4;

			assets.drawFrame(g, 126, screenHeight - top * 2);

			if (scene == 17) {
				assets.drawTextScreen(g, "<< Help >>", menuSelection, 6, left + 4, top, 0, lineHeight + 1,
						Graphics.TOP | Graphics.LEFT);
			} else {
				if (assets.images[68] == null) {
					assets.openPack("store");
					assets.loadImage(68, 7);
				}
				if (assets.lines == null) {
					assets.loadText("company");
				}
				assets.drawTextScreen(g, "<< About >>", menuSelection, 6, left + 4, top, 0, lineHeight + 1,
						Graphics.TOP | Graphics.HCENTER);

				if (menuSelection == 0) {
					g.drawString("Version " + midlet.getAppProperty("MIDlet-Version"), centerX, top + 13 + (lineHeight + 1 + 1),
							Graphics.TOP | Graphics.HCENTER);
				}
			}

			repaintNeeded = true;
		}
	}

	/**
	 * Logo scene timed by sceneTimer: the first call loads options, sounds, store texts and the
	 * first logo, frame 15 shows the second logo, and from frame 30 the title scene 25 starts with
	 * sceneTimer -1.
	 */
	public void drawLogoScene(Graphics g) {
		if (g == null || assets == null)
			return;

		// The post-increment tests the old value, so this branch runs once, at the start.
		if (sceneTimer++ == -1) {
			syncOptions(g, true, false, false);

			assets.audio.loadPlayers();

			assets.loadText("store");
			System.arraycopy(assets.lines, 0, storeNames, 0, storeNames.length);
			System.arraycopy(assets.lines, 9, greetings, 0, greetings.length);

			assets.closePack();

			assets.openPack("logo");
			assets.clearScreen(g, 0xFFFFFF);
			assets.loadImage(0, 0);
			assets.fontImage = assets.createImage(1);
			assets.borderImage = assets.createImage(2);

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);

			pixelBuffer = new short[screenWidth * screenHeight];

			g.drawImage(assets.images[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

		} else if (sceneTimer == 15) {
			assets.loadImage(0, 3);

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(assets.images[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

		} else if (sceneTimer >= 30) {
			pixelBuffer = null;

			sceneTimer = -1;
			scene = 25;

			nextScene = -1;
			return;
		}
		repaintNeeded = true;
	}

	/**
	 * Applies menu choices through enterFromMainMenu, so previousScene becomes the menu.
	 */
	public void updateMainMenu(Graphics g) {
		if (nextScene != -1) {
			enterFromMainMenu(g);
			return;
		}
		if (dirty || fullRedraw) {
			if (fullRedraw)
				g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawMenuButtons(g);
			repaintNeeded = true;
		}
	}

	public void updateMerchant(Graphics g) {
		if (nextScene != -1) {
			resetSceneState();
			enterScene(g);
			return;
		}
		// animated steps redraw every frame
		if (subState == 0 || subState == 1 || subState == 2 || subState == 4) {
			dirty = true;
		}
		if (dirty || fullRedraw) {
			if (fullRedraw) {
				if (subState == 6) {
					return;
				}
				g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMerchantPanel(g, 0);
				drawMerchantPanel(g, 2);
			}
			drawMerchantScene(g);
			repaintNeeded = true;
		}
	}

	/**
	 * Opening story: a boxed page of four lines for pages 0 to 2, then after frame 120 loadFarm
	 * starts a new game with all pictures reloaded.
	 */
	public void updateOpening(Graphics g) {
		int left = 4;
		int top = centerY - 4 * (lineHeight + 1) - 5;
		int width = screenWidth - 8;
		int height = 4 * (lineHeight + 1) + 4;
		if (fullRedraw || sceneTimer == -1) {
			drawOpeningBackground(g);
			// A full redraw rounds sceneTimer down to its page start so the page is drawn again:
			// 95 becomes 80 and -1 becomes 0.
			sceneTimer = sceneTimer / 40 * 40;
		}
		// a new story page every 40 frames
		if (sceneTimer % 40 == 0 && sceneTimer < 120) {
			g.setColor(0x5C7E3C);
			g.fillRect(left, top, width, height);
			g.setColor(0xFFFFFF);
			g.drawRect(left - 1, top - 1, width + 1, height + 1);
			g.setColor(0xFF0000);
			g.drawRect(left - 2, top - 2, width + 3, height + 3);
			g.setColor(0);
			g.drawRect(left - 3, top - 3, width + 5, height + 5);
		}
		left += 4;
		top += 2;
		if (sceneTimer % 40 == 0 && sceneTimer < 120) {
			assets.drawTextPage(g, sceneTimer / 40, 4, left, top, 0xFFFFFF);
			if (sceneTimer == 80) {
				assets.drawImage(g, 1, centerX + 18, centerY + 19 + 5, Graphics.TOP | Graphics.LEFT);
				assets.drawText(g, "Game Loading", centerX, screenHeight - 10, 2);
			}
			repaintNeeded = true;
		} else if (sceneTimer > 120) {
			transitionStep = -1;
			loadFarm(g, true, true);
			return;
		}
		sceneTimer++;
	}

	/**
	 * Title scene 25. The first call loads the menu pictures, paints the scenery into backImage
	 * and starts the music with the timer at 6; the prompt is redrawn every 12 frames, and a key
	 * makes processFrame jump the timer to 30, which shows the main menu.
	 */
	public void updateTitle(Graphics g) {
		if (g == null || assets == null)
			return;

		if (sceneTimer++ == -1) {
			assets.releaseImages();
			assets.openPack("back");
			assets.loadImage(0, 0);
			assets.openPack("menu");
			for (int n = 0; n < 5 && (highMemory || n < 3); n++) {
				assets.loadImage(n + 1, n);
			}
			assets.loadImage(11, 5);
			assets.openPack("menu2");
			for (int n = 0; n < 3; n++) {
				assets.loadImage(n + 1 + 5, n);
			}
			assets.closePack();
			drawScenery();
			assets.releaseImages();
			sceneTimer = 6;
			assets.playSound(0);
		} else if (sceneTimer >= 25) {
			// The same steps as drawMainScreen, repeated inline.
			assets.openPack("menu");
			assets.loadImage(1, 0);
			assets.loadImage(11, 5);
			assets.closePack();
			sceneTimer = 0;
			menuIndex = 0;
			scene = 1;
			nextScene = -1;
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (playMenuMusic) {
				assets.playSound(0);
				playMenuMusic = false;
			} else {
				assets.stopSound();
			}
			int left = screenWidth - 67;
			int top = screenHeight - 84;
			int step = 11;
			cursorX = left + 4;
			cursorY = top + 3 + menuIndex * step;
			g.setColor(0x6F68A0);
			g.fillRect(left, top + 1, 63, scene != 1 && (scene == 1 || scene == 23 || previousScene != 1) ? 35 : 67);
			g.setColor(0x6F2050);
			g.fillRect(cursorX, cursorY, 55, 8);
			assets.drawImage(g, 1, left, top, Graphics.TOP | Graphics.LEFT);
			dirty = true;
			return;
		}
		if (sceneTimer == 6) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int textWidth = font.stringWidth("Press any key");
			g.setColor(0xEEFF00);
			g.setFont(font);
			g.drawString("Press any key", centerX - textWidth / 2, screenHeight - 10 - lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		// blink the prompt
		if (sceneTimer == 18) {
			sceneTimer = 6;
		}
	}

	public void updateTopScores(Graphics g) {
		if (popupState == 1) {
			dirty = true;
		}
		if (dirty || fullRedraw) {
			if (fullRedraw) {
				popupState = 1;
				g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMenuButtons(g);
			}
			paintTopScores(g);
			repaintNeeded = true;
		}
	}

	public void updateShopEntrance(Graphics g) {
		if (nextScene != -1) {
			// Leaving the shop recaptures the cell backgrounds and flags region 11 through
			// resetLevel.
			resetLevel();
			enterScene(g);
			return;
		}
		// menuSelection counts frames here and sets dirty every 30th frame, which moves
		// drawShopStep on without a key.
		if (menuSelection++ % 30 == 0) {
			dirty = true;
		}
		if (dirty || fullRedraw) {
			if (subState == -1) {
				if (fullRedraw) {
					redrawAll(g);
					drawMessage(g, "Wolves turn up. The shop is closed ");
				}
			} else {
				if (fullRedraw) {
					drawShop(g, 1);
				}
				drawShopStep(g);
			}
			repaintNeeded = true;
		}
	}

	public void updateStore(Graphics g) {
		if (nextScene != -1) {
			// Only the return to the farm calls resetLevel; the checkout keeps the shop state.
			if (nextScene == 4) {
				resetLevel();
			}
			enterScene(g);
			return;
		}
		if (dirty || fullRedraw) {
			if (fullRedraw) {
				// redraw the shop without losing the current selection
				int savedSubState = subState;
				int savedSelection = menuSelection;
				drawShop(g, 1);
				subState = savedSubState;
				menuSelection = savedSelection;
				selectionChanged = true;
			}
			drawStoreList(g, selectionChanged);
			repaintNeeded = true;
		}
	}

	public void updateCheckout(Graphics g) {
		// Returning from checkout re-enters scene 12. drawShop(g, 2) after estate lists and (g, 1)
		// after item lists sets the matching submenu with its cursor on row 2.
		if (nextScene != -1) {
			System.out.println(nextScene);
			scene = nextScene;
			nextScene = -1;
			dirty = true;
			if (subState != 110 && subState != 120) {
				drawShop(g, 2);
			} else {
				drawShop(g, 1);
			}
			updateStore(g);
			return;
		}
		// frame 0 shows the list, frame 1 applies it, frame 50 returns to the shop
		if (subState == 110) {
			if (menuSelection == 0) {
				drawPurchaseList(g, 1);
			} else if (menuSelection == 1) {
				tradeItems(g, 1);
			} else if (menuSelection >= 50) {
				nextScene = 12;
			}
			// processFrame adds 100 to menuSelection on a key after frame 1, so a key ends the
			// wait early.
			menuSelection++;
		} else if (subState == 120) {
			if (menuSelection == 0) {
				drawPurchaseList(g, -1);
			} else if (menuSelection == 1) {
				tradeItems(g, -1);
			} else if (menuSelection >= 50) {
				nextScene = 12;
			}
			menuSelection++;
		} else if (subState == 210) {
			if (menuSelection == 0) {
				drawEstateList(g, 1);
			} else if (menuSelection == 1) {
				tradeEstates(g, 1);
			} else if (menuSelection >= 50) {
				nextScene = 12;
			}
			menuSelection++;
		} else if (subState == 220) {
			if (menuSelection == 0) {
				drawEstateList(g, -1);
			} else if (menuSelection == 1) {
				tradeEstates(g, -1);
			} else if (menuSelection >= 50) {
				nextScene = 12;
			}
			menuSelection++;
		}
		repaintNeeded = true;
	}

	public void updateInfo(Graphics g) {
		if (nextScene != -1) {
			if (farmState.tickCounter == -1) {
				farmState.tickCounter = 0;
			}
			enterScene(g);
			return;
		}
		if (dirty || fullRedraw) {
			if (fullRedraw) {
				redrawAll(g);
			}
			drawInfoPage(g, subState);
			repaintNeeded = true;
		}
	}

	/**
	 * Reads or writes the three option bytes (volume, soundFlag, detailLevel) in record store mc.
	 * When open reports false, the defaults are set and written; otherwise save writes, load
	 * reads, and neither does nothing.
	 */
	public void syncOptions(Graphics g, boolean load, boolean save, boolean showOptions) {
		RecordStorage recordstorage = new RecordStorage();
		if (recordstorage.open("mc", 3)) {
			if (save) {
				recordstorage.data[0] = (byte) assets.volume;
				recordstorage.data[1] = (byte) soundFlag;
				recordstorage.data[2] = (byte) assets.detailLevel;
				recordstorage.close();
			} else if (load) {
				assets.volume = recordstorage.data[0];
				soundFlag = recordstorage.data[1];
				assets.detailLevel = recordstorage.data[2];
			}
		} else {
			// first run: store the defaults
			assets.volume = 1;
			soundFlag = 1;
			assets.detailLevel = highMemory ? 1 : 0;
			recordstorage.data[0] = (byte) assets.volume;
			recordstorage.data[1] = (byte) soundFlag;
			recordstorage.data[2] = (byte) assets.detailLevel;
			recordstorage.close();
		}
		recordstorage = null;
		if (showOptions) {
			drawOptions(g);
			repaintNeeded = true;
		}
	}

	/**
	 * Loads slot 0 (continue) or 1 (endless mode) and starts the farm without a new game.
	 * menuSelection -1 marks that a message was shown instead, and scenes 3 and 24 then return to
	 * the submenu on a key.
	 */
	public void loadSlot(Graphics g, int slot) {
		RecordStorage recordstorage = new RecordStorage();
		menuSelection = -1;
		String[] messages = { "No saved data", "Endless Mode works only after cleared" };
		if (!recordstorage.open("ms", 180)) {
			if (slot == 0) {
				drawMessage(g, messages[0]);
			} else {
				drawMessage(g, messages[1]);
			}
		} else {
			loadGame(recordstorage, slot);
			// A slot counts only with a date valid for it: slot 0 needs year 2005 month 8 or
			// later, slot 1 a game that passed frame 11 of year 2013 month 1.
			if (slot == 0 && (farmState.year < 2005 || farmState.year == 2005 && farmState.month < 8)) {
				drawMessage(g, messages[0]);
			} else if (slot == 1 && (farmState.year < 2013
					|| farmState.year == 2013 && farmState.month == 1 && sceneTimer < 11)) {
				drawMessage(g, messages[1]);
			} else {
				menuSelection = 1;
				transitionStep = -1;
				loadFarm(g, false, true);
			}
		}
		recordstorage = null;
	}

	/**
	 * Starts ending scene endScene, 15 for game over and 16 for the other ending: frees images,
	 * plays its tune, saves slot 1 (closing the store only for 16), which also updates the top
	 * scores, then loads the end pictures and text.
	 */
	public void showEnding(Graphics g, int endScene, boolean broke) {
		assets.releaseImages();
		System.gc();
		this.nextScene = endScene;
		if (this.nextScene == 15) {
			assets.playSound(8);
			saveGame(g, false, 1);
		} else {
			assets.playSound(7);
			saveGame(g, true, 1);
		}
		assets.closePack();
		sceneTimer = 0;
		if (broke) {
			drawMessage(g, "You are broke!");
			sleepFrame(2000L);
		}
		assets.openPack("end");
		for (int i = 0; i < 6; i++) {
			assets.loadImage(i, i);
		}
		assets.closePack();
		if (this.nextScene == 15) {
			// Game over before 2013 uses end_over, in 2013 or later end_over2.
			if (farmState.year <= 2013 && (farmState.year != 2013 || farmState.month < 1)) {
				assets.loadText("end_over");
			} else {
				assets.loadText("end_over2");
			}
		} else {
			assets.loadText("end_clear");
		}
		drawEndingScreen(g);
	}

	/**
	 * Loads the farm one step per frame through transitionStep, which callers set to -1 first.
	 * newGame resets the state and cows. With reloadImages false, images already in memory are kept
	 * and the loading bar is hidden.
	 */
	public void loadFarm(Graphics g, boolean newGame, boolean reloadImages) {
		if (newGame) {
			farmState.reset();
			// a new farm starts with six cows
			for (int i = 0; i < plots.length; i++) {
				// Plots 0, 1, 3 and 4 get grade 2 cows and plots 2 and 5 grade 1; plots 6 to 8
				// stay empty (state 4).
				plots[i].state = 4;
				if (i != 0 && i != 1 && i != 3 && i != 4) {
					if (i == 2 || i == 5) {
						plots[i].start(i, 1);
					}
				} else {
					plots[i].start(i, 2);
				}
			}

			wolves.stage = 0;
		}

		// one loading step per frame
		switch (++transitionStep) {
		case 0:
			scene = 27;
			this.reloadImages = reloadImages;
			if (reloadImages) {
				assets.releaseImages();
			}
			break;

		case 1:
			drawBackdrop(-1);
			break;

		case 2:
			offGraphics.setColor(0x04DA04);
			offGraphics.drawLine(0, rowY[4], screenWidth, rowY[4]);

			offGraphics.setColor(0x009000);
			offGraphics.fillRect(0, rowY[4] + 1, screenWidth, 9);

			offGraphics.setColor(0x044604);
			offGraphics.fillRect(28, rowY[4] + 3, 135, 5);

			// Picture 3 of the back pack, still open from step 1, goes at the left of the bar row.
			assets.drawPackImage(offGraphics, 3, 1, rowY[4], Graphics.TOP | Graphics.LEFT);

			drawHouseByLevel(farmState.getBestEstate());
			break;

		case 3:
			drawMilkBank();
			break;

		case 4:
			offGraphics.setColor(0x2592FF);
			offGraphics.fillRect(0, rowY[5], centerX, screenHeight - (rowY[4] - 10));

			offGraphics.setColor(0x49B7FF);
			offGraphics.fillRect(centerX, rowY[5], centerX, screenHeight - (rowY[4] - 10));
			offGraphics.setColor(0xFFFFFF);

			drawBackground(offGraphics);

			assets.closePack();
			break;
		case 5:
			if (reloadImages) {
				assets.openPack("farm");
				for (int i = 0; i < 7; i++)
					assets.loadImage(i, i);
			}
			break;

		case 6:
			if (reloadImages) {
				// Cow packs 3 down to 1 fill images 9 onward, 13 per pack: cow3 at 9 to 21, cow2
				// at 22 to 34, cow1 at 35 to 47. Low-memory mode skips the thirteenth picture of
				// cow2 and cow1, images 34 and 47, which drawPlot replaces with 21.
				for (int i = 3; i >= 1; i--) {
					assets.openPack(new StringBuffer().append("cow").append(i).toString());
					for (int n = 0; n < 13; n++) {
						if (highMemory || i > 2 || n < 12)
							assets.loadImage(9 + (3 - i) * 13 + n, n);
					}
					assets.closePack();
				}
			}
			break;
		case 7:
			if (reloadImages) {
				loadCowFrames();
			}
			break;
		case 8:
			if (reloadImages) {
				loadGameImages();
			}
			break;
		// Store and merchant pictures (61 to 68, 69 to 75) are preloaded only with high memory;
		// otherwise drawShop and enterMerchant load them when needed.
		case 9:
			if (reloadImages && highMemory) {
				assets.openPack("store");
				for (int i = 0; i < 8; i++)
					assets.loadImage(61 + i, i);
				assets.closePack();

				assets.openPack("merchant");
				for (int i = 0; i < 7; i++)
					assets.loadImage(69 + i, i);
				assets.closePack();
			}
			break;
		case 10:
			// The cell backgrounds are captured only now, after the whole backdrop is in
			// backImage.
			drawSpritesForLayout(-1);
			if (reloadImages) {
				assets.loadText("explain");
				System.arraycopy(assets.lines, 0, explainText, 0, explainText.length);
				assets.closePack();
			}
			break;
		case 11:
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			enterFarm(g, false);

			setAllDirty(false);
			// Scene 4 makes the next frame a farm frame; a new game also restarts the month timer
			// at 0.
			scene = 4;
			nextScene = -1;
			menuIndex = 0;
			if (newGame)
				sceneTimer = 0;

			if (reloadImages) {
				assets.playSound(5);
			}
			return;
		default:
			break;
		}

		// Steps 0 to 10 end here, so the bar grows one tenth per frame.
		drawLoadingBar(g, reloadImages, transitionStep);
	}

	/**
	 * Loads slot 0 from the game menu and reloads the farm while keeping the pictures in memory.
	 */
	public void loadSavedGame(Graphics g) {
		RecordStorage recordstorage = new RecordStorage();

		if (!recordstorage.open("ms", 180)) {
			drawMessage(g, "No saved data ");
			nextScene = 8;
			enterScene(g);
		} else {
			drawMessage(g, "Reading data");
			loadGame(recordstorage, 0);

			// Images 77 to 84 hold the captured cell backgrounds, which loading step 10 takes
			// again from the reloaded backdrop.
			assets.freeImages(77, 84);
			assets.drawText(g, "Game Loading", centerX, screenHeight - 10, 2);

			transitionStep = -1;
			loadFarm(g, false, false);
		}
		recordstorage = null;
	}

	public void openGameMenu(Graphics g) {
		subState = 0;

		drawMenu(g);

		repaintNeeded = true;
	}

	/**
	 * With no save yet it saves at once; otherwise it asks, and processFrame records the answer in
	 * dialogResult.
	 */
	public void confirmSave(Graphics g) {
		dialogResult = 0;

		if (!new RecordStorage().open("ms", 180)) {
			drawMessage(g, "Saving data");
			showSaveResult(g, true);
		} else {
			String menu[] = new String[] { "Previous data will ", "be deleted?", "1.OK  2.Cancel" };

			assets.drawPopup(g, menu, 120, (lineHeight + 1) * 3, lineHeight);
		}
	}

	/**
	 * Switches to nextScene and runs its entry step. previousScene is left unchanged;
	 * enterFromMainMenu is the one that sets it.
	 */
	public void enterScene(Graphics g) {
		scene = nextScene;
		nextScene = -1;
		dirty = true;
		switch (scene) {
		case 1: // main menu
			drawMessage(g, "Move to Menu");
			openMainMenu(g);
			return;
		case 4: // farm
			enterFarm(g, true);
			return;
		case 5: // pause
			assets.drawText(g, "Pause", centerX, centerY, 2);
			repaintNeeded = true;
			return;
		case 6: // in-game menu
			openGameMenu(g);
			return;
		case 7: // load saved game
			loadSavedGame(g);
			return;
		case 8:
		case 10:
			subState = 0;
			return;
		case 9: // save
			confirmSave(g);
			return;
		case 11: // shop
			// The shop stays closed while wolves are present.
			if (wolves.stage != 0) {
				showShopClosedMessage(g);
			} else {
				drawShop(g, 0);
			}
			return;
		case 17: // help
			drawHelpScreen(g);
			return;
		case 18: // options
			syncOptions(g, false, false, true);
			return;
		default:
			return;
		}
	}

	/**
	 * Loads image 68 from the store pack and the help text that drawAboutScreen pages through.
	 */
	public void drawHelpScreen(Graphics g) {
		drawMessage(g, "Reading Help");
		dirty = true;

		assets.openPack("store");
		assets.loadImage(68, 7);

		assets.loadText("help");
	}

	public void initState() {
		scene = 0;
		nextScene = -1;
		frameDelay = 105;
		sceneTimer = -1;
	}

	/**
	 * Reloads the title pictures, the same sets as updateTitle plus logo images 9 and 10, and
	 * shows the main menu.
	 */
	public void openMainMenu(Graphics g) {
		assets.releaseImages();
		assets.openPack("back");
		assets.loadImage(0, 0);
		assets.openPack("menu");

		for (int n = 0; n < 5; n++) {
			if (!highMemory && n >= 3) {
				break;
			}
			assets.loadImage(n + 1, n);
		}

		assets.loadImage(11, 5);
		assets.openPack("menu2");

		for (int n = 0; n < 3; n++) {
			assets.loadImage(n + 1 + 5, n);
		}
		assets.openPack("logo");

		assets.loadImage(9, 0);
		assets.loadImage(10, 4);
		assets.closePack();

		sceneTimer = 0;
		menuIndex = 0;
		scene = 1;
		nextScene = -1;
		drawMainScreen(g);
	}

	/**
	 * Like enterScene, for scenes entered from the title menus; previousScene records the menu so
	 * help, options and top scores can return to it.
	 */
	public void enterFromMainMenu(Graphics g) {
		previousScene = scene;
		scene = nextScene;
		nextScene = -1;
		dirty = true;
		menuSelection = 0;
		switch (scene) {
		case 1:
		case 23:
			g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			assets.capturedImage = null;

			drawMenuButtons(g);
			return;
		case 2: // new game
			drawOpeningScreen(g);
			return;
		case 3: // continue
			loadSlot(g, 0);
			return;
		case 17: // help
			drawHelpScreen(g);
			return;
		case 18: // options
			syncOptions(g, false, false, true);
			return;
		case 19: // top scores
			// Score 0 adds no row above positive scores, so this call mostly reads and shows the
			// table.
			showTopScoresTable(g, 0, true);
			return;
		case 20: // about
			assets.loadText("company");
			return;
		case 24: // endless mode
			loadSlot(g, 1);
			return;
		default:
			return;
		}
	}

	/**
	 * Enters merchant scene 14 at its first step and loads the merchant pictures, image 76 getting
	 * the picture for market.merchantType.
	 */
	public void enterMerchant(Graphics g) {
		scene = 14;
		nextScene = -1;
		dirty = true;
		subState = 0;
		menuSelection = 0;
		sceneTimer = 0;

		if (!highMemory) {
			assets.freeImages(61, 84);
		}
		assets.openPack("merchant");
		if (!highMemory) {
			for (int i = 0; i < 7; i++)
				assets.loadImage(69 + i, i);
			assets.loadImage(76, 7 + market.merchantType);
		} else {
			assets.images[76] = null;
			System.gc();

			assets.loadImage(76, 7 + market.merchantType);
		}
		assets.closePack();
		if (highMemory) {
			sleepFrame(1000L);
		}
	}

	/**
	 * Loads the opening pictures and text for updateOpening; sceneTimer -1 makes it draw the
	 * background and page 0 first.
	 */
	public void drawOpeningScreen(Graphics g) {
		assets.releaseImages();
		assets.openPack("opening");
		assets.loadImage(0, 0);
		assets.loadImage(1, 1);
		assets.loadImage(2, 2);
		drawOpeningBackground(g);
		assets.closePack();
		assets.loadText("opening");

		repaintNeeded = true;
		sceneTimer = -1;
		dirty = true;
	}

	/**
	 * Reads the five stored scores, inserts score at its rank with today's date and writes all
	 * five back; each entry is 8 bytes, score then date.
	 */
	public void showTopScoresTable(Graphics g, int score, boolean showAfter) {
		int i;
		RecordStorage recordstorage = new RecordStorage();

		if (recordstorage.open("mb", 40)) {
			for (i = 0; i < 5; i++) {
				highScores[i][0] = recordstorage.readIntAt(i << 3);
				highScores[i][1] = recordstorage.readIntAt((i << 3) + 4);
			}

			// insert the new score and shift lower ones down
			for (i = 0; i < 5; i++) {
				// Inserting 800 into 900, 700, 500 puts it second and moves 700 to third and 500
				// to fourth, dropping the fifth.
				if (score > highScores[i][0]) {
					for (int i2 = 4; i2 > i; i2--) {
						highScores[i2][0] = highScores[i2 - 1][0];
						highScores[i2][1] = highScores[i2 - 1][1];
					}
					highScores[i][0] = score;
					// Calendar months start at 0, hence the + 1 in the packed date.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(System.currentTimeMillis()));
					highScores[i][1] = calendar.get(Calendar.YEAR) << 16 | calendar.get(Calendar.MONTH) + 1 << 8
							| calendar.get(Calendar.DATE);
					// score becomes -1 so no later row takes it again.
					score = -1;
				}

				recordstorage.writeInt(highScores[i][0]);
				recordstorage.writeInt(highScores[i][1]);
			}

			recordstorage.close();

		} else {
			// When the store does not open, the score becomes the only entry.
			highScores[0][0] = score;
			Calendar calendar = Calendar.getInstance();
			highScores[0][1] = calendar.get(Calendar.YEAR) << 16 | calendar.get(Calendar.MONTH) + 1 << 8
					| calendar.get(Calendar.DATE);

			recordstorage.writeInt(highScores[0][0]);
			recordstorage.writeInt(highScores[0][1]);
			recordstorage.close();
		}
		recordstorage = null;

		if (showAfter) {
			popupState = 0;
			tickCounter = 0;
			paintTopScores(g);
			dirty = true;
		}
	}

	/**
	 * Draws the shop background, the shop picture or a drawn sign in low-memory mode, and the
	 * money box. shopType 0 is the entrance with cursor 0 and the clerk line; 1 and 2 set subState
	 * to that submenu with the cursor on row 2.
	 */
	public void drawShop(Graphics g, int shopType) {
		if (shopType == 0 && !highMemory) {
			drawMessage(g, "Move to the shop");
			assets.freeImages(77, 84);
			assets.openPack("store");
			for (int i = 3; i < 8; i++)
				assets.loadImage(61 + i, i);
			assets.closePack();
		}

		subState = shopType;
		if (shopType == 0)
			menuSelection = 0;
		else
			menuSelection = 2;

		dirty = true;
		selectionChanged = true;

		g.setColor(0xFFD8A0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.drawRect(2, panelY[1], screenWidth - 4, panelY[3] - panelY[1] - 1);
		g.setColor(0xFFB700);
		g.fillRect(2, panelY[1] + 1, screenWidth - 4, panelY[3] - panelY[1] - 2);

		// stripes with growing gaps
		g.setColor(0xB09000);
		int gap = 0;
		// The gap grows by one each line, so stripes thin out downwards at offsets 0, 1, 3, 6, 10.
		for (int lineY = panelY[1] + 1; lineY < panelY[3]; lineY += (1 + gap++))
			g.drawLine(2, lineY, screenWidth - 3, lineY);

		if (shopType == 0) {
			drawDialogBox(g, "Clerk: May I help you?", "", Graphics.TOP | Graphics.LEFT);
		}
		// Screens of 120 pixels or less use panelY[0] as is, wider ones 4 pixels left of it.
		int x = screenWidth <= 120 ? panelY[0] : panelY[0] - 4;
		if (highMemory) {
			assets.drawImage(g, 61, x, panelY[1], Graphics.BOTTOM | Graphics.RIGHT);
			assets.drawImage(g, 62, x, panelY[1], Graphics.BOTTOM | Graphics.LEFT);
			assets.drawImage(g, 63, x, panelY[1] - 65, Graphics.TOP | Graphics.LEFT);
		} else {
			// hanging sign instead of the shop picture
			int signY = panelY[1] - 50;
			int signX = centerX - 30;

			g.setColor(0xB09000);
			g.fillRect(signX + 1, signY - 1, 61, 21);
			g.setColor(0xFFB700);
			g.fillRect(signX, signY - 2, 60, 20);

			g.setColor(0x0);
			g.drawLine(centerX - 13, 0, centerX - 23, signY - 2);
			g.drawLine(centerX + 13, 0, centerX + 23, signY - 2);

			g.drawRect(signX, signY - 2, 59, 19);

			g.drawString("Item Shop", centerX, signY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Item Shop", centerX + 1, signY, Graphics.TOP | Graphics.HCENTER);
		}
		drawMoneyBox(g);
	}

	public void showShopClosedMessage(Graphics g) {
		drawMessage(g, "Wolves turn up. The shop is closed");
		subState = -1;
	}

	/**
	 * Switches from the entrance to store scene 12 at the top category menu with an empty cart.
	 */
	public void openStoreList(Graphics g) {
		try {
			clearCart();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("clearCart(), ").append(e).toString());
		}

		scene = 12;
		subState = 0;
		menuSelection = 0;

		selectionChanged = true;
		dirty = true;
		drawStoreList(g, selectionChanged);
	}

	/**
	 * Entry point of every frame from run's repaint. The first call creates assets with this
	 * Graphics and computes the layout.
	 */
	public void paint(Graphics graphics) {
		dirty = false;
		fullRedraw = false;

		// Clip and font are reset each frame because scenes change them.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);

		if (firstPaint) {
			assets = new GameGraphics(highMemory, graphics, screenWidth, screenHeight);

			firstPaint = false;
			directGraphics = DirectUtils.getDirectGraphics(graphics);

			lineHeight = font.getHeight();

			initLayout();

			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		processFrame(graphics);

		repaintNeeded = false;
	}

	/**
	 * In low-memory mode, coming back from the shop frees the shop pictures 61 to 68.
	 */
	public void enterFarm(Graphics g, boolean freeShopImages) {
		if (freeShopImages && !highMemory) {
			assets.freeImages(61, 68);
		}
		redrawAll(g);
		subState = 0;
		menuSelection = 0;
		dirty = true;
	}

	/**
	 * Used when leaving the shop for the farm: recaptures the cell backgrounds and sets region 11
	 * so drawEvents rechecks the broke condition.
	 */
	public void resetLevel() {
		assets.capturedImage = null;
		drawSpritesForLayout(-1);
		if (farmState.tickCounter == -1)
			farmState.tickCounter = 0;

		menuIndex = 0;
		dirtyRegions[11] = true;
		System.gc();
	}

	public void drawSpritesForLayout(int layout) {
		// Layout -1 saves the background behind the cells: the top-row cells of columns 1 to 3
		// into 77, 82 and 83, column 1 of rows 2 and 3 into 78 and 79, the wolf area into 84, and
		// column 0 of rows 1 and 3 into 80 and 81. Layout 4 draws 81 back into backImage.
		if (layout == -1) {
			// keep copies of the background behind each cell
			assets.captureRegion(backImage, 77, columnX[1] - 12, rowY[1] - 24, 24, 24);
			assets.captureRegion(backImage, 82, columnX[2] - 12, rowY[1] - 24, 24, 24);
			assets.captureRegion(backImage, 83, columnX[3] - 12, rowY[1] - 24, 24, 24);
			assets.captureRegion(backImage, 84, 72, 16, 18, 19);
			assets.captureRegion(backImage, 78, columnX[1] - 12, rowY[2] - 24, 24, 24);
			assets.captureRegion(backImage, 79, columnX[1] - 12, rowY[3] - 24, 24, 24);
			assets.captureRegion(backImage, 80, columnX[0] - 13, rowY[1] - 23, 26, 23);
			assets.captureRegion(backImage, 81, columnX[0] - 12, rowY[3] - 24, 24, 24);
		} else if (layout == 4) {
			assets.drawCaptured(offGraphics, 77 + layout, columnX[0] - 12, rowY[3] - 24, 24, 24);
		}
	}

	public void returnToMenu(Graphics g) {
		scene = nextScene;
		nextScene = -1;

		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		dirty = true;
		drawMenuButtons(g);
	}

	public void run() {
		Thread thread = Thread.currentThread();

		while (thread == gameThread) {
			long frameStart = System.currentTimeMillis();
			repaint();
			serviceRepaints();

			long frameEnd = System.currentTimeMillis();
			// Sleeps for the rest of frameDelay but at least 10 ms, so a 40 ms frame with the 105
			// ms target sleeps 65 ms.
			long delay = frameDelay - (frameEnd - frameStart);
			sleepFrame(delay > 10L ? delay : 10L);
		}
	}

	/**
	 * Sale-list counterpart of adjustStock. Cows can be added up to the live cows of that grade,
	 * bullets up to those held, and one-off items only when owned; there is no money check.
	 */
	public void handleStoreCountInput(int target, int direction) {
		if (direction == 1) {
			int count = 0;

			switch (target) {
			case 0:
			case 1:
			case 2: {
				for (int i = 0; i < plots.length; i++) {
					if (plots[i].state == 0 && plots[i].grade == target)
						count++;
				}

				if (count > 0 && count > cartCounts[target])
					addToCart(target);
				return;
			}
			case 3:
				if (farmState.bullets > 0 && farmState.bullets > cartCounts[target]) {
					addToCart(target);
				}
				return;
			case 4:
				if (farmState.gun == 1 && cartCounts[target] <= 0) {
					addToCart(target);
				}
				return;
			case 5:
				if ((farmState.tanks == 1 || farmState.tanks == 3) && cartCounts[target] <= 0) {
					addToCart(target);
				}
				return;
			case 6:
				if ((farmState.tanks == 2 || farmState.tanks == 3) && cartCounts[target] <= 0) {
					addToCart(target);
				}
				return;
			case 7:
				if (farmState.bigPail == 1 && cartCounts[target] <= 0) {
					addToCart(target);
				}
				return;
			case 8:
				if (farmState.fullPour == 1 && cartCounts[target] <= 0) {
					addToCart(target);
				}
				return;
			default:
				break;
			}
		} else if (direction == -1 && target >= 0 && target <= 9 && cartCounts[target] > 0) {
			cartCounts[target]--;
			dirty = true;
			listDirty = true;
		}
	}

	/**
	 * Concludes the deal with the chosen amount. Meeting canDeal pays full price, adds a bonus at
	 * fame 65 or more, raises fame by merchantType + 1 and extends dealStreak; a short sale pays
	 * half and costs fame; selling nothing costs 10 fame. menuSelection records which, and
	 * subState 3 shows it.
	 */
	public void settleSale() {
		farmState.revenue = farmState.reserveCount * market.getPrice();
		if (canDeal()) {
			farmState.removeBarrels(farmState.reserveCount);
			farmState.money += farmState.reserveCount * market.getPrice();

			// famous farms earn a bonus
			if (farmState.fame >= 65) {
				// Bonus: 3 per barrel, plus freshness times (3 - merchantType) when freshness
				// beats the demand by 10 or more. 10 barrels at freshness 70 against 55 from
				// merchant 1 give 30 + 140 = 170.
				totalValue = farmState.reserveCount * 3;
				if (farmState.getTankFreshness() >= market.requiredFreshness + 10) {
					totalValue += farmState.getTankFreshness() * (3 - market.merchantType);
				}

				farmState.money += totalValue;
			}

			farmState.adjustFame(market.merchantType + 1);
			lastFameGain = market.merchantType + 1;
			menuSelection = 1;
			if (++farmState.dealStreak > 6)
				farmState.dealStreak = 6;
		} else if (farmState.reserveCount > 0) {
			// requirements not met: half price and a fame penalty
			int freshnessPenalty = computeFreshnessPenalty();

			farmState.removeBarrels(farmState.reserveCount);
			farmState.money += farmState.reserveCount * market.getPrice() / 2;

			// The fame loss adds the missing barrels, capped at 5, and the freshness penalty,
			// capped at 5: 3 short with penalty 8 costs 3 + 5 = 8.
			int fameDelta = market.requiredQuantity - farmState.reserveCount;
			if (fameDelta <= 0)
				fameDelta = 0;
			else if (fameDelta >= 5)
				fameDelta = 5;

			if (freshnessPenalty <= 0)
				fameDelta += 0;
			else if (freshnessPenalty >= 5)
				fameDelta += 5;
			else
				fameDelta += freshnessPenalty;

			farmState.adjustFame(-fameDelta);
			lastFameGain = fameDelta;
			menuSelection = 0;
			farmState.dealStreak = 0;
		} else {
			farmState.adjustFame(-10);
			menuSelection = -1;
			farmState.dealStreak = 0;
		}
		dirty = true;
		subState = 3;
	}

	/**
	 * Writes one 90-byte slot in the order loadGame reads it, adds up the farm's worth as the
	 * score, and records that in the top scores table.
	 */
	public void writeSave(Graphics g, RecordStorage recordstorage, boolean commit, int slot) {
		recordstorage.skip(90 * slot);
		// total worth of the farm, used as the score
		int total = 0;

		for (int i = 0; i < plots.length; i++) {
			recordstorage.writeByte((byte) plots[i].state);
			recordstorage.writeByte((byte) plots[i].grade);
			recordstorage.writeByte((byte) plots[i].frame);
			recordstorage.writeByte((byte) plots[i].timer);

			if (plots[i].state == 0) {
				total += prices[plots[i].grade];
			}
		}

		recordstorage.writeByte((byte) wolves.stage);
		recordstorage.writeByte((byte) wolves.tick);
		// The year is written as an offset from 2005 because the field is one byte.
		recordstorage.writeByte((byte) (farmState.year - 2005));
		recordstorage.writeByte((byte) farmState.month);
		recordstorage.writeInt(sceneTimer);
		recordstorage.writeByte((byte) farmState.fame);
		recordstorage.writeByte((byte) farmState.dealStreak);
		recordstorage.writeByte((byte) farmState.awards);
		recordstorage.writeInt(farmState.money);
		total += farmState.money;
		recordstorage.writeByte((byte) farmState.bullets);
		recordstorage.writeByte((byte) farmState.gun);
		recordstorage.writeByte((byte) farmState.mode);
		recordstorage.writeInt(farmState.pailMilk);
		recordstorage.writeInt(farmState.pailFreshness);
		recordstorage.writeByte((byte) farmState.bigPail);
		recordstorage.writeByte((byte) farmState.tanks);
		recordstorage.writeByte((byte) farmState.fullPour);
		recordstorage.writeInt(farmState.tankMilk);
		recordstorage.writeInt(farmState.tankFreshness);

		// Worth counts live cows, money, bullets, gun, mode 2, big pail, tanks and fullPour at
		// full price, and owned estates at their current prices.
		total += (farmState.bullets > 0 ? farmState.bullets * prices[3] : 0) + (farmState.gun == 1 ? prices[4] : 0)
				+ (farmState.mode == 2 ? prices[9] : 0) + (farmState.bigPail == 1 ? prices[7] : 0);

		switch (farmState.tanks) {
		case 1:
			total += prices[5];
			break;
		case 2:
			total += prices[6];
			break;
		case 3:
			total += prices[5] + prices[6];
			break;
		default:
			break;
		}

		total += (farmState.fullPour == 1 ? prices[8] : 0);

		recordstorage.writeByte((byte) farmState.estates);

		for (int i = 0; i < estatePrices.length; i++) {
			recordstorage.writeInt(estatePrices[i]);
		}

		for (int i = 1; i <= 4; i++) {
			total += (farmState.estates & flagBits[i]) == flagBits[i] ? estatePrices[i - 1] : 0;
		}

		if (commit)
			recordstorage.close();

		showTopScoresTable(g, total, false);
	}

	/**
	 * Opens the save store and writes slot through writeSave.
	 */
	public void saveGame(Graphics g, boolean commit, int slot) {
		RecordStorage recordstorage = new RecordStorage();
		recordstorage.open("ms", 180);

		writeSave(g, recordstorage, commit, slot);
	}

	/**
	 * success saves slot 0, shows a note and schedules the farm through dialogResult 2; otherwise
	 * the farm is redrawn and the game menu reopened.
	 */
	public void showSaveResult(Graphics g, boolean success) {
		if (success) {
			saveGame(g, true, 0);
			drawMessage(g, "Data saved.");
			dialogResult = 2;
			nextScene = 4;
			sleepFrame(500L);
		} else {
			enterFarm(g, false);
			nextScene = 6;
			enterScene(g);
		}
	}

	/**
	 * When the canvas reappears, the next two frames redraw fully, and a running farm switches to
	 * the pause scene.
	 */
	protected void showNotify() {
		pendingRedraws = 2;
		paused = false;
		fullRedraw = true;

		if (scene == 4)
			nextScene = 5;

		System.gc();
	}

	/**
	 * An interruption just ends the sleep early.
	 */
	public void sleepFrame(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interruptedexception) {
		}
	}

	/**
	 * run loops while gameThread is its own thread, so a second start leaves only the new loop
	 * running.
	 */
	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Each frame first hands the pending key to the current scene's handler, then runs the scene's
	 * update unless paused. Key handling waits while a scene change is pending.
	 */
	public void processFrame(Graphics g) {
		// handle the last key press for the current scene
		if (nextScene == -1 && keyState == 1) {
			switch (scene) {
			case 0:
				// Logo keys skip ahead: before frame 10 to the second logo at 14, and between 16
				// and 29 straight to 30 and the title.
				if (sceneTimer < 2) {
					break;
				}
				if (sceneTimer < 10) {
					sceneTimer = 14;
					break;
				}
				if (sceneTimer > 15 && sceneTimer < 30) {
					sceneTimer = 30;
				}
				break;
			case 1:
			case 23:
				assets.stopSound();
				if (dirty) {
					break;
				}
				handleMainMenuKey(lastKey);
				break;
			case 2:
				// In the opening, # skips the story and other keys jump to the next page.
				if (lastKey == 35 && sceneTimer <= 120) {
					sceneTimer = 121;
					break;
				}
				sceneTimer = (sceneTimer / 40 + 1) * 40;
				break;
			case 3:
			case 24:
				// Scenes 3 and 24 react to a key only after loadSlot showed a message
				// (menuSelection -1), and then go back to the submenu.
				if (menuSelection != -1) {
					break;
				}
				nextScene = 23;
				returnToMenu(g);
				break;
			case 4:
				handleGameKey(g, lastKey);
				break;
			case 5:
				// Pause ends only with -7 or #.
				if (lastKey != -7 && lastKey != 35) {
					break;
				}
				nextScene = 4;
				farmState.tickCounter = 0;
				enterScene(g);
				break;
			case 6:
				handleGameMenuKey(lastKey);
				break;
			case 8:
				subState = 21;
				break;
			case 9:
				if (dialogResult != 0) {
					break;
				}
				if (lastKey != -5 && lastKey != -6 && lastKey != 49 && lastKey != 53) {
					if (lastKey != -7 && lastKey != 50) {
						break;
					}
					menuIndex = 4;
					dialogResult = -1;
					break;
				}
				menuIndex = 0;
				dialogResult = 1;
				break;
			case 10:
				handleInfoKey(lastKey);
				break;
			case 11:
				handleShopEntranceKey(lastKey);
				break;
			case 12:
				handleStoreSelectionKey(lastKey);
				break;
			case 13:
				// A key after the list was applied pushes menuSelection past 50, which ends the
				// checkout.
				if (menuSelection <= 1) {
					break;
				}
				menuSelection += 100;
				break;
			case 14:
				handleDealKey(lastKey);
				break;
			case 15:
			case 16:
				// Ending keys jump to the next 60-frame page.
				sceneTimer = (sceneTimer / 60 + 1) * 60;
				break;
			case 17:
			case 20:
				handlePageKey(lastKey);
				break;
			case 18:
				handleOptionsKey(lastKey);
				break;
			case 19:
				handleTopScoresKey(g, lastKey);
				break;
			case 25:
				assets.stopSound();
				if (sceneTimer < 2 || sceneTimer >= 30) {
					break;
				}
				sceneTimer = 30;
				break;
			case 26:
				// Overwrite question: OK starts a new game from scene 23, Back just returns to
				// scene 23 with a full redraw.
				if (lastKey != -5 && lastKey != -6 && lastKey != 49 && lastKey != 53) {
					if (lastKey != -7 && lastKey != 50) {
						break;
					}
					fullRedraw = true;
					scene = 23;
					break;
				}
				scene = 23;
				nextScene = 2;
				break;
			default:
				break;
			}
			if (keyState == 2) {
				keyState = 1;
			} else {
				keyState = 0;
			}
		}
		// pendingRedraws also lifts paused, so the screen is rebuilt even when hideNotify set it.
		if (pendingRedraws > 0) {
			pendingRedraws--;
			fullRedraw = true;
			paused = false;
		}
		if (paused) {
			return;
		}
		switch (scene) {
		case 0:
			drawLogoScene(g);
			break;
		case 1:
		case 23:
			updateMainMenu(g);
			break;
		case 2:
			updateOpening(g);
			break;
		case 3:
		case 24:
			// Scenes 3 and 24 draw nothing themselves; on a full redraw a confirm key is queued.
			if (fullRedraw) {
				keyPressed(-5);
			}
			break;
		case 4:
			updateFarm(g);
			break;
		case 6:
			updateGameMenu(g);
			break;
		case 8:
			updateMessage(g);
			break;
		case 9:
			updateSave(g);
			break;
		case 10:
			// Some scenes redraw every frame by setting dirty before their update.
			dirty = true;
			updateInfo(g);
			break;
		case 11:
			updateShopEntrance(g);
			break;
		case 12:
			updateStore(g);
			break;
		case 13:
			updateCheckout(g);
			break;
		case 14:
			updateMerchant(g);
			break;
		case 15:
		case 16:
			updateEnding(g);
			break;
		case 17:
		case 20:
			dirty = true;
			drawMenuButtons(g);
			drawAboutScreen(g);
			break;
		case 18:
			updateOptions(g);
			break;
		case 19:
			updateTopScores(g);
			break;
		case 25:
			updateTitle(g);
			break;
		case 26:
			dirty = true;
			drawOverwriteDialog(g);
			break;
		case 27:
			loadFarm(g, false, reloadImages);
			break;
		default:
			break;
		}
	}

	/**
	 * Switches store page and cursor and forces a full list redraw.
	 */
	public void setStoreState(int subState, int menuSelection) {
		dirty = true;
		selectionChanged = true;
		this.subState = subState;
		this.menuSelection = menuSelection;
	}

	/**
	 * choice -1 rejects: the amount becomes 0, which settleSale treats as no sale. choice 1 deals
	 * at once when the terms are met and otherwise asks in step 22.
	 */
	public void handleConfirmKey(int choice) {
		totalValue = 0;
		lastFameGain = 0;
		switch (choice) {
		case -1:
			farmState.reserveCount = 0;
			settleSale();
			return;
		case 1:
			if (!canDeal()) {
				dirty = true;
				subState = 22;
				menuSelection = choice;
			} else {
				settleSale();
			}
			return;
		default:
			return;
		}
	}
}
