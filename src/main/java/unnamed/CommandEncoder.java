package unnamed;

/**
 * Builds the app-to-connector frame for one command: 55 AA F0 F8, length(2), sequence, command,
 * checksum, laid out as DiagCommandSender.sendFrame lays it out. The connector echoes the
 * sequence byte, which DiagProtocol.verifyResponse matches against the request.
 */
public final class CommandEncoder {
    private static final byte[] HEADER = { (byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0xF8 };
    private static final byte[] COMMAND_2701 = { (byte) 0x27, (byte) 0x01 };
    private static int sequence = 0;

    private CommandEncoder() {
    }

    /**
     * An empty or missing command gives an empty array.
     */
    public static synchronized byte[] encode(byte[] command) {
        if (command == null || command.length == 0) {
            return new byte[0];
        }
        byte[] frame = new byte[HEADER.length + 3 + command.length + 1];
        System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
        // The length counts the sequence byte and the command.
        byte[] length = ByteUtil.intToBytes(command.length + 1);
        frame[4] = length[0];
        frame[5] = length[1];
        frame[6] = (byte) sequence;
        sequence = (sequence + 1) & 0xff;
        System.arraycopy(command, 0, frame, 7, command.length);
        byte checksum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            checksum ^= frame[i];
        }
        frame[frame.length - 1] = checksum;
        return frame;
    }

    /**
     * The frame for command 27 01 followed by data.
     */
    public static byte[] encode2701(byte[] data) {
        byte[] command = new byte[COMMAND_2701.length + data.length];
        System.arraycopy(COMMAND_2701, 0, command, 0, COMMAND_2701.length);
        System.arraycopy(data, 0, command, COMMAND_2701.length, data.length);
        return encode(command);
    }
}
