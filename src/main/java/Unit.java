/**
 * Holds one troop unit's attributes, most of them rolled from MainCanvas.randomInt in the
 * constructor, and splits numbers into separate decimal digit fields for display. setFactors
 * derives attackPower and defensePower from the two stored factors. splitDigits fills onesDigit,
 * tensDigit and hundredsDigit from any given value, while splitValueDigits does the same for the
 * unit's own value and adds a thousands field. In both splitters, a place the number does not
 * reach stays -1, and the top field takes all remaining upper digits.
 */
public class Unit {
    public byte type;           // 类型(byte)
    public byte variant;        // 子类型(byte)
    public byte category;       // 类别(byte)
    public byte attackLevel;          // 等级(byte)
    public byte mobility;       // 移动范围(byte)
    public byte moveRange;          // 移动力(byte)
    
    public String name = null;
    public String title = null;
    public int count;
    public byte formation = -1;
    public boolean active;
    public boolean dispatched;
    public byte morale = 0;
    public byte actionState = 0;
    public int kills = 0;
    public byte officerRank = 0;
    public byte armyIndex = 0;
    public byte strength;
    
    public byte agility;
    public byte accuracy;
    public byte durability;
    
    public byte nameIndex;  // 兵种名索引
    public byte ability;  // 能力(byte)
    
    public byte team;          // 阵营: 1 玩家, 2 敌方(与棋盘格的占用码相同)
    public byte defense;       // 1 进攻方, 2 防守方
    public byte defenseLevel;  // 防御等级
    
    public byte initiative;  // 主动权
    public byte reach;       // 攻穿透
    
    private int seed;
    public int bonus = 0;  // 加成(int)
    
    public int attackPower;  // 攻击力(int)
    public int defensePower; // 防御力(int)
    public byte attackFactor;  // 原始属性1(byte)
    public byte defenseFactor; // 原始属性2(byte)
    
    public int onesDigit = 0;    // 个位数(int)
    public int tensDigit = -1;   // 十位数(int)
    public int hundredsDigit = -1;   // 百位及以上(int)
    
    public int valueOnes = 0;    // 价值个位(int)
    public int valueTens = -1;   // 价值十位(int)
    public int valueHundreds = -1;   // 价值百位(int)
    public int valueThousands = -1;   // 价值千位及以上(int)
    
    public int spent;    // 已花费(int)
    public int extra1;    // 额外值1(int)
    public int damageX;    // 伤害数字x(int)
    public int damageY;    // 伤害数字y(int)

    private static final byte STATE_A = 1;    // 状态A(byte)
    private static final byte STATE_B = 2;    // 状态B(byte)
    public static final byte TYPE_INFANTRY = 0;    // 类型0(byte)
    public static final byte TYPE_HEAVY_INFANTRY = 1;    // 类型1(byte)
    public static final byte TYPE_SPEARMAN = 2;    // 类型2(byte)
    public static final int TYPE_PIKEMAN = 3;    // 类型3(int)
    public static final byte TYPE_BOWMAN_SHORT = 4;    // 类型4(byte)
    public static final byte TYPE_BOWMAN_LONG = 5;
    public static final byte TYPE_TOP_TIER=9;
    public static final byte TYPE_CAVALRY=6;
    public static final byte TYPE_LIGHT_CAVALRY=7;
    public static final byte TYPE_HEAVY_CAVALRY=8;
    public static final byte TYPE_CROSSBOW_TOP=10;
    public static final byte CATEGORY_A = 1;    // 类别A(byte)
    public static final byte CATEGORY_B = 2;    // 类别B(byte)
    public static final byte CATEGORY_C = 1;    // 类别C(byte)
    public static final byte CATEGORY_D = 2;    // 类别D(byte)
    public static final byte FULL_PERCENT = 100;    // 百分制(byte)
    public static final int STRENGTH_THRESHOLD = 500;    // 强度阈值(int)
    /**
     * Holds eleven entries stepping by 100 from 1000 to 2000.
     */
    public static int[] MAX_TROOPS = {1000,1100,1200,1300,1400,1500,1600,1700,1800,1900,2000};
    public static final byte BASE_VALUE = 50;    // 基础值(byte)
    /**
     * Holds thirteen names indexed by nameIndex; index 12 is the one the constructor assigns
     * before any other name is chosen.
     */
    public static String[] UNIT_NAMES={"步兵","重步","装甲","枪兵","长枪","重枪","骑兵","轻骑","重骑","弓兵","长弓","弩兵","无"};
    public int value;
     /** 构造兵单位实例
     * @param name 名称(String)
     * @param type 类别(byte)
     */
    public Unit(String name, byte type) {
        // The constructor's name argument goes to title; the name field stays null until setName
        // is called.
        this.title = name;
        // The type argument is stored as category; the type field itself keeps its default of 0.
        this.category = type;
        // 能力随机初始化，至少50
        this.ability=(byte)(50+MainCanvas.randomInt(50, true));
        this.nameIndex = 12;    // "无"
        
      // value starts at 0, for which splitValueDigits yields valueOnes 0 and -1 in every other
      // place.
      this.value=0;
        // 属性随机初始化
        this.strength = (byte)MainCanvas.randomInt(7, true);
        this.agility = (byte)MainCanvas.randomInt(6, true);
        this.accuracy = (byte)MainCanvas.randomInt(5, true);
        this.durability = (byte)MainCanvas.randomInt(6, true);
        
        this.initiative = (byte)MainCanvas.randomInt(9, true);    // initiative(主动权)
        this.reach = (byte)MainCanvas.randomInt(9, true);    // 攻穿透
       
        this.dispatched = false;
        this.count = 0;
        this.active = true;
    }

    /** 设置阵型
     * @param i 阵型(byte)
     */
    public void setFormation(byte i) {
        this.formation = i;
    }

    /** 设置名称
     * @param name 名称(String)
     */
    public void setName(String name) {
        this.name = name;
    }
    public String getUnitName (){
    	// nameIndex must be within 0 to 12, or the array lookup throws
    	// ArrayIndexOutOfBoundsException.
    	return UNIT_NAMES[nameIndex];
    }
    /** 设置攻击和防御因子
     * @param attackFactor 攻击因子(byte)
     * @param defenseFactor 防御因子(byte)
     */
    public void setFactors(byte attackFactor, byte defenseFactor) {
        this.attackFactor = attackFactor;
        this.defenseFactor = defenseFactor;
        // The product is computed in int, so even factor 127 gives 2540 without byte overflow;
        // factor 3 gives 60.
        this.attackPower = this.attackFactor * 20;    // 攻击力 = 攻击因子 * 20
        this.defensePower = this.defenseFactor * 20;    // 防御力 = 防御因子 * 20
    }

    /** 解析数字位数
     * @param value 数值(int)
     */
    public void splitDigits(int value) {
        this.onesDigit = 0;
        this.tensDigit = -1;
        this.hundredsDigit = -1;

        // Trace for 345: onesDigit is 5, and diff 340 becomes 34, giving tensDigit 4. Then diff 30
        // becomes 3, which is hundredsDigit. For 12345, hundredsDigit holds 123; for 7, both upper
        // places stay -1.
        this.onesDigit = value % 10;
        int diff = value - this.onesDigit;

        if (diff != 0) {
            diff /= 10;
            this.tensDigit = diff % 10;
            diff -= this.tensDigit;

            if (diff != 0) {
                diff /= 10;
                this.hundredsDigit = diff;
            }
        }
    }

    /** 解析价值位数
     */
    public void splitValueDigits() {
        this.valueOnes = 0;
        this.valueTens = -1;
        this.valueHundreds = -1;
        this.valueThousands = -1;
        int value = this.value;

        // Trace for 1250: valueOnes is 0, then 125 gives valueTens 5, 12 gives valueHundreds 2,
        // and 1 becomes valueThousands. For 25000, the thousands field holds 25.
        this.valueOnes = value % 10;
        int diff = value - this.valueOnes;

        if (diff != 0) {
            // 拆分十位数
            diff /= 10;
            this.valueTens = diff % 10;
            diff -= this.valueTens;

            if (diff != 0) {
                // 拆分百位数
                diff /= 10;
                this.valueHundreds = diff % 10;
                diff -= this.valueHundreds;

                if (diff != 0) {
                    // 剩余部分为千位及以上
                    diff /= 10;
                    this.valueThousands = diff;
                }
            }
        }
    }
}
