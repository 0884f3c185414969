/**
 * 单元格数据
 */
public class CellData {

    /**
     * Unpacked copy of one MapLoader cell int. rank receives getSubtype's bits 4-11, and strength
     * receives getRank's bits 16-20.
     */
    public int index = 0;// 单元格索引
    public int team = 0;// 单元格第 21~24 位
    public int action = 0;// 单元格第 25~31 位
    public int rank = 0; // 单元格第 4~11 位
    public int health = 0; // 单元格第 12~15 位
    public int strength = 0; // 单元格第 16~20 位

    /**
     * 构造函数
     * 
     * @param index    单元格索引
     * @param team     单元格第 21~24 位
     * @param action   单元格第 25~31 位
     * @param rank     单元格第 4~11 位
     * @param health   单元格第 12~15 位
     * @param strength 单元格第 16~20 位
     */
    public CellData(int index, int team, int action, int rank, int health, int strength) {
        this.index = index;
        this.team = team;
        this.action = action;
        this.rank = rank;
        this.health = health;
        this.strength = strength;
    }

}
