/*
 * Serializable record of one Bluetooth device as shown in the device list: its name, address, a
 * connection-state code and the platform bond state. Fields are set only by the four-argument
 * constructor and are read through getters.
 */
package unnamed;

import java.io.Serializable;

public final class DeviceEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String address;
    private int connectState;
    private int bondState;

    public DeviceEntity(String name, String address, int connectState, int bondState) {
        this.name = name;
        this.address = address;
        // new entries always start in the "not connected" state
        this.connectState = 1;
        this.bondState = bondState;
    }

    /**
     * Leaves every field null or 0, and no setter exists to fill them later.
     */
    public DeviceEntity() {
    }

    public final String getName() {
        return this.name;
    }

    public final String getAddress() {
        return this.address;
    }

    public final int getConnectState() {
        return this.connectState;
    }

    public final int getBondState() {
        return this.bondState;
    }

    @Override
    public final String toString() {
        return "DeviceEntity [name=" + this.name + ", addreass=" + this.address + ", connectState=" + this.connectState + ", bondState=" + this.bondState + "]";
    }
}
