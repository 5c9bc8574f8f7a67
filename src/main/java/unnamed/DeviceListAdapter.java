/*
 * Feeds a ListView with one row per DeviceEntity, showing address, name, pair status and
 * connection status. Each row's layout, views, backgrounds and strings are looked up by resource
 * type and name through DiagProtocol.getResourceId. Row views are inflated once and then recycled,
 * with their TextViews cached in a ViewHolder stored as the view's tag.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class DeviceListAdapter extends BaseAdapter {
    private List devices = null;
    private Context context = null;

    public DeviceListAdapter(List devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return this.devices != null ? this.devices.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // The position itself serves as the row ID, so IDs shift when entries are inserted or
        // removed.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        String pairStatus;
        String connectionStatus;

        // A fresh row needs inflating and its four text views looked up once; a recycled row
        // already carries its holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(DiagProtocol.getResourceId(this.context, "layout", "bluetooth_device_list_item"), null);
            holder = new ViewHolder(this);

            holder.macView = view.findViewById(DiagProtocol.getResourceId(this.context, "id", "bluetooth_connect_listitem_macaddr"));
            holder.nameView = view.findViewById(DiagProtocol.getResourceId(this.context, "id", "bluetooth_connect_listitem_name"));
            holder.pairView = view.findViewById(DiagProtocol.getResourceId(this.context, "id", "bluetooth_connect_listitem_pair"));
            holder.statusView = view.findViewById(DiagProtocol.getResourceId(this.context, "id", "bluetooth_connect_listitem_connectstatus"));

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The background depends on where the row sits. With three rows, position 0 gets the top
        // selector, 1 the center one and 2 the bottom one, while a lone row gets the full
        // selector. The single-row check comes first because a lone row is both first and last.
        if (this.getCount() == 1) {
            view.setBackgroundResource(DiagProtocol.getResourceId(this.context, "drawable", "list_view_full_selector"));
        } else if (position == 0) {
            view.setBackgroundResource(DiagProtocol.getResourceId(this.context, "drawable", "list_view_top_selector"));
        } else if (position == this.getCount() - 1) {
            view.setBackgroundResource(DiagProtocol.getResourceId(this.context, "drawable", "list_view_bottom_selector"));
        } else {
            view.setBackgroundResource(DiagProtocol.getResourceId(this.context, "drawable", "list_view_center_selector"));
        }

        holder.macView.setText(((DeviceEntity) this.devices.get(position)).getAddress());
        holder.nameView.setText(((DeviceEntity) this.devices.get(position)).getName());

        // Anything other than bonded, including bonding, shows as not paired.
        switch (((DeviceEntity) this.devices.get(position)).getBondState()) {
            case BluetoothDevice.BOND_NONE:
            case BluetoothDevice.BOND_BONDING:
                pairStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_nopair"));
                break;
            case BluetoothDevice.BOND_BONDED:
                pairStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_pair"));
                break;
            default:
                pairStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_nopair"));
                break;
        }

        // Codes 0 to 3 map to failed, none, connecting and connected. The four-argument
        // DeviceEntity constructor sets 1, so its rows show the none text, while the no-argument
        // one leaves 0.
        switch (((DeviceEntity) this.devices.get(position)).getConnectState()) {
            case 0:
                connectionStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_blue_connectfail"));
                break;
            case 1:
                connectionStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_blue_connectnone"));
                break;
            case 2:
                connectionStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_blue_connecting"));
                break;
            case 3:
                connectionStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_blue_connected"));
                break;
            default:
                connectionStatus = this.context.getResources().getString(DiagProtocol.getResourceId(this.context, "string", "bluetoothconnect_blue_connectnone"));
                break;
        }

        // Both texts are set on every call, so a recycled row never keeps the previous device's
        // status.
        holder.pairView.setText(pairStatus);
        holder.statusView.setText(connectionStatus);

        return view;
    }
}
