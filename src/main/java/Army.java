/*
 * Keeps one army's resources (supplies, morale, food and gold), its list of units, and four
 * indexed counter and level slots. Each adjust method follows the same pattern. If the resource
 * already sits at its bound, it zeroes the delta field and returns false. Otherwise it takes a
 * given amount or one built from MainCanvas.randomInt, clamps the result between 0 and the cap,
 * and stores the amount actually applied. That amount goes in lastChange for supplies, morale and
 * food, or in lastGoldDelta for gold, so a caller reads the field right after the call.
 */
import java.util.Vector;

public class Army {
    public byte type;
    public String name;
    public int mapColor;
    public int supplies;
    public byte maxActionPoints;

    public int gold;
    /**
     * Only updateUnitCount writes this field; addUnit and removeUnit leave it unchanged, so it can
     * differ from units.size().
     */
    public byte unitCount = 5;
    public byte level;
    public byte monthPhase = 3;
    public int owner;
    public int morale;
    public byte selectedCount;
    /**
     * addUnit keeps these Unit elements in descending ability order and refuses a new one once
     * MAX_UNITS are held.
     */
    public  Vector units;
    private int reserve;
    public int food;
    /**
     * These are the upper bounds for the clamped resources; addFood, addSupplies and raiseMorale
     * stop exactly at these values.
     */
    public static final int MAX_FOOD = 10000;
    private static final int MAX_SUPPLIES = 1000;
    private static final int MAX_MORALE = 100;
    public static final byte DEFAULT_LEVEL = 3;
    public static final byte MAX_UNITS = 10;
    
    /** 最近一次补给、士气或粮草的变化量 */
    public int lastChange = 0;
    public static final int MAX_GOLD = 20000;
    /** 最近一次金币变化量 */
    public int lastGoldDelta = 0;
     /**
      * Each array has four slots, addressed by index 0 to 3 through the get, set and add
      * accessors; any other index throws ArrayIndexOutOfBoundsException.
      */
     public int[] counters;
    public byte[] levels;
    
    /** 构造军队实例
     * @param name 名称(String)
     * @param mapColor 地图颜色(int)
     */
    public Army(String name, int mapColor) {
        this.counters = new int[4];
        this.levels = new byte[4];
        this.name = name;
        this.mapColor = mapColor;
        // Starting state is 200 supplies, 70 morale, 2000 food and owner -1, with gold left at its
        // default of 0.
        this.supplies = 200;
        this.morale = 70;
        this.owner = -1;
        this.level = DEFAULT_LEVEL;
        this.maxActionPoints = 3;
        for (int i = 0; i < 4; i++) {
            this.counters[i] = 0;
            this.levels[i] = 0;
        }
        this.food = 2000;
        this.maxActionPoints = 3;
    }

    /** 设置归属
     * @param owner 归属(int)
     */
    public void setOwner(int owner) {
        this.owner = owner;
    }

    
    /** 设置归属及地图颜色
     * @param owner 归属(int)
     * @param mapColor 地图颜色(int)
     */
    public void setOwnerAndColor(int owner, int mapColor) {
        this.owner = owner;
        this.mapColor = mapColor;
    }

    
    /** 补充补给
     * @return 是否增加(boolean)
     */
    public boolean addSupplies() {
        if (this.supplies >= MAX_SUPPLIES) {
            this.lastChange = 0;
            return false;
        }
        // 随机增加补给，至少25点
        this.lastChange = MainCanvas.randomInt(25, true) + 25;
        // Clamp example: with supplies 990, a rolled change of 40 would pass 1000, so lastChange
        // becomes 10 and supplies ends at 1000.
        if (this.supplies + this.lastChange >= MAX_SUPPLIES) {
            this.lastChange = MAX_SUPPLIES - this.supplies;
            this.supplies = MAX_SUPPLIES;
        } else {
            this.supplies +=this.lastChange;
        }
        return true;
    }

    
    /** 消耗补给
     * @return 是否消耗(boolean)
     */
    public boolean consumeSupplies() {
        if (this.supplies <= 0) {
            this.lastChange = 0;
            return false;
        }
        // 随机消耗补给
        this.lastChange = MainCanvas.randomInt(30, true);
        // Example: with supplies 12, a roll of 20 would go below zero, so lastChange becomes 12,
        // the amount really removed, and supplies ends at 0.
        if (this.supplies - this.lastChange <= 0) {
            this.lastChange = this.supplies;
            this.supplies = 0;
        } else {
            this.supplies -=this.lastChange;
        }
        return true;
    }

    
    /** 提升士气
     * @return 是否提升(boolean)
     */
    public boolean raiseMorale() {
        // This is an equality test, so it returns false only when morale is exactly 100; the clamp
        // below keeps raiseMorale from going higher.
        if (this.morale == MAX_MORALE) {
            this.lastChange = 0;
            return false;
        }
        // 随机提升士气，至少5点
        this.lastChange = MainCanvas.randomInt(5, true) + 5;
        if (this.morale + this.lastChange >= MAX_MORALE) {
            this.lastChange = MAX_MORALE - this.morale;
            this.morale = MAX_MORALE;
        } else {
            this.morale += this.lastChange;
        }
        return true;
    }

    
    /** 降低士气
     * @return 是否降低(boolean)
     */
    public boolean lowerMorale() {
        if (this.morale <= 0) {
            this.lastChange = 0;
            return false;
        }
        // 随机降低士气，至少5点
        this.lastChange = MainCanvas.randomInt(5, true) + 5;
        // Example: with morale 6, a drop of 8 would go negative, so lastChange is set to 6 and
        // morale to 0.
        if (this.morale - this.lastChange <= 0) {
            this.lastChange = this.morale;
            this.morale = 0;
        } else {
            this.morale -= this.lastChange;
        }
        return true;
    }

    
    /** 增加粮草
     * @param value 增加量(int)
     * @return 是否增加(boolean)
     */
    public boolean addFood(int value) {
        if (this.food >= MAX_FOOD) {
            this.lastChange = 0;
            return false;
        }
        // value is applied as given with no sign check; a negative value takes the else branch and
        // lowers food.
        this.lastChange = value;
        if (this.food + value >= MAX_FOOD) {
            this.lastChange = MAX_FOOD - this.food;
            this.food = MAX_FOOD;
        } else {
            this.food += value;
        }
        return true;
    }

    /** 消耗粮草
     * @return 是否消耗(boolean)
     */
    public boolean consumeFood() {
        if (this.food <= 0) {
            this.lastChange = 0;
            return false;
        }
        // 每次消耗100点粮草
        this.lastChange = 100;
        // Example: food 60 cannot cover the fixed 100, so lastChange becomes 60 and food drops to
        // 0.
        if (this.food - this.lastChange <= 0) {
            this.lastChange = this.food;
            this.food = 0;
        } else {
            this.food -= this.lastChange;
        }
        return true;
    }

    
    /** 获取计数器等级
     * @param index 计数器索引(int)
     */
    public int getLevel(int index) {
        return this.levels[index];
    }

    /** 设置计数器等级
     * @param index 计数器索引(int)
     * @param value 等级值(byte)
     */
    public void setLevel(int index, byte value) {
        this.levels[index] = value;
    }

    /** 获取计数器值
     * @param index 计数器索引(int)
     */
    public int getCounter(int index) {
        return this.counters[index];
    }

    /** 设置计数器值
     * @param index 计数器索引(int)
     * @param value 计数器值(int)
     */
    public void setCounter(int index, int value) {
        this.counters[index] = value;
    }

    /** 增加计数器值
     * @param index 计数器索引(int)
     * @param value 增加值(int)
     */
    public void addCounter(int index, int value) {
        // Adds without clamping, so a negative value lowers the counter.
        this.counters[index] += value;
    }

    /** 更新单位数量
     * @return 单位数量(byte)
     */
    public byte updateUnitCount() {
        // The count is only refreshed when owner is 0 or -1. Otherwise the stored count is
        // returned, which is 5 until the first refresh.
        if (this.owner != 0 && this.owner != -1) {
            return this.unitCount;
        }
        this.unitCount = (byte)this.units.size();
        return this.unitCount;
    }

    /** 添加单位（按照能力值从大到小排序）
     * @param unit Unit对象(Unit)
     * @return 是否成功(boolean)
     */
    public boolean addUnit(Unit unit) {
        // The army is full at exactly MAX_UNITS units; a full army rejects the unit and leaves the
        // list unchanged.
        if (this.units.size() == MAX_UNITS) {
            return false;
        }
        
        // 按照能力值从大到小插入到正确位置
        for (int i = 0; i < this.units.size(); i++) {
            Unit existingUnit = (Unit)this.units.elementAt(i);
            if (unit.ability > existingUnit.ability) {
                this.units.insertElementAt(unit, i);
                return true;
            }
        }
        
        // 如果没有找到更小的能力值，添加到末尾
        this.units.addElement(unit);
        return true;
    }

    /** 移除单位
     * @param unit Unit对象(Unit)
     * @return 是否成功(boolean)
     */
    public boolean removeUnit(Unit unit) {
        // Returns true whenever the list is non-empty, even if unit was not in it and nothing was
        // removed.
        if (this.units.isEmpty()) {
            return false;
        }
        this.units.removeElement(unit);
        return true;
    }

    
    /** 移除指定索引的单位
     * @param index 1-MAX_UNITS(byte)
     * @return 是否成功(boolean)
     */
    public boolean removeUnitAt(byte index) {
        // index is 1-based here, unlike getUnit, which takes a 0-based position; index 1 removes
        // the first, highest-ability unit.
        if (index < 1 || index > MAX_UNITS || this.units.isEmpty()) {
            return false;
        }
        this.units.removeElementAt(index - 1);  // 将1-MAX_UNITS转换为0-(MAX_UNITS-1)的存储索引
        return true;
    }

    
    /** 获取指定索引的单位
     * @param index 索引(int)
     * @return Unit对象(Unit)
     */
    public Unit getUnit(int index) {
        // Takes a 0-based position in ability order; position 0 is the unit with the highest
        // ability.
        return (Unit)this.units.elementAt(index);
    }
    
    // --------- 金币操作 ---------
    /**
     * 增加金币，最多不超过 MAX_GOLD
     * @param amount >-1 时为增加量；传 -1 时随机
     * @param fixed  amount 为负时加在随机值上的基数
     */
    public boolean addGold(int amount, int fixed) {
        if (this.gold >= MAX_GOLD) {    // 已满，不再收益
            this.lastGoldDelta = 0;
            return false;
        }
        // Any negative amount, not only -1, takes the random branch, which adds fixed to the roll.
        if (amount > -1) {
            this.lastGoldDelta = amount;
        } else {
            this.lastGoldDelta = MainCanvas.randomInt(100, true) + fixed;
        }
        // Example: with gold 19950, an amount of 80 would pass 20000, so lastGoldDelta becomes 50
        // and gold stops at MAX_GOLD.
        if (this.gold + this.lastGoldDelta >= MAX_GOLD) {
            this.lastGoldDelta = MAX_GOLD - this.gold;
            this.gold = MAX_GOLD;
        } else {
            this.gold += this.lastGoldDelta;
        }
        return true;
    }
    
    /**
     * 消耗金币，最多消耗至 0
     * @param amount >-1 时为消耗量；传 -1 时随机
     */
    public boolean spendGold(int amount) {
        if (this.gold <= 0) {
            this.lastGoldDelta = 0;
            return false;
        }
        if (amount > -1) {
            this.lastGoldDelta = amount;
        } else {
            this.lastGoldDelta = MainCanvas.randomInt(20, true);
        }
        // Example: gold 15 and a cost of 40 leave lastGoldDelta at 15 and gold at 0.
        if (this.gold - this.lastGoldDelta <= 0) {
            this.lastGoldDelta = this.gold;
            this.gold = 0;
        } else {
            this.gold -= this.lastGoldDelta;
        }
        return true;
    }
    
    /** 获取可用金币（金币减去所有单位的价值之和）
     * @return 可用金币(int)
     */
    public int getAvailableGold() {
        // Example: gold 500 with units valued 120 and 80 returns 300; the result goes negative
        // when the values add up to more than gold.
        int totalUnitValue = 0;
        for (byte b = 0; b < this.units.size(); b++) {
            Unit unit = (Unit)this.units.elementAt(b);
            totalUnitValue += unit.value;
        }
        return this.gold-totalUnitValue;
    }
}
