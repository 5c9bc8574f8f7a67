package testsupport;

import android.app.Activity;

import example.DiagHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.Connector;
import unnamed.PreferenceHelper;

/** A host activity with an installed vehicle package, a car behind the connector stand-in, and readers of the result. */
public final class Sessions {
    /**
     * Tab-separated lines that become the VW_EN.GGP of every package built by host, so every test
     * session sees the same texts.
     */
    public static final String GGP = "1\t00000101\tEngine electronics\n6\t00012345\t16684\tMisfire detected\n"
            + "7\t00000001\tIntermittent\n3\t00020001\tBattery voltage\tV\n";

    private Sessions() {
    }

    /** A host activity whose package for tuid is installed and whose Wi-Fi setting points at this machine. */
    public static Activity host(File temp, String serial, String tuid) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DiagHost.install(Packages.vehicle(temp, serial, GGP), new File(temp, "vehicles").getAbsolutePath() + "/", tuid, activity);
        // getInstance(activity) runs before the static putString because Singletons.reset leaves
        // the helper's instance null at the start of each test.
        PreferenceHelper.getInstance(activity);
        PreferenceHelper.putString("wifi_address", "127.0.0.1");
        return activity;
    }

    public static Connector connector(File temp, String car) throws IOException {
        // createTempFile gives each call its own file under temp, so one test can hold several
        // cars.
        File file = File.createTempFile("car", ".txt", temp);
        Files.write(file.toPath(), car.getBytes(StandardCharsets.UTF_8));
        return new Connector(file);
    }

    /** Runs the session to its result, then until the connector has had the closing idle and status frames. */
    public static JSONObject run(DiagHost host, Connector connector) throws Exception {
        // runUntil gives false when ended is still false after 60000 ms; the events show how far
        // the session got.
        if (!host.runUntil(host::ended, 60000)) {
            throw new AssertionError("no result: " + host.events);
        }
        // A session that ended without a result is reported apart from a timeout.
        if (host.result == null) {
            throw new AssertionError("failed: " + host.events);
        }
        // The outcome of this wait is ignored: after 10000 ms the result is returned anyway. It
        // wants the last set-mode command with mode byte 07 and a status command after it. For
        // example, with received [..., "210907", "2105", "2111"], idle points at "210907" and the
        // tail contains "2111", so the wait ends.
        host.runUntil(() -> {
            List<String> received = connector.received();
            int idle = received.lastIndexOf("210907");
            return idle >= 0 && received.subList(idle, received.size()).contains("2111");
        }, 10000);
        return new JSONObject(host.result);
    }

    /** Each system with its faults: "system: code state content; ...", one line a system. */
    public static String faults(JSONObject result) throws JSONException {
        StringBuilder text = new StringBuilder();
        JSONArray systems = result.getJSONArray("faults");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            text.append(system.getString("system")).append(":");
            JSONArray faults = system.getJSONArray("sysFaults");
            for (int j = 0; j < faults.length(); j++) {
                JSONObject fault = faults.getJSONObject(j);
                // Each fault adds five space-separated fields ending in ';', so a system with no
                // faults prints as its name and a colon alone.
                text.append(" ").append(fault.getString("id")).append(" ").append(fault.getString("code"))
                        .append(" ").append(fault.getString("state")).append(" ").append(fault.getString("content"))
                        .append(" ").append(fault.getString("clearState")).append(";");
            }
            text.append("\n");
        }
        return text.toString();
    }

    /**
     * Gives one line per entry in datas, with id, name, value and unit; getString throws
     * JSONException if any of these keys is missing.
     */
    public static String streams(JSONObject result) throws JSONException {
        StringBuilder text = new StringBuilder();
        JSONArray streams = result.getJSONArray("datas");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            text.append(stream.getString("id")).append(" ").append(stream.getString("name")).append(" ")
                    .append(stream.getString("value")).append(" ").append(stream.getString("unit")).append("\n");
        }
        return text.toString();
    }
}
