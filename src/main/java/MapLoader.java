/*
 * Loads a numbered map resource into one int per cell and keeps per-map snapshots of occupied
 * cells. parseMap reads a width line and a height line, then maps each further character to its
 * index in CHARSET: the first width*height matches fill the type bits of cells in order, and later
 * characters fill the subtype bits starting again at cell 0. The getter and setter pairs pack type
 * in bits 0-3, subtype 4-11, health 12-15, rank 16-20, team 21-24 and action 25-31. cellLists,
 * currentMap and the dimensions are static, shared by every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class MapLoader {
    public int[] cells;
    public static int currentMap;
    public static int mapWidth;
    public static int mapHeight;
    public static final int TILE_W = 20;
    public static final int TILE_H = 20;
    public static Vector[] cellLists;
    private String CHARSET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~`!@#$%^&*()-=+_|[]{};':,/<>?";

    static final String[] MAP_PATHS = new String[]{
        "/res/map1",
        "/res/map2",
        "/res/map3",
        "/res/map4"
    };

    public MapLoader() {
        // 初始化单元格列表
        cellLists = new Vector[MAP_PATHS.length];
    }

    /**
     * buildCellLists must run before cells and currentMap change, so the snapshot is filed under
     * the map being left; the first load skips it because cells is still null.
     */
    public void loadMap(int mapIndex) {
        if (cells != null) {
            buildCellLists();
        }
        cells = null;
        currentMap = mapIndex;
        byte[] buffer = null;
        InputStream is = getClass().getResourceAsStream(MAP_PATHS[mapIndex]);
        DataInputStream dis = new DataInputStream(is);
        try {
            // The resource begins with a two-byte big-endian length that sizes the buffer;
            // readFully then fills all of it or throws.
            buffer = new byte[dis.readShort()];
            dis.readFully(buffer);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        parseMap(buffer);
        buffer = null;
    }

    public void buildCellLists() {
        cellLists[currentMap] = null;
        cellLists[currentMap] = new Vector(8, 2);

        for (int i = 0; i < cells.length; i++) {
            // Only cells with a nonzero team or health are kept; a cell holding just type and
            // subtype bits is dropped.
            if (getTeam(cells[i]) > 0 || getHealth(cells[i]) > 0) {
                cellLists[currentMap].addElement(new CellData(i, getTeam(cells[i]), getAction(cells[i]), getSubtype(cells[i]), getHealth(cells[i]), getRank(cells[i])));
            }
        }
    }

    /**
     * Bounds are strict, and width and height act as right and bottom edges, not sizes:
     * isInside(5, 5, 0, 0, 10, 10) is true but isInside(0, 5, 0, 0, 10, 10) is false.
     */
    public boolean isInside(int testX, int testY, int topLeftX, int topLeftY, int width, int height) {
        return testX < width && testX > topLeftX && testY < height && testY > topLeftY;
    }

    public int setTypeBits(int cell, int type) {
        return (cell & 0xffffffff) & 0xfffffff0 | type;
    }

    public int getTypeBits(int cell) {
        return (cell & 0xffffffff) & 0x0000000f;
    }

    public int setSubtype(int cell, int subtype) {
        return (cell & 0xffffffff) & 0xfffff00f | subtype << 4;
    }

    public int getSubtype(int cell) {
        return ((cell & 0xffffffff) & 0x00000FF0) >>> 4;
    }

    /**
     * Each setter clears its field with a mask and ORs in the shifted value without masking it, so
     * the value must fit the field; setHealth(0, 5) gives 0x5000, and getHealth of that gives 5.
     */
    public int setHealth(int cell, int health) {
        return (cell & 0xffffffff) & 0xffff0fff | health << 12;
    }

    public int getHealth(int cell) {
        return ((cell & 0xffffffff) & 0x0000F000) >>> 12;
    }

    public int setRank(int cell, int rank) {
        return (cell & 0xffffffff) & 0xffe0ffff | rank << 16;
    }

    public int getRank(int cell) {
        return ((cell & 0xffffffff) & 0x001F0000) >>> 16;
    }

    public int setTeam(int cell, int team) {
        return (cell & 0xffffffff) & 0xfe1fffff | team << 21;
    }

    public int getTeam(int cell) {
        return ((cell & 0xffffffff) & 0x01E00000) >>> 21;
    }

    public int setAction(int cell, int action) {
        return (cell & 0xffffffff) & 0x01ffffff | action << 25;
    }

    public int getAction(int cell) {
        return ((cell & 0xffffffff) & 0xfe000000) >>> 25;
    }

    public boolean parseMap(byte[] buffer) {
        int pos1 = 0;

        // 获取地图宽度
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == '\r') {
                mapWidth = Integer.parseInt(new String(buffer, pos1, i));

                if (mapWidth <= 0) {
                    return false;
                }

                // Skips the carriage return and the byte after it, so lines are expected to end in
                // \r\n.
                pos1 = i + 2;
                break;
            }
        }

        // 获取地图高度
        for (int i = pos1; i < buffer.length; i++) {
            if (buffer[i] == '\r') {
                mapHeight = Integer.parseInt(new String(buffer, pos1, i - pos1));

                if (mapHeight <= 0) {
                    return false;
                }

                pos1 = i + 2;
                break;
            }
        }

        // 解码地图单元格类型
        cells = null;
        cells = new int[mapWidth * mapHeight];
        int i = 0;
        int j = 0;
        char[] charset = CHARSET.toCharArray();

        // 遍历地图数据
        for (int pos = pos1; pos < buffer.length; pos++) {
            if (buffer[pos] != '\r' && buffer[pos] != '\n') {
                // i counts type characters written and only advances on a CHARSET match, so an
                // unknown character is skipped without using up a cell.
                if (i < cells.length) {
                    // 填充cells地图数据
                    for (int k = 0; k < charset.length; k++) {
                        if (charset[k] == (char) buffer[pos]) {
                            cells[i] = setTypeBits(cells[i], k);
                            i++;
                            break;
                        }
                    }
                } else {
                    // Once every cell has a type, j walks the cells again from 0; the subtype is
                    // cleared first, so an unmatched character leaves subtype 0 and still consumes
                    // cell j.
                    cells[j] = setSubtype(cells[j], 0);

                    // 第二层数据写入子类型位
                    for (int k = 0; k < charset.length; k++) {
                        if (charset[k] == (char) buffer[pos]) {
                            cells[j] = setSubtype(cells[j], k);
                            break;
                        }
                    }

                    j++;
                }
            }
        }

        buffer = null;

        return true;
    }
}
