/*
 * Runs a turn-based battle on a grid of 20-pixel cells: the constructor loads the sprite sheets,
 * picks one of four layouts at random, scatters targets, lines up both armies and records every
 * target in attackTargets. Each frame, render() draws the map and then acts on the static
 * gameState, while onKey routes keys by gameState and, in state 1, by activeUnit.actionState. A
 * move takes two passes over the board's cell bitfields: startMove floods the reachable area and
 * marks it with team bit 1, then buildPath finds a route through the marked cells into pathCells,
 * which advanceUnit walks. Every timed step, from turn banners to fight results and dialogue,
 * hangs on lastActionTime and advanceTimer, which also applies the outcome once its delay has
 * passed. The enemy turn runs in gameState 10 through tickPhase, which starts each enemy in turn
 * with selectUnit and either attacks a neighbour or moves toward the nearest player unit or the
 * best-ranked cell.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
	/**
	 * Milliseconds a fallen unit's dialogue stays up; drawDialogue passes it to advanceTimer,
	 * which then moves the unit on to actionState 9 or 5.
	 */
	private final int dialogueDelay = 1500;
	/**
	 * Milliseconds between path steps in advanceUnit. advanceTimer needs the delay to be strictly
	 * exceeded, so each step waits a little over 150 ms.
	 */
	private final int actionDelay = 150;
	private Image cursorImage;
	private Image soldierImage;
	private Image tileImage;
	private Image bombImage;

	private final int panelWidth = 80;

	public final byte spriteKindA = 2;
	public final byte spriteKindB = 1;
	public final byte spriteKindC = 4;
	public final byte spriteKindD = 3;
	/**
	 * Tile sheet frames, indexed directly by a cell's type bits in drawMap and drawTileInfo, and
	 * by subtype minus 7 for overlays. Example: subtype 16 uses index 9, a 20×40 frame at (60,
	 * 40); subtype 22 uses index 15, the only 40×40 frame, at (80, 40).
	 */
	public byte[] frameX = { 0, 20, 80, 100, 0, 20, 40, 60, 80, 60, 100, 0, 20,
			40, 0, 80, 20, 40, 40, 60 };
	public byte[] frameY = { 0, 0, 0, 0, 20, 20, 20, 20, 20, 40, 20, 40, 40,
			40, 60, 40, 60, 60, 0, 0 };
	public byte[] frameWidth = { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
			20, 20, 20, 20, 40, 20, 20, 20, 20 };
	public byte[] frameHeight = { 20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 20,
			20, 20, 20, 20, 40, 20, 20, 20, 20 };
	/**
	 * Frames on the bomb sheet: index 0 is the target hit effect in drawStepMarker, and 1 to 4 are
	 * picked by unit group in drawActorMarker. frameOffset supplies the source y for all of them.
	 */
	private byte[] sideFrameX = { 0, 20, 40, 60, 76 };
	private byte frameOffset = 0;
	private byte[] sideFrameWidth = { 20, 20, 20, 16, 15 };
	private byte[] sideFrameHeight = { 20, 20, 20, 15, 15 };

	/**
	 * The seven subtypes a scattered target can get; the constructor indexes this table with
	 * randomInt(7, true), and checkAttackTarget and the constructor's scan list the same values.
	 */
	private byte[] targetSubtypes = { 14, 15, 17, 18, 19, 20, 21 };
	/**
	 * Row and column tables for the random placements, one pair per layout.
	 */
	private byte[] layout0Cols = { 12, 8, 12, 7, 10, 4, 10, 7, 3, 7 };
	private byte[] layout0Rows = { 1, 2, 4, 6, 6, 7, 9, 9, 10, 12 };

	private byte[] layout1Cols = { 4, 1, 4, 1, 7, 11, 5, 2, 9, 7 };

	private byte[] layout1Rows = { 2, 3, 6, 7, 7, 7, 8, 9, 10, 12 };
	private byte[] layout2Cols = { 5, 8, 2, 12, 6, 10, 12, 10, 4, 8 };

	private byte[] layout2Rows = { 3, 3, 4, 4, 5, 5, 7, 10, 12, 12 };
	private byte[] layout3Cols = { 3, 8, 12, 5, 9, 2, 5, 2, 2, 8 };
	private byte[] layout3Rows = { 1, 1, 2, 4, 4, 5, 7, 8, 11, 12 };

	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	private static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;

	public static final byte KIND_6 = 6;

	public static final byte KIND_8 = 8;
	public static final byte KIND_9 = 9;
	public static final byte KIND_10 = 10;

	public static final byte KIND_12 = 12;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_15 = 15;
	public static final byte KIND_16 = 16;
	public static final byte KIND_17 = 17;
	public static final byte KIND_11 = 11;

	private boolean paused = false;
	private Graphics graphics;

	/**
	 * Banner texts for turn changes: render state 15 shows playerTurnText when nextState is 13 and
	 * enemyTurnText otherwise, and state 0 shows playerTurnText at battle start.
	 */
	private String enemyTurnText = "\u654c\u65b9\u56de\u5408";
	private String playerTurnText = "\u6211\u65b9\u56de\u5408";

	/**
	 * Picks the group of dialogueLines for the next dialogue; advanceTimer sets it with
	 * randomInt(5, true) when a unit falls.
	 */
	private byte randomIndex = 0;
	private String[] introLines = { "\u4e00\u9f13\u4f5c\u6c14\uff0c", "\u8fde\u4e0a\u5e1d\u90fd\u7ad9\u5728",
			"\u6240\u8c13\u77e5\u5df1\u77e5\u5f7c\uff0c" };
	private String[] battleLines = { "\u62ff\u4e0b\u5bf9\u65b9\uff01", "\u6211\u4eec\u8fd9\u8fb9\uff0c\u8fd8\u6709",
			"\u5927\u6982\u5c31\u662f\u8fd9\u6837\u4e86\u3002" };
	private String[] pauseLines = { "", "\u4ec0\u4e48\u53ef\u72b9\u8c6b\u7684\u3002", "" };
	/**
	 * Five groups of one to three lines each; drawDialogue draws one group at a time.
	 */
	private String[][] dialogueLines = {
			{ "\u4e3a\u4ec0\u4e48\u8981\u6709\u6218", "\u4e89\uff1f\u6211\u8ba8\u538c\u5b83" },
			{ "\u542c\u4ece\u5c06\u519b\u7684\u547d", "\u4ee4\u662f\u4e0d\u662f\u4e2a\u9519", "\u8bef\uff1f" },
			{ "\u5144\u5f1f\u4eec\uff0c\u633a\u4f4f\uff01", "\uff01" },
			{ "\u771f\u60f3\u5ff5\u5988\u5988\u70e4", "\u7684\u9762\u5305" },
			{ "\u5144\u5f1f\u4eec\u62fc\u4e86\uff01" } };
	private String[] victoryLines = { "\u539f\u6765\u6211\u4e5f\u662f\u6218", "\u5144\u5f1f\u4eec\u8fd9\u91cc\u76ca",
			"\u771f\u60f3\u5ff5\u5988\u5988\u70e4" };
	private String[] defeatLines = { "\u4e89\u5929\u624d.", "\u5b88\u76ca\u653b\uff0c\u62fc\u4e86.",
			"\u7684\u9762\u5305" };
	/**
	 * Four labels for the result screen (state 11), paired in order with enemyScore, playerScore
	 * and the sizes of MainCanvas.deadUnits and MainCanvas.deadEnemyUnits.
	 */
	private String[] statLabels = { "\u635f\u5931\u5175:", "\u6740\u654c\u6570:",
			"\u5c06\u9886\u635f\u5931:", "\u51fb\u8d25\u5c06\u9886:" };

	private String pendingText = null;
	private String hintText = null;
	private String messageText = null;

	/**
	 * Running totals of hit points lost: resolveCombat adds every loss of a team-2 unit to
	 * playerScore and every other loss to enemyScore. placeUnits gives the player's units team 1
	 * and the enemy's team 2.
	 */
	private int playerScore = 0;
	private int enemyScore = 0;

	/**
	 * Screen size in pixels, used to clamp scrolling and to work out which cells are visible.
	 */
	private int viewWidth;
	private int viewHeight;
	private boolean blinkOn = false;

	/**
	 * The armies as handed to the constructor, which stores the references rather than copying
	 * them. Units are removed as they die, and drawPhase or advanceTimer sets a list to null when
	 * its last unit falls; drawWorld and onKey test for that null.
	 */
	private Vector playerUnits = new Vector(5);
	private Vector enemyUnits = new Vector(5);
	/**
	 * Every destructible target on the map, built by the constructor; advanceTimer removes an
	 * entry once its target is destroyed. Later code reads a target's column as param2 and its row
	 * as param3.
	 */
	private Vector attackTargets = new Vector();
	/**
	 * Targets next to activeUnit, rebuilt by findAttackTargets; handleWaypointKey steps stepTarget
	 * through this list with menuIndex.
	 */
	private Vector pathTargets = new Vector();
	/**
	 * Enemy units within striking distance of activeUnit, rebuilt by hasAdjacentEnemy or
	 * selectAttackTarget. Render state 3 takes the first one as targetUnit, and handleUnitKey
	 * cycles through the rest.
	 */
	private Vector adjacentUnits = new Vector();
	/**
	 * The unit on the receiving end of an attack. findNeighborEnemy sets it during the enemy turn,
	 * and render state 3 and handleUnitKey set it during the player's. advanceTimer sets it to
	 * null when it dies.
	 */
	private Unit targetUnit;
	/**
	 * The unit whose card drawDialogue shows; advanceTimer sets it when either side of a fight
	 * drops to 0 and clears it once the dialogue delay has passed.
	 */
	private Unit fallenUnit = null;
	private DigitSplitter selectedWaypoint;
	/**
	 * The target being struck in actionStates 4 and 7; findAttackTargets starts it at the first
	 * entry of pathTargets.
	 */
	private DigitSplitter stepTarget;

	/**
	 * The path's end cell, where drawPath puts its marker; it must be set whenever pathCells holds
	 * two or more entries while choosingMove is on.
	 */
	private BytePoint lastPathCell;
	/**
	 * Set by updatePath when the cursor leaves the reachable area. The next buildPath call clears
	 * it and rebuilds the whole route instead of extending it.
	 */
	private boolean pathBlocked = false;

	/**
	 * Static. While it is true, drawPhase draws the reach border and the path under the units.
	 */
	public static boolean choosingMove = false;
	/**
	 * Index in playerUnits of the unit picked on the map; handleCursorKey uses it to fetch that
	 * unit again when a destination is confirmed.
	 */
	private byte selectedUnitIndex = 0;
	/**
	 * Number of units that have finished this turn; allUnitsMoved compares it with the size of the
	 * moving side and resets it to 0 when the turn ends.
	 */
	private int movedCount = 0;
	public static Unit activeUnit;
	private Unit inspectedUnit;
	public static MenuController subDialog = null;
	/**
	 * Counted down once per flood step by spreadReach, then restored to 1000 by startMove when the
	 * flood is done.
	 */
	private int reachLimit = 1000;
	/**
	 * Index in enemyUnits of the enemy unit tickPhase is running; allUnitsMoved resets it to 0 at
	 * the end of the enemy turn.
	 */
	private int currentUnitIndex = 0;
	/**
	 * Set by allUnitsMoved at each turn change and cleared by centerOnCell once the cursor reaches
	 * its goal.
	 */
	private boolean refreshFlag = false;
	/**
	 * Makes collectUnitsAround scan playerUnits instead of enemyUnits. In allUnitsMoved's state-9
	 * branch it picks state 13 rather than 10 after the banner.
	 */
	public boolean playerAttacking = false;
	/**
	 * Set when an attack is lined up; tickPhase draws a frame around targetUnit while it is true.
	 */
	private boolean combatPending = false;
	/**
	 * Position along pathCells in advanceUnit. Index 0 is the start cell, so the first step goes
	 * to index 1; the counter is reset to 0 on arrival.
	 */
	private static int stepIndex = 0;
	/**
	 * Passed to subDialog.drawMenu on each frame of state 2; the key handlers set it together with
	 * the menu index.
	 */
	private byte dialogueMode = 1;
	/**
	 * Timestamp that advanceTimer measures delays from; while it is 0, no timer fires. Each phase
	 * that waits sets it when the wait begins.
	 */
	private long lastActionTime;
	private MapLoader board;
	/**
	 * Static phase of the battle that render and onKey dispatch on: 0 picks a unit on the map, 1
	 * runs the player's unit, 2 shows subDialog, 10 runs the enemy turn, 11 shows the results, 13
	 * pans to the player's first unit, 15 shows a turn banner and 17 shows a unit card. States 3,
	 * 4, 6, 8, 14 and 16 each do one frame of bookkeeping and move on.
	 */
	public static byte gameState;
	/**
	 * The state to go back to after a menu or unit card; the transition states in render reset it
	 * to 0.
	 */
	public static byte savedState = 0;
	/**
	 * Set by allUnitsMoved and by tickPhase between enemy units, and cleared by centerOnCell when
	 * the cursor reaches the next unit. While it is set, tickPhase pans instead of starting that
	 * unit, and state 13 waits.
	 */
	private boolean turnFinished = false;
	/**
	 * True from the frame resolveCombat computes a fight until advanceTimer fires. The result is
	 * therefore computed once and only shown on later frames.
	 */
	private boolean animating = false;
	/**
	 * True while a fight's numbers are on screen. advanceTimer settles a fight in actionState 2
	 * only while this is set, then clears it.
	 */
	private boolean attackPhase = false;
	/**
	 * Gates the battle-start banner in state 0, and onKey ignores keys while it is true.
	 * advanceTimer clears it once the banner's 1500 ms have passed, and nothing in this class sets
	 * it again.
	 */
	private boolean cursorVisible = true;
	/**
	 * Viewport offset in map pixels. A cell's screen x is its column × 20 − scrollX, and the cell
	 * under the cursor is (cursorX + scrollX) / 20.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Cursor position in screen pixels. moveCursor keeps it to the stops 0, 20, 40, 60, 78, 96,
	 * 116, 136, 156 across and 0, 20, 40, 60, 80, 94, 108, 128, 148, 168, 188 down.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	private int blinkCounter = 5;
	/**
	 * Source x of digit 0 on the cursor sheet; digit d starts at iconOffset + d × 5. digitSheetX
	 * has the same value and serves drawTileInfo.
	 */
	private int iconOffset = 20;
	private static int digitSheetX = 20;
	/**
	 * Current index into adjacentUnits for handleUnitKey or into pathTargets for
	 * handleWaypointKey; both handlers reset it to 0 on confirm.
	 */
	private int menuIndex = 0;
	/**
	 * The state render switches to when the state-15 banner times out: 10 starts the enemy turn
	 * and 13 the player's.
	 */
	private byte nextState;

	/**
	 * pathCells first serves as the flood queue of spreadReach and then as the route a unit walks.
	 * reachCells collects the flooded cells. pathCosts holds the remaining move budget for each
	 * queued cell, in the same order as the queue.
	 */
	Vector pathCells = new Vector();
	Vector reachCells = new Vector();
	Vector pathCosts = new Vector();

	/**
	 * Builds a fresh battle. The unit lists are used as given and get their positions written
	 * here. targetCount is read against tables of 10 entries, so it must lie between 0 and 10.
	 */
	public BattleScreen(Graphics graphics, int width, int height,
			Vector playerUnits, Vector enemyUnits, byte targetCount) {
		try {
			cursorImage = Image.createImage("/res/cursor.png");
			soldierImage = Image.createImage("/res/soilder.png");
			tileImage = Image.createImage("/res/mapTiles.png");
			bombImage = Image.createImage("/res/bomb.png");
		} catch (IOException e) {
		}
		viewWidth = width;
		viewHeight = height;
		this.graphics = graphics;
		gameState = 0;
		this.playerUnits = playerUnits;
		this.enemyUnits = enemyUnits;
		// drawInfoBar reads valueOnes to valueThousands rather than value; resolveCombat calls
		// splitValueDigits again each time a value changes.
		for (byte i = 0; i < playerUnits.size(); i++) {
			((Unit) playerUnits.elementAt(i)).splitValueDigits();
		}
		for (byte i = 0; i < enemyUnits.size(); i++) {
			((Unit) enemyUnits.elementAt(i)).splitValueDigits();
		}
		// The first player unit becomes activeUnit, so the per-frame code has a unit to read
		// before any is picked.
		activeUnit = (Unit) playerUnits.firstElement();
		board = new MapLoader();
		// One random layout chooses the map and the target table. Together with
		// MainCanvas.isAttacking, it also sets the corner each side starts in.
		byte layout = (byte) MainCanvas.randomInt(4, true);
		board.loadMap(layout);
		switch (layout) {
		case 0:
			// Places targetCount random kind-0 targets, using one row table and one column table per
			// layout; here they are layout0Rows and layout0Cols. Every table has 10 entries, so
			// targetCount can be at most 10. Example: i = 0 puts one at row 1, column 12.
			for (byte i = 0; i < targetCount; i++) {
				board.cells[MapLoader.mapWidth * layout0Rows[i] + layout0Cols[i]] = board
						.setSubtype(
								board.cells[MapLoader.mapWidth * layout0Rows[i]
										+ layout0Cols[i]], targetSubtypes[MainCanvas.randomInt(7, true)]);
			}
			// When attacking, the player starts at the far corner. The view scrolls to that
			// corner, and the cursor goes to 156, 188, which are the right and bottom stops of
			// moveCursor.
			if (MainCanvas.isAttacking) {
				// placeUnits lays the player's units along row 12 from column 12 leftwards (dx
				// −1), so three units take columns 12, 11 and 10. The enemy's units go along row 0
				// from column 0 rightwards.
				placeUnits(playerUnits, (byte) 12, (byte) 12, (byte) -1,
						(byte) 1, enemyUnits, (byte) 0,
						(byte) 0, (byte) 2);
				scrollX = MapLoader.mapWidth * 20 - width;
				scrollY = MapLoader.mapHeight * 20 - height;
				cursorX = 156;
				cursorY = 188;
				break;
			}
			// Defending in layout 0 puts the player at the top left, which the zero scroll and
			// cursor already show.
			placeUnits(playerUnits, (byte) 0, (byte) 0, (byte) 1,
					(byte) 1, enemyUnits, (byte) 8,
					(byte) 12, (byte) 2);
			break;
		case 1:
			for (byte i = 0; i < targetCount; i++) {
				board.cells[MapLoader.mapWidth * layout1Rows[i] + layout1Cols[i]] = board
						.setSubtype(
								board.cells[MapLoader.mapWidth * layout1Rows[i]
										+ layout1Cols[i]], targetSubtypes[MainCanvas.randomInt(7, true)]);
			}
			if (MainCanvas.isAttacking) {
				placeUnits(playerUnits, (byte) 0, (byte) 12, (byte) 1,
						(byte) 1, enemyUnits, (byte) 8,
						(byte) 0, (byte) 2);
				scrollY = MapLoader.mapHeight * 20 - height;
				cursorX = 0;
				cursorY = 188;
				break;
			}
			placeUnits(playerUnits, (byte) 12, (byte) 0, (byte) -1,
					(byte) 1, enemyUnits, (byte) 0,
					(byte) 12, (byte) 2);
			scrollX = MapLoader.mapWidth * 20 - width;
			cursorX = 156;
			cursorY = 0;
			break;
		case 2:
			for (byte i = 0; i < targetCount; i++) {
				board.cells[MapLoader.mapWidth * layout2Rows[i] + layout2Cols[i]] = board
						.setSubtype(
								board.cells[MapLoader.mapWidth * layout2Rows[i]
										+ layout2Cols[i]], targetSubtypes[MainCanvas.randomInt(7, true)]);
			}
			if (MainCanvas.isAttacking) {
				placeUnits(playerUnits, (byte) 12, (byte) 0, (byte) -1,
						(byte) 1, enemyUnits, (byte) 0,
						(byte) 12, (byte) 2);
				scrollX = MapLoader.mapWidth * 20 - width;
				cursorX = 156;
				cursorY = 0;
				break;
			}
			placeUnits(playerUnits, (byte) 0, (byte) 12, (byte) 1,
					(byte) 1, enemyUnits, (byte) 8,
					(byte) 0, (byte) 2);
			scrollY = MapLoader.mapHeight * 20 - height;
			cursorX = 0;
			cursorY = 188;
			break;
		case 3:
			for (byte i = 0; i < targetCount; i++) {
				board.cells[MapLoader.mapWidth * layout3Rows[i] + layout3Cols[i]] = board
						.setSubtype(
								board.cells[MapLoader.mapWidth * layout3Rows[i]
										+ layout3Cols[i]], targetSubtypes[MainCanvas.randomInt(7, true)]);
			}
			// Attacking in layout 3 starts the player at the top left, so scroll and cursor keep
			// their zero start.
			if (MainCanvas.isAttacking) {
				placeUnits(playerUnits, (byte) 0, (byte) 0, (byte) 1, (byte) 1,
						enemyUnits, (byte) 8, (byte) 12,
						(byte) 2);
				break;
			}
			placeUnits(playerUnits, (byte) 12, (byte) 12, (byte) -1,
					(byte) 1, enemyUnits, (byte) 0,
					(byte) 0, (byte) 2);
			scrollX = MapLoader.mapWidth * 20 - width;
			scrollY = MapLoader.mapHeight * 20 - height;
			cursorX = 156;
			cursorY = 188;
			break;
		default:
			break;
		}
		// Every placed subtype becomes an attack target: the seven in targetSubtypes as kind 0, 16 as
		// kind 1 and 22 as kind 2.
		for (int row = 0; row < MapLoader.mapHeight; row++) {
			for (int col = 0; col < MapLoader.mapWidth; col++) {
				switch (board.getSubtype(
						board.cells[row * MapLoader.mapWidth + col])) {
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
					attackTargets.addElement(new DigitSplitter(0, 10, col, row));
					break;
				// A subtype-16 cell becomes a kind-1 target. drawMap draws its frame one row up
				// and 40 px tall, so it covers this cell and the one above.
				case 16:
					attackTargets.addElement(new DigitSplitter(1, 20, col, row));
					break;
				// Kind 2 covers a 3×2 block, and the loop below needs a row above the target cell
				// and a column on each side of it.
				case 22:
					attackTargets.addElement(new DigitSplitter(2, 30, col, row));
					// marks the 3x2 block around the target; this also moves the scan position
					col--;
					row--;
					// Traced for a target at column 5, row 4: the loop marks columns 4 to 6 of
					// rows 3 and 4 and ends with row 4 and col 7, so the scan carries on from
					// column 8.
					for (int k = 1; k < 7; k++) {
						board.cells[row * MapLoader.mapWidth + col] = board
								.setAction(
										board.cells[row * MapLoader.mapWidth + col],
										1);
						if (k == 3) {
							row++;
							col -= 3;
						}
						col++;
					}
					break;
				default:
					break;
				}
			}
		}
		// Starts the clock for the opening banner that render shows in state 0.
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Places each side in a straight row. setFactors writes the grid cell; throughout this class a
	 * Unit's attackFactor and defenseFactor serve as its column and row, and attackPower and
	 * defensePower as its pixel position. setHealth stores the team in the cell, and later code
	 * reads it as the occupant: 0 empty, 1 player, 2 enemy. Enemies always run rightwards from
	 * ex0, while the player's units step by dx. No bounds check is made, so a side must fit in its
	 * row.
	 */
	private void placeUnits(Vector playerUnits, byte px0, byte py0, byte dx,
			byte playerTeam, Vector enemyUnits, byte ex0, byte ey0, byte enemyTeam) {
		for (byte i = 0; i < playerUnits.size(); i++) {
			((Unit) playerUnits.elementAt(i)).setFactors((byte) (px0 + dx * i), py0);
			board.cells[py0 * MapLoader.mapWidth + px0
					+ dx * i] = board
					.setHealth(
							board.cells[py0 * MapLoader.mapWidth + px0
									+ dx * i],
							playerTeam);
		}
		for (byte i = 0; i < enemyUnits.size(); i++) {
			((Unit) enemyUnits.elementAt(i)).setFactors((byte) (ex0 + i), ey0);
			board.cells[ey0 * MapLoader.mapWidth + ex0
					+ i] = board
					.setHealth(
							board.cells[ey0 * MapLoader.mapWidth + ex0
									+ i],
							enemyTeam);
		}
	}

	/**
	 * Drops the four sprite sheets when onKey leaves for the result screen; nothing may be drawn
	 * from this screen after that.
	 */
	private void releaseImages() {
		bombImage = null;
		cursorImage = null;
		soldierImage = null;
		tileImage = null;
	}

	/**
	 * Shows lines[randomIndex] beside fallenUnit's card, 19 px apart, and the 1500 ms timer ends
	 * it. randomIndex must stay below the number of groups, which is five for dialogueLines.
	 */
	private void drawDialogue(String[][] lines) {
		MainCanvas.drawUnitCard(16, 72, fallenUnit);
		for (byte i = 0; i < lines[randomIndex].length; i++) {
			graphics.drawString(lines[randomIndex][i], 60,
					79 + i * 19, 20);
		}
		advanceTimer(dialogueDelay);
	}

	/**
	 * Runs every frame of the player's turn (gameState 1) and advances activeUnit by actionState: 1 walks
	 * the path, 2 fights targetUnit, 4 picks an attack target, 5 is done, 6 picks an adjacent
	 * enemy, 7 hits stepTarget, 9 is dead, and 10 shows fallenUnit's dialogue.
	 */
	private void drawPhase() {
		// Drawn before drawWorld so the units and cursor sit on top of the reach border and path.
		if (choosingMove) {
			drawPathBorders();
			drawPath();
		}
		drawWorld();
		switch (activeUnit.actionState) {
		case 1:
			advanceUnit(activeUnit);
			break;
		case 2:
			resolveCombat();
			// Units with nameIndex 9 to 11, on either side, take no return hit in resolveCombat,
			// so the attacker has no number to show.
			if (activeUnit.actionState != 9
					&& targetUnit.nameIndex != 9
					&& targetUnit.nameIndex != 10
					&& targetUnit.nameIndex != 11
					&& activeUnit.nameIndex != 9
					&& activeUnit.nameIndex != 10
					&& activeUnit.nameIndex != 11) {
				// damageY grows each frame, so the number drifts down the screen.
				drawValueDigits(
						activeUnit.onesDigit,
						activeUnit.tensDigit,
						activeUnit.hundredsDigit,
						-1, activeUnit.damageX,
						activeUnit.damageY++, true);
			}
			// advanceTimer sets targetUnit to null when it dies, so later frames of this state
			// skip its marker.
			if (targetUnit != null) {
				drawActorMarker(
						targetUnit.attackPower
								- scrollX,
						targetUnit.defensePower
								- scrollY);
				drawValueDigits(
						targetUnit.onesDigit,
						targetUnit.tensDigit,
						targetUnit.hundredsDigit,
						-1, targetUnit.damageX,
						targetUnit.damageY++, true);
			}
			// Once 1500 ms have passed, advanceTimer settles the fight. A dead target is removed
			// and its dialogue starts (actionState 10); otherwise the attacker moves to 10 or 5.
			if (animating) {
				advanceTimer(1500);
			}
			break;
		// Frames each candidate target to match how drawMap draws it: kind 1 starts a row higher
		// and is 40 px tall, and kind 2 is 40×40 and 10 px to the left. A kind 2 at column 5, row
		// 4 is framed at map pixel 90, 60.
		case 4:
			for (int i = 0; i < pathTargets.size(); i++) {
				switch (((DigitSplitter) pathTargets.elementAt(i)).kind) {
				case 0:
					drawSelectionFrame(
							((DigitSplitter) pathTargets
									.elementAt(i)).param2 * 20,
							((DigitSplitter) pathTargets
									.elementAt(i)).param3 * 20, 20, 20,
							2, 2);
					break;
				case 1:
					drawSelectionFrame(
							((DigitSplitter) pathTargets
									.elementAt(i)).param2 * 20,
							(((DigitSplitter) pathTargets
									.elementAt(i)).param3 - 1) * 20, 20, 40,
							2, 2);
					break;
				case 2:
					drawSelectionFrame(
							((DigitSplitter) pathTargets
									.elementAt(i)).param2 * 20 - 10,
							(((DigitSplitter) pathTargets
									.elementAt(i)).param3 - 1) * 20, 40, 40,
							2, 2);
					break;
				default:
					break;
				}
			}
			// Marks the currently selected target with a small sprite that jitters vertically each
			// frame.
			MainCanvas.drawSprite(
					graphics,
					soldierImage,
					stepTarget.param2 * 20 - scrollX + 8,
					stepTarget.param3 * 20 - scrollY
							+ MainCanvas.randomInt(2, false),
					42, 0, 7, 17, 20, false, true, false, 0);
			break;
		// This case runs for only one frame. The unit is counted, then the state goes to 0 for the
		// next pick, or allUnitsMoved moves on to the banner in state 15.
		case 5:
			movedCount++;
			if (!allUnitsMoved(playerUnits)) {
				gameState = 0;
			}
			break;
		case 6:
			for (int i = 0; i < adjacentUnits.size(); i++) {
				drawSelectionFrame(
						((Unit) adjacentUnits
								.elementAt(i)).attackPower,
						((Unit) adjacentUnits
								.elementAt(i)).defensePower, 20, 20,
						2, 2);
			}
			MainCanvas.drawSprite(
					graphics,
					soldierImage,
					targetUnit.attackFactor * 20 - scrollX + 8,
					targetUnit.defenseFactor * 20 - scrollY
							+ MainCanvas.randomInt(2, false),
					42, 0, 7, 17, 20, false, true, false, 0);
			break;
		case 7:
			drawActorMarker(
					stepTarget.param2 * 20 - scrollX,
					stepTarget.param3 * 20 - scrollY);
			drawStepMarker();
			resolveCombat();
			drawValueDigits(
					stepTarget.onesDigit,
					stepTarget.tensDigit,
					stepTarget.hundredsDigit, -1,
					stepTarget.damageX, stepTarget.damageY++,
					true);
			if (animating) {
				advanceTimer(1500);
			}
			break;
		// The player's active unit died attacking. Its army index is recorded in descending order,
		// its cell is cleared and it leaves the list; losing the last unit ends the battle in
		// state 11.
		case 9:
			insertSorted(MainCanvas.deadUnits, activeUnit.armyIndex);
			board.cells[activeUnit.defenseFactor
					* MapLoader.mapWidth + activeUnit.attackFactor] = board
					.setHealth(
							board.cells[activeUnit.defenseFactor
									* MapLoader.mapWidth + activeUnit.attackFactor],
							0);
			playerUnits.removeElement(activeUnit);
			if (playerUnits.size() == 0) {
				playerUnits = null;
				gameState = 11;
				break;
			}
			// The dead unit is let go first, so a turn ended here starts with the first enemy.
			activeUnit = null;
			if (!allUnitsMoved(playerUnits)) {
				gameState = 0;
			}
			break;
		case 10:
			drawDialogue(dialogueLines);
			break;
		default:
			break;
		}
	}

	/**
	 * Settles one attack by activeUnit. actionState 2 trades hits with targetUnit. Any other state shows a
	 * hit of 5 on stepTarget, which advanceTimer then subtracts. Both paths also store where the
	 * floating numbers start.
	 */
	private void resolveCombat() {
		// Clearing combatPending here removes the frame tickPhase draws around targetUnit once the
		// fight starts.
		if (!animating) {
			combatPending = false;
			attackPhase = true;
			int damage = 0;
			if (activeUnit.actionState == 2) {
				// levelDiff is at least 1. bonus starts at 10 for pairs the switch below does not
				// list, such as two units of the same group.
				int levelDiff = activeUnit.attackLevel - targetUnit.defenseLevel;
				int bonus = 10;
				if (levelDiff < 1) {
					levelDiff = 1;
				}
				// type triangle: 0-2 beat 6-8, 3-5 beat 0-2, 6-8 beat 3-5
				switch (activeUnit.nameIndex) {
				case 0:
				case 1:
				case 2:
					switch (targetUnit.nameIndex) {
					case 3:
					case 4:
					case 5:
						bonus = 5;
						break;
					case 6:
					case 7:
					case 8:
						bonus = 15;
						break;
					default:
						break;
					}
					break;
				case 3:
				case 4:
				case 5:
					switch (targetUnit.nameIndex) {
					case 0:
					case 1:
					case 2:
						bonus = 15;
						break;
					case 6:
					case 7:
					case 8:
						bonus = 5;
						break;
					default:
						break;
					}
					break;
				case 6:
				case 7:
				case 8:
					switch (targetUnit.nameIndex) {
					case 0:
					case 1:
					case 2:
						bonus = 5;
						break;
					case 3:
					case 4:
					case 5:
						bonus = 15;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				int randomFactor = 9 + MainCanvas
						.randomInt(3, true);
				// Without a return hit the attacker keeps the digits 0, −1, −1, which
				// drawValueDigits shows as a sign and a lone 0.
				activeUnit.onesDigit = 0;
				activeUnit.hundredsDigit = -1;
				activeUnit.tensDigit = -1;
				if (targetUnit.nameIndex != 9
						&& targetUnit.nameIndex != 10
						&& targetUnit.nameIndex != 11
						&& activeUnit.nameIndex != 9
						&& activeUnit.nameIndex != 10
						&& activeUnit.nameIndex != 11) {
					// The attacker's loss uses the target's value. With bonus 10, levelDiff 1,
					// target value 400, attacker morale 0 and randomFactor 10: 400 × 25 / 1000 =
					// 10, then 10 × 10 / 10 = 10, minus 0, times 10 / 10 gives 10. Integer
					// division runs left to right, so a small value truncates to 0 early.
					damage = (levelDiff * targetUnit.value * 25 / 1000
							* bonus / 10 - activeUnit.morale)
							* randomFactor / 10;
					// A negative result, which occurs when morale exceeds the scaled term, is
					// turned positive rather than set to 0.
					if (damage < 0) {
						damage = -damage;
					}
					activeUnit.value -= damage;
					if (activeUnit.value <= 0) {
						activeUnit.value = 0;
					} else {
						activeUnit.splitValueDigits();
					}
					activeUnit.splitDigits(damage);
					activeUnit.damageX = activeUnit.attackFactor
							* 20 - scrollX;
					activeUnit.damageY = activeUnit.defenseFactor
							* 20 - scrollY;
				}
				if (activeUnit.team == 2) {
					playerScore += damage;
				} else {
					enemyScore += damage;
				}
				// The counter uses activeUnit.value after the attacker's own loss has been taken
				// off. Continuing the example with the attacker at 300, now 290: 290 × 5 / 100 =
				// 14, then × (20 − 10) / 10 = 14, minus target morale 0, times 10 / 10 gives 14.
				int counterDamage = (levelDiff * activeUnit.value * 5
						/ 100 * (20 - bonus) / 10 - targetUnit.morale)
						* randomFactor / 10;
				if (counterDamage < 0) {
					counterDamage = -counterDamage;
				}
				if (targetUnit.team == 2) {
					playerScore += counterDamage;
				} else {
					enemyScore += counterDamage;
				}
				// kills sums the value removed from targets, not the number of units defeated.
				activeUnit.kills += counterDamage;
				targetUnit.value -= counterDamage;
				// actionState 9 marks the target as dead. advanceTimer removes it from its list once the
				// animation delay runs out.
				if (targetUnit.value <= 0) {
					targetUnit.value = 0;
					targetUnit.actionState = 9;
				} else {
					targetUnit.splitValueDigits();
				}
				targetUnit.splitDigits(counterDamage);
				// damageX and damageY start each floating number at the unit's screen position;
				// the drawing code then adds 1 to damageY every frame.
				targetUnit.damageX = targetUnit.attackFactor
						* 20 - scrollX;
				targetUnit.damageY = targetUnit.defenseFactor
						* 20 - scrollY;
			} else {
				stepTarget.splitDigits(5);
				stepTarget.damageX = stepTarget.param2
						* 20 - scrollX;
				stepTarget.damageY = stepTarget.param3
						* 20 - scrollY;
			}
			if (!animating) {
				lastActionTime = System.currentTimeMillis();
				animating = true;
			}
		}
	}

	/**
	 * The hit effect is jittered by random offsets each frame and drawn only while hitPoints is 0.
	 */
	private void drawStepMarker() {
		switch (stepTarget.kind) {
		case 0:
			if (stepTarget.hitPoints == 0) {
				MainCanvas
						.drawSprite(
								graphics,
								bombImage,
								stepTarget.param2 * 20
										- scrollX
										+ MainCanvas.randomInt(2,
												false),
								stepTarget.param3 * 20
										- scrollY
										+ MainCanvas.randomInt(2,
												false), sideFrameX[0],
								frameOffset, sideFrameWidth[0],
								sideFrameHeight[0], 20, false,
								false, false, 0);
			}
			break;
		// For kinds 1 and 2 the random value is added before multiplying by 20, so the effect
		// jumps by whole cells rather than pixels.
		case 1:
			if (stepTarget.hitPoints == 0) {
				MainCanvas
						.drawSprite(
								graphics,
								bombImage,
								stepTarget.param2 * 20
										- scrollX,
								(stepTarget.param3 - MainCanvas
										.randomInt(2, true))
										* 20 - scrollY,
								sideFrameX[0], frameOffset,
								sideFrameWidth[0],
								sideFrameHeight[0], 20, false,
								false, false, 0);
			}
			break;
		case 2:
			if (stepTarget.hitPoints == 0) {
				MainCanvas
						.drawSprite(
								graphics,
								bombImage,
								(stepTarget.param2 + MainCanvas
										.randomInt(2, false))
										* 20
										- scrollX,
								(stepTarget.param3 - MainCanvas
										.randomInt(2, true))
										* 20 - scrollY,
								sideFrameX[0], frameOffset,
								sideFrameWidth[0],
								sideFrameHeight[0], 20, false,
								false, false, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the strike sprite over the one being hit. The frame depends on the attacker's group,
	 * not the target's: nameIndex 0–2 uses frame 2, 6–8 frame 4, 9–11 frame 3 and any other value
	 * frame 1. x and y are screen pixels.
	 */
	private void drawActorMarker(int x, int y) {
		int unitType = 1;
		switch (activeUnit.nameIndex) {
		case 0:
		case 1:
		case 2:
			unitType = 2;
			break;
		case 6:
		case 7:
		case 8:
			unitType = 4;
			break;
		case 9:
		case 10:
		case 11:
			unitType = 3;
			break;
		default:
			break;
		}
		MainCanvas.drawSprite(
				graphics,
				bombImage,
				x,
				y
						+ MainCanvas.randomInt(2,
								false), sideFrameX[unitType], frameOffset,
				sideFrameWidth[unitType],
				sideFrameHeight[unitType], 20, false, false,
				false, 0);
	}

	/**
	 * Clears the team bit of every cell. The flood uses that bit to mark reachable cells, so marks
	 * left from an earlier unit must go first.
	 */
	private void clearCellFlags() {
		for (int i = 0; i < MapLoader.mapHeight; i++) {
			for (int k = 0; k < MapLoader.mapWidth; k++) {
				board.cells[i * MapLoader.mapWidth + k] = board
						.setTeam(
								board.cells[i * MapLoader.mapWidth + k],
								0);
			}
		}
	}

	/**
	 * Floods outward from activeUnit's cell, with its moveRange as the budget. pathCells doubles as
	 * the flood queue. It is emptied first and, once the flood has drained it, seeded again with
	 * the start cell as the first path entry.
	 */
	private void startMove() {
		// The start's budget goes in first, so pathCosts entry 0 pairs with the start cell at the
		// head of the queue. Each flood step pops one cost, so pathCosts is empty again
		// afterwards, and reachCells begins with the start cell. The start is marked before
		// flooding, so tryReach never queues it again.
		pathCosts.addElement(new Integer(activeUnit.moveRange));
		clearCellFlags();
		pathCells.removeAllElements();
		pathCells.addElement(new BytePoint(activeUnit.attackFactor,
				activeUnit.defenseFactor));
		board.cells[activeUnit.defenseFactor
				* MapLoader.mapWidth + activeUnit.attackFactor] = board
				.setTeam(
						board.cells[activeUnit.defenseFactor
								* MapLoader.mapWidth + activeUnit.attackFactor],
						1);
		reachCells.removeAllElements();
		spreadReach(reachLimit);
		reachLimit = 1000;
		pathCells.addElement(new BytePoint(activeUnit.attackFactor,
				activeUnit.defenseFactor));
	}

	/**
	 * Used by render state 4 when the player chooses to move; the reach overlay appears from the
	 * next frame.
	 */
	private void beginPlayerMove() {
		startMove();
		choosingMove = true;
		gameState = 1;
	}

	/**
	 * Walks subject one cell along pathCells each time the action delay has passed, resetting the
	 * clock after each step. On arrival it applies the terrain and marks the end cell as occupied.
	 * In the enemy turn (gameState 10) the unit then attacks or ends; in the player turn a menu
	 * opens.
	 */
	private void advanceUnit(Unit subject) {
		if (advanceTimer(actionDelay)) {
			lastActionTime = System.currentTimeMillis();
			if (++stepIndex < pathCells.size()) {
				// The start cell is freed on the first step, not before, so the board shows the
				// unit there until it actually moves.
				if (stepIndex == 1) {
					board.cells[subject.defenseFactor
							* MapLoader.mapWidth + subject.attackFactor] = board
							.setHealth(
									board.cells[subject.defenseFactor
											* MapLoader.mapWidth + subject.attackFactor],
									0);
				}
				byte pathX = ((BytePoint) pathCells
						.elementAt(stepIndex)).x;
				byte pathY = ((BytePoint) pathCells
						.elementAt(stepIndex)).y;
				// Only the enemy's moves pull the camera along.
				if (gameState == 10) {
					centerOnCell(pathX, pathY);
				}
				subject.setFactors(pathX, pathY);
			} else {
				applyTerrainEffect(board.getSubtype(
						board.cells[subject.defenseFactor
								* MapLoader.mapWidth + subject.attackFactor]));
				byte endX = ((BytePoint) pathCells.lastElement()).x;
				byte endY = ((BytePoint) pathCells.lastElement()).y;
				board.cells[endY * MapLoader.mapWidth + endX] = board
						.setHealth(
								board.cells[endY * MapLoader.mapWidth + endX],
								subject.team);
				stepIndex = 0;
				if (gameState == 10) {
					// An enemy that ends its move beside a player unit attacks at once;
					// findNeighborEnemy has already set targetUnit.
					if (findNeighborEnemy()) {
						combatPending = true;
						subject.actionState = 2;
						return;
					}
					subject.actionState = 5;
				} else {
					boolean enemiesNearby = hasAdjacentEnemy();
					// Only units whose defense field is 1 get the target options, and whether
					// enemies are also adjacent chooses between menu 5 and menu 4.
					if (subject.defense == 1 && findAttackTargets()) {
						subDialog = new MenuController(
								graphics);
						if (enemiesNearby) {
							subDialog.setMenuIndex(5);
							dialogueMode = 1;
						} else {
							subDialog.setMenuIndex(4);
							dialogueMode = 2;
						}
						subDialog.setSelection(0);
						savedState = gameState;
						gameState = 2;
						// gameState 2 stops drawPhase, so leaving actionState at 1 does not
						// restart the walk while the menu is up.
						subject.actionState = 1;
						return;
					}
					if (enemiesNearby) {
						combatPending = true;
						subDialog = new MenuController(
								graphics);
						subDialog.setMenuIndex(1);
						subDialog.setSelection(0);
						dialogueMode = 2;
						savedState = gameState;
						gameState = 2;
						subject.actionState = 0;
					} else {
						// With nothing to attack, menu 6 is shown and savedState is left as it
						// was.
						subDialog = new MenuController(
								graphics);
						subDialog.setMenuIndex(6);
						subDialog.setSelection(0);
						dialogueMode = 3;
						gameState = 2;
					}
				}
			}
		}
	}

	/**
	 * Sets activeUnit.morale from the subtype of the cell it stopped on. Subtype 0 gives 0; 23, 25
	 * and 26 give 2; 16 and 90 give 3; 22 and 87 to 89 give 4; any other subtype, such as a
	 * scattered target, gives 2. resolveCombat subtracts a unit's morale from the hits it takes.
	 */
	private void applyTerrainEffect(int terrainCode) {
		switch (terrainCode) {
		case 0:
			activeUnit.morale = 0;
			break;
		default:
			if (activeUnit.defense == 2) {
				applyMoraleGain((byte) 2, 0);
			} else {
				applyMoraleGain((byte) 2, 0);
			}
			break;
		case 16:
		case 90:
			if (activeUnit.defense == 2) {
				applyMoraleGain((byte) 3, 0);
			} else {
				applyMoraleGain((byte) 3, 0);
			}
			break;
		case 22:
		case 87:
		case 88:
		case 89:
			if (activeUnit.defense == 2) {
				applyMoraleGain((byte) 4, 0);
			} else {
				applyMoraleGain((byte) 4, 0);
			}
			break;
		case 23:
		case 25:
		case 26:
			activeUnit.morale = 2;
			break;
		}
	}

	/**
	 * Sets morale and adds health to value, capped at 500; a unit already at 500 gains nothing.
	 * Example: value 480 with health 30 ends at 500. Every call in this class passes 0 for health,
	 * so value is left unchanged.
	 */
	private void applyMoraleGain(byte moraleBonus, int health) {
		activeUnit.morale = moraleBonus;
		if (activeUnit.value == 500) {
			return;
		}
		if (health != 0) {
			activeUnit.value += health;
			if (activeUnit.value > 500) {
				activeUnit.value = 500;
			}
		}
	}

	/**
	 * Fills adjacentUnits with the enemy units in the four cells orthogonally next to activeUnit.
	 * A unit with nameIndex 9 to 11 also reaches two cells away in a straight line, never
	 * diagonally. Serves the player's units; findNeighborEnemy runs the same search for the enemy
	 * side.
	 */
	private boolean hasAdjacentEnemy() {
		adjacentUnits.removeAllElements();
		for (int i = 0; i < enemyUnits.size(); i++) {
			Unit other = (Unit) enemyUnits.elementAt(i);
			if ((other.attackFactor == activeUnit.attackFactor - 1 && other.defenseFactor == activeUnit.defenseFactor)
					|| (other.attackFactor == activeUnit.attackFactor + 1 && other.defenseFactor == activeUnit.defenseFactor)
					|| (other.defenseFactor == activeUnit.defenseFactor - 1 && other.attackFactor == activeUnit.attackFactor)
					|| (other.defenseFactor == activeUnit.defenseFactor + 1 && other.attackFactor == activeUnit.attackFactor)) {
				adjacentUnits.addElement(enemyUnits.elementAt(i));
			}
		}
		if (activeUnit.nameIndex == 9 || activeUnit.nameIndex == 10
				|| activeUnit.nameIndex == 11) {
			for (int i = 0; i < enemyUnits.size(); i++) {
				Unit other = (Unit) enemyUnits.elementAt(i);
				if ((other.attackFactor == activeUnit.attackFactor - 2 && other.defenseFactor == activeUnit.defenseFactor)
						|| (other.attackFactor == activeUnit.attackFactor + 2 && other.defenseFactor == activeUnit.defenseFactor)
						|| (other.defenseFactor == activeUnit.defenseFactor - 2 && other.attackFactor == activeUnit.attackFactor)
						|| (other.defenseFactor == activeUnit.defenseFactor + 2 && other.attackFactor == activeUnit.attackFactor)) {
					adjacentUnits.addElement(enemyUnits.elementAt(i));
				}
			}
		}
		if (!adjacentUnits.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Looks at the up, down, left and right neighbours that lie on the map, in that order, and
	 * makes the first target found the starting stepTarget.
	 */
	private boolean findAttackTargets() {
		pathTargets.removeAllElements();
		if (activeUnit.defenseFactor > 0) {
			checkAttackTarget(activeUnit.attackFactor,
					activeUnit.defenseFactor - 1);
		}
		if (activeUnit.defenseFactor < MapLoader.mapHeight - 1) {
			checkAttackTarget(activeUnit.attackFactor,
					activeUnit.defenseFactor + 1);
		}
		if (activeUnit.attackFactor > 0) {
			checkAttackTarget(activeUnit.attackFactor - 1,
					activeUnit.defenseFactor);
		}
		if (activeUnit.attackFactor < MapLoader.mapWidth - 1) {
			checkAttackTarget(activeUnit.attackFactor + 1,
					activeUnit.defenseFactor);
		}
		if (!pathTargets.isEmpty()) {
			stepTarget = (DigitSplitter) pathTargets.firstElement();
			return true;
		}
		return false;
	}

	/**
	 * Adds the target that the cell (px, py) belongs to, if any, but only when no unit stands
	 * there. A cell with action bit 1 lies in a kind-2 block; for it the first kind-2 entry in
	 * attackTargets is taken without comparing positions. Otherwise the cell's subtype decides,
	 * and the entry must sit exactly at the cell.
	 */
	private void checkAttackTarget(int px, int py) {
		int terrainKind = board.getAction(board.cells[py
				* MapLoader.mapWidth + px]);
		if (terrainKind != 1) {
			terrainKind = board.getSubtype(board.cells[py
					* MapLoader.mapWidth + px]);
		}
		switch (terrainKind) {
		case 1:
			if (board.getHealth(board.cells[py
					* MapLoader.mapWidth + px]) == 0) {
				for (int i = 0; i < attackTargets.size(); i++) {
					if (((DigitSplitter) attackTargets.elementAt(i)).kind == 2) {
						pathTargets.addElement(attackTargets
								.elementAt(i));
						return;
					}
				}
			}
			break;
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			if (board.getHealth(board.cells[py
					* MapLoader.mapWidth + px]) == 0) {
				for (int i = 0; i < attackTargets.size(); i++) {
					if (((DigitSplitter) attackTargets
							.elementAt(i)).param2 == px
							&& ((DigitSplitter) attackTargets
									.elementAt(i)).param3 == py) {
						pathTargets.addElement(attackTargets
								.elementAt(i));
						return;
					}
				}
			}
			break;
		// The entry for a subtype-90 cell is looked up one row lower: a unit beside (3, 5) checks
		// for a target at (3, 6), and that cell must be empty too.
		case 90:
			if (board.getHealth(board.cells[py
					* MapLoader.mapWidth + px]) != 0) {
				return;
			}
			// the lower half of a tall target: look one row further down
			py++;
		case 16:
			if (board.getHealth(board.cells[py
					* MapLoader.mapWidth + px]) == 0) {
				for (int i = 0; i < attackTargets.size(); i++) {
					if (((DigitSplitter) attackTargets
							.elementAt(i)).param2 == px
							&& ((DigitSplitter) attackTargets
									.elementAt(i)).param3 == py) {
						pathTargets.addElement(attackTargets
								.elementAt(i));
						return;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Outlines a rectangle in white (color −1) using four filled bars; x and y are map pixels, and
	 * scroll is subtracted here. sideSize is the width of the left and right bars, and
	 * lineThickness is the height of the top and bottom bars. lineThickness also sets how far the
	 * right and bottom bars are inset.
	 */
	private void drawSelectionFrame(int x, int y, int width, int height,
			int sideSize, int lineThickness) {
		graphics.setColor(-1);
		graphics.fillRect(x - scrollX, y - scrollY, width,
				lineThickness);
		graphics.fillRect(x - scrollX, y - scrollY, sideSize, height);
		graphics.fillRect(x - scrollX + width - lineThickness,
				y - scrollY, sideSize, height);
		graphics.fillRect(x - scrollX, y - scrollY + height
				- lineThickness, width, lineThickness);
	}

	/**
	 * Collects the units near attackTargets[index] into adjacentUnits and returns whether any were
	 * found. Kind 0 covers the 3×3 block around its cell; kinds 1 and 2 cover one column on each
	 * side and run from two rows above to one row below.
	 */
	private boolean selectAttackTarget(int index) {
		if (playerAttacking) {
			Vector targetList = playerUnits;
		} else {
			Vector targetList = enemyUnits;
		}
		adjacentUnits.removeAllElements();
		selectedWaypoint = null;
		selectedWaypoint = (DigitSplitter) attackTargets
				.elementAt(index);
		switch (selectedWaypoint.kind) {
		case 0:
			collectUnitsAround(selectedWaypoint.param2,
					selectedWaypoint.param3, 1, 1, 1, 1);
			break;
		case 1:
			collectUnitsAround(selectedWaypoint.param2,
					selectedWaypoint.param3, 1, 1, 2,
					1);
			break;
		case 2:
			collectUnitsAround(selectedWaypoint.param2,
					selectedWaypoint.param3, 1, 1, 2,
					1);
			break;
		default:
			break;
		}
		if (adjacentUnits.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The bounds are inclusive and cut to the map. playerAttacking switches the scanned list to the
	 * player's units.
	 */
	private void collectUnitsAround(int param, int param2, int p0, int p1,
			int p2, int p3) {
		// p0 and p1 extend left and right of column param, and p2 and p3 extend above and below
		// row param2; (5, 4, 1, 1, 2, 1) covers columns 4–6 of rows 2–5.
		if (playerAttacking) {
			for (int i = param2 - p2; i <= param2 + p3; i++) {
				for (int k = param - p0; k <= param + p1; k++) {
					if (i >= 0 && i < MapLoader.mapHeight && k >= 0
							&& k < MapLoader.mapWidth) {
						for (int j = 0; j < playerUnits.size(); j++) {
							if (((Unit) playerUnits.elementAt(j)).attackFactor == k
									&& ((Unit) playerUnits
											.elementAt(j)).defenseFactor == i) {
								adjacentUnits
										.addElement(playerUnits
												.elementAt(j));
							}
						}
					}
				}
			}
			return;
		}
		for (int i = param2 - p2; i <= param2 + p3; i++) {
			for (int k = param - p0; k <= param + p1; k++) {
				if (i >= 0 && i < MapLoader.mapHeight && k >= 0
						&& k < MapLoader.mapWidth) {
					for (int j = 0; j < enemyUnits.size(); j++) {
						if (((Unit) enemyUnits.elementAt(j)).attackFactor == k
								&& ((Unit) enemyUnits
										.elementAt(j)).defenseFactor == i) {
							adjacentUnits
									.addElement(enemyUnits
											.elementAt(j));
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the enemy unit at index. If a player unit is adjacent, it attacks, unless its value
	 * is below 20, in which case it moves instead; with nobody adjacent it always moves. Moving
	 * floods the reach, picks a destination and sets actionState 1 with the clock reset, so
	 * advanceUnit begins on the next frame.
	 */
	private void selectUnit(int index) {
		activeUnit = null;
		activeUnit = (Unit) enemyUnits.elementAt(index);
		if (findNeighborEnemy()) {
			if (activeUnit.value < 20) {
				startMove();
				chooseMoveTarget();
				activeUnit.actionState = 1;
				lastActionTime = System.currentTimeMillis();
			} else {
				combatPending = true;
				activeUnit.actionState = 2;
			}
		} else {
			combatPending = false;
			startMove();
			activeUnit = (Unit) enemyUnits.elementAt(index);
			chooseMoveTarget();
			activeUnit.actionState = 1;
			lastActionTime = System.currentTimeMillis();
		}
	}

	/**
	 * Picks a destination in reachCells for the active enemy and appends the route to pathCells.
	 * Index 0 of reachCells is the start, so bestIndex defaults to the first cell after it.
	 */
	private void chooseMoveTarget() {
		int bestStat = -1;
		int bestIndex = 1;
		if (activeUnit.defense == 2) {
			// prefer the reachable free cell with the best terrain defence
			for (int k = 1; k < this.reachCells.size(); k++) {
				byte cellX = ((BytePoint) this.reachCells.elementAt(k)).x;
				byte cellY = ((BytePoint) this.reachCells.elementAt(k)).y;
				int health = board
						.getHealth(board.cells[cellY
								* MapLoader.mapWidth + cellX]);
				// Occupied cells are skipped. Cells holding an enemy unit (occupant 2) are also
				// dropped from reachCells, with k stepped back so no cell is missed. A unit below
				// 50 value takes the first free cell whose second stat is 3.
				if (health == 0) {
					int[] stats = tileStats(cellX, cellY);
					if (stats[1] == 3 && activeUnit.value < 50) {
						bestIndex = k;
						break;
					}
					if (bestStat < stats[1]) {
						bestStat = stats[1];
						bestIndex = k;
					}
				} else if (health == 2) {
					this.reachCells.removeElementAt(k--);
				}
			}
			// buildPath normally replaces reachCells with the route from the start to the chosen
			// cell; the route is then copied onto pathCells, and reachCells is emptied.
			buildPath(this.reachCells, (BytePoint) this.reachCells
					.elementAt(bestIndex));
			for (int i = 0; i < this.reachCells.size(); i++) {
				pathCells.addElement(this.reachCells.elementAt(i));
			}
			this.reachCells.removeAllElements();
			return;
		}
		// otherwise move towards the nearest player unit
		int bestDistance = 100;
		byte targetCol = 0;
		byte targetRow = 0;
		for (int j = 0; j < playerUnits.size(); j++) {
			Unit enemy = (Unit) playerUnits.elementAt(j);
			// Distance is Manhattan distance; on a tie, the unit found first is kept.
			if (bestDistance > Math.abs(enemy.attackFactor
					- activeUnit.attackFactor)
					+ Math.abs(enemy.defenseFactor - activeUnit.defenseFactor)) {
				bestDistance = Math.abs(enemy.attackFactor - activeUnit.attackFactor)
						+ Math.abs(enemy.defenseFactor - activeUnit.defenseFactor);
				targetCol = enemy.attackFactor;
				targetRow = enemy.defenseFactor;
			}
		}
		int closestDist = 100;
		// Next comes the free reachable cell closest to that unit, again by Manhattan distance. If
		// no free cell is found, bestIndex stays 1.
		for (int j = 0; j < this.reachCells.size(); j++) {
			BytePoint cell = (BytePoint) this.reachCells.elementAt(j);
			if (board.getHealth(board.cells[cell.y
					* MapLoader.mapWidth + cell.x]) == 0
					&& closestDist > Math.abs(cell.x - targetCol)
							+ Math.abs(cell.y - targetRow)) {
				closestDist = Math.abs(cell.x - targetCol)
						+ Math.abs(cell.y - targetRow);
				bestIndex = j;
			}
		}
		buildPath(this.reachCells, (BytePoint) this.reachCells
				.elementAt(bestIndex));
		for (int i = 0; i < this.reachCells.size(); i++) {
			pathCells.addElement(this.reachCells.elementAt(i));
		}
		this.reachCells.removeAllElements();
	}

	/**
	 * Runs every frame of the enemy turn (gameState 10). It advances activeUnit by actionState the
	 * way drawPhase does for the player, with enemy units taken one at a time through
	 * currentUnitIndex.
	 */
	private void tickPhase() {
		if (combatPending) {
			drawSelectionFrame(targetUnit.attackPower,
					targetUnit.defensePower, 20, 20,
					2, 2);
		}
		drawWorld();
		switch (activeUnit.actionState) {
		case 0:
			// At the start of the enemy turn turnFinished is still set, so the cursor first pans
			// to the unit. Only unit 0 is started from here; later units are started from states 5
			// and 9.
			if (!animating && currentUnitIndex < enemyUnits.size()) {
				if (turnFinished) {
					centerOnCell(((Unit) enemyUnits
							.elementAt(currentUnitIndex)).attackFactor,
							((Unit) enemyUnits
									.elementAt(currentUnitIndex)).defenseFactor);
				}
				if (!turnFinished && currentUnitIndex == 0) {
					selectUnit(currentUnitIndex);
				}
			}
			break;
		case 1:
			advanceUnit(activeUnit);
			break;
		case 2:
			resolveCombat();
			// Unlike drawPhase, this marks the target only while the fight's numbers are up.
			if (attackPhase) {
				drawActorMarker(
						targetUnit.attackPower
								- scrollX,
						targetUnit.defensePower
								- scrollY);
				if (activeUnit.nameIndex != 9
						&& activeUnit.nameIndex != 10
						&& activeUnit.nameIndex != 11) {
					drawValueDigits(
							activeUnit.onesDigit,
							activeUnit.tensDigit,
							activeUnit.hundredsDigit,
							-1, activeUnit.damageX,
							activeUnit.damageY++, true);
				}
				drawValueDigits(targetUnit.onesDigit,
						targetUnit.tensDigit,
						targetUnit.hundredsDigit,
						-1, targetUnit.damageX,
						targetUnit.damageY++, true);
			}
			if (animating) {
				advanceTimer(1500);
			}
			break;
		case 5:
			// One enemy unit is done. It is counted and, unless the turn has ended, the index
			// moves on and turnFinished makes the next frames pan to the next unit. When the pan
			// arrives, centerOnCell clears turnFinished and that unit is started.
			if (!turnFinished) {
				movedCount++;
				if (!allUnitsMoved(enemyUnits)) {
					turnFinished = true;
					currentUnitIndex++;
				}
			} else {
				centerOnCell(((Unit) enemyUnits
						.elementAt(currentUnitIndex)).attackFactor,
						((Unit) enemyUnits
								.elementAt(currentUnitIndex)).defenseFactor);
			}
			if (currentUnitIndex < enemyUnits.size()
					&& !turnFinished) {
				selectUnit(currentUnitIndex);
			}
			break;
		// The enemy's active unit died. Example with [E0, E1, E2] and E1 dying at index 1: the
		// index moves to 2 and the cursor pans to E2. E1 is then removed, which shifts E2 to index
		// 1, so the index and movedCount both drop by one before E2 starts. If E1 had been the
		// last to move, allUnitsMoved removes it instead.
		case 9:
			if (enemyUnits.size() == 1) {
				insertSorted(MainCanvas.deadEnemyUnits, activeUnit.armyIndex);
				enemyUnits.removeAllElements();
				gameState = 11;
				break;
			}
			if (!turnFinished) {
				movedCount++;
				if (!allUnitsMoved(enemyUnits)) {
					turnFinished = true;
					currentUnitIndex++;
				}
			} else {
				centerOnCell(((Unit) enemyUnits
						.elementAt(currentUnitIndex)).attackFactor,
						((Unit) enemyUnits
								.elementAt(currentUnitIndex)).defenseFactor);
			}
			if (currentUnitIndex < enemyUnits.size()
					&& !turnFinished) {
				board.cells[activeUnit.defenseFactor
						* MapLoader.mapWidth + activeUnit.attackFactor] = board
						.setHealth(
								board.cells[activeUnit.defenseFactor
										* MapLoader.mapWidth + activeUnit.attackFactor],
								0);
				insertSorted(MainCanvas.deadEnemyUnits,
						activeUnit.armyIndex);
				enemyUnits.removeElement(activeUnit);
				if (currentUnitIndex != 0) {
					currentUnitIndex--;
					movedCount--;
				}
				selectUnit(currentUnitIndex);
			}
			break;
		case 10:
			drawDialogue(dialogueLines);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the box behind the turn banners: a 74×26 fill at (50, 91), with border sprites along
	 * the top and bottom and at the corners.
	 */
	private void drawPanelBox() {
		graphics.setColor(-5929387);
		graphics.fillRect(50, 91, 74, 26);
		for (int i = 0; i < 4; i++) {
			MainCanvas.drawSprite(graphics, MainCanvas.borderImage,
					57 + i * 16, 91, 0, 16, 3, 16, 20, false, false,
					true, 270);
			MainCanvas.drawSprite(graphics, MainCanvas.borderImage,
					57 + i * 16, 114, 0, 0, 3, 16, 20, false, false,
					true, 90);
		}
		MainCanvas.drawSprite(graphics, MainCanvas.borderImage, 50, 91,
				0, 0, 16, 16, 20, false, false, false, 0);
		MainCanvas.drawSprite(graphics, MainCanvas.borderImage, 108, 91,
				0, 0, 16, 16, 20, true, false, false, 0);
		MainCanvas.drawSprite(graphics, MainCanvas.borderImage, 50, 101,
				0, 0, 16, 16, 20, false, true, false, 0);
		MainCanvas.drawSprite(graphics, MainCanvas.borderImage, 108, 101,
				0, 3, 16, 16, 20, true, false, true, 90);
	}

	/**
	 * Draws one frame: the map first, then whatever the current gameState shows, then the info bar
	 * at y 183. The results screen returns early and skips the info bar.
	 */
	public void render() {
		drawMap();
		switch (gameState) {
		case 0:
			if (cursorVisible) {
				drawPanelBox();
				graphics.setColor(-16777216);
				graphics.drawString(playerTurnText, 55,
						viewHeight / 2 - 9, 20);
				advanceTimer(1500);
			}
			drawWorld();
			break;
		case 1:
			drawPhase();
			break;
		case 2:
			drawWorld();
			subDialog.drawMenu(dialogueMode);
			break;
		// Entered after a menu: the first unit in adjacentUnits becomes the target, and animating
		// is cleared so the next resolveCombat computes a new fight.
		case 3:
			drawWorld();
			savedState = 0;
			subDialog = null;
			combatPending = true;
			targetUnit = (Unit) adjacentUnits
					.firstElement();
			gameState = 1;
			animating = false;
			break;
		// Starts the player's move; beginPlayerMove floods the reach and switches to state 1.
		case 4:
			drawWorld();
			savedState = 0;
			subDialog = null;
			beginPlayerMove();
			combatPending = false;
			activeUnit.actionState = 0;
			break;
		// Ends the unit's action without moving or attacking.
		case 6:
			drawWorld();
			lastPathCell = null;
			pathCells.removeAllElements();
			savedState = 0;
			subDialog = null;
			combatPending = false;
			activeUnit.actionState = 5;
			gameState = 1;
			movedCount++;
			if (!allUnitsMoved(playerUnits)) {
				gameState = 0;
			}
			break;
		// Returns to state 1 with the route cleared.
		case 8:
			drawWorld();
			lastPathCell = null;
			pathCells.removeAllElements();
			savedState = 0;
			subDialog = null;
			gameState = 1;
			break;
		case 10:
			tickPhase();
			break;
		// Results screen: the first two numbers are the score totals, and the last two are the
		// counts of fallen units on each side.
		case 11:
			drawWorld();
			MainCanvas.drawUnitCard(16, 72, CityView.defaultGeneral);
			for (byte i = 0; i < statLabels.length; i++) {
				graphics.drawString(statLabels[i], 60, 78 + i * 18,
						20);
			}
			graphics.drawString(String.valueOf(enemyScore), 122,
					78, 20);
			graphics.drawString(String.valueOf(playerScore), 122, 96,
					20);
			graphics.drawString(
					String.valueOf(MainCanvas.deadUnits.size()), 130, 114,
					20);
			graphics.drawString(
					String.valueOf(MainCanvas.deadEnemyUnits.size()), 130, 132,
					20);
			return;
		// Start of the player's turn: the cursor pans one step per frame to the first player unit,
		// then control passes to state 0.
		case 13:
			drawWorld();
			centerOnCell(((Unit) playerUnits.firstElement()).attackFactor,
					((Unit) playerUnits.firstElement()).defenseFactor);
			if (!turnFinished) {
				gameState = 0;
			}
			break;
		// handleUnitKey and handleWaypointKey cancel into this state.
		case 14:
			drawWorld();
			savedState = 0;
			subDialog = null;
			if (!pathCells.isEmpty()) {
				// cancelled move: put the unit back on the first path cell
				board.cells[activeUnit.defenseFactor
						* MapLoader.mapWidth + activeUnit.attackFactor] = board
						.setHealth(
								board.cells[activeUnit.defenseFactor
										* MapLoader.mapWidth + activeUnit.attackFactor],
								0);
				byte startX = ((BytePoint) pathCells.firstElement()).x;
				byte startY = ((BytePoint) pathCells.firstElement()).y;
				board.cells[startY * MapLoader.mapWidth + startX] = board
						.setHealth(
								board.cells[startY * MapLoader.mapWidth + startX],
								activeUnit.team);
				activeUnit.setFactors(startX, startY);
				choosingMove = true;
				gameState = 1;
			} else {
				gameState = 0;
			}
			activeUnit.actionState = 0;
			break;
		// Shows a turn banner until advanceTimer switches to nextState after 1500 ms.
		case 15:
			drawWorld();
			drawPanelBox();
			graphics.setColor(-16777216);
			if (nextState == 13) {
				graphics.drawString(playerTurnText, 55,
						viewHeight / 2 - 9, 20);
			} else {
				graphics.drawString(enemyTurnText, 55,
						viewHeight / 2 - 9, 20);
			}
			advanceTimer(1500);
			break;
		// Ends the player's turn at once. movedCount is set to the side's size, so allUnitsMoved,
		// called with gameState 1, moves on to the enemy banner.
		case 16:
			drawWorld();
			savedState = 0;
			subDialog = null;
			movedCount = playerUnits.size();
			gameState = 1;
			allUnitsMoved(playerUnits);
			break;
		// Shows the card of inspectedUnit, which drawInfoBar set for the cursor's cell on the
		// previous frame. savedState is cleared here, so closing the card in onKey always returns
		// to state 0.
		case 17:
			drawWorld();
			savedState = 0;
			subDialog = null;
			MainCanvas.drawUnitCard(16, 72, inspectedUnit);
			graphics.drawString(
					new StringBuffer().append("\u6b66\u529b:")
							.append(inspectedUnit.ability)
							.toString(), 60, 77, 20);
			graphics.drawString(
					new StringBuffer().append("\u5b98\u8854:")
							.append(MainCanvas.rankNames[inspectedUnit
									.officerRank]).toString(), 60,
					95, 20);
			graphics.drawString(
					new StringBuffer().append("\u6740\u654c:")
							.append(inspectedUnit.kills).toString(), 60,
					113, 20);
			graphics.drawString(
					new StringBuffer().append("\u5175\u79cd:")
							.append(inspectedUnit.getUnitName())
							.toString(), 60, 131, 20);
			break;
		default:
			break;
		}
		drawInfoBar(0, 183);
	}

	/**
	 * Each list is null once its side has been wiped out.
	 */
	public void drawWorld() {
		if (playerUnits != null) {
			drawUnitList(playerUnits);
		}
		if (enemyUnits != null) {
			drawUnitList(enemyUnits);
		}
		drawCursor(cursorX, cursorY);
	}

	/**
	 * Draws only units whose cell lies inside the visible range. maxX and maxY round up: with
	 * scrollX 30 and viewWidth 176, columns 1 to 11 count as visible.
	 */
	private void drawUnitList(Vector unitList) {
		if (!unitList.isEmpty()) {
			int minX = scrollX / 20;
			int maxX = (scrollX + viewWidth + 20 - 1) / 20;
			int minY = scrollY / 20;
			int maxY = (scrollY + viewHeight + 20 - 1) / 20;
			for (int i = 0; i < unitList.size(); i++) {
				Unit subject = (Unit) unitList.elementAt(i);
				if (subject.attackFactor <= maxX
						&& subject.attackFactor >= minX
						&& subject.defenseFactor <= maxY
						&& subject.defenseFactor >= minY) {
					int drawX = subject.attackPower - scrollX;
					int drawY;
					int baseY = drawY = subject.defensePower - scrollY;
					// Idle units (actionState 0) bob down 1 px on the blink phase, while baseY keeps the
					// unchanged position.
					if (blinkOn && subject.actionState == 0) {
						drawY++;
					}
					MainCanvas.drawSoldier(graphics, soldierImage,
							subject.nameIndex, drawX, drawY, baseY, subject.formation);
				}
			}
		}
	}

	/**
	 * Moves the view and keeps it inside the map, adjusting one axis per call. Past the far edge
	 * the step is undone; if some room remains, the view goes to the edge and the cursor jumps to
	 * 96 (or to 108 when scrolling down). For example, with a maximum of 84, scrollX 80 plus 20
	 * ends at scrollX 84 and cursorX 96. Past 0 the leftover moves the cursor instead: scrollX 10
	 * with dx −20 ends at scrollX 0, and the cursor moves 10 px left.
	 */
	private void scrollBy(int dx, int dy) {
		scrollX += dx;
		scrollY += dy;
		if (dx != 0) {
			int xMaxScroll = MapLoader.mapWidth * 20 - viewWidth;
			if (scrollX > xMaxScroll) {
				scrollX -= dx;
				if (xMaxScroll - scrollX > 0) {
					scrollX += xMaxScroll - scrollX;
					cursorX = 96;
				}
				return;
			}
			if (scrollX < 0) {
				scrollX -= dx;
				cursorX -= 20 - scrollX;
				scrollX = 0;
				return;
			}
		}
		if (dy != 0) {
			int yMaxScroll = MapLoader.mapHeight * 20 - viewHeight;
			if (scrollY > yMaxScroll) {
				scrollY -= dy;
				if (yMaxScroll - scrollY > 0) {
					scrollY += yMaxScroll - scrollY;
					cursorY = 108;
				}
				return;
			}
			if (scrollY < 0) {
				scrollY -= dy;
				cursorY -= 20 - scrollY;
				scrollY = 0;
				return;
			}
		}
	}

	/**
	 * Blinks on a 10-frame cycle. Counter values 5 to 1 draw the wide corners, 0 to -4 draw the
	 * narrow ones, and then it resets to 5. blinkOn follows the phase and drives the bobbing
	 * of idle units and the tile 3/4 swap in drawMap.
	 */
	private void drawCursor(int cursorX, int cursorY) {
		if (this.blinkCounter-- > 0) {
			MainCanvas.drawSprite(graphics, cursorImage, cursorX, cursorY, 0, 0,
					8, 8, 20, false, false, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 12, cursorY, 0,
					0, 8, 8, 20, true, false, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX, cursorY + 12, 0,
					0, 8, 8, 20, false, true, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 12, cursorY + 12,
					0, 74, 8, 8, 20, true, false, true, 90);
			blinkOn = true;
		} else {
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 1, cursorY + 1, 8,
					0, 7, 7, 20, false, false, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 12, cursorY + 1,
					8, 0, 7, 7, 20, true, false, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 1, cursorY + 11,
					8, 0, 7, 7, 20, false, true, false, 0);
			MainCanvas.drawSprite(graphics, cursorImage, cursorX + 12, cursorY + 12,
					1, 67, 7, 7, 20, true, false, true, 90);
			blinkOn = false;
			if (this.blinkCounter == -5) {
				this.blinkCounter = 5;
			}
		}
	}

	/**
	 * Draws the visible cells in two passes: first the base tile from the type bits, then any
	 * subtype overlay. This keeps overlay frames that spill into neighbouring cells from being
	 * covered by tiles drawn after them.
	 */
	private void drawMap() {
		int minX = scrollX / 20;
		int maxX = (scrollX + viewWidth + 20 - 1) / 20;
		int minY = scrollY / 20;
		int maxY = (scrollY + viewHeight + 20 - 1) / 20;
		for (int row = minY; row < maxY; row++) {
			for (int i = minX; i < maxX; i++) {
				int tileId = board.getTypeBits(board.cells[row
						* MapLoader.mapWidth + i]);
				// Type bits 7 to 13 reuse frames with mirroring or rotation; the other values
				// index frameX and its companion tables directly.
				switch (tileId) {
				case 7:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 60, 20, 20, 20, 20, true,
							false, true, 90);
					break;
				case 8:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 40, 20, 20, 20, 20, false,
							false, true, 270);
					break;
				case 9:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 40, 80, 20, 20, 20, true,
							false, true, 90);
					break;
				// Tile 10 is drawn as frame 5, mirrored.
				case 10:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, frameX[tileId - 5],
							frameY[tileId - 5], frameWidth[tileId - 5],
							frameHeight[tileId - 5], 20, true, false,
							false, 0);
					break;
				case 11:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 20, 60, 20, 20, 20, false,
							false, true, 90);
					break;
				case 12:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 40, 20, 20, 20, 20, true,
							false, false, 0);
					break;
				case 13:
					MainCanvas.drawSprite(graphics, tileImage, i * 20 - scrollX,
							row * 20 - scrollY, 40, 60, 20, 20, 20, true,
							false, true, 90);
					break;
				default:
					// Tile 3 alternates with frame 4 on the cursor's blink phase.
					if (tileId == 3 && blinkOn) {
						tileId = 4;
					}
					MainCanvas.drawSprite(graphics, tileImage, i * 20
							- scrollX, row * 20 - scrollY,
							frameX[tileId], frameY[tileId], frameWidth[tileId],
							frameHeight[tileId], 20, false, false, false, 0);
					break;
				}
			}
		}
		for (int row = minY; row < maxY; row++) {
			for (int i = minX; i < maxX; i++) {
				int terrainType = board.getSubtype(board.cells[row
						* MapLoader.mapWidth + i]);
				if (terrainType != 0) {
					int drawRow = row;
					int drawX = i * 20 - scrollX;
					// Overlays that span several cells are drawn from an offset origin. A 22 at
					// column 5, row 4 puts its 40×40 frame at map x 90 across rows 3 and 4. An 87
					// one row above it, an 88 one column to its right or an 89 one column to its
					// left all draw the same frame in that same place.
					switch (terrainType) {
					case 16:
						drawRow = row - 1;
						break;
					case 22:
						drawRow = row - 1;
						drawX = (i - 1) * 20 - scrollX + 10;
						break;
					case 87:
						drawRow = row;
						drawX = (i - 1) * 20 - scrollX + 10;
						terrainType = 22;
						break;
					case 88:
						drawRow = row - 1;
						drawX = (i - 2) * 20 - scrollX + 10;
						terrainType = 22;
						break;
					case 89:
						drawRow = row - 1;
						drawX = i * 20 - scrollX + 10;
						terrainType = 22;
						break;
					case 90:
						terrainType = 16;
						break;
					default:
						break;
					}
					int drawY = drawRow * 20 - scrollY;
					// Subtypes map to frames 7 lower: 16 to frame 9, 22 to frame 15 and 24 to
					// frame 17.
					int frameIndex = terrainType - 7;
					MainCanvas.drawSprite(graphics, tileImage, drawX, drawY,
							frameX[frameIndex], frameY[frameIndex],
							frameWidth[frameIndex], frameHeight[frameIndex],
							20, false, false, false, 0);
				}
			}
		}
	}

	/**
	 * Draws the bottom info box: the terrain under the cursor and, when a unit stands there, its
	 * sprite and value; it also sets inspectedUnit for state 17. The startX argument is
	 * overwritten. The box sits at the left unless the cursor is in the bottom-left corner
	 * (cursorY at least 168 and cursorX below 54), where it moves to the right.
	 */
	private void drawInfoBar(int startX, int startY) {
		int col = (cursorX + scrollX) / 20;
		int row = (cursorY + scrollY) / 20;
		int segments = 1;
		int cornerX = 22;
		int edgeX = 9;
		graphics.setColor(-133179);
		int side;
		// move the bar to the right when the cursor covers its usual place
		if (cursorY >= 168 && cursorX < 54) {
			side = 1;
			startX = 152;
		} else {
			side = 0;
			startX = 0;
		}
		// Occupant 1 is looked up in playerUnits; any other non-zero value is looked up in
		// enemyUnits.
		int occupant = board.getHealth(board.cells[row
				* MapLoader.mapWidth + col]);
		if (occupant == 0) {
			if (side == 1) {
				startX = 154;
				cornerX = 151;
				edgeX = 151;
				segments = 2;
			}
			graphics.fillRect(startX, startY + 3, 24, 23);
			drawTileInfo(startX + 1, 187);
		} else {
			Unit shown = null;
			if (occupant == 1) {
				for (int k = 0; k < playerUnits.size(); k++) {
					shown = (Unit) playerUnits.elementAt(k);
					if (shown.attackFactor == col
							&& shown.defenseFactor == row) {
						break;
					}
				}
			} else {
				for (int k = 0; k < enemyUnits.size(); k++) {
					shown = (Unit) enemyUnits.elementAt(k);
					if (shown.attackFactor == col
							&& shown.defenseFactor == row) {
						break;
					}
				}
			}
			inspectedUnit = shown;
			if (side == 1) {
				startX = 134;
				cornerX = 130;
				edgeX = 130;
				segments = 3;
			} else {
				cornerX = 45;
				edgeX = 32;
				segments = 2;
			}
			graphics.fillRect(startX, startY + 3, 48, 23);
			if (shown != null) {
				MainCanvas.drawSoldier(graphics, soldierImage, shown.nameIndex,
						startX + 22, 187, 187, shown.formation);
				drawValueDigits(shown.valueOnes, shown.valueTens,
						shown.valueHundreds, shown.valueThousands,
						startX + 23, 200, false);
			}
			drawTileInfo(startX + 1, 187);
		}
		// segments and the two corner positions fit the border to the box's width and side.
		for (int i = 0; i < segments; i++) {
			MainCanvas.drawSprite(graphics, MainCanvas.borderImage,
					startX + i * 16, startY, 0, 16, 3, 16, 20, false,
					false, true, 270);
		}
		switch (side) {
		case 0:
			MainCanvas
					.drawSprite(graphics, MainCanvas.borderImage, cornerX,
							startY + 16, 16, 0,
							3, 16, 20, true, false,
							false, 0);
			MainCanvas
					.drawSprite(graphics, MainCanvas.borderImage, edgeX,
							startY, 0, 0, 16, 16,
							20, false, false, true,
							270);
			break;
		case 1:
			MainCanvas
					.drawSprite(graphics, MainCanvas.borderImage, edgeX,
							startY + 16, 16, 0,
							3, 16, 20, false, false,
							false, 0);
			MainCanvas
					.drawSprite(graphics, MainCanvas.borderImage, edgeX,
							startY, 0, 0, 16, 16,
							20, false, false, false,
							0);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a number from separate digits, most significant first, 5 px each, skipping any digit
	 * of −1. With showSign, a sign glyph comes first at x, so tens 2 and ones 5 land at x + 5 and
	 * x + 10. Without the sign, drawing begins 6 px left of x, which puts the first digit at x −
	 * 1.
	 */
	private void drawValueDigits(int ones, int tens, int hundreds, int thousands, int x, int y, boolean showSign) {
		int drawX = x;
		if (showSign) {
			MainCanvas.drawSprite(graphics, cursorImage, x, y, 15, 0, 5, 7, 20, false, false, false, 0);
		} else {
			drawX = x - 6;
		}
		if (thousands != -1) {
			drawX += 5;
			MainCanvas.drawSprite(graphics, cursorImage, drawX, y, iconOffset + thousands * 5, 0, 5, 7, 20, false, false, false, 0);
		}
		if (hundreds != -1) {
			drawX += 5;
			MainCanvas.drawSprite(graphics, cursorImage, drawX, y, iconOffset + hundreds * 5, 0, 5, 7, 20, false, false, false, 0);
		}
		if (tens != -1) {
			drawX += 5;
			MainCanvas.drawSprite(graphics, cursorImage, drawX, y, iconOffset + tens * 5, 0, 5, 7, 20, false, false, false, 0);
		}
		if (ones != -1) {
			drawX += 5;
			MainCanvas.drawSprite(graphics, cursorImage, drawX, y, iconOffset + ones * 5, 0, 5, 7, 20, false, false, false, 0);
		}
	}

	/**
	 * Draws the terrain icon for the cursor's cell with its two stats. A plain cell maps type 7 to
	 * frame 2 and types 8 to 11 and 13 to frame 0. An overlay uses frame subtype − 7, shifted to
	 * show the lower 20×20 part of the tall 16 and 22 frames. Types 23, 25 and 26 get frame 0
	 * drawn underneath first. stats[1] goes in the upper row and stats[0] in the lower.
	 */
	private void drawTileInfo(int x, int y) {
		int col = (cursorX + scrollX) / 20;
		int row = (cursorY + scrollY) / 20;
		int cellType = board.getSubtype(board.cells[row * MapLoader.mapWidth + col]);
		int frameX;
		int frameY;
		if (cellType == 0) {
			cellType = board.getTypeBits(board.cells[row * MapLoader.mapWidth + col]);
			switch (cellType) {
			case 7:
				cellType = 2;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
				cellType = 0;
				break;
			default:
				break;
			}
			frameX = this.frameX[cellType];
			frameY = this.frameY[cellType];
		} else {
			if (cellType == 87 || cellType == 89 || cellType == 88) {
				cellType = 22;
			} else if (cellType == 90) {
				cellType = 16;
			}
			frameX = this.frameX[cellType - 7];
			frameY = this.frameY[cellType - 7];
			switch (cellType) {
			case 16:
				frameY += 20;
				break;
			case 22:
				frameX += 10;
				frameY += 20;
				break;
			default:
				break;
			}
		}
		if (cellType == 23 || cellType == 25 || cellType == 26) {
			MainCanvas.drawSprite(graphics, tileImage, x, y, 0, 0, 20,
					20, 20, false, false, false, 0);
		}
		MainCanvas.drawSprite(graphics, tileImage, x, y, frameX, frameY,
				20, 20, 20, false, false, false, 0);
		MainCanvas.drawSprite(graphics, cursorImage, x + 2, y + 3,
				70, 0, 6, 7, 20, false, false, false, 0);
		MainCanvas.drawSprite(graphics, cursorImage, x + 2, y + 13,
				76, 0, 6, 7, 20, false, false, false, 0);
		int[] stats = tileStats(col, row);
		MainCanvas.drawSprite(graphics, cursorImage,
				x + 13, y + 13,
				digitSheetX + stats[0] * 5, 0, 5, 7, 20, false, false,
				false, 0);
		MainCanvas.drawSprite(graphics, cursorImage,
				x + 13, y + 3,
				digitSheetX + stats[1] * 5, 0, 5, 7, 20, false, false,
				false, 0);
	}

	/**
	 * Returns two small stats for a cell, using the subtype when there is one and the type bits
	 * otherwise. stats[0] is the cost tryReach takes from the move budget, and chooseMoveTarget
	 * ranks cells by stats[1]. Examples: subtype 23 gives {3, 2}, a plain type 3 gives {2, 0}, and
	 * any subtype not listed, such as a scattered target, gives {2, 3}.
	 */
	private int[] tileStats(int col, int row) {
		int[] stats = { 0, 0 };
		int cellValue = board.getSubtype(board.cells[row
				* MapLoader.mapWidth + col]);
		if (cellValue == 0) {
			cellValue = board.getTypeBits(board.cells[row
					* MapLoader.mapWidth + col]);
		}
		switch (cellValue) {
		case 23:
			stats[0] = 3;
			stats[1] = 2;
			break;
		case 25:
		case 26:
			stats[0] = 2;
			stats[1] = 1;
			break;
		case 0:
		case 1:
		case 2:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
			stats[0] = 1;
			break;
		case 3:
			stats[0] = 2;
			stats[1] = 0;
			break;
		default:
			stats[0] = 2;
			stats[1] = 3;
			break;
		}
		return stats;
	}

	/**
	 * Routes a key press by gameState and, in state 1, by activeUnit.actionState; keys are ignored
	 * while the opening banner is up. In state 11 any key leaves for the result screen, which
	 * counts as won if playerUnits is still non-null.
	 */
	public void onKey(int key) {
		if (cursorVisible) {
			return;
		}
		switch (gameState) {
		case 0:
			handleMapKey(key);
			break;
		case 1:
			switch (activeUnit.actionState) {
			case 0:
				handleCursorKey(key);
				break;
			case 4:
				handleWaypointKey(key);
				break;
			case 6:
				handleUnitKey(key);
				break;
			default:
				break;
			}
			break;
		case 2:
			subDialog.handleKey(key);
			break;
		case 11:
			releaseImages();
			if (playerUnits != null) {
				MainCanvas.battleWon = true;
			} else {
				MainCanvas.battleWon = false;
			}
			MainCanvas.gameState = MainCanvas.STATE_RESULT;
			break;
		case 17:
			switch (key) {
			// Only keys −5 and 53 close the unit card.
			case -5:
			case 53:
				inspectedUnit = null;
				gameState = savedState;
				savedState = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cycles targetUnit through adjacentUnits, wrapping around in both directions. Confirm starts
	 * the attack (actionState 2), and cancel goes to state 14, which puts the unit back.
	 */
	private void handleUnitKey(int key) {
		switch (key) {
		case -7:
			activeUnit.actionState = 0;
			gameState = 14;
			combatPending = false;
			break;
		case -5:
		case 53:
			lastPathCell = null;
			pathCells.removeAllElements();
			activeUnit.actionState = 2;
			combatPending = false;
			menuIndex = 0;
			break;
		case -4:
		case -1:
		case 50:
		case 54:
			// The selection wraps around: with three units and menuIndex 0, this key selects index
			// 2.
			if (menuIndex > 0) {
				targetUnit = (Unit) adjacentUnits
						.elementAt(--menuIndex);
				break;
			}
			menuIndex = adjacentUnits.size() - 1;
			targetUnit = (Unit) adjacentUnits
					.elementAt(menuIndex);
			break;
		case -3:
		case -2:
		case 52:
		case 56:
			if (menuIndex < adjacentUnits.size() - 1) {
				targetUnit = (Unit) adjacentUnits
						.elementAt(++menuIndex);
				break;
			}
			menuIndex = 0;
			targetUnit = (Unit) adjacentUnits
					.elementAt(menuIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Steps stepTarget through pathTargets without wrapping, unlike handleUnitKey. Confirming sets
	 * actionState 7, which drawPhase resolves against stepTarget.
	 */
	private void handleWaypointKey(int key) {
		switch (key) {
		case -7:
			activeUnit.actionState = 0;
			gameState = 14;
			combatPending = false;
			break;
		case -5:
		case 53:
			activeUnit.actionState = 7;
			menuIndex = 0;
			break;
		case -2:
		case 56:
			if (menuIndex < pathTargets.size() - 1) {
				stepTarget = (DigitSplitter) pathTargets
						.elementAt(++menuIndex);
			}
			break;
		case -1:
		case 50:
			if (menuIndex > 0) {
				stepTarget = (DigitSplitter) pathTargets
						.elementAt(--menuIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles keys while the player picks a destination. Every cursor move is followed by
	 * updatePath, so the drawn route follows the cursor. Cancel returns to state 0 with the
	 * overlay off.
	 */
	private void handleCursorKey(int key) {
		switch (key) {
		case -7:
			activeUnit.actionState = 0;
			gameState = 0;
			pathCells.removeAllElements();
			choosingMove = false;
			return;
		case -5:
		case 53: {
			int col = (cursorX + scrollX) / 20;
			int row = (cursorY + scrollY) / 20;
			// Only a reachable cell (team bit 1) that is empty and not the unit's own starts the
			// walk. Setting choosingMove to false hides the overlay.
			if (board.getTeam(board.cells[row
					* MapLoader.mapWidth + col]) == 1) {
				if (board.getHealth(board.cells[row
						* MapLoader.mapWidth + col]) == 0) {
					if (col == ((Unit) playerUnits
							.elementAt(selectedUnitIndex)).attackFactor
							&& row == ((Unit) playerUnits
									.elementAt(selectedUnitIndex)).defenseFactor) {
						return;
					}
					activeUnit = (Unit) playerUnits
							.elementAt(selectedUnitIndex);
					choosingMove = false;
					activeUnit.actionState = 1;
					lastActionTime = System.currentTimeMillis();
				}
			}
			return;
		}
		case -4:
		case 54:
			moveCursor((byte) 3);
			break;
		case -3:
		case 52:
			moveCursor((byte) 4);
			break;
		case -2:
		case 56:
			moveCursor((byte) 1);
			break;
		case -1:
		case 50:
			moveCursor((byte) 2);
			break;
		default:
			break;
		}
		updatePath();
	}

	/**
	 * Adjusts pathCells to the cursor cell by hand: a cell already on the path cuts the path back
	 * to it, and a new reachable cell is appended. Example: route [S, A, B] with the cursor on A
	 * becomes [S, A].
	 */
	public void markPathCell(byte param) {
		BytePoint pos = new BytePoint(
				(byte) ((cursorX + scrollX) / 20),
				(byte) ((cursorY + scrollY) / 20));
		for (int i = 0; i < pathCells.size(); i++) {
			BytePoint existing = (BytePoint) pathCells
					.elementAt(i);
			if (existing.x == pos.x && existing.y == pos.y) {
				pathCells.setSize(i + 1);
				lastPathCell = (BytePoint) pathCells
						.lastElement();
				return;
			}
		}
		if (board.getTeam(board.cells[pos.y
				* MapLoader.mapWidth + pos.x]) == 1) {
			pathCells.addElement(pos);
			lastPathCell = (BytePoint) pathCells
					.lastElement();
		}
	}

	/**
	 * Works like markPathCell, but joins a new reachable cell through buildPath, and leaving the
	 * reach sets pathBlocked so the next rebuild starts over. On every path through this method,
	 * lastPathCell ends at the route's last cell.
	 */
	public void updatePath() {
		BytePoint pos = new BytePoint(
				(byte) ((cursorX + scrollX) / 20),
				(byte) ((cursorY + scrollY) / 20));
		for (int i = 0; i < pathCells.size(); i++) {
			BytePoint existing = (BytePoint) pathCells
					.elementAt(i);
			if (existing.x == pos.x && existing.y == pos.y) {
				pathCells.setSize(i + 1);
				lastPathCell = (BytePoint) pathCells
						.lastElement();
				return;
			}
		}
		if (board.getTeam(board.cells[pos.y
				* MapLoader.mapWidth + pos.x]) == 1) {
			buildPath(pathCells, pos);
		} else {
			pathBlocked = true;
		}
		lastPathCell = (BytePoint) pathCells.lastElement();
	}

	/**
	 * Ends a side's turn once movedCount equals the group size. It resets ranks and shows the turn
	 * banner (state 15), which then switches to nextState. It resets movedCount and sets
	 * turnFinished, which the enemy loop uses to pan before the next unit. Otherwise it returns
	 * false and changes nothing.
	 */
	private boolean allUnitsMoved(Vector group) {
		if (movedCount == group.size()) {
			switch (gameState) {
			// Player turn over: every unit is reset to actionState 0, and the enemy banner follows
			// (nextState 10).
			case 1:
				for (int i = 0; i < movedCount; i++) {
					((Unit) group.elementAt(i)).actionState = 0;
				}
				refreshFlag = true;
				lastPathCell = null;
				pathCells.removeAllElements();
				// activeUnit is null if the player's last acting unit died, and the enemy turn
				// needs a unit to read.
				if (activeUnit == null) {
					activeUnit = (Unit) enemyUnits.firstElement();
				}
				nextState = 10;
				gameState = 15;
				lastActionTime = System.currentTimeMillis();
				break;
			case 9:
				refreshFlag = true;
				if (playerAttacking) {
					nextState = 13;
				} else {
					nextState = 10;
				}
				gameState = 15;
				lastActionTime = System.currentTimeMillis();
				break;
			// Enemy turn over. If the last enemy to act died, it is cleared from its cell,
			// recorded and removed before the others are reset; then the player banner follows.
			case 10:
				if (activeUnit.actionState == 9) {
					board.cells[activeUnit.defenseFactor
							* MapLoader.mapWidth + activeUnit.attackFactor] = board
							.setHealth(
									board.cells[activeUnit.defenseFactor
											* MapLoader.mapWidth + activeUnit.attackFactor],
									0);
					insertSorted(MainCanvas.deadEnemyUnits, activeUnit.armyIndex);
					group.removeElement(activeUnit);
				}
				for (int i = 0; i < group.size(); i++) {
					((Unit) group.elementAt(i)).actionState = 0;
				}
				refreshFlag = true;
				currentUnitIndex = 0;
				lastPathCell = null;
				pathCells.removeAllElements();
				nextState = 13;
				gameState = 15;
				lastActionTime = System.currentTimeMillis();
				break;
			default:
				break;
			}
			movedCount = 0;
			turnFinished = true;
			return true;
		}
		return false;
	}

	/**
	 * Outlines the reachable area. For each cell in reachCells, an edge is drawn wherever the
	 * neighbour is off the map or not marked reachable, so cells surrounded by reachable cells get
	 * no lines.
	 */
	private void drawPathBorders() {
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < reachCells.size(); i++) {
			byte cx = ((BytePoint) reachCells.elementAt(i)).x;
			byte cy = ((BytePoint) reachCells.elementAt(i)).y;
			if (cy == 0 || board.getTeam(board.cells[(cy - 1)
					* MapLoader.mapWidth + cx]) == 0) {
				graphics.drawLine(cx * 20 - scrollX, cy * 20
						- scrollY + 1, (cx + 1) * 20 - scrollX, cy
						* 20 - scrollY + 1);
			}
			if (cy == MapLoader.mapHeight - 1 || board
					.getTeam(board.cells[(cy + 1)
							* MapLoader.mapWidth + cx]) == 0) {
				graphics.drawLine(cx * 20 - scrollX, (cy + 1)
						* 20 - scrollY, (cx + 1) * 20 - scrollX,
						(cy + 1) * 20 - scrollY);
			}
			if (cx == 0 || board.getTeam(board.cells[cy
					* MapLoader.mapWidth + cx - 1]) == 0) {
				graphics.drawLine(cx * 20 - scrollX, cy * 20
						- scrollY + 1, cx * 20 - scrollX, (cy + 1)
						* 20 - scrollY);
			}
			if (cx == MapLoader.mapWidth - 1 || board
					.getTeam(board.cells[cy
							* MapLoader.mapWidth + cx + 1]) == 0) {
				graphics.drawLine((cx + 1) * 20 - scrollX, cy
						* 20 - scrollY + 1, (cx + 1) * 20 - scrollX,
						(cy + 1) * 20 - scrollY);
			}
		}
	}

	/**
	 * Draws the route as lines between cell centres and puts the marker on lastPathCell; a route
	 * holding only the start cell draws nothing.
	 */
	public void drawPath() {
		int last = pathCells.size() - 1;
		if (last > 0) {
			graphics.setColor(255, 255, 255);
			for (int i = 0; i < last; i++) {
				int fromX = ((BytePoint) pathCells.elementAt(i)).x
						* 20 + 10 - scrollX;
				int fromY = ((BytePoint) pathCells.elementAt(i)).y
						* 20 + 10 - scrollY;
				if (pathCells.elementAt(i + 1) != null) {
					int toX = ((BytePoint) pathCells.elementAt(i + 1)).x
							* 20 + 10 - scrollX;
					int toY = ((BytePoint) pathCells.elementAt(i + 1)).y
							* 20 + 10 - scrollY;
					graphics.drawLine(fromX, fromY, toX, toY);
				}
			}
			MainCanvas
					.drawSprite(
							graphics,
							soldierImage,
							lastPathCell.x * 20 - scrollX
									+ 8,
							lastPathCell.y * 20 - scrollY
									+ 2, 42, 0,
							7,
							17,
							20, false, true,
							false, 0);
		}
	}

	// breadth-first flood of the reachable area, using pathCells as the queue
	private void spreadReach(int param) {
		// Dequeues one cell per call and moves it to reachCells. It then queues the cell's on-map
		// neighbours through tryReach with the cell's remaining budget and recurses. The call
		// depth therefore grows with the number of cells reached.
		if (pathCells.size() == 0) {
			// The queue is drained. Interior cells are pruned only when the flood runs while
			// gameState is 1.
			if (gameState == 1) {
				pruneRedundant(reachCells);
			}
			return;
		}
		BytePoint pos = (BytePoint) pathCells.firstElement();
		byte cx = pos.x;
		byte cy = pos.y;
		reachCells.addElement(pos);
		pathCells.removeElementAt(0);
		int remaining = ((Integer) pathCosts.elementAt(0)).intValue();
		if (cy > 0) {
			tryReach(cx, (byte) (cy - 1), remaining);
		}
		if (cx > 0) {
			tryReach((byte) (cx - 1), cy, remaining);
		}
		if (cy < MapLoader.mapHeight - 1) {
			tryReach(cx, (byte) (cy + 1), remaining);
		}
		if (cx < MapLoader.mapWidth - 1) {
			tryReach((byte) (cx + 1), cy, remaining);
		}
		pathCosts.removeElementAt(0);
		spreadReach(reachLimit--);
	}

	/**
	 * Queues (x, y) when it is not marked yet and the budget left is strictly greater than its
	 * cost, storing the new budget. With moveRange 4 over cost-1 cells the budgets go 4, 3, 2, 1,
	 * so the unit reaches three cells out. Cells are marked on first arrival, so a later, cheaper
	 * route does not queue them again. Occupied cells are not excluded here; handleCursorKey and
	 * chooseMoveTarget test the occupant when a destination is picked.
	 */
	private void tryReach(byte x, byte y, int remaining) {
		int[] stats = tileStats(x, y);
		if (remaining > stats[0] && !isReached(x, y)) {
			pathCosts.addElement(new Integer(remaining - stats[0]));
			BytePoint pos = new BytePoint(x, y);
			pathCells.addElement(pos);
			if (board.getTeam(board.cells[y
					* MapLoader.mapWidth + x]) == 0) {
				board.cells[y * MapLoader.mapWidth + x] = board
						.setTeam(
								board.cells[y * MapLoader.mapWidth + x],
								1);
			}
		}
	}

	/**
	 * A cell counts as reached when its team bit is 1, as set by startMove and tryReach.
	 */
	private boolean isReached(int x, int y) {
		if (board.getTeam(board.cells[y * MapLoader.mapWidth + x]) == 1) {
			return true;
		}
		return false;
	}

	// drops inner cells whose four neighbours are all reachable
	private void pruneRedundant(Vector route) {
		// Removes cells in place, stepping i back after each removal so the next cell is not
		// skipped; cells on the map's edge always stay.
		for (int i = 0; i < route.size(); i++) {
			BytePoint pos = (BytePoint) route.elementAt(i);
			byte ox = pos.x;
			byte oy = pos.y;
			if (ox != 0 && ox != MapLoader.mapWidth - 1
					&& oy != 0 && oy != MapLoader.mapHeight - 1
					&& board.getTeam(board.cells[oy
							* MapLoader.mapWidth + ox - 1]) == 1
					&& board.getTeam(board.cells[oy
							* MapLoader.mapWidth + ox + 1]) == 1
					&& board.getTeam(board.cells[(oy - 1)
							* MapLoader.mapWidth + ox]) == 1
					&& board.getTeam(board.cells[(oy + 1)
							* MapLoader.mapWidth + ox]) == 1) {
				route.removeElementAt(i--);
			}
		}
	}

	// breadth-first search from the route's start to dest over reachable cells
	private void buildPath(Vector route, BytePoint dest) {
		// The route's first cell is the start. The search runs breadth-first over cells marked
		// reachable, with closed serving as both its queue and its visited list.
		BytePoint first = (BytePoint) route.elementAt(0);
		Vector track = new Vector();
		Vector opened = new Vector();
		Vector closed = new Vector();
		closed.addElement(first);
		int i;
		for (i = 0; i < closed.size(); i++) {
			BytePoint cur = (BytePoint) closed.elementAt(i);
			byte cx = cur.x;
			byte cy = cur.y;
			if (cy > 0) {
				// A neighbour equal to dest ends the search before any mark test, so dest itself
				// need not be marked; the cell that found it becomes the last one before dest.
				if (cx == dest.x && cy - 1 == dest.y) {
					track.addElement(closed.elementAt(i));
					break;
				}
				if (board.getTeam(board.cells[(cy - 1)
						* MapLoader.mapWidth + cx]) == 1
						&& !containsCell(closed, cx, cy - 1)) {
					closed.addElement(new BytePoint(cx,
							(byte) (cy - 1)));
					// opened[j] records the index of the cell that closed[j + 1] was reached from,
					// so opened.elementAt(i − 1) is the parent of closed[i].
					opened.addElement(new Integer(i));
				}
			}
			if (cy < MapLoader.mapHeight - 1) {
				if (cx == dest.x && cy + 1 == dest.y) {
					track.addElement(closed.elementAt(i));
					break;
				}
				if (board.getTeam(board.cells[(cy + 1)
						* MapLoader.mapWidth + cx]) == 1
						&& !containsCell(closed, cx, cy + 1)) {
					closed.addElement(new BytePoint(cx,
							(byte) (cy + 1)));
					opened.addElement(new Integer(i));
				}
			}
			if (cx > 0) {
				if (cx - 1 == dest.x && cy == dest.y) {
					track.addElement(closed.elementAt(i));
					break;
				}
				if (board.getTeam(board.cells[cy
						* MapLoader.mapWidth + cx - 1]) == 1
						&& !containsCell(closed, cx - 1, cy)) {
					closed.addElement(new BytePoint(
							(byte) (cx - 1), cy));
					opened.addElement(new Integer(i));
				}
			}
			if (cx < MapLoader.mapWidth - 1) {
				if (cx + 1 == dest.x && cy == dest.y) {
					track.addElement(closed.elementAt(i));
					break;
				}
				if (board.getTeam(board.cells[cy
						* MapLoader.mapWidth + cx + 1]) == 1
						&& !containsCell(closed, cx + 1, cy)) {
					closed.addElement(new BytePoint(
							(byte) (cx + 1), cy));
					opened.addElement(new Integer(i));
				}
			}
		}
		// follow the parent indices back to the start
		if (i != 0) {
			int idx;
			// Example: start S is closed[0]. Its neighbours A and B become entries 1 and 2 with
			// parent 0, and C, found from A, becomes entry 3 with parent 1, so opened is [0, 0,
			// 1]. If dest borders C (i = 3), track becomes C, A, S.
			for (; (idx = ((Integer) opened
					.elementAt(i - 1)).intValue()) != 0; i = idx) {
				track.addElement(closed.elementAt(idx));
			}
			track.addElement(closed.elementAt(idx));
		}
		// The route is replaced by the reversed track, start first, when the cursor had left the
		// reach or the track is strictly shorter; otherwise dest is simply appended. For example,
		// with route [S, A] and the cursor moved to B next to A, the track [A, S] has equal
		// length, so [S, A] is kept and becomes [S, A, B].
		if (pathBlocked) {
			pathBlocked = false;
			route.setSize(0);
			int size = track.size();
			while (size > 0) {
				size--;
				route.addElement(track.elementAt(size));
			}
		} else if (track.size() < route.size()) {
			route.setSize(0);
			int size = track.size();
			while (size > 0) {
				size--;
				route.addElement(track.elementAt(size));
			}
		}
		route.addElement(dest);
		opened.removeAllElements();
		closed.removeAllElements();
		track.removeAllElements();
	}

	/**
	 * Compares cells by coordinates, not by identity.
	 */
	private boolean containsCell(Vector list, int x, int y) {
		for (int i = 0; i < list.size(); i++) {
			if (((BytePoint) list.elementAt(i)).x == x
					&& ((BytePoint) list.elementAt(i)).y == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles keys on the map in state 0. Keys −7 and −6 open menus 8 and 9. Confirming on an
	 * enemy opens its card (state 17). Confirming on a player unit that has not finished opens a
	 * menu chosen by what it can attack.
	 */
	private void handleMapKey(int key) {
		switch (key) {
		case -7:
			subDialog = new MenuController(graphics);
			subDialog.setMenuIndex(8);
			dialogueMode = 5;
			savedState = gameState;
			gameState = 2;
			break;
		case -6:
			subDialog = new MenuController(graphics);
			dialogueMode = 6;
			subDialog.setMenuIndex(9);
			subDialog.setSelection(0);
			savedState = gameState;
			gameState = 2;
			break;
		case -5:
		case 53: {
			int row = (cursorY + scrollY) / 20;
			if (board.getHealth(board.cells[row * MapLoader.mapWidth
					+ (cursorX + scrollX) / 20]) == 2) {
				gameState = 17;
				return;
			}
			pathCells.removeAllElements();
			for (byte k = 0; k < playerUnits.size(); k++) {
				activeUnit = (Unit) playerUnits.elementAt(k);
				if ((cursorX + scrollX) / 20 == activeUnit.attackFactor
						&& (cursorY + scrollY) / 20 == activeUnit.defenseFactor) {
					// A unit in actionState 5 has already acted this turn and cannot be picked
					// again.
					if (activeUnit.actionState == 5) {
						activeUnit = null;
						return;
					}
					boolean enemiesNear = hasAdjacentEnemy();
					// Units whose defense field is 1 and that stand next to a target get menu 2 or
					// menu 3, depending on adjacent enemies. Other units get menu 0 when enemies
					// are adjacent, or menu 7 otherwise.
					if (activeUnit.defense == 1 && findAttackTargets()) {
						subDialog = new MenuController(graphics);
						if (enemiesNear) {
							subDialog.setMenuIndex(2);
							dialogueMode = 7;
						} else {
							subDialog.setMenuIndex(3);
							dialogueMode = 4;
						}
						subDialog.setSelection(0);
						savedState = gameState;
						gameState = 2;
						selectedUnitIndex = k;
						return;
					}
					if (enemiesNear) {
						combatPending = true;
						subDialog = new MenuController(graphics);
						dialogueMode = 4;
						subDialog.setMenuIndex(0);
						subDialog.setSelection(0);
						savedState = gameState;
						gameState = 2;
						selectedUnitIndex = k;
						break;
					}
					subDialog = new MenuController(graphics);
					dialogueMode = 1;
					subDialog.setMenuIndex(7);
					subDialog.setSelection(0);
					savedState = gameState;
					gameState = 2;
					selectedUnitIndex = k;
					return;
				}
			}
			break;
		}
		case -4:
		case 54:
			moveCursor((byte) 3);
			break;
		case -3:
		case 52:
			moveCursor((byte) 4);
			break;
		case -2:
		case 56:
			moveCursor((byte) 1);
			break;
		case -1:
		case 50:
			moveCursor((byte) 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor at most one step per axis toward (col, row) on each call, so calling it
	 * once a frame pans across the map. On arrival it clears turnFinished, which the turn loops
	 * wait for.
	 */
	private void centerOnCell(int col, int row) {
		if (col == (cursorX + scrollX) / 20
				&& row == (cursorY + scrollY) / 20) {
			turnFinished = false;
			if (refreshFlag) {
				refreshFlag = false;
			}
		} else {
			if (col > (cursorX + scrollX)
					/ 20) {
				moveCursor((byte) 3);
			} else if (col < (cursorX + scrollX)
					/ 20) {
				moveCursor((byte) 4);
			}
			if (row > (cursorY + scrollY)
					/ 20) {
				moveCursor((byte) 1);
			} else if (row < (cursorY + scrollY)
					/ 20) {
				moveCursor((byte) 2);
			}
		}
	}

	/**
	 * Direction 1 is down, 2 up, 3 right and 4 left. The cursor moves 20 px at a time until it
	 * reaches the middle stop (78 across, 94 down), where the view scrolls by 20 instead. Moving
	 * right from 60 adds 18 to the cursor and scrolls 2, a total of 20 px, so the cell under it
	 * still advances by one; moving down from 80 likewise adds 14 and scrolls 6.
	 */
	public void moveCursor(byte direction) {
		switch (direction) {
		case 4:
			switch (cursorX) {
			case 96:
				cursorX -= 18;
				scrollBy(-2, 0);
				return;
			case 78:
				scrollBy(-20, 0);
				return;
			case 0:
				return;
			default:
				cursorX -= 20;
				return;
			}
		case 3:
			switch (cursorX) {
			case 156:
				return;
			case 60:
				cursorX += 18;
				scrollBy(2, 0);
				return;
			case 78:
				scrollBy(20, 0);
				return;
			default:
				cursorX += 20;
				return;
			}
		case 2:
			switch (cursorY) {
			case 0:
				return;
			case 108:
				cursorY -= 14;
				scrollBy(0, -6);
				return;
			case 94:
				scrollBy(0, -20);
				return;
			default:
				cursorY -= 20;
				return;
			}
		case 1:
			switch (cursorY) {
			case 80:
				cursorY += 14;
				scrollBy(0, 6);
				return;
			case 188:
				return;
			case 94:
				scrollBy(0, 20);
				return;
			default:
				cursorY += 20;
				return;
			}
		default:
			return;
		}
	}

	/**
	 * Once more than delay ms have passed since lastActionTime, applies whatever the current state
	 * was waiting for, clears animating and returns true; otherwise returns false. Callers that
	 * repeat a wait reset lastActionTime themselves.
	 */
	private boolean advanceTimer(int delay) {
		if (lastActionTime != 0L
				&& System.currentTimeMillis() - lastActionTime > delay) {
			switch (gameState) {
			case 0:
				cursorVisible = false;
				break;
			case 1:
			case 10:
				switch (activeUnit.actionState) {
				case 2:
					if (attackPhase) {
						// The target died. Its cell is cleared and it is removed from the
						// defending side's list: enemyUnits in the player's turn, playerUnits in
						// the enemy's. A random dialogue then shows for the fallen unit. A side
						// left empty ends the battle.
						if (targetUnit.value == 0) {
							board.cells[targetUnit.defenseFactor
									* MapLoader.mapWidth + targetUnit.attackFactor] = board
									.setHealth(
											board.cells[targetUnit.defenseFactor
													* MapLoader.mapWidth + targetUnit.attackFactor],
											0);
							if (gameState == 1) {
								insertSorted(MainCanvas.deadEnemyUnits, targetUnit.armyIndex);
								enemyUnits.removeElement(targetUnit);
								if (enemyUnits.size() == 0) {
									enemyUnits = null;
									gameState = 11;
								}
								activeUnit.actionState = 10;
							} else {
								insertSorted(MainCanvas.deadUnits, targetUnit.armyIndex);
								playerUnits.removeElement(targetUnit);
								if (playerUnits.size() == 0) {
									playerUnits = null;
									gameState = 11;
								}
								activeUnit.actionState = 10;
							}
							fallenUnit = targetUnit;
							targetUnit = null;
							randomIndex = (byte) MainCanvas.randomInt(5,
									true);
							lastActionTime = System.currentTimeMillis();
							return true;
						}
						// Otherwise the attacker may have died from the return hit. It then shows
						// its own dialogue, and state 10 later hands it to actionState 9.
						if (activeUnit.value == 0) {
							fallenUnit = activeUnit;
							randomIndex = (byte) MainCanvas.randomInt(5,
									true);
							lastActionTime = System.currentTimeMillis();
							activeUnit.actionState = 10;
						} else {
							activeUnit.actionState = 5;
						}
						attackPhase = false;
					}
					break;
				case 7:
					// Each hit takes 5, and the target falls only once hitPoints drops below 0.
					// Starting from 10, the hits leave 5, 0 and then -5, so the third hit clears
					// it.
					stepTarget.hitPoints -= 5;
					if (stepTarget.hitPoints < 0) {
						switch (stepTarget.kind) {
						// Kind 0 lowers MainCanvas.targetCount. Kind 1 clears the subtype of the
						// cell above the target; kind 2 clears the cells above, left and right of
						// it and marks the same 3×2 block as the constructor.
						case 0:
							MainCanvas.targetCount--;
							break;
						case 1:
							board.cells[(stepTarget.param3 - 1)
									* MapLoader.mapWidth + stepTarget.param2] = board
									.setSubtype(
											board.cells[(stepTarget.param3 - 1)
													* MapLoader.mapWidth + stepTarget.param2],
											0);
							break;
						case 2: {
							board.cells[(stepTarget.param3 - 1)
									* MapLoader.mapWidth + stepTarget.param2] = board
									.setSubtype(
											board.cells[(stepTarget.param3 - 1)
													* MapLoader.mapWidth + stepTarget.param2],
											0);
							board.cells[stepTarget.param3
									* MapLoader.mapWidth + stepTarget.param2 - 1] = board
									.setSubtype(
											board.cells[stepTarget.param3
													* MapLoader.mapWidth + stepTarget.param2 - 1],
											0);
							board.cells[stepTarget.param3
									* MapLoader.mapWidth + stepTarget.param2 + 1] = board
									.setSubtype(
											board.cells[stepTarget.param3
													* MapLoader.mapWidth + stepTarget.param2 + 1],
											0);
							int col = stepTarget.param2 - 1;
							int row = stepTarget.param3 - 1;
							int k = 1;
							while (k < 7) {
								board.cells[row
										* MapLoader.mapWidth + col] = board
										.setAction(
												board.cells[row
														* MapLoader.mapWidth + col],
												1);
								if (k == 3) {
									row++;
									col -= 3;
								}
								k++;
								col++;
							}
							break;
						}
						default:
							break;
						}
						// The target's own cell becomes subtype 24, which drawMap draws with frame
						// 17.
						board.cells[stepTarget.param3
								* MapLoader.mapWidth + stepTarget.param2] = board
								.setSubtype(
										board.cells[stepTarget.param3
												* MapLoader.mapWidth + stepTarget.param2],
										24);
						attackTargets.removeElement(stepTarget);
					}
					// Each hit uses up the unit's action, whether or not the target fell.
					activeUnit.actionState = 5;
					break;
				case 10:
					attackPhase = false;
					fallenUnit = null;
					// An attacker killed in the exchange goes to actionState 9 after its dialogue, and
					// the turn loop removes it there.
					if (activeUnit.value == 0) {
						activeUnit.actionState = 9;
						break;
					}
					activeUnit.actionState = 5;
					break;
				default:
					break;
				}
				break;
			// nextState picks what follows the banner: 10 for the enemy turn, 13 for the player's.
			case 15:
				gameState = nextState;
				break;
			default:
				break;
			}
			animating = false;
			return true;
		}
		return false;
	}

	/**
	 * Picks targetUnit for the active enemy among the player units orthogonally next to it, and
	 * returns whether it found one. Example for an attacker with nameIndex 4 that sees A
	 * (nameIndex 7, value 100) and then B (nameIndex 1, value 300): B replaces A because B is in
	 * group 0–2 and A is not, despite B's higher value. A unit with nameIndex 9 to 11 then also
	 * checks cells two away, where any unit with a lower value wins, whatever its type.
	 */
	private boolean findNeighborEnemy() {
		targetUnit = null;
		for (int i = 0; i < playerUnits.size(); i++) {
			Unit other = (Unit) playerUnits.elementAt(i);
			if ((other.attackFactor == activeUnit.attackFactor - 1 && other.defenseFactor == activeUnit.defenseFactor)
					|| (other.attackFactor == activeUnit.attackFactor + 1 && other.defenseFactor == activeUnit.defenseFactor)
					|| (other.defenseFactor == activeUnit.defenseFactor - 1 && other.attackFactor == activeUnit.attackFactor)
					|| (other.defenseFactor == activeUnit.defenseFactor + 1 && other.attackFactor == activeUnit.attackFactor)) {
				if (targetUnit == null) {
					targetUnit = (Unit) playerUnits.elementAt(i);
				} else {
					// prefer a type we are strong against, then the weakest unit
					switch (activeUnit.nameIndex) {
					case 0:
					case 1:
					case 2:
						if (targetUnit.nameIndex == 6
								|| targetUnit.nameIndex == 8
								|| targetUnit.nameIndex == 7) {
							if ((other.nameIndex == 6
									|| other.nameIndex == 8
									|| other.nameIndex == 7)
									&& other.value < targetUnit.value) {
								targetUnit = other;
							}
						} else if (other.nameIndex == 6
								|| other.nameIndex == 8
								|| other.nameIndex == 7) {
							targetUnit = other;
						} else if (other.value < targetUnit.value) {
							targetUnit = other;
						}
						break;
					case 3:
					case 4:
					case 5:
						if (targetUnit.nameIndex == 0
								|| targetUnit.nameIndex == 1
								|| targetUnit.nameIndex == 2) {
							if ((other.nameIndex == 0
									|| other.nameIndex == 1
									|| other.nameIndex == 2)
									&& other.value < targetUnit.value) {
								targetUnit = other;
							}
						} else if (other.nameIndex == 0
								|| other.nameIndex == 1
								|| other.nameIndex == 2) {
							targetUnit = other;
						} else if (other.value < targetUnit.value) {
							targetUnit = other;
						}
						break;
					case 6:
					case 7:
					case 8:
						if (targetUnit.nameIndex == 3
								|| targetUnit.nameIndex == 4
								|| targetUnit.nameIndex == 5) {
							if ((other.nameIndex == 3
									|| other.nameIndex == 4
									|| other.nameIndex == 5)
									&& other.value < targetUnit.value) {
								targetUnit = other;
							}
						} else if (other.nameIndex == 3
								|| other.nameIndex == 4
								|| other.nameIndex == 5) {
							targetUnit = other;
						} else if (other.value < targetUnit.value) {
							targetUnit = other;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		if (activeUnit.nameIndex == 9 || activeUnit.nameIndex == 10
				|| activeUnit.nameIndex == 11) {
			for (int i = 0; i < playerUnits.size(); i++) {
				Unit other = (Unit) playerUnits.elementAt(i);
				if ((other.attackFactor == activeUnit.attackFactor - 2 && other.defenseFactor == activeUnit.defenseFactor)
						|| (other.attackFactor == activeUnit.attackFactor + 2 && other.defenseFactor == activeUnit.defenseFactor)
						|| (other.defenseFactor == activeUnit.defenseFactor - 2 && other.attackFactor == activeUnit.attackFactor)
						|| (other.defenseFactor == activeUnit.defenseFactor + 2 && other.attackFactor == activeUnit.attackFactor)) {
					if (targetUnit == null) {
						targetUnit = (Unit) playerUnits.elementAt(i);
					} else if (other.value < targetUnit.value) {
						targetUnit = (Unit) playerUnits.elementAt(i);
					}
				}
			}
		}
		if (targetUnit != null) {
			// damageX and damageY are the screen position where the attacker's floating number
			// starts.
			activeUnit.damageX = activeUnit.attackFactor
					* 20 - scrollX;
			activeUnit.damageY = activeUnit.defenseFactor
					* 20 - scrollY;
			return true;
		}
		return false;
	}

	/**
	 * Inserts val before the first smaller element, keeping the list in descending order; equal
	 * values go after those already present. Example: [9, 5, 2] with 6 becomes [9, 6, 5, 2], and
	 * with 5 becomes [9, 5, 5, 2].
	 */
	private void insertSorted(Vector list, int val) {
		for (int i = 0; i < list.size(); i++) {
			if (val > ((Integer) list.elementAt(i))
					.intValue()) {
				list.insertElementAt(new Integer(val), i);
				return;
			}
		}
		list.addElement(new Integer(val));
	}
}
