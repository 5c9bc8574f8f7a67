/*
 * Turns Bluetooth broadcasts into updates of the shared device list and the list screen. A found
 * device goes through DeviceManager.addDevice and a bond change goes through updateDevice, each
 * followed by a refresh of the screen's list adapter. The end of discovery sends message 4, which
 * closes the progress dialog.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvenix.golo.bluetooth.activity.DeviceListActivity;

public final class DeviceFoundReceiver extends BroadcastReceiver {
    private DeviceListActivity activity;

    public DeviceFoundReceiver(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DeviceManager.getInstance().addDevice(device);
            // The list is redrawn after every found broadcast, even when addDevice skipped the
            // device as a duplicate.
            DeviceListActivity.getDeviceAdapter(this.activity).notifyDataSetChanged();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            DeviceListActivity.getHandler(this.activity).sendEmptyMessage(4);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DeviceManager.getInstance().updateDevice(device);
            DeviceListActivity.getDeviceAdapter(this.activity).notifyDataSetChanged();
        }
    }
}
