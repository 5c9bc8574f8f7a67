/*
 * Sends one request and blocks until it is answered or times out. It records the bytes as the
 * service's last sent data, clears the received text and registers its latch before writing, so a
 * reply that arrives right after the write finds them in place.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

public final class WriteTask implements Runnable {
    private SignalLatch callback;
    private OutputStream stream;
    byte[] data;

    public WriteTask(SignalLatch callback, byte[] data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            if (BluetoothChatService.outputStream != null) {
                this.stream = BluetoothChatService.outputStream;
                BluetoothChatService.send = this.data;

                    BluetoothChatService.readData = "";
                    BluetoothChatService.replyLatch = this.callback;
                    this.stream.write(this.data);

                    // The timeout is armed only after the write returns and replaces any earlier
                    // timer.
                    if (BluetoothChatService.timer != null) {
                        BluetoothChatService.timer.cancel();
                    }
                    BluetoothChatService.timer = new Timer();
                    BluetoothChatService.timer.schedule(new WriteTimeoutTask(this, this.callback), BluetoothChatService.DELAY);

                    this.callback.awaitSignal();
            }
        } catch (IOException e) {
            // A failed write is logged and returns without arming a timer or waiting. With no
            // stream the task returns at once.
            DiagProtocol.logDebug("Exception during write" + e);
        }
    }
}
