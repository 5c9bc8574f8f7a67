/*
 * Returns the library's static state to a fresh start between tests. It first shuts down a
 * BluetoothChatService left open, then nulls the instance field of seven singleton classes by
 * reflection. Finally it restores the remaining shared statics: streams, frame counters, reply
 * latch, connection type and the service's running flag.
 */
package testsupport;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.main.DiagEnter;

import java.lang.reflect.Field;

import unnamed.BluetoothController;
import unnamed.DeviceManager;
import unnamed.DiagCommandSender;
import unnamed.DiagResultParser;
import unnamed.PreferenceHelper;
import unnamed.SharedCounter;

/** The library's singletons and shared statics outlive a test; each test starts from none. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        // A session that failed before its mode was set leaves its poll thread running.
        if (BluetoothChatService.instance != null) {
            // Closing happens before the fields are cleared, since nulling instance would leave no
            // handle to stop it.
            BluetoothChatService.disableKeepAlive(BluetoothChatService.instance, false);
            BluetoothChatService.instance.close();
        }
        for (Class<?> type : new Class<?>[] { DiagEnter.class, BluetoothChatService.class, DiagResultParser.class,
                DiagCommandSender.class, PreferenceHelper.class, BluetoothController.class, DeviceManager.class }) {
            // getDeclaredField throws if a class has no field named instance, which fails the
            // reset.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // getInstance builds a new DiagEnter right after its field was cleared, so the cancel flag
        // is set on that fresh instance.
        DiagEnter.getInstance().setUserCancel(false);
        BluetoothChatService.inputStream = null;
        BluetoothChatService.outputStream = null;
        BluetoothChatService.readData = "";
        BluetoothChatService.totalLength = 7;
        BluetoothChatService.length = 0;
        BluetoothChatService.receivedLength = 0;
        BluetoothChatService.replyLatch = null;
        SharedCounter.connectionType = 0;
        DiagnoseService.running = false;
    }
}
