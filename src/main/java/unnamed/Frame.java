package unnamed;

/**
 * Plain holder for one frame: command code, length and payload bytes.
 */
public final class Frame {
    public byte code;
    public int length;
    public byte[] payload;
}
