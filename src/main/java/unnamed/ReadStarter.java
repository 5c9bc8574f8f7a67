/*
 * Arms a wait for a reply without sending anything. It clears the received text, registers its
 * latch as the service's reply latch and replaces any pending timer with a new one set to DELAY.
 * It then blocks until replyLatch is signalled elsewhere or by ReadTimeoutTask.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

import java.util.Timer;

public final class ReadStarter implements Runnable {
    private SignalLatch callback;
    private boolean started = false;
    byte[] buffer;

    public ReadStarter(SignalLatch callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            BluetoothChatService.readData = "";
            BluetoothChatService.replyLatch = this.callback;
            if (BluetoothChatService.timer != null) {
                BluetoothChatService.timer.cancel();
            }
            BluetoothChatService.timer = new Timer();
            BluetoothChatService.timer.schedule(new ReadTimeoutTask(this, this.callback), BluetoothChatService.DELAY);
            this.callback.awaitSignal();
        } catch (Exception e) {
        }
    }
}
