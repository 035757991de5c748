package unnamed;

/**
 * A hit box: its edges as offsets from the owner's position.
 */
public final class Box {
    /**
     * Bytes, so each edge lies within -128..127 pixels of the owner's position.
     */
    public byte left;
    public byte top;
    public byte right;
    public byte bottom;

    public Box(byte _left, byte _top, byte _right, byte _bottom) {
        left = _left;
        top = _top;
        right = _right;
        bottom = _bottom;
    }
}
