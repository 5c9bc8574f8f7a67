/*
 * Drives the Bluetooth device picker through Robolectric shadows. The main scenario covers listing
 * bonded devices, searching with found broadcasts, bond changes, a reset, and a pick that saves
 * the address, starts DiagnoseService and closes the screen. Further tests cover the back key
 * reporting diagBackPressed, and DeviceManager and DeviceListAdapter checked alone. setUp resets
 * the singletons, grants the Bluetooth permissions and makes a bonded connector and an unbonded
 * phone.
 */
package com.renvenix.golo.bluetooth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvenix.golo.inspection.R;
import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.main.DiagEnter;

import example.DiagHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;

import testsupport.Packages;
import testsupport.Singletons;
import unnamed.DeviceEntity;
import unnamed.DeviceListAdapter;
import unnamed.DeviceManager;
import unnamed.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * The same address is reused for found devices and for the entry a bond change replaces.
     */
    private static final String CONNECTOR = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice connector;
    private BluetoothDevice phone;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        connector = device(CONNECTOR, "GOLO 96689001", BluetoothDevice.BOND_BONDED);
        phone = device("AA:BB:CC:DD:EE:FF", "Phone", BluetoothDevice.BOND_NONE);
    }

    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Renders a row with no recycled view and no parent, then joins name, address, pair text,
     * connection text and background drawable id with spaces. Tests match the texts with
     * startsWith and the background with endsWith.
     */
    private static String row(ListAdapter list, int position) {
        View view = list.getView(position, null, null);
        return text(view, R.id.bluetooth_connect_listitem_name) + " " + text(view, R.id.bluetooth_connect_listitem_macaddr)
                + " " + text(view, R.id.bluetooth_connect_listitem_pair) + " " + text(view, R.id.bluetooth_connect_listitem_connectstatus)
                + " " + shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Follows the search and reset progress dialogs; it gives null once the latest dialog is gone
     * or hidden.
     */
    private static String progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.diagnose_alert_dialog_content)).getText().toString();
    }

    /**
     * Runs only what is due on the main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as startDiag does for a serial with a Bluetooth prefix. */
    private DeviceListActivity open(DiagHost host) throws Exception {
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installs a package for serial 96689001 first, because startDiag opens this screen from
        // it. One host step then builds the requested activity, and exactly one must exist.
        DiagHost.install(Packages.vehicle(temp.newFolder(), "96689001", ""), temp.newFolder().getAbsolutePath() + "/", "tuid-bt", hostActivity);
        DiagEnter.getInstance().startDiag("tuid-bt", host, hostActivity);
        host.step();
        assertEquals(1, host.activities.size());
        return (DeviceListActivity) host.activities.get(0).get();
    }

    @Test
    public void theScreenListsSearchesResetsAndHandsOnThePick() throws Exception {
        // The test does not fix the row order, so it tells the rows apart by name. The first of
        // two rows gets the top selector and the last gets the bottom one.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(connector, phone)));
        DeviceListActivity screen = open(new DiagHost(false));
        ListView list = screen.findViewById(R.id.bluetooth_device_list);
        ListAdapter rows = list.getAdapter();
        assertTrue(adapter.isEnabled());
        assertEquals(2, rows.getCount());
        String first = row(rows, 0);
        String second = row(rows, 1);
        String connectorRow = first.startsWith("GOLO") ? first : second;
        String phoneRow = first.startsWith("GOLO") ? second : first;
        assertTrue(first.endsWith(" " + R.drawable.list_view_top_selector));
        assertTrue(second.endsWith(" " + R.drawable.list_view_bottom_selector));
        assertTrue(connectorRow.startsWith("GOLO 96689001 " + CONNECTOR + " Paired Not connected "));
        assertTrue(phoneRow.startsWith("Phone AA:BB:CC:DD:EE:FF Not paired Not connected "));

        // A search clears the rows and starts discovery. The progress dialog only shows after the
        // looper runs.
        screen.findViewById(R.id.bluetooth_title_search).performClick();
        assertEquals(0, rows.getCount());
        assertTrue(adapter.isDiscovering());
        idle();
        assertEquals("Searching for devices…", progress());

        // The same device found twice still gives one row, drawn with the full selector because it
        // is alone.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, connector));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, connector));
        idle();
        assertEquals(1, rows.getCount());
        assertTrue(row(rows, 0).endsWith(" " + R.drawable.list_view_full_selector));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(null, progress());

        // The connector's bond change updates its row in place. The phone's bond change adds
        // nothing, because the name filter rejects "Phone", so the count stays 1.
        shadowOf(connector).setBondState(BluetoothDevice.BOND_NONE);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, connector));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        idle();
        assertEquals(1, rows.getCount());
        assertTrue(row(rows, 0).startsWith("GOLO 96689001 " + CONNECTOR + " Not paired "));

        screen.findViewById(R.id.bluetooth_title_reset).performClick();
        idle();
        assertEquals("Resetting Bluetooth…", progress());
        // Polls for up to 15 s while the reset dialog shows, noting whether the adapter was ever
        // off. The reset must switch the adapter off, back on, and then close the dialog.
        boolean sawDisabled = false;
        long end = System.currentTimeMillis() + 15000;
        while (progress() != null && System.currentTimeMillis() < end) {
            sawDisabled |= !adapter.isEnabled();
            Thread.sleep(20);
            idle();
        }
        assertEquals(null, progress());
        assertTrue(sawDisabled);
        assertTrue(adapter.isEnabled());

        // Picking a row saves its address under "bt_address", starts DiagnoseService and finishes
        // the screen.
        list.performItemClick(rows.getView(0, null, list), 0, 0);
        assertEquals(CONNECTOR, PreferenceHelper.getString("bt_address"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DiagnoseService.class.getName(), service.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backTellsTheHostAndCloses() throws Exception {
        DiagHost host = new DiagHost(false);
        DeviceListActivity screen = open(host);

        // Back is consumed, reported once to the callback, and closes the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(Arrays.asList("diagBackPressed"), host.events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void foundDevicesAreKeptOncePerAddressWithoutANameFilter() {
        // addDevice keeps the first entry per address, so the phone stays "Phone". It applies no
        // name filter, so the phone is listed.
        DeviceManager devices = DeviceManager.getInstance();
        devices.addDevice(phone);
        devices.addDevice(device("AA:BB:CC:DD:EE:FF", "Phone again", BluetoothDevice.BOND_BONDED));
        devices.addDevice(connector);

        assertEquals(2, devices.getDevices().size());
        assertEquals("Phone", ((DeviceEntity) devices.getDevices().get(0)).getName());
    }

    @Test
    public void bondChangesPassTheNameFilterAndReplaceInPlace() {
        DeviceManager devices = DeviceManager.getInstance();
        // updateDevice drops names the filter rejects, including a null name. A later update for
        // an address already listed replaces that entry at its position, here index 1 after the
        // other accepted device.
        devices.updateDevice(phone);
        devices.updateDevice(device("11:11:11:11:11:11", null, BluetoothDevice.BOND_BONDED));
        assertEquals(0, devices.getDevices().size());

        devices.updateDevice(device("22:22:22:22:22:22", "launch x431", BluetoothDevice.BOND_BONDED));
        devices.updateDevice(connector);
        devices.updateDevice(device(CONNECTOR, "GOLO 96689001", BluetoothDevice.BOND_BONDING));

        assertEquals(2, devices.getDevices().size());
        DeviceEntity replaced = (DeviceEntity) devices.getDevices().get(1);
        assertEquals(CONNECTOR, replaced.getAddress());
        assertEquals(BluetoothDevice.BOND_BONDING, replaced.getBondState());
    }

    @Test
    public void rowsShowPairAndConnectTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With these inputs, bond state BONDING still shows "Not paired". The default entity shows
        // an empty name and address with "Connection failed", and a middle row gets the center
        // selector.
        DeviceListAdapter rows = new DeviceListAdapter(Arrays.asList(
                new DeviceEntity("a", "1", 3, BluetoothDevice.BOND_BONDING),
                new DeviceEntity("b", "2", 0, 0),
                new DeviceEntity()), activity);

        assertTrue(row(rows, 0).startsWith("a 1 Not paired Not connected "));
        assertTrue(row(rows, 1).startsWith("b 2 Not paired Not connected " + R.drawable.list_view_center_selector));
        assertTrue(row(rows, 2).startsWith("  Not paired Connection failed " + R.drawable.list_view_bottom_selector));
    }
}
