/*
 * Handles the mode-setting timer: message 0 reports a failed connection through
 * BluetoothChatService.onConnectFailed, and any other value is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvenix.golo.inspection.diag.BluetoothChatService;

public final class ModeTimeoutHandler extends Handler {
	private BluetoothChatService service;
    public ModeTimeoutHandler(BluetoothChatService service, Looper looper) {
		super(looper);
		this.service=service;
	}
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 0:
			DiagProtocol.logInfo("------------> set mode  timer out  <-----------");
			BluetoothChatService.onConnectFailed(service);
			break;
		}
	}
}
