/*
 * Caches a device row's four text views so that a recycled row skips the lookups.
 */
package unnamed;

import android.widget.TextView;

final class ViewHolder {
    TextView nameView;
    TextView macView;
    TextView pairView;
    TextView statusView;

    ViewHolder(DeviceListAdapter adapter) {
    }
}
