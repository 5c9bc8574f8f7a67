/*
 * Wraps the device's default Bluetooth adapter in one lazily created shared instance, so every
 * caller works on the same adapter reference. Enabling and disabling act only when the current
 * state differs. Scanning turns the radio on first if needed and then restarts discovery. When the
 * platform has no Bluetooth adapter the field stays null and every method returns without acting.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothController {
    private static BluetoothController instance = null;
    private BluetoothAdapter adapter = null;

    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    private BluetoothController() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    public final synchronized void enableAdapter() {
        if (this.adapter != null && !this.adapter.isEnabled()) {
            this.adapter.enable();
        }
    }

    public final synchronized void disableAdapter() {
        if (this.adapter != null && this.adapter.isEnabled()) {
            this.adapter.disable();
        }
    }

    public final synchronized void startScan() {
        if (this.adapter == null) {
            this.adapter = getInstance().adapter;
        }
        if (this.adapter == null) {
            return;
        }

        if (!this.adapter.isEnabled()) {
            enableAdapter();
        }

        // A discovery that is already running is cancelled so that the one started below begins
        // afresh.
        if (this.adapter.isDiscovering()) {
            this.adapter.cancelDiscovery();
        }
        this.adapter.startDiscovery();
    }

    public final synchronized void stopScan() {
        if (this.adapter != null && this.adapter.isEnabled() && this.adapter.isDiscovering()) {
            this.adapter.cancelDiscovery();
        }
    }
}
