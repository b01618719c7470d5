/*
 * Runs the menus, shop, betting, championship bookkeeping and save data around the racing screen,
 * all kept as static state on one class. handleKey takes each key press and moves between screens
 * through setState, which builds the menu lines, title and wrapped text that render and drawState
 * then paint each frame. A finished race comes back through computeResult, which settles bets,
 * pays prizes, records best times, scores championship rounds and opens the results screen. Bike,
 * engine and part purchases change cash together with MainScreen's speed, torque, weight and
 * damage. saveRecords writes everything as one '~'-separated record, and loadRecords parses it
 * back and rebuilds the bike stats from what is owned. initGame has to run first, since it loads
 * the images, fonts, layout sizes, saved record and sounds the rest relies on.
 */
package ducati;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so there is one game per process; the screen codes held in screenState are
 * the case labels of handleKey and drawState, plus 20 for the in-race pause and 170 for the race
 * start that render reports.
 */
final class RaceGame {
	/**
	 * While true on the pause screen, the next nonzero key only clears it, after a two-second
	 * sleep, and drawState shows a press-any-key prompt in place of the menu.
	 */
	static boolean anyKeyWait;
	private static Font smallFont;
	private static Font boldFont;
	/**
	 * Row pitch in pixels for menu entries, set to 15 by initGame; wrapped text uses its own
	 * 13-pixel pitch.
	 */
	private static int lineHeight;
	/**
	 * Filled in the order of imageNames by loadNextImage; index 1 is sliced by drawPartIcon into
	 * 20-pixel icons and index 2 into 16-pixel rider faces.
	 */
	public static final Image[] images;
	/**
	 * Wrapped body text for the current screen, made by wrapText in setState or on rider change
	 * and painted by drawTextLines, which reads at least one entry.
	 */
	private static String[] textLines;
	private static String[] menuLines;
	/**
	 * Highlighted entry, 0-based; FIRE becomes the digit key one above it, and the repair screen
	 * uses it as a row 0 to 4 without any menuLines.
	 */
	private static short menuIndex;
	private static int menuTop;
	/**
	 * Highlight bar position in 16.16 fixed point, so drawMenu can halve the remaining distance
	 * each frame without losing fractions.
	 */
	private static int scrollY;
	/**
	 * Header text drawn in the top bar; null hides it, and setState clears it on every screen
	 * change.
	 */
	private static String titleText;
	/**
	 * Makes setState and handleKey use the pause menu when screenState is 20 and the options menu
	 * on any other screen, overriding that screen's own handling.
	 */
	private static boolean paused = false;
	/**
	 * Parallel to riderNames: the bio at an index belongs to the rider with that index.
	 */
	public static final String[] riderBios = { "他是一个骑摩托的战斗机飞行员。", "所有男人的梦中情人，她的轮胎都忍不住为她尖叫。", "罗里斯 - 公路之王。", "她开车又快又稳，看她赛车真是一种享受。", "西班牙天才赛车手，卡洛斯倒立着都能驾驶。", "飚车就是她生命的一部分。", "赛车在他手里可以跑得比火箭还快。" };
	public static final String[] riderNames;
	/**
	 * Player's chosen rider 0 to 6, or -1 before one is picked; it is saved in the flags from bit
	 * 4 up.
	 */
	public static int riderIndex;
	/**
	 * standings[place] holds a racer slot, 0 being the player and 1 to 6 the opponents, filled by
	 * rankByScore with the highest score first.
	 */
	private static final int[] standings;
	/**
	 * Points each racer slot earned in the last scored round, shown as (+n) on the standings
	 * screen.
	 */
	private static final int[] pointsGained;
	/**
	 * Best lap and best race time per track, nine tracks, where 0 means no time yet; both arrays
	 * are saved.
	 */
	private static final int[] bestLaps;
	private static final int[] bestTimes;
	/**
	 * Current screen code; only setState, startRace and the bike-purchase branch write it, and
	 * only setState rebuilds the menu for it.
	 */
	private static char screenState;
	/**
	 * Bike browsed in the bike shop, or option browsed on the part screen; its valid range depends
	 * on which of those screens is open.
	 */
	private static int selectedIndex;
	/**
	 * Place labels for the standings, indexed by 0-based place.
	 */
	public static final String[] positionLabels;
	public static final String[] weatherNames;
	/**
	 * Tyre figures shown on the part screen for tyre options 0 to 2, front value first.
	 */
	private static final String[][] frontRearWeights;
	/**
	 * bikeNames, bikePrices, bikeStats and engineSpecs are parallel by bike index 0 to 4, and the
	 * first bike costs 0.
	 */
	private static final String[] bikeNames;
	private static final int[] bikePrices;
	/**
	 * Pixels scrolled on text and standings screens, moved 24 at a time by scrollMenu up to
	 * menuMaxScroll.
	 */
	private static int scrollOffset;
	private static int menuMaxScroll;
	/**
	 * Titles of the four upgrade categories; categories 0 to 2 use partStats, and category 3 is
	 * the engine, priced from bikeStats.
	 */
	private static final String[] upgradeNames;
	/**
	 * Next entry of imageNames to load; loading is done when it reaches 9.
	 */
	private static int imageLoadIndex;
	private static final String[] imageNames;
	/**
	 * Names of the three options for each of categories 0 to 2, indexed [category][option].
	 */
	public static final String[][] partOptions;
	/**
	 * Per [category][option]: {price, speed bonus, figure shown as a difference on the part
	 * screen, extra stat}; the extra stat goes to torque for category 1 and to weight for category
	 * 2 and is zero for tyres.
	 */
	private static final int[][][] partStats;
	/**
	 * Owned option per category; entries 0 to 2 index partStats, and entry 3 indexes the current
	 * bike's engine rows in bikeStats.
	 */
	private static final int[] equippedParts;
	/**
	 * List value of the owned bike, engine and parts, ignoring damage; the bike shop credits it in
	 * full as the trade-in.
	 */
	private static int spentCash;
	private static int currentBike;
	/**
	 * Saved with the record; the bike shop copies it into savedRiderIndex on entry and copies it
	 * back only when a purchase is confirmed.
	 */
	private static int savedBikeIndex;
	private static int savedRiderIndex;
	/**
	 * Results text built by computeResult with '~' line breaks and wrapped when state 100 opens.
	 */
	private static String resultText;
	public static int cash;
	/**
	 * Stored as bit 0 of the saved flags; the shown code only loads and saves it.
	 */
	private static boolean proMode;
	/**
	 * Track 0 to 8 for the next race; in a championship it is set from roundIndex.
	 */
	public static int raceIndex;
	/**
	 * 0 to 2; picks the opponent speed row in bikeStats and multiplies race and championship
	 * prizes by difficulty + 1.
	 */
	public static int difficulty;
	/**
	 * Championship progress: -1 when none runs, 0 to 8 for the next race, and 9 once all nine
	 * races are scored.
	 */
	private static int roundIndex;
	/**
	 * Shared by help and the parts shop: on the help screen -1 shows the topic list and 0 to 3 a
	 * topic text; on the part screens it is the category 0 to 3.
	 */
	private static short partCategory;
	/**
	 * Layout set in initGame for a 128x128 screen with 15-pixel bars top and bottom, so bottomBarY
	 * is 113, panelHeight 98 and centerY 64.
	 */
	private static int topBarHeight;
	private static int bottomBarY;
	private static int panelHeight;
	private static int centerY;
	/**
	 * Number of menuLines entries, 0 when there is no menu; moveSelection wraps within it.
	 */
	private static short menuCount;
	private static final String[] helpTopics;
	private static boolean practiceMode;
	/**
	 * Amount typed on the betting screen, kept at 50 or less and never above cash.
	 */
	private static int betAmount;
	private static final String[] betTips;
	/**
	 * Opponent bet on, 0 to 5, or -1 for no bet; computeResult compares racer slot betRacer + 1
	 * with the player's place.
	 */
	public static int betRacer;
	private static Sound raceSound;
	private static Sound selectSound;
	public static boolean soundOn;
	/**
	 * Set once both tones are built in initGame; the race tune calls do nothing before that.
	 */
	private static boolean soundReady;
	private static final Random random;
	public static final String[] helpTexts;
	/**
	 * Per track: {name, length} as display text.
	 */
	public static final String[][] trackSpecs;
	/**
	 * Per [bike][engine]: {name, power, torque, weight} as display text.
	 */
	public static final String[][][] engineSpecs;
	/**
	 * Per [bike][engine]: {speed, upgrade price, torque, weight}; row 0 is the stock engine at
	 * price 0, and the table indexed by difficulty also supplies opponent speeds.
	 */
	private static final int[][][] bikeStats;
	/**
	 * Player's 0-based championship place, found when the standings open and used for the final
	 * prize.
	 */
	private static int resultPlace;

	static {
		soundOn = true;
		random = new Random();
		// No rider chosen yet, so the first Start leads to rider choice.
		riderIndex = -1;
		// Every category starts on option 0, the free stock part.
		equippedParts = new int[] { 0, 0, 0, 0 };
		bestLaps = new int[9];
		bestTimes = new int[9];
		riderNames = new String[] { "马克斯.比亚吉", "考林.爱德华兹", "罗里斯.卡布罗西", "约翰.霍普金斯", "卡洛斯.切克", "托尼.艾里斯", "尼克.海登" };
		standings = new int[7];
		pointsGained = new int[7];
		positionLabels = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		weatherNames = new String[] { "干燥", "湿润", "多变" };
		frontRearWeights = new String[][] { { "17.5", "13.5" }, { "12.2", "10.6" }, { "8.8", "6.4" } };
		bikeNames = new String[] { "雅马哈 TZR150R", "本田 CBR400R", "太子 70CC", "哈雷 JH－011", "直道王" };
		bikePrices = new int[] { 0, 750, 1500, 2500, 4000 };
		partOptions = new String[][] { { "加强轮胎", "铝合金轮胎", "镁合金轮胎" }, { "标准减震", "高级减震", "超级减震" }, { "不锈钢", "碳纤维", "钛合金" } };
		partStats = new int[][][] { { { 0, 0, 31, 0 }, { 100, 2, 23, 0 }, { 125, 4, 15, 0 } }, { { 0, 0, 0, 0 }, { 200, 2, -10, 10 }, { 300, 3, -15, 20 } }, { { 0, 0, 0, 0 }, { 150, 3, -5, 1 }, { 300, 4, -9, 2 } } };
		engineSpecs = new String[][][] { { { "620 cc ", "60", "53.3", "389" }, { "800 cc ", "73", "69", "394" }, { "DS 1000 cc ", "84", "84", "416" } }, { { "DS 1000 cc ", "84", "84", "441" } }, { { "DS 1000 cc ", "84", "84", "422.6" } }, { { "800 cc ", "74.5", "70", "409.3" }, { "DS 1000 cc ", "85.5", "87.5", "415.6" } }, { { "超级引擎 999", "124", "102", "438" }, { "超级引擎 999S", "136", "106", "438" }, { "超级引擎 999R", "150", "116.7", "423" } } };
		trackSpecs = new String[][] { { "米兰高速", "2.1英里" }, { "皮德蒙特高原", "2.02英里" }, { "卡拉布里亚", "4.3英里" }, { "西西里岛", "1.97英里" }, { "威尼托", "2.2英里" }, { "撒丁岛", "3.95英里" }, { "波河河谷", "1.96英里" }, { "托斯卡纳高速", "2.23英里" }, { "百隘", "4.03英里" } };
		bikeStats = new int[][][] { { { 110, 0, 60, 5 }, { 120, 200, 85, 7 }, { 136, 400, 100, 10 } }, { { 130, 0, 90, 8 } }, { { 136, 0, 100, 9 } }, { { 122, 0, 85, 7 }, { 142, 600, 110, 11 } }, { { 162, 0, 120, 12 }, { 165, 800, 130, 14 }, { 172, 1200, 140, 16 } } };
		helpTexts = new String[] { "用导航键上／下，２／８换档。 因为赛车自动加速，所以换档非常重要。 用导航键左／右，４／６，左右移动。 在急转弯时连续快速打左／右转向键可以使用侧滑。 当你成功使用侧滑后车尾会抬起并且轮胎会在地上蹭起白烟，但要注意侧滑时间过长会使赛车失控。游戏中左软键或５键暂停。", "用导航键左／右，４／６来选择你想购买的物品。这些配件会影响你赛车的性能，所以只要有闲钱就来看看！ 同样也要注意赛车的状态，时常修理一下以保持最佳性能。", "保持在赛道内行驶！ 撞到路桩会很快损坏你的赛车，如果速度太快还会摔倒。注意提示急转弯的路标并且尽可能地提前移动。 正确的换档是快速安全驾驶的要诀。", "当练习时你可以下最高$50的赌注。 如果你有足够的现金可以下注，击败对手后可以赢得双倍的赌金。" };
		helpTopics = new String[] { "控制方法", "商店", "比赛", "下注" };
		betTips = new String[] { "你不觉得下注使比赛更精彩吗？", "来点刺激的怎么样？", "你就等着输个精光吧！", "能败给我是你的荣幸！", "从你这个菜鸟身上赚钱实在太容易了。", "你这样的傻瓜以后最好还是不要赌钱了。" };
		upgradeNames = new String[] { "轮胎", "减震", "排气装置", "引擎" };
		images = new Image[9];
		imageLoadIndex = 0;
		imageNames = new String[] { "pbike", "parts", "faces", "oppobikes", "smoke", "panel", "speedo", "city", "num" };
		anyKeyWait = false;
	}

	/**
	 * Moves the highlight with wraparound over menuCount entries and plays the click; e.g. with 3
	 * entries UP at 0 jumps to 2. Keys other than UP and DOWN are ignored.
	 */
	private static final void moveSelection(int keyCode) {
		if(keyCode==Canvas.UP) {
			if(menuIndex>0) {
				--menuIndex;
			} else {
				menuIndex = (short) (menuCount - 1);
			}
			playSelectSound();
		}
		if(keyCode==Canvas.DOWN) {
			if(menuIndex<(menuCount-1)) {
				++menuIndex;
			} else {
				menuIndex = 0;
			}
			playSelectSound();
		}
	}

	/**
	 * Stops the click before playing it so a quick repeat restarts it; does nothing with sound
	 * off, and relies on initGame having built selectSound.
	 */
	static final void playSelectSound() {
		if(soundOn) {
			selectSound.stop();
			selectSound.play(1);
		}
	}

	/**
	 * Sets places for an abandoned championship race: opponents take places 1 to 6 in current
	 * score order and the player is put last. Example: standings {4, 0, 2, ...} give racer 4 place
	 * 1 and racer 2 place 2, with the player's slot skipped.
	 */
	private static final void buildGrid() {
		rankByScore();
		int i = 1;
		for(int j = 0; j < 7; ++j) {
			if(standings[j]!=0) {
				MainScreen.positions[standings[j]] = i;
				++i;
			}
		}
		// Set after the loop, since the loop never assigns slot 0.
		MainScreen.positions[0] = 7;
	}

	/**
	 * Centres menuItemCount rows in the panel and puts the highlight on menuIndex. Example: 3 rows
	 * give (98 - 45) / 2 = 26, plus 15 + 4, so menuTop is 45.
	 */
	private static final void layoutMenu(int menuItemCount) {
		menuTop = (panelHeight - menuItemCount*lineHeight)/2;
		menuTop += topBarHeight + 4;
		scrollY = (menuTop + lineHeight*menuIndex)<<16;
	}

	/**
	 * Handles one key in this order: FIRE becomes a digit, the pause or options menu takes the key
	 * while paused, otherwise the current screen's case does. Digits choose entries by position
	 * with '1' the first, -7 goes back, LEFT and RIGHT cycle choices, and moves between screens go
	 * through setState.
	 */
	public static final void handleKey(int keyCode,MainScreen menuScreen) {
		// FIRE selects the highlighted menu entry, except on the betting screen
		if((screenState!=160)&&menuIndex>=0&&keyCode==Canvas.FIRE) {
			// Example: FIRE with menuIndex 2 becomes KEY_NUM3, the third entry. The betting screen
			// is left out because its digits type the amount.
			keyCode = Canvas.KEY_NUM1 + menuIndex;
		}
		// paused on screen 20 is the in-race pause menu; paused on any other screen is the options
		// menu opened from the main menu.
		if(paused) {
			if(screenState==20) {
				// While the prompt shows, a key only clears it after a two-second sleep; nothing
				// else happens.
				if(anyKeyWait) {
					if(keyCode!=0) {
						try {
							Thread.sleep(2000L);
						} catch(Exception _ex) {}
						anyKeyWait = false;
					}
				} else if(keyCode==Canvas.KEY_NUM1) {
					paused = false;
					menuScreen.resume();
					playRaceSound();
				} else if(keyCode==Canvas.KEY_NUM2) {
					// Only the label text changes, so the menu and highlight stay as they are.
					soundOn = !soundOn;
					if(soundOn) {
						menuLines[1] = "声音 开";
					} else {
						menuLines[1] = "声音 关";
					}
				} else if(keyCode==Canvas.KEY_NUM3) {
					// Quitting in practice or with no championship returns to the main menu; in a
					// championship the race still counts, with the player last via buildGrid, then
					// scored and shown in the standings.
					if(practiceMode||roundIndex<0) {
						saveRecords();
						paused = false;
						setState(10,0);
					} else {
						paused = false;
						buildGrid();
						updateScores();
						setState(200,0);
						saveRecords();
					}
				} else {
					moveSelection(keyCode);
				}
			} else if(keyCode==Canvas.KEY_NUM1) {
				// Options menu: '1' toggles sound and rebuilds the same screen so the label
				// follows soundOn.
				soundOn = !soundOn;
				setState(screenState,0);
			} else if(keyCode==Canvas.KEY_NUM2) {
				// Deleting the store makes loadRecords fall back to its starting values: 500 cash,
				// no rider, bike 0, stock parts and no championship.
				try {
					RecordStore.deleteRecordStore("ducatiextreme");
					loadRecords();
				} catch(Exception _ex) {}
				paused = false;
				setState(screenState,1);
			} else if(keyCode==-7) {
				// -7: right soft key
				paused = false;
				// Leaving options returns to the same screen with entry 1 highlighted, which on
				// the main menu is the options entry.
				setState(screenState,1);
			} else {
				moveSelection(keyCode);
			}
			return;
		}
		switch(screenState) {
			case 10: // main menu
				if(keyCode==Canvas.KEY_NUM1) {
					// The first Start goes through rider choice showing rider 0; later ones go
					// straight to race mode.
					if(riderIndex==-1) {
						riderIndex = 0;
						setState(40,0);
					} else {
						setState(50,0);
					}
				} else if(keyCode==Canvas.KEY_NUM2) {
					// Options opens as the paused form of the current screen rather than as a
					// state of its own.
					paused = true;
					setState(screenState,0);
				} else if(keyCode==Canvas.KEY_NUM3) {
					// -1 makes the help screen open on its topic list.
					partCategory = -1;
					setState(30,0);
				} else if(keyCode==Canvas.KEY_NUM4) {
					setState(190,0);
				} else if(keyCode==Canvas.KEY_NUM5) {
					// Exit confirmation opens with the second choice highlighted, the one that
					// returns to the main menu.
					setState(230,1);
				} else {
					moveSelection(keyCode);
				}
				break;
			case 30: // help
				// On the topic list, digits 1 to 4 open a topic; inside a topic only '1' acts, and
				// FIRE maps to it since menuIndex is 0 there.
				if(partCategory<0) {
					if(keyCode==-7) {
						setState(10,2);
					} else if(keyCode>'0'&&keyCode<'5') {
						// Example: '3' gives 51 - 49 = 2, the third topic.
						partCategory = (short) (keyCode - Canvas.KEY_NUM1);
						setState(screenState,0);
					} else {
						moveSelection(keyCode);
					}
				} else if(keyCode==Canvas.KEY_NUM1) {
					// Going back highlights the topic just read, because the old category is
					// passed as the new menuIndex.
					short savedPart = partCategory;
					partCategory = -1;
					setState(screenState,savedPart);
				}
				break;
			case 40: // rider selection
				// Backing out clears the rider, so the next Start asks again.
				if(keyCode==-7) {
					riderIndex = -1;
					setState(10,0);
				} else if(keyCode==Canvas.KEY_NUM1) {
					// Saving here stores the chosen rider in the flags.
					saveRecords();
					setState(50,0);
				} else if(keyCode==Canvas.RIGHT) {
					// RIGHT and LEFT cycle the seven riders with wraparound, update MainScreen's
					// rider and rewrap the bio at 116 pixels.
					if(riderIndex==6) {
						riderIndex = 0;
					} else {
						++riderIndex;
					}
					MainScreen.selectRider(riderIndex);
					textLines = wrapText(riderBios[riderIndex],116);
				} else if(keyCode==Canvas.LEFT) {
					if(riderIndex==0) {
						riderIndex = 6;
					} else {
						--riderIndex;
					}
					MainScreen.selectRider(riderIndex);
					textLines = wrapText(riderBios[riderIndex],116);
				}
				break;
			case 50: // race mode
				if(keyCode==-7) {
					setState(10,0);
				} else if(keyCode==Canvas.KEY_NUM1) {
					// Practice starts on track 0 at difficulty 0; the track is then picked on
					// screen 90.
					practiceMode = true;
					difficulty = 0;
					raceIndex = 0;
					setState(90,0);
				} else if(keyCode==Canvas.KEY_NUM2) {
					practiceMode = false;
					// With no championship running, '2' goes to difficulty choice to start one;
					// otherwise it resumes at the next round.
					if(roundIndex==-1) {
						setState(80,0);
					} else {
						raceIndex = roundIndex;
						setState(90,0);
					}
				} else if(keyCode==Canvas.KEY_NUM3&&roundIndex>=0) {
					// '3' abandons only while a championship runs and the menu has four entries;
					// with three entries '3' is the shop, handled next. The player's score is
					// reset to 0.
					roundIndex = -1;
					MainScreen.scores[0] = 0;
					saveRecords();
					setState(screenState,0);
				} else if(keyCode==Canvas.KEY_NUM3&&roundIndex==-1||keyCode==Canvas.KEY_NUM4&&roundIndex>=0) {
					// Example: the shop is '3' with three entries and '4' with four.
					setState(60,0);
				} else {
					moveSelection(keyCode);
				}
				break;
			case 60: // shop
				if(keyCode==-7) {
					// Back highlights the shop entry, third or fourth depending on whether a
					// championship runs.
					setState(50,roundIndex==-1?2:3);
				} else if(keyCode==Canvas.KEY_NUM1) {
					setState(130,0);
				} else if(keyCode==Canvas.KEY_NUM2) {
					setState(150,0);
				} else if(keyCode==Canvas.KEY_NUM3) {
					// Opens the bike shop on the owned bike and keeps a copy of savedBikeIndex
					// that is written back only on purchase.
					selectedIndex = currentBike;
					savedRiderIndex = savedBikeIndex;
					setState(110,0);
				} else {
					moveSelection(keyCode);
				}
				break;
			case 80: // difficulty
				if(keyCode==-7) {
					setState(50,1);
				} else if(keyCode>'0'&&keyCode<'4') {
					// Starting a championship zeroes all seven scores and gives each slot the
					// speed of a random engine row of bikeStats[difficulty] plus 0 to 9. Example:
					// difficulty 1 has one row at 130, so speeds fall from 130 to 139.
					difficulty = keyCode - Canvas.KEY_NUM1;
					raceIndex = 0;
					roundIndex = 0;
					for(int j = 0; j < 7; ++j) {
						MainScreen.scores[j] = 0;
						MainScreen.opponentSpeeds[j] = bikeStats[difficulty][Math.abs(random.nextInt())%bikeStats[difficulty].length][0]
								+ Math.abs(random.nextInt())%10;
					}
					saveRecords();
					setState(90,0);
				} else {
					moveSelection(keyCode);
				}
				break;
			case 90: // track selection / next race
				if(keyCode==-7) {
					setState(50,0);
				} else if(keyCode==Canvas.KEY_NUM1) {
					betRacer = -1;
					// A bet is offered only in practice with more than 10 cash; the opponent to
					// bet on is drawn from 0 to 5.
					if(practiceMode&&cash>10) {
						betRacer = Math.abs(random.nextInt())%6;
						setState(160,0);
					} else {
						startRace();
					}
				} else if(keyCode==Canvas.RIGHT&&practiceMode) {
					// Only practice lets LEFT and RIGHT cycle the nine tracks with wraparound; a
					// championship keeps the track set from roundIndex.
					++raceIndex;
					if(raceIndex>=9) {
						raceIndex = 0;
					}
				} else if(keyCode==Canvas.LEFT&&practiceMode) {
					--raceIndex;
					if(raceIndex<0) {
						raceIndex = 8;
					}
				}
				break;
			case 100: // race results
				if(keyCode==Canvas.KEY_NUM1) {
					// Practice results lead back to race mode; a championship race goes to the
					// standings, already scored by computeResult.
					if(practiceMode) {
						setState(50,0);
					} else {
						setState(200,0);
					}
				}
				break;
			case 110: // bike shop
				if(keyCode==-7) {
					setState(60,2);
				} else if(keyCode==Canvas.KEY_NUM1) {
					// Buying needs the price within cash plus the full trade-in spentCash, and a
					// bike other than the owned one. State 120 is entered directly with a one-line
					// prompt, so selectedIndex and the current layout stay.
					if(bikePrices[selectedIndex]<=cash+spentCash&&selectedIndex!=currentBike) {
						screenState = 120;
						menuLines = new String[] { "买下吗?" };
					}
				} else if(keyCode==Canvas.RIGHT) {
					// LEFT and RIGHT browse all five bikes with wraparound, owned or not.
					++selectedIndex;
					if(selectedIndex==bikePrices.length) {
						selectedIndex = 0;
					}
				} else if(keyCode==Canvas.LEFT) {
					--selectedIndex;
					if(selectedIndex<0) {
						selectedIndex = bikePrices.length - 1;
					}
				}
				break;
			case 120: // confirm bike purchase
				if(keyCode==-7) {
					setState(110,0);
				} else if(keyCode==Canvas.KEY_NUM1) {
					// The old bike and parts are refunded at spentCash and the new bike is
					// charged. Example: cash 800 and spentCash 850 (the 750 bike plus a 100 tyre)
					// buying the 1500 bike leave 800 + 850 - 1500 = 150.
					savedBikeIndex = savedRiderIndex;
					currentBike = selectedIndex;
					cash += spentCash;
					spentCash = bikePrices[currentBike];
					cash -= spentCash;
					// The new bike starts on its stock engine with every part back to option 0 and
					// undamaged, so its stats come straight from row 0, and spentCash holds only
					// the bike price.
					MainScreen.baseSpeed = bikeStats[currentBike][0][0];
					MainScreen.speed = MainScreen.baseSpeed;
					MainScreen.torque = bikeStats[currentBike][0][2];
					MainScreen.weight = bikeStats[currentBike][0][3];
					for(int j = equippedParts.length - 1; j >= 0; --j) {
						equippedParts[j] = 0;
						MainScreen.damage[j] = 0;
					}
					saveRecords();
					setState(60,2);
				}
				break;
			case 130: // part categories
				if(keyCode==-7) {
					setState(60,0);
				} else if(keyCode>='1'&&keyCode<='4') {
					// '1' to '4' pick a category; the option screen opens on the owned option.
					partCategory = (short) (keyCode - Canvas.KEY_NUM1);
					selectedIndex = equippedParts[partCategory];
					setState(140,0);
				} else {
					moveSelection(keyCode);
				}
				break;
			case 140: // part selection
				if(keyCode==-7) {
					// Back resets the browsed option and highlights the category just left.
					selectedIndex = 0;
					setState(130,partCategory);
				} else if(keyCode==Canvas.KEY_NUM1) {
					// Trades the owned option for the browsed one: the owned one sells at its list
					// price cut by its damage percent, its stats are removed, the new one's are
					// added and its damage cleared. Example: a 200 part at 25% damage sells for
					// 150, so a 300 option needs at least 150 cash.
					int listPrice = partCategory<3?partStats[partCategory][equippedParts[partCategory]][0]
							:bikeStats[currentBike][equippedParts[partCategory]][1];
					// the installed part is sold back at its price reduced by its damage percentage
					int resale = listPrice*(100-(MainScreen.damage[partCategory]>>16))/100;
					// Nothing happens when the browsed option is already owned or its price is
					// above cash plus resale.
					if(equippedParts[partCategory]==selectedIndex||partCategory<3
							&&partStats[partCategory][selectedIndex][0]>cash+resale
							||partCategory==3&&bikeStats[currentBike][selectedIndex][1]>cash+resale) {
						break;
					}
					if(partCategory<3) {
						cash += resale;
						spentCash -= listPrice;
						// speed and baseSpeed shift by the same difference, so any gap between
						// them stays.
						MainScreen.speed -= partStats[partCategory][equippedParts[partCategory]][1];
						MainScreen.baseSpeed -= partStats[partCategory][equippedParts[partCategory]][1];
						// Only suspension changes torque and only exhaust changes weight, using
						// the fourth stat; tyres change speed alone.
						if(partCategory==1) {
							MainScreen.torque -= partStats[partCategory][equippedParts[partCategory]][3];
						} else if(partCategory==2) {
							MainScreen.weight -= partStats[partCategory][equippedParts[partCategory]][3];
						}
						equippedParts[partCategory] = selectedIndex;
						MainScreen.damage[partCategory] = 0;
						cash -= partStats[partCategory][selectedIndex][0];
						spentCash += partStats[partCategory][selectedIndex][0];
						MainScreen.speed += partStats[partCategory][selectedIndex][1];
						MainScreen.baseSpeed += partStats[partCategory][selectedIndex][1];
						if(partCategory==1) {
							MainScreen.torque += partStats[partCategory][selectedIndex][3];
						} else if(partCategory==2) {
							MainScreen.weight += partStats[partCategory][selectedIndex][3];
						}
					} else {
						// An engine swap sets speed to the new baseSpeed outright instead of
						// shifting it.
						cash += resale;
						spentCash -= listPrice;
						MainScreen.baseSpeed -= bikeStats[currentBike][equippedParts[partCategory]][0];
						MainScreen.torque -= bikeStats[currentBike][equippedParts[partCategory]][2];
						MainScreen.weight -= bikeStats[currentBike][equippedParts[partCategory]][3];
						equippedParts[partCategory] = selectedIndex;
						MainScreen.damage[partCategory] = 0;
						cash -= bikeStats[currentBike][selectedIndex][1];
						spentCash += bikeStats[currentBike][selectedIndex][1];
						MainScreen.baseSpeed += bikeStats[currentBike][selectedIndex][0];
						MainScreen.speed = MainScreen.baseSpeed;
						MainScreen.torque += bikeStats[currentBike][selectedIndex][2];
						MainScreen.weight += bikeStats[currentBike][selectedIndex][3];
					}
					// Saves after every purchase so cash and parts persist.
					saveRecords();
				} else if(keyCode==Canvas.RIGHT) {
					++selectedIndex;
					// The option count is three for parts and the current bike's number of engine
					// rows for category 3; e.g. bike 1 has one row, so it always wraps to 0.
					if(partCategory<3&&selectedIndex==partOptions[partCategory].length
							||partCategory==3&&selectedIndex==bikeStats[currentBike].length) {
						selectedIndex = 0;
					}
				} else if(keyCode==Canvas.LEFT) {
					--selectedIndex;
					if(selectedIndex<0) {
						if(partCategory<3) {
							selectedIndex = partOptions[partCategory].length - 1;
						} else {
							selectedIndex = bikeStats[currentBike].length - 1;
						}
					}
				} else {
					moveSelection(keyCode);
				}
				break;
			case 150: // repair
				if(keyCode==-7) {
					setState(60,1);
				} else if(keyCode>='1'&&keyCode<='5') {
					// Row 4 repairs everything for the sum of the four damage percents and needs
					// the whole sum in cash. Example: 12, 0, 3 and 8 percent cost 23.
					if(menuIndex==4) {
						int totalRepairCost = (MainScreen.damage[0]>>16) + (MainScreen.damage[1]>>16)
								+ (MainScreen.damage[2]>>16) + (MainScreen.damage[3]>>16);
						if(cash>=totalRepairCost) {
							cash -= totalRepairCost;
							MainScreen.damage[0] = 0;
							MainScreen.damage[1] = 0;
							MainScreen.damage[2] = 0;
							MainScreen.damage[3] = 0;
							MainScreen.speed = MainScreen.baseSpeed;
							saveRecords();
						}
					} else {
						// One part costs its damage percent capped at 5 and loses 5 points of
						// damage, since 327680 is 5 in 16.16, dropping to 0 when less remains.
						// Example: 12% costs 5 and leaves 7%; 3% costs 3 and clears it.
						int repairCost;
						if((repairCost = MainScreen.damage[menuIndex]>>16)>5) {
							repairCost = 5;
						}
						if(MainScreen.damage[menuIndex]>0&&cash>=repairCost) {
							cash -= repairCost;
							if(MainScreen.damage[menuIndex]>327680) {
								MainScreen.damage[menuIndex] -= 327680;
							} else {
								MainScreen.damage[menuIndex] = 0;
							}
							// Repairing the engine row restores speed to baseSpeed, as repairing
							// everything does.
							if(menuIndex==3) {
								MainScreen.speed = MainScreen.baseSpeed;
							}
							saveRecords();
						}
					}
				} else if(keyCode==Canvas.UP) {
					// The repair screen has no menuLines, so its five rows wrap here instead of
					// through moveSelection.
					if(menuIndex>0) {
						--menuIndex;
					} else {
						menuIndex = 4;
					}
				} else if(keyCode==Canvas.DOWN) {
					if(menuIndex<4) {
						++menuIndex;
					} else {
						menuIndex = 0;
					}
				}
				break;
			case 160: // betting
				if(keyCode==-7) {
					// Clear only zeroes the amount; the screen stays.
					betAmount = 0;
				} else if(keyCode>='0'&&keyCode<='9') {
					// Digits append to the amount; a leading 0 is ignored and a digit that would
					// pass 50 or cash is dropped. Example: 4 then 7 gives 47, and a further 3
					// would make 473, so 47 stays.
					keyCode -= Canvas.KEY_NUM0;
					if(betAmount!=0||keyCode!=0) {
						int prevBetAmount = betAmount;
						betAmount *= 10;
						betAmount += keyCode;
						if(betAmount>50||betAmount>cash) {
							betAmount = prevBetAmount;
						}
					}
				} else if(keyCode==Canvas.FIRE) {
					// The stake is taken now and paid back doubled by computeResult on a win; a
					// zero amount clears betRacer so no bet is settled.
					if(betAmount>0) {
						cash -= betAmount;
					} else {
						betRacer = -1;
					}
					System.gc();
					startRace();
				}
				break;
			case 190: // about
				if(keyCode==Canvas.KEY_NUM1) {
					setState(10,3);
				}
				break;
			case 200: // championship standings
				if(keyCode==Canvas.KEY_NUM1) {
					// After the ninth scored race roundIndex is 9 and the championship ends;
					// otherwise race mode opens on the championship entry.
					if(roundIndex==9) {
						setState(210,0);
					} else {
						setState(50,1);
					}
				}
				break;
			case 210: // championship over
				if(keyCode==Canvas.KEY_NUM1) {
					setState(10,0);
				}
				break;
			case 230: // exit confirmation
				if(keyCode==Canvas.KEY_NUM1) {
					// Saves before notifyDestroyed ends the application.
					saveRecords();
					Ducati.instance.notifyDestroyed();
				} else if(keyCode==Canvas.KEY_NUM2) {
					// The second choice returns to the main menu with its exit entry highlighted.
					setState(10,4);
				} else {
					moveSelection(keyCode);
				}
				break;
		}
	}

	/**
	 * Writes the stock-engine figures of bike selectedIndex centred at x 64, one row every
	 * stepSize pixels below the top bar. Example: stepSize 12 puts power at 15 + 24 - 5 = 34.
	 */
	private static final void drawSpecs(Graphics gfx,int stepSize) {
		gfx.setFont(smallFont);
		gfx.setColor(16777215);
		gfx.drawString("功率: " + engineSpecs[selectedIndex][0][1] + "马力",64,topBarHeight + stepSize*2 - 5,17);
		gfx.drawString("扭矩: " + engineSpecs[selectedIndex][0][2] + "牛*米",64,topBarHeight + stepSize*3 - 5,17);
		gfx.drawString("重量: " + engineSpecs[selectedIndex][0][3],64,topBarHeight + stepSize*4 - 5,17);
		gfx.drawString("速度: " + bikeStats[selectedIndex][0][0],64,topBarHeight + stepSize*5 - 5,17);
	}

	/**
	 * false paints the full-screen backdrop, a filled circle with six slanted lines across it;
	 * true only blacks out the panel between the bars on MainScreen.gfx. Both then draw the top
	 * and bottom bars with three one-pixel trim lines at their inner edges.
	 */
	private static final void drawBackground(boolean drawOverlayBackground,Graphics gfx) {
		int i;
		if(!drawOverlayBackground) {
			gfx.setColor(13347098);
			gfx.fillRect(0,0,128,128);
			gfx.setColor(16766240);
			gfx.fillArc(14,14,100,100,0,360);
			gfx.setColor(13347098);
			for(i = 0; i < 6; i++) {
				gfx.drawLine(64 - i,14,64 - i - 25,114);
			}
		} else {
			MainScreen.gfx.setColor(0);
			MainScreen.gfx.fillRect(0,topBarHeight,128,panelHeight);
		}
		gfx.setColor(236,27,45);
		gfx.fillRect(0,0,128,topBarHeight);
		gfx.fillRect(0,bottomBarY,128,128 - bottomBarY);
		gfx.setColor(242,96,108);
		gfx.fillRect(0,topBarHeight - 1,128,1);
		gfx.fillRect(0,topBarHeight - 3,128,1);
		gfx.fillRect(0,bottomBarY + 1,128,1);
		gfx.fillRect(0,bottomBarY + 3,128,1);
		gfx.setColor(246,145,154);
		gfx.fillRect(0,topBarHeight - 2,128,1);
		gfx.fillRect(0,bottomBarY + 2,128,1);
	}

	/**
	 * Moves the highlight bar halfway to the selected row on each call, then draws every entry
	 * centred at x 64 over a black copy 2 pixels down and right. Example: bar at 45 with the
	 * target at 60 goes to 52.5, then 56.25, drawn at the integer part.
	 */
	private static final void drawMenu(Graphics menuGraphics) {
		if(menuLines!=null) {
			menuGraphics.setFont(boldFont);
			// the highlight bar eases towards the selected entry
			int newY = (menuTop + lineHeight*menuIndex)<<16;
			scrollY += (newY - scrollY)>>1;
			// The bar covers 15 rows: an edge line at yp, fill from yp + 1 to yp + 13 and an edge
			// line at yp + 14.
			int yp = scrollY>>16;
			int barBottom = 12 + yp;
			menuGraphics.setColor(6326464);
			menuGraphics.drawLine(0,yp,128,yp);
			yp++;
			menuGraphics.setColor(14708);
			do {
				menuGraphics.drawLine(0,yp,128,yp);
				yp++;
			} while(yp<=barBottom + 1);
			menuGraphics.setColor(6184);
			menuGraphics.drawLine(0,yp,128,yp);
			for(int menuItemIndex = 0; menuItemIndex < menuCount; menuItemIndex++) {
				menuGraphics.setColor(0);
				menuGraphics.drawString(menuLines[menuItemIndex],66,2 + menuTop + lineHeight*menuItemIndex,17);
				menuGraphics.setColor(16777215);
				menuGraphics.drawString(menuLines[menuItemIndex],64,menuTop + lineHeight*menuItemIndex,17);
			}
		}
	}

	/**
	 * Shows one 20x20 icon by clipping to the target square and shifting the images[1] strip left
	 * by partIndex * 20; e.g. partIndex 2 draws it at x - 40. The clip returns to the full screen,
	 * and showFrame adds an outline 2 pixels outside.
	 */
	private static final void drawPartIcon(Graphics gfx,int partIndex,int x,int y,boolean showFrame) {
		gfx.setClip(x,y,20,20);
		gfx.drawImage(images[1],x - partIndex*20,y,0);
		gfx.setClip(0,0,128,128);
		if(showFrame) {
			gfx.drawRect(x - 2,y - 2,23,23);
		}
	}

	/**
	 * Draws a down arrow in the bottom bar while more content lies below and an up arrow while
	 * scrolled, on MainScreen.overlayGraphics.
	 */
	private static final void drawScrollArrows() {
		if(scrollOffset<menuMaxScroll) {
			MainScreen.overlayGraphics.fillTriangle(66,bottomBarY + 4,74,bottomBarY + 4,70,127,-16711681);
		}
		if(scrollOffset>0) {
			MainScreen.overlayGraphics.fillTriangle(54,127,62,127,58,bottomBarY + 4,-16711681);
		}
	}

	/**
	 * Draws a blinking, brightness-pulsing outline driven by MainScreen.pulse: the low 8 bits rise
	 * to 127 and fall back, giving grey 120 to 247, and bit 8 shows the border for 256 ticks then
	 * hides it for 256. Example: pulse 200 gives 255 - 200 = 55, grey 175, border shown.
	 */
	private static final void drawPulseBorder(Graphics borderGraphics,int panelX,int panelY,int panelWidth,int panelHeight) {
		int grey;
		if((grey = (int) (MainScreen.pulse&255L))>127) {
			grey = 255 - grey;
		}
		borderGraphics.setColor(grey += 120,grey,grey);
		if((MainScreen.pulse&256L)==0L) {
			// The box grows one pixel on each side, and four more lines one pixel further out make
			// the outline two pixels thick.
			--panelX;
			--panelY;
			++panelWidth;
			++panelHeight;
			borderGraphics.drawRect(panelX,panelY,panelWidth,panelHeight);
			borderGraphics.drawLine(panelX,panelY - 1,panelX + panelWidth,panelY - 1);
			borderGraphics.drawLine(panelX,panelY + panelHeight + 1,panelX + panelWidth,panelY + panelHeight + 1);
			borderGraphics.drawLine(panelX - 1,panelY,panelX - 1,panelY + panelHeight);
			borderGraphics.drawLine(panelX + panelWidth + 1,panelY,panelX + panelWidth + 1,panelY + panelHeight);
		}
	}

	/**
	 * Gives places 1 to 5 12 - 2 * place points, that is 10, 8, 6, 4 and 2, adds them to each
	 * slot's total and keeps them for the (+n) display; places 6 and 7 get 0. It also advances
	 * roundIndex, so it runs once per championship race.
	 */
	private static final void updateScores() {
		for(int i = 0; i < 7; i++) {
			if(MainScreen.positions[i]<=5) {
				RaceGame.pointsGained[i] = 12 - (MainScreen.positions[i]<<1);
				MainScreen.scores[i] += RaceGame.pointsGained[i];
			} else {
				RaceGame.pointsGained[i] = 0;
			}
		}
		++roundIndex;
	}

	/**
	 * Reads a class-path resource whole: a first read into a 5000-byte buffer gives the byte
	 * count, then the stream is reopened and read into an array of that size. Prints the error and
	 * returns null if anything fails.
	 */
	public static final byte[] loadResource(String resourceName) {
		byte[] resourceData;
		try {
			byte[] byteData = new byte[5000];
			// The new instance only supplies the Class for getResourceAsStream.
			InputStream resourceStream = new RaceGame().getClass().getResourceAsStream(resourceName);
			resourceData = new byte[resourceStream.read(byteData)];
			resourceStream.close();
			(resourceStream = new RaceGame().getClass().getResourceAsStream(resourceName)).read(resourceData);
			resourceStream.close();
			return resourceData;
		} catch(Exception e) {
			System.out.println("ERROR:  " + e.toString());
			return null;
		}
	}

	/**
	 * Runs once before anything else: loads every image, the two fonts and the fixed layout, then
	 * the save record, whose parsing goes through wrapText and so needs smallFont while
	 * MainScreen.gfx is null, then builds both tones and opens the main menu.
	 */
	public static final void initGame() {
		while(!loadNextImage());
		boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		lineHeight = 15;
		roundIndex = -1;
		RaceGame.betRacer = -1;
		topBarHeight = 15;
		bottomBarY = 128 - topBarHeight;
		panelHeight = bottomBarY - topBarHeight;
		centerY = topBarHeight + (panelHeight>>1);
		loadRecords();
		// Tones are built after loadRecords, and soundReady is set only once both exist.
		raceSound = new Sound(loadResource("/snd/racer.ott"),Sound.FORMAT_TONE);
		selectSound = new Sound(loadResource("/snd/menu_select.ott"),Sound.FORMAT_TONE);
		soundReady = true;
		setState(10,0);
	}

	/**
	 * Opens the in-race pause menu with entry 1, the sound toggle, highlighted and stops the race
	 * tune, which includes a one-second sleep.
	 */
	public static final void pause() {
		paused = true;
		setState(20,1);
		stopRaceSound();
	}

	/**
	 * State 170 makes render return 1; the race tune starts after a one-second sleep.
	 */
	private static final void startRace() {
		screenState = 170;
		playRaceSound();
	}

	/**
	 * True only on the betting screen while MainScreen.raceStatus is 0.
	 */
	public static final boolean isBetting() {
		if(MainScreen.raceStatus==0&&screenState==160) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the next image from /res/<name>.png and returns false, or returns true once all nine
	 * are loaded; after a failed load the index stays, so the next call tries the same image.
	 */
	private static final boolean loadNextImage() {
		if(imageLoadIndex<9) {
			try {
				images[imageLoadIndex] = Image.createImage("/res/" + imageNames[imageLoadIndex] + ".png");
				++imageLoadIndex;
				return false;
			} catch(Exception _ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws the text over a black copy offset one pixel down and right.
	 */
	private static final void drawShadowText(String textToDraw,int textX,int textY,int textAnchor,Graphics textGraphics,int color) {
		textGraphics.setColor(0);
		textGraphics.drawString(textToDraw,textX + 1,textY + 1,textAnchor);
		textGraphics.setColor(color);
		textGraphics.drawString(textToDraw,textX,textY,textAnchor);
	}

	/**
	 * Draws textLines from yPos at a 13-pixel pitch on MainScreen.gfx, clipped to the panel when
	 * clipRegion is set, then sets the scroll limit and applies any held scroll key. Example: 10
	 * clipped lines give 130 - 98 + 2 = 34 pixels of scroll.
	 */
	private static final void drawTextLines(int yPos,boolean clipRegion) {
		Graphics textGraphics = MainScreen.gfx;
		if(clipRegion) {
			textGraphics.setClip(0,topBarHeight,128,panelHeight);
		}
		textGraphics.setColor(16777215);
		int lineIndex = 0;
		// A do-while, so textLines must hold at least one line.
		do {
			textGraphics.drawString(textLines[lineIndex],2,yPos,20);
			++lineIndex;
			yPos += 13;
		} while(lineIndex<textLines.length);
		textGraphics.setClip(0,0,128,128);
		menuMaxScroll = 13*lineIndex;
		if(clipRegion) {
			menuMaxScroll -= panelHeight;
		}
		menuMaxScroll += 2;
		scrollMenu();
	}

	/**
	 * Cash sits at the left just above the bottom bar.
	 */
	private static final void drawCash() {
		MainScreen.gfx.setColor(65535);
		MainScreen.gfx.drawString("现金 $" + cash,2,bottomBarY - 2,36);
	}

	/**
	 * Anchor 24 is TOP|RIGHT, placing the title at the right edge of the top bar.
	 */
	private static final void drawTitle(Graphics g) {
		if(titleText!=null) {
			g.setColor(16777215);
			g.setFont(boldFont);
			g.drawString(titleText,126,1,24);
		}
	}

	/**
	 * Draws the current screen and returns 1 once startRace has set state 170, else 0.
	 */
	public static final int render(Graphics gfx) {
		int startsRace = 0;
		drawState(gfx);
		if(screenState==170) {
			startsRace = 1;
		}
		return startsRace;
	}

	/**
	 * The switch draws each screen's body; the shared part after it adds the title, the menu or
	 * the press-any-key prompt, and the confirm and back labels for screens that do not draw their
	 * own.
	 */
	private static final void drawState(Graphics mainGraphics) {
		mainGraphics.setFont(boldFont);
		// State 20 with paused false draws nothing here.
		if(!(screenState==20&&!paused)) {
			mainGraphics.setColor(16777215);
			mainGraphics.setFont(boldFont);
			switch(screenState) {
				case 30: // help
					if(partCategory<0) {
						drawBackground(false,mainGraphics);
						break;
					}
					drawBackground(true,mainGraphics);
					titleText = helpTopics[partCategory];
					mainGraphics.setFont(smallFont);
					drawTextLines(topBarHeight + 2 - scrollOffset,true);
					drawScrollArrows();
					break;
				case 40: { // rider selection
					drawBackground(true,mainGraphics);
					// Seven 16-pixel faces at an 18-pixel pitch; the pulsing border marks the
					// chosen rider at the same x.
					for(int i = 0; i < 7; i++) {
						MainScreen.drawRiderIcon(i,2 + 18*i,topBarHeight + 2);
					}
					int nameY = topBarHeight + 8 + images[2].getHeight();
					mainGraphics.setFont(smallFont);
					drawShadowText(riderNames[riderIndex],64,nameY,17,mainGraphics,16711680);
					mainGraphics.setColor(16777215);
					drawPulseBorder(mainGraphics,2 + 18*riderIndex,topBarHeight + 2,16,images[2].getHeight());
					drawTextLines(nameY + 12 + 2,true);
					break;
				}
				case 90: { // track information
					drawBackground(false,mainGraphics);
					// Three rows centred on centerY: 64 - 15 - 7 = 42 for the name, then weather
					// and length 15 pixels apart each.
					int textY = centerY - lineHeight - (lineHeight>>1);
					mainGraphics.setFont(boldFont);
					drawShadowText(trackSpecs[raceIndex][0],64,textY,17,mainGraphics,16777215);
					String str = "天气: " + weatherNames[MainScreen.weather[raceIndex]];
					drawShadowText(str,64,textY + lineHeight,17,mainGraphics,16777215);
					str = "赛程: " + trackSpecs[raceIndex][1];
					drawShadowText(str,64,textY + lineHeight*2,17,mainGraphics,16777215);
					break;
				}
				case 100: // race results
					drawBackground(true,mainGraphics);
					mainGraphics.setFont(boldFont);
					mainGraphics.setColor(16777215);
					drawTextLines(topBarHeight + 2 - scrollOffset,true);
					drawScrollArrows();
					break;
				case 110: { // bike shop
					drawBackground(true,mainGraphics);
					drawTitle(mainGraphics);
					mainGraphics.setFont(boldFont);
					mainGraphics.setColor(65280);
					mainGraphics.drawString(bikeNames[selectedIndex],64,topBarHeight + 4,17);
					drawCash();
					// The price shown is the bike price minus the trade-in spentCash; the buy
					// label is dimmed when the bike is owned or unaffordable.
					if(selectedIndex==currentBike) {
						mainGraphics.setColor(16776960);
						mainGraphics.drawString("已拥有",126,bottomBarY - 2,40);
					} else {
						mainGraphics.setColor(16777215);
						mainGraphics.drawString("价格 $" + (bikePrices[selectedIndex] - spentCash),126,bottomBarY - 2,40);
					}
					mainGraphics.setColor(16777215);
					mainGraphics.drawString("返回",126,127,40);
					if(selectedIndex==currentBike||bikePrices[selectedIndex]>cash + spentCash) {
						mainGraphics.setColor(10526880);
					} else {
						mainGraphics.setColor(16777215);
					}
					mainGraphics.drawString("购买",2,127,36);
					drawSpecs(mainGraphics,12);
					break;
				}
				case 120: // confirm bike purchase
					drawBackground(true,mainGraphics);
					drawSpecs(mainGraphics,12);
					mainGraphics.setFont(boldFont);
					mainGraphics.setColor(65280);
					mainGraphics.drawString(bikeNames[selectedIndex],64,topBarHeight + 4,17);
					break;
				case 140: { // part selection
					drawBackground(true,mainGraphics);
					mainGraphics.setFont(boldFont);
					int textY = topBarHeight + 4;
					drawCash();
					mainGraphics.setColor(16777215);
					if(partCategory==3) {
						// The engine screen shows the browsed engine's price minus the owned
						// engine's resale value, and dims the buy label by the same test handleKey
						// uses.
						int resale = bikeStats[currentBike][equippedParts[partCategory]][1]*(100 - (MainScreen.damage[3]>>16))/100;
						drawPartIcon(mainGraphics,3,8,textY + 28 + 7 - 10,true);
						mainGraphics.setColor(16711680);
						mainGraphics.drawString(engineSpecs[currentBike][selectedIndex][0],64,textY,17);
						mainGraphics.setColor(16777215);
						mainGraphics.setFont(smallFont);
						mainGraphics.drawString("功率: " + engineSpecs[currentBike][selectedIndex][1] + "马力",36,textY + 14,0);
						mainGraphics.drawString("扭矩: " + engineSpecs[currentBike][selectedIndex][2] + "牛*米",36,textY + 28,0);
						mainGraphics.drawString("速度: " + bikeStats[currentBike][selectedIndex][0],36,textY + 14 + 28,0);
						mainGraphics.setFont(boldFont);
						if(selectedIndex==equippedParts[partCategory]) {
							mainGraphics.setColor(16776960);
							mainGraphics.drawString("已拥有",126,bottomBarY - 2,40);
						} else {
							mainGraphics.setColor(16777215);
							mainGraphics.drawString("价格 $" + (bikeStats[currentBike][selectedIndex][1] - resale),126,bottomBarY - 2,40);
						}
						if(selectedIndex!=equippedParts[partCategory]&&(partCategory>=3||partStats[partCategory][selectedIndex][0]<=cash + resale)
								&&(partCategory!=3||bikeStats[currentBike][selectedIndex][1]<=cash + resale)) {
							mainGraphics.setColor(16777215);
						} else {
							mainGraphics.setColor(10526880);
						}
						mainGraphics.drawString("购买",2,127,36);
						break;
					}
					// Tyres show the option's front and rear figures; suspension and exhaust show
					// the change in the third partStats figure against the owned option, and all
					// show the speed change. Example: exhaust option 2 over option 0 shows -9 and
					// 4.
					drawPartIcon(mainGraphics,partCategory,16,textY + 42 - 10,true);
					int resale = partStats[partCategory][equippedParts[partCategory]][0]*(100 - (MainScreen.damage[partCategory]>>16))/100;
					mainGraphics.setColor(65280);
					mainGraphics.drawString(partOptions[partCategory][selectedIndex],64,textY,17);
					mainGraphics.setFont(smallFont);
					mainGraphics.setColor(16777215);
					if(partCategory==0) {
						mainGraphics.drawString("前轮: " + frontRearWeights[selectedIndex][0] + "磅",44,textY + 14,0);
						mainGraphics.drawString("后轮: " + frontRearWeights[selectedIndex][1] + "磅",44,textY + 28,0);
					} else {
						mainGraphics.drawString("重量: " + (partStats[partCategory][selectedIndex][2] - partStats[partCategory][equippedParts[partCategory]][2]),44,textY + 28,0);
					}
					mainGraphics.drawString("速度: " + (partStats[partCategory][selectedIndex][1] - partStats[partCategory][equippedParts[partCategory]][1]),44,textY + 42,0);
					mainGraphics.setFont(boldFont);
					if(selectedIndex==equippedParts[partCategory]) {
						mainGraphics.setColor(16776960);
						mainGraphics.drawString("已拥有",126,bottomBarY - 2,40);
					} else {
						mainGraphics.setColor(16777215);
						mainGraphics.drawString("价格 $" + (partStats[partCategory][selectedIndex][0] - resale),126,bottomBarY - 2,40);
					}
					if(selectedIndex!=equippedParts[partCategory]&&(partCategory>=3||partStats[partCategory][selectedIndex][0]<=cash + resale)
							&&(partCategory!=3||bikeStats[currentBike][selectedIndex][1]<=cash + resale)) {
						mainGraphics.setColor(16777215);
					} else {
						mainGraphics.setColor(10526880);
					}
					mainGraphics.drawString("购买",2,127,36);
					break;
				}
				case 150: { // repair
					drawBackground(true,mainGraphics);
					drawTitle(mainGraphics);
					mainGraphics.drawString("返回",126,127,40);
					drawCash();
					for(int part = 0; part < 4; part++) {
						drawPartIcon(mainGraphics,part,5,topBarHeight + 1 + 21*part,false);
					}
					int repairCostValue;
					// Repair all frames all four icons, 83 pixels tall, otherwise the selected row
					// is framed; the cost uses the same rules as handleKey.
					if(4==menuIndex) {
						drawPulseBorder(mainGraphics,5,topBarHeight + 1,20,83);
						repairCostValue = (MainScreen.damage[0]>>16) + (MainScreen.damage[1]>>16) + (MainScreen.damage[2]>>16)
								+ (MainScreen.damage[3]>>16);
					} else {
						drawPulseBorder(mainGraphics,5,topBarHeight + 1 + 21*menuIndex,20,20);
						if((repairCostValue = MainScreen.damage[menuIndex]>>16)>=5) {
							repairCostValue = 5;
						}
					}
					if(repairCostValue>0) {
						mainGraphics.setColor(16777215);
						mainGraphics.drawString("价格 $" + repairCostValue,126,bottomBarY - 2,40);
					}
					if(cash>=repairCostValue&&repairCostValue!=0) {
						mainGraphics.setColor(16777215);
					} else {
						mainGraphics.setColor(10526880);
					}
					mainGraphics.drawString("确认",2,127,36);
					// Each row draws one pixel of bar per damage percent from x 44, the colour
					// moving by 4 per pixel, and an undamaged part shows text instead.
					for(int row = 0; row < 4; row++) {
						int rowY = 21*row + topBarHeight + 1;
						int damageValue;
						if((damageValue = MainScreen.damage[row]>>16)!=0) {
							// damage bar fades from green to red
							int green = 255;
							int red = 0;
							int barX = 44;
							for(; damageValue>0; damageValue--) {
								mainGraphics.setColor(red,green,0);
								mainGraphics.fillRect(barX,rowY,1,20);
								barX++;
								red += 4;
								green -= 4;
							}
						} else {
							mainGraphics.setColor(16777215);
							mainGraphics.drawString("无损伤",44,rowY + 4,0);
						}
					}
					break;
				}
				case 160: { // betting
					drawBackground(true,mainGraphics);
					// the bet list skips the player's own rider
					int racer = RaceGame.betRacer<riderIndex?RaceGame.betRacer:RaceGame.betRacer + 1;
					int nameY = topBarHeight + 2 + images[2].getHeight();
					// The adjusted racer is the rider drawn; e.g. with the player on rider 2,
					// betRacer 0 and 1 show riders 0 and 1, and betRacer 2 shows rider 3.
					MainScreen.drawRiderIcon(racer,4,nameY - 16);
					mainGraphics.setFont(boldFont);
					drawShadowText(riderNames[racer],32,nameY,36,mainGraphics,65280);
					mainGraphics.setFont(boldFont);
					mainGraphics.setColor(16777215);
					mainGraphics.drawString("确认",2,127,36);
					mainGraphics.drawString("清除",126,127,40);
					drawCash();
					mainGraphics.setColor(16776960);
					mainGraphics.drawString("下注 $" + betAmount,126,bottomBarY - 2,40);
					mainGraphics.setColor(16777215);
					mainGraphics.drawString("输入赌金数目",64,bottomBarY - 2 - 13,33);
					drawTextLines(nameY + 2,true);
					break;
				}
				case 190: // about
					drawBackground(true,mainGraphics);
					mainGraphics.setFont(smallFont);
					drawTextLines(topBarHeight + 2 - scrollOffset,true);
					drawScrollArrows();
					if(Ducati.version!=null) {
						mainGraphics.setFont(boldFont);
						mainGraphics.setColor(65535);
					}
					break;
				case 200: // championship standings
					drawBackground(true,mainGraphics);
					mainGraphics.setColor(65535);
					mainGraphics.drawString("赛段 " + roundIndex,2,1,0);
					mainGraphics.setFont(smallFont);
					for(int place = 0; place < 7; place++) {
						// Rows are 20 pixels apart and scroll with scrollOffset; each face is cut
						// from images[2] by MainScreen.riderFrames, and the player's slot 0 gets
						// the pulsing border.
						int racer = standings[place];
						int rowY = topBarHeight + 2 + place*20 - scrollOffset;
						mainGraphics.setClip(22,topBarHeight,16,panelHeight);
						mainGraphics.drawImage(images[2],22 - (MainScreen.riderFrames[racer]<<4),rowY,0);
						mainGraphics.setClip(0,topBarHeight,128,panelHeight);
						if(racer==0) {
							drawPulseBorder(mainGraphics,22,rowY,16,images[2].getHeight());
						}
						rowY += 16;
						mainGraphics.setColor(16777215);
						mainGraphics.drawString(positionLabels[place],4,rowY,36);
						// The round's gain is shown only for racers who scored in it.
						if(pointsGained[racer]>0) {
							mainGraphics.drawString(MainScreen.scores[racer] + " 积分" + " (+"
									+ pointsGained[racer] + ")",42,rowY,36);
						} else {
							mainGraphics.drawString(MainScreen.scores[racer] + " 积分",42,rowY,36);
						}
					}
					scrollMenu();
					mainGraphics.setClip(0,0,128,128);
					drawScrollArrows();
					break;
				case 210: // championship over
					drawBackground(true,mainGraphics);
					mainGraphics.setFont(boldFont);
					drawShadowText("锦标赛结束",64,topBarHeight + 2,17,mainGraphics,65280);
					drawTextLines(topBarHeight + 2 + 12,true);
					break;
				case 230: // exit confirmation
					drawBackground(false,mainGraphics);
					drawTitle(mainGraphics);
					drawMenu(mainGraphics);
					drawShadowText("确认？",64,topBarHeight + 4,17,mainGraphics,16777215);
					break;
				default:
					drawBackground(false,mainGraphics);
					break;
			}
			if(screenState!=5) {
				drawTitle(mainGraphics);
				if(anyKeyWait) {
					mainGraphics.setFont(boldFont);
					drawShadowText("按任意键",64,40,17,mainGraphics,16777215);
					drawShadowText("返回。",64,54,17,mainGraphics,16777215);
				} else {
					drawMenu(mainGraphics);
				}
				if(screenState==190||screenState==30&&partCategory!=-1) {
					mainGraphics.drawString("返回",2,127,36);
				}
				// The back label goes on the right except on screens with no back key or their own
				// labels; the main menu gets one only as the options menu.
				if(screenState!=20&&(paused||screenState!=10)&&screenState!=100&&screenState!=210&&screenState!=160
						&&screenState!=200&&screenState!=190&&screenState!=230&&(screenState!=30||partCategory==-1)) {
					mainGraphics.drawString("返回",126,127,40);
				}
				// The confirm label is left out on screens that draw their own buy or confirm
				// label or take no confirm key.
				if(screenState!=160&&screenState!=140&&screenState!=110&&screenState!=190&&screenState!=150
						&&(screenState!=30||partCategory==-1)) {
					mainGraphics.drawString("确认",2,127,36);
				}
			}
		}
	}

	/**
	 * Settles a finished race: stops the tune, settles any bet, pays the place prize in a
	 * championship, records best race and lap times for the track, scores the round, saves and
	 * opens the results. In resultText '~' breaks lines and '~ ~' gives a blank line once wrapped.
	 */
	public static final void computeResult() {
		stopRaceSound();
		// raceStatus 0 is also what isBetting requires.
		MainScreen.raceStatus = 0;
		if(RaceGame.betRacer!=-1) {
			// The player wins the bet by placing ahead of slot betRacer + 1; the stake was already
			// taken, so adding twice it returns the stake and as much again. Example: a 20 bet won
			// adds 40, a net gain of 20.
			if(MainScreen.positions[0]<MainScreen.positions[RaceGame.betRacer + 1]) {
				cash += betAmount<<1;
				resultText = "你赢了这场赌赛！ 你赢得 $" + betAmount;
			} else {
				resultText = "你输了这场赌赛。 你失去 $" + betAmount;
			}
		} else {
			resultText = "";
		}
		if(!practiceMode) {
			// Prizes are 100, 50 and 20 for first to third, times difficulty + 1; e.g. second at
			// difficulty 2 pays 150.
			int multiplier = difficulty + 1;
			int prize;
			if(MainScreen.positions[0]==1) {
				prize = multiplier*100;
				resultText += "~ ~你赢了！~你的奖金 $" + prize;
			} else if(MainScreen.positions[0]==2) {
				prize = multiplier*50;
				resultText += "~ ~你得了第二名~你的奖金 $" + prize;
			} else if(MainScreen.positions[0]==3) {
				prize = multiplier*20;
				resultText += "~ ~你得了第三名~你的奖金 $" + prize;
			} else {
				prize = 0;
			}
			cash += prize;
		}
		resultText += "~ ~时间: " + MainScreen.formatTime(MainScreen.raceTime);
		// A stored 0 means no time yet, so the first race on a track always sets the record.
		if(MainScreen.raceTime<bestTimes[raceIndex]||0==bestTimes[raceIndex]) {
			bestTimes[raceIndex] = (int) MainScreen.raceTime;
			resultText += "~新纪录!~ ";
		}
		resultText += "~单圈最佳: " + MainScreen.formatTime(MainScreen.bestLap);
		if(MainScreen.bestLap<bestLaps[raceIndex]||0==bestLaps[raceIndex]) {
			bestLaps[raceIndex] = (int) MainScreen.bestLap;
			resultText += "~新纪录!";
		}
		// Championship points are added only outside practice.
		if(!practiceMode) {
			updateScores();
		}
		saveRecords();
		setState(100,0);
	}

	/**
	 * Restores the save record, or starting values of 500 cash, bike 0, stock parts, no rider, no
	 * championship and no times when it cannot be read, then rebuilds spentCash, speed, torque and
	 * weight from the owned bike, engine and parts. Loaded damage is not subtracted from speed
	 * here.
	 */
	private static final void loadRecords() {
		byte[] recordData = null;
		try {
			RecordStore rs;
			if((rs = RecordStore.openRecordStore("ducatiextreme",false)) == null) {
				RaceGame.riderIndex = -1;
				RaceGame.cash = 500;
				RaceGame.roundIndex = -1;
				RaceGame.currentBike = 0;
				for(int i = 0; i < 4; i++) {
					RaceGame.equippedParts[i] = 0;
					MainScreen.damage[i] = 0;
				}
				for(int i = 0; i < 9; i++) {
					RaceGame.bestLaps[i] = 0;
					RaceGame.bestTimes[i] = 0;
				}
			} else {
				if(rs.getNumRecords()>0) {
					recordData = rs.getRecord(1);
				}
				rs.closeRecordStore();
				if(recordData.length>1) {
					// The huge width means wrapText splits only at '~', so the fields come back in
					// saveRecords order.
					String[] recordFields = wrapText(new String(recordData),2147483646);
					cash = Integer.parseInt(recordFields[0]);
					// Flags hold proMode in bit 0, sound in bit 1, difficulty in bits 2 and 3 and
					// the rider from bit 4. Example: 58 decodes to rider 3, difficulty 2, sound on
					// and proMode off.
					int flags = Integer.parseInt(recordFields[1]);
					if((flags&1)==1) {
						proMode = true;
					} else {
						proMode = false;
					}
					if((flags&2)==2) {
						soundOn = true;
					} else {
						soundOn = false;
					}
					difficulty = (flags>>2)%4;
					riderIndex = flags>>4;
					currentBike = Integer.parseInt(recordFields[2]);
					savedBikeIndex = Integer.parseInt(recordFields[3]);
					// Then come four pairs of part and damage, nine pairs of best lap and best
					// time, seven pairs of score and opponent speed, and roundIndex last.
					int fieldIndex = 4;
					for(int i = 0; i < 4; i++) {
						equippedParts[i] = Integer.parseInt(recordFields[fieldIndex++]);
						MainScreen.damage[i] = Integer.parseInt(recordFields[fieldIndex++]);
					}
					for(int i = 0; i < 9; i++) {
						bestLaps[i] = Integer.parseInt(recordFields[fieldIndex++]);
						bestTimes[i] = Integer.parseInt(recordFields[fieldIndex++]);
					}
					for(int i = 0; i < 7; i++) {
						MainScreen.scores[i] = Integer.parseInt(recordFields[fieldIndex++]);
						MainScreen.opponentSpeeds[i] = Integer.parseInt(recordFields[fieldIndex++]);
					}
					roundIndex = Integer.parseInt(recordFields[fieldIndex]);
					// A saved 9, a finished championship, loads as none running.
					if(roundIndex>=9) {
						roundIndex = -1;
					}
					MainScreen.selectRider(riderIndex);
				}
			}
		} catch(Exception _ex) {
			riderIndex = -1;
			cash = 500;
			roundIndex = -1;
			currentBike = 0;
			for(int i = 0; i < 4; i++) {
				equippedParts[i] = 0;
				MainScreen.damage[i] = 0;
			}
			for(int i = 0; i < 9; i++) {
				bestLaps[i] = 0;
				bestTimes[i] = 0;
			}
		}
		// spentCash is bike price plus engine and part prices, speed is engine speed plus part
		// bonuses, torque adds the suspension stat and weight the exhaust stat. Example: bike 0
		// with engine 1 and tyre 1 gives speed 120 + 2 = 122 and spentCash 0 + 200 + 100 = 300.
		spentCash = bikePrices[currentBike];
		MainScreen.speed = bikeStats[currentBike][equippedParts[3]][0];
		spentCash += bikeStats[currentBike][equippedParts[3]][1];
		MainScreen.torque = bikeStats[currentBike][equippedParts[3]][2];
		MainScreen.weight = bikeStats[currentBike][equippedParts[3]][3];
		for(int i = 0; i < 3; i++) {
			MainScreen.speed += partStats[i][equippedParts[i]][1];
			spentCash += partStats[i][equippedParts[i]][0];
		}
		MainScreen.torque += partStats[1][equippedParts[1]][3];
		MainScreen.weight += partStats[2][equippedParts[2]][3];
		MainScreen.baseSpeed = MainScreen.speed;
		MainScreen.refreshBike();
	}

	/**
	 * Runs once per drawn frame, so a held key scrolls 24 pixels per frame: the keyState bit of
	 * value 4 scrolls up while above 0 and the bit of value 8 down while below menuMaxScroll, with
	 * up taking precedence.
	 */
	private static final void scrollMenu() {
		if((MainScreen.keyState&4)!=0) {
			if(scrollOffset>0) {
				scrollOffset -= 24;
			}
			return;
		}
		if((MainScreen.keyState&8)!=0&&scrollOffset<menuMaxScroll) {
			scrollOffset += 24;
		}
	}

	/**
	 * Switches screens: clears menu, title and scroll, sets menuIndex to newSelectedIndex, runs
	 * garbage collection, then builds the new screen's menu lines, title and wrapped text. While
	 * paused it builds the pause or options menu instead. Finally menuCount and the highlight are
	 * synced to whatever menu was built.
	 */
	private static final void setState(int newStateID,int newSelectedIndex) {
		RaceGame.menuLines = null;
		titleText = null;
		RaceGame.menuIndex = (short) newSelectedIndex;
		RaceGame.menuCount = 0;
		RaceGame.scrollOffset = 0;
		RaceGame.screenState = (char) newStateID;
		System.gc();
		if(RaceGame.paused) {
			if(RaceGame.screenState==20) {
				RaceGame.menuLines = new String[] { "返回比赛", "声音 关", "放弃比赛" };
				if(RaceGame.soundOn) {
					RaceGame.menuLines[1] = "声音 开";
				}
				RaceGame.layoutMenu(RaceGame.menuLines.length);
				titleText = "暂停";
			} else {
				RaceGame.menuLines = new String[] { "声音 关", "复位游戏" };
				if(RaceGame.soundOn) {
					RaceGame.menuLines[0] = "声音 开";
				}
				RaceGame.layoutMenu(RaceGame.menuLines.length);
				titleText = "选项";
			}
		} else
			switch(RaceGame.screenState) {
				case 10:
					RaceGame.menuLines = new String[] { "开始游戏", "选项", "帮助", "关于", "退出游戏" };
					titleText = "主菜单";
					RaceGame.layoutMenu(RaceGame.menuLines.length);
					break;
				case 30:
					if(RaceGame.partCategory<0) {
						// The help menu uses the helpTopics array itself.
						RaceGame.menuLines = RaceGame.helpTopics;
						RaceGame.layoutMenu(RaceGame.menuLines.length);
						titleText = "帮助";
					} else {
						RaceGame.menuLines = null;
						textLines = wrapText(helpTexts[RaceGame.partCategory],116);
					}
					break;
				case 40:
					RaceGame.menuLines = new String[] { "< 切换 >" };
					// Single-entry menus sit just above the bottom bar rather than centred.
					RaceGame.menuTop = bottomBarY - RaceGame.lineHeight;
					RaceGame.scrollY = RaceGame.menuTop<<16;
					titleText = "选择角色";
					textLines = wrapText(riderBios[RaceGame.riderIndex],116);
					break;
				case 50:
					if(RaceGame.roundIndex==-1) {
						RaceGame.menuLines = new String[] { "练习赛", "锦标赛", "商店" };
					} else {
						RaceGame.menuLines = new String[] { "练习赛", "返回锦标赛", "放弃锦标赛", "商店" };
					}
					titleText = "比赛模式";
					RaceGame.layoutMenu(RaceGame.menuLines.length);
					break;
				case 60:
					RaceGame.menuLines = new String[] { "配件", "修理", "车店" };
					RaceGame.layoutMenu(RaceGame.menuLines.length);
					titleText = "商店";
					break;
				case 80:
					RaceGame.menuLines = new String[] { "业余", "中级", "职业" };
					RaceGame.layoutMenu(RaceGame.menuLines.length);
					titleText = "选择难度";
					break;
				case 90:
					if(RaceGame.practiceMode) {
						RaceGame.menuLines = new String[] { "< 切换 >" };
						RaceGame.menuTop = bottomBarY - RaceGame.lineHeight;
						titleText = "选择赛道";
					} else {
						RaceGame.menuLines = null;
						titleText = "下一场";
					}
					break;
				case 100:
					RaceGame.menuLines = null;
					titleText = "比赛结束";
					textLines = wrapText(resultText,116);
					break;
				case 110:
					RaceGame.menuLines = new String[] { "< 切换 >" };
					// Bike and part screens place their one entry two rows up, leaving the last
					// row for cash and price.
					RaceGame.menuTop = bottomBarY - (RaceGame.lineHeight<<1);
					RaceGame.scrollY = RaceGame.menuTop<<16;
					titleText = "选择赛车";
					break;
				case 130:
					RaceGame.menuLines = upgradeNames;
					RaceGame.layoutMenu(RaceGame.menuLines.length);
					titleText = "配件";
					break;
				case 140:
					RaceGame.menuLines = new String[] { "< 切换 >" };
					RaceGame.menuTop = bottomBarY - (RaceGame.lineHeight<<1);
					RaceGame.scrollY = RaceGame.menuTop<<16;
					titleText = upgradeNames[RaceGame.partCategory];
					break;
				case 150:
					RaceGame.menuLines = null;
					titleText = "修理";
					break;
				case 160:
					RaceGame.menuLines = null;
					// Each visit shows a random taunt and clears the amount.
					textLines = wrapText(RaceGame.betTips[Math.abs(RaceGame.random.nextInt())%RaceGame.betTips.length],116);
					titleText = "下注";
					RaceGame.betAmount = 0;
					break;
				case 190:
					titleText = "关于";
					RaceGame.menuLines = null;
					textLines = wrapText("版本：1.0.0~BulidNO：1 ~语言：简体中文~详情：~www.game-studio.example~客户服务：~请发信至~support@game-studio.example~或致电~000-00000000",126);
					break;
				case 200:
					// resultPlace becomes the player's standing, and the view scrolls so that row
					// sits about two rows down, clamped to 0 and menuMaxScroll. Example: place 5
					// asks for 60, clamped to 46.
					RaceGame.rankByScore();
					RaceGame.menuLines = null;
					titleText = "锦标赛";
					// Seven 20-pixel rows plus margin make 144 pixels of content, so 144 - 98 = 46
					// can scroll.
					RaceGame.menuMaxScroll = 144 - RaceGame.panelHeight;
					RaceGame.resultPlace = 0;
					while(RaceGame.standings[RaceGame.resultPlace]!=0) {
						++RaceGame.resultPlace;
					}
					// scroll so that the player's row is visible
					RaceGame.scrollOffset = (RaceGame.resultPlace - 2)*20;
					if(RaceGame.scrollOffset<0) {
						RaceGame.scrollOffset = 0;
					} else if(RaceGame.scrollOffset>RaceGame.menuMaxScroll) {
						RaceGame.scrollOffset = RaceGame.menuMaxScroll;
					}
					break;
				case 210:
					RaceGame.menuLines = null;
					titleText = "";
					// Places below third get only a message; the top three win 400, 200 or 100
					// times difficulty + 1, e.g. 600 for second at difficulty 2.
					if(RaceGame.resultPlace>2) {
						textLines = wrapText("你获得 " + positionLabels[RaceGame.resultPlace] + " 在本次锦标赛中",116);
					} else {
						String status;
						int prize;
						if(RaceGame.resultPlace==0) {
							status = "你赢了！";
							prize = 400;
						} else if(RaceGame.resultPlace==1) {
							status = "你得了第二名";
							prize = 200;
						} else {
							status = "你得了第三名";
							prize = 100;
						}
						prize *= RaceGame.difficulty + 1;
						textLines = wrapText(status + "~你的奖金 $" + prize,116);
						cash += prize;
					}
					// The championship ends here and the prize is saved straight away.
					RaceGame.roundIndex = -1;
					MainScreen.scores[0] = -1;
					saveRecords();
					break;
				case 230:
					RaceGame.menuLines = new String[] { "是", "否" };
					layoutMenu(RaceGame.menuLines.length);
					titleText = "退出游戏";
					break;
				default:
					RaceGame.menuLines = null;
					break;
			}
		if(RaceGame.menuLines!=null) {
			// The highlight is placed directly on the chosen row, so drawMenu's easing applies
			// only to later moves.
			RaceGame.menuCount = (short) RaceGame.menuLines.length;
			RaceGame.scrollY = (RaceGame.menuTop + RaceGame.lineHeight*RaceGame.menuIndex)<<16;
		}
	}

	// splits text at '~' into lines and word-wraps each part to the given pixel width
	private static final String[] wrapText(String inputString,int wrapWidth) {
		// Measures with the current drawing font when MainScreen.gfx exists, else smallFont, so
		// widths match the font set just before the call.
		Font inputFont;
		if(MainScreen.gfx!=null) {
			inputFont = MainScreen.gfx.getFont();
		} else {
			inputFont = smallFont;
		}
		int tildeIndex;
		// Each '~' starts a new line: the text splits at the first one and both halves wrap
		// recursively, a leading '~' is dropped and a trailing one removed. Example: '~ ~A'
		// becomes ' ~A', giving the lines ' ' and 'A', a blank line then A.
		if((tildeIndex = inputString.indexOf("~",0))>=0) {
			if(tildeIndex==0) {
				return wrapText(inputString.substring(1),wrapWidth);
			}
			if(tildeIndex!=inputString.length() - 1) {
				String[] firstPart = wrapText(inputString.substring(0,tildeIndex),wrapWidth);
				String[] secondPart = wrapText(inputString.substring(tildeIndex + 1),wrapWidth);
				String[] combinedArray = new String[firstPart.length + secondPart.length];
				System.arraycopy(firstPart,0,combinedArray,0,firstPart.length);
				System.arraycopy(secondPart,0,combinedArray,firstPart.length,secondPart.length);
				return combinedArray;
			}
			inputString = inputString.substring(0,inputString.length() - 1);
		}
		// Text narrower than the width stays one line.
		if(inputFont.stringWidth(inputString)<wrapWidth) {
			return new String[] { inputString };
		}
		// The added space lets the last word end at a space like the others.
		String inputStringWithSpace = inputString + " ";
		Vector wrappedLines = new Vector();
		int spaceIndex = 0;
		int nextSpace;
		// Grows the line one space-separated word at a time; when the next word would reach the
		// width, the line so far is emitted and the rest starts over. Text with no space in reach
		// goes through the character-width branch.
		while((nextSpace = inputStringWithSpace.indexOf(" ",spaceIndex + 1))>0) {
			if(inputFont.substringWidth(inputStringWithSpace,0,nextSpace)<wrapWidth) {
				spaceIndex = nextSpace;
			} else {
				if(spaceIndex==0) {
					// no space fits: break the word by character width
					int charsProcessed = 0;
					// Takes characters until their summed width reaches wrapWidth, so the piece
					// ends at or just past it; spaceIndex then steps back one so the next line
					// starts right after the piece.
					while(charsProcessed<wrapWidth) {
						charsProcessed += inputFont.charWidth(inputStringWithSpace.charAt(spaceIndex));
						spaceIndex++;
					}
					wrappedLines.addElement(inputStringWithSpace.substring(0,spaceIndex));
					--spaceIndex;
				} else {
					wrappedLines.addElement(inputStringWithSpace.substring(0,spaceIndex));
				}
				inputStringWithSpace = inputStringWithSpace.substring(spaceIndex + 1);
				spaceIndex = 0;
			}
		}
		// The remaining words form the last line unless only the added space is left.
		if(inputStringWithSpace.length()>0&&!inputStringWithSpace.equals(" ")) {
			wrappedLines.addElement(inputStringWithSpace);
		}
		String[] resultArray = new String[wrappedLines.size()];
		int lineIndex = resultArray.length - 1;
		while(lineIndex>=0) {
			resultArray[lineIndex] = (String) wrappedLines.elementAt(lineIndex);
			--lineIndex;
		}
		return resultArray;
	}

	// orders racers by championship score, highest first
	private static final void rankByScore() {
		// Fills standings from the back with racers in rising score, so standings[0] leads. On a
		// tie the lower racer index ranks higher, the player (0) included. The loop ends only
		// after all seven are placed, so every score has to be zero or more.
		int rankIndex = 6;
		int score = 0;
		do {
			for(int i = 6; i>=0; --i) {
				// Example: scores {4, 0, 10, 4, 0, 0, 0} give standings {2, 0, 3, 1, 4, 5, 6}.
				if(MainScreen.scores[i]==score) {
					standings[rankIndex] = i;
					--rankIndex;
				}
			}
			++score;
		} while(rankIndex>=0);
	}

	/**
	 * Sleeps one second, then plays the race tune only with sound on and the tones built.
	 */
	public static final void playRaceSound() {
		try {
			Thread.sleep(1000L);
		} catch(Exception _ex) {}
		if(soundOn&&soundReady&&RaceGame.raceSound!=null) {
			raceSound.play(0);
		}
	}

	/**
	 * Stops the tune whatever soundOn says, then sleeps one second.
	 */
	public static final void stopRaceSound() {
		if(soundReady&&RaceGame.raceSound!=null) {
			raceSound.stop();
		}
		try {
			Thread.sleep(1000L);
		} catch(Exception _ex) {}
	}

	/**
	 * Writes the whole game state as one '~'-separated text record of 45 fields, in the order
	 * loadRecords reads them, into record 1 of the store, creating both when absent. Any exception
	 * is swallowed.
	 */
	public static final void saveRecords() {
		MainScreen.flushInput(0);
		try {
			// Example: rider 3, difficulty 2, sound on and proMode off give 48 + 8 + 2 + 0 = 58.
			int flags = (RaceGame.riderIndex<<4) + (RaceGame.difficulty<<2) + (RaceGame.soundOn?2:0)
					+ (RaceGame.proMode?1:0);
			String recordStringData = "" + cash + "~" + flags + "~" + currentBike + "~" + savedBikeIndex;
			for(int i = 0; i < 4; i++) {
				recordStringData = recordStringData + "~" + equippedParts[i] + "~" + MainScreen.damage[i];
			}
			for(int i = 0; i < 9; i++) {
				recordStringData = recordStringData + "~" + bestLaps[i] + "~" + bestTimes[i];
			}
			for(int i = 0; i < 7; i++) {
				recordStringData = recordStringData + "~" + MainScreen.scores[i]
						+ "~" + MainScreen.opponentSpeeds[i];
			}
			recordStringData += "~" + roundIndex;
			byte[] saveData = recordStringData.getBytes();
			RecordStore recordStore;
			// save to the game data store
			if((recordStore = RecordStore.openRecordStore("ducatiextreme",true)).getNumRecords()==0) {
				// The first save adds record 1; later saves overwrite it.
				recordStore.addRecord(saveData,0,saveData.length);
			} else {
				recordStore.setRecord(1,saveData,0,saveData.length);
			}
			recordStore.closeRecordStore();
		} catch(Exception _ex) {}
	}
}
