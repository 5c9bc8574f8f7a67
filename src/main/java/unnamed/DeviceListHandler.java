/*
 * Turns numeric messages from the Bluetooth tasks into progress-dialog changes on the list screen,
 * on the looper of the thread that created it. Codes 1 and 3 show progress with the reset and
 * searching texts. Codes 2 and 4 both dismiss it and are sent after an adapter restart and at the
 * end of discovery respectively. Other codes do nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.renvenix.golo.bluetooth.activity.DeviceListActivity;

public final class DeviceListHandler extends Handler {
    private DeviceListActivity activity;

    public DeviceListHandler(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                DeviceListActivity.showProgress(this.activity, DiagProtocol.getResourceId(this.activity.getApplication(), "string", "reset_bluetooth_connect"));
                break;
            case 2:
                DeviceListActivity.dismissProgress(this.activity);
                break;
            case 3:
                DeviceListActivity.showProgress(this.activity, DiagProtocol.getResourceId(this.activity.getApplication(), "string", "bluetoothconnect_button_searching"));
                break;
            case 4:
                DeviceListActivity.dismissProgress(this.activity);
                break;
        }
    }
}
