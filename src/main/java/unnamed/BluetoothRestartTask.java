/*
 * Power-cycles Bluetooth by disabling the adapter, waiting 2.5 s, enabling it and waiting another
 * 2.5 s. It then sends message 2 to the list screen's handler, which closes the progress dialog.
 */
package unnamed;

import com.renvenix.golo.bluetooth.activity.DeviceListActivity;

public final class BluetoothRestartTask implements Runnable {
    private DeviceListActivity activity;

    public BluetoothRestartTask(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BluetoothController.getInstance().disableAdapter();
        try {
            // An interrupt only shortens this wait, and the restart still carries on.
            Thread.sleep(2500L);
        } catch (InterruptedException e) {
        }

        BluetoothController.getInstance().enableAdapter();
        try {
            Thread.sleep(2500L);
        } catch (InterruptedException e) {
        }

        DeviceListActivity.getHandler(this.activity).sendEmptyMessage(2);
    }
}
