package unnamed;

/**
 * Plain holder for one frame: code, packet type and payload bytes.
 */
public final class Frame {
    public byte code;
    public int type;
    public byte[] payload;
}
