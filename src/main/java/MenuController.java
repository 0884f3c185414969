/*
 * Keeps ten menus (indices 0..9) plus a counted-only slot 10, each with its own remembered
 * selection, and turns key presses into selection moves or state changes in BattleScreen and
 * MainCanvas. The caller picks the active menu with setMenuIndex. handleKey then wraps the
 * selection within that menu's item count, or on select runs dispatchAction, whose handlers write
 * activeUnit.actionState and gameState. drawMenu draws a window chosen by its own style argument,
 * then the active menu's items with the selected one outlined in red. Selections persist per menu
 * across switches.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 菜单控制器类
 */
public class MenuController {

    /**
     * 主菜单
     */
    private String[] mainMenu = {"攻击", "移动", "情报", "结束"};
    /**
     * 攻击菜单
     */
    private String[] attackMenu = {"攻击", "结束"};
    /**
     * 单位菜单
     */
    private String[] unitMenu = {"攻击", "破坏", "移动", "情报", "结束"};
    /**
     * 城市菜单
     */
    private String[] cityMenu = {"移动", "破坏", "情报", "结束"};
    /**
     * 破坏菜单
     */
    private String[] destroyMenu = {"破坏", "结束"};
    /**
     * 建造菜单
     */
    private String[] buildMenu = {"攻击", "破坏", "结束"};
    /**
     * 结束菜单
     */
    private String[] endMenu = {"结束"};
    /**
     * 信息菜单
     */
    private String[] infoMenu = {"移动", "情报", "结束"};
    /**
     * 结束回合菜单
     */
    private String[] turnEndMenu = {"结束回合"};
    /**
     * 绘图上下文
     */
    private Graphics graphics;
    /**
     * 主菜单索引
     */
    public static final byte MENU_MAIN = 0;
    /**
     * 攻击菜单索引
     */
    public static final byte MENU_ATTACK = 1;
    /**
     * 单位菜单索引
     */
    public static final byte MENU_UNIT = 2;
    /**
     * 城市菜单索引
     */
    public static final byte MENU_CITY = 3;
    /**
     * 破坏菜单索引
     */
    public static final byte MENU_DESTROY = 4;
    /**
     * 建造菜单索引
     */
    public static final byte MENU_BUILD = 5;
    /**
     * 结束菜单索引
     */
    public static final byte MENU_END = 6;
    /**
     * 信息菜单索引
     */
    public static final byte MENU_INFO = 7;
    /**
     * 结束回合菜单索引
     */
    public static final byte MENU_END_TURN = 8;
    /**
     * 选项菜单索引
     */
    public static final byte MENU_OPTIONS = 9;
    /**
     * 每个菜单的项目数
     */
    private int[] itemCounts = new int[11];
    /**
     * 每个菜单的选择项索引
     */
    private int[] selectedIndices = new int[11];
    /**
     * 当前菜单索引
     */
    private int menuIndex = 0;

    /**
     * 构造函数
     * 
     * @param g 绘图上下文
     */
    public MenuController(Graphics g) {
        // 初始化项目数数组
        itemCounts[MENU_MAIN] = mainMenu.length;
        itemCounts[MENU_ATTACK] = attackMenu.length;
        itemCounts[MENU_UNIT] = unitMenu.length;
        itemCounts[MENU_CITY] = cityMenu.length;
        itemCounts[MENU_DESTROY] = destroyMenu.length;
        itemCounts[MENU_BUILD] = buildMenu.length;
        itemCounts[MENU_END] = endMenu.length;
        itemCounts[MENU_INFO] = infoMenu.length;
        itemCounts[MENU_END_TURN] = turnEndMenu.length;
        // The options and slot-10 counts read MainCanvas's static arrays, so those must exist
        // before this constructor runs; later changes to their lengths are not seen.
        itemCounts[MENU_OPTIONS] = MainCanvas.soundMenuItems.length;
        // Slot 10 counts MainCanvas.mainMenuItems, but no case in dispatchAction or drawMenu uses
        // it, so here it only bounds up and down wrapping.
        itemCounts[10] = MainCanvas.mainMenuItems.length;
        // 设置绘图上下文
        this.graphics = g;
        // 初始化选择项索引数组
        for (int i = 0; i < selectedIndices.length; i++) {
            selectedIndices[i] = 0;
        }
    }

    /**
     * 设置菜单索引
     * 
     * @param index 菜单索引
     */
    public void setMenuIndex(int index) {
        // No range check: later keys and draws index itemCounts and selectedIndices with this
        // value, so it must be 0..10, and select and drawing do nothing for 10.
        this.menuIndex = index;
    }

    /**
     * 设置选择项索引
     * 
     * @param index 选择项索引
     */
    public void setSelection(int index) {
        // Writes the active menu's selection as given; it must be from 0 to that menu's item count
        // minus 1, because drawOptions uses it to index the item array.
        selectedIndices[menuIndex] = index;
    }

    /**
     * 处理按键事件
     * 
     * @param keyCode 按键代码
     */
    public void handleKey(int keyCode) {
        // Negative codes are device key codes, and 50, 53 and 56 are the ASCII codes of the digits
        // 2, 5 and 8 (the Canvas KEY_NUM values); any other key is ignored.
        switch (keyCode) {
            case -7: // 右键
                handleCancelKey();
                break;
            case -5: // 中键
            case 53: // 数字键5
                dispatchAction();
                break;
            case -2: // 下键
            case 56: // 数字键8
                // Down wraps: in the four-item main menu, moving down from index 3 returns to 0.
                if (selectedIndices[menuIndex] < itemCounts[menuIndex] - 1) {
                    selectedIndices[menuIndex]++;
                } else {
                    selectedIndices[menuIndex] = 0;
                }
                break;
            case -1: // 上键
            case 50: // 数字键2
                // Up wraps the other way, so from 0 in the main menu it goes to index 3.
                if (selectedIndices[menuIndex] > 0) {
                    selectedIndices[menuIndex]--;
                } else {
                    selectedIndices[menuIndex] = itemCounts[menuIndex] - 1;
                }
                break;
        }
    }

    /**
     * 调度动作
     */
    private void dispatchAction() {
        // Handlers share one mapping: attack sets actionState 6 and state 3, destroy sets 4 and
        // state 8, move sets 0 and state 4, and end sets 5 and state 6. Info goes to state 17
        // without changing actionState.
        switch (menuIndex) {
            case 0:
                handleMainAction();
                break;
            case 1:
                handleAttackAction();
                break;
            case 2:
                handleUnitAction();
                break;
            case 3:
                handleCityAction();
                break;
            case 4:
                handleDestroyAction();
                break;
            case 5:
                handleBuildAction();
                break;
            case 6:
                handleEndAction();
                break;
            case 7:
                handleInfoAction();
                break;
            // The turn-end menu has a single item, so select always ends the turn whatever the
            // selection.
            case 8:
                // 结束回合
                BattleScreen.gameState = 16;
                break;
            case 9:
                handleOptionsAction();
                break;
        }
    }

    /**
     * 处理选项动作
     */
    private void handleOptionsAction() {
        // Items beyond index 2 of the options list fall through with no effect.
        switch (selectedIndices[MENU_OPTIONS]) {
            case 0:
                // Choices 0 and 2 change MainCanvas.gameState, while choice 1 stays in battle and
                // only resets BattleScreen's state, saved state and dialog.
                MainCanvas.aboutPageIndex = 0;
                MainCanvas.savedState = MainCanvas.STATE_BATTLE;
                MainCanvas.gameState = 9;
                break;
            case 1:
                // 切换音乐状态
                MainCanvas.toggleSound();
                BattleScreen.savedState = 0;
                BattleScreen.subDialog = null;
                BattleScreen.gameState = 0;
                break;
            case 2:
                // 清空单位列表
                MainCanvas.deadUnits.removeAllElements();
                MainCanvas.deadEnemyUnits.removeAllElements();
                MainCanvas.playerUnits.removeAllElements();
                MainCanvas.enemyUnits.removeAllElements();
                // All four unit lists are already empty when MainCanvas.gameState becomes 10.
                MainCanvas.gameState = 10;
                break;
        }
    }

    /**
     * 处理取消键
     */
    private void handleCancelKey() {
        // Cancel depends on the active unit's actionState, not on menuIndex, so
        // BattleScreen.activeUnit must be non-null whichever menu is open. Values 0 and 1 reset it
        // to 0 and go to gameState 14, 5 returns to state 0 and clears the dialog, and any other
        // value changes nothing.
        switch (BattleScreen.activeUnit.actionState) {
            case 0:
                BattleScreen.activeUnit.actionState = 0;
                BattleScreen.gameState = 14;
                break;
            case 1:
                BattleScreen.activeUnit.actionState = 0;
                BattleScreen.gameState = 14;
                break;
            default:
                if (BattleScreen.activeUnit.actionState == 5) {
                    BattleScreen.gameState = 0;
                    BattleScreen.savedState = 0;
                    BattleScreen.subDialog = null;
                    return;
                }
                break;
        }
    }

    /**
     * 处理结束动作
     */
    private void handleEndAction() {
        // The end menu has one item, so index 0 is the only case reachable through handleKey.
        switch (selectedIndices[MENU_END]) {
            case 0:
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理攻击动作
     */
    private void handleAttackAction() {
        switch (selectedIndices[MENU_ATTACK]) {
            case 0:
                // 攻击
                BattleScreen.activeUnit.actionState = 6;
                BattleScreen.gameState = 3;
                break;
            case 1:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理建造动作
     */
    private void handleBuildAction() {
        // Build offers attack and destroy with the same states as the unit menu, but no move or
        // info.
        switch (selectedIndices[MENU_BUILD]) {
            case 0:
                // 攻击
                BattleScreen.activeUnit.actionState = 6;
                BattleScreen.gameState = 3;
                break;
            case 1:
                // 破坏
                BattleScreen.activeUnit.actionState = 4;
                BattleScreen.gameState = 8;
                break;
            case 2:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理破坏动作
     */
    private void handleDestroyAction() {
        switch (selectedIndices[MENU_DESTROY]) {
            case 0:
                // 破坏
                BattleScreen.activeUnit.actionState = 4;
                // Unlike the unit, city and build menus, destroy here moves to gameState 1 rather
                // than 8.
                BattleScreen.gameState = 1;
                break;
            case 1:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理信息动作
     */
    private void handleInfoAction() {
        // The info menu's items are move, info and end, so its move is index 0 here but index 2 in
        // the unit menu.
        switch (selectedIndices[MENU_INFO]) {
            case 0:
                // 移动
                BattleScreen.activeUnit.actionState = 0;
                BattleScreen.gameState = 4;
                break;
            case 1:
                // 情报
                BattleScreen.gameState = 17;
                break;
            case 2:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理单位动作
     */
    private void handleUnitAction() {
        // Case numbers follow unitMenu's order: attack, destroy, move, info, end.
        switch (selectedIndices[MENU_UNIT]) {
            case 0:
                // 攻击
                BattleScreen.activeUnit.actionState = 6;
                BattleScreen.gameState = 3;
                break;
            case 1:
                // 破坏
                BattleScreen.activeUnit.actionState = 4;
                BattleScreen.gameState = 8;
                break;
            case 2:
                // 移动
                BattleScreen.activeUnit.actionState = 0;
                BattleScreen.gameState = 4;
                break;
            case 3:
                // 情报
                BattleScreen.gameState = 17;
                break;
            case 4:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理城市动作
     */
    private void handleCityAction() {
        switch (selectedIndices[MENU_CITY]) {
            case 0:
                // 移动
                BattleScreen.activeUnit.actionState = 0;
                BattleScreen.gameState = 4;
                break;
            case 1:
                // 破坏
                BattleScreen.activeUnit.actionState = 4;
                BattleScreen.gameState = 8;
                break;
            case 2:
                // 情报
                BattleScreen.gameState = 17;
                break;
            case 3:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 处理主动作
     */
    private void handleMainAction() {
        switch (selectedIndices[MENU_MAIN]) {
            case 0:
                // 攻击
                BattleScreen.activeUnit.actionState = 6;
                BattleScreen.gameState = 3;
                break;
            case 1:
                // 移动
                BattleScreen.activeUnit.actionState = 1;
                BattleScreen.gameState = 4;
                break;
            case 2:
                // 情报
                BattleScreen.gameState = 17;
                break;
            case 3:
                // 结束
                BattleScreen.activeUnit.actionState = 5;
                BattleScreen.gameState = 6;
                break;
        }
    }

    /**
     * 绘制菜单
     * 
     * @param index 窗口样式索引
     */
    public void drawMenu(int index) {
        // 根据索引绘制不同大小的窗口
        switch (index) {
            // index picks only the window rectangle and is independent of menuIndex, so the caller
            // must pair a style that fits the active menu's items; values above 7 draw no window.
            case 0:
                drawWindow(54, 55, 68, 98);
                break;
            case 1:
                drawWindow(63, 70, 50, 68);
                break;
            case 2:
                drawWindow(63, 79, 50, 50);
                break;
            case 3:
                drawWindow(63, 89, 50, 30);
                break;
            case 4:
                drawWindow(63, 63, 50, 83);
                break;
            case 5:
                drawWindow(50, 91, 74, 26);
                break;
            case 6:
                drawWindow(50, 63, 74, 75);
                break;
            case 7:
                drawWindow(63, 53, 50, 102);
                break;
        }
        // 根据当前菜单索引绘制不同的菜单选项
        switch (menuIndex) {
            case 0:
                // Rows are spacing + 16 pixels apart, so the main menu's four items land at y =
                // 68, 87, 106 and 125, inside window style 0, which spans y = 55 to 153.
                drawOptions(mainMenu, 75, 68, 3);
                break;
            case 1:
                drawOptions(attackMenu, 73, 88, 3);
                break;
            case 2:
                drawOptions(unitMenu, 75, 58, 3);
                break;
            case 3:
                drawOptions(cityMenu, 75, 68, 3);
                break;
            case 4:
                drawOptions(destroyMenu, 73, 88, 3);
                break;
            case 5:
                drawOptions(buildMenu, 75, 79, 3);
                break;
            case 6:
                drawOptions(endMenu, 75, 97, 3);
                break;
            case 7:
                drawOptions(infoMenu, 74, 79, 3);
                break;
            case 8:
                drawOptions(turnEndMenu, 57, 97, 3);
                break;
            case 9:
                // The options menu uses a 5-pixel gap, giving a 21-pixel row pitch.
                drawOptions(MainCanvas.soundMenuItems, 57, 73, 5);
                break;
        }
    }

    /**
     * 绘制窗口
     * 
     * @param x      窗口左上角x坐标
     * @param y      窗口左上角y坐标
     * @param width  窗口宽度
     * @param height 窗口高度
     */
    private void drawWindow(int x, int y, int width, int height) {
        // 设置绘制颜色
        this.graphics.setColor(0xFFA58655);
        // MIDP's setColor(int) ignores the top byte, so the fill uses RGB 0xA58655.
        this.graphics.fillRect(x, y, width, height);
        // Edge pieces repeat every 16 pixels, starting 10 in from the corner: width 68 gives (68 -
        // 10) / 16 = 3 pieces at x + 10, x + 26 and x + 42, and height 98 gives 5.
        int horizontalCount = (width - 10) / 16;
        int verticalCount = (height - 10) / 16;
        // 绘制水平线
        for (int i = 0; i < horizontalCount; i++) {
            MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x + 10 + i * 16, y, 0, 16, 3, 16,
                    Graphics.TOP | Graphics.LEFT, false, false, true, 270);
            MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x + 10 + i * 16, y + height, 0, 0, 3, 16,
                    Graphics.TOP | Graphics.LEFT, false, false, true, 90);
        }
        // 绘制垂直线
        for (int i = 0; i < verticalCount; i++) {
            MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x, y + 10 + i * 16, 16, 0, 3, 16,
                    Graphics.TOP | Graphics.LEFT, false, false, false, 0);
            MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x + width, y + 10 + i * 16, 16, 0, 3, 16,
                    Graphics.TOP | Graphics.LEFT, true, false, false, 0);
        }
        // 绘制四个角落
        MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x, y, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT,
                false, false, false, 0);
        // The right and bottom corners sit 13 pixels in from x + width and y + height, and all
        // four corners are drawn after the edges so they overlap the edge ends.
        MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x + width - 13, y, 0, 0, 16, 16,
                Graphics.TOP | Graphics.LEFT, true, false, false, 0);
        MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x, y + height - 13, 0, 0, 16, 16,
                Graphics.TOP | Graphics.LEFT, false, true, false, 0);
        MainCanvas.drawSprite(this.graphics, MainCanvas.borderImage, x + width - 13, y + height - 13, 0, 3, 16, 16,
                Graphics.TOP | Graphics.LEFT, true, false, true, 90);
    }

    /**
     * 绘制选项
     * 
     * @param options 选项数组
     * @param x       选项左上角x坐标
     * @param y       选项左上角y坐标
     * @param spacing 选项之间的间距
     */
    private void drawOptions(String[] options, int x, int y, int spacing) {
        // The red copy of the selected item is drawn first, and the black pass below draws it
        // again on top, so only a one-pixel red rim shows around it.
        drawShadowText(options[selectedIndices[menuIndex]], x, y + selectedIndices[menuIndex] * (spacing + 16));
        graphics.setColor(0x000000);
        // The loop is bounded by itemCounts, which matches options.length for every menu drawMenu
        // passes.
        for (int i = 0; i < itemCounts[menuIndex]; i++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawString(options[i], x, y + i * (spacing + 16), 20);
        }
    }

    /**
     * 绘制红色描边文字（用于高亮选中项）
     * 
     * @param text 文字
     * @param x    文字左上角x坐标
     * @param y    文字左上角y坐标
     */
    public void drawShadowText(String text, int x, int y) {
        // 在上下左右各偏移一个像素绘制
        this.graphics.setColor(255, 0, 0);
        // Leaves the Graphics colour red, so callers must set their own colour afterwards, as
        // drawOptions does.
        this.graphics.drawString(text, x, y + 1, 20);
        this.graphics.drawString(text, x, y - 1, 20);
        this.graphics.drawString(text, x + 1, y, 20);
        this.graphics.drawString(text, x - 1, y, 20);
    }
}
