package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the diagnostic connector (the VCI) and the car behind it, which a test machine
 * doesn't have. It answers the connector commands over one stream pair at a time: a TCP
 * connection on loopback for Wi-Fi, or the far ends of a Bluetooth socket.
 *
 * The car comes from a plain text file, one item a line ('#' starts a comment):
 * <pre>
 * bootloader &lt;text&gt;
 * dpu &lt;text&gt;
 * system &lt;id, 8 hex digits&gt; &lt;type&gt;
 * fault &lt;system id&gt; &lt;fault id&gt; &lt;state, 8 hex digits&gt; &lt;raw text&gt;
 * stream &lt;group id&gt; &lt;stream id&gt; &lt;value text&gt;
 * </pre>
 * Frames: app to connector 55 AA F0 F8, length(2), seq, command, checksum; the reply is
 * 55 AA F8 F0, length(2), the same seq, the request code with high nibble 6, data, checksum.
 * Commands: 21 09 mm set mode, 21 11 status, 21 05 version, 21 03 read faults, 21 06 read data
 * streams, 21 04 clear faults (afterwards the car holds none); anything else is answered with 7F
 * and the request code.
 */
public final class Connector implements Closeable {
    private final List<String[]> systems = new ArrayList<>();
    private final List<String[]> faults = new ArrayList<>();
    private final List<String[]> streams = new ArrayList<>();
    private String bootloader = "";
    private String dpu = "";
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean closed;

    public Connector(File car) throws IOException {
        for (String line : Files.readAllLines(car.toPath(), StandardCharsets.UTF_8)) {
            String item = line.replaceAll("#.*", "").trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "bootloader":
                    bootloader = rest;
                    break;
                case "dpu":
                    dpu = rest;
                    break;
                case "system":
                    systems.add(rest.split("\\s+", 2));
                    break;
                case "fault":
                    faults.add(rest.split("\\s+", 4));
                    break;
                case "stream":
                    streams.add(rest.split("\\s+", 3));
                    break;
                default:
                    throw new IOException("unknown car item: " + line);
            }
        }
    }

    /** The commands received so far, as upper-case hex without sequence byte and checksum. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Accepts TCP connections on the loopback address and serves each one. */
    public void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        open.add(server);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        }, "connector-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Serves one stream pair on a thread of its own until the stream ends or this closes. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        open.add(fromApp);
        Thread thread = new Thread(() -> {
            try {
                byte[] frame;
                while ((frame = readFrame(fromApp)) != null) {
                    toApp.write(answer(frame));
                    toApp.flush();
                }
            } catch (IOException e) {
                // the link is gone
            }
        }, "connector");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        closed = true;
        synchronized (open) {
            for (Closeable c : open) {
                try {
                    c.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /*
     * A pipe whose last writer thread has ended reports an error while nothing is buffered, though
     * the app may still write from another thread; such a read is simply tried again.
     */
    private int read(InputStream in) throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (IOException e) {
                if (closed || !(in instanceof PipedInputStream)) {
                    throw e;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    /** Returns seq and command of the next frame, or null at the end of the stream. */
    private byte[] readFrame(InputStream in) throws IOException {
        int[] header = { 0x55, 0xAA, 0xF0, 0xF8 };
        int matched = 0;
        while (matched < header.length) {
            int b = read(in);
            if (b < 0) {
                return null;
            }
            matched = b == header[matched] ? matched + 1 : (b == header[0] ? 1 : 0);
        }
        int high = read(in);
        int low = read(in);
        if (low < 0) {
            return null;
        }
        byte[] body = new byte[(high << 8) | low];
        for (int i = 0; i < body.length; i++) {
            int b = read(in);
            if (b < 0) {
                return null;
            }
            body[i] = (byte) b;
        }
        return read(in) < 0 ? null : body;
    }

    private synchronized byte[] answer(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (int i = 1; i < frame.length; i++) {
            hex.append(String.format("%02X", frame[i] & 0xff));
        }
        received.add(hex.toString());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int code = frame.length >= 3 ? ((frame[1] & 0xff) << 8) | (frame[2] & 0xff) : -1;
        if (code == 0x2109 && frame.length >= 4) {
            reply.write(0x61);
            reply.write(0x09);
            reply.write(frame[3]);
        } else if (code == 0x2111) {
            reply.write(0x61);
            reply.write(0x11);
        } else if (code == 0x2105) {
            reply.write(0x61);
            reply.write(0x05);
            text(reply, bootloader);
            text(reply, dpu);
        } else if (code == 0x2103) {
            reply.write(0x61);
            reply.write(0x03);
            systems(reply, false);
        } else if (code == 0x2106) {
            reply.write(0x61);
            reply.write(0x06);
            dataStreams(reply);
        } else if (code == 0x2104) {
            reply.write(0x61);
            reply.write(0x04);
            systems(reply, true);
            faults.clear();
        } else {
            reply.write(0x7F);
            reply.write(frame, 1, Math.min(2, frame.length - 1));
        }
        byte[] data = reply.toByteArray();
        byte[] out = new byte[7 + data.length + 1];
        out[0] = 0x55;
        out[1] = (byte) 0xAA;
        out[2] = (byte) 0xF8;
        out[3] = (byte) 0xF0;
        out[4] = (byte) ((data.length + 1) >> 8);
        out[5] = (byte) (data.length + 1);
        out[6] = frame[0];
        System.arraycopy(data, 0, out, 7, data.length);
        byte checksum = 0;
        for (int i = 2; i < out.length - 1; i++) {
            checksum ^= out[i];
        }
        out[out.length - 1] = checksum;
        return out;
    }

    /*
     * Systems with their faults in the DiagProtocol.parseSystemList layout; for a clear, the
     * parseSystemStates layout: each system with state 1, each fault with current state 0.
     */
    private void systems(ByteArrayOutputStream out, boolean cleared) {
        two(out, systems.size());
        for (String[] system : systems) {
            id(out, system[0]);
            out.write(Integer.parseInt(system.length > 1 ? system[1] : "0"));
            if (cleared) {
                out.write(1);
            }
            List<String[]> own = new ArrayList<>();
            for (String[] fault : faults) {
                if (fault[0].equalsIgnoreCase(system[0])) {
                    own.add(fault);
                }
            }
            two(out, own.size());
            for (String[] fault : own) {
                id(out, fault[1]);
                id(out, fault[2]);
                if (cleared) {
                    out.write(0);
                }
                text(out, fault.length > 3 ? fault[3] : "");
            }
        }
    }

    /* Data stream groups in the DiagResultParser.parseDataStreamGroups layout, values as text. */
    private void dataStreams(ByteArrayOutputStream out) {
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (String[] stream : streams) {
            groups.computeIfAbsent(stream[0].toUpperCase(), g -> new ArrayList<>()).add(stream);
        }
        two(out, groups.size());
        for (Map.Entry<String, List<String[]>> group : groups.entrySet()) {
            id(out, group.getKey());
            two(out, group.getValue().size());
            for (String[] stream : group.getValue()) {
                id(out, stream[1]);
                text(out, stream.length > 2 ? stream[2] : "");
            }
        }
    }

    private static void two(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void id(ByteArrayOutputStream out, String hex) {
        long value = Long.parseLong(hex, 16);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        two(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
