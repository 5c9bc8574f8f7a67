/*
 * Holds one shared connection to the diagnostic device, over Bluetooth RFCOMM or a Wi-Fi TCP
 * socket, and the threads that serve it. connect stores the caller's handler, posts message 5 and
 * runs ConnectTask with this service. Each connect method first calls close to drop any earlier
 * socket and, on success, leaves the streams in static fields that all other code shares. The
 * static onConnectSuccess starts the read thread and changeMode2Start, which schedules message 0
 * on a timer thread after 10000 ms and starts PollThread with keepAlive set, while onConnectFailed
 * closes everything. The handler gets message 3 after a success, 4 after failures and 7 from
 * notifyConnectionLost.
 */
package com.renvenix.golo.inspection.diag;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.renvenix.golo.inspection.main.DiagEnter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Timer;
import java.util.UUID;

import unnamed.BluetoothController;
import unnamed.BluetoothReadHandler;
import unnamed.ByteUtil;
import unnamed.ConnectTask;
import unnamed.DiagProtocol;
import unnamed.ModeTimeoutHandler;
import unnamed.PollThread;
import unnamed.PreferenceHelper;
import unnamed.SignalLatch;

public class BluetoothChatService {
    public static BluetoothChatService instance = null;
    /**
     * Set only by connect; this class posts message codes 3, 4, 5 and 7 to it.
     */
    public Handler mHandler = null;
    /**
     * Default Wi-Fi endpoint used by connectWIFISocket when the "wifi_address" preference is
     * empty.
     */
    public static final String WIFI_CONNECT_ADDRESS = "192.168.43.1";
    public static final int WIFI_CONNECT_PORT = 1234;
    public static final String WIFI_CONNECT_ADDRESS_MOBILE = "192.168.6.1";
    public static final int WIFI_CONNECT_PORT_MOBILE = 5555;
    private Socket socket = null;
    /**
     * The streams are static, so the ones set by the last successful connect path are what every
     * reader and writer uses.
     */
    public static OutputStream outputStream = null;
    public static DataOutputStream socketWriter = null;
    public static InputStream inputStream = null;
    public static DataInputStream socketReader = null;
    private BluetoothSocket bluetoothSocket = null;
    private BluetoothDevice connectedDevice = null;
    /**
     * The standard Serial Port Profile UUID, used by every RFCOMM attempt here except the insecure
     * second phase of connectBluetoothSocket.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Used only by the insecure second phase of connectBluetoothSocket.
     */
    public static final UUID MY_UUID1 = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
    private int state = 0;
    /**
     * Read through isKeepAlive and cleared through disableKeepAlive; changeMode2Start sets it back
     * to true before each PollThread starts.
     */
    private boolean keepAlive = true;
    private HandlerThread readThread = null;
    private BluetoothReadHandler readHandler = null;
    private HandlerThread timerThread = null;
    private ModeTimeoutHandler timeoutHandler = null;
    public static Timer timer = new Timer();
    public static int receivedLength = 0;
    public static int totalLength = 7;
    public static int length = 0;
    public static String readData = "";
    public static boolean readEnd = false;
    public static SignalLatch replyLatch;
    public static byte[] send = null;
    /**
     * Shared by all instances; starts at 8000 and setWaitTime overwrites it.
     */
    public static long DELAY = 8000;

    public static BluetoothChatService getInstance() {
        if (instance == null) {
            synchronized (BluetoothChatService.class) {
                instance = new BluetoothChatService();
            }
        }
        return instance;
    }

    /**
     * Synchronized with close, so a connect request and a teardown do not interleave. The handler
     * is stored before ConnectTask runs, since the connect methods and the success and failure
     * hooks post to it.
     */
    public synchronized void connect(Handler handler) {
        this.mHandler = handler;
        if (this.mHandler != null) {
            // Message 5 goes out before the connect work begins, and only when a handler was
            // given.
            this.mHandler.sendEmptyMessage(5);
        }
        new ConnectTask(this).execute(new Void[0]);
    }

    /**
     * Adopts a socket DiagEnter already holds instead of dialing one: it only copies its streams
     * into the static fields. It returns false when there is no socket or when either stream call
     * throws.
     */
    public boolean mobileBluetoothSocket() {
        this.bluetoothSocket = DiagEnter.getInstance().getBluetoothSocket();
        if (this.bluetoothSocket == null) {
            return false;
        }
        try {
            outputStream = this.bluetoothSocket.getOutputStream();
            inputStream = this.bluetoothSocket.getInputStream();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint({"NewApi"})
    public boolean connectBluetoothSocket() {
        BluetoothAdapter ba;
        DiagProtocol.logWarning("bluetoothSocket.connect----------------begin");
        this.connectedDevice = null;
        // Without a DiagEnter context no device is looked up, and the method returns false.
        if (DiagEnter.getInstance().getContext() != null) {
            ba = BluetoothController.getInstance().getAdapter();
            PreferenceHelper.getInstance(DiagEnter.getInstance().getContext());
            String address = PreferenceHelper.getString("bt_address");
            this.connectedDevice = ba.getRemoteDevice(address);
        }
        if (this.connectedDevice == null) {
            return false;
        }
        int i = 0;
        while (i < 5) {
            try {
                // close() stops the read thread and closes the previous attempt's socket before a
                // fresh one is built.
                close();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------1");
                this.bluetoothSocket = this.connectedDevice.createRfcommSocketToServiceRecord(MY_UUID);
                DiagProtocol.logWarning("bluetoothSocket.connect----------------2");
                this.bluetoothSocket.connect();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------3");
                outputStream = this.bluetoothSocket.getOutputStream();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------4");
                inputStream = this.bluetoothSocket.getInputStream();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------ok1");
                return true;
            } catch (Exception e) {
                i++;
            }
        }
        int i2 = 0;
        while (i2 < 5) {
            try {
                close();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------21");
                this.bluetoothSocket = this.connectedDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID1);
                DiagProtocol.logWarning("bluetoothSocket.connect----------------22");
                this.bluetoothSocket.connect();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------23");
                outputStream = this.bluetoothSocket.getOutputStream();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------24");
                inputStream = this.bluetoothSocket.getInputStream();
                DiagProtocol.logWarning("bluetoothSocket.connect----------------ok2");
                return true;
            } catch (Exception e2) {
                i2++;
            }
        }
        DiagProtocol.logWarning("bluetoothSocket.connect----------------end");
        return false;
    }

    @SuppressLint({"NewApi"})
    public boolean connectBluetoothSocketNew() {
        BluetoothAdapter ba;
        // An empty model name matches none of the listed models.
        String mobile = "";
        if (Build.MODEL != null) {
            mobile = Build.MODEL;
        }
        this.connectedDevice = null;
        if (DiagEnter.getInstance().getContext() != null) {
            ba = BluetoothController.getInstance().getAdapter();
            PreferenceHelper.getInstance(DiagEnter.getInstance().getContext());
            String address = PreferenceHelper.getString("bt_address");
            this.connectedDevice = ba.getRemoteDevice(address);
        }
        if (this.connectedDevice == null) {
            this.mHandler.sendEmptyMessage(4);
            return false;
        }
        // An active discovery scan slows RFCOMM connects, so it is stopped first.
        BluetoothController.getInstance().stopScan();
        // These models connect only through the reflective RFCOMM channel
        if (mobile.equalsIgnoreCase("S39h") || mobile.equalsIgnoreCase("MediaPad 10 LINK") || mobile.equalsIgnoreCase("MI 2S") || mobile.equalsIgnoreCase("vivo X1St")) {
            try {
                close();
                this.bluetoothSocket = createBluetoothSocket(this.connectedDevice);
                if (this.bluetoothSocket != null) {
                    this.bluetoothSocket.connect();
                }
                inputStream = this.bluetoothSocket.getInputStream();
                outputStream = this.bluetoothSocket.getOutputStream();
                return true;
            } catch (Exception e) {
                this.mHandler.sendEmptyMessage(4);
                return false;
            }
        }
        int i = 0;
        while (i < 3) {
            try {
                close();
                // The insecure call exists only from API level 10, so older levels use the secure
                // one.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    this.bluetoothSocket = this.connectedDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                } else {
                    this.bluetoothSocket = this.connectedDevice.createRfcommSocketToServiceRecord(MY_UUID);
                }
                if (this.bluetoothSocket != null) {
                    this.bluetoothSocket.connect();
                }
                inputStream = this.bluetoothSocket.getInputStream();
                outputStream = this.bluetoothSocket.getOutputStream();
                return true;
            } catch (Exception e2) {
                this.mHandler.sendEmptyMessage(4);
                i++;
            }
        }
        int i2 = 0;
        while (i2 < 3) {
            try {
                close();
                this.bluetoothSocket = createBluetoothSocket(this.connectedDevice);
                if (this.bluetoothSocket != null) {
                    this.bluetoothSocket.connect();
                }
                inputStream = this.bluetoothSocket.getInputStream();
                outputStream = this.bluetoothSocket.getOutputStream();
                return true;
            } catch (Exception e3) {
                this.mHandler.sendEmptyMessage(4);
                i2++;
            }
        }
        return false;
    }

    /**
     * Replaces any earlier socket with a TCP connection to port 1234 on the saved or default
     * address. A timeout of 0 makes reads block without limit. It posts 3 on success and 4 on any
     * exception.
     */
    public boolean connectWIFISocket() {
        try {
            DiagProtocol.logDebug("wifi socket connect success begin....");
            close();
            // The "wifi_address" preference, when set, takes the place of the fixed address.
            PreferenceHelper.getInstance(DiagEnter.getInstance().getContext());
            String address = PreferenceHelper.getString("wifi_address");
            this.socket = new Socket(address.length() > 0 ? address : WIFI_CONNECT_ADDRESS, WIFI_CONNECT_PORT);
            this.socket.setSoTimeout(0);
            inputStream = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
            DiagProtocol.logDebug("wifi socket connect success....");
            this.mHandler.sendEmptyMessage(3);
            return true;
        } catch (Exception e1) {
            DiagProtocol.logDebug("wifi socket connect failed....");
            this.mHandler.sendEmptyMessage(4);
            return false;
        }
    }

    /**
     * Synchronized so close() can't run at the same time as connect(). It stops the read thread
     * and closes the sockets of the last connection, so that a new connection or a retry leaves
     * none open. quit() alone stops the read thread and keeps the connection.
     */
    public synchronized void close() {
        quit();
        try {
            if (this.bluetoothSocket != null) {
                this.bluetoothSocket.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Quits the read thread's looper and drops both the thread and its handler, so the next
     * onConnectSuccess builds a fresh pair.
     */
    public void quit() {
        if (this.readThread != null) {
            this.readThread.quit();
            this.readThread = null;
            this.readHandler = null;
        }
    }

    /**
     * From API level 10 it calls the hidden createRfcommSocket method by reflection to open RFCOMM
     * channel 1 directly, with no service lookup. If reflection fails, or on older levels, it
     * falls back to a secure socket on the Serial Port Profile UUID. The socket it returns is not
     * yet connected.
     */
    private static BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                return (BluetoothSocket) m.invoke(device, 1);
            } catch (Exception e) {
                DiagProtocol.logDebug("bluetoothChatService connect by port failed");
            }
        }
        return device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    /**
     * releaseTimer first quits any earlier timer thread, so only one is live. The new thread's
     * looper carries ModeTimeoutHandler, which gets message 0 after 10000 ms. keepAlive is set to
     * true before PollThread starts with this service.
     */
    public void changeMode2Start() {
        releaseTimer();
        this.timerThread = new HandlerThread("start_timer_out");
        this.timerThread.start();
        this.timeoutHandler = new ModeTimeoutHandler(this, this.timerThread.getLooper());
        this.timeoutHandler.sendEmptyMessageDelayed(0, 10000L);
        this.keepAlive = true;
        new PollThread(this).start();
    }

    /**
     * Quitting the looper also discards the pending delayed message; stopTimerThread is the static
     * way in.
     */
    private void releaseTimer() {
        if (this.timerThread != null) {
            this.timerThread.quit();
            this.timerThread = null;
            this.timeoutHandler = null;
        }
    }

    /**
     * Returns a new array holding data1 followed by data2; for example {1, 2} and {3} give {1, 2,
     * 3}. Either argument being null throws NullPointerException.
     */
    public static byte[] getMergeBytes(byte[] data1, byte[] data2) {
        byte[] newByte = new byte[data1.length + data2.length];
        for (int i = 0; i < data1.length; i++) {
            newByte[i] = data1[i];
        }
        for (int i2 = 0; i2 < data2.length; i2++) {
            newByte[data1.length + i2] = data2[i2];
        }
        return newByte;
    }

    /**
     * The int is widened into the shared static DELAY, so the new wait applies to every user of
     * the field, not only this instance.
     */
    public void setWaitTime(int time) {
        DELAY = time;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Posts 3, then builds the read thread only if none exists, so repeated successes reuse one
     * thread until quit or close clears it. getLooper waits for the looper of a started thread, so
     * start must come first. Message 0 then goes to BluetoothReadHandler on that thread, and
     * changeMode2Start runs last.
     */
    public static void onConnectSuccess(BluetoothChatService btService) {
        DiagProtocol.logDebug("----connect_success_bt_wifi----");
        if (btService.mHandler != null) {
            btService.mHandler.sendEmptyMessage(3);
        }
        if (btService.readThread == null) {
            btService.readThread = new HandlerThread("read_bt");
            btService.readThread.start();
            btService.readHandler = new BluetoothReadHandler(btService, btService.readThread.getLooper());
        }
        btService.readHandler.sendEmptyMessage(0);
        btService.changeMode2Start();
    }

    /**
     * Tears the connection down first, then posts 4 if a handler is set.
     */
    public static void onConnectFailed(BluetoothChatService btService) {
        btService.close();
        if (btService.mHandler != null) {
            btService.mHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Acts only on frames longer than 17 bytes whose bytes 7 and 8 are 97 and 5; any other frame
     * is ignored.
     */
    public static void parseDpuVersion(BluetoothChatService btService, byte[] dspFrame) {
        if (dspFrame.length > 17 && dspFrame[7] == 97 && dspFrame[8] == 5) {
            byte[] BL = {dspFrame[9], dspFrame[10]};
            // Bytes 9 and 10 hold the bootloader length N and the bootloader text follows. The
            // version length is then at 10 + N + 1 and 10 + N + 2, and its text from 10 + N + 3.
            int bootLoaderLength = ByteUtil.bytesToInt(BL);
            DiagProtocol.logInfo("bootlength: " + bootLoaderLength);
            // Worked example: with a bootloader length of 4, the version length comes from bytes
            // 15 and 16. If that length is 6, the frame must be longer than 22 bytes, and the text
            // is copied from bytes 17 to 22.
            if (dspFrame.length > 10 + bootLoaderLength + 2) {
                byte[] SL = {dspFrame[10 + bootLoaderLength + 1], dspFrame[10 + bootLoaderLength + 2]};
                int length2 = ByteUtil.bytesToInt(SL);
                DiagProtocol.logInfo("dpuLength: " + length2);
                if (dspFrame.length > 10 + bootLoaderLength + length2 + 2) {
                    byte[] DPU = new byte[length2];
                    System.arraycopy(dspFrame, 10 + bootLoaderLength + 3, DPU, 0, DPU.length);
                    DiagProtocol.logInfo("length: " + length2 + " , " + ByteUtil.bytesToHexString(DPU));
                    String dpuVersion = ByteUtil.bytesToString(DPU);
                    DiagProtocol.logInfo("DPUVersion：   " + dpuVersion);
                    // Only text containing "V" is broadcast, and only when a context exists.
                    // Everything after the first "V" goes out as "dpuVersion" on action
                    // "DPU_VERSION", so "DPU V1.05" sends "1.05".
                    if (dpuVersion.indexOf("V") != -1 && DiagEnter.getInstance().getContext() != null) {
                        DiagEnter.getInstance().getContext().sendBroadcast(new Intent("DPU_VERSION").putExtra("dpuVersion", dpuVersion.substring(dpuVersion.indexOf("V") + 1, dpuVersion.length())));
                    }
                }
            }
        }
    }

    public static boolean isKeepAlive(BluetoothChatService bluetoothChatService) {
        return bluetoothChatService.keepAlive;
    }

    public static void disableKeepAlive(BluetoothChatService bluetoothChatService, boolean z) {
        bluetoothChatService.keepAlive = false;
    }

    public static void stopTimerThread(BluetoothChatService bluetoothChatService) {
        bluetoothChatService.releaseTimer();
    }

    /**
     * Posts 7 to the handler that connect stored.
     */
    public static void notifyConnectionLost(BluetoothChatService bluetoothChatService) {
        bluetoothChatService.mHandler.sendEmptyMessage(7);
    }

    public static BluetoothReadHandler getReadHandler(BluetoothChatService bluetoothChatService) {
        return bluetoothChatService.readHandler;
    }
}
