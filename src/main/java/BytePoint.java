/**
 * Mutable pair of byte coordinates that callers update in place through setXY or the public
 * fields.
 */
public class BytePoint {

    public byte x;
    public byte y;

    public BytePoint(byte x, byte y) {
        this.x = x;
        this.y = y;
    }

    public BytePoint self() {
        return this;
    }

    public void setXY(byte x, byte y) {
        this.x = x;
        this.y = y;
    }
    
}
