// Replacement for the Nokia UI API (com.nokia.mid.ui), written on MIDP 2.0 for this game; see README.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Replacement for the Nokia UI API's DirectGraphics, written on MIDP 2.0 for this game: the image
 * manipulations it passes become Sprite transforms, and polygons are drawn on the Graphics.
 */
public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image at (x, y), flipped and then turned counter-clockwise by the degrees
     * held in the manipulation.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    /** The manipulations MainCanvas.drawSprite passes, as Sprite transforms. */
    static int transform(int manipulation) {
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case FLIP_HORIZONTAL | 90:
                return Sprite.TRANS_MIRROR_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /**
     * Fills the polygon of n points row by row: each row is filled between pairs of the edge
     * crossings, so concave shapes come out right.
     */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int old = graphics.getColor();
        graphics.setColor(argb & 0xffffff);
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        int[] crossings = new int[n];
        for (int y = minY; y <= maxY; y++) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                int x1 = xs[xOff + i], y1 = ys[yOff + i], x2 = xs[xOff + j], y2 = ys[yOff + j];
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    crossings[count++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                graphics.drawLine(crossings[k], y, crossings[k + 1], y);
            }
        }
        graphics.setColor(old);
    }

    /** Draws the closed outline of the polygon of n points. */
    public void drawPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int old = graphics.getColor();
        graphics.setColor(argb & 0xffffff);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            graphics.drawLine(xs[xOff + i], ys[yOff + i], xs[xOff + j], ys[yOff + j]);
        }
        graphics.setColor(old);
    }
}
