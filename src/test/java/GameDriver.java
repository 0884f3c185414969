import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet1 in headless MicroEmulator, in this JVM, and presses keys on its
 * MainCanvas the way the phone does. Key codes are the emulator's: -1 up, -2 down, -3 left,
 * -4 right, -5 select, -6 left soft, -7 right soft, 42 star.
 */
public class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42;

    static MainCanvas canvas;

    static MainCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDlet1"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            long end = System.currentTimeMillis() + 10000;
            while (!(Display.getDisplay(midlet).getCurrent() instanceof MainCanvas)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the canvas never showed");
                }
                Thread.sleep(50);
            }
            canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /**
     * Presses each key, waits for the game loop to take it and draw its frame, and fails if the
     * loop has died.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            waitUntil("the key to be taken", () -> MainCanvas.keyHead == MainCanvas.keyTail, 3000);
            Thread.sleep(230);
            Thread loop = (Thread) get(canvas, "gameThread");
            if (loop == null || !loop.isAlive()) {
                throw new AssertionError("the game loop has stopped");
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field, private or static, of the object or of the class given. */
    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    static int intOf(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static CityView map() throws Exception {
        return (CityView) get(canvas, "mapScreen");
    }

    static BattleScreen battle() throws Exception {
        return (BattleScreen) get(canvas, "battleScreen");
    }

    /** From the start, skips the three splash screens to the title menu. */
    static void toTitle() throws Exception {
        start();
        waitUntil("the first splash", () -> MainCanvas.gameState == 8, 5000);
        press(SELECT, SELECT, SELECT);
        waitUntil("the title menu", () -> intOf(canvas, "introTicks") >= 80, 3000);
    }

    /** From the title: 开始游戏, both story pages, and the first city (撒特) confirmed. */
    static CityView newGame() throws Exception {
        while (intOf(canvas, "menuIndex") != 0) {
            press(LEFT);
        }
        press(SELECT, SELECT, SELECT, SELECT, SELECT);
        return map();
    }

    /** Leaves whatever is on screen for the title, through the game's own exit state 10. */
    static void backToTitle() throws Exception {
        if (canvas == null) {
            toTitle();
            return;
        }
        MainCanvas.gameState = 10;
        waitUntil("the title", () -> MainCanvas.gameState == 8, 3000);
        // what the battle menu's 退出游戏 also empties, should a failed test have left a battle
        MainCanvas.playerUnits.removeAllElements();
        MainCanvas.enemyUnits.removeAllElements();
        MainCanvas.deadUnits.removeAllElements();
        MainCanvas.deadEnemyUnits.removeAllElements();
    }

    /** Makes every MainCanvas.randomInt draw the same number until the next call. */
    static void fixRandom(final int value) throws Exception {
        set(MainCanvas.class, "random", value < 0 ? new java.util.Random() : new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static int[] cursorCell() throws Exception {
        BattleScreen b = battle();
        return new int[] {(intOf(b, "cursorX") + intOf(b, "scrollX")) / 20, (intOf(b, "cursorY") + intOf(b, "scrollY")) / 20};
    }

    /** Moves the battle cursor cell by cell, one key a step, to (col, row). */
    static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 40; i++) {
            int[] at = cursorCell();
            if (at[0] != col) {
                press(at[0] < col ? RIGHT : LEFT);
            } else if (at[1] != row) {
                press(at[1] < row ? DOWN : UP);
            } else {
                return;
            }
        }
        throw new AssertionError("the cursor never reached " + col + "," + row);
    }

    /** Puts the cursor on the unit and selects it, which opens its menu. */
    static MenuController selectUnit(Unit unit) throws Exception {
        cursorTo(unit.attackFactor, unit.defenseFactor);
        press(SELECT);
        waitUntil("the unit menu", () -> BattleScreen.gameState == 2, 2000);
        return BattleScreen.subDialog;
    }

    /** Picks the menu item by its label, pressing down to it. */
    static void choose(String label) throws Exception {
        MenuController menu = BattleScreen.subDialog;
        String[] items = menuItems(menu);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(label)) {
                int[] selected = (int[]) get(menu, "selectedIndices");
                int index = intOf(menu, "menuIndex");
                while (selected[index] != i) {
                    press(DOWN);
                }
                press(SELECT);
                return;
            }
        }
        throw new AssertionError(label + " is not in the menu");
    }

    static String[] menuItems(MenuController menu) throws Exception {
        String[] names = {"mainMenu", "attackMenu", "unitMenu", "cityMenu", "destroyMenu", "buildMenu", "endMenu", "infoMenu",
            "turnEndMenu"};
        int index = intOf(menu, "menuIndex");
        return index == 9 ? MainCanvas.soundMenuItems : (String[]) get(menu, names[index]);
    }
}
