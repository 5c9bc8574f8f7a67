/*
 * Holds the one shared list of DeviceEntity rows that the Bluetooth screen displays. Discovery
 * results and bonded devices enter through addDevice, which skips duplicates by address.
 * Bond-state changes enter through updateDevice, which keeps only devices whose name contains one
 * of a fixed set of fragments and then replaces or appends by address. getDevices returns the list
 * itself, not a copy, so callers see later changes.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DeviceManager {
    private static DeviceManager instance = null;
    /**
     * Static, but filled only by the private constructor, which getInstance runs once.
     */
    private static List filterNames = new ArrayList();
    private List devices = new ArrayList();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    private DeviceManager() {
        filterNames.add("launch");
        filterNames.add("LAUNCH");
        filterNames.add("DBS");
        filterNames.add("96749");
        filterNames.add("96689");
        filterNames.add("96629");
        filterNames.add("96779");
        filterNames.add("96789");
        filterNames.add("golo");
        filterNames.add("Golo");
        filterNames.add("GOLO");
        filterNames.add("96");
        filterNames.add("98");
    }

    public final List getDevices() {
        return this.devices;
    }

    public final void clearDevices() {
        this.devices.clear();
    }

    public final synchronized void addDevice(BluetoothDevice device) {
        boolean found = false;
        String address = device.getAddress();
        if (address != null) {
            int i = 0;
            while (i < this.devices.size()) {
                // Matching is by substring: an entry counts as a duplicate when the new address
                // contains a stored address. An identical address such as "00:11:22:33:44:55"
                // found twice is therefore added once.
                if (address.contains(((DeviceEntity) this.devices.get(i)).getAddress())) {
                    found = true;
                    break;
                }
                i++;
            }
        } else {
            // A device with no address is never added.
            found = true;
        }

        if (!found) {
            DeviceEntity entity = new DeviceEntity(device.getName(), device.getAddress(), 1, device.getBondState());
            this.devices.add(entity);
        }
    }

    public final void updateDevice(BluetoothDevice device) {
        boolean isValid = false;
        String name = device.getName();

         if (name != null) {
            int i = 0;
            while (i < filterNames.size()) {
                if (name.contains((CharSequence) filterNames.get(i))) {
                    isValid = true;
                    break;
                }
                i++;
            }
        }

         if (isValid) {
            // The entry is rebuilt from the device, so a replaced row takes the current name and
            // bond state and its connect state goes back to 1.
            DeviceEntity entity = new DeviceEntity(device.getName(), device.getAddress(), 1, device.getBondState());
            // DeviceEntity has no equals(), so existing entries are matched by address
            int index = -1;
            for (int j = 0; j < this.devices.size(); j++) {
                String knownAddress = ((DeviceEntity) this.devices.get(j)).getAddress();
                if (knownAddress != null && knownAddress.equals(entity.getAddress())) {
                    index = j;
                    break;
                }
            }
             if (index != -1) {
                this.devices.set(index, entity);
            } else {
                this.devices.add(entity);
            }
        }
    }

    public final void addBondedDevices() {
        BluetoothAdapter adapter = BluetoothController.getInstance().getAdapter();
        // Requires a non-null adapter. Bonded devices skip the name filter but still pass the
        // duplicate check in addDevice.
        Set bondedDevices = adapter.getBondedDevices();
        Iterator iterator = bondedDevices.iterator();

        while (iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) iterator.next();
            addDevice(device);
        }
    }
}
