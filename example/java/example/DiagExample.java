package example;

import android.app.Activity;
import android.content.Intent;

import com.renvenix.golo.inspection.diag.BluetoothChatService;
import com.renvenix.golo.inspection.main.DiagEnter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import stubs.Connector;
import unnamed.PreferenceHelper;

/**
 * A short host app: installs the sample vehicle package, starts the connector stand-in on the
 * connector's port with the sample car, runs a diagnosis over Wi-Fi and prints every callback, the
 * result JSON and the DPU_VERSION broadcast. Robolectric is the Android host, so it runs as
 * mvn -B test -Dtest=DiagExample (see README); -Dexample.package, -Dexample.car and -Dexample.tuid
 * choose another input.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagExample {

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("example.package", "example/package/98765432"));
        File car = new File(System.getProperty("example.car", "example/car.txt"));
        String tuid = System.getProperty("example.tuid", "example-tuid");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File work = Files.createTempDirectory("diag-example").toFile();
        File zip = DiagHost.buildPackage(folder, work);
        String baseDir = DiagHost.install(zip, work.getAbsolutePath() + "/vehicles/", tuid, activity);
        System.out.println("installed " + zip.getName() + " under " + baseDir);

        PreferenceHelper.getInstance(activity);
        PreferenceHelper.putString("wifi_address", "127.0.0.1");
        try (Connector connector = new Connector(car)) {
            connector.listen(BluetoothChatService.WIFI_CONNECT_PORT);
            DiagHost host = new DiagHost(true);
            DiagEnter.getInstance().startDiag(tuid, host, activity);
            if (!host.runUntil(host::ended, 60000)) {
                System.out.println("no result within 60 s");
            }
            for (Intent broadcast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("DPU_VERSION".equals(broadcast.getAction())) {
                    System.out.println("broadcast DPU_VERSION dpuVersion=" + broadcast.getStringExtra("dpuVersion"));
                }
            }
            if (host.result != null) {
                System.out.println("result " + new org.json.JSONObject(host.result).toString(2));
            }
            System.out.println("connector received " + connector.received());
        }
    }
}
