public class DigitSplitter {
    public int hitPoints;        // 耐久(int)
    public int param2;        // 参数2(int)
    public int param3;        // 参数3(int)
    public int onesDigit = 0;    // 个位数(int)
    public int tensDigit = -1;    // 十位数(int)
    public int hundredsDigit = -1;    // 百位及以上(int)
    public boolean active = false;    // 激活标志(boolean)
    public int kind;        // 类型(int)
    public int damageX;    // 伤害数字x(int)
    public int damageY;    // 伤害数字y(int)
    public int extra = 0;    // 附加值(int)
    public static final int TYPE_NONE = 0;        // 无类型
    public static final int TYPE_ONE = 1;         // 类型1
    public static final int TYPE_THREE = 3;       // 类型3
    public static final int TYPE_FOUR = 4;        // 类型4

    /** 构造数字分拆器
     * @param kind 类型(int)
     * @param hitPoints 耐久(int)
     * @param param2 参数2(int)
     * @param param3 参数3(int)
     */
    public DigitSplitter(int kind, int hitPoints, int param2, int param3) {
        this.kind = kind;
        this.param2 = param2;
        this.param3 = param3;
        this.hitPoints = hitPoints;
    }

    /** 拆分数字为个位、十位及百位以上
     * @param value 数值(int)
     */
    public void splitDigits(int value) {
        // 初始化
        this.onesDigit = 0;
        this.tensDigit = -1;
        this.hundredsDigit = -1;

        // 拆分个位数
        this.onesDigit = value % 10;
        int diff = value - this.onesDigit;

        if (diff != 0) {
            // 拆分十位数
            diff /= 10;
            this.tensDigit = diff % 10;
            diff -= this.tensDigit;

            if (diff != 0) {
                // 剩余部分为百位及以上
                diff /= 10;
                this.hundredsDigit = diff;
            }
        }
    }
}
