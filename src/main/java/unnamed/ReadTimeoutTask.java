/*
 * Runs when no reply arrives within DELAY. It marks the read as ended, sets the service's length
 * counters to 7, 0 and 0, and gives the owning ReadStarter a fresh 1024-byte buffer. Signalling
 * the latch then releases the waiting thread.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

import java.util.TimerTask;

final class ReadTimeoutTask extends TimerTask {
    private SignalLatch callback;
    private ReadStarter owner;

    public ReadTimeoutTask(ReadStarter owner, SignalLatch callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BluetoothChatService.readEnd = true;
        BluetoothChatService.totalLength = 7;
        BluetoothChatService.length = 0;
        BluetoothChatService.receivedLength = 0;
        this.owner.buffer = new byte[1024];
        this.callback.signal();
    }
}
