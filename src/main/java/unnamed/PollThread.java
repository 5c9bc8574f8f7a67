/*
 * Runs as its own thread next to an open chat service connection and uses the shared
 * DiagCommandSender, creating it on the first round that has a context.
 */
package unnamed;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;

/**
 * Sends diagnoseModeCommand every 500 ms while the service reports keep-alive. Rounds with no
 * context are skipped, not ended.
 */
public final class PollThread extends Thread {
    private BluetoothChatService service;

    public PollThread(BluetoothChatService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        super.run();
        // Keep-alive is checked before each round, so once it turns false the thread ends within
        // one 500 ms sleep. An interrupt only cuts the current sleep short.
        while (BluetoothChatService.isKeepAlive(this.service)) {
            if (DiagEnter.getInstance().getContext() != null) {
                DiagCommandSender sender = DiagCommandSender.getInstance(DiagEnter.getInstance().getContext());
                sender.sendFrame(DiagCommandSender.diagnoseModeCommand);
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }
}
