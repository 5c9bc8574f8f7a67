/*
 * Runs diagnosis sessions over Wi-Fi against a Connector listening on the service's Wi-Fi port. It
 * checks the reported events, fault groups, data streams, commands received and version
 * broadcasts. Failure cases are no listener (code 21), an empty, unknown or moved package (code
 * 15) and a short result frame (code 12). Cancel is checked to idle the connector without ending
 * the session. Other tests call BluetoothChatService directly: connectWIFISocket against a plain
 * ServerSocket, and parseDpuVersion on frames built by versionFrame.
 */
package com.renvenix.golo.inspection.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mibevik.expedition.cto.CToJava;
import com.renvenix.golo.inspection.main.DiagEnter;
import com.renvenix.golo.inspection.main.UnZipFileUtils;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.Connector;
import testsupport.Sessions;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class WifiDiagnosisTest {
    /**
     * Seven faults in the first system and two in 00000101 give fSize 9. Of the five stream lines,
     * 000000FF is not reported, which gives dSize 4.
     */
    private static final String CAR = "bootloader BOOT1.0\ndpu DPU V12.01\n"
            + "system FFFFFFFF 0\n"
            + "fault FFFFFFFF 00000171 00000003 P0171\n"
            + "fault FFFFFFFF 00000301 00000007 P0301\n"
            + "fault FFFFFFFF 00000420 0000000A P0420\n"
            + "fault FFFFFFFF 00000500 00000003 P0500\n"
            + "fault FFFFFFFF 00000600 00000003 P0600\n"
            + "fault FFFFFFFF 0000D000 00000003 U1000\n"
            + "fault FFFFFFFF 00001234 00000001 P1234\n"
            + "system 00000101 1\n"
            + "fault 00000101 00012345 00000001 raw text\n"
            + "fault 00000101 00099999 00000000 not in the library\n"
            + "stream FFFFFFFF 0000000C 850\nstream FFFFFFFF 0000000D 42\nstream FFFFFFFF 00000005 90\n"
            + "stream FFFFFFFF 000000FF 7\nstream 00000101 00020001 12.6\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Activity activity;
    private Connector connector;
    private final DiagHost host = new DiagHost(false);

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        activity = Sessions.host(temp.getRoot(), "98765432", "tuid");
    }

    @After
    public void tearDown() {
        // Several tests never create a connector, so it can still be null here.
        if (connector != null) {
            connector.close();
        }
        BluetoothChatService.getInstance().close();
    }

    /**
     * Collects, in sending order, the dpuVersion extra of every DPU_VERSION broadcast the
     * application has sent.
     */
    private List<String> versionBroadcasts() {
        List<String> versions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("DPU_VERSION".equals(intent.getAction())) {
                versions.add(intent.getStringExtra("dpuVersion"));
            }
        }
        return versions;
    }

    @Test
    public void aDiagnosisOverWifiReportsFaultsByGroupAndDataStreams() throws Exception {
        connector = Sessions.connector(temp.getRoot(), CAR);
        // The connector listens before startDiag so the service finds it when it connects.
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);

        DiagEnter.getInstance().startDiag("tuid", host, activity);
        JSONObject result = Sessions.run(host, connector);

        // No mode was set, and the session reports mode 1.
        assertEquals(1, host.resultMode);
        // The first five events: connecting (22), connected (20) twice, the dialog dismissed, then
        // progress 50 with the DPU version text.
        assertEquals(Arrays.asList("diagDialogShow Connecting to the connector over Wi-Fi… 22",
                "diagDialogShow Connected to the connector over Wi-Fi 20",
                "diagDialogShow Connected to the connector over Wi-Fi 20",
                "diagDialogDismiss",
                "diagProgress 50 Diagnosing | DPU V12.01 1"), host.events.subList(0, 5));
        assertEquals(9, result.getInt("fSize"));
        assertEquals(4, result.getInt("dSize"));
        // P1234 shows here as 00061234 with a maker description. The maker test below reads no
        // make and reports the same fault as 00001234 with no description.
        assertEquals("Powertrain: 00000171 P0171 Current System too lean (bank 1) ;\n"
                + "Fuel and air metering: 00000301 P0301 History Cylinder 1 misfire detected ;\n"
                + "Ignition system: 00000420 P0420 Pending Catalyst system efficiency below threshold (bank 1) ;\n"
                + "Auxiliary emission controls: 00000500 P0500 Current Vehicle speed sensor malfunction ;\n"
                + "Vehicle speed and idle control: 00000600 P0600 Current Serial communication link malfunction ;\n"
                + "Network: 0000D000 U1000 Current Class 2 communication malfunction ;\n"
                + "Other: 00061234 P1234  Manufacturer specific (VW): fuel pump relay circuit ;\n"
                + "Engine electronics: 00012345 16684 Intermittent Misfire detected ; 00099999 not in the library  00099999 ;\n",
                Sessions.faults(result));
        assertEquals("0000000C Engine speed 850 rpm\n0000000D Vehicle speed 42 km/h\n"
                + "00000005 Engine coolant temperature 90 °C\n00020001 Battery voltage 12.6 V\n", Sessions.streams(result));
        // The exact order of commands the connector got. 2111 is sent twice, and 210907 follows
        // 2106.
        assertEquals(Arrays.asList("210901", "2111", "2105", "2103", "2106", "210907", "2111"), connector.received());
        // One broadcast carrying the text after the V in "DPU V12.01".
        assertEquals(Arrays.asList("12.01"), versionBroadcasts());
    }

    @Test
    public void aMakerCodeIsReadWhenTheVehicleFolderLiesRightBelowVehicles() throws Exception {
        // The make folder sits directly below VEHICLES, with no version folder under it.
        File vehicle = new File(temp.getRoot(), "direct/CR_VII/VEHICLES/VW");
        assertTrue(vehicle.mkdirs());
        // Existing entries are read and kept. The new tuid-vw entry, holding the serial and then
        // the folder path, is appended and saved back.
        List<HashMap<String, String>> serials = UnZipFileUtils.readSerialNo(UnZipFileUtils.getSerialNoPath());
        HashMap<String, String> entry = new HashMap<>();
        entry.put("tuid-vw", "98765432," + vehicle.getAbsolutePath());
        serials.add(entry);
        assertTrue(UnZipFileUtils.saveSerialNo(serials, UnZipFileUtils.getSerialNoPath()));
        connector = Sessions.connector(temp.getRoot(), "bootloader BOOT1.0\ndpu DPU V12.01\nsystem FFFFFFFF 0\n"
                + "fault FFFFFFFF 00001234 00000001 P1234\n");
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);

        DiagEnter.getInstance().startDiag("tuid-vw", host, activity);
        JSONObject result = Sessions.run(host, connector);

        // No make follows VEHICLES/ in a folder of its own, so the code keeps make number 0.
        assertTrue(Sessions.faults(result).contains("Other: 00001234 P1234  00001234 ;\n"));
    }

    @Test
    public void connectingAgainOverWifiClosesThePreviousConnection() throws Exception {
        // A plain loopback server on the Wi-Fi port with a backlog of 5 takes the connector's
        // place, so each connection is accepted by hand.
        try (ServerSocket server = new ServerSocket(BluetoothChatService.WIFI_CONNECT_PORT, 5, InetAddress.getLoopbackAddress())) {
            BluetoothChatService service = BluetoothChatService.getInstance();
            // connectWIFISocket is called here without startDiag, so the handler is set by hand.
            service.mHandler = new Handler(Looper.getMainLooper());
            assertTrue(service.connectWIFISocket());
            Socket first = server.accept();
            assertTrue(service.connectWIFISocket());
            // The second connection is accepted only to be closed.
            server.accept().close();

            // If the first connection were still open, the read would block and then fail after
            // five seconds instead of returning.
            first.setSoTimeout(5000);
            // -1 is end of stream: the service closed its first socket when it connected again.
            assertEquals(-1, first.getInputStream().read());
            first.close();
        }
    }

    @Test
    public void cancelIdlesTheConnectorAndReportsNoResult() throws Exception {
        connector = Sessions.connector(temp.getRoot(), CAR);
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);
        DiagEnter.getInstance().startDiag("tuid", host, activity);
        // Cancel is sent only after the connection dialog has been dismissed.
        assertTrue(host.runUntil(() -> host.events.contains("diagDialogDismiss"), 30000));

        DiagEnter.getInstance().diagCancel();
        // The condition never holds, so the looper runs for the whole 4000 to let late events
        // arrive. The return value is ignored.
        host.runUntil(() -> false, 4000);

        assertFalse(host.ended());
        assertFalse(DiagnoseService.running);
        List<String> received = connector.received();
        // The last command is 210907, and 2103, which a full run sends, never appears.
        assertEquals("210907", received.get(received.size() - 1));
        assertFalse(received.contains("2103"));
    }

    @Test
    public void noConnectorListeningFailsWithCode21() throws Exception {
        // Nothing listens on the port, so the connection attempt fails.
        DiagEnter.getInstance().startDiag("tuid", host, activity);

        assertTrue(host.runUntil(host::ended, 30000));
        assertEquals("Could not connect to the connector over Wi-Fi", host.failure);
        assertEquals(21, host.failureCode);
        // A failed session leaves no result.
        assertNull(host.result);
    }

    @Test
    public void aMissingOrUnknownPackageFailsWithCode15() throws Exception {
        // An empty tuid is dropped without any event.
        DiagEnter.getInstance().startDiag("", host, activity);
        assertEquals(new ArrayList<String>(), host.events);

        DiagEnter.getInstance().startDiag("unknown", host, activity);
        // An unknown tuid fails before the looper runs, with code 15.
        assertEquals(Arrays.asList("diagFailed No diagnosis package is installed for this device 15"), host.events);

        // Moving the vehicles folder away leaves the tuid without its package. That fails the same
        // way: a second event, code 15, and no service started.
        assertTrue(new File(temp.getRoot(), "vehicles").renameTo(new File(temp.getRoot(), "moved")));
        DiagEnter.getInstance().startDiag("tuid", host, activity);
        assertEquals(2, host.events.size());
        assertEquals(15, host.failureCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aTruncatedResultFrameFailsWithCode12() throws Exception {
        DiagEnter.getInstance().startDiag("tuid", host, activity);
        // The fault part claims 32 bytes but carries 3.
        byte[] frame = { 0, 12, 0, 104, 0, 0, 1, 0, 32, 1, 2, 3 };

        // getProtData returns the first five bytes of the frame. The session then ends within ten
        // seconds with code 12.
        assertTrue(Arrays.equals(new byte[] { 0, 12, 0, 104, 0 }, CToJava.getProtData(frame)));
        assertTrue(host.runUntil(host::ended, 10000));
        assertEquals("The diagnosis result could not be read", host.failure);
        assertEquals(12, host.failureCode);
    }

    /**
     * Builds a version frame: a fixed nine-byte head, then each text as a two-byte big-endian
     * length followed by its UTF-8 bytes, then a zero byte. Byte 5 then gets the frame length
     * minus 8. For BOOT1.0 and "DPU V12.01" that is 9 + 9 + 12 + 1 = 31 bytes, so byte 5 is 23.
     */
    private static byte[] versionFrame(String bootloader, String dpu) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] { 0x55, (byte) 0xAA, (byte) 0xF8, (byte) 0xF0, 0, 0, 0, 0x61, 0x05 }, 0, 9);
        for (String text : new String[] { bootloader, dpu }) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // write(int) keeps only the low eight bits, so these two calls store the high byte and
            // then the low byte of the length.
            data.write(bytes.length >> 8);
            data.write(bytes.length);
            data.write(bytes, 0, bytes.length);
        }
        data.write(0);
        byte[] frame = data.toByteArray();
        // Set last, because the length is known only once the whole frame is written. The value
        // must fit in this one byte.
        frame[5] = (byte) (frame.length - 8);
        return frame;
    }

    @Test
    public void theVersionBroadcastCarriesTheTextAfterTheFirstV() {
        DiagEnter.getInstance().startDiag("", host, activity);

        BluetoothChatService.parseDpuVersion(null, versionFrame("BOOT1.0", "DPU V12.01"));
        // An empty bootloader text is written with length 0. The broadcast keeps everything after
        // the first V, here "2.5 VX".
        BluetoothChatService.parseDpuVersion(null, versionFrame("", "V2.5 VX"));
        // A DPU text with no V yields no broadcast.
        BluetoothChatService.parseDpuVersion(null, versionFrame("BOOTLOADER 2", "DPU 12.01"));
        byte[] other = versionFrame("BOOT1.0", "DPU V12.01");
        // Changing byte 8 of an otherwise valid frame also yields no broadcast.
        other[8] = 0x03;
        BluetoothChatService.parseDpuVersion(null, other);

        assertEquals(Arrays.asList("12.01", "2.5 VX"), versionBroadcasts());
    }
}
