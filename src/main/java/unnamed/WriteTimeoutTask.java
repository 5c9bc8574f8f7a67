/*
 * Ends a WriteTask wait after DELAY with no reply. It resets the service's read state the same way
 * ReadTimeoutTask does and swaps the task's data for an empty 1024-byte array. It then signals the
 * latch and logs.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

import java.util.TimerTask;

final class WriteTimeoutTask extends TimerTask {
    private SignalLatch callback;
    private WriteTask owner;

    public WriteTimeoutTask(WriteTask owner, SignalLatch callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BluetoothChatService.readEnd = true;
        BluetoothChatService.totalLength = 7;
        BluetoothChatService.length = 0;
        BluetoothChatService.receivedLength = 0;
        this.owner.data = new byte[1024];
        this.callback.signal();
        DiagProtocol.logDebug("超时重发！");
    }
}
