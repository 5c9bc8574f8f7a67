/*
 * Builds a vehicle package on disk for tests. It writes the given GGP text under the vehicle path
 * inside a VW_V20_10_x folder, and a dpusys.ini naming the serial beside it. It then returns
 * whatever DiagHost.buildPackage makes of that folder.
 */
package testsupport;

import example.DiagHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Vehicle packages as a host receives them: an outer serial.zip around an inner VW_V20_10_x.zip. */
public final class Packages {
    public static final String VEHICLE = "CR_VII/VEHICLES/VW/V20.10";

    private Packages() {
    }

    public static File vehicle(File temp, String serial, String ggp) throws IOException {
        File folder = new File(temp, "packages/" + serial);
        File ggpFile = new File(folder, "VW_V20_10_x/" + VEHICLE + "/VW_EN.GGP");
        // mkdirs creates the whole folder chain that the write below needs, and its result is
        // ignored.
        ggpFile.getParentFile().mkdirs();
        Files.write(ggpFile.toPath(), ggp.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "dpusys.ini").toPath(), ("serial=" + serial + "\n").getBytes(StandardCharsets.UTF_8));
        return DiagHost.buildPackage(folder, temp);
    }
}
