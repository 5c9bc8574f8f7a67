/*
 * Builds framed diagnostic commands and writes them to the chat service's shared output stream,
 * with a per-instance sequence number that advances after each successful write. One shared
 * instance is created lazily. Its constructor also starts a "timer_out" HandlerThread whose
 * TimeoutHandler can clear the busy flag or send an empty frame. The class also offers a
 * big-endian byte-to-int helper and a normalized country code from the default locale.
 */
package unnamed;

import android.content.Context;
import android.os.HandlerThread;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

import java.io.IOException;
import java.util.Locale;

public final class DiagCommandSender {
    public static boolean busy = false;
    private HandlerThread timerThread;
    private static byte[] header = { (byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0xF8 };
    private int sequence;
    public static final byte[] diagnoseModeCommand = { (byte) 0x21, (byte) 0x09, (byte) 0x01 };
    public static final byte[] idleCommand = { (byte) 0x21, (byte) 0x09, (byte) 0x07 };
    public static final byte[] statusCommand = { (byte) 0x21, (byte) 0x11 };
    public static final byte[] versionCommand = { (byte) 0x21, (byte) 0x05 };
    private static DiagCommandSender instance = null;
    public static int retryCount = 0;

    private DiagCommandSender(Context context) {
        this.sequence = 0;
        if (this.timerThread == null) {
            this.timerThread = new HandlerThread("timer_out");
            this.timerThread.start();
            new TimeoutHandler(this, this.timerThread.getLooper());
        }
    }

    public static DiagCommandSender getInstance(Context context) {
        if (instance == null) {
            instance = new DiagCommandSender(context);
        }
        return instance;
    }

    // Frame: header, 2-byte length (command + sequence byte), sequence, command, checksum
    public final void sendFrame(byte[] command) {
        // For diagnoseModeCommand (3 bytes) the frame is 11 bytes: 55 AA F0 F8, 00 04, seq,
        // 21 09 01, checksum.
        int lengthField = 0;
        try {
            // header.length + 3 covers the header plus the two length bytes and the sequence byte.
            byte[] newArray = new byte[header.length + 3 + command.length + 1];
            System.arraycopy(header, 0, newArray, 0, header.length);
            lengthField = command.length + 1;
            byte[] bs = new byte[4];
            bs[0] = (byte) (lengthField >>> 24);
            bs[1] = (byte) (lengthField >>> 16);
            bs[2] = (byte) (lengthField >>> 8);
            bs[3] = (byte) lengthField;
            // Only the low two bytes of the length are sent, so a command of 65535 bytes or more
            // would wrap.
            newArray[4] = bs[2];
            newArray[5] = bs[3];
            // The cast keeps the low eight bits, so sequence 256 is sent as 00 again.
            newArray[6] = (byte) this.sequence;
            System.arraycopy(command, 0, newArray, 7, command.length);

            // XOR of every byte from index 2 up to the checksum slot
            byte checksum = 0;
            // For diagnoseModeCommand with sequence 0 this gives F0^F8^00^04^00^21^09^01 = 0x25.
            // The header bytes 55 AA are left out.
            for (int i = 2; i < newArray.length - 1; i++) {
                if (i == 2) {
                    checksum = newArray[i];
                } else {
                    checksum ^= newArray[i];
                }
            }
            newArray[newArray.length - 1] = checksum;

            // With no open stream the frame is dropped and logged, and the sequence does not
            // advance; an IOException has the same effect.
            if (BluetoothChatService.outputStream != null) {

               BluetoothChatService. outputStream.write( newArray);

                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < newArray.length; j++) {
                    // Masking with 255 avoids the sign extension that would print eight hex digits
                    // for bytes from 0x80 upward.
                    String hex = Integer.toHexString(newArray[j] & 255);
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    sb.append(hex.toUpperCase() + " . ");
                }
                DiagProtocol.logInfo("---> 发送的数据:" + sb.toString());
                this.sequence++;
                return;
            }
            DiagProtocol.logInfo("---> 写入失败  <----   output = null");
        } catch (IOException e) {
            DiagProtocol.logDebug("--------------> 发送数据失败.");
        }
    }

    // Big-endian value of the last (up to) four bytes of data
    public static int bytesToInt(byte[] data) {
        byte[] result = new byte[4];
        // Copies from the end of data and fills missing leading bytes with zero. For {0x01, 0x02}
        // the result is 0x0102 = 258; any bytes before the last four are dropped.
        int i = result.length - 1;
        int j = data.length - 1;
        while (i >= 0) {
            if (j >= 0) {
                result[i] = data[j];
            } else {
                result[i] = 0;
            }
            i--;
            j--;
        }
        return (result[3] & 255) + ((result[2] & 255) << 8) + ((result[1] & 255) << 16) + ((result[0] & 255) << 24);
    }

    public static String getLocaleCode() {
        Locale locale = Locale.getDefault();
        String countryCode = locale.getCountry();
        return DiagProtocol.normalizeLocale(countryCode);
    }
}
