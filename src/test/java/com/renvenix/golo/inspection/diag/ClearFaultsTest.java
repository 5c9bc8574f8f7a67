/*
 * Checks fault clearing over the Wi-Fi path. Each test builds a Connector from a script, makes it
 * listen on the Wi-Fi port, and runs diagnose with mode 2 to clear. One test then reads back with
 * mode 1 on the same connector. That read shows no faults, so the connector keeps what the clear
 * did between the two runs.
 */
package com.renvenix.golo.inspection.diag;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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

import stubs.Connector;
import testsupport.Sessions;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ClearFaultsTest {
    /**
     * Shared head of every script: the versions, then one system with two faults, P0301 and P0600.
     * These land in the fuel-and-air group and the speed-and-idle group.
     */
    private static final String OBD = "bootloader BOOT1.0\ndpu DPU V12.01\nsystem FFFFFFFF 0\n"
            + "fault FFFFFFFF 00000301 00000003 P0301\nfault FFFFFFFF 00000600 00000007 P0600\n";
    /**
     * Fault text for these groups when none of them holds a fault: each heading with nothing after
     * it.
     */
    private static final String EMPTY_OBD = "Powertrain:\nFuel and air metering:\nIgnition system:\n"
            + "Auxiliary emission controls:\nVehicle speed and idle control:\nNetwork:\nOther:\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Activity activity;
    private Connector connector;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        activity = Sessions.host(temp.getRoot(), "98765432", "tuid");
    }

    @After
    public void tearDown() {
        connector.close();
        BluetoothChatService.getInstance().close();
    }

    private JSONObject diagnose(int mode) throws Exception {
        // A new host for each call, so the events and result of the clearing run do not mix with
        // those of the read-back run.
        DiagHost host = new DiagHost(false);
        DiagEnter.getInstance().startDiag("tuid", host, activity);
        // The mode is set after startDiag and before the run, and resultMode must echo it back.
        DiagEnter.getInstance().getDiagModel().setMode(mode);
        JSONObject result = Sessions.run(host, connector);
        assertEquals(mode, host.resultMode);
        return result;
    }

    @Test
    public void clearingListsTheVehicleSystemsClearedFaultsAndLeavesNone() throws Exception {
        connector = Sessions.connector(temp.getRoot(), OBD + "system 00000101 1\n"
                + "fault 00000101 00012345 00000001 raw\nfault 00000101 00099999 00000000 not in the library\n");
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);

        JSONObject cleared = diagnose(2);

        // Four faults: the two in OBD plus the two added for system 00000101.
        assertEquals(4, cleared.getInt("fSize"));
        // With a second system present, the cleared text lists only that system. Each fault ends
        // with " 0", and the fault with no library entry shows its raw text followed by its id.
        assertEquals("Engine electronics: 00012345 16684 Intermittent Misfire detected 0; 00099999 not in the library  00099999 ;\n",
                Sessions.faults(cleared));
        // The fourth command the connector received must be 2104.
        assertEquals("2104", connector.received().get(3));

        JSONObject after = diagnose(1);
        // The same connector now reports no faults, yet every heading is still listed.
        assertEquals(0, after.getInt("fSize"));
        assertEquals(EMPTY_OBD + "Engine electronics:\n", Sessions.faults(after));
    }

    @Test
    public void aSystemWithoutFaultsKeepsTheSystemsAfterIt() throws Exception {
        // Three systems, so the OBD one is left out; 00000202 has no faults and no library name.
        connector = Sessions.connector(temp.getRoot(), OBD + "system 00000202 1\n"
                + "system 00000101 1\nfault 00000101 00012345 00000001 raw\n");
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);

        JSONObject cleared = diagnose(2);

        // The system with no faults and no library name comes out as an empty heading ahead of
        // Engine electronics.
        assertEquals(":\nEngine electronics: 00012345 16684 Intermittent Misfire detected 0;\n", Sessions.faults(cleared));
    }

    @Test
    public void anObdSystemAloneIsClearedIntoItsGroups() throws Exception {
        connector = Sessions.connector(temp.getRoot(), OBD);
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);

        JSONObject cleared = diagnose(2);

        // With the OBD system alone, the cleared text keeps all group headings and tags both
        // faults with " 0".
        assertEquals("Powertrain:\nFuel and air metering: 00000301 P0301 Current Cylinder 1 misfire detected 0;\n"
                + "Ignition system:\nAuxiliary emission controls:\n"
                + "Vehicle speed and idle control: 00000600 P0600 History Serial communication link malfunction 0;\n"
                + "Network:\nOther:\n", Sessions.faults(cleared));
    }
}
