/*
 * Handles messages on the sender's "timer_out" thread. Message 1000 clears the shared busy flag
 * and logs a warning, and message 1001 sends an empty command through the owning sender.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class TimeoutHandler extends Handler {
    private DiagCommandSender owner;

    public TimeoutHandler(DiagCommandSender owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                DiagCommandSender.busy = false;
                DiagProtocol.logWarning("---------------> 数据流超时了.......");
                break;
            case 1001:
                // With no command bytes the frame is eight bytes long: header, 00 01, sequence and
                // checksum.
                this.owner.sendFrame(new byte[0]);
                break;
            default:
                break;
        }
    }
}
