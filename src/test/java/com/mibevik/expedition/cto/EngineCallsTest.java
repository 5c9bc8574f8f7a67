/*
 * Tests the Java calls the native engine makes through CToJava, under Robolectric. The cases cover
 * exchanges with a Connector over the Wi-Fi port, BluetoothReadHandler splitting and joining
 * replies across reads, getProtData's answers by frame type, progress callbacks, and the language
 * code. Before each test, setUp resets the singletons, prepares a host and calls startDiag.
 * tearDown restores the locale and closes the Connector and the chat service.
 */
package com.mibevik.expedition.cto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;

import example.DiagHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.Connector;
import testsupport.Sessions;
import testsupport.Singletons;
import unnamed.BluetoothReadHandler;
import unnamed.ByteUtil;
import unnamed.DiagCommandSender;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /**
     * Each string is preceded by its two-byte length: 0 7 before the 7 bytes of "BOOT1.0", and 0
     * 10 before the 10 bytes of "DPU V12.01".
     */
    private static final byte[] VERSION = concat(new byte[] { 0, 7 }, "BOOT1.0".getBytes(StandardCharsets.US_ASCII),
            new byte[] { 0, 10 }, "DPU V12.01".getBytes(StandardCharsets.US_ASCII));

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final DiagHost host = new DiagHost(false);
    private Activity activity;
    private Connector connector;
    /**
     * The default locale is saved so tearDown can restore it after the language assertions change
     * it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        activity = Sessions.host(temp.getRoot(), "98765432", "tuid");
        // An empty tuid only hands the library the callback and the context.
        DiagEnter.getInstance().startDiag("", host, activity);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (connector != null) {
            connector.close();
        }
        BluetoothChatService.getInstance().close();
    }

    /**
     * Copies the parts in order into one array whose length is their sum.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    @Test
    public void exchangesWithTheConnectorGiveBackTheirPayloads() throws Exception {
        connector = Sessions.connector(temp.getRoot(), "bootloader BOOT1.0\ndpu DPU V12.01\n");
        connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);
        BluetoothChatService service = BluetoothChatService.getInstance();
        // Before any connection, the exchange gives null.
        assertNull(CToJava.WriteAndRead(new byte[] { 0x21, 0x05 }, 1000, null, 0, 1000));

        List<Integer> messages = new ArrayList<>();
        // The handler only records message codes. runUntil drives the main looper until code 7
        // arrives, and the full sequence must be 5, 3, 3, 7.
        service.connect(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        assertTrue(host.runUntil(() -> messages.contains(7), 20000));
        assertEquals(Arrays.asList(5, 3, 3, 7), messages);
        service.setState(3);

        // A reply is the command with 0x40 added to its first byte, followed by the payload, so 21
        // 05 gives 61 05 then VERSION.
        byte[] version = CToJava.WriteAndRead(new byte[] { 0x21, 0x05 }, 3000, null, 0, 3000);
        assertArrayEquals(concat(new byte[] { 0x61, 0x05 }, VERSION), version);
        // 27 01 is not a connector command: it answers 7F 27 01, whose data starts after two bytes.
        assertArrayEquals(new byte[] { 0x01 }, CToJava.WriteAndRead2701(new byte[] { 0x11, 0x22 }, 3000, null, 0, 3000));
        // The Connector logs what it receives as hex, so the last entry is 27 01 followed by the
        // data 11 22.
        assertEquals("27011122", connector.received().get(connector.received().size() - 1));

        byte[][] received = new byte[1][];
        // The receive waits up to 3000 ms on its own thread while the main thread sends a version
        // frame after 300 ms. With nothing sent, the 300 ms wait below returns an empty array, not
        // null.
        Thread wait = new Thread(() -> received[0] = CToJava.ReceiveDataByTime(null, 0, 3000));
        wait.start();
        Thread.sleep(300);
        DiagCommandSender.getInstance(activity).sendFrame(DiagCommandSender.versionCommand);
        wait.join();
        assertArrayEquals(VERSION, received[0]);
        assertArrayEquals(new byte[0], CToJava.ReceiveDataByTime(null, 0, 300));
    }

    @Test
    public void repliesSharingAReadAreEachHandled() throws Exception {
        // Each reply is 55 AA F8 F0, a two-byte length, a sequence byte, the payload and a final
        // byte. The length counts the sequence and payload, so it is 3 for 61 11 0E and 4 for 61
        // 05 00 0C.
        byte[] status = { 0x55, (byte) 0xAA, (byte) 0xF8, (byte) 0xF0, 0, 3, 1, 0x61, 0x11, 0x0E };
        byte[] version = { 0x55, (byte) 0xAA, (byte) 0xF8, (byte) 0xF0, 0, 4, 2, 0x61, 0x05, 0x00, 0x0C };
        byte[] last = { 0x55, (byte) 0xAA, (byte) 0xF8, (byte) 0xF0, 0, 3, 3, 0x61, 0x11, 0x0C };
        // The first read ends inside the version reply; the second holds its rest and a whole reply.
        BluetoothChatService.inputStream = new SequenceInputStream(
                new ByteArrayInputStream(concat(status, Arrays.copyOf(version, 4))),
                new ByteArrayInputStream(concat(Arrays.copyOfRange(version, 4, version.length), last)));
        // handleMessage is called directly, so no looper has to run. Each call leaves one whole
        // frame's hex in readData: the first call gives status, the second joins the held four
        // bytes of version with its rest, and the third gives last from the bytes already read.
        BluetoothReadHandler reader = new BluetoothReadHandler(BluetoothChatService.getInstance(), Looper.getMainLooper());

        reader.handleMessage(Message.obtain());
        assertEquals(ByteUtil.bytesToHex(status), BluetoothChatService.readData);
        reader.handleMessage(Message.obtain());
        assertEquals(ByteUtil.bytesToHex(version), BluetoothChatService.readData);
        reader.handleMessage(Message.obtain());
        assertEquals(ByteUtil.bytesToHex(last), BluetoothChatService.readData);
    }

    @Test
    public void engineFramesAreAnsweredByTheirType() throws Exception {
        // Types 5, 10 and 26 are answered with 0 4 9 and the type. Type 6 is answered with 0 5 9 6
        // 0, and type 7 gets null.
        assertArrayEquals(new byte[] { 0, 4, 9, 5 }, CToJava.getProtData(new byte[] { 0, 4, 9, 5 }));
        assertArrayEquals(new byte[] { 0, 5, 9, 6, 0 }, CToJava.getProtData(new byte[] { 0, 8, 9, 6, 2, 'a', 0, 'b', 0x7F }));
        assertArrayEquals(new byte[] { 0, 4, 9, 10 }, CToJava.getProtData(new byte[] { 0, 4, 9, 10 }));
        assertArrayEquals(new byte[] { 0, 4, 9, 26 }, CToJava.getProtData(new byte[] { 0, 8, 9, 26, '/', 'x', 0, 0 }));
        assertNull(CToJava.getProtData(new byte[] { 0, 4, 9, 7 }));

        // Here the first two bytes equal the frame's length, 17 = 6 + 11. Bytes 0 40 give progress
        // 40, and the text splits at the NUL into "Step" and "Engine". Text without a NUL, as in
        // "Ste", gives two empty strings; both calls report step 1.
        byte[] progress = concat(new byte[] { 0, 17, 9, 103, 0, 40 }, "Step\0Engine".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] { 0, 17, 9, 103, 0 }, CToJava.getProtData(progress));
        CToJava.getProtData(new byte[] { 0, 9, 9, 103, 0, 60, 'S', 't', 'e' });
        assertEquals(Arrays.asList("diagProgress 40 Step | Engine 1", "diagProgress 60  |  1"), host.events);

        // The locales map to codes: China 1, Germany 3, US 0.
        Locale.setDefault(Locale.CHINA);
        assertEquals(1, CToJava.GetLocalLanguage());
        Locale.setDefault(Locale.GERMANY);
        assertEquals(3, CToJava.GetLocalLanguage());
        Locale.setDefault(Locale.US);
        assertEquals(0, CToJava.GetLocalLanguage());
    }
}
