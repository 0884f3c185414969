/**
 * 单元格数据
 */
public class CellData {

    /**
     * Unpacked copy of one MapLoader cell int.
     */
    public int index = 0;// 单元格索引
    public int team = 0;// 单元格第 21~24 位
    public int action = 0;// 单元格第 25~31 位
    public int subtype = 0; // 单元格第 4~11 位
    public int health = 0; // 单元格第 12~15 位
    public int rank = 0; // 单元格第 16~20 位

    /**
     * 构造函数
     * 
     * @param index    单元格索引
     * @param team     单元格第 21~24 位
     * @param action   单元格第 25~31 位
     * @param subtype  单元格第 4~11 位
     * @param health   单元格第 12~15 位
     * @param rank     单元格第 16~20 位
     */
    public CellData(int index, int team, int action, int subtype, int health, int rank) {
        this.index = index;
        this.team = team;
        this.action = action;
        this.subtype = subtype;
        this.health = health;
        this.rank = rank;
    }

}
