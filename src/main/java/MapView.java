/*
 * Draws the campaign map: a tiled background and border, eight filled region polygons, a city icon
 * per region sized by that region's supplies, and an alternating outline on the selected region.
 * drawRegions paints the background, then fills each region with its army's colour and outlines it
 * in polygonColors, then applies the selection. setSelection only records the index; on each later
 * drawRegions, applySelection swaps the selected outline colour with savedColor. Images load once
 * in the constructor, and releaseImages drops them.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws eight regions (index 0..7) as polygons, their city icons, and the selected region's
 * outline. polyXs[i] and polyYs[i] must be the same length, since the X length is used as the
 * point count for both. Callers pass at least eight armies, and each region is filled with
 * lis[i].mapColor as its colour.
 */
public class MapView {

    // 直接绘图句柄
    private DirectGraphics directGraphics;
    // 绘图上下文
    private Graphics graphics;
    // 选中区域被替换前的颜色
    private int savedColor = -1;
    /**
     * Set only by setSelection in this class and never cleared here; once true, every drawRegions
     * call runs applySelection.
     */
    public boolean selectionActive = false;
    /**
     * pendingIndex is the region chosen by setSelection, and previousIndex is the region whose
     * outline was last changed; -1 means none yet.
     */
    private byte pendingIndex = -1;
    private byte previousIndex = -1;
    // 精灵图数据
    // 精灵图x坐标数组
    private static final byte[] srcX = new byte[]{0, 16, 30};
    // 精灵图宽度数组
    private static final byte[] srcWidth = new byte[]{16, 14, 12};
    // 精灵图高度数组
    private static final byte[] srcHeight = new byte[]{16, 15, 12};
    // 多边形颜色数组
    private int[] polygonColors = new int[]{0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000};
    // 城市图标 x 坐标
    public int[] originX = {42, 64, 18, 82, 136, 114, 93, 142};
    // 城市图标 y 坐标
    public int[] originY = {68, 119, 167, 168, 131, 98, 46, 41};
    // 地图区域多边形 X 坐标
    private int[][] polyXs = new int[][]{
        {
            44, 42, 39, 36, 33, 24, 22, 21, 20, 19, 18, 19, 20, 18, 16, 17, 20, 20, 17, 15, 12, 11, 13, 16, 21, 24, 32, 34, 38, 40, 44, 47, 48,
            52, 56, 61, 68, 72, 77, 84, 88, 92, 96, 100, 101, 102, 103, 99, 94, 87, 83, 79, 69, 58, 57, 52, 49, 48

        },
        {    
            44, 47, 48, 52, 56, 61, 68, 72, 77, 84, 88, 86, 87, 93, 95, 96, 96, 91, 87, 80, 75, 70, 65, 59, 53, 51, 50, 48, 48

        },
        {            
            23, 30, 34, 43, 47, 47, 48, 38, 27, 18, 12, 11, 6, 2, 6, 13

        },
        {
            96, 91, 87, 80, 75, 70, 65, 59, 56, 55, 53, 60, 67, 72, 77, 83, 95, 101, 108, 115, 124, 125, 119, 118, 112, 107, 100

        },
        {    
            125, 119, 118, 112, 107, 100, 96, 96, 95, 98, 106, 115, 125, 135, 142, 146, 150, 154, 157, 162, 168, 171,
            171, 168, 162, 152, 145, 134
        },
        {            
            88, 92, 96, 100, 101, 102, 103, 99, 94, 97, 102, 117, 119, 128, 139, 145, 144, 142, 135, 125, 115,
            106, 98, 95, 93, 87, 86 

        },
        {            
            94, 87, 83, 79, 69, 58, 57, 66, 81, 92, 103, 116, 122, 127, 136, 140, 142, 146, 153, 157, 
            159, 159, 157, 154, 150, 146, 142, 144, 145, 139, 128, 119, 117, 102, 97

        },
        {
            116, 122, 127, 136, 140, 142, 146, 153, 158, 163, 166, 166, 166, 164, 163, 155, 150, 141, 134, 126, 121

        }
    };
    // 多边形 Y 坐标
    private int[][] polyYs = new int[][]{
        {
            42, 43, 44, 45, 47, 55, 56, 59, 63, 65, 69, 73, 79, 83, 87, 91, 94, 98, 102, 105, 108, 111, 115, 118, 119,
            122, 128, 128, 126, 126, 124, 121, 117, 112, 109, 106, 104, 102, 104, 105, 107, 108, 106, 103, 100, 94, 87,
            82, 80, 75, 68, 61, 55, 49, 45, 46, 45, 43

        },
        {
            124, 121, 117, 112, 109, 106, 104, 102, 104, 105, 107, 112, 122, 124, 124, 129, 134, 133, 137, 143, 150,
            153, 154, 150, 145, 134, 131, 129, 126

        },
        {
            139, 143, 151, 159, 166, 178, 185, 192, 194, 190, 187, 178, 170, 162, 152, 144

        },
        {
            134, 133, 137, 143, 150, 153, 154, 150, 152, 158, 168, 174, 180, 186, 193, 197, 196, 193, 185, 176, 167,
            160, 156, 150, 144, 142, 138

        },
        {
            160, 156, 150, 144, 142, 138, 134, 129, 124, 121, 120, 121, 120, 112, 110, 109, 112, 112,
            114, 120, 126, 132, 149, 153, 159, 157, 154, 157
        },
        {
            107, 108, 106, 103, 100, 94, 87, 82, 80, 78, 76, 77, 80, 88, 90, 97, 103, 110, 112, 120, 121, 
            120, 121, 124, 124, 122, 112

        },
        {
            80, 75, 68, 61, 55, 49, 45, 40, 39, 37, 36, 44, 54, 62, 68, 75, 81, 86, 87, 91, 102, 111, 114,
            113, 112, 109, 110, 103, 97, 90, 88, 80, 77, 76, 78

        },
        {
            44, 54, 62, 68, 75, 81, 86, 87, 87, 81, 76, 67, 58, 50, 42, 32, 30, 30, 33, 36, 38

        }

    };
    // 城市图像
    private Image cityImage;
    // 背景图像
    private Image backImage;

    /**
     * Only IOException is caught, so a missing image leaves its field null and the view is still
     * built.
     */
    public MapView(DirectGraphics directGraphics, Graphics graphics) {
        this.directGraphics = directGraphics;
        this.graphics = graphics;
        try {
            backImage = Image.createImage("/res/mapBack.png");
            cityImage = Image.createImage("/res/city.png");
        } catch (IOException e) {
            // 忽略异常
        }
    }

    /**
     * 绘制各个区域
     * 
     * @param lis 各区域的军队
     */
    public void drawRegions(Army[] lis) {
        // 绘制背景
        drawBackground();
        // 绘制各个区域
        for (byte i = 0; i < 8; i++) {
            // 填充区域
            directGraphics.fillPolygon(polyXs[i], 0, polyYs[i], 0, polyXs[i].length, lis[i].mapColor);
            // 绘制区域边框
            directGraphics.drawPolygon(polyXs[i], 0, polyYs[i], 0, polyXs[i].length, polygonColors[i]);
        }
        // 如果有选中的区域
        if (selectionActive) {
            // Runs after every outline is drawn, so the selected outline is redrawn on top in its
            // swapped colour.
            applySelection();
        }
    }

    /**
     * 绘制背景
     */
    private void drawBackground() {
        // 绘制顶部一行
        for (byte i = 1; i < 10; i++) {
            // Top and bottom border rows cover x = 16..144 in 16-pixel steps at y = 0 and y = 192;
            // the corner tiles at x = 0 and x = 158 finish each row.
            MainCanvas.drawSprite(graphics, backImage, i * 16, 0, 00, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
        }
        // 绘制底部一行
        for (byte i = 1; i < 10; i++) {
            MainCanvas.drawSprite(graphics, backImage, i * 16, 192, 00, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
        }
        // 绘制左上角
        MainCanvas.drawSprite(graphics, backImage, 0, 0, 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, true, false, 0);
        // 绘制右上角
        MainCanvas.drawSprite(graphics, backImage, 158, 0, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, true, 180);
        // 绘制左下角
        MainCanvas.drawSprite(graphics, backImage, 0, 192, 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
        // 绘制右下角
        MainCanvas.drawSprite(graphics, backImage, 158, 192, 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT, true, false, false, 0);
        // 绘制中间区域（上下两块）
        for (byte i = 1; i < 6; i++) {
            // Fills rows y = 16..80 and y = 112..176 across x = 0..160, leaving y = 96 to the
            // middle row drawn next.
            for (byte j = 0; j < 11; j++) {
                MainCanvas.drawSprite(graphics, backImage, j * 16, 16 * i, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
                MainCanvas.drawSprite(graphics, backImage, j * 16, 16 * (i + 6), 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
            }
        }
        // 绘制中间一行
        for (byte i = 1; i < 11; i++) {
            // The middle row at y = 96 covers x = 16..160 here, and its x = 0 tile is drawn
            // separately below with different arguments.
            MainCanvas.drawSprite(graphics, backImage, i * 16, 96, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
        }
        // 绘制中间一行最左侧的图块
        MainCanvas.drawSprite(graphics, backImage, 0, 96, 16, 0, 16, 16, Graphics.TOP | Graphics.LEFT, false, false, false, 0);
    }

    /**
     * 绘制城市图标
     * 
     * @param lis 各区域的军队
     * @param g   绘图上下文
     */
    public void drawUnits(Army[] lis, Graphics g) {
        for (byte i = 0; i < 8; i++) {
            int index;
            // 根据补给量选择不同的图像
            if (lis[i].supplies < 500) {
                index = 2;
            } else if (lis[i].supplies < 1000) {
                index = 1;
            } else {
                index = 0;
            }
            // 绘制城市图标
            MainCanvas.drawSprite(g, cityImage, originX[i], originY[i], srcX[index], 0, srcWidth[index], srcHeight[index],
                    Graphics.TOP | Graphics.LEFT, false, false, false, 0);
        }
    }

    /**
     * 设置选中的区域
     * 
     * @param index 选中的区域索引
     */
    public void setSelection(byte index) {
        // Only records the choice; nothing is drawn until drawRegions calls applySelection.
        selectionActive = true;
        this.pendingIndex = index;
    }

    /**
     * 应用选中
     */
    public void applySelection() {
        // When the selection moves, the old region's outline goes back to black and savedColor
        // resets to -1, so the new region always starts in the same phase.
        if (previousIndex != pendingIndex && previousIndex != -1) {
            polygonColors[previousIndex] = 0xFF000000;
            savedColor = -1;
        }

        // Swaps the selected outline colour with savedColor. Traced from the start, selecting
        // region 2 sets its outline to -1 (opaque white as ARGB) and savedColor to black; the next
        // call swaps them back, so successive frames alternate white and black.
        int temp = polygonColors[pendingIndex];
        polygonColors[pendingIndex] = savedColor;
        savedColor = temp;
        previousIndex = pendingIndex;

        // polygonColors already holds the swapped value, so this call only redraws that outline
        // over the one drawRegions just painted.
        updatePolygonColor(previousIndex, polygonColors[previousIndex]);
    }

    /**
     * 更新多边形颜色
     * 
     * @param region 区域索引
     * @param color  颜色
     */
    public void updatePolygonColor(int region, int color) {
        // Stores the colour so later drawRegions passes keep it, then draws just the outline and
        // leaves the fill as drawn.
        this.polygonColors[region] = color;
        directGraphics.drawPolygon(this.polyXs[region], 0, this.polyYs[region], 0, this.polyXs[region].length,
                this.polygonColors[region]);
    }

    // 释放资源
    public void releaseImages() {
        // Nothing in this class reloads the images; only the constructor loads them.
        cityImage = null;
        backImage = null;
    }
    
}
