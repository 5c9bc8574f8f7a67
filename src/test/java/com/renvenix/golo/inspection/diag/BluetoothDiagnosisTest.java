/*
 * Runs diagnosis sessions over Bluetooth under Robolectric and checks faults, data streams, status
 * events and failure codes. Each test starts from reset singletons and an enabled adapter with one
 * bonded device. A Connector built from the CAR script answers the app. The connector is joined to
 * the app through the two far ends of a shadow socket: either the socket the service opened after
 * the device-list pick, or one the test opens itself and passes to startDiagMobile. Other tests
 * call BluetoothChatService and BluetoothController directly, to check that a new connect replaces
 * the socket and that stopping a scan leaves the adapter state alone.
 */
package com.renvenix.golo.inspection.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.renvenix.golo.bluetooth.activity.DeviceListActivity;
import com.renvenix.golo.inspection.R;
import com.renvenix.golo.inspection.main.DiagEnter;

import example.DiagHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import stubs.Connector;
import testsupport.Sessions;
import testsupport.Singletons;
import unnamed.BluetoothController;
import unnamed.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiagnosisTest {
    /**
     * Script for the connector: a bootloader and DPU version, two systems with one fault each, and
     * one data stream. FAULTS and the stream assertion below are what the app must report from it.
     */
    private static final String CAR = "bootloader BOOT1.0\ndpu DPU V12.01\nsystem FFFFFFFF 0\n"
            + "fault FFFFFFFF 00000301 00000003 P0301\nsystem 00000101 1\nfault 00000101 00012345 00000001 raw\n"
            + "stream FFFFFFFF 0000000C 850\n";
    /**
     * Expected fault text: every group heading is listed even when it has no faults, and each
     * listed fault ends with " ;".
     */
    private static final String FAULTS = "Powertrain:\nFuel and air metering: 00000301 P0301 Current Cylinder 1 misfire detected ;\n"
            + "Ignition system:\nAuxiliary emission controls:\nVehicle speed and idle control:\nNetwork:\nOther:\n"
            + "Engine electronics: 00012345 16684 Intermittent Misfire detected ;\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Collects what the app reports back: events, failure text and code, and result. JUnit builds
     * a new test object for each test, so every test gets a fresh host.
     */
    private final DiagHost host = new DiagHost(false);
    private Connector connector;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons so no session state carries over from an earlier test.
        Singletons.reset();
        // The app's Bluetooth calls then run with the connect and scan permissions already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This is the only bonded device, so the device list offers it at row 0. Its name ends
        // with the serial 96689001 that startAndPickTheConnector uses.
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("GOLO 96689001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Built from CAR with a working folder under the temporary root. It is not joined to any
        // socket until serve is called.
        connector = Sessions.connector(temp.getRoot(), CAR);
    }

    @After
    public void tearDown() {
        // Both the connector and the singleton service are closed so that no connection outlives
        // the test.
        connector.close();
        BluetoothChatService.getInstance().close();
    }

    /** The radio's part: the connector stand-in serves the far ends of the socket. */
    private void serve(BluetoothSocket socket) {
        // The sink exposes to the connector what the app writes into the socket. The feeder
        // delivers to the app's input stream what the connector sends back.
        connector.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** startDiag for a Bluetooth serial opens the device list, where the connector is picked. */
    private void startAndPickTheConnector() throws Exception {
        Activity activity = Sessions.host(temp.getRoot(), "96689001", "tuid-bt");
        DiagEnter.getInstance().startDiag("tuid-bt", host, activity);
        // One looper step lets the device list activity start before it is looked up.
        host.step();
        DeviceListActivity screen = (DeviceListActivity) host.activities.get(0).get();
        ListView list = screen.findViewById(R.id.bluetooth_device_list);
        // Clicking row 0 picks the one bonded device, and the service starts connecting to it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void aDiagnosisOverBluetoothThroughTheDeviceList() throws Exception {
        startAndPickTheConnector();

        // Waits until the service has opened its streams, so that its socket field is set before
        // it is read.
        assertTrue(host.runUntil(() -> BluetoothChatService.inputStream != null, 20000));
        // The socket is private, so reflection fetches it. This wires the connector to the exact
        // socket the app uses.
        Field socket = BluetoothChatService.class.getDeclaredField("bluetoothSocket");
        socket.setAccessible(true);
        serve((BluetoothSocket) socket.get(BluetoothChatService.getInstance()));
        JSONObject result = Sessions.run(host, connector);

        assertEquals(FAULTS, Sessions.faults(result));
        assertEquals("0000000C Engine speed 850 rpm\n", Sessions.streams(result));
        // The second event reports the Bluetooth connection with code 31.
        assertEquals("diagDialogShow Connected to the connector over Bluetooth 31", host.events.get(1));
    }

    @Test
    public void connectingAgainOverBluetoothClosesThePreviousSocket() throws Exception {
        Activity activity = Sessions.host(temp.getRoot(), "96689001", "tuid-bt");
        DiagEnter.getInstance().startDiag("tuid-bt", host, activity);
        // This test calls connectBluetoothSocketNew directly instead of going through the device
        // list, so the address and the handler are set by hand.
        PreferenceHelper.putString("bt_address", device.getAddress());
        BluetoothChatService service = BluetoothChatService.getInstance();
        service.mHandler = new Handler(Looper.getMainLooper());
        Field socket = BluetoothChatService.class.getDeclaredField("bluetoothSocket");
        socket.setAccessible(true);

        assertTrue(service.connectBluetoothSocketNew());
        BluetoothSocket first = (BluetoothSocket) socket.get(service);
        // A second connect must put a new socket in the field and leave the first one closed.
        assertTrue(service.connectBluetoothSocketNew());

        assertNotSame(first, socket.get(service));
        assertFalse(first.isConnected());
    }

    @Test
    public void stoppingTheScanLeavesARadioThatIsOffOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off here, unlike in setUp, to check that stopScan does not switch it
        // on.
        shadowOf(adapter).setEnabled(false);

        BluetoothController.getInstance().stopScan();

        assertFalse(adapter.isEnabled());
    }

    @Test
    public void aConnectorThatNeverAnswersFailsTheBluetoothSessionWithCode32() throws Exception {
        startAndPickTheConnector();

        // The mode is never set, so the connector's link times out after ten seconds.
        assertTrue(host.runUntil(host::ended, 30000));
        // With no serve call, nothing answers on the socket. The session fails with the Bluetooth
        // message and code 32.
        assertEquals("Could not connect to the connector over Bluetooth", host.failure);
        assertEquals(32, host.failureCode);
    }

    @Test
    public void aDiagnosisOverTheHostsSocket() throws Exception {
        Activity activity = Sessions.host(temp.getRoot(), "98765432", "tuid");
        // The test opens and connects the socket itself and serves it before handing it over.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChatService.MY_UUID);
        socket.connect();
        serve(socket);

        // startDiagMobile uses the passed socket instead of opening one of its own.
        DiagEnter.getInstance().startDiagMobile("tuid", host, activity, socket);
        JSONObject result = Sessions.run(host, connector);

        assertEquals(FAULTS, Sessions.faults(result));
        assertEquals("0000000C Engine speed 850 rpm\n", Sessions.streams(result));
    }

    @Test
    public void aHostSocketThatNoConnectorAnswersFailsTheSession() throws Exception {
        Activity activity = Sessions.host(temp.getRoot(), "98765432", "tuid");
        // A null socket starts nothing: no event is reported and no service is started.
        DiagEnter.getInstance().startDiagMobile("tuid", host, activity, null);
        host.step();
        assertEquals(new ArrayList<String>(), host.events);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothChatService.MY_UUID);
        socket.connect();
        // A connected socket that nothing serves ends the session with the Wi-Fi failure text and
        // code 21.
        DiagEnter.getInstance().startDiagMobile("tuid", host, activity, socket);

        assertTrue(host.runUntil(host::ended, 30000));
        assertEquals("Could not connect to the connector over Wi-Fi", host.failure);
        assertEquals(21, host.failureCode);
    }
}
